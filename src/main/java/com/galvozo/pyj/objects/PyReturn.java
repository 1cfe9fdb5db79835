package com.galvozo.pyj.objects;

/**
 * Holds obj as given; get returns that same reference.
 */
public class PyReturn extends PyNull {

	private final PyObject obj;
	
    /**
     * <b>Constructeur</b><br>
     * Creer un objet PyReturn
     * @param obj objet
     */
    public PyReturn(PyObject obj) {
    	this.obj = obj;
    }
    
    public PyObject get() {
    	return obj;
    }
    
}
