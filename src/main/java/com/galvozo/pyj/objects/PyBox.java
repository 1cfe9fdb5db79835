package com.galvozo.pyj.objects;

/**
 * Holds two public objects with a null wrapped value; toString joins their strings with a colon.
 */
public class PyBox extends PyObject {

    public PyObject obj1, obj2;

    public PyBox(PyObject obj1, PyObject obj2) {
        super(null);
        this.obj1 = obj1;
        this.obj2 = obj2;
    }

    @Override
    public String toString() {
        return obj1 + ":" + obj2;
    }
}
