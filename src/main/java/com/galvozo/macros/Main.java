/*
 * Entry point whose main method has an empty body, so running it does nothing.
 */
package com.galvozo.macros;

import java.io.IOException;
import java.text.ParseException;

public class Main {

    @SuppressWarnings({"ConstantConditions"})
    public static void main(String[] args) throws IOException, ParseException {
    }
}
