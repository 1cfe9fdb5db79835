/*
 * Plain holder pairing a public name with a public string id.
 */
package com.galvozo.myspecs.ui.models;

public class BoolData {
    public String name;
    public String id;
}
