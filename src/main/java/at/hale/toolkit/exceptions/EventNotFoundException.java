package at.hale.toolkit.exceptions;

/**
 * Thrown when the taximeter data holds no complete event frame (yet).
 */
public class EventNotFoundException extends Exception {
    public EventNotFoundException(String message) {
        super(message);
    }
}
