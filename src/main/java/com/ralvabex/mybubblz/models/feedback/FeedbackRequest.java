/*
 * Carries a feedback submission as JSON under snake_case keys. Callers fill it only through
 * setters, since it has no getters, and Gson reads the private fields directly when it builds the
 * request body.
 */
package com.ralvabex.mybubblz.models.feedback;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeedbackRequest {
    @SerializedName("score")
    @Expose
    private int score;
    @SerializedName("content")
    @Expose
    private String content;
    /**
     * If it is never set, this serializes as false, so a caller must set it to report true.
     */
    @SerializedName("use_another_social")
    @Expose
    private boolean useAnotherSocial;
    @SerializedName("use_another_social_period")
    @Expose
    private String useAnotherSocialPeriod;

    public void setScore(int score) {
        this.score = score;
    }


    public void setContent(String content) {
        this.content = content;
    }



    public void setUseAnotherSocial(boolean useAnotherSocial) {
        this.useAnotherSocial = useAnotherSocial;
    }


    public void setUseAnotherSocialPeriod(String useAnotherSocialPeriod) {
        this.useAnotherSocialPeriod = useAnotherSocialPeriod;
    }
}
