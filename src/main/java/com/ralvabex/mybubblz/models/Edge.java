/*
 * Models one item of a paged list read by Gson: the "node" JSON object as a value of type T, plus
 * its "cursor" string. equals matches edges by node identity: Activity, Message and User nodes
 * count as equal when both are the same one of those types and their getId() values are equal
 * under ==. Any other node, null included, falls back to the node's own equals.
 */
package com.ralvabex.mybubblz.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Edge<T> {
    @Expose
    @SerializedName("cursor")
    private String cursor;
    @Expose
    @SerializedName("node")
    private T response;

    public T getResponse() {
        return response;
    }

    public String getCursor() {
        return cursor;
    }

    public void setResponse(T response) {
        this.response = response;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        // Each type branch can only set result to true. An Activity node against a Message node,
        // or against a non-Edge object, stays false.
        if (obj instanceof Edge) {
            if (response instanceof Activity) {
                if (((Edge) obj).getResponse() instanceof Activity) {
                    // Other fields are ignored here, so two Activity edges whose getId() both
                    // return 7 are equal even with different content or cursors.
                    if (((Activity) response).getId() == ((Activity) ((Edge) obj).getResponse()).getId()) {
                        result = true;
                    }
                }
            }
            if (response instanceof Message) {
                if (((Edge) obj).getResponse() instanceof Message) {
                    if (((Message) response).getId() == ((Message) ((Edge) obj).getResponse()).getId()) {
                        result = true;
                    }
                }
            }

            if (response instanceof User) {
                if (((Edge) obj).getResponse() instanceof User) {
                    if (((User) response).getId() == ((User) ((Edge) obj).getResponse()).getId()) {
                        result = true;
                    }
                }
            }

            if (!(response instanceof Activity) && !(response instanceof Message) && !(response instanceof User)) {
                // Two edges with null nodes are equal; a null node against a non-null node is not.
                result = response == null ? ((Edge) obj).getResponse() == null : response.equals(((Edge) obj).getResponse());
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return response.hashCode();
    }
}
