/*
 * Presents a PyList as an immutable tuple: the constructors only pass a list up to PyList, and
 * each overridden mutating method throws TypeError. get turns the contents into a Java array typed
 * by the first element's class, and toString swaps the list's outer characters for parentheses.
 */
package com.galvozo.pyj.objects;

import com.galvozo.pyj.errors.TypeError;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("serial")
public class PyTuple extends PyList {

	/**
     * <b>Constructeur</b><br>
     * Creer un objet PyTuple
     * @param ls valeur initiale de l'objet.
     */
	public PyTuple(List<PyObject> ls) {
		super(ls);
	}

	/**
     * <b>Constructeur</b><br>
     * Creer un objet PyTuple
     */
	public PyTuple() {
		this(new ArrayList<>());
	}
	
	/**
     * <b>Constructeur</b><br>
     * Creer un objet PyTuple
     * @param objs objets
     */
	public PyTuple(PyObject... objs) {
		// Arrays.asList gives a fixed-size list backed by the objs array.
		this(Arrays.asList(objs));
	}

	@Override
	public Object get() {
		// On an empty list ls.get(0) throws, and if a later element's class differs from the first
		// element's, Array.set throws; in both cases the method falls back to a plain Object[].
		List<Object> ls = (List<Object>) super.get();
		try {
			Object arr = Array.newInstance(ls.get(0).getClass(), ls.size());
			for (int i = 0; i < ls.size(); i++) {
				Array.set(arr, i, ls.get(i));
			}
			return arr;
		} catch(Exception e) {
			return ls.toArray();
		}
	}
	
	@Override
	public void add(int index, PyObject e) {
		throw new TypeError();
	}
	
	@Override
	public PyTuple clone() {
		return new PyTuple(ls);
	}

	@Override
	public boolean add(PyObject e) {
		throw new TypeError();
	}

	@Override
	public void clear() {
		throw new TypeError();
	}

	@Override
	public PyObject remove(int index) {
		throw new TypeError();
	}

	@Override
	public PyObject __remove__(PyObject obj) {
		throw new TypeError();
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new TypeError();
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new TypeError();
	}

	@Override
	public PyObject set(int index, PyObject element) {
		throw new TypeError();
	}

	@Override
	public String toString() {
		String s = super.toString();
		// Keeps the list's text minus its first and last characters and wraps it in parentheses.
		return "("+s.substring(1, s.length() - 1)+")";
	}
	
}
