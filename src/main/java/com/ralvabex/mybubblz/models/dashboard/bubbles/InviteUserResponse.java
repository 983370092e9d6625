/*
 * Maps a reply shaped data.bubbleInvitableUsers.edges, plus an optional errors list, onto nested
 * objects with Gson. Each entry is an Edge wrapping a User, reached through getData(),
 * getInvitableUsers() and getEdges().
 */
package com.ralvabex.mybubblz.models.dashboard.bubbles;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;

import java.util.List;

public class InviteUserResponse {

    @SerializedName("data")
    @Expose
    private Data data;
    @SerializedName("errors")
    @Expose
    private List<com.ralvabex.mybubblz.models.Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<com.ralvabex.mybubblz.models.Error> getErrors() {
        return errors;
    }

    public class Data {

        @SerializedName("bubbleInvitableUsers")
        @Expose
        private BubbleInvitableUsers invitableUsers = null;

        public BubbleInvitableUsers getInvitableUsers() {
            return invitableUsers;
        }

    }

    public class BubbleInvitableUsers {

        @SerializedName("edges")
        @Expose
        private List<Edge<User>> edges = null;

        public List<Edge<User>> getEdges() {
            return edges;
        }
    }

}
