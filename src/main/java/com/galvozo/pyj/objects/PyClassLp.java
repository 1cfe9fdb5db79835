/*
 * A PyLoop carrying a class name and a base name, with no behaviour beyond the two getters.
 */
package com.galvozo.pyj.objects;

public class PyClassLp extends PyLoop {

    private final String name, base;

    public PyClassLp(String name, String base) {
        this.name = name;
        this.base = base;
    }

    public String getBase() {
        return base;
    }

    public String getName() {
        return name;
    }
}
