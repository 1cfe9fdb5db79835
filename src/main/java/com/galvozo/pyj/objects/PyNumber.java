/*
 * Keeps a script number as a double plus a width code (4 int, 3 long, 2 float, 1 double). The
 * constructor narrows the value to that width, so new PyNumber(3.7, 4) holds 3. Arithmetic reads
 * the other operand through fetchNum and gives the result the wider code, the smaller one, through
 * ord. Bitwise and shift operators work on long values and give int only when the codes involved
 * are all int, and long otherwise.
 */
package com.galvozo.pyj.objects;

import com.galvozo.pyj.errors.ZeroDivisionError;

/*
	4 int
	3 long
	2 float
	1 double
*/
public class PyNumber extends PyObject {
	private final int type;
	private final double value;

	public PyNumber(double val, int t) {
		super(null);
		type = t;
		value = fetch(val, t);
	}

	/**
	 * The code comes from calcT: 5.0 gets 4, 0.5 gets 2, and 0.1 gets 1 because it changes when
	 * rounded to float.
	 */
	public PyNumber(double val) {
		this(val, calcT(val));
	}

	/**
	 * Booleans count as 1 or 0; other values go through fetchNum, so non-numbers raise TypeError
	 * and fractions are cut toward zero.
	 */
	private long fetch(PyObject v1) {
		return v1 instanceof PyBool
				? ((PyBool) v1).get() ? 1L : 0
				: (long) PyObject.fetchNum(v1);
	}

	@Override
	public Object get() {
		return switch (type) {
			case 4 -> (int) value;
			case 3 -> (long) value;
			case 2 -> (float) value;
			default -> value;
		};
	}

	/**
	 * A non-number operand counts as int, so only a wider number changes the code: int 3 plus
	 * double 0.5 gives min(4, 1) = 1.
	 */
	private int ord(PyObject v2) {
		int t2 = 4;
		try { t2 = ((PyNumber) v2).getType(); } catch (Exception e) { }
		return Math.min(type, t2);
	}

	@SuppressWarnings("unused")
	public double getDouble() {
		return value;
	}

	@SuppressWarnings("unused")
	public float getFloat() {
		return (float) value;
	}

	@SuppressWarnings("unused")
	public long getLong() {
		return (long) value;
	}

	@SuppressWarnings("unused")
	public int getInt() {
		return (int) value;
	}

	public int getType() {
		return type;
	}

	@Override
	public PyObject __add__(PyObject v2) {
		return new PyNumber(value + fetchNum(v2), ord(v2));
	}

	@Override
	public PyObject __subtract__(PyObject v2) {
		return new PyNumber(value - fetchNum(v2), ord(v2));
	}

	@Override
	public PyObject __multiply__(PyObject v2) {
		return new PyNumber(value * fetchNum(v2), ord(v2));
	}

	@Override
	public PyObject __divide__(PyObject v2) {
		// True division of int or long keeps the fraction, in the narrowest exact type: 7 / 2 is
		// 3.5 and 6 / 2 is 3.
		if (fetchNum(v2) == 0) throw new ZeroDivisionError();
		final double q = value / fetchNum(v2);
		return ord(v2) > 2 ? new PyNumber(q) : new PyNumber(q, ord(v2));
	}

	@Override
	public PyObject __mod__(PyObject v2) {
		// The remainder takes the divisor's sign, matching floor division: -7 % 3 is 2.
		final double d = fetchNum(v2);
		if (d == 0) throw new ZeroDivisionError();
		// Java's % keeps the dividend's sign, so -7 % 3 is -1, and adding 3 gives 2; the second %
		// keeps positive cases in range, as 7 gives 1, then 4, then 1.
		return new PyNumber((value % d + d) % d, ord(v2));
	}

	@Override
	public PyNumber __pow__(PyObject v2) {
		return new PyNumber(Math.pow(value, fetchNum(v2)), ord(v2));
	}

	@Override
	public PyNumber __fdiv__(PyObject v2) {
		if (fetchNum(v2) == 0) throw new ZeroDivisionError();
		// This is the floor of the true quotient, so -7 // 2 is -4; the result is int only when
		// both codes are int, and long otherwise.
		return new PyNumber(Math.floor(value / fetchNum(v2)), ord(v2) != 4 ? 3 : 4);
	}

	@Override
	public int compareTo(PyObject o) {
		return Double.compare(value, fetchNum(o));
	}

	@Override
	public PyNumber __lshift__(PyObject v2) {
		// getLong cuts this value first, so double 2.9 << 1 gives long 4.
		return new PyNumber(getLong() << (int) fetch(v2), ord(v2) != 4 ? 3 : 4);
	}

	@Override
	public PyNumber __rshift__(PyObject v2) {
		return new PyNumber(getLong() >> (int) fetch(v2), ord(v2) != 4 ? 3 : 4);
	}

	@Override
	public PyNumber __and__(PyObject v2) {
		// Through fetch a boolean works as 1 or 0, so 7 & True gives int 1.
		return new PyNumber(getLong() & fetch(v2), ord(v2) != 4 ? 3 : 4);
	}

	@Override
	public PyNumber __or__(PyObject v2) {
		return new PyNumber(getLong() | fetch(v2), ord(v2) != 4 ? 3 : 4);
	}

	@Override
	public PyNumber __xor__(PyObject v2) {
		return new PyNumber(getLong() ^ fetch(v2), ord(v2) != 4 ? 3 : 4);
	}

	@Override
	public PyNumber __not__() {
		return new PyNumber(~getLong(), type != 4 ? 3 : 4);
	}

	@Override
	public PyNumber __negate__() {
		return new PyNumber(-value, type);
	}

	@Override
	public PyNumber clone() {
		return new PyNumber(value, type);
	}

	//util
	private static int calcT(double value) {
		// Tries int, then long, then float: 3e10 fails the int test because the cast saturates, so
		// it gets 3.
		if (value == ((int) value)) return 4;
		else if (value == ((long) value)) return 3;
		else if (value == ((float) value)) return 2;
		else return 1;
	}

	private double fetch(double val, int type) {
		return switch (type) {
			case 4 -> (int) val;
			case 3 -> (long) val;
			case 2 -> (float) val;
			default -> val;
		};
	}
}
