package com.galvozo.pyj.errors;

/**
 * Raised for a position outside a sequence; the message names the index and the size.
 */
public class IndexError extends PyError {

    private final int index;
    private final int size;

    public IndexError(int index, int size) {
        this.index = index;
        this.size = size;
    }

    @Override
    public String getMessage() {
        return "index " + index + " out of range for size " + size;
    }
}
