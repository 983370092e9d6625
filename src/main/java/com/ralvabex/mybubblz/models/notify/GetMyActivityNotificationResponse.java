/*
 * Maps a reply listing the user's action notifications: "data" holds "myActionNotifications",
 * whose "edges" wrap each Notification and whose "unread_notifications_count" is a separate count.
 * Callers reach both through getData().getAction().
 */
package com.ralvabex.mybubblz.models.notify;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.Notification;

import java.util.List;

public class GetMyActivityNotificationResponse {

    @SerializedName("data")
    @Expose
    private Data data;
    @SerializedName("errors")
    @Expose
    private List<Error> errors = null;

    public Data getData() {
        return data;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public class Data {

        /**
         * Only the annotation sets the JSON key, so renaming the field or its getter leaves the
         * mapping unchanged.
         */
        @SerializedName("myActionNotifications")
        @Expose
        private MyActionNotifications action;

        public MyActionNotifications getAction() {
            return action;
        }

    }

    public class MyActionNotifications {

        @SerializedName("edges")
        @Expose
        private List<Edge<Notification>> edges = null;
        /**
         * Read as sent, not counted from edges; if the key is absent it stays 0.
         */
        @SerializedName("unread_notifications_count")
        @Expose
        private int unreadNotificationsCount;

        public List<Edge<Notification>> getEdges() {
            return edges;
        }
        public int getUnreadNotificationsCount() {
            return unreadNotificationsCount;
        }


    }
}
