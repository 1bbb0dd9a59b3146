/*
 * Builds one Bluetooth module command from the power level at construction and sends it through
 * CommandSequence.processQueue, which throws UnexpectedResponseException unless the module answers
 * RES_OK.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * Sets the transmit power of the device's Bluetooth module, level 0 (lowest) to 4 (highest).
 */
class SetTransmitPower extends CommandSequence {
    private final LinkedHashMap<String, String> mQueue = new LinkedHashMap<>();

    SetTransmitPower(int level) {
        // Level 3 gives "AT+TXPOWER=3" followed by CR; Locale.US keeps the digit ASCII.
        mQueue.put(String.format(Locale.US, "%s%d\r", Commands.SET_TRANSMIT_POWER, level), Commands.RES_OK);
    }

    @Override
    String execute(InputStream in, OutputStream out, boolean isLastIteration)
            throws IOException, UnexpectedResponseException, TimeoutException {
        processQueue(mQueue, in, out);
        // processQueue returns only captured replies, and this queue captures none, so the fixed
        // RES_OK is returned.
        return Commands.RES_OK;
    }
}
