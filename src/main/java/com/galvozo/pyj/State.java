/*
 * Holds one Vars and one Mods, both created empty and never replaced.
 */
package com.galvozo.pyj;

public class State {
	public final Vars vars;
	public final Mods mods;

	public State() {
		this.vars = new Vars();
		this.mods = new Mods();
	}
}
