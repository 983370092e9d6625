package com.ralvabex.mybubblz.utils.video;

public class VideoUtil {

    private VideoUtil() {
    }

    /**
     * Id of a video in a list, the key its playback state is saved under: the same link at another
     * position of the list is another video.
     *
     * @param videoUrl      the video's link.
     * @param playbackOrder the position of its item in the list.
     * @return "link:position".
     */
    public static String genVideoId(String videoUrl, int playbackOrder) {
        return videoUrl + ":" + playbackOrder;
    }
}
