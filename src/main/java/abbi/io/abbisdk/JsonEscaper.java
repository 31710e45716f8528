package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Escapes text for use inside a JSON string literal, without the surrounding quotes.
 */
public class JsonEscaper {

    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        String quoted = JSONObject.quote(text);
        return quoted.substring(1, quoted.length() - 1);
    }
}
