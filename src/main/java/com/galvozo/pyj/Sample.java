/*
 * A plain class with static and instance fields, three constructors, varargs setters, and getters
 * that return an array, a list or a map built from the same four numbers.
 */
package com.galvozo.pyj;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sample {
	private static String a = null;
	private static long b = 25;
	private int y;
	private String s;

	public Sample(String s) {
		this.s = s;
	}

	public Sample(int y) {
		this.y = y;
	}

	public Sample(int y, String s) {
		this.y = y;
		this.s = s;
	}

	public static String getA() {
		return a;
	}

	public static void setA(String... a) {
		// Only the first argument is kept. A call with no arguments throws
		// ArrayIndexOutOfBoundsException.
		Sample.a = a[0];
	}

	public static long getB() {
		return b;
	}

	public static void setB(int b) {
		Sample.b = b;
	}

	public String getS() {
		return s;
	}

	public void setS(String s) {
		this.s = s;
	}

	public Integer[] getArray() {
		return new Integer[] { 1, 2, 3, 4 };
	}

	public List<Integer> getList() {
		// The list is backed by a fresh array, so it is fixed-size.
		return Arrays.asList(getArray());
	}

	public Map<String, Integer> getMap() {
		Map<String, Integer> m = new HashMap<>();
		for (Integer i : getArray()) {
			// The keys are the decimal strings "1" to "4", each mapped to its own number.
			m.put("" + i, i);
		}
		return m;
	}

	public void setY(double a, Integer... y) {
		// Stores y[0] and prints a, then every y, to standard error. An empty y throws
		// ArrayIndexOutOfBoundsException.
		this.y = y[0];
		System.err.println(a);
		for(Integer b : y){
			System.err.println(b);
		}
	}
}
