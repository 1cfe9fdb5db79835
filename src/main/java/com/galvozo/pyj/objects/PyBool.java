package com.galvozo.pyj.objects;

/**
 * Script boolean wrapping a Java Boolean. The logical operators and the comparison convert the
 * other operand with fetchBool and return new PyBool values, leaving this one unchanged.
 */
public class PyBool extends PyObject {

    public PyBool(Boolean val) {
        super(val);
    }

    @Override
    public Boolean get() {
        return (Boolean) val;
    }

    @Override
    public PyBool clone() {
        return new PyBool(get());
    }

    @Override
    public PyBool __and__(PyObject v2) {
        // Java's && skips fetchBool when this is false, so the operand is not converted then;
        // __or__ likewise skips it when this is true.
        return new PyBool(get() && fetchBool(v2));
    }

    @Override
    public PyBool __or__(PyObject v2) {
        return new PyBool(get() || fetchBool(v2));
    }

    @Override
    public PyBool __xor__(PyObject obj) {
        return new PyBool(get() ^ fetchBool(obj));
    }

    @Override
    public PyBool __not__() {
        return new PyBool(!get());
    }

    @Override
    public int compareTo(PyObject object) {
        // Ordering follows Boolean.compareTo, where false sorts before true.
        return get().compareTo(fetchBool(object));
    }
}
