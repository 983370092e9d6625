/*
 * Holds an id, an Activity edge and a Bubbles edge read from JSON, plus two strings that live only
 * in memory and are filled through setters.
 */
package com.ralvabex.mybubblz.models.home;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;

public class HomeModel {
    @SerializedName("id")
    @Expose
    private int id;
    /**
     * Either edge stays null if its key is missing from the JSON.
     */
    @SerializedName("activity")
    @Expose
    private Edge<Activity> activity;
    @SerializedName("bubble")
    @Expose
    private Edge<Bubbles> bubble;
    /**
     * Transient, so Gson neither writes nor reads it; it stays null after parsing until
     * setGroupTitle is called.
     */
    transient private String groupTitle;
    /**
     * Also transient, and likewise null after parsing until setShowMore runs.
     */
    transient private String showMore;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Edge<Activity> getActivity() {
        return activity;
    }

    public void setActivity(Edge<Activity> activity) {
        this.activity = activity;
    }

    public Edge<Bubbles> getBubble() {
        return bubble;
    }

    public void setBubble(Edge<Bubbles> bubble) {
        this.bubble = bubble;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getShowMore() {
        return showMore;
    }

    public void setShowMore(String showMore) {
        this.showMore = showMore;
    }
}
