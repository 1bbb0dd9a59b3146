// Stand-in for android-pdf-viewer (not served by a registry; a renderer: a plain stand-in that holds the document it is given).
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
