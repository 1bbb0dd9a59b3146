package at.hale.toolkit.exceptions;

/**
 * Thrown when a device answers a command with something other than expected.
 */
public class UnexpectedResponseException extends Exception {
    public UnexpectedResponseException(String message) {
        super(message);
    }
}
