/*
 * Gson mapping for the reply to hiding an announcement. The field data.hideAnnouncement.status
 * reports the result, and errors carries any failures returned beside it.
 */
package com.ralvabex.mybubblz.models.feed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Error;

import java.util.List;

public class HideAnnouncementResponse {
    public class HideAnnouncement {
        @SerializedName("status")
        @Expose
        private boolean status;

        public boolean getStatus() {
            return status;
        }
    }

    public class Data {
        @SerializedName("hideAnnouncement")
        @Expose
        private HideAnnouncement hideAnnouncement = null;

        public HideAnnouncement getHideAnnouncement() {
            return hideAnnouncement;
        }
    }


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
}
