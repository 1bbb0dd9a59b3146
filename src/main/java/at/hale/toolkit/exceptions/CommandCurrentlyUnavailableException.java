package at.hale.toolkit.exceptions;

/**
 * Thrown when the device offers no command for the requested operation.
 */
public class CommandCurrentlyUnavailableException extends Exception {
    public CommandCurrentlyUnavailableException(String message) {
        super(message);
    }
}
