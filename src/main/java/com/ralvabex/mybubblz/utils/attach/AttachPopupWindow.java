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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Where an attachment comes from: a photo taken with the camera
public class AttachPopupWindow {

    public String mCurrentPhotoPath;

    private Context context;

    public AttachPopupWindow(Context context) {
        this.context = context;
    }

    // Takes a photo into a new file (result 333); asks for the camera first where it isn't granted (request 0)
    public void startCamera(Fragment fragment, Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 0);
            return;
        }
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File image = File.createTempFile("MyBubblz" + timeStamp, ".jpg", context.getExternalFilesDir(null));
            mCurrentPhotoPath = image.getAbsolutePath();
            Uri photoUri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", image);
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            takePicture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            fragment.startActivityForResult(takePicture, 333);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
