package at.hale.toolkit.exceptions;

/**
 * Thrown when there is no stored trip to report.
 */
public class TripNotFoundException extends Exception {
    public TripNotFoundException(String message) {
        super(message);
    }

    public TripNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
