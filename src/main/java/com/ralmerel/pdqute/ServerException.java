/*
 * Checked exception type that adds no fields or methods to Exception.
 */
package com.ralmerel.pdqute;

public class ServerException extends Exception {
}
