package com.ralvabex.mybubblz.utils.video;

// What YouTubeDataEndpoint learns about a video
public class VideoInfo {
    private final String videoTitle;

    public VideoInfo(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public String getVideoTitle() {
        return videoTitle;
    }
}
