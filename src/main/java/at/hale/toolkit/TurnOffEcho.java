/*
 * Turns off the printer's echo of received bytes by sending one command through the
 * CommandSequence queue. It then removes the echo of that command from the reply, since echo is
 * still on when the command is sent, and accepts only the acknowledgement.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Stops the printer echoing what it receives, so that replies carry no echo.
 */
class TurnOffEcho extends CommandSequence {
    /**
     * A LinkedHashMap keeps commands in insertion order. Here it holds one entry, the command and
     * the reply it expects.
     */
    private static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>() {{
        put(Commands.ECHO_OFF, RESPONSE);
    }};

    @Override
    String execute(InputStream in, OutputStream out, boolean isLastIteration)
            throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException {
        String reply = stripEcho(processQueue(sQueue, in, out), Commands.ECHO_OFF);
        // Anything but ACK after the echo is removed fails the sequence, and the bad reply is
        // quoted in the message.
        if (!reply.equals(Commands.RES_ACK))
            throw new UnexpectedResponseException(String.format("The printer answered \"%s\" to echo off!", reply));
        return reply;
    }
}
