package com.galvozo.pyj.objects;

import com.galvozo.pyj.errors.PyError;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the error classes one except clause catches.
 */
public class PyExcept extends PyTry {
    private final List<Class<?>> cls;

    public PyExcept(List<Class<?>> cls) {
        this.cls = new ArrayList<>(cls);
    }

    public PyExcept(Class<?> cls) {
        this.cls = new ArrayList<>();
        this.cls.add(cls);
    }

    public List<Class<?>> getCls() {
        return this.cls;
    }

    /**
     * True when cls is any listed class or a subclass of one. A listed PyError matches every cls.
     */
    public boolean has(Class<?> cls) {
        for (Class<?> c : getCls()) {
            if (c.isAssignableFrom(cls) || c.equals(PyError.class)) {
                return true;
            }
        }
        return false;
    }
}
