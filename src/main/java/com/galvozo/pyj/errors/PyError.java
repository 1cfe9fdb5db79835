/*
 * Unchecked base of the script error types; DefaultModule exposes it to scripts as Exception.
 */
package com.galvozo.pyj.errors;

public class PyError extends RuntimeException {
}
