/*
 * Script error with no message of its own, raised when Java rejects an argument or field value's
 * type.
 */
package com.galvozo.pyj.errors;

public class TypeError extends PyError {
}
