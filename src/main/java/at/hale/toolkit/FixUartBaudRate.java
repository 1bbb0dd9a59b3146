package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Sets the UART of the device's Bluetooth module to the baud rate and parity of the device wired
 * to it.
 */
class FixUartBaudRate extends CommandSequence {
    private final LinkedHashMap<String, String> mQueue = new LinkedHashMap<>();

    FixUartBaudRate(BaudRate baudRate) {
        mQueue.put(Commands.SET_UART + baudRate.mSetting + '\r', Commands.RES_OK);
    }

    @Override
    String execute(InputStream in, OutputStream out, boolean isLastIteration)
            throws IOException, UnexpectedResponseException, TimeoutException {
        processQueue(mQueue, in, out);
        return Commands.RES_OK;
    }

    enum BaudRate {
        /**
         * 2400 baud, no parity: the taximeter's serial line.
         */
        BAUD_2400N("2400,N");

        private final String mSetting;

        BaudRate(String setting) {
            mSetting = setting;
        }
    }
}
