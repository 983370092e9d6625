/*
 * Stand-in for Toro's ExtPlayerViewHolder (im.ene.toro.extended), which no registry here serves:
 * a ToroAdapter.ViewHolder that plays the subclass's MediaSource in the subclass's ExoPlayerView
 * through an ExoPlayerHelper when Toro starts it, resumes from / saves to the BaseAdapter's
 * PlaybackStates, and reports to the onVideo.../onPlayback... hooks the subclasses override.
 */
package im.ene.toro.extended;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;

import im.ene.toro.BaseAdapter;
import im.ene.toro.PlaybackState;
import im.ene.toro.ToroAdapter;
import im.ene.toro.exoplayer2.ExoPlayerHelper;
import im.ene.toro.exoplayer2.ExoPlayerView;
import im.ene.toro.exoplayer2.PlayerCallback;

/**
 * start() creates the helper lazily and resumes from the position the BaseAdapter saved under
 * getMediaId(). release() drops the helper after saving its position, unless playback ended or
 * failed. The callback raises each hook once per change. onVideoPrepared fires at the first READY,
 * onPlaybackStarted when the player is READY and playing, and onPlaybackPaused when playWhenReady
 * drops. At ENDED the holder pauses, saves position 0 and calls onPlaybackCompleted. An error
 * marks the holder stopped and later releases that helper on the main thread. start() then does
 * nothing until bind, attach or detach clears the flag. wantsToPlay needs half the video's area on
 * screen: with a 100×100 view and 60×90 visible, 2×5400 = 10800 ≥ 10000.
 */
public abstract class ExtPlayerViewHolder extends ToroAdapter.ViewHolder implements ExtToroPlayer {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private RecyclerView.Adapter boundAdapter;
    private ExoPlayerView playerView;
    private ExoPlayerHelper helper;
    private boolean prepared;
    private boolean started;
    private boolean stopped;   // completed or failed: stay put until rebound or re-attached
    private long lastPosition;
    private long lastDuration = -1;

    private final PlayerCallback callback = new PlayerCallback() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_READY && !prepared) {
                prepared = true;
                onVideoPrepared();
            }
            if (playbackState == Player.STATE_ENDED) {
                if (!stopped && helper != null) {
                    stopped = true;
                    started = false;
                    helper.pause();
                    lastDuration = helper.getDuration();
                    lastPosition = 0;
                    saveState(0, lastDuration);
                    onPlaybackCompleted();
                }
            } else if (playWhenReady && playbackState == Player.STATE_READY && !started) {
                started = true;
                onPlaybackStarted();
            } else if (!playWhenReady && started) {
                started = false;
                onPlaybackPaused();
            }
        }

        @Override
        public boolean onPlayerError(Exception error) {
            stopped = true;
            final ExoPlayerHelper failed = helper;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (helper == failed) {
                        release();
                    }
                }
            });
            return onPlaybackError(error);
        }
    };

    public ExtPlayerViewHolder(View itemView) {
        super(itemView);
    }

    /** The ExoPlayerView inside itemView that shows this row's video. */
    protected abstract ExoPlayerView findVideoView(View itemView);

    /** This row's video, or null when it has none (yet). */
    protected abstract MediaSource getMediaSource();

    protected abstract void onBind(RecyclerView.Adapter adapter, Object item);

    @Override
    public void bind(RecyclerView.Adapter adapter, Object item) {
        release();
        stopped = false;
        lastPosition = 0;
        lastDuration = -1;
        boundAdapter = adapter;
        onBind(adapter, item);
        onViewHolderBound();
    }

    @Override
    public void onAttachedToWindow() {
        stopped = false;
    }

    @Override
    public void onDetachedFromWindow() {
        release();
        stopped = false;
    }

    // Hooks for subclasses.

    public void onViewHolderBound() {
    }

    public void onVideoPreparing() {
    }

    public void onVideoPrepared() {
    }

    public void onPlaybackStarted() {
    }

    public void onPlaybackPaused() {
    }

    public void onPlaybackCompleted() {
    }

    /** Returns true when the error has been handled; the player is released either way. */
    public boolean onPlaybackError(Exception error) {
        android.util.Log.w("ExtPlayerViewHolder", "Playback error for " + getMediaId(), error);
        return false;
    }

    @Override
    public Target getNextTarget() {
        return Target.THIS_PLAYER;
    }

    // ToroPlayer

    @Override
    public int getPlayOrder() {
        return getAdapterPosition();
    }

    @Override
    public boolean isPlaying() {
        return helper != null && helper.isPlaying();
    }

    @Override
    public long getCurrentPosition() {
        return helper != null ? helper.getCurrentPosition() : lastPosition;
    }

    @Override
    public long getDuration() {
        return helper != null ? helper.getDuration() : lastDuration;
    }

    @Override
    public boolean wantsToPlay() {
        ExoPlayerView view = videoView();
        if (view == null || getMediaSource() == null || !itemView.isShown()) {
            return false;
        }
        // At least half of the video (or of the row, before the video is laid out) on screen.
        View target = view.getWidth() > 0 && view.getHeight() > 0 ? view : itemView;
        Rect visible = new Rect();
        if (!target.getGlobalVisibleRect(visible)) {
            return false;
        }
        long total = (long) target.getWidth() * target.getHeight();
        return total > 0 && 2L * visible.width() * visible.height() >= total;
    }

    @Override
    public void start() {
        if (stopped) {
            return;
        }
        if (helper == null) {
            ExoPlayerView view = videoView();
            MediaSource source = getMediaSource();
            if (view == null || source == null) {
                return;
            }
            helper = new ExoPlayerHelper(view);
            helper.setPlayerCallback(callback);
            prepared = false;
            started = false;
            onVideoPreparing();
            helper.prepare(source, savedPosition());
        }
        helper.play();
    }

    @Override
    public void pause() {
        if (helper != null) {
            helper.pause();
            saveState(helper.getCurrentPosition(), helper.getDuration());
        }
    }

    @Override
    public void release() {
        if (helper == null) {
            return;
        }
        ExoPlayerHelper old = helper;
        helper = null;
        if (!stopped) {
            lastPosition = old.getCurrentPosition();
            lastDuration = old.getDuration();
            saveState(lastPosition, lastDuration);
        }
        old.release();
        prepared = false;
        if (started) {
            started = false;
            onPlaybackPaused();
        }
    }

    private ExoPlayerView videoView() {
        if (playerView == null) {
            playerView = findVideoView(itemView);
        }
        return playerView;
    }

    private long savedPosition() {
        if (boundAdapter instanceof BaseAdapter) {
            PlaybackState state = ((BaseAdapter) boundAdapter).getPlaybackState(getMediaId());
            if (state != null) {
                return state.getPosition();
            }
        }
        return 0;
    }

    private void saveState(long position, long duration) {
        String mediaId = getMediaId();
        if (mediaId != null && boundAdapter instanceof BaseAdapter) {
            ((BaseAdapter) boundAdapter).savePlaybackState(mediaId, position, duration);
        }
    }
}
