/*
 * Callback contract with one method per attachment source, each receiving the view that was
 * clicked.
 */
package com.ralvabex.mybubblz.interfaces;

import android.view.View;

public interface OnClickAttachListener {
    void onGalleryClick(View view);

    void onCameraClick(View view);

    void onDropboxClick(View view);

    void onVideoClick(View view);

    void onVideoCameraClick(View view);
}
