/*
 * Sends GET_TAXI_STATUS, captures exactly one reply byte and maps it to the name of a
 * HaleDevice.Status, which HaleDevice receives as this command's result through onCommandResult.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Asks the printer for the status of the taximeter wired to it. The result is the name of a
 * HaleDevice.Status.
 */
class TaxiStatusViaPrinter extends CommandSequence {
    private static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>() {{
        // RESPONSE + 1 makes processQueue capture exactly one char, and read throws
        // TimeoutException if that char does not arrive in time, so charAt(0) below always has a
        // char to look at.
        put(Commands.GET_TAXI_STATUS, RESPONSE + 1);
    }};

    @Override
    String execute(InputStream in, OutputStream out, boolean isLastIteration)
            throws IOException, UnexpectedResponseException, TimeoutException {
        switch (processQueue(sQueue, in, out).charAt(0)) {
            case Commands.TAXI_HIRED:
                return HaleDevice.Status.HIRED.name();
            case Commands.TAXI_FOR_HIRE:
                return HaleDevice.Status.FOR_HIRE.name();
            case Commands.TAXI_STOPPED:
                return HaleDevice.Status.STOPPED.name();
            // Any other byte, for example 0x05, maps to UNKNOWN instead of failing.
            default:
                return HaleDevice.Status.UNKNOWN.name();
        }
    }
}
