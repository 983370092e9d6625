/*
 * Gson model for one contact, filled from the keys contact_name and contact_image. It has no
 * setters, so its values come only from deserialization.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Contacts {
    @SerializedName("contact_name")
    @Expose
    private String contactName;

    @SerializedName("contact_image")
    @Expose
    private String contactImage;

    public String getContactName() {
        return contactName;
    }

    public String getContactImage() {
        return contactImage;
    }
}
