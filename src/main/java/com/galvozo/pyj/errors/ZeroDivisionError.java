/*
 * Script error whose message is always the fixed text "Division by zero".
 */
package com.galvozo.pyj.errors;

public class ZeroDivisionError extends PyError {

    @Override
    public String getMessage() {
        return "Division by zero";
    }
}
