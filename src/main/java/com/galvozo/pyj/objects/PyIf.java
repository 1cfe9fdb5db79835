package com.galvozo.pyj.objects;

public class PyIf extends PyLoop {
    /**
     * Boolean value of the condition
     */

    private final boolean value;

    /**
     * The condition result is fixed at construction; ok() only reports it.
     */
    public PyIf(boolean value) {
        this.value = value;
    }

    /**
     * Checks if the value is true
     *
     * @return Boolean
     */

    public boolean ok() {
        // checks if value is true or not
        return this.value;
    }
}
