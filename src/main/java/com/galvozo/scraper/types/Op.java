/*
 * Holds two Object operands, par1 and par2, and an int op. All three are public and mutable, and
 * toString prints them.
 */
package com.galvozo.scraper.types;

public class Op {

    public Object par1;
    public Object par2;
    public int op;

    public Op(Object par1, Object par2, int op) {
        this.par1 = par1;
        this.par2 = par2;
        this.op = op;
    }

    @Override
    public String toString() {
        return "Op{" +
                "par1=" + par1 +
                ", par2=" + par2 +
                ", op=" + op +
                '}';
    }
}
