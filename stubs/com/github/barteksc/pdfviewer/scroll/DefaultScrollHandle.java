// Stand-in for android-pdf-viewer (not served by a registry; a renderer: a plain stand-in that holds the document it is given).
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {
    public DefaultScrollHandle(Context context) {
    }
}
