/*
 * Same shape as QueryError, with a different message prefix. For example, at 7 with expected "]"
 * gives "Invalid slice at 7. Expected ']'".
 */
package com.galvozo.scraper.errors;

public class SliceError extends RuntimeException {

    private int at;
    private String expected;

    public SliceError(int at, String expected) {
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
        return "Invalid slice at " + at + (expected != null ? ". Expected '" + expected + "'" : "");
    }
}
