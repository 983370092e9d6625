package com.ralvabex.mybubblz.utils.video;

import android.app.Activity;

// Keeps the activity whose window a YouTube player takes over when it goes full screen
public class FullScreenHelper {
    /**
     * Final: one helper serves one activity for its whole life.
     */
    private final Activity context;

    public FullScreenHelper(Activity context) {
        this.context = context;
    }
}
