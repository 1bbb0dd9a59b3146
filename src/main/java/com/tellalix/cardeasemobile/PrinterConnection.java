package com.tellalix.cardeasemobile;

/**
 * A connection to a receipt printer, as CardEaseMobile drives it.
 */
interface PrinterConnection {
    void disconnect();

    void print(String text) throws PrinterConnectionException;

    boolean isConnected();

    void finishPrinting() throws PrinterConnectionException;
}
