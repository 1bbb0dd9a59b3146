package com.tellalix.cardeasemobile;

/**
 * Channel exception raised when a connection is closed or a write fails.
 */
class PrinterConnectionException extends ChannelException {

    /**
     * Kept fixed so that serialized instances stay readable after the class changes.
     */
    private static final long serialVersionUID = 1216872435580762551L;

    /**
     * Instance constructor.
     */
    public PrinterConnectionException() {
        super();
    }

    /**
     * Instance constructor.
     *
     * @param e cause
     */
    public PrinterConnectionException(ChannelException e) {
        super(e);
    }
}
