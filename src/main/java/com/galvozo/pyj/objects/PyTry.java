package com.galvozo.pyj.objects;

/**
 * Behaves as a PyIf constructed with false and adds no members of its own.
 */
public class PyTry extends PyIf {
	
	/**
     * <b>Constructeur</b><br>
     * Creer un objet try
     */
	public PyTry() {
		super(false);
	}
	
}
