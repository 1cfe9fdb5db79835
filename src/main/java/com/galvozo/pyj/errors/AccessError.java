/*
 * Error raised when a reflective call is refused access; its message is always "illegal access".
 */
package com.galvozo.pyj.errors;

public class AccessError extends PyError {

    @Override
    public String getMessage() {
        return "illegal access";
    }
}
