/*
 * Holds a variable name as an immutable value; toString wraps it, as Var{x}.
 */
package com.galvozo.scraper.types;

public class Var {

    public final String name;

    public Var(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Var{" + name + '}';
    }
}
