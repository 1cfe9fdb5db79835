package com.galvozo.pyj.objects;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * It is meant for the processing of dictionary
 */

public class PyDict extends PyObject {
    /**
     * Map in which data is written
     */

    private final Map<PyObject, PyObject> map;

    /**
     * Later changes to the passed map do not reach this dict. The keys and values themselves are
     * shared, not copied.
     */
    public PyDict(Map<PyObject, PyObject> map) {
        // copies the keys and their values into a new map
        super(null);
        this.map = new HashMap<>(map);
    }

    public PyDict() { this(new HashMap<>()); }

    /**
     * Used to obtain the map object
     *
     * @return Map
     */

    public Map<PyObject, PyObject> getMap() {
        // Returns the live backing map, so changes through it change this dict.
        return this.map;
    }

    /**
     * Used to obtain the map with the raw values of keys and values
     *
     * @return Map
     */

    @Override
    public Map<Object, Object> get() {
        // Two keys whose raw values are equal collapse into one entry here. Which value survives
        // depends on HashMap iteration order.
        HashMap<Object, Object> map = new HashMap<>(this.map.size());

        for (PyObject key : this.map.keySet()) {
            // A null value stored in the map throws NullPointerException at this call.
            map.put(key.get(), this.map.get(key).get());
        }

        return map;
    }

    /**
     * Used to delete key from the map
     *
     * @param key Key
     * @return Value
     */

    @Override
    public PyObject __remove__(PyObject key) {
        // Lookup uses the keys' equals and hashCode. Returns null when the key is absent.
        return this.map.remove(key);
    }

    /**
     * Used to enter/replace data in the map
     *
     * @param key   Key
     * @param value Value
     */

    @Override
    public void __set__(PyObject key, PyObject value) {
        // Replaces any existing value for an equal key.
        this.map.put(key, value);
    }

    /**
     * Used to obtain the size of the map
     *
     * @return Size
     */

    public int size() {
        return this.map.size();
    }

    /**
     * Used to obtain a value from the map
     *
     * @param key Key
     * @return Value
     */

    @Override
    public PyObject __get__(PyObject key) {
        // A missing key yields null instead of an error.
        return this.map.get(key);
    }

    /**
     * Used to obtain the keys of the map
     *
     * @return key set
     */

    public Set<PyObject> keySet() {
        // The returned set is backed by the map, so removing from it removes entries.
        return this.map.keySet();
    }

    /**
     * Used to see if a value is in the map
     *
     * @param value Value
     * @return Boolean
     */

    public boolean containsValue(PyObject value) {
        return this.map.containsValue(value);
    }

    /**
     * Used to clear all the Map entries
     */

    public void clear() {
        this.map.clear();
    }

    /**
     * Used to add all the entry and data from
     * one Map to another
     *
     * @param m Map
     */

    public void putAll(Map<? extends PyObject, ? extends PyObject> m) {
        // Entries in m replace existing values for equal keys.
        this.map.putAll(m);
    }

    /**
     * Used to get a collection of values
     *
     * @return Collection
     */

    public Collection<PyObject> values() {
        // used to return a collection of all the values
        // of Map
        return this.map.values();
    }

    /**
     * Used to see is there is a key in the Map
     *
     * @param key Key
     * @return Boolean
     */

    public boolean containsKey(PyObject key) {
        return this.map.containsKey(key);
    }

    /**
     * Used to see if the map is empty
     *
     * @return Boolean
     */

    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    /**
     * Used to access to the data and keys
     * of the map
     *
     * @return Entry of map
     */

    public Set<Map.Entry<PyObject, PyObject>> entrySet() {
        // return Set object which
        // particular entries of map
        return this.map.entrySet();
    }

    /**
     * Used to obtain the map size
     *
     * @return Size
     */

    @Override
    public long __len__() {
        // returns the long value of map size
        return this.size();
    }

    /**
     * Used to enter/replace new key/value pares in the map
     *
     * @param key   Key
     * @param value Value
     * @return Value
     */

    public PyObject put(PyObject key, PyObject value) {
        // used to insert the sppecified value with a
        // specified key in the map
        return this.map.put(key, value);
    }

    /**
     * Used to clone the map
     *
     * @return PyDict
     */

    @Override
    public PyDict clone() {
        // returns a simple copy of map
        return new PyDict(this.map);
    }

    /**
     * Used to obtain the string of the map
     *
     * @return String
     */

    @Override
    public String toString() {
        // returns the string of the map
        return this.map.toString();
    }
}
