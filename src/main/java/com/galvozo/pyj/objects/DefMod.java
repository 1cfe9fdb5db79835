package com.galvozo.pyj.objects;

import com.galvozo.pyj.Mod;
import com.galvozo.pyj.Scanner;
import com.galvozo.pyj.Vars;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for functions written in script code. It keeps the ordered parameter names and a list of
 * Scanners alongside the arity and defaults held by Mod, and subclasses supply exec.
 */
public abstract class DefMod extends Mod {

    private final List<String> vars;
    private final List<Scanner> stack;

    public DefMod(String name, int min, int max, List<String> vars, Vars defs,
                  List<Scanner> stack, boolean varArgs) {
        super(name, min, max, defs, varArgs);
        // Both lists are copied, so later changes to the caller's lists do not reach this mod.
        this.vars = new ArrayList<>(vars);
        this.stack = new ArrayList<>(stack);
    }

    public List<Scanner> stack() {
        return stack;
    }

    public List<String> vars() {
        return vars;
    }

    @Override
    public Mod clone(String name, final Mod mod) {
        final DefMod defMod = (DefMod) mod;
        // Every setting is taken from the mod argument rather than from this, and exec delegates
        // to that mod, so only the name differs.
        return new DefMod(name, defMod.getMin(), defMod.getMax(), defMod.vars(),
                defMod.getVars(), defMod.stack(), defMod.isVarArgs) {
            @Override
            public PyObject exec(List<PyObject> objs) {
                return mod.exec(objs);
            }
        };
    }
}
