package com.ralvabex.mybubblz.utils.imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

// An image as the data URI that the server takes for an avatar or an attachment
public class ImageBase64 {

    private Context context;
    private String extension;
    private Bitmap bitmap;

    public ImageBase64(Context context, String extension, Bitmap bitmap) {
        this.context = context;
        this.extension = extension;
        this.bitmap = bitmap;
    }

    public String bitmapToBase64() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(extension.equalsIgnoreCase("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, stream);
        String type = extension.equalsIgnoreCase("jpg") ? "jpeg" : extension.toLowerCase();
        return "data:image/" + type + ";base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
