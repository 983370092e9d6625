/*
 * The popup's five buttons only pass their clicks on to the listener from
 * setOnClickAttachListener, and each click reads that field when it happens, so it must be set
 * before any button is tapped. The camera and Dropbox starters launch another app for a result
 * through the fragment when one is given, or else through the activity, and close the popup once
 * it is launched. The file a capture writes to is kept in mCurrentPhotoPath or mCurrentVideoPath
 * for the result handler to read.
 */
package com.ralvabex.mybubblz.utils.attach;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.dropbox.chooser.android.DbxChooser;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.interfaces.OnClickAttachListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Where an attachment comes from: a popup over the screen offers the gallery, the camera, Dropbox, a video
// and the video camera; a photo (result 333) or a video (555) taken goes to a new file, Dropbox answers 666
public class AttachPopupWindow {

    /**
     * Set by every startCamera call, and null when that call launched nothing.
     */
    public String mCurrentPhotoPath;
    public String mCurrentVideoPath;

    private Context context;
    private View parentView;
    private EditText enterText;
    /**
     * Null until showPopup runs, so getAttachPopupWindow returns null before then.
     */
    private PopupWindow attachPopupWindow;
    private OnClickAttachListener onClickAttachListener;

    /**
     * Without a parentView, showPopup anchors on the decor view of the context it is given, which
     * must then be an Activity.
     */
    public AttachPopupWindow(Context context) {
        this.context = context;
    }

    public AttachPopupWindow(Context context, View parentView, EditText enterText) {
        this.context = context;
        this.parentView = parentView;
        this.enterText = enterText;
    }

    public void setOnClickAttachListener(OnClickAttachListener onClickAttachListener) {
        this.onClickAttachListener = onClickAttachListener;
    }

    public PopupWindow getAttachPopupWindow() {
        return attachPopupWindow;
    }

    public void showPopup(Context activity) {
        View popupView = LayoutInflater.from(activity).inflate(R.layout.popup_attach, null);
        // The last argument makes the popup focusable, so it takes key and touch focus away from
        // the screen below it.
        attachPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupView.findViewById(R.id.attachGallery).setOnClickListener(view -> onClickAttachListener.onGalleryClick(view));
        popupView.findViewById(R.id.attachCamera).setOnClickListener(view -> onClickAttachListener.onCameraClick(view));
        popupView.findViewById(R.id.attachDropbox).setOnClickListener(view -> onClickAttachListener.onDropboxClick(view));
        popupView.findViewById(R.id.attachVideo).setOnClickListener(view -> onClickAttachListener.onVideoClick(view));
        popupView.findViewById(R.id.attachVideoCamera).setOnClickListener(view -> onClickAttachListener.onVideoCameraClick(view));
        if (enterText != null) {
            enterText.clearFocus();
        }
        // With no parentView, the cast fails unless showPopup's context is an Activity.
        View anchor = parentView != null ? parentView : ((Activity) activity).getWindow().getDecorView();
        attachPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    // Takes a photo into a new file (result 333); asks for the camera first where it isn't granted (request 0)
    public void startCamera(Fragment fragment, Activity activity) {
        mCurrentPhotoPath = capture(fragment, activity, MediaStore.ACTION_IMAGE_CAPTURE, ".jpg", 333);
    }

    // Records a video into a new file (result 555)
    public void startVideoCamera(Fragment fragment, Activity activity) {
        mCurrentVideoPath = capture(fragment, activity, MediaStore.ACTION_VIDEO_CAPTURE, ".mp4", 555);
    }

    // Picks a file's link from Dropbox (result 666)
    public void startDropBoxDialog(Activity activity, Fragment fragment) {
        // DIRECT_LINK asks Dropbox for a link to the file itself.
        DbxChooser chooser = new DbxChooser(context.getString(R.string.dropbox_app_key))
                .forResultType(DbxChooser.ResultType.DIRECT_LINK);
        if (fragment != null) {
            chooser.launch(fragment, 666);
        } else {
            chooser.launch(activity, 666);
        }
        if (attachPopupWindow != null) {
            attachPopupWindow.dismiss();
        }
    }

    private String capture(Fragment fragment, Activity activity, String action, String suffix, int requestCode) {
        // When a fragment is given, its activity checks the permission, but the fragment still
        // starts the capture.
        Activity host = fragment != null ? fragment.getActivity() : activity;
        if (ContextCompat.checkSelfPermission(host, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Nothing is launched and the popup stays open. The caller's path becomes null, so the
            // user has to tap again once the permission is granted.
            ActivityCompat.requestPermissions(host, new String[]{Manifest.permission.CAMERA}, 0);
            return null;
        }
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // createTempFile adds a random number between the name and the suffix, so two captures
            // in the same second still get different files. The file is made empty, in the app's
            // own external files folder.
            File file = File.createTempFile("MyBubblz" + timeStamp, suffix, context.getExternalFilesDir(null));
            // The authority must match the FileProvider the app declares, or this throws. The
            // content URI lets the camera app write without any access to the folder.
            Uri uri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);
            Intent intent = new Intent(action);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Without this grant, the camera app can't write to the URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
            if (attachPopupWindow != null) {
                attachPopupWindow.dismiss();
            }
            // The file stays empty until the camera app has written to it.
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
