/*
 * Stand-in for Toro's ExoPlayerHelper (im.ene.toro.exoplayer2), which no registry here serves:
 * builds progressive MediaSources and runs one ExoPlayer 2.14 SimpleExoPlayer on an
 * ExoPlayerView (prepare, play, pause, release, position/duration), reporting to PlayerCallback.
 */
package im.ene.toro.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

/**
 * Wraps at most one SimpleExoPlayer at a time. prepare releases any earlier player and builds a
 * new one on the view's TextureView, starting at the given position, with a negative value treated
 * as 0. play and pause only flip playWhenReady. pause and release record the position and
 * duration, so both getters still answer once the player is gone, and an unset duration reads as
 * -1. State changes and errors go to this helper's callback and also to the view's callback when
 * that is a different object. An error that neither callback handles is logged.
 */
public class ExoPlayerHelper {

    /** A MediaSource for uri read through dataSourceFactory (a default one when null). */
    public static MediaSource buildMediaSource(Context context, Uri uri, DataSource.Factory dataSourceFactory,
                                               Handler handler, MediaSourceEventListener listener) {
        DataSource.Factory factory = dataSourceFactory != null ? dataSourceFactory
                : new DefaultDataSourceFactory(context, Util.getUserAgent(context, "Toro"));
        MediaSource source = new ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(uri));
        if (handler != null && listener != null) {
            source.addEventListener(handler, listener);
        }
        return source;
    }

    private final ExoPlayerView playerView;
    private SimpleExoPlayer player;
    private PlayerCallback playerCallback;
    private float volume;
    private long lastPosition;
    private long lastDuration = -1;

    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            notifyState();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            notifyState();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            notifyError(error);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            playerView.fitVideo(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
        }
    };

    /** Binds to playerView; a helper previously bound to that view is released. */
    public ExoPlayerHelper(ExoPlayerView playerView) {
        this.playerView = playerView;
        this.volume = playerView.getVolume();
        playerView.attachHelper(this);
    }

    public void setPlayerCallback(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    /** Creates the player for source, starting at startPositionMs; call play() to start. */
    public void prepare(MediaSource source, long startPositionMs) {
        releasePlayer();
        playerView.attachHelper(this);
        player = new SimpleExoPlayer.Builder(playerView.getContext()).build();
        player.addListener(listener);
        player.setVolume(volume);
        player.setVideoTextureView(playerView.getTextureView());
        player.setMediaSource(source, Math.max(0, startPositionMs));
        player.prepare();
    }

    public void play() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
            remember();
        }
    }

    public void release() {
        releasePlayer();
        playerView.detachHelper(this);
    }

    public boolean isPlaying() {
        if (player == null || !player.getPlayWhenReady()) {
            return false;
        }
        int state = player.getPlaybackState();
        return state == Player.STATE_READY || state == Player.STATE_BUFFERING;
    }

    public long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : lastPosition;
    }

    public long getDuration() {
        if (player == null) {
            return lastDuration;
        }
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? -1 : duration;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume);
        }
    }

    private void remember() {
        lastPosition = getCurrentPosition();
        lastDuration = getDuration();
    }

    private void releasePlayer() {
        if (player != null) {
            remember();
            player.removeListener(listener);
            player.release();
            player = null;
        }
    }

    private void notifyState() {
        if (player == null) {
            return;
        }
        boolean playWhenReady = player.getPlayWhenReady();
        int state = player.getPlaybackState();
        PlayerCallback viewCallback = playerView.getPlayerCallback();
        if (playerCallback != null) {
            playerCallback.onPlayerStateChanged(playWhenReady, state);
        }
        if (viewCallback != null && viewCallback != playerCallback) {
            viewCallback.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void notifyError(Exception error) {
        boolean handled = false;
        PlayerCallback viewCallback = playerView.getPlayerCallback();
        if (playerCallback != null) {
            handled = playerCallback.onPlayerError(error);
        }
        if (viewCallback != null && viewCallback != playerCallback) {
            handled |= viewCallback.onPlayerError(error);
        }
        if (!handled) {
            android.util.Log.w("ExoPlayerHelper", "Playback error", error);
        }
    }
}
