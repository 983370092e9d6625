/*
 * Stand-in for the link preview library's LinkPreviewCallback (com.leocardz.link.preview.library), which no
 * registry here serves: told on the main thread before a page is fetched and with what was read from it.
 */
package com.leocardz.link.preview.library;

public interface LinkPreviewCallback {

    void onPre();

    /** isNull: nothing could be read from the page. */
    void onPos(SourceContent sourceContent, boolean isNull);
}
