package com.galvozo.pyj.objects;

import com.galvozo.pyj.Mod;
import com.galvozo.pyj.Mods;
import com.galvozo.pyj.State;
import com.galvozo.pyj.Vars;
import com.galvozo.pyj.errors.NameError;
import com.galvozo.pyj.errors.TypeError;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds named vars and overloaded mods; on lookup, vars take priority over mods.
 */
public class PyBase extends PyObject {

    protected final Vars vars = new Vars();
    protected final Mods mods = new Mods();

    public PyBase(Object val) {
        super(val);
    }

    @Override
    public PyObject get(String name) {
        PyObject obj = vars.get(name);
        if (obj == null) {
            // When several overloads share the name, only the first is returned.
            List<Mod> mods = this.mods.get(name);
            if (!mods.isEmpty()) obj = mods.get(0);
        }
        return obj;
    }

    @Override
    public void put(String name, PyObject obj) {
        // Mods are stored as clones under the given name, so one function can be bound under
        // another name.
        if (obj instanceof Mod) {
            Mod mod = (Mod) obj;
            mods.add(mod.clone(name, mod));
        } else vars.put(name, obj);
    }

    @Override
    public PyObject remove(String key) {
        return vars.remove(key);
    }

    @Override
    public PyObject __exec__(String name, int size, List<PyObject> ls) {
        // Overloads matching the argument count are tried in order; a type mismatch moves on to
        // the next, and if all fail a TypeError is raised.
        List<Mod> list = mods.get(name, size);
        if (list.isEmpty()) throw new NameError(name);
        RuntimeException e = null;
        for (Mod m : list) {
            try {
                return m.execute(ls);
            } catch (TypeError | IllegalArgumentException e1) {
                e = e1;
            }
        }
        if (e != null)
            throw new TypeError();
        return null;
    }

    @Override
    public PyObject __exec__(String name, Vars vars) {
        try {
            // The first DefMod with a matching count runs with the vars as positional arguments in
            // parameter order, its defaults filling the gaps. No such DefMod falls back to the
            // superclass; an error in the call propagates.
            DefMod mod = (DefMod) mods.get(name, vars.size()).get(0);
            List<PyObject> args = new ArrayList<>();
            for (String v : mod.vars()) args.add(vars.contains(v) ? vars.get(v) : mod.getVars().get(v));
            return mod.exec(args);
        } catch (IndexOutOfBoundsException | ClassCastException e) {
            return super.__exec__(name, vars);
        }
    }

    public State save() {
        State state = new State();
        state.vars.putAll(vars.getVars());
        state.mods.addAll(mods.mods());
        return state;
    }

    public State saveFresh() {
        State state = new State();
        // Copies vars and mods, unlike save, which shares them.
        state.vars.putAll(vars.clone().getVars());
        state.mods.addAll(mods.clone().mods());
        return state;
    }

    public void restore(State state) {
        // Replaces everything, dropping names absent from state.
        vars.clear();
        mods.clear();
        vars.putAll(state.vars.getVars());
        mods.addAll(state.mods.mods());
    }

    public void clear() {
        vars.clear();
        mods.clear();
    }

    public void cloneFrom(PyBase base) {
        restore(base.saveFresh());
    }

    @Override
    public PyBase clone() {
        PyBase base = new PyBase(val);
        base.cloneFrom(this);
        return base;
    }
}
