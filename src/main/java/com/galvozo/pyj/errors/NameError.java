package com.galvozo.pyj.errors;

/**
 * Raised for a name that is not defined; the message names it.
 */
public class NameError extends PyError {

    private final String name;

    public NameError(String name) {
        this.name = name;
    }

    @Override
    public String getMessage() {
        return "name '" + name + "' is not defined";
    }
}
