/*
 * Holds a for-block's variable names and the PyList it runs over; both are stored as passed in,
 * without copying.
 */
package com.galvozo.pyj.objects;

import java.util.List;

public class PyFor extends PyLoop {
    private final List<String> vars;
    private final PyList ls;

    public PyFor(List<String> vars, PyList ls) {
        this.vars = vars;
        this.ls = ls;
    }

    public List<String> getVars() {
        return this.vars;
    }

    public PyList getList() {
        return this.ls;
    }
}
