/*
 * parse strips dollar signs and commas before Float.parseFloat, so "$1,200.50" reads as 1200.5.
 * evaluate removes spaces, then runs a recursive-descent reader with three levels (sum, product,
 * factor) that share one cursor; each level consumes what it understands and returns to the level
 * above. Example: "(12.5 + 7) * 3 / 2" gives 19.5 * 3 = 58.5, then 58.5 / 2 = 29.25.
 */
package cyralix.servo;

/**
 * Reads the amounts users type: a plain money amount, or an arithmetic expression for the
 * calculator (+ - * / and parentheses, decimals). Both throw on text they cannot read.
 */
public class NumberParser {

    /**
     * Parses a money amount such as "12.50", "$12.50" or "1,200".
     */
    public static float parse(String text) {
        return Float.parseFloat(text.replace("$", "").replace(",", "").trim());
    }

    /**
     * Evaluates an expression such as "(12.5 + 7) * 3 / 2", with the usual precedence.
     */
    public static float evaluate(String expression) {
        ExpressionReader reader = new ExpressionReader(expression.replace(" ", ""));
        double value = reader.readSum();
        // A valid prefix followed by extra text, such as "2+3)", stops readSum at ')' with
        // position 3; this check turns the leftover into an error instead of returning 5.
        if (reader.position < reader.text.length()) {
            throw new IllegalArgumentException("Unexpected '" + reader.text.charAt(reader.position)
                    + "' at " + reader.position + " in " + expression);
        }
        return (float) value;
    }

    private static class ExpressionReader {
        final String text;
        int position = 0;

        ExpressionReader(String text) {
            this.text = text;
        }

        /**
         * Consumes c only when it is next, and the result tells the caller which branch to take.
         */
        private boolean take(char c) {
            if (position < text.length() && text.charAt(position) == c) {
                position++;
                return true;
            }
            return false;
        }

        double readSum() {
            double value = readProduct();
            while (true) {
                if (take('+')) {
                    value += readProduct();
                } else if (take('-')) {
                    value -= readProduct();
                } else {
                    return value;
                }
            }
        }

        /**
         * Operators of equal rank fold left to right, so "12/3*2" gives 4*2 = 8, and a zero
         * divisor gives Infinity or NaN rather than an exception.
         */
        double readProduct() {
            double value = readFactor();
            while (true) {
                if (take('*')) {
                    value *= readFactor();
                } else if (take('/')) {
                    value /= readFactor();
                } else {
                    return value;
                }
            }
        }

        double readFactor() {
            // Signs are unary and may repeat: "--2" reads as 2.
            if (take('-')) {
                return -readFactor();
            }
            if (take('+')) {
                return readFactor();
            }
            if (take('(')) {
                double value = readSum();
                if (!take(')')) {
                    throw new IllegalArgumentException("Missing ')' in " + text);
                }
                return value;
            }
            int start = position;
            // Digits and dots are gathered loosely, so a run such as "1.2.3" is left to
            // Double.parseDouble, which throws NumberFormatException.
            while (position < text.length()
                    && (Character.isDigit(text.charAt(position)) || text.charAt(position) == '.')) {
                position++;
            }
            if (start == position) {
                throw new IllegalArgumentException("Number expected at " + start + " in " + text);
            }
            return Double.parseDouble(text.substring(start, position));
        }
    }
}
