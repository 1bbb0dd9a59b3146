/*
 * Prints by writing text as raw bytes over a pin pad Bluetooth channel. The constructor marks the
 * shared state Connecting and opens the channel with a callback that sets Idle and forwards
 * success or failure to the listener; close notices are ignored. disconnect aborts the channel and
 * isConnected reports whether it is open.
 */
package com.tellalix.cardeasemobile;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.BluetoothConnectionErrorCode;

/**
 *
 * Printer connection that writes raw text bytes over a BluetoothPinPadConnection
 *
 */
class WrappedPrinterConnection implements PrinterConnection {
    
    private BluetoothPinPadConnection connection;
    
    WrappedPrinterConnection(final IPrinterConnectionListener connectionListener, String name) throws BluetoothConnectionException {
        ConnectionStateHolder.setState(ConnectionState.Connecting);
        // Idle is set for both results, and a null listener is allowed.
        this.connection = new  BluetoothPinPadConnection(name, new ConnectionCallback() {
            @Override public void onConnectResult(boolean success) {
                ConnectionStateHolder.setState(ConnectionState.Idle);
                if (connectionListener != null) { 
                    if(success) {
                        connectionListener.connectionSuccessful();
                    } else {
                        connectionListener.connectionFailed(BluetoothConnectionErrorCode.ConnectionFailed);
                    }
                } 
            }
            @Override public void onClosed() { }
        });
    }
    
    /* (non-Javadoc)
     * @see com.tellalix.cardeasemobile.PrinterConnection#disconnect()
     */
    @Override public void disconnect() {
        this.connection.abort();
    }
    
    /* (non-Javadoc)
     * @see com.tellalix.cardeasemobile.PrinterConnection#print(java.lang.String)
     */
    @Override public void print(String text) throws PrinterConnectionException {
        if (text == null) {
            return;
        }
        
        // Each char is cast to a byte, keeping only its low 8 bits: ASCII is unchanged but '€'
        // (U+20AC) becomes 0xAC. "Hi" is sent as three bytes, 'H', 'i' and '\n'.
        char[] chars = text.toCharArray();
        byte[] buf = new byte[chars.length + 1];
        for(int i=0;i<chars.length;i++)  {
            buf[i] = (byte) chars[i];
        }
        buf[chars.length] = '\n';
        
        this.connection.writeBytes(buf);
    }
    
    /* (non-Javadoc)
     * @see com.tellalix.cardeasemobile.PrinterConnection#isConnected()
     */
    @Override public boolean isConnected() {
        return this.connection.isOpen();
    }
    
    /* (non-Javadoc)
     * @see com.tellalix.cardeasemobile.PrinterConnection#finishPrinting()
     */
    @Override public void finishPrinting() throws PrinterConnectionException {
        // Unlike print, this sends a fixed three-byte sequence as-is, with no text and no check
        // that the channel is open.
        this.connection.writeBytes(new byte[]{
            (byte) 0x1B, (byte) 0x4A, (byte) 0xFF
        });
    }
}
