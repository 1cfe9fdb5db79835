package com.galvozo.pyj.objects;

import com.galvozo.pyj.errors.AccessError;
import com.galvozo.pyj.errors.TypeError;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Exposes a Java class to scripts. Construction collects its accessible static fields into a name
 * map and wraps each accessible static method as a JMod with no target object. Reads and writes of
 * a collected name go straight to the static field by reflection, and other names fall back to
 * PyBase's vars and mods. pushConstructors adds the class's constructors to a module as JCMod
 * functions.
 */
public class JClass extends PyClass {

    private final Map<String, Field> fields = new HashMap<>();

    public JClass(Class<?> cls) {
        super(cls);
        fetchVars();
        fetchMods();
    }

    private void fetchVars() {
        for (Field f : get().getDeclaredFields()) {
            // Only static fields are kept, since reads and writes here pass null as the instance.
            if (!Modifier.isStatic(f.getModifiers())) continue;
            // Members Java will not open (hidden ones of JDK classes) are passed over.
            if (!f.trySetAccessible()) continue;
            fields.put(f.getName(), f);
        }
    }

    private void fetchMods() {
        for (Method m : get().getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())) continue;
            if (!m.trySetAccessible()) continue;
            // A varargs method takes at least its fixed parameters with no upper bound, e.g.
            // format(String, Object...) needs one or more arguments.
            if (m.isVarArgs()) {
                mods.add(new JMod(m, m.getParameterTypes().length - 1,
                        Integer.MAX_VALUE, null));
            } else {
                mods.add(new JMod(m, null));
            }
        }
    }

    @Override
    public void put(String name, PyObject obj) {
        Field f = fields.get(name);
        if (f == null) super.put(name, obj);
        else try {
            // The value stored is the argument's underlying Java value; a type Java rejects raises
            // TypeError.
            f.set(null, obj.get());
        } catch (IllegalAccessException e) {
            throw new AccessError();
        } catch (IllegalArgumentException e) {
            throw new TypeError();
        }
    }

    @Override
    public PyObject get(String name) {
        Field f = fields.get(name);
        if (f == null) return super.get(name);
        Object val;
        try {
            val = f.get(null);
        } catch (IllegalAccessException e) {
            throw new AccessError();
        }
        return PyObject.from(val);
    }

    @Override
    public void pushConstructors(PyModule mdl) {
        // A type with no declared constructors, such as an interface, gets one JCMod without a
        // constructor, which then calls Class.newInstance.
        if (get().getDeclaredConstructors().length == 0) {
            mdl.mods.add(new JCMod(get(), null));
        } else {
            // getConstructors returns only public constructors, while the check above counts all
            // declared ones, so a class whose constructors are all non-public gets none here.
            for (Constructor c : get().getConstructors()) {
                if (c.isVarArgs())
                    mdl.mods.add(new JCMod(get(), c.getParameterTypes().length - 1,
                            Integer.MAX_VALUE, c));
                else mdl.mods.add(new JCMod(get(), c));
            }
        }
    }

    @Override
    public JClass clone() {
        // The copy rescans the class, building fresh field and mod tables rather than copying
        // these.
        return new JClass(get());
    }
}
