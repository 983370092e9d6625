package com.ralvabex.mybubblz.aws;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * AWS settings used throughout the application, plus the shared list of YouTube players
 */
public class Constants {

    public static List<YouTubePlayer> players = new ArrayList<>();

    public static final String BUCKET_REGION = "us-east-1";
    public static final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";
    public static final String COGNITO_POOL_REGION = "us-east-1";
    public static final String BUCKET_NAME = "example-video-bucket";

}
