/*
 * Lists TCP and UDP sockets by reading the kernel tables /proc/net/tcp, tcp6, udp and udp6, and
 * ties each socket to an installed app that requests the INTERNET permission. getConnections first
 * builds a uid-to-app map with getInternetUids. It then splits each table row into columns,
 * filters rows by their hex state code, and decodes local addresses and ports through parseAddress
 * and parsePort. Each row becomes a Connection, whose constructor turns the state code into a name
 * and the address bytes into text via ipToString. Remote endpoints are parsed only for connections
 * that are neither closed nor listening.
 */
package com.velvetec.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A library for accessing /proc/net of Linux operating system.
 */
public class ProcNetUtil {

    /**
     * Closes a reader and swallows any IOException, so cleanup in the finally block cannot throw
     * over the loop; null is ignored because a reader may never have been opened.
     */
    private static void closeQuietly(Reader closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Returns one Connection per parsed socket row whose hex state matches state, or every row
     * when state is "00". Rows whose uid is not in the INTERNET-permission map are left out. A
     * source file that fails to open or read is printed and skipped, so the result covers only the
     * tables that could be read.
     */
    public static List<Connection> getConnections(Context ctx, String state)
            throws PackageManager.NameNotFoundException {
        List<Connection> connections = new LinkedList<Connection>();
        // Each row holds the protocol, the IP version label and the kernel table to read; the IPv6
        // tables carry 32-hex-digit addresses.
        String[][] connectionTypeSources =
                new String[][]{
                        new String[]{"tcp", "IPv4", "/proc/net/tcp"},
                        new String[]{"tcp", "IPv6", "/proc/net/tcp6"},
                        new String[]{"udp", "IPv4", "/proc/net/udp"},
                        new String[]{"udp", "IPv6", "/proc/net/udp6"}
                };

        FileReader fileIn = null;
        BufferedReader reader = null;

        // Built once before the loop, so every row of every table is matched against the same
        // snapshot of installed packages.
        Map<Integer, List<AppInfo>> uidPackageMap = getInternetUids(ctx);
        for (String[] item : connectionTypeSources) {
            try {

                fileIn = new FileReader(new File(item[2]));
                reader = new BufferedReader(fileIn);
                String line;
                while ((line = reader.readLine()) != null) {
                    try {
                        // After splitting on whitespace, index 1 is the local address:port, 2 is
                        // the remote address:port, 3 is the state code and 7 is the uid.
                        String[] array = line.trim().split("\\s+");
                        line = line.trim();

                        if (line.startsWith("sl")) {
                            // Skip the header line
                            continue;
                        }

                        // Fewer than eight columns means the uid column is absent, so the row
                        // cannot be attributed to an app.
                        if (array.length < 8) {
                            continue;
                        }
                        String protocol = item[0];
                        String ipVersion = item[1];
                        String connectionState = array[3].trim();
                        // Compared case-insensitively because the kernel writes hex codes in upper
                        // case, such as "0A", while callers may pass "0a".
                        if (!(connectionState.equalsIgnoreCase(state)
                                || "00".equalsIgnoreCase(state))) {
                            continue;
                        }

                        byte[] addrBytes = parseAddress(array[1].trim());
                        int port = parsePort(array[1].trim());
                        // The uid column is decimal, not hex; an unparsable value becomes -1.
                        int uid = parseIntOr(array[7].trim(), -1);

                        // Several packages can share one uid, and only the first one recorded for
                        // that uid is reported. A uid absent from the map throws here, and the
                        // catch below skips the row.
                        AppInfo appInfo = uidPackageMap.get(uid).get(0);
                        Connection conn = new Connection(protocol, ipVersion, connectionState,
                                addrBytes, port, uid, appInfo.processName, appInfo.label);

                        // The remote endpoint is parsed only for states other than CLOSED and
                        // LISTEN, so for those rows getRemoteAddress yields "null:-1".
                        if(conn.isActive()) {
                            addrBytes = parseAddress(array[2].trim());
                            port = parsePort(array[2].trim());
                            conn.setRemoteAddress(addrBytes, port);
                        }
                        connections.add(conn);
                    } catch (Exception ex) {
                        // Skip lines that cannot be parsed or have no matching app
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                closeQuietly(fileIn);
                closeQuietly(reader);
            }
        }
        return connections;
    }

    /**
     * Holds the process name and display label of one package that requests INTERNET.
     */
    private static class AppInfo {
        public String processName;
        public String label;
    }

    /**
     * Maps each uid to the packages under it that request android.permission.INTERNET, in the
     * order PackageManager lists them. Returns an empty map when no PackageManager is available,
     * and then getConnections matches no rows.
     */
    private static Map<Integer, List<AppInfo>> getInternetUids(Context ctx)
            throws PackageManager.NameNotFoundException {
        Map<Integer, List<AppInfo>> ret = new HashMap<Integer, List<AppInfo>>();

        PackageManager pm = ctx.getPackageManager();
        if (pm == null) {
            return ret;
        }

        for (PackageInfo pack : pm
                .getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA)) {
            // Packages that request no permissions have a null array here.
            if (pack.requestedPermissions == null) {
                continue;
            }

            for (String permission : pack.requestedPermissions) {
                if (permission.equalsIgnoreCase("android.permission.INTERNET")) {
                    // Grouped by uid because packages sharing a user id share one uid in the
                    // socket tables.
                    List<AppInfo> labelList = ret.get(pack.applicationInfo.uid);
                    if (labelList == null) {
                        labelList = new ArrayList<AppInfo>();
                        ret.put(pack.applicationInfo.uid, labelList);
                    }
                    AppInfo info = new AppInfo();
                    info.processName = pack.applicationInfo.processName;
                    info.label = pack.applicationInfo.loadLabel(pm)
                            .toString();
                    labelList.add(info);
                }
            }
        }
        return ret;
    }

    /**
     * Translates the two-digit upper-case hex state code into a TCP state name; any other code,
     * including lowercase hex, gives null. The map is rebuilt on every call.
     */
    private static String stateName(String state) {
        Map<String, String> states = new HashMap<String, String>();
        states.put("01", "ESTABLISHED");
        states.put("02", "SYN_SENT");
        states.put("03", "SYN_RECVD");
        states.put("04", "FIN_WAIT_1");
        states.put("05", "FIN_WAIT_2");
        states.put("06", "TIME_WAIT");
        states.put("07", "CLOSED");
        states.put("08", "CLOSE_WAIT");
        states.put("09", "LAST_ACK");
        states.put("0A", "LISTEN");
        states.put("0B", "CLOSING");

        return states.get(state);
    }

    /**
     * Parses a base-10 int, returning defVal instead of throwing on bad input.
     */
    private static int parseIntOr(String radixString, int defVal) {
        int ret = defVal;

        try {
            ret = Integer.parseInt(radixString);
        } catch (NumberFormatException ignore) {
        }

        return ret;
    }

    /**
     * Turns an 8-hex-digit string into 4 address bytes, or returns null for any other length or
     * for non-hex digits. The bytes are read left to right and then reversed as one 32-bit word.
     * For example, "0100007F" reads 01 00 00 7F, which becomes 7F 00 00 01, i.e. 127.0.0.1.
     */
    private static byte[] parseIpv4(String radixString) {
        radixString = radixString.trim();

        byte[] ret = null;
        if (radixString.length() == 8) {
            byte[] addr = new byte[4];
            for (int i = 0; i < 4; i++) {
                try {
                    int intVal = Integer.parseInt(
                            radixString.substring(i * 2, (i * 2) + 2), 16);

                    // The byte order of the byte array is reversed!
                    addr[i] = (byte) intVal;
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    return ret;
                }
            }
            reverseWord(addr, 0);
            ret = addr;
        }
        return ret;
    }

    /**
     * Turns a 32-hex-digit string into 16 address bytes, or returns null for other lengths or bad
     * digits. Each of the four 32-bit words is reversed separately. For example,
     * "0000000000000000FFFF00000100007F" becomes ::ffff:127.0.0.1.
     */
    private static byte[] parseIpv6(String radixString) {
        byte[] ret = null;
        radixString = radixString.trim();

        if (radixString.length() == 32) {
            byte[] addr = new byte[16];
            for (int i = 0; i < 16; i++) {
                try {
                    int intVal = Integer.parseInt(
                            radixString.substring(i * 2, (i * 2) + 2), 16);
                    addr[i] = (byte) intVal;
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    return ret;
                }
            }

            // 1st big word
            reverseWord(addr, 0);
            // 2nd big word
            reverseWord(addr, 4);
            // 3rd big word
            reverseWord(addr, 8);
            // 4th big word
            reverseWord(addr, 12);

            ret = addr;
        }

        return ret;
    }

    /**
     * Takes the hex text after the colon as the port, so "0050" gives 80. Any failure, including a
     * missing colon, is rethrown as IOException, and getConnections then drops the row.
     */
    private static int parsePort(String ipHexAndPort) throws IOException {
        try {
            String portStr = ipHexAndPort.trim().split(":")[1];
            return Integer.parseInt(portStr, 16);
        } catch (Exception ex) {
            throw new IOException("Extract Port error: " + ex);
        }
    }

    /**
     * Chooses IPv4 or IPv6 by digit count, trying IPv4 first. Returns null when neither length
     * fits, which makes ipToString throw in the Connection constructor.
     */
    private static byte[] parseAddress(String ipHexAndPort) throws IOException {
        try {
            String ipHexstr = ipHexAndPort.trim().split(":")[0];
            byte[] bytes = parseIpv4(ipHexstr);
            if (bytes == null) {
                bytes = parseIpv6(ipHexstr);
            }
            return bytes;
        } catch (Exception ex) {
            throw new IOException("Extract IP address bytes error: " + ex);
        }
    }

    /**
     * Swaps the four bytes starting at offset in place, turning order 0 1 2 3 into 3 2 1 0; at
     * least four bytes must follow offset.
     */
    private static void reverseWord(byte[] bytes, int offset) {
        byte b = bytes[offset];
        bytes[offset] = bytes[offset + 3];
        bytes[offset + 3] = b;

        b = bytes[offset + 1];
        bytes[offset + 1] = bytes[offset + 2];
        bytes[offset + 2] = b;
    }

    /**
     * Renders 4 bytes as dotted IPv4 text and 16 bytes as IPv6 text with scope id 0; null or any
     * other length throws UnknownHostException.
     */
    private static String ipToString(byte[] ipAddress)
            throws UnknownHostException {
        if (ipAddress == null) {
            throw new UnknownHostException("ipAddress bytes is null");
        }

        String ret = null;
        if (ipAddress.length == 4) {
            InetAddress foo = Inet4Address.getByAddress(ipAddress);
            ret = foo.getHostAddress();
        } else if (ipAddress.length == 16) {
            InetAddress foo = Inet6Address.getByAddress(null, ipAddress, 0);
            ret = foo.getHostAddress();
        } else {
            throw new UnknownHostException(
                    "Address is neither 4 bytes or 16 bytes");
        }
        return ret;
    }

    /**
     * Represents one socket row: protocol, IP version, hex state and its name, owning uid and app,
     * and the local and optional remote endpoints. The constructor throws UnknownHostException
     * when the local bytes are null or of the wrong length.
     */
    public static class Connection {
        private String protocol;

        private String ipVersion;

        private byte[] localAddrBytes;
        private String localIp;

        private byte[] remoteAddrBytes;
        private String remoteIp;

        /**
         * Defaults to the CLOSED code, but the only constructor always replaces it.
         */
        private String state = "07";

        /**
         * Computed from the default state during field initialisation, then recomputed in the
         * constructor once state is replaced.
         */
        private String stateName = ProcNetUtil.stateName(this.state);

        private int uid = -1;

        private int localPort = -1;

        private int remotePort = -1;

        private String processName;

        private String processLabel;


        public Connection(String protocol, String ipVersion, String state,
                          byte[] localAddrBytes, int port, int uid, String processName,
                          String processLabel) throws UnknownHostException {
            this.uid = uid;
            this.processName = processName;
            this.processLabel = processLabel;
            this.protocol = protocol;
            this.ipVersion = ipVersion;
            this.state = state;
            this.stateName = ProcNetUtil.stateName(this.state);
            this.localPort = port;

            this.localAddrBytes = localAddrBytes;
            this.localIp = ProcNetUtil.ipToString(this.localAddrBytes);
        }


        public String getRemoteIp() {
            return remoteIp;
        }

        public String getProcessName() {
            return processName;
        }

        /**
         * Joins the IP text and the decimal port with a colon; IPv6 text is not bracketed.
         */
        public String getLocalAddress() {
            return this.localIp + ":" + this.localPort;
        }

        public String getRemoteAddress() {
            return this.remoteIp + ":" + this.remotePort;
        }

        /**
         * Renders the bytes with ipToString, so null or wrong-length bytes throw
         * UnknownHostException.
         */
        public void setRemoteAddress(byte[] remoteAddrBytes, int port) throws UnknownHostException {

            this.remotePort = port;

            this.remoteAddrBytes = remoteAddrBytes;
            this.remoteIp = ProcNetUtil.ipToString(this.remoteAddrBytes);
        }

        /**
         * False for CLOSED ("07") and LISTEN ("0A"), true for every other code, compared
         * case-insensitively.
         */
        public boolean isActive() {
            return !(this.state.equalsIgnoreCase("07") || this.state.equalsIgnoreCase("0A"));
        }
    }
}
