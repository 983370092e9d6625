/*
 * Holds one named interest and its counter as parsed from JSON by Gson; there are no setters, so
 * both values stay as parsed.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Interest {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("counter")
    private int counter;

    public String getName() {
        return name;
    }

    public int getCounter() {
        return counter;
    }

}
