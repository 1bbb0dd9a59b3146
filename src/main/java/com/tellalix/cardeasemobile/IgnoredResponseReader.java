/*
 * A response parser whose parseStream does nothing, so the response body is left unread.
 */
package com.tellalix.cardeasemobile;

import java.io.InputStream;

class IgnoredResponseReader extends ResponseParser {
    @Override
    void parseStream(InputStream source) throws ConnectionException2 {
        // nothing to do
    }
}
