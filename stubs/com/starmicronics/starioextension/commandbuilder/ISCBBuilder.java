// Stand-in for the StarIO extension SDK (not served by a registry; a device: a plain stand-in).
package com.starmicronics.starioextension.commandbuilder;

import android.graphics.Bitmap;

import java.util.List;

public interface ISCBBuilder {
    void appendBitmap(Bitmap bitmap, boolean diffusion, int width);

    List<byte[]> getBuffer();
}
