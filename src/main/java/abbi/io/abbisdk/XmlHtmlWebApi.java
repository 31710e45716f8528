/*
 * A WebApi whose parseResponse takes the text of the first htmlString element from an XML response
 * body.
 */
package abbi.io.abbisdk;

import android.util.Log;
import android.util.Xml;

import java.io.StringReader;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class XmlHtmlWebApi extends WebApi {

    public XmlHtmlWebApi(String url, JSONObject params, ResponseCallback callback) {
        super(url, params, callback);
    }

    @Override
    protected String parseResponse(String res){
        String strRes = null;
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(res));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The name is matched exactly, and the method returns at the first match,
                        // so later htmlString elements are ignored.
                        if (xpp.getName().equals("htmlString")) {
                            eventType = xpp.next();
                            strRes = xpp.getText();
                            return strRes;
                        }
                }
                eventType = xpp.next();
            }
        } catch (Exception e){
            Logger.logException(e);
            Logger.log("==ERR Failed parse mobfox " + e.getLocalizedMessage(), this.getClass().getName(), Log.INFO);

        }
        return strRes;

    }

}
