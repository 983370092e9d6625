/*
 * Maps, through Gson field annotations, a response listing users near the caller: the top level
 * holds a data object and an errors list, data holds interesting_users, and that wraps a list of
 * edges each carrying a User. Getters return the parsed fields unchanged, so a key missing from
 * the JSON leaves its getter returning null.
 */
package com.ralvabex.mybubblz.models.peoplenear;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Error;
import com.ralvabex.mybubblz.models.User;

import java.util.List;

public class GetPeopleNearYouResponse {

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

        @SerializedName("interesting_users")
        @Expose
        private InterestingUsers interestingUsers;

        public InterestingUsers getInterestingUsers() {
            return interestingUsers;
        }

    }

    public class InterestingUsers {

        @SerializedName("edges")
        @Expose
        private List<Edge<User>> edges = null;

        public List<Edge<User>> getEdges() {
            return edges;
        }

    }


}
