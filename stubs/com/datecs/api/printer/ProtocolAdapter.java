// Stand-in for the Datecs printer SDK (not served by a registry; a device: a plain stand-in that writes what it is given to the connection stream).
package com.datecs.api.printer;

import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolAdapter {
    private final InputStream in;
    private final OutputStream out;

    public ProtocolAdapter(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /** The stand-in speaks no framed protocol: data goes over the raw streams. */
    public boolean isProtocolEnabled() {
        return false;
    }

    public Channel getChannel(int channel) {
        return new Channel();
    }

    public InputStream getRawInputStream() {
        return in;
    }

    public OutputStream getRawOutputStream() {
        return out;
    }

    public void release() {
    }

    public class Channel {
        public InputStream getInputStream() {
            return in;
        }

        public OutputStream getOutputStream() {
            return out;
        }
    }
}
