/*
 * Pairs an Object target with an Object mod. Only target stays assignable after construction,
 * because mod is final.
 */
package com.galvozo.scraper.types;

public class Mod {

    public Object target;
    public final Object mod;

    public Mod(Object target, Object mod) {
        this.target = target;
        this.mod = mod;
    }

    @Override
    public String toString() {
        return "Mod{" +
                "target=" + target +
                ", mod='" + mod + '\'' +
                '}';
    }
}
