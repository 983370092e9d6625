/*
 * Request body for updating a user profile, built only through setters. With Gson's default
 * settings, fields left null are omitted from the JSON, so calling only setPhone produces a body
 * containing just the phone key. Every field here is a String or a List, so nothing is sent with a
 * default value the caller did not set.
 */
package com.ralvabex.mybubblz.models.dashboard.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UpdateUser {

    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("first_name")
    @Expose
    private String firstName;
    @SerializedName("gender")
    @Expose
    private String gender;
    @SerializedName("birthday")
    @Expose
    private String birthday;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("language")
    @Expose
    private String language;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("zip_code")
    @Expose
    private String zipCode;
    /**
     * avatar_url and avatar_filename are independent keys. Setting one leaves the other null and
     * therefore omitted.
     */
    @SerializedName("avatar_url")
    @Expose
    private String avatarUrl;
    @SerializedName("avatar_filename")
    @Expose
    private String avatarFilename;
    @SerializedName("cover_image_url")
    @Expose
    private String coverImageUrl;
    /**
     * verification_code is sent only when setVerificationCode has been called with a non-null
     * value.
     */
    @SerializedName("verification_code")
    @Expose
    private String verificationCode;
    /**
     * The field is named interest but serializes under interests. The list reference given to
     * setInterest is stored as is, not copied.
     */
    @SerializedName("interests")
    @Expose
    private List<String> interest = null;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setAvatarFilename(String avatarFilename) {
        this.avatarFilename = avatarFilename;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public void setInterest(List<String> interest) {
        this.interest = interest;
    }
}
