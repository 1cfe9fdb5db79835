package com.galvozo.pyj.objects;

import com.galvozo.pyj.errors.IndexError;
import com.galvozo.pyj.errors.TypeError;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Used fot the creation of PyList
 */

public class PyList extends PyObject {
    /**
     * Variable of List
     */

    protected final List<PyObject> ls; // Ptython list example a = [10,12]

    public PyList(List<PyObject> ls) {
        super(null);
        // Copies the list, so later changes to the argument do not reach this one. The elements
        // are shared.
        this.ls = new ArrayList<>(ls);
    }

    public PyList() {
        // object to store the list
        this(new ArrayList<>());
    }

    @Override
    public PyObject __exec__(String name, int args, List<PyObject> params) {
        // handles the contains function, the rest goes to the parent
        if (name.equals("contains") && args == 1) {
            // Only "contains" with exactly one argument is handled here. The Java boolean is
            // wrapped in a PyBool.
            return new PyBool(this.__contains__(params.get(0)));
        }
        return super.__exec__(name, args, params);
    }

    /**
     * Inserts an element into the list
     * at the indicated index
     *
     * @param index   index
     * @param element Element to insert
     */

    public void add(int index, PyObject element) {
        this.ls.add(index, element);
    }

    /**
     * Allows the list to be cloned
     *
     * @return PyList
     */

    @Override
    public PyList clone() {
        // Shallow copy: a new backing list holding the same element objects.
        return new PyList(this.ls);
    }

    /**
     * Allows one list to be combined with another
     *
     * @param other This is the list to be combined
     * @return PyList
     */

    @Override
    public PyObject __add__(PyObject other) {
        try {
            // A non-list operand, or a null one failing at getList, ends up as TypeError below.
            PyList otherList = (PyList) other;
            // Clones first so that neither operand is changed.
            PyList list = this.clone();
            list.addAll(otherList.getList());
            return list;
        } catch (Exception e) {
            throw new TypeError();
        }
    }

    /**
     * Gives you the element at an index, or a slice
     * when a tuple of bounds is passed
     *
     * @param index The index or a tuple of slice bounds
     * @return The element at the index or the slice
     */

    @Override
    public PyObject __get__(PyObject index) {
        if (index instanceof PyTuple) {
            PyTuple tuple = (PyTuple) index;
            int[] ij = this.getIJ(tuple.get(0), tuple.get(1), this.size());
            PyList list = new PyList();
            // When ij[1] <= ij[0] the loop does not run, and an empty list is returned.
            for (int i = ij[0]; i < ij[1]; i++) {
                try {
                    list.add(this.get(i));
                } catch (Exception e) {
                    // The first index that cannot be read ends the slice quietly instead of
                    // raising.
                    break;
                }
            }
            return list;
        }
        int i = this.getI(index, 0, this.size());
        try {
            return this.get(i);
        } catch (Exception e) {
            // Reports the computed index and the current size.
            throw new IndexError(i, this.size());
        }
    }

    /**
     * Used to obtain the list length
     *
     * @return List length
     */

    @Override
    public long __len__() {
        return this.size();
    }

    /**
     * Allows you to fill a list
     *
     * @param index Replace at the indicated index
     * @param value The value we want to be replaced
     */

