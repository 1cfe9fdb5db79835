/*
 * Script error carrying the message it was built with, used by JMod and JCMod to relay Java
 * exceptions.
 */
package com.galvozo.pyj.errors;

public class RuntimeError extends PyError {

    private final String msg;

    public RuntimeError(String msg) {
        this.msg = msg;
    }

    @Override
    public String getMessage() {
        return msg;
    }
}
