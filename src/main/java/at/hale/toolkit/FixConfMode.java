package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Puts the printer's Bluetooth module back into data mode, should it have been left in
 * configuration mode.
 */
class FixConfMode extends CommandSequence {
    private static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>() {{
        put(Commands.FIX_CONF_MODE, Commands.RES_ACK);
    }};

    @Override
    String execute(InputStream in, OutputStream out, boolean isLastIteration)
            throws IOException, UnexpectedResponseException, TimeoutException {
        processQueue(sQueue, in, out);
        return Commands.RES_ACK;
    }
}
