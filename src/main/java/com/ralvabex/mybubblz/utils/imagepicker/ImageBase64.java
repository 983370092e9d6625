/*
 * Builds a data URI, data:image/<type>;base64,<data>, either from a bitmap compressed at quality
 * 90 or from a file's bytes copied unchanged; the extension, given or taken from the path, picks
 * both the compression and the type.
 */
package com.ralvabex.mybubblz.utils.imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// An image as the data URI that the server takes for an avatar or an attachment
public class ImageBase64 {

    private Context context;
    private String extension;
    private Bitmap bitmap;
    private String path;

    public ImageBase64(Context context, String extension, Bitmap bitmap) {
        this.context = context;
        this.extension = extension;
        this.bitmap = bitmap;
    }

    // An image file sent as it is, such as a GIF
    public ImageBase64(Context context, String path) {
        this.context = context;
        this.path = path;
        // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole path
        // is used.
        this.extension = path.substring(path.lastIndexOf(".") + 1);
    }

    public String bitmapToBase64() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (bitmap != null) {
            bitmap.compress(extension.equalsIgnoreCase("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, stream);
        } else {
            try (InputStream in = new FileInputStream(path)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    stream.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // On a read failure the URI is still returned, holding whatever bytes were read
                // before it.
                e.printStackTrace();
            }
        }
        // jpg is named jpeg, and other extensions are lowercased, so PNG gives image/png.
        String type = extension.equalsIgnoreCase("jpg") ? "jpeg" : extension.toLowerCase();
        return "data:image/" + type + ";base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
