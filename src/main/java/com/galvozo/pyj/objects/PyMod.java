/*
 * Describes a named block with parameter names, a Vars built from the given one, and a varargs
 * flag. The names are copied, so later edits to the caller's list do not reach it.
 */
package com.galvozo.pyj.objects;

import com.galvozo.pyj.Vars;

import java.util.ArrayList;
import java.util.List;

public class PyMod extends PyLoop {
    private final String name;
    private final List<String> ls;
    private final Vars vars;
    public final boolean isVarArgs;

    public PyMod(String name, List<String> ls, Vars vars, boolean isVarArgs) {
        this.name = name;
        this.ls = new ArrayList<>(ls);
        this.vars = new Vars(vars);
        this.isVarArgs = isVarArgs;
    }

    public Vars getVars() {
        return this.vars;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getLs() {
        return this.ls;
    }
}
