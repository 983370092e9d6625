/*
 * Stand-in for the Dropbox Chooser (com.dropbox.chooser.android), which no registry here serves and whose chooser
 * app can't be had: launching asks the system for a file (ACTION_GET_CONTENT) for result, and the Result
 * reads the link of what was picked back from the returned intent.
 */
package com.dropbox.chooser.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

public class DbxChooser {

    public enum ResultType {
        PREVIEW_LINK, DIRECT_LINK, FILE_CONTENT
    }

    private final String appKey;
    private ResultType resultType = ResultType.FILE_CONTENT;

    public DbxChooser(String appKey) {
        this.appKey = appKey;
    }

    public DbxChooser forResultType(ResultType resultType) {
        this.resultType = resultType;
        return this;
    }

    public void launch(Activity activity, int requestCode) {
        activity.startActivityForResult(intent(), requestCode);
    }

    public void launch(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(intent(), requestCode);
    }

    private Intent intent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*")
                .putExtra("EXTRA_APP_KEY", appKey)
                .putExtra("EXTRA_RESULT_TYPE", resultType.name());
        if (resultType == ResultType.FILE_CONTENT) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        return intent;
    }

    public static class Result {

        private final Uri link;

        public Result(Intent intent) {
            Uri data = intent == null ? null : intent.getData();
            if (data == null && intent != null) {
                ClipData clip = intent.getClipData();
                if (clip != null && clip.getItemCount() > 0) {
                    data = clip.getItemAt(0).getUri();
                }
            }
            link = data;
        }

        public Uri getLink() {
            return link;
        }
    }
}
