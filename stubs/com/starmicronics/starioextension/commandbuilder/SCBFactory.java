// Stand-in for the StarIO extension SDK (not served by a registry; a device: a plain stand-in).
package com.starmicronics.starioextension.commandbuilder;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns bitmaps into printer raster bytes; here every emulation gets one builder that emits a GS v
 * 0 block per bitmap.
 */
public class SCBFactory {
    public enum Emulation { Star }

    public static ISCBBuilder createBuilder(Emulation emulation) {
        return new RasterBuilder();
    }

    /** Each bitmap becomes one 1-bit raster block (GS v 0): 1D 76 30 00 xL xH yL yH, then the rows, dark pixels set. */
    private static class RasterBuilder implements ISCBBuilder {
        private final List<byte[]> buffer = new ArrayList<>();

        @Override
        public void appendBitmap(Bitmap bitmap, boolean diffusion, int width) {
            if (bitmap.getWidth() != width) {
                int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int rowBytes = (w + 7) / 8;
            byte[] out = new byte[8 + rowBytes * h];
            out[0] = 0x1D;
            out[1] = 0x76;
            out[2] = 0x30;
            out[3] = 0x00;
            out[4] = (byte) rowBytes;
            out[5] = (byte) (rowBytes >> 8);
            out[6] = (byte) h;
            out[7] = (byte) (h >> 8);
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    int c = row[x];
                    int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                    // Diffusion is ignored: pixels are only thresholded, where the SDK dithers.
                    if (Color.alpha(c) >= 128 && luminance < 128) {
                        out[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            buffer.add(out);
        }

        @Override
        public List<byte[]> getBuffer() {
            return buffer;
        }
    }
}
