/*
 * Tells whether text parses as a double; null, empty and unparsable text give false, while "1e3"
 * and "NaN" count.
 */
package abbi.io.abbisdk;

public class AbbiUtils {

    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
