/*
 * Starts one S3 upload of a local video file through the TransferUtility from Util, then pauses,
 * resumes or cancels it by the id of the last observer kept. beginUpload must run before the
 * pause, resume and cancel methods, which read that observer. setTransferListener must run before
 * beginUpload, since the listener is attached only when an upload starts. Static helpers classify
 * content URIs by authority.
 */
package com.ralvabex.mybubblz.aws;

import android.content.Context;
import android.net.Uri;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UploadVideo {
    private Context context;
    private static final String TAG = "UploadVideo";
    private TransferUtility transferUtility;
    /**
     * Observer of the most recent upload; each beginUpload call replaces it.
     */
    private TransferObserver observers;
    private ArrayList<HashMap<String, Object>> transferRecordMaps;
    private SimpleAdapter simpleAdapter;
    private TransferListener transferListener;

    public UploadVideo(Context context) {
        this.context = context;
        transferUtility = Util.getTransferUtility(context);
        transferRecordMaps = new ArrayList<HashMap<String, Object>>();
    }

    public TransferUtility getTransferUtility() {
        return transferUtility;
    }

    /**
     * Detaches the listener from the current transfer without pausing or cancelling it.
     */
    public void onPause() {
        if (observers != null) {
            observers.cleanTransferListener();
        }
    }

    public boolean pauseVideoUpload() {
       return transferUtility.pause(observers.getId());
    }

    public TransferObserver resumeUploadVideo() {
      return transferUtility.resume(observers.getId());
    }

    public boolean cancelVideoUpload() {
        return transferUtility.cancel(observers.getId());
    }

    public void cancelAllVideoUpload() {
        transferUtility.cancelAllWithType(TransferType.UPLOAD);
    }

    /**
     * Returns null for a null path, an empty string when the size check fails, and otherwise the
     * S3 URL, built as soon as the upload is queued rather than when it completes.
     */
    public String beginUpload(String filePath) {
        if (filePath == null) {
            Toast.makeText(context, "Could not find the filepath of the selected file", Toast.LENGTH_LONG)
                    .show();
            return null;
        }
        File file = new File(filePath);
        // Integer division truncates to whole MiB: 150,000,000 bytes gives 143 and is rejected,
        // while anything under 1,048,576 bytes gives 0 and also returns the empty string.
        long fizeSize = file.length() / 1024 / 1024;
        System.out.println("video size "+fizeSize);
        System.out.println("video size "+file.length());
        if (fizeSize == 0 || fizeSize > 100) {
            Toast.makeText(context, "THe file size is too large and more than 100 MB", Toast.LENGTH_LONG)
                    .show();
            return "";
        } else {
            observers = transferUtility.upload(Constants.BUCKET_NAME, file.getName(), file);
            observers.setTransferListener(transferListener);
        }
        return "https://s3.amazonaws.com/" + Constants.BUCKET_NAME + "/" + file.getName();
    }


    /**
     * Compares the authority only, and a null authority returns false.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public void setTransferListener(TransferListener transferListener) {
        this.transferListener = transferListener;
    }
}
