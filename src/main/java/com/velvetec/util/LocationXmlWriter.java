/*
 * Builds XML describing the device's location state into a DOM Document supplied by the caller,
 * parses flat server XML replies into a string map, and serializes a configuration request.
 * appendLocationData is the entry point for location data. It first calls appendSimulationSection,
 * which writes satellites, cell towers, per-provider samples and events, and may remove the
 * "ExternalLocationProvider" entry from the shared locations map. It then sorts each remaining
 * provider into a gps, wifi or gsm element and adds status elements for providers that are absent.
 * The errorCode field links parsing and writing: a failed parseServerResponse sets it to 8, and
 * setLocationAttributes copies it into every provider element's err attribute.
 */
package com.velvetec.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.velvetec.client.PermissionNotGrantedException;
import com.velvetec.core.LocationRecord;
import com.velvetec.location.CellRecord;
import com.velvetec.location.WifiAccessPoint;
import com.velvetec.location.CellScanner;
import com.velvetec.location.HomeNetwork;
import com.velvetec.location.SatelliteInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class LocationXmlWriter {
	/**
	 * Starts at 0 and is changed only by parseServerResponse, which sets it to 8. No method here
	 * sets it back, so one failed parse marks every later provider element written by this
	 * instance.
	 */
	private int errorCode = 0;
	/**
	 * Static, so every instance shares one value. appendSimulationSection writes it as the
	 * usb_connection text, 1 or 0.
	 */
	public static boolean usbConnected = false;

	/**
	 * The network entry wins over fused. The result is null when neither key is present, or when
	 * the chosen key maps to null. appendLocationData reads this result's accuracy and treats null
	 * as 0.0.
	 */
	protected LocationRecord pickPreferredLocation(
			HashMap<String, LocationRecord> locations) {
		if (locations.containsKey(LocationManager.NETWORK_PROVIDER)) {
			return locations.get(LocationManager.NETWORK_PROVIDER);
		} else if (locations.containsKey("fused")) {
			return locations.get("fused");
		}
		return null;
	}

	/**
	 * Checks run in this order and the first match wins. "U" is returned when getProvider() contains none of
	 * the names.
	 */
	protected String providerCode(LocationRecord l) {
		// getProvider() is called up to four times and must not return null. The checks use
		// contains(), so a provider name that only includes one of these words still matches.
		String result = "U";
		if (l.getProvider().contains(LocationManager.NETWORK_PROVIDER))
			result = "NP";
		else if (l.getProvider().contains("fused")) {
			result = "GP (Version: " + DeviceInfo.getPlayServicesVersion()
					+ ")";
		} else if (l.getProvider().contains(LocationManager.GPS_PROVIDER))
			result = "SP";
		else if (l.getProvider().contains("ExternalLocationProvider"))
			result = "EP";
		return result;
	}

	/**
	 * Writes one satellite element per map entry and ignores the Integer key. The map must be
	 * non-null. An empty map yields an empty satellites element with used_in_fix_count="0".
	 * Example: three entries, two of which report isUsedInFix(), give used_in_fix_count="2".
	 */
	private void appendSatellites(Document doc, Element $parent,
			Map<Integer, SatelliteInfo> satellites) {
		Element $childE = doc.createElement("satellites");
		int usedInFixSatelliteCount = 0;
		for (Iterator<Entry<Integer, SatelliteInfo>> iterator = satellites
				.entrySet().iterator(); iterator.hasNext();) {
			Entry<Integer, SatelliteInfo> entry = iterator.next();
			SatelliteInfo info = entry.getValue();
			Element $sat = doc.createElement("satellite");
			$sat.setAttribute("azimuth", "" + info.getAzimuth());
			$sat.setAttribute("elevation", "" + info.getElevation());
			$sat.setAttribute("prn", "" + info.getPrn());
			$sat.setAttribute("snr", "" + info.getSnr());
			$sat.setAttribute("almanac", info.isAlmanacAvailable() ? "1" : "0");
			$sat.setAttribute("ephemeris", info.isEphemerisAvailable() ? "1" : "0");
			String usedInFix = "0";
			if (info.isUsedInFix()) {
				usedInFix = "1";
				usedInFixSatelliteCount++;
			}
			$sat.setAttribute("used_in_fix", usedInFix);
			$childE.appendChild($sat);
		}
		$childE.setAttribute("used_in_fix_count", "" + usedInFixSatelliteCount);
		$parent.appendChild($childE);
	}

	/**
	 * The simulation element gets its children in a fixed order: olsd, retrycount, usb_connection,
	 * the optional rom_build_info, satellites, the optional pct, wifiadapter, one element per
	 * provider key, then events. The finished element is attached to parent only after all of them
	 * are built.
	 */
	protected void appendSimulationSection(Document doc, Element parent,
			HashMap<String, LocationRecord> extendedLocations,
			List<CellRecord> cellRecords,
			Map<String, Map<String, Object>> events,
			Map<Integer, SatelliteInfo> satellites, boolean olsd,
			int autoRecoveredErrorCount, boolean incompleteData) {

		// This is collected during the provider loop and acted on only after the XML is complete,
		// so the external provider's samples are still written before the map entry is removed.
		boolean externalLookupFailed = false;

		Element $simulationE = doc.createElement("simulation");
		Element $olsdE = doc.createElement("olsd");
		$olsdE.setTextContent(olsd ? "1" : "0");
		$simulationE.appendChild($olsdE);

		Element $retrycountE = doc.createElement("retrycount");
		$retrycountE.setTextContent(String.valueOf(autoRecoveredErrorCount));
		$simulationE.appendChild($retrycountE);

		Element $usbE = doc.createElement("usb_connection");
		$usbE.setTextContent(usbConnected ? "1" : "0");
		$usbE.setAttribute("adb", DeviceInfo.isAdbEnabled() ? "1" : "0");
		$simulationE.appendChild($usbE);

		// appendLocationData passes !sampling_finished_normally here, so the device JSON is added
		// only for runs that ended abnormally.
		if (incompleteData) {
			Element deviceInfo = doc.createElement("rom_build_info");
			deviceInfo.setTextContent(DeviceInfo.getDeviceInfoJson());
			$simulationE.appendChild(deviceInfo);
		}
		// Satellites
		appendSatellites(doc, $simulationE, satellites);

		// Cell towers
		if (cellRecords != null && cellRecords.size() > 0) {
			Element pctE = doc.createElement("pct");
			pctE.setAttribute("count", String.valueOf(cellRecords.size()));

			for (CellRecord row : cellRecords) {
				Element $ctE = doc.createElement("ct");
				$ctE.setAttribute("cid", String.valueOf(row.getCid()));
				$ctE.setAttribute("mcc", String.valueOf(row.getMcc()));
				$ctE.setAttribute("mnc", String.valueOf(row.getMnc()));
				$ctE.setAttribute("lac", String.valueOf(row.getLac()));
				$ctE.setAttribute("ss", String.valueOf(row.getSignalDbm()));
				$ctE.setAttribute("age", String.valueOf(row.getPsc()));
				pctE.appendChild($ctE);
			}

			$simulationE.appendChild(pctE);
		}

		// Wi-Fi adapter status
		Element $wifiE = doc.createElement("wifiadapter");
		$wifiE.setAttribute("status", DeviceInfo.isWifiEnabled() ? "ON" : "OFF");
		$simulationE.appendChild($wifiE);

		// Location samples per provider
		if (extendedLocations != null && extendedLocations.size() > 0) {
			for (Iterator<Entry<String, LocationRecord>> iterator = extendedLocations
					.entrySet().iterator(); iterator.hasNext();) {
				Entry<String, LocationRecord> entry = iterator.next();

				// The map key itself becomes the element name, so every provider key must be a
				// legal XML name, or createElement throws a DOMException.
				Element $providerE = doc.createElement(entry.getKey());
				// Samples are written in the iteration order of this sorted set, and count is its
				// size.
				ConcurrentSkipListSet<LocationRecord> list = entry.getValue()
						.getSamples();
				$providerE.setAttribute("count", String.valueOf(list.size()));
				for (LocationRecord l : list) {
					Element $dataE = doc.createElement("data");
					$dataE.setAttribute("ts", String.valueOf(l.getElapsedMs()));
					$dataE.setAttribute("lat",
							String.valueOf(l.getLocation().getLatitude()));
					$dataE.setAttribute("lon",
							String.valueOf(l.getLocation().getLongitude()));
					$dataE.setAttribute("acc",
							String.valueOf(l.getLocation().getAccuracy()));
					$dataE.setAttribute("alt",
							String.valueOf(l.getLocation().getAltitude()));
					$dataE.setAttribute("speed",
							String.valueOf(l.getLocation().getSpeed()));
					$dataE.setAttribute("bearing",
							String.valueOf(l.getLocation().getBearing()));
					// elapsed is present on every data element. Above JELLY_BEAN_MR1 it holds
					// getElapsedRealtimeNanos(); otherwise it is an empty string.
					if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
						$dataE.setAttribute("elapsed",
								String.valueOf(l.getLocation().getElapsedRealtimeNanos()));
					else
						$dataE.setAttribute("elapsed", "");

					// Unlike elapsed, mock is left out entirely below JELLY_BEAN_MR2 rather than
					// written blank.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
						$dataE.setAttribute("mock",
								(l.getLocation().isFromMockProvider() ? "1" : "0"));

					Element $extrasE = doc.createElement("extras");
					String providerName = entry.getKey();
					// Bundle extras are copied only for the gps and network providers, compared
					// without regard to case. Other providers get an empty extras element. Only
					// Number and String values are kept, and each bundle key becomes an element
					// name. Example: key "satellites" with Integer 7 gives
					// <satellites>7</satellites> inside extras.
					if (providerName.equalsIgnoreCase(LocationManager.GPS_PROVIDER)
							|| providerName
									.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
						Bundle b = l.getLocation().getExtras();
						if (b != null)
							for (Iterator<String> it = b.keySet().iterator(); it
									.hasNext();) {
								String s = it.next();
								Object obj = b.get(s);
								if ((obj instanceof Number)
										|| (obj instanceof String)) {
									Element e = doc.createElement(s);
									e.appendChild(doc.createTextNode(obj + ""));
									$extrasE.appendChild(e);
								}
							}
					}
					
					// The extras element is appended even when empty, so each data element carries
					// exactly one.
					$dataE.appendChild($extrasE);
					
					// setTextContent escapes the request and response bodies as text, so XML
					// markup in them does not become child nodes.
					if (entry.getKey().equals(
							"ExternalLocationProvider")) {
						Element $request = doc.createElement("request");
						$request.setTextContent(l.getRequestBody());
						Element $response = doc.createElement("response");
						$response.setTextContent(l.getLastResponse());
						$dataE.appendChild($request);
						$dataE.appendChild($response);
						// getErrorCode() is read from the map entry, not from the sample, so it
						// gives the same answer on every pass. The flag is raised only if that
						// entry has at least one sample.
						if (entry.getValue().getErrorCode() != 0) {
							externalLookupFailed = true;
						}
					}

					$providerE.appendChild($dataE);
				}
				$simulationE.appendChild($providerE);
			}
		}
		// Events
		Element $eventsE = doc.createElement("events");
		// The events map must not be null. Its outer keys are not written. Each inner entry
		// becomes an attribute, so every value must be non-null for toString to work, and every
		// key but a blank one must be a valid attribute name.
		for (Iterator<Entry<String, Map<String, Object>>> iterator = events
				.entrySet().iterator(); iterator.hasNext();) {
			// One event element is written per outer map entry, in that map's iteration order.
			Element $eventE = doc.createElement("event");
			for (Iterator<Entry<String, Object>> iterator2 = iterator.next()
					.getValue().entrySet().iterator(); iterator2.hasNext();) {
				Entry<String, Object> attribute = iterator2.next();
				// A blank key (DeviceInfo.putTimedEntry's time) is no attribute name; it is left out.
				if (attribute.getKey().length() > 0)
					$eventE.setAttribute(attribute.getKey(), attribute.getValue()
							.toString());
			}
			$eventsE.appendChild($eventE);
		}

		$simulationE.appendChild($eventsE);

		parent.appendChild($simulationE);

		// The external provider entry is removed from the caller's map after the XML is built.
		// appendLocationData passes the same map and reads it afterwards, so a removed entry no
		// longer counts as "wifi" evidence there and gets no provider element. The flag is set
		// when getErrorCode() of that entry is non-zero for any of its samples.
		if (externalLookupFailed) {
			extendedLocations.remove("ExternalLocationProvider");
		}
	}

	/**
	 * Writes the simulation section, then one element per usable provider, then wifi and gps
	 * status elements where needed. The locations map is shared with appendSimulationSection and
	 * may lose its "ExternalLocationProvider" entry there. accWiFi is the accuracy limit, in the
	 * same units as getAccuracy(), at or below which a network or fused fix counts as wifi.
	 */
	public void appendLocationData(Document doc, Element $locationsE,
			HashMap<String, LocationRecord> locations,
			Map<String, Map<String, Object>> events,
			Map<Integer, SatelliteInfo> satellites, int accWiFi,
			boolean isSimulationOnly, long timestamp, boolean olsd,
			boolean isRooted, List<CellRecord> cellRecords,
			boolean olsd2, int autoRecoveredErrorCount,
			boolean sampling_finished_normally)
			throws PermissionNotGrantedException {

		// This runs first on purpose, because it may remove ExternalLocationProvider from
		// locations before the provider loop below reads the map. It receives olsd2, while the
		// Wi-Fi scan below uses olsd. Its incompleteData parameter is set when sampling did not
		// finish normally.
		appendSimulationSection(doc, $locationsE, locations, cellRecords,
				events, satellites, olsd2, autoRecoveredErrorCount,
				!sampling_finished_normally);

		// A null or empty map skips provider elements entirely and writes only the adapter-derived
		// wifi status and the gps status.
		if (locations != null && locations.size() > 0) {

			// home may be null. Both appendHomeNetwork and the err choice below accept that case.
			HomeNetwork home = CellScanner.scanCellTowers();

			LocationRecord preferred = pickPreferredLocation(locations);
			// A missing preferred fix gives 0.0, which passes the Wi-Fi test for any non-negative
			// accWiFi. Example: accWiFi 100 with accuracy 35.5 gives wifi; with accuracy 250 it
			// gives gsm, unless the external-provider rule below applies.
			float preferredLocationAccuracy = (preferred == null) ? 0.0f
					: preferred.getLocation().getAccuracy();

			boolean cellProvidersAuthorised = false;
			boolean authorisedWifi = false;
			// When both network and fused are present, network is skipped, so the pair produces at
			// most one element.
			boolean isFused = locations.containsKey("fused");
			// HashMap iteration order is unspecified, so the order of provider elements can vary
			// between runs.
			for (String provider : locations.keySet()) {
				VelveTecLog.debug(String.format("Current location provider is [%s]", provider));
				String providerType = null;
				if (provider.equals(LocationManager.GPS_PROVIDER)) {
					providerType = "gps";
				} else if (provider.equals(LocationManager.NETWORK_PROVIDER)
						|| provider.equals("fused")) {
					if (provider.equals(LocationManager.NETWORK_PROVIDER)
							&& isFused) {
						continue;
					}
					// This compares the preferred fix's accuracy, not this provider's. When both
					// keys exist, the fused entry is written but judged by the network entry's
					// accuracy, because pickPreferredLocation prefers network.
					boolean goodWiFiAccuracy = preferredLocationAccuracy <= accWiFi;
					// If "ExternalLocationProvider" is still in the map (it was not removed for an
					// error) and this is not simulation-only, the provider becomes wifi whatever
					// its accuracy.
					if (goodWiFiAccuracy
							|| (locations
									.containsKey("ExternalLocationProvider") && !isSimulationOnly)) {
						providerType = "wifi";
					} else {
						providerType = "gsm";
						cellProvidersAuthorised = true;
					}
				} else {
					// Every other key, including "ExternalLocationProvider" when it remains,
					// becomes a gsm element and counts as a cell provider.
					providerType = "gsm";
					cellProvidersAuthorised = true;
				}
				// A key mapped to null writes nothing, but its classification above still
				// happened. A gsm key with a null value therefore still sets
				// cellProvidersAuthorised.
				if (locations.get(provider) != null) {
					Element $providerE = doc.createElement(providerType);
					// The id attribute gets providerCode's short code, and err gets this
					// instance's errorCode.
					String value = providerCode(locations.get(provider));
					setLocationAttributes($providerE, locations.get(provider),
							value);
					if (providerType.equals("wifi")) {
						authorisedWifi = true;
						// Access points and the ts timestamp are attached to the wifi element only
						// when olsd is set. The simulation section used olsd2 instead.
						if (olsd) {
							$providerE.setAttribute("ts",
									String.valueOf(timestamp));
							appendWifiAccessPoints(doc, $providerE, isRooted);
						}
					}

					if (isSimulationOnly && providerType.equals("gsm")) {
						appendHomeNetwork(doc, $providerE, home);
					}

					$locationsE.appendChild($providerE);
				}
			}
			// This adds a synthetic gsm element when simulation-only and no provider was
			// classified gsm. err is 204 without a home network and 203 with one.
			if (!cellProvidersAuthorised && isSimulationOnly) {
				Element $gsmE = doc.createElement("gsm");
				if (home == null) {
					$gsmE.setAttribute("err", "204");
				} else {
					$gsmE.setAttribute("err", "203");
				}
				appendHomeNetwork(doc, $gsmE, home);
				$locationsE.appendChild($gsmE);
			}

			
			// With neither network nor fused present, the wifi status checks the adapter, provider
			// and Play Services state. When one of them was present but nothing became wifi, hasAP
			// is true and the err check is skipped.
			if (!locations.containsKey(LocationManager.NETWORK_PROVIDER)
					&& !locations.containsKey("fused")) {
				appendWifiStatus(doc, $locationsE, isRooted, olsd, false);
			} else {
				if (!authorisedWifi) {
					appendWifiStatus(doc, $locationsE, isRooted, olsd, true);
				}
			}

			// A gps key mapped to null produces neither a gps provider element nor this status
			// element.
			if (!locations.containsKey(LocationManager.GPS_PROVIDER)) {
				appendGpsStatus(doc, $locationsE);
			}
		} else {
			appendWifiStatus(doc, $locationsE, isRooted, olsd, false);
			appendGpsStatus(doc, $locationsE);
		}
	}

	/**
	 * A null scan list gives wps="0" and no access_points child. An empty list gives wps="0" with
	 * an empty access_points element. adapter_auto_on simply mirrors isRooted.
	 */
	private void appendWifiAccessPoints(Document doc,
			Element $providerE, boolean isRooted) {
		List<WifiAccessPoint> wps = DeviceInfo.getWifiScanList();
		String wpcount = (wps != null) ? String.valueOf(wps.size()) : "0";
		$providerE.setAttribute("wps", wpcount);
		if (wps != null) {
			Element accessPointsElement = doc.createElement("access_points");
			accessPointsElement.setAttribute("adapter_auto_on",
					isRooted ? "1" : "0");
			for (WifiAccessPoint d : wps) {
				Element $wpE = doc.createElement("ap");
				$wpE.setAttribute("macAddress", d.getBssid());
				$wpE.setAttribute("signalStrength",
						String.valueOf(d.getSignalStrength()));
				$wpE.setAttribute("age", String.valueOf(d.getAge()));
				$wpE.setAttribute("frequency", String.valueOf(d.getFrequency()));
				$wpE.setAttribute("ssid", d.getSsid());
				accessPointsElement.appendChild($wpE);
			}
			$providerE.appendChild(accessPointsElement);
		}
	}

	/**
	 * home_network and cell_towers are added as siblings under the provider element, not nested.
	 * When home is null, both are still added, empty and without attributes.
	 */
	protected void appendHomeNetwork(Document doc, Element $providerE,
			HomeNetwork home) {
		Element $homeNetworkE = doc.createElement("home_network");
		Element $cellTowersE = doc.createElement("cell_towers");
		if (home != null) {
			$homeNetworkE.setAttribute("mcc", String.valueOf(home.getMcc()));
			$homeNetworkE.setAttribute("mnc", String.valueOf(home.getMnc()));

			$homeNetworkE.setAttribute("radioType", home.getRadioType());
			$homeNetworkE.setAttribute("carrier", home.getCarrier());

			for (CellRecord row : home.getCells()) {
				Element $ctE = doc.createElement("ct");
				$ctE.setAttribute("cid", String.valueOf(row.getCid()));
				$ctE.setAttribute("mcc", String.valueOf(row.getMcc()));
				$ctE.setAttribute("mnc", String.valueOf(row.getMnc()));
				$ctE.setAttribute("lac", String.valueOf(row.getLac()));
				$ctE.setAttribute("ss", String.valueOf(row.getSignalDbm()));
				$ctE.setAttribute("age", String.valueOf(row.getPsc()));
				$cellTowersE.appendChild($ctE);
			}
		}

		$providerE.appendChild($homeNetworkE);
		$providerE.appendChild($cellTowersE);
	}

	/**
	 * err is 204 when the GPS provider is disabled and 203 when it is enabled. The service is
	 * looked up by the name "location", which is the value of Context.LOCATION_SERVICE.
	 */
	protected void appendGpsStatus(Document doc, Element $locationsE) {
		final LocationManager mLocationClient = (LocationManager) ContextHolder
				.getSystemServiceByName("location");
		Element $gpsE = createElementWithText(doc, "gps", "");
		if (!mLocationClient.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			$gpsE.setAttribute("err", "204");
		} else {
			$gpsE.setAttribute("err", "203");

		}
		$locationsE.appendChild($gpsE);
	}

	/**
	 * hasAP true skips the err attribute entirely. Scan results are still appended whenever isOLSd
	 * is set, whatever hasAP is.
	 */
	protected void appendWifiStatus(Document doc, Element $locationsE,
			boolean isRooted, boolean isOLSd, boolean hasAP) {

		Element $wifiE = createElementWithText(doc, "wifi", "");
		if (!hasAP) {
			final LocationManager mLocationClient = (LocationManager) ContextHolder
					.getSystemServiceByName("location");
			Context context = ContextHolder.getContext();
			final WifiManager wifiManager = (WifiManager) ContextHolder
					.getSystemServiceByName(Context.WIFI_SERVICE);
			// err is 204 if Wi-Fi is off, the network provider is disabled, or Play Services is
			// not SUCCESS; otherwise it is 203. Because || short-circuits, later checks are not
			// run once one fails.
			if (!wifiManager.isWifiEnabled()
					|| !mLocationClient
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
					|| GooglePlayServicesUtil
							.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
				$wifiE.setAttribute("err", "204");
			} else {
				$wifiE.setAttribute("err", "203");

			}
		}

		// Wi-fi scan results.
		if (isOLSd) {
			appendWifiAccessPoints(doc, $wifiE, isRooted);
		}

		$locationsE.appendChild($wifiE);
	}

	/**
	 * Flattens only the root's direct child elements. Each element's first child node value is
	 * stored under the element name, and each attribute is stored under "element_attribute".
	 * Example: <r><status code="0">OK</status></r> gives {status=OK, status_code=0}. A later
	 * element with the same name overwrites an earlier one. Deeper nesting is not visited. On any
	 * failure the returned map is empty.
	 */
	public HashMap<String, String> parseServerResponse(InputStream result) {
		DocumentBuilderFactory dbfac;
		DocumentBuilder docBuilder = null;
		dbfac = DocumentBuilderFactory.newInstance();
		// Refuse DTDs and entity expansion in server responses
		try {
			dbfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		dbfac.setExpandEntityReferences(false);
		Document doc = null;
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			docBuilder = dbfac.newDocumentBuilder();
			doc = docBuilder.parse(result);

		} catch (Exception e) {
			// Any exception from building the parser or parsing the stream lands here. The 8 then
			// appears in the err attribute of later provider elements written by this instance.
			errorCode = 8;
			VelveTecLog.error("An exception occured while getting a server response. Details: {0}", e.getMessage());
		}

		if (docBuilder != null && doc != null) {
			Node root = doc.getDocumentElement();
			NodeList rl = root.getChildNodes();
			Node ch;
			if (rl.getLength() > 0) {
				for (int i = 0; i < rl.getLength(); i++) {
					ch = rl.item(i);
					if (ch instanceof Element) {
						Element e = (Element) ch;
						if (e.hasChildNodes()) {
							// If the first child is an element rather than text, getNodeValue()
							// returns null and null is stored. Leading whitespace text is stored
							// as it is.
							map.put(e.getNodeName(), e.getFirstChild()
									.getNodeValue());
						}
						if (e.hasAttributes()) {
							NamedNodeMap l = e.getAttributes();
							for (int j = 0; j < l.getLength(); j++) {
								map.put(MessageFormat.format("{0}_{1}",
										e.getNodeName(), l.item(j)
												.getNodeName()), l.item(j)
										.getNodeValue());
							}
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * A null text becomes an empty text node, so the element always gets exactly one text child.
	 */
	public static Element createElementWithText(Document doc, String name,
			String text) {
		Element element = doc.createElement(name);
		Text textNode = (text == null) ? doc.createTextNode("")
				: doc.createTextNode(text);
		element.appendChild(textNode);
		return element;
	}

	/**
	 * Null or empty input gives "". Otherwise each value is followed by a comma and the last comma
	 * is deleted. Example: [a, b] becomes "a,b". Commas inside values are not escaped, and a null
	 * element is appended as "null".
	 */
	public static String joinWithComma(List<String> input) {
		StringBuilder builder = null;
		if (input != null && !input.isEmpty()) {
			builder = new StringBuilder();
			for (String value : input) {
				builder.append(value);
				builder.append(",");
			}
			builder.deleteCharAt(builder.length() - 1);
		}
		return (builder == null) ? "" : builder.toString();
	}

	/**
	 * The caller's LocationRecord must have a non-null getLocation(). err reflects the instance's
	 * current errorCode, not anything in the record.
	 */
	protected void setLocationAttributes(Element e, LocationRecord l,
			String value) {
		e.setAttribute("lat", String.valueOf(l.getLocation().getLatitude()));
		e.setAttribute("lon", String.valueOf(l.getLocation().getLongitude()));
		e.setAttribute("acc", String.valueOf(l.getLocation().getAccuracy()));
		e.setAttribute("alt", String.valueOf(l.getLocation().getAltitude()));
		e.setAttribute("id", value);
		e.setAttribute("err", String.valueOf(errorCode));
	}

	/**
	 * Builds a conf_req document that carries the akey, token and mac attributes. Its settings
	 * element lists setting entries that hold only an id, in the order they are appended here,
	 * naming the values being requested. The document is serialized with a default identity
	 * Transformer.
	 */
	@SuppressLint("NewApi")
	public static String buildConfigRequest(String akey, String token,
			String mac) {
		Document doc = null;
		DocumentBuilder docBuilder;
		StringWriter sw = null;

		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		try {

			docBuilder = dbfac.newDocumentBuilder();
			doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("conf_req");
			rootElement.setAttribute("akey", akey);
			rootElement.setAttribute("token", token);
			rootElement.setAttribute("mac", mac);

			Element settingEl = doc.createElement("settings");

			Element settingEl1 = doc.createElement("setting");
			settingEl1.setAttribute("id", "engine_url");
			settingEl.appendChild(settingEl1);
			Element settingEl7 = doc.createElement("setting");
			settingEl7.setAttribute("id", "engine_ip_url");
			settingEl.appendChild(settingEl7);
			Element settingEl8 = doc.createElement("setting");
			settingEl8.setAttribute("id", "detect_ip_by_engine");
			settingEl.appendChild(settingEl8);

			Element settingEl5 = doc.createElement("setting");
			settingEl5.setAttribute("id", "G_method_url");
			settingEl.appendChild(settingEl5);

			Element settingEl6 = doc.createElement("setting");
			settingEl6.setAttribute("id", "log_mac_addresses");
			settingEl.appendChild(settingEl6);

			Element settingEl9 = doc.createElement("setting");
			settingEl9.setAttribute("id", "gzip_geopacket");
			settingEl.appendChild(settingEl9);

			Element settingEl10 = doc.createElement("setting");
			settingEl10.setAttribute("id", "retransmission_attempts_count");
			settingEl.appendChild(settingEl10);
			Element settingEl11 = doc.createElement("setting");
			settingEl11.setAttribute("id", "android_gsm_geolocation_by_engine");
			settingEl.appendChild(settingEl11);
			Element settingEl12 = doc.createElement("setting");
			settingEl12.setAttribute("id", "wifi_acc_limit");
			settingEl.appendChild(settingEl12);
			Element settingEl13 = doc.createElement("setting");
			settingEl13.setAttribute("id", "engine_timeout");
			settingEl.appendChild(settingEl13);
			Element settingEl14 = doc.createElement("setting");
			settingEl14.setAttribute("id", "engine_ip_timeout");
			settingEl.appendChild(settingEl14);
			Element settingEl15 = doc.createElement("setting");
			settingEl15.setAttribute("id", "G_method_timeout");
			settingEl.appendChild(settingEl15);
			Element settingEl16 = doc.createElement("setting");
			settingEl16.setAttribute("id",
					"android_rescanning_attempts_count");
			settingEl.appendChild(settingEl16);
			Element settingEl17 = doc.createElement("setting");
			settingEl17.setAttribute("id", "android_scanning_interval");
			settingEl.appendChild(settingEl17);

			Element settingEl18 = doc.createElement("setting");
			settingEl18.setAttribute("id", "android_submit_wifi_aps");
			settingEl.appendChild(settingEl18);
			Element settingEl19 = doc.createElement("setting");
			settingEl19.setAttribute("id", "android_auto_wifi_on");
			settingEl.appendChild(settingEl19);
			Element settingEl20 = doc.createElement("setting");
			settingEl20.setAttribute("id", "android_min_wifiap_alert");
			settingEl.appendChild(settingEl20);
			Element settingEl21 = doc.createElement("setting");
			settingEl21.setAttribute("id", "android_disabled_alert_mode");
			settingEl.appendChild(settingEl21);
			Element settingEl22 = doc.createElement("setting");
			settingEl22.setAttribute("id", "android_send_primary_celltower");
			settingEl.appendChild(settingEl22);
			Element settingEl23 = doc.createElement("setting");
			settingEl23.setAttribute("id",
					"android_primary_celltower_record_period");
			settingEl.appendChild(settingEl23);
			Element settingEl24 = doc.createElement("setting");
			settingEl24.setAttribute("id", "android_max_wifi_accuracy");
			settingEl.appendChild(settingEl24);
			Element settingEl25 = doc.createElement("setting");
			settingEl25.setAttribute("id", "android_vpn_info");
			settingEl.appendChild(settingEl25);
			Element settingEl26 = doc.createElement("setting");
			settingEl26.setAttribute("id", "android_proxy_info");
			settingEl.appendChild(settingEl26);
			Element settingEl27 = doc.createElement("setting");
			settingEl27.setAttribute("id", "android_wifi_info");
			settingEl.appendChild(settingEl27);
			Element settingEl28 = doc.createElement("setting");
			settingEl28.setAttribute("id", "android_compat_mock");
			settingEl.appendChild(settingEl28);
			Element settingEl29 = doc.createElement("setting");
			settingEl29.setAttribute("id",
					"android_submit_network_provider");
			settingEl.appendChild(settingEl29);

			Element settingEl30 = doc.createElement("setting");
			settingEl30.setAttribute("id", "enable_indoor_geolocation");
			settingEl.appendChild(settingEl30);

			Element settingEl31 = doc.createElement("setting");
			settingEl31.setAttribute("id", "indoor_scan_timeout");
			settingEl.appendChild(settingEl31);

			Element settingEl32 = doc.createElement("setting");
			settingEl32.setAttribute("id", "auto_turn_on_bluetooth");
			settingEl.appendChild(settingEl32);

			Element settingEl33 = doc.createElement("setting");
			settingEl33.setAttribute("id", "indoor_android_url_txpower");
			settingEl.appendChild(settingEl33);

			Element settingEl34 = doc.createElement("setting");
			settingEl34.setAttribute("id", "indoor_android_url_coefficient");
			settingEl.appendChild(settingEl34);

			Element settingEl35 = doc.createElement("setting");
			settingEl35.setAttribute("id", "android_ports_info");
			settingEl.appendChild(settingEl35);

			Element settingEl36 = doc.createElement("setting");
			settingEl36.setAttribute("id",
					"android_submit_installed_packages");
			settingEl.appendChild(settingEl36);

			Element settingEl37 = doc.createElement("setting");
			settingEl37.setAttribute("id", "android_rom_build_info");
			settingEl.appendChild(settingEl37);

			Element settingEl38 = doc.createElement("setting");
			settingEl38.setAttribute("id", "android_rooted_rom_key");
			settingEl.appendChild(settingEl38);

			Element settingEl39 = doc.createElement("setting");
			settingEl39.setAttribute("id", "android_su_path");
			settingEl.appendChild(settingEl39);

			rootElement.appendChild(settingEl);

			doc.appendChild(rootElement);

			Transformer trans = TransformerFactory.newInstance()
					.newTransformer();
			sw = new StringWriter();
			StreamResult sr = new StreamResult(sw);

			DOMSource domSource = new DOMSource(doc);

			trans.transform(domSource, sr);
		} catch (ParserConfigurationException e) {
			VelveTecLog.error("An exception occured while creating a config request. Details: {0}", e.getMessage());
		} catch (TransformerConfigurationException e) {
			VelveTecLog.error("An exception occured while creating a config request. Details: {0}", e.getMessage());
		} catch (TransformerException e) {
			VelveTecLog.error("An exception occured while creating a config request. Details: {0}", e.getMessage());
		}

		// When an exception is thrown before sw is created, the result is the empty string.
		String result = (sw == null) ? "" : sw.toString();

		try {
			sw.close();
		} catch (IOException e) {
			VelveTecLog.error("An exception occured while creating a config request. Details: {0}", e.getMessage());
		}
		return result;

	}
}
