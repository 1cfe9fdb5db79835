/*
 * Unchecked exception that carries an int at and an optional expected string. getMessage builds
 * its text from those two fields, and leaves out the expected part when it is null.
 */
package com.galvozo.scraper.errors;

public class QueryError extends RuntimeException {

    private int at;
    private String expected;

    public QueryError(int at, String expected) {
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
        return "invalid query at " + at + (expected != null ? ". Expected '" + expected + "'" : "");
    }
}
