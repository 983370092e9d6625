/*
 * Holds rating figures parsed by Gson: a rater count, a float rating and the user's own integer
 * rating.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Rating {
    @Expose
    @SerializedName("raters_count")
    private int ratersCount;
    /**
     * Declared as a float, so unlike the two int fields it can hold fractional values.
     */
    @Expose
    @SerializedName("rating")
    private float rating;
    @Expose
    @SerializedName("user_rating")
    private int userRating;

    public int getRatersCount() {
        return ratersCount;
    }

    public float getRating() {
        return rating;
    }

    public int getUserRating() {
        return userRating;
    }
}
