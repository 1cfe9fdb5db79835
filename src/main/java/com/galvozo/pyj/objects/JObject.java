package com.galvozo.pyj.objects;

import com.galvozo.pyj.errors.AccessError;
import com.galvozo.pyj.errors.TypeError;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Exposes a Java object to scripts. Construction maps each accessible declared field of the
 * object's own class by name, excluding inherited fields. It also wraps each accessible declared
 * method of that class and its superclasses as a JMod bound to the object. Reads and writes of a
 * mapped field go to the Java object by reflection, and other names fall back to PyBase's vars and
 * mods.
 */
public class JObject extends PyBase {

    private final Map<String, Field> fields = new HashMap<>();
    private final Class<?> cls;

    public JObject(Object obj) {
        // The object must not be null, since its class is read right after.
        super(obj);
        this.cls = obj.getClass();
        fetchVars();
        fetchMods();
    }

    @Override
    public void put(String name, PyObject obj) {
        Field f = fields.get(name);
        if (f == null) super.put(name, obj);
        else try {
            // Writes land on the wrapped Java object itself, so any other reference to that object
            // sees the change.
            f.set(val, obj.get());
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
            // this.val is needed because the local val shadows the field.
            val = f.get(this.val);
        } catch (IllegalAccessException e) {
            throw new AccessError();
        }
        return PyObject.from(val);
    }

    private void fetchVars() {
        for (Field f : cls.getDeclaredFields()) {
            // Members Java will not open (hidden ones of JDK classes) are passed over.
            if (!f.trySetAccessible()) continue;
            fields.put(f.getName(), f);
        }
    }

    private void fetchMods() {
        // Walking up to Object makes inherited methods like toString callable; an override and the
        // method it overrides are both wrapped, as separate mods of the same name.
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.trySetAccessible()) continue;
                if (m.isVarArgs()) {
                    mods.add(new JMod(m, m.getParameterTypes().length - 1,
                            Integer.MAX_VALUE, val));
                } else {
                    mods.add(new JMod(m, val));
                }
            }
        }
    }

    @Override
    public JObject clone() {
        // The copy wraps the same Java object, so its state stays shared; only the field and mod
        // tables are rebuilt.
        return new JObject(val);
    }
}
