package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

/**
 * Reads a response header by name, ignoring case. Returns null when there is no such header.
 */
public class HeaderUtils {

    public static String getHeader(Map headers, String name) {
        if (headers == null || name == null) {
            return null;
        }
        for (Object key : headers.keySet()) {
            if (key != null && name.equalsIgnoreCase(key.toString())) {
                Object value = headers.get(key);
                if (value instanceof List) {
                    List values = (List) value;
                    return values.isEmpty() ? null : String.valueOf(values.get(0));
                }
                return value == null ? null : value.toString();
            }
        }
        return null;
    }
}
