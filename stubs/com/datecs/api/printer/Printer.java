// Stand-in for the Datecs printer SDK (not served by a registry; a device: a plain stand-in that writes what it is given to the connection stream).
package com.datecs.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class Printer {
    private static final Charset CHARSET = Charset.forName("windows-1252");

    private OutputStream out;

    public Printer(InputStream in, OutputStream out) {
        this.out = out;
    }

    public void printText(String text) throws IOException {
        stream().write(text.getBytes(CHARSET));
    }

    /** Feeds the paper by the given number of dots (ESC J n, at most 255 a command). */
    public void feedPaper(int dots) throws IOException {
        OutputStream o = stream();
        while (dots > 0) {
            int n = Math.min(dots, 255);
            o.write(new byte[]{0x1B, 'J', (byte) n});
            dots -= n;
        }
    }

    public void flush() throws IOException {
        stream().flush();
    }

    public void release() {
        out = null;
    }

    private OutputStream stream() throws IOException {
        if (out == null) {
            throw new IOException("Printer released");
        }
        return out;
    }
}
