package com.galvozo.pyj.objects;

import com.galvozo.pyj.Mod;
import com.galvozo.pyj.errors.AccessError;
import com.galvozo.pyj.errors.FormatError;
import com.galvozo.pyj.errors.IndexError;
import com.galvozo.pyj.errors.NameError;
import com.galvozo.pyj.errors.PyError;
import com.galvozo.pyj.errors.RuntimeError;
import com.galvozo.pyj.errors.TypeError;
import com.galvozo.pyj.errors.ZeroDivisionError;

import java.util.List;

/**
 * Builds the built-in module. It registers the error classes under script-visible names as
 * variables, and it adds dir, len and three range functions as mods. The range functions take one,
 * two and three arguments respectively.
 */
public class DefaultModule extends PyModule {
    public DefaultModule(String name) {
        super(name);
        // PyError is the parent of AccessError, FormatError, RuntimeError, TypeError and
        // ZeroDivisionError.
        vars.put("Exception", new PyClass(PyError.class));
        vars.put("AccessError", new PyClass(AccessError.class));
        vars.put("FormatError", new PyClass(FormatError.class));
        vars.put("IndexError", new PyClass(IndexError.class));
        vars.put("NameError", new PyClass(NameError.class));
        vars.put("RuntimeError", new PyClass(RuntimeError.class));
        vars.put("TypeError", new PyClass(TypeError.class));
        vars.put("ZeroDivisionError", new PyClass(ZeroDivisionError.class));
        mods.add(new Mod("dir", 1) {
            @Override
            public PyObject exec(List<PyObject> objs) {
                // The argument must be a PyBase; any other object fails the cast with
                // ClassCastException.
                PyBase base = (PyBase) objs.get(0);
                PyList list = new PyList();
                // Functions are listed first with "()" appended, then variable names, e.g. a mod f
                // and a var x give ["f()", "x"].
                for (Mod mod : base.mods.mods()) {
                    list.add(new PyString(mod.getName() + "()"));
                }
                for (String s : base.vars.keys()) {
                    list.add(new PyString(s));
                }
                return list;
            }
        });
        mods.add(new Mod("range", 1) {
            @Override
            public PyObject exec(List<PyObject> objs) {
                PyList list = new PyList();
                // Counts from zero up to stop, exclusive: range(3) yields [0, 1, 2], and a stop of
                // zero or below yields an empty list.
                long stop = (long) fetchNum(objs.get(0));
                for (int i = 0; i < stop; ++i)
                    list.add(new PyNumber(i));
                return list;
            }
        });
        mods.add(new Mod("range", 2) {
            @Override
            public PyObject exec(List<PyObject> objs) {
                PyList list = new PyList();
                long start = (long) fetchNum(objs.get(0));
                long stop = (long) fetchNum(objs.get(1));
                // Counts from start up to stop, exclusive: range(2, 5) yields [2, 3, 4], and a
                // start at or past stop yields an empty list.
                for (int i = (int) start; i < stop; ++i)
                    list.add(new PyNumber(i));
                return list;
            }
        });
        mods.add(new Mod("range", 3) {
            @Override
            public PyObject exec(List<PyObject> objs) {
                PyList list = new PyList();
                long start = (long) fetchNum(objs.get(0));
                long stop = (long) fetchNum(objs.get(1));
                long step = (long) fetchNum(objs.get(2));
                // The step's sign picks the direction: range(0, 10, 3) gives [0, 3, 6, 9] and
                // range(5, 0, -2) gives [5, 3, 1]. A step of zero matches neither branch and
                // returns an empty list instead of looping.
                if (step > 0) {
                    for (int i = (int) start; i < stop; i += step)
                        list.add(new PyNumber(i));
                } else if (step < 0) {
                    for (int i = (int) start; i > stop; i += step)
                        list.add(new PyNumber(i));
                }
                return list;
            }
        });
        mods.add(new Mod("len", 1) {
            @Override
            public PyObject exec(List<PyObject> objs) {
                // The length comes from the argument's own __len__.
                return new PyNumber(objs.get(0).__len__(), 3);
            }
        });
    }

    private boolean isPrime(long number) {
        if (number <= 1) return false;
        for (long i = 2; i < number; ++i)
            if (number % i == 0) return false;
        return true;
    }
}
