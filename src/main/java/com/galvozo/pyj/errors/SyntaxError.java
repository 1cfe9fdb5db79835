/*
 * Parse failure recording a position and, optionally, the expected text; unlike the script errors
 * it extends RuntimeException directly, not PyError.
 */
package com.galvozo.pyj.errors;

public class SyntaxError extends RuntimeException {

    private int at;
    private String expected;

    public SyntaxError(int at, String expected) {
        this.at = at;
        this.expected = expected;
    }

    public int at() {
        return at;
    }

    public String expected() {
        return expected;
    }

    @Override
    public String getMessage() {
        // A null expected ends the text after the position, e.g. at 7 gives "invalid syntax at 7".
        return "invalid syntax at " + at +
                (expected == null ? "" : ". Expected '" + expected + "'");
    }
}
