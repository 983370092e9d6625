/*
 * Read-only Gson model of an event, filled from the JSON keys name, description, avatar_url,
 * address and start_date.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Event {
    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("avatar_url")
    @Expose
    private String avatarUrl;

    @SerializedName("address")
    @Expose
    private String address;

    /**
     * start_date stays the raw JSON string; nothing here parses or checks it as a date, so callers
     * must handle any format themselves.
     */
    @SerializedName("start_date")
    @Expose
    private String startDate;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getAddress() {
        return address;
    }

    public String getStartDate() {
        return startDate;
    }
}
