/*
 * Declares a PyLoop subtype that adds nothing beyond the inherited scanner stack.
 */
package com.galvozo.pyj.objects;

public class PyGo extends PyLoop {
}
