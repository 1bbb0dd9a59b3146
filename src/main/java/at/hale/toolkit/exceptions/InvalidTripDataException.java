package at.hale.toolkit.exceptions;

/**
 * Thrown when a stored trip record cannot be parsed.
 */
public class InvalidTripDataException extends Exception {
    public InvalidTripDataException(String message) {
        super(message);
    }

    public InvalidTripDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
