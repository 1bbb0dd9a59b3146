/*
 * These tests check how the TMS response readers treat reply bodies, which must be raw DEFLATE
 * streams. body deflates an XML string either raw or with a zlib header and checksum. assertError
 * runs a parse and expects a ConnectionException2 with one given error code. PropertiesResponse
 * parses the status properties, while ResponseFileReader writes the inflated body to a file.
 * FileListParser and FileResponseReader are only checked for a reply lacking the elements they
 * need.
 */
package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.ConnectionErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the TMS client reads the bodies the TMS sends back. */
@RunWith(RobolectricTestRunner.class)
public class TmsResponseParserTest {
    /**
     * ApplicationState and ConfigRequiredUtc are empty elements, which exercise the empty-value
     * case.
     */
    private static final String STATUS = "<CardEaseTms><Response type=\"status\">"
            + "<Property name=\"Utc\">20250301090000</Property><Property name=\"ApplicationState\"></Property>"
            + "<Property name=\"TerminalState\">1|0|1</Property><Property name=\"ConfigRequiredUtc\"></Property>"
            + "</Response></CardEaseTms>";

    /** Bodies are raw DEFLATE; one with a zlib header is refused, and one that inflates to nothing is no reply. */
    @Test
    public void repliesAreReadAsRawDeflate() throws Exception {
        PropertiesResponse status = new PropertiesResponse();
        status.parseStream(body(STATUS, true));
        assertEquals("1|0|1", status.getTerminalState());
        // An empty property element reads as an empty string, not null.
        assertEquals("", status.getApplicationState());
        // The Utc digits are read as UTC and give these epoch milliseconds.
        assertEquals(1740819600000L, status.getUtc().getTime());
        // The same XML with a zlib header is refused as unreadable.
        assertError(ConnectionErrorCode.UnableToReadResponse, () -> new PropertiesResponse().parseStream(body(STATUS, false)));

        ResponseFileReader config = new ResponseFileReader(RuntimeEnvironment.getApplication());
        config.parseStream(body(STATUS, true));
        // The file holds the inflated XML byte for byte, so the reader writes the body and does
        // not parse it.
        assertArrayEquals(STATUS.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(config.responseFile.toPath()));
        config.deleteResponseFile();
        assertError(ConnectionErrorCode.UnableToReadResponse,
                () -> new ResponseFileReader(RuntimeEnvironment.getApplication()).parseStream(body(STATUS, false)));
        // A body that inflates to nothing is reported as no response, a different code from a body
        // that cannot be read.
        assertError(ConnectionErrorCode.UnableToRetrieveResponse,
                () -> new ResponseFileReader(RuntimeEnvironment.getApplication()).parseStream(body("", true)));
    }

    /** A reply without the elements it must carry is an empty set, not an empty result. */
    @Test
    public void replyWithoutItsElementsIsAnEmptySet() throws Exception {
        String empty = "<CardEaseTms><Response type=\"x\"/></CardEaseTms>";
        assertError(ConnectionErrorCode.EmptyElementSet, () -> new PropertiesResponse().parseStream(body(empty, true)));
        assertError(ConnectionErrorCode.EmptyElementSet, () -> new FileListParser().parseStream(body(empty, true)));
        assertError(ConnectionErrorCode.EmptyElementSet, () -> new FileResponseReader().parseStream(body(empty, true)));
    }

    /**
     * Unlike Runnable, this lets the lambdas throw the checked exceptions of parseStream.
     */
    private interface Parse {
        void run() throws Exception;
    }

    private static void assertError(ConnectionErrorCode expected, Parse parse) throws Exception {
        try {
            parse.run();
            fail("no error");
        } catch (ConnectionException2 e) {
            // Error codes are enum constants, so identity is compared; any other exception type is
            // not caught and fails the test.
            assertSame(expected, e.getErrorCode());
        }
    }

    /** xml deflated, raw (as the TMS sends it) or with a zlib header and checksum. */
    static InputStream body(String xml, boolean raw) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The nowrap flag equal to raw leaves out the zlib header and checksum; closing the stream
        // finishes it so all compressed bytes are written.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, raw))) {
            deflater.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
}
