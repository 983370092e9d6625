/*
 * Payload holding one picture value that Gson writes under the key picture_file; it has a setter
 * and no getter.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PictureInput {

    @Expose
    @SerializedName("picture_file")
    private String pictureFile;

    public void setPictureFile(String picture_url) {
        this.pictureFile = picture_url;
    }

}
