/*
 * Stands for the script's null value: it equals any other PyNull and Java null, and prints as
 * null.
 */
package com.galvozo.pyj.objects;

public class PyNull extends PyObject {

	public PyNull() {
		super(null);
	}

	@Override
	public PyNull clone() {
		return new PyNull();
	}

	@Override
	public boolean equals(Object o) {
		return o == null || o instanceof PyNull;
	}

	@Override
	public String toString() {
		return "null";
	}
}
