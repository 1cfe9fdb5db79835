/*
 * Plain holder pairing a String lhs with an Object rhs. Both fields are public and mutable, and
 * toString prints them.
 */
package com.galvozo.scraper.types;

public class Assign {

    public String lhs;
    public Object rhs;

    public Assign(String lhs, Object rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    @Override
    public String toString() {
        return "Assign{" +
                "lhs=" + lhs +
                ", rhs=" + rhs +
                '}';
    }
}
