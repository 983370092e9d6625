/*
 * Stand-in for Toro's ExoPlayerView (im.ene.toro.exoplayer2), which no registry here serves.
 * exoplayer-ui is not in this build, so this is a FrameLayout holding a TextureView that
 * ExoPlayerHelper uses as the video surface; the video is letterboxed to its aspect ratio.
 * It can also play on its own via setMediaSource (as CreateMultiImageView does).
 */
package im.ene.toro.exoplayer2;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.MediaSource;

public class ExoPlayerView extends FrameLayout {

    private final TextureView textureView;
    private ExoPlayerHelper helper;     // helper currently playing on this view
    private ExoPlayerHelper ownHelper;  // helper created by setMediaSource
    private PlayerCallback playerCallback;
    private float volume = 1f;
    private long resumePosition;
    private float videoAspectRatio;

    public ExoPlayerView(Context context) {
        this(context, null);
    }

    public ExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setPlayerCallback(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (helper != null) {
            helper.setVolume(volume);
        }
    }

    /** Position (ms) the next setMediaSource starts from. */
    public void setResumePosition(long positionMs) {
        this.resumePosition = positionMs;
    }

    /** Kept for the app's calls; there are no playback controls in this build (no exoplayer-ui). */
    public void setUseController(boolean useController) {
        // nothing to show or hide
    }

    /**
     * Prepares source on a player owned by this view and starts it when playWhenReady.
     * Declares ParserException because the app's caller handles it.
     */
    public void setMediaSource(MediaSource source, boolean playWhenReady) throws ParserException {
        ExoPlayerHelper created = new ExoPlayerHelper(this);
        ownHelper = created;
        created.prepare(source, resumePosition);
        resumePosition = 0;
        if (playWhenReady) {
            created.play();
        }
    }

    TextureView getTextureView() {
        return textureView;
    }

    PlayerCallback getPlayerCallback() {
        return playerCallback;
    }

    float getVolume() {
        return volume;
    }

    void attachHelper(ExoPlayerHelper newHelper) {
        ExoPlayerHelper old = helper;
        helper = newHelper;
        if (old != null && old != newHelper) {
            old.release();
        }
    }

    void detachHelper(ExoPlayerHelper oldHelper) {
        if (helper == oldHelper) {
            helper = null;
            videoAspectRatio = 0;
            applyTransform();
        }
        if (ownHelper == oldHelper) {
            ownHelper = null;
        }
    }

    void fitVideo(int width, int height, float pixelWidthHeightRatio) {
        videoAspectRatio = height == 0 ? 0 : width * pixelWidthHeightRatio / height;
        applyTransform();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyTransform();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (helper != null) {
            if (helper == ownHelper) {
                helper.release();
            } else {
                helper.pause();
            }
        }
        super.onDetachedFromWindow();
    }

    private void applyTransform() {
        int width = textureView.getWidth();
        int height = textureView.getHeight();
        if (videoAspectRatio <= 0 || width == 0 || height == 0) {
            textureView.setTransform(null);
            return;
        }
        float viewAspectRatio = (float) width / height;
        float scaleX = 1f;
        float scaleY = 1f;
        if (videoAspectRatio > viewAspectRatio) {
            scaleY = viewAspectRatio / videoAspectRatio;
        } else {
            scaleX = videoAspectRatio / viewAspectRatio;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, width / 2f, height / 2f);
        textureView.setTransform(matrix);
    }
}
