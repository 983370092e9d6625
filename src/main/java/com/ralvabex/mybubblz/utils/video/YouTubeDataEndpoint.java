package com.ralvabex.mybubblz.utils.video;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import io.reactivex.Single;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

// Asks YouTube's oEmbed endpoint about a video
public class YouTubeDataEndpoint {

    private static final String OEMBED_URL = "https://www.youtube.com/oembed";
    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";

    // Made on the first request, so a failure to make it reaches the subscriber as an error
    private static OkHttpClient client;

    private YouTubeDataEndpoint() {
    }

    /**
     * Fetches the title of a video. Nothing happens until it is subscribed to; the request runs on the
     * subscribing thread.
     *
     * @param videoId a YouTube video id, or a link to the video.
     * @return the video's info, or an error when the video can't be found or YouTube can't be reached.
     */
    public static Single<VideoInfo> getVideoInfoFromYouTubeDataAPIs(final String videoId) {
        return Single.fromCallable(() -> {
            if (videoId == null || videoId.trim().isEmpty()) {
                throw new IllegalArgumentException("No video id");
            }
            String videoUrl = videoId.trim().contains("/") ? videoId.trim() : WATCH_URL + videoId.trim();
            HttpUrl url = HttpUrl.get(OEMBED_URL).newBuilder()
                    .addQueryParameter("url", videoUrl)
                    .addQueryParameter("format", "json")
                    .build();
            Request request = new Request.Builder().url(url).get().build();
            try (Response response = getClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("oEmbed answered " + response.code() + " for " + videoUrl);
                }
                JsonElement json = new JsonParser().parse(body.string());
                if (!json.isJsonObject()) {
                    throw new IOException("Unexpected oEmbed answer for " + videoUrl);
                }
                JsonObject info = json.getAsJsonObject();
                if (!info.has("title") || info.get("title").isJsonNull()) {
                    throw new IOException("No title for " + videoUrl);
                }
                return new VideoInfo(info.get("title").getAsString());
            }
        });
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
