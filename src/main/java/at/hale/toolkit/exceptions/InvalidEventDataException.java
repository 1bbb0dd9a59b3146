package at.hale.toolkit.exceptions;

/**
 * Thrown when a taximeter event frame is complete but malformed (LRC, command code, length).
 */
public class InvalidEventDataException extends Exception {
    public InvalidEventDataException(String message) {
        super(message);
    }
}
