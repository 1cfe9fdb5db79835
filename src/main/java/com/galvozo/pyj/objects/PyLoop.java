package com.galvozo.pyj.objects;

import com.galvozo.pyj.Scanner;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for blocks such as if, for and go.
 */

public class PyLoop extends PyObject {
    /**
     * Scanners pushed onto this block
     */

    private final List<Scanner> stack = new ArrayList<>();

    public PyLoop() {
        super("...");
    }

    /**
     * Scanners are kept in push order, and this returns the live stack.
     */
    public List<Scanner> getStack() {
        return this.stack;
    }

    public void push(Scanner st) {
        this.stack.add(st);
    }
}
