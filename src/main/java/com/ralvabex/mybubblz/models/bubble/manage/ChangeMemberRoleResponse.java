/*
 * Response for changing a member's role, read from JSON that holds a data object and an errors
 * list. getData skips the Data wrapper and hands back the inner status object directly.
 */
package com.ralvabex.mybubblz.models.bubble.manage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChangeMemberRoleResponse {

    @SerializedName("data")
    @Expose
    private Data data;

    @SerializedName("errors")
    @Expose
    private List<com.ralvabex.mybubblz.models.Error> errors = null;

    /**
     * Returns null both when data is absent and when data holds no inner object, so callers check
     * for null before calling getStatus.
     */
    public ChangeMemberRole getData() {
        return data == null ? null : data.getChangeMemberRole();
    }

    public List<com.ralvabex.mybubblz.models.Error> getErrors() {
        return errors;
    }

    public class ChangeMemberRole {

        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }
    }

    public class Data {

        /**
         * Filled from the key named in the annotation; the Java field name plays no part in
         * matching the JSON.
         */
        @SerializedName("kickMemberFromBubble")
        @Expose
        private ChangeMemberRole changeMemberRole = null;

        public ChangeMemberRole getChangeMemberRole() {
            return changeMemberRole;
        }
    }
}
