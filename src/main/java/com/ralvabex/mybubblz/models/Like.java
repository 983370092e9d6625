/*
 * Holds a liked flag and a like count from JSON. The getters box the primitives, so they never
 * return null and give false and 0 for absent keys.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Like {
    @Expose
    @SerializedName("liked")
    private boolean liked;
    @Expose
    @SerializedName("likes_count")
    private int likesCount;


    public Boolean getLiked() {
        return liked;
    }

    public Integer getLikesCount() {
        return likesCount;
    }
}
