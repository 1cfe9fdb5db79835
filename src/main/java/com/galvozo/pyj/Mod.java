/*
 * Mod is a callable PyObject with a name, an argument-count range from min to max, its own Vars
 * map and a varargs flag. Callers use execute, which packs the extra arguments into a tuple when
 * the flag is set and then hands the list to the subclass's exec.
 */
package com.galvozo.pyj;

import com.galvozo.pyj.objects.PyObject;
import com.galvozo.pyj.objects.PyTuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Mod extends PyObject {
	private final String name;
	private final int min;
	private final int max;
	private final Vars vars;
	protected final boolean isVarArgs ;

	public Mod(String name,int min,int max,Vars vars,boolean isVarArgs) {
		super(name);
		this.name = name;
		this.min = min;
		this.max = max;
		// A new map is built from the given one, so later puts to the caller's Vars do not reach
		// this mod; the PyObject values themselves are shared.
		this.vars = new Vars(vars);
		this.isVarArgs = isVarArgs;
	}

	public Mod(String name, int min, int max,boolean isVarArgs) {
		this(name, min, max, new Vars(),isVarArgs);
	}

	public Mod(String name, int size) {
		this(name, size, size,false);
	}
	
	public boolean isVarArgs() {
		return isVarArgs;
	}
	
	public PyObject execute(List<PyObject> objs){
		if (isVarArgs) {
			List<PyObject> l = new ArrayList<>();
			// Every argument from position min onward is removed from the end and then reversed
			// back into order. With min 1 and [a, b, c], objs becomes [a, (b, c)]. The caller's
			// list is changed in place, so it must be mutable.
			for (int i = objs.size() - 1; i >= min; i--) {
				l.add(objs.remove(i));
			}
			Collections.reverse(l);
			objs.add(new PyTuple(l));
		}
		return exec(objs);
	}

	public abstract PyObject exec(List<PyObject> objs);

	public String getName() {
		return name;
	}

	public Vars getVars() {
		return vars;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public Mod clone(String name, final Mod mod) {
		// The wrapper keeps the other mod's range, varargs flag and a copy of its vars. Its
		// execute packs the arguments and then calls mod.exec directly, so they are not packed
		// twice.
		return new Mod(name, mod.min, mod.max, mod.vars,mod.isVarArgs) {
			@Override
			public PyObject exec(List<PyObject> objs) {

				return mod.exec(objs);
			}
		};
	}

}
