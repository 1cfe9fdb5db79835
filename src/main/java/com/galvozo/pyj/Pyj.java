/*
 * Wraps one DefaultModule named "main" and hands it expressions, imports and variable access. Each
 * executed expression's result is stored under "_". executeScript runs a script one line at a time
 * through the same path.
 */
package com.galvozo.pyj;

import com.galvozo.pyj.objects.DefaultModule;
import com.galvozo.pyj.objects.PyNull;
import com.galvozo.pyj.objects.PyObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class Pyj{
	private final DefaultModule module;

	public Pyj() {
		module = new DefaultModule("main");
	}

	public PyObject execute(String expr) {
		PyObject obj = module.push(expr);
		// Each result, including each line of a script, overwrites "_".
		module.put("_", obj);
		return obj;
	}
	
	public PyObject executeScript(String script) throws IOException{
		BufferedReader reader = new BufferedReader(new StringReader(script));
		// An empty script returns this PyNull.
		PyObject obj = new PyNull();
		// Lines are executed one by one, so state set by one line is visible to the next.
		for(String line; (line= reader.readLine()) != null;){
			obj = execute(line);
		}
		return obj;
	}
	
	public void Import(PyObject pyObject, String name){
		module.Import(pyObject, name);
	}
	
	public void ImportAll(PyObject pyObject){
		module.ImportAll(pyObject);
	}
	
	public PyObject get(String key){
		return module.get(key);
	}
	
	public void put(String key, PyObject pyObject){
		module.put(key, pyObject);
	}
	
	public PyObject remove(String key){
		return module.remove(key);
	}
	
}
