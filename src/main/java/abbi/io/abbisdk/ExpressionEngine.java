/*
 * Parses and evaluates a boolean expression by recursive descent, moving one cursor left to right
 * over the string. Precedence follows the call chain: or() calls and(), which calls compare(),
 * which calls unary(). So && binds tighter than ||, and a comparison binds tighter than both.
 * Values are Boolean, Double or String, and truth() turns any of them into a boolean wherever a
 * connective or a negation needs one. evaluate() is the synchronous entry point, and
 * evaluateAsync() runs it on another queue.
 */
package abbi.io.abbisdk;

/**
 * Evaluates the literal expressions VariableResolver produces: true/false, numbers, 'text',
 * NOT(...) and !, comparisons (== != < > <= >=), && and ||, and parentheses. Returns "true" or
 * "false"; anything it cannot read gives "false".
 */
public class ExpressionEngine {

    public interface ResultCallback {
        void onResult(String result);
    }

    public static String evaluate(String expression) {
        try {
            Parser parser = new Parser(expression);
            // Reads as much text as forms an expression and leaves the rest unread. For "1 < 2 <
            // 3" only "1 < 2" is read, because compare() applies one operator, so the length check
            // below yields "false".
            Object value = parser.or();
            // Consumes trailing spaces so they are not counted as leftover text.
            parser.skip();
            // true only when all of the expression was read and it holds
            return String.valueOf(parser.i == expression.length() && truth(value));
        } catch (RuntimeException e) {
            // Every parse failure ends here: an unclosed quote makes substring throw, and text
            // such as "x" throws from unary().
            Logger.warn("expression could not be evaluated: %s", expression);
            return "false";
        }
    }

    /**
     * Runs evaluate on the queue from RealtimeManager.getDataQueue() instead of on the caller's
     * thread, and callback receives the "true" or "false" string from that queue.
     */
    public static void evaluateAsync(final String expression, final ResultCallback callback) {
        RealtimeManager.getInstance().getDataQueue().post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(evaluate(expression));
            }
        });
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Double) {
            return (Double) value != 0;
        }
        // Text is true unless it is empty or exactly "false", so the quoted 'false' is false but
        // 'no' is true; null is false.
        return value != null && !value.toString().isEmpty() && !"false".equals(value);
    }

    private static class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean eat(String token) {
            skip();
            if (s.startsWith(token, i)) {
                i += token.length();
                return true;
            }
            return false;
        }

        Object or() {
            Object left = and();
            while (eat("||")) {
                Object right = and();
                left = truth(left) || truth(right);
            }
            return left;
        }

        Object and() {
            Object left = compare();
            while (eat("&&")) {
                Object right = compare();
                left = truth(left) && truth(right);
            }
            return left;
        }

        Object compare() {
            Object left = unary();
            // Two-character operators are tried first so that "<=" is not read as "<" followed by
            // "=".
            String[] ops = {"==", "!=", "<=", ">=", "<", ">"};
            for (String op : ops) {
                if (eat(op)) {
                    Object right = unary();
                    // Two numbers compare numerically; otherwise both sides compare as strings. So
                    // 10 > 9 is true but '10' > '9' is false, and 2 == '2' is false because 2
                    // becomes "2.0".
                    if (left instanceof Double && right instanceof Double) {
                        double a = (Double) left, b = (Double) right;
                        switch (op) {
                            case "==": return a == b;
                            case "!=": return a != b;
                            case "<=": return a <= b;
                            case ">=": return a >= b;
                            case "<": return a < b;
                            default: return a > b;
                        }
                    }
                    int c = String.valueOf(left).compareTo(String.valueOf(right));
                    switch (op) {
                        case "==": return c == 0;
                        case "!=": return c != 0;
                        case "<=": return c <= 0;
                        case ">=": return c >= 0;
                        case "<": return c < 0;
                        default: return c > 0;
                    }
                }
            }
            return left;
        }

        Object unary() {
            if (eat("NOT(")) {
                Object v = or();
                eat(")");
                return !truth(v);
            }
            if (eat("!")) {
                return !truth(unary());
            }
            if (eat("(")) {
                Object v = or();
                eat(")");
                return v;
            }
            skip();
            // eat matches a prefix, so "trueX" reads as true and leaves "X", which then fails the
            // length check in evaluate.
            if (eat("true")) return Boolean.TRUE;
            if (eat("false")) return Boolean.FALSE;
            if (i < s.length() && s.charAt(i) == '\'') {
                int end = s.indexOf('\'', i + 1);
                String text = s.substring(i + 1, end);
                i = end + 1;
                return text;
            }
            int start = i;
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == '-')) i++;
            if (start == i) {
                throw new IllegalArgumentException("unexpected text at " + i);
            }
            return Double.valueOf(s.substring(start, i));
        }
    }
}
