package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Reads the last trip the taximeter stored in the printer. The result is the trip record without
 * its closing CR (empty when no trip is stored), as Trip(String) parses it.
 */
class StoredTrip extends CommandSequence {
    private static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>() {{
        put(Commands.GET_STORED_TRIP, RESPONSE);
    }};

    @Override
    String execute(InputStream in, OutputStream out, boolean isLastIteration)
            throws IOException, UnexpectedResponseException, TimeoutException {
        String record = stripEcho(processQueue(sQueue, in, out), Commands.GET_STORED_TRIP);
        int end = record.lastIndexOf('\r');
        return end < 0 ? record : record.substring(0, end);
    }
}
