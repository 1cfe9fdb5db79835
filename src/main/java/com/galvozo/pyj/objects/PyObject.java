/*
 * Base of every script value: it wraps a Java object in val and gives default behaviour that
 * subclasses override. Its static helpers let the interpreter read numbers and booleans, order
 * mixed operands and turn Java values into script values. Arithmetic and bit operators return a
 * PyNull by default, while item access, item assignment, iteration and item removal raise
 * TypeError. Equality, hashing and printing all go through get().
 */
package com.galvozo.pyj.objects;

import com.galvozo.pyj.Vars;
import com.galvozo.pyj.errors.IndexError;
import com.galvozo.pyj.errors.TypeError;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PyObject implements Comparable<PyObject> {
	/**
	 * get returns this as is; PyNumber passes null here and overrides get instead.
	 */
	protected Object val;

	public PyObject(Object val) {
		this.val = val;
	}

	/**
	 * A failed cast, including on null or a PyBool, is caught and raised as TypeError.
	 */
	public static double fetchNum(PyObject obj) {
		try {
			return ((PyNumber) obj).getDouble();
		} catch (Exception e) {
			throw new TypeError();
		}
	}

	public static int fetchInt(PyObject obj) {
		return (int) fetchNum(obj);
	}

	/**
	 * A number counts only when it is exactly 0 or 1; 2, 0.5 or a non-number raises TypeError.
	 */
	public static boolean fetchBool(PyObject obj) {
		try {
			return ((PyBool) obj).get();
		} catch (Exception e) {
			double b = fetchNum(obj);
			if (b == 1 || b == 0) return b == 1;
			else throw new TypeError();
		}
	}

	public static PyString Str(String str) { return new PyString(str); }
	public static PyBool Bool(boolean b) { return new PyBool(b); }
	public static PyNumber Int(int n) { return new PyNumber(n, 4); }

	@SuppressWarnings("unused")
	public static PyNumber Double(int n) { return new PyNumber(n, 1); }
	@SuppressWarnings("unused")
	public static PyNumber Float(int n) { return new PyNumber(n, 2); }
	@SuppressWarnings("unused")
	public static PyNumber Long(int n) { return new PyNumber(n, 3); }

	/**
	 * A real number paired with a complex one becomes a complex with zero imaginary part and keeps
	 * its place. Only for operator codes 3 and 6 are the operands swapped so the lower rank comes
	 * first: int 3 with a string gives ranks 9 and 4, so the string leads.
	 */
	public static PyObject[] order(PyObject o1, PyObject o2, int rator) {
		if (o1 instanceof PyNumber && o2 instanceof PyComplex)
			return new PyObject[]{ new PyComplex(((PyNumber) o1).getDouble(), 0), o2 };
		if (o1 instanceof PyComplex && o2 instanceof PyNumber)
			return new PyObject[]{ o1, new PyComplex(((PyNumber) o2).getDouble(), 0) };

		PyObject[] res = new PyObject[]{ o1, o2 };
		if ((rator == 3 || rator == 6) && order(o1) > order(o2)) {
			var temp = res[0];
			res[0] = res[1];
			res[1] = temp;
		}
		return res;
	}

	/**
	 * Ranks run dict 1, tuple 2, list 3, string 4, complex 5, double 6, float 7, long 8, int 9,
	 * bool 10, and 11 for anything else.
	 */
	private static int order(PyObject obj) {
		if (obj instanceof PyNumber) {
			return switch (((PyNumber) obj).getType()) {
				case 3 -> 8;
				case 2 -> 7;
				case 1 -> 6;
				default -> 9;
			};
		} else if (obj instanceof PyDict) {
			return 1;
		} else if (obj instanceof PyTuple) {
			return 2;
		} else if (obj instanceof PyList) {
			return 3;
		} else if (obj instanceof PyString) {
			return 4;
		} else if (obj instanceof PyComplex) {
			return 5;
		} else if (obj instanceof PyBool) {
			return 10;
		} else return 11;
	}

	/**
	 * Lists and maps are converted element by element. A boxed Short, Byte or Character matches no
	 * branch and becomes a JObject, like any other unlisted type.
	 */
	public static PyObject from(Object obj) {
		if (obj == null) {
			return new PyNull();
		} else if (obj instanceof Boolean) {
			return new PyBool((Boolean) obj);
		} else if (obj instanceof Integer) {
			return new PyNumber((Integer) obj, 4);
		} else if (obj instanceof Float) {
			return new PyNumber((Float) obj, 2);
		} else if (obj instanceof Long) {
			return new PyNumber((Long) obj, 3);
		} else if (obj instanceof Double) {
			return new PyNumber((Double) obj, 1);
		} else if (obj instanceof String) {
			return new PyString((String) obj);
		} else if (obj instanceof List<?>) {
			List<?> list = (List<?>) obj;
			PyList pl = new PyList();
			for (Object o : list) pl.add(from(o));
			return pl;
		} else if (obj instanceof Map<?, ?>) {
			Map<?,?> map = (Map<?,?>) obj;
			PyDict pd = new PyDict();
			for (Object key : map.keySet()) pd.put(from(key), from(map.get(key)));
			return pd;
		} else if (obj.getClass().isArray()) {
			List<PyObject> pl = new ArrayList<>();
			// Array.get boxes primitive elements, so int[] {1, 2} becomes a tuple of two int
			// numbers.
			for (int i = 0, len = Array.getLength(obj); i < len; i++) {
				pl.add(from(Array.get(obj, i)));
			}
			return new PyTuple(pl);
		} else return new JObject(obj);
	}

	public Object get() { return val; }

	@Override
	public PyObject clone() {
		return null;
	}

	public PyObject __add__(PyObject v2) {
		return new PyNull();
	}

	public PyObject __subtract__(PyObject v2) {
		return new PyNull();
	}

	public PyObject __multiply__(PyObject v2) {
		return new PyNull();
	}

	public PyObject __divide__(PyObject v2) {
		return new PyNull();
	}

	public PyObject __mod__(PyObject v2) {
		return new PyNull();
	}

	public PyObject __and__(PyObject v2) {
		return new PyNull();
	}

	public PyObject __or__(PyObject v2) {
		return new PyNull();
	}

	public PyObject __not__() {
		return new PyNull();
	}

	public PyObject __negate__() {
		return new PyNull();
	}

	public void put(String name, PyObject val) {}

	public PyObject get(String name) {
		return new PyNull();
	}

	public PyObject __get__(PyObject key) {
		throw new TypeError();
	}

	public PyObject __pow__(PyObject v2) {
		return new PyNull();
	}

	public PyObject __fdiv__(PyObject v2) {
		return new PyNull();
	}

	public PyObject __lshift__(PyObject v2) {
		return new PyNull();
	}

	public PyObject __rshift__(PyObject v2) {
		return new PyNull();
	}

	public PyObject __xor__(PyObject v2) {
		return new PyNull();
	}

	public void __set__(PyObject key, PyObject val) {
		throw new TypeError();
	}

	public PyList __iter__() {
		throw new TypeError();
	}

	public long __len__() {
		return 0;
	}

	/**
	 * A missing start defaults to 0 and a missing end to len, and getI clamps each one.
	 */
	protected int[] getIJ(PyObject start, PyObject end, int len) {
		int i = getI(start, 0, len);
		int j = getI(end, len, len);
		return new int[] { i, j };
	}

	/**
	 * Negative indexes count from the end: with len 5, -2 gives 3, -7 stays negative and falls
	 * back to d, and 9 is clamped to 5.
	 */
	protected int getI(PyObject index, int d, int len) {
		int i = index == null ? d : (int) fetchNum(index);
		if (i < 0) i += len;
		return i < 0 ? d : i > len ? len : i;
	}

	public PyObject remove(String name) {
		return new PyNull();
	}

	public PyObject __remove__(PyObject key) {
		throw new TypeError();
	}

	public PyObject __exec__(String name, int size, List<PyObject> args) {
		return new PyNull();
	}

	public PyObject __exec__(String name, Vars args) {
		return new PyNull();
	}

	/**
	 * A non-PyObject argument is compared with the unwrapped value itself.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PyObject) return get().equals(((PyObject) obj).get());
		else return get().equals(obj);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(get());
	}

	public boolean __contains__(Object o) {
		return equals(o);
	}

	@Override
	public String toString() {
		return get() + "";
	}

	/**
	 * The default order is the difference of __len__, so two objects whose __len__ is 0 compare
	 * equal.
	 */
	@Override
	public int compareTo(PyObject o) {
		return (int) (this.__len__() - o.__len__());
	}

	/**
	 * An l equal to the list size passes; only a negative or larger length raises IndexError.
	 */
	protected void ensureLength(int l, List<?> vals) {
		if (l < 0) error();
		if (l > vals.size()) error();
	}

	protected void error() {
		throw new IndexError(0, 0);
	}
}
