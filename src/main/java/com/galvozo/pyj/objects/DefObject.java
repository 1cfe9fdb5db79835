package com.galvozo.pyj.objects;

import com.galvozo.pyj.Vars;

import java.util.List;

/**
 * Instance of a script-defined class. It wraps a PyBase holding the instance's vars and mods and
 * forwards each attribute read, write, removal and call to it, inserting itself as self on calls.
 * The owning DefClass is kept for getDefClass.
 */
public class DefObject extends PyObject {

    private final DefClass defClass;

    public DefObject(DefClass defClass, PyBase self) {
        super(self);
        this.defClass = defClass;
    }

    @Override
    public PyBase get() {
        return (PyBase) val;
    }

    @Override
    public PyObject get(String name) {
        return get().get(name);
    }

    @Override
    public void put(String name, PyObject obj) {
        get().put(name, obj);
    }

    @Override
    public PyObject remove(String key) {
        return get().remove(key);
    }

    @Override
    public PyObject __exec__(String name, int size, List<PyObject> ls) {
        // The caller's list is changed in place: self goes to index 0 and the count rises by one,
        // e.g. two arguments become three.
        ls.add(0, this);
        return get().__exec__(name, size + 1, ls);
    }

    @Override
    public PyObject __exec__(String name, Vars vars) {
        Vars selfVars = new Vars();
        // self goes in first, so a passed var also named self overrides it.
        selfVars.put("self", this);
        selfVars.putAll(vars);
        return get().__exec__(name, selfVars);
    }

    public DefClass getDefClass() {
        return defClass;
    }

    @Override
    public DefObject clone() {
        // The copy keeps the same class but works on a clone of the member container.
        return new DefObject(defClass, get().clone());
    }
}
