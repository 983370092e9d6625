/*
 * Stand-in for Toro's ToroPlayer (im.ene.toro), which no registry here serves.
 * The app reads getMediaId/getCurrentPosition/getDuration/getPlayOrder/isPlaying from
 * BaseAdapter.getPlayer(); wantsToPlay/start/pause/release are what Toro drives.
 */
package im.ene.toro;

public interface ToroPlayer {

    /** Key under which BaseAdapter keeps this player's PlaybackState; may be null. */
    String getMediaId();

    /** Playback position in ms (last known one once the player is released). */
    long getCurrentPosition();

    /** Duration in ms, or -1 when unknown. */
    long getDuration();

    /** Adapter position of this player. */
    int getPlayOrder();

    boolean isPlaying();

    /** True when this player has something to play and is visible enough to play it. */
    boolean wantsToPlay();

    /** Prepares the player if needed and starts/resumes playback. */
    void start();

    void pause();

    /** Frees the underlying ExoPlayer, saving the position first. */
    void release();
}
