package at.hale.toolkit.exceptions;

/**
 * Thrown when a command is given to a device that is not connected.
 */
public class NotYetConnectedException extends Exception {
    public NotYetConnectedException() {
        super("The device is not connected, yet!");
    }
}
