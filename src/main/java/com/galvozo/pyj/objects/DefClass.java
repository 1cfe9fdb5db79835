/*
 * Represents a class written in script code, whose self holds the methods and variables from its
 * body. pushConstructors turns each __init__ found there into a module-level function named after
 * the class. Calling that function clones self, adds the class object's own mods and vars, wraps
 * the result in a DefObject and runs __init__ on it with the caller's arguments before returning
 * the object.
 */
package com.galvozo.pyj.objects;

import com.galvozo.pyj.Mod;

import java.util.List;

public class DefClass extends PyClass {

    private final String name;
    /**
     * Body template for instances; each constructor call works on a clone of it.
     */
    final PyBase self;

    public DefClass(String name, PyBase self) {
        super(Class.class);
        this.name = name;
        this.self = self;
    }

    @Override
    public void pushConstructors(PyModule mdl) {
        for (Mod mod : self.mods.mods()) {
            DefMod defMod = (DefMod) mod;
            // Only methods named __init__ become constructors; a body with several yields several
            // overloads, and a body with none yields no constructor.
            if (!defMod.getName().equals("__init__")) continue;
            System.err.println("init found");
            // Arity drops by one because the caller omits self, which DefObject prepends. The
            // other parameter names stay, so a keyword call such as Point(x=1) finds them.
            Mod constructor = new DefMod(name, defMod.getMin() - 1, defMod.getMax() - 1,
                    defMod.vars().subList(1, defMod.vars().size()), defMod.getVars(), defMod.stack(),
                    defMod.isVarArgs()) {
                @Override
                public PyObject exec(List<PyObject> objs) {
                    PyBase base = DefClass.this.self.clone();
                    // Mods and vars put on the class object itself are added after cloning, so
                    // class-level additions reach each new instance.
                    base.mods.addAll(DefClass.this.mods.mods());
                    base.vars.putAll(DefClass.this.vars);
                    DefObject object = new DefObject(DefClass.this, base);
                    // DefObject prepends itself, so __init__ receives self followed by the
                    // caller's arguments.
                    object.__exec__("__init__", objs.size(), objs);
                    return object;
                }
            };
            mdl.mods.add(constructor);
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public DefClass clone() {
        // The copy shares the same self template and takes its own mods and vars from this one via
        // cloneFrom.
        DefClass dc = new DefClass(name, self);
        dc.cloneFrom(this);
        return dc;
    }

    public static class Class {
    }
}
