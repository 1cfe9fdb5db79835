/*
 * Immutable holder of one String target, which toString prints in quotes.
 */
package com.galvozo.scraper.types;

public class Elem {

    public final String target;

    public Elem(String target) {
        this.target = target;
    }

    @Override
    public String toString() {
        return "Elem{'" + target + "'}";
    }
}
