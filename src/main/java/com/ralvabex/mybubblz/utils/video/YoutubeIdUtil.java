package com.ralvabex.mybubblz.utils.video;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Finds YouTube links in a text: youtube.com/watch?v=ID, youtu.be/ID and youtube.com/embed/ID
public class YoutubeIdUtil {

    private static final Pattern YOUTUBE_LINK = Pattern.compile(
            "(?<![A-Za-z0-9.-])(?:https?://)?(?:www\\.|m\\.)?"
                    + "(?:youtube\\.com/(?:watch/?\\?(?:[^\\s#]*?&)?v=|embed/)|youtu\\.be/)"
                    + "([A-Za-z0-9_-]+)",
            Pattern.CASE_INSENSITIVE);

    private YoutubeIdUtil() {
    }

    /**
     * @param text a message, note or comment.
     * @return whether it holds a link to a YouTube video.
     */
    public static boolean isYoutubeLink(String text) {
        return text != null && YOUTUBE_LINK.matcher(text).find();
    }

    /**
     * @param text a message, note or comment.
     * @return the id of the first YouTube video linked in it, or null when there is none.
     */
    public static String getIdYoutubeVideoWithText(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = YOUTUBE_LINK.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
