/*
 * Holds a target set at construction and a slice that stays null until assigned directly, since no
 * constructor sets it.
 */
package com.galvozo.scraper.types;

public class Slice {

    public Object target;
    public Object slice;

    public Slice(Object target) {
        this.target = target;
    }

    @Override
    public String toString() {
        return "Slice{" +
                "target=" + target +
                ", slice=" + slice +
                '}';
    }
}
