/*
 * Declares a PyNull subtype that adds no fields or methods of its own.
 */
package com.galvozo.pyj.objects;

public class PyCont extends PyNull {
}
