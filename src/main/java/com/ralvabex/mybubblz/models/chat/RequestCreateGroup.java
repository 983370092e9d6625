package com.ralvabex.mybubblz.models.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Model class used for generating the create group request
 */
public class RequestCreateGroup {
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("avatar")
    @Expose
    private String avatar;
    @SerializedName("members")
    @Expose
    private ArrayList<Integer> members;
    @SerializedName("bubbles")
    @Expose
    private ArrayList<Integer> bubbles;

    /**
     * Set the group's name
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the group's avatar
     * @param avatar avatar
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Sets the group members
     * @param members members, must be id array
     */
    public void setMembers(ArrayList<Integer> members) {
        this.members = members;
    }

    /**
     * Add bubbles to the group
     * @param bubbles bubbles, must be id array
     */
    public void setBubbles(ArrayList<Integer> bubbles) {
        this.bubbles = bubbles;
    }

}
