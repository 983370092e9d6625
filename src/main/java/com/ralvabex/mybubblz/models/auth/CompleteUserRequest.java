/*
 * Outgoing request body with a single detail key. The caller creates a Detail through an outer
 * instance (request.new Detail(), because Detail is an inner non-static class), fills it with
 * setters, and attaches it with setDetail. With Gson's default settings, fields left null are not
 * written, so a Detail with only setUsername called serializes as {"detail":{"username":...}}.
 */
package com.ralvabex.mybubblz.models.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CompleteUserRequest {

    /**
     * Stays null until setDetail is called. With default Gson settings, serializing before that
     * yields an empty object.
     */
    @Expose
    @SerializedName("detail")
    private Detail detail;

    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    /**
     * Has setters only, so once built its values can be read back only through the serialized
     * JSON.
     */
    public class Detail {
        @Expose
        @SerializedName("confirmation_token")
        private String confirmationToken;

        @Expose
        @SerializedName("username")
        private String username;

        @Expose
        @SerializedName("first_name")
        private String firstName;

        /**
         * avatar_filename and avatar are separate keys. Setting one does not fill the other, so a
         * caller that needs both must set both.
         */
        @Expose
        @SerializedName("avatar_filename")
        private String avatarFilename;

        @Expose
        @SerializedName("avatar")
        private String avatar;

        @Expose
        @SerializedName("gender")
        private String gender;

        /**
         * Birthday and gender are free strings; no format or allowed values are checked here.
         */
        @Expose
        @SerializedName("birthday")
        private String birthday;

        @Expose
        @SerializedName("language")
        private String language;

        @Expose
        @SerializedName("zip_code")
        private String zipCode;

        /**
         * Null until setInterests is called. The given list reference is stored directly, so
         * changing that list afterwards also changes what gets serialized.
         */
        @Expose
        @SerializedName("interests")
        private List<String> interests = null;

        public void setConfirmationToken(String confirmationToken) {
            this.confirmationToken = confirmationToken;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public void setAvatarFilename(String avatarFilename) {
            this.avatarFilename = avatarFilename;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public void setZipCode(String zipCode) {
            this.zipCode = zipCode;
        }

        public void setInterests(List<String> interests) {
            this.interests = interests;
        }
    }
}
