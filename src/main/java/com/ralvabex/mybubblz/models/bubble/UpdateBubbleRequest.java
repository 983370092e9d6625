/*
 * Request body for updating a bubble, built only through setters. With Gson's default settings,
 * null strings and a null interests list are left out, while the int id is always written.
 */
package com.ralvabex.mybubblz.models.bubble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UpdateBubbleRequest {

    /**
     * A primitive int, so if setId is never called it is sent as 0.
     */
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * The Java field is named type but is written under the JSON key kind.
     */
    @SerializedName("kind")
    @Expose
    private String type;
    @SerializedName("avatar_url")
    @Expose
    private String avatarUrl;
    @SerializedName("cover_image_url")
    @Expose
    private String coverImageUrl;
    /**
     * Written under the key interests. The list passed to setInterest is stored by reference, so
     * later changes to it affect the serialized body.
     */
    @SerializedName("interests")
    @Expose
    private List<String> interest = null;
    @SerializedName("zip_code")
    @Expose
    private String zipCode;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public void setInterest(List<String> interest) {
        this.interest = interest;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
