/*
 * Checked exception with no message or cause, usable only to signal failure by its type.
 */
package com.ralmerel.pdqute;

public class FinpayException extends Exception {

    public FinpayException() {
    }
}
