/*
 * Wraps a Java Class object and returns it typed from get; pushConstructors does nothing here,
 * while JClass and DefClass override it to add constructors to a module.
 */
package com.galvozo.pyj.objects;

public class PyClass extends PyBase {
    public PyClass(Class<?> val) {
        super(val);
    }

    @Override
    public Class<?> get() {
        return (Class<?>) val;
    }

    @Override
    public PyClass clone() {
        return new PyClass(get());
    }

    public void pushConstructors(PyModule mdl) {}
}
