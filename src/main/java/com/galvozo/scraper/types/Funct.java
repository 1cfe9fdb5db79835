/*
 * Holds a mutable target plus final funct and args. All three are typed Object, so any value,
 * including another of these holders, fits, and toString quotes funct.
 */
package com.galvozo.scraper.types;

public class Funct {

    public Object target;
    public final Object funct;
    public final Object args;

    public Funct(Object target, Object funct, Object args) {
        this.target = target;
        this.funct = funct;
        this.args = args;
    }

    @Override
    public String toString() {
        return "Funct{" +
                "target=" + target +
                ", funct='" + funct + '\'' +
                ", args=" + args +
                '}';
    }
}
