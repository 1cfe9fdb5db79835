/*
 * Unchecked exception holding an int at and an optional expected string. getMessage assembles the
 * text with a StringBuilder, so at 3 with expected ";" reads "invalid syntax at 3. Expected ';'",
 * and a null expected stops after the number.
 */
package com.galvozo.scraper.errors;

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
        StringBuilder builder = new StringBuilder("invalid syntax at ").append(at);
        if (expected != null) builder
                .append(". Expected '").append(expected).append("'");
        return builder.toString();
    }
}
