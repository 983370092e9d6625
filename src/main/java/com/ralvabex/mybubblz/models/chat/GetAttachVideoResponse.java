/*
 * Wraps a single Medium parsed from the "media" key, with a getter and a setter.
 */
package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Medium;

public class GetAttachVideoResponse {

    /**
     * Package-private rather than private, so other classes in this package can reach it directly.
     */
    @SerializedName("media")
    @Expose
    Medium media;


    public Medium getMedia() {
        return media;
    }

    public void setMedia(Medium media) {
        this.media = media;
    }

}
