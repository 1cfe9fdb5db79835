/*
 * Script error type that adds no message or fields of its own.
 */
package com.galvozo.pyj.errors;

public class ValueError extends PyError {
}