    @Override
    public void __set__(PyObject index, PyObject value) {
        if (index instanceof PyTuple) {
            PyTuple tuple = (PyTuple) index;
            int[] ij = this.getIJ(tuple.get(0), tuple.get(1), this.size());
            List<PyObject> values = new ArrayList<>();
            // A PyList value is spliced in as its elements; any other value is inserted as one
            // element. Example: with ij {1,3} on [a,b,c,d], assigning [x] gives [a,x,d].
            if (value instanceof PyList) {
                values.addAll(((PyList) value).getList());
            } else {
                values.add(value);
            }
            // Equal bounds remove nothing, so the assignment becomes a pure insertion at ij[0].
            if (ij[0] != ij[1]) {
                for (int i = ij[0]; i < ij[1]; i++) {
                    try {
                        // Always removes at ij[0], because each removal shifts later elements
                        // left. This runs ij[1]-ij[0] times and stops quietly at the end of the
                        // list.
                        this.remove(ij[0]);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
            // An ij[0] beyond the size throws IndexOutOfBoundsException here, not IndexError.
            this.addAll(ij[0], values);
        } else {
            int i = this.getI(index, 0, this.size());
            try {
                this.set(i, value);
            } catch (Exception e) {
                throw new IndexError(i, this.size());
            }
        }
    }

    /**
     * Allows a list to be multiplied
     *
     * @param times Number of repetitions
     * @return List
     */

    @Override
    public PyObject __multiply__(PyObject times) {
        // The count is truncated to int, so 2.9 gives 2. A count of 0 or less gives an empty
        // copy.
        int n = (int) this.fetchNum(times);

        PyList list = this.clone();
        if (n < 1) list.ls.clear();

        for (int i = 0; i < n - 1; i++) {
            // Appends this.ls rather than the growing copy, so [a,b]*3 gives [a,b,a,b,a,b].
            list.addAll(this.ls);
        }

        return list;
    }

    /**
     * Appends one element to the list
     *
     * @param e Element to be added
     * @return Boolean
     */

    public boolean add(PyObject e) {
        return this.ls.add(e);
    }

    /**
     * Appends all elements to the end of the list
     *
     * @param c Elements to append
     * @return Boolean
     */

    public boolean addAll(Collection<? extends PyObject> c) {
        return this.ls.addAll(c);
    }

    /**
     * Used to enter the elements in a specific index
     *
     * @param index Is the parameter where to input the
     *              data
     * @param c     It is the data that is to be entered
     * @return Boolean
     */

    public boolean addAll(int index, Collection<? extends PyObject> c) {
        return this.ls.addAll(index, c);
    }

    /**
     * Used to clear the list
     */

    public void clear() {
        this.ls.clear();
    }

    /**
     * Used to check if there is an object in the
     * list that is equal to o or not
     *
     * @param o Object to be check
     * @return Boolean
     */

    @Override
    public boolean __contains__(Object o) {
        // Matching uses the elements' equals.
        return this.ls.contains(o);
    }

    /**
     * Returns true if the collection consists of all
     * the elements you assign
     *
     * @param c Used for collection
     * @return Boolean
     */

    public boolean containsAll(Collection<?> c) {
        return this.ls.containsAll(c);
    }

    /**
     * Returns a bool value that determines if the list
     * equals the value of PyObject o
     *
     * @param o All PyObject type objects
     * @return Boolean
     */

    public boolean equals(PyObject o) {
        // Overloads rather than overrides Object.equals, so collections and HashMap never call it.
        return this.ls.equals(o.get());
    }

    /**
     * Used to return a new list with the values of the elements
     *
     * @return List of element values
     */

    @Override
    public Object get() {
        // Builds a new list of raw values. Changing it does not affect this list.
        List<Object> values = new ArrayList<>(this.ls.size());
        for (PyObject element : this.ls) {
            values.add(element.get());
        }
        return values;
    }

    /**
     * Used to get the list
     *
     * @return Return the same list
     */

    public List<PyObject> getList() {
        // Returns the live backing list.
        return this.ls;
    }

    /**
     * Used to return the element at an index
     *
     * @param index Index of the element
     * @return The element at the index
     */

    public PyObject get(int index) {
        return this.ls.get(index);
    }

    /**
     * Used to compute the hash code of the list
     *
     * @return Hash Code
     */

    @Override
    public int hashCode() {
        // The hash follows the elements, so mutating a list used as a dict key changes its hash.
        return this.ls.hashCode();
    }

    /**
     * Used to return the index of the first occurrence of
     * the o element in the list
     *
     * @param o Index element
     * @return Integer index
     */

    public int indexOf(PyObject o) {
        return this.ls.indexOf(o);
    }

    /**
     * Returns true if the list contains no elements
     *
     * @return Boolean
     */

    public boolean isEmpty() {
        return this.ls.isEmpty();
    }

    /**
     * Used to iterate over the elements of the list
     *
     * @return Iterator
     */

    public Iterator<PyObject> iterator() {
        return this.ls.iterator();
    }

    /**
     * Used to return the index of the last occurrence of
     * the specified element
     *
     * @param o Element in the list
     * @return Integer Index
     */

    public int lastIndexOf(PyObject o) {
        return this.ls.lastIndexOf(o);
    }

    /**
     * Used to return a list iterator of the list
     * elements inside the suitable order
     *
     * @return ListIterator
     */

    public ListIterator<PyObject> listIterator() {
        return this.ls.listIterator();
    }

    /**
     * Used to return a list iterator of the list
     * elements inside the suitable order of
     * specified index
     *
     * @param index Index of list
     * @return ListIterator
     */

    public ListIterator<PyObject> listIterator(int index) {
        return this.ls.listIterator(index);
    }

    public PyObject remove(int i) {
        // Removes by position, not by value.
        return this.ls.remove(i);
    }

    /**
     * Used to remove the element at the given index
     *
     * @param index Index of the element
     * @return Removed element
     */

    @Override
    public PyObject __remove__(PyObject index) {
        // Out-of-range positions become IndexError with the computed index.
        int i = this.getI(index, 0, this.size());
        try {
            // remove by using the index
            return this.ls.remove(i);
        } catch (Exception e) {
            throw new IndexError(i, this.size());
        }
    }

    /**
     * Removes all elements that are contained
     * in the given collection
     *
     * @param c Collection
     * @return Boolean
     */

    public boolean removeAll(Collection<?> c) {
        return this.ls.removeAll(c);
    }

    /**
     * Keeps only the elements that are contained
     * in the given collection
     *
     * @param c Collection of elements to keep
     * @return Boolean
     */

    public boolean retainAll(Collection<?> c) {
        return this.ls.retainAll(c);
    }

    /**
     * replace an element at the specified position with
     * another element
     *
     * @param index   index where to replace or set
     * @param element repalced
     * @return PyObject
     */

    public PyObject set(int index, PyObject element) {
        return this.ls.set(index, element);
    }

    /**
     * Get the size of a list
     *
     * @return integer
     */

    public int size() {
        return this.ls.size();
    }

    /**
     * Used for fetching a copy of a portion of a list
     *
     * @param fromIndex The index where the portion starts
     * @param toIndex   The index where the portion ends
     * @return PyList
     */

    public PyList subList(int fromIndex, int toIndex) {
        // The view is copied by the constructor, so the result is independent of this list.
        return new PyList(this.ls.subList(fromIndex, toIndex));
    }

    /**
     * Used to put a list in a new array of object
     *
     * @return Array of Object
     */

    public Object[] toArray() {
        return this.ls.toArray();
    }

    /**
     * Used to copy the list elements into an array
     *
     * @param a Array of List Objects
     * @param <T> Generice value
     * @return list elements
     */

    public <T> T[] toArray(T[] a) {
        return this.ls.toArray(a);
    }

    /**
     * Creates an array of the given class holding
     * the values of the list elements
     *
     * @param cls Class
     * @param <T> generic value
     * @return list elements
     */

    public <T> T[] toArray(Class<T> cls) {
        // Each element's raw value must fit cls, or Array.set throws IllegalArgumentException.
        T[] array = (T[]) Array.newInstance(cls, this.size());
        for (int i = 0; i < this.size(); i++) {
            Array.set(array, i, this.get(i).get());
        }
        return array;
    }

    @Override
    public String toString() {
        // returns the string object of list
        return this.ls.toString();
    }

    /**
     * Makes the list iterable for loop - evaluate each
     * element of the list
     *
     * @return PyList
     */

    @Override
    public PyList __iter__() {
        // Iteration sees changes made to this list during the loop, because no copy is taken.
        return this; // since it contains iterator
    }
}
