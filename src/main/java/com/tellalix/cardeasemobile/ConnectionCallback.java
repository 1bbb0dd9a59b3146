package com.tellalix.cardeasemobile;

/**
 * Callback interface.  Returns information on a successfully opened
 * or failed connection
 * 
 */
interface ConnectionCallback {

    /**
     * Returns the opened state of the connection 
     * @param success true if the connection was successful, false if not.
     */
    @SuppressWarnings("javadoc")
    void onConnectResult(boolean success);

    /**
     * Notifies the implementing listener when the connection closes
     */
    @SuppressWarnings("javadoc")
    void onClosed();
}
