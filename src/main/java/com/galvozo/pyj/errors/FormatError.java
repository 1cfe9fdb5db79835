/*
 * Error whose message always says the format types mismatched or the format was invalid.
 */
package com.galvozo.pyj.errors;

public class FormatError extends PyError {

    @Override
    public String getMessage() {
        return "format types mismatched or invalid format";
    }
}
