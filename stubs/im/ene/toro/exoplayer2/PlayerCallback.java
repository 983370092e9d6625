/*
 * Stand-in for Toro's PlayerCallback (im.ene.toro.exoplayer2), which no registry here serves:
 * what ExoPlayerHelper reports to; playbackState is one of ExoPlayer's Player.STATE_* values.
 */
package im.ene.toro.exoplayer2;

public interface PlayerCallback {

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    /** Returns true when the error has been handled. */
    boolean onPlayerError(Exception error);
}
