/*
 * Subtype of PyNull with no members of its own, told apart from PyNull only by its type.
 */
package com.galvozo.pyj.objects;

public class PyBreak extends PyNull {}
