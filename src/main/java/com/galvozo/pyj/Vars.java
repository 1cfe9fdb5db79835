/*
 * Wraps a HashMap from names to PyObjects. The copy constructor copies only the map, so both
 * copies share the same values. clone also clones every value. getVars, keys and objs return the
 * live map or its views, so changes made through them write through.
 */
package com.galvozo.pyj;

import com.galvozo.pyj.objects.PyObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Vars {
	private Map<String, PyObject> vars = new HashMap<>();

	public Vars() {
	}

	public Vars(Vars vars) {
		// Shallow copy: a new map that refers to the same PyObject values.
		this.vars = new HashMap<>(vars.vars);
	}

	public Map<String, PyObject> getVars() {
		return vars;
	}

	public int size() {
		return vars.size();
	}

	public boolean isEmpty() {
		return vars.isEmpty();
	}

	public boolean contains(String key) {
		return vars.containsKey(key);
	}

	public boolean contains(PyObject value) {
		return vars.containsValue(value);
	}

	public PyObject get(String key) {
		return vars.get(key);
	}

	public PyObject put(String key, PyObject var) {
		return vars.put(key, var);
	}

	public PyObject remove(String key) {
		return vars.remove(key);
	}

	public void putAll(Map<? extends String, ? extends PyObject> m) {
		vars.putAll(m);
	}

	public void putAll(Vars vars) {
		putAll(vars.vars);
	}

	public void clear() {
		vars.clear();
	}

	public Set<String> keys() {
		return vars.keySet();
	}

	public Collection<PyObject> objs() {
		return vars.values();
	}

	@Override
	public Vars clone() {
		Vars vars = new Vars();
		for (String key : this.vars.keySet()) {
			// Each value is cloned on its own. A key mapped to null makes this throw
			// NullPointerException.
			vars.put(key, this.vars.get(key).clone());
		}
		return vars;
	}
}
