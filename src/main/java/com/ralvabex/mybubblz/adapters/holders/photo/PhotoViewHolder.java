/*
 * Shows one Medium full size: either a video played through ExoPlayer under toro's playback
 * control, or an image loaded into a zoomable PhotoView. onBind stores the medium, decides which
 * of the two layouts to show, and for a playable video builds the MediaSource. toro then reads
 * that source through getMediaSource. The playback callbacks run only when the medium has video
 * links. They reveal the video layer when playback starts and show an error line when it fails.
 * Any tap on the item or the image posts an EventVisibilityBar on the default EventBus.
 */
package com.ralvabex.mybubblz.adapters.holders.photo;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.AnimateGifMode;
import com.ralvabex.mybubblz.Application;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.event.EventVisibilityBar;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.utils.video.VideoUtil;
import com.squareup.picasso.Picasso;

import im.ene.toro.exoplayer2.ExoPlayerHelper;
import im.ene.toro.exoplayer2.ExoPlayerView;
import im.ene.toro.extended.ExtPlayerViewHolder;
import im.ene.toro.extended.ExtToroPlayer;

import org.greenrobot.eventbus.EventBus;

public class PhotoViewHolder extends ExtPlayerViewHolder implements View.OnClickListener {
    private final String TAG = PhotoViewHolder.class.getSimpleName();

    public final RelativeLayout videoRelative;
    public final ProgressBar loadProgressBar;
    public final ImageView thumbnail;
    public final ExoPlayerView video;
    public final PhotoView imageView;
    public final TextView info;

    public final View itemView;
    public final View playingVideo;

    private Context context;

    /**
     * Built in onBind and returned to toro from getMediaSource. It stays null for images and for
     * videos that are still being recoded.
     */
    private MediaSource mediaSource;
    /**
     * Kept across binds. If a later bound object is not a Medium, the previous medium is rendered
     * again.
     */
    private Medium medium;
    /**
     * Starts as the first video link and is replaced by the proxy URL when the link is not a local
     * path.
     */
    private String playingLink;

    public PhotoViewHolder(View view) {
        super(view);

        itemView = view;
        context = itemView.getContext();

        itemView.setOnClickListener(this);

        videoRelative = itemView.findViewById(R.id.videoRelative);
        imageView = itemView.findViewById(R.id.image);
        imageView.setOnClickListener(this);

        loadProgressBar = itemView.findViewById(R.id.loadMedia);
        playingVideo = itemView.findViewById(R.id.playingVideo);
        video = playingVideo.findViewById(R.id.video);
        thumbnail = playingVideo.findViewById(R.id.thumbnail);
        info = playingVideo.findViewById(R.id.info);

        // The thumbnail, status text and video layer start hidden. onPlaybackStarted makes the
        // video layer visible once playback begins.
        thumbnail.setVisibility(View.GONE);
        info.setVisibility(View.INVISIBLE);
        playingVideo.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        EventBus.getDefault().post(new EventVisibilityBar());
    }

    /**
     * Looks up the same playingVideo and video ids as the constructor, so toro drives the view
     * that is already stored in the video field.
     */
    @Override protected ExoPlayerView findVideoView(View itemView) {
        View contentView = itemView.findViewById(R.id.playingVideo);
        ExoPlayerView exoPlayerView = contentView.findViewById(R.id.video);

        Log.d(TAG, "findVideoView " + (exoPlayerView != null));
        return exoPlayerView;
    }

    @Override protected MediaSource getMediaSource() {
        Log.d(TAG, "getMediaSource " + (mediaSource != null));
        return mediaSource;
    }

    @Override protected void onBind(RecyclerView.Adapter adapter, Object object) {
        if (object instanceof Medium) {
            medium = (Medium) object;
        }

        // There are three cases. A video with no recoding job is prepared for playback. A video
        // with a recoding job only shows the progress bar. A medium without video links is shown
        // as an image.
        if (medium != null) {
            if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
                // Only a medium with no recoding job id gets a media source, so a video still
                // being recoded never plays from this holder.
                if (medium.getRecodingJobId() == null) {
                    imageView.setVisibility(View.GONE);
                    loadProgressBar.setVisibility(View.VISIBLE);

                    Log.d("LINK_CREATER", medium.getVideoLinks().get(0));
                    playingLink = medium.getVideoLinks().get(0);
                    // Links that are not local paths are played through the caching proxy
                    if (!medium.getVideoLinks().get(0).substring(0, 1).equals("/")) {
                        String url = Application.getProxy(context).getProxyUrl(medium.getVideoLinks().get(0));
                        Log.d("LINK_CREATER", url);
                        Log.d("LINK_CREATER", medium.getVideoLinks().get(0));
                        playingLink = url;
                    }

                    Uri uri = Uri.parse(playingLink);
                    DataSource.Factory factory = new DefaultDataSourceFactory(itemView.getContext(),
                            Util.getUserAgent(itemView.getContext(), "PhotoShare"));

                    // The data source is created with the item view's context and a user agent
                    // built from it. The handler is the item view's own handler.
                    mediaSource = ExoPlayerHelper.buildMediaSource(itemView.getContext(), uri, factory, itemView.getHandler(), null);

                } else {
                    loadProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                imageView.setVisibility(View.VISIBLE);
                playingVideo.setVisibility(View.GONE);
                videoRelative.setVisibility(View.GONE);
                loadProgressBar.setVisibility(View.VISIBLE);
                // Ion loads the picture and animates it if it is a GIF. The callback hides the
                // progress bar when the request finishes, whether it succeeded or failed.
                Ion.with(imageView)
                        .animateGif(AnimateGifMode.ANIMATE)
                        .load(medium.getPictureUrl() + "")
                        .setCallback(new FutureCallback<ImageView>() {
                            @Override
                            public void onCompleted(Exception e, ImageView result) {
                                loadProgressBar.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    @Override
    public String getMediaId() {
        // Returns an id only when a video would actually be prepared by onBind, meaning there are
        // links and no recoding job. Images and recoding videos get null.
        if (medium != null) {
            if (medium.getRecodingJobId() == null) {
                if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
                    // The id is derived from the first link together with the current adapter
                    // position, so the same link at two positions gives two ids.
                    return VideoUtil.genVideoId(medium.getVideoLinks().get(0), getAdapterPosition());
                }
            }
        }

        return null;
    }


    @Override public void onVideoPreparing() {
        super.onVideoPreparing();

        Log.d(TAG, "onVideoPreparing()");
        info.setText("Preparing");
    }

    @Override public void onVideoPrepared() {
        super.onVideoPrepared();

        Log.d(TAG, "onVideoPrepared()");
        info.setText("Prepared");
    }

    /**
     * For video media, the thumbnail is loaded with Picasso, scaled to fit inside the view, and
     * the status text is set. Image media is left unchanged here.
     */
    @Override public void onViewHolderBound() {
        super.onViewHolderBound();
        if (medium != null) {
            if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
                Picasso.with(itemView.getContext())
                        .load(medium.getThumbUrl())
                        .fit()
                        .centerInside()
                        .into(thumbnail);

                info.setText("Bound");
            }
        }

    }

    /**
     * The parent callback runs only for video media, after the progress bar is hidden and the
     * video layers are shown.
     */
    @Override public void onPlaybackStarted() {
        Log.d(TAG, "onPlaybackStarted()");
        if (medium != null) {
            if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
                loadProgressBar.setVisibility(View.GONE);
                videoRelative.setVisibility(View.VISIBLE);
                playingVideo.setVisibility(View.VISIBLE);
                super.onPlaybackStarted();
            }
        }
    }

    /**
     * Image media never forwards pause to the parent.
     */
    @Override public void onPlaybackPaused() {
        if (medium != null) {
            if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
                super.onPlaybackPaused();
            }
        }
    }

    /**
     * Completion is forwarded only for video media.
     */
    @Override public void onPlaybackCompleted() {
        Log.d(TAG, "onPlaybackCompleted()");
        if (medium != null) {
            if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
                super.onPlaybackCompleted();
            }
        }
    }

    /**
     * The stack trace is printed for every error. Only video media shows the status line, with the
     * media id, and hides the progress bar. The parent's result is always returned.
     */
    @Override public boolean onPlaybackError(Exception e) {
        Log.d(TAG, "onPlaybackError()");
        e.printStackTrace();
        if (medium != null) {
            if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
                info.setVisibility(View.VISIBLE);
                loadProgressBar.setVisibility(View.INVISIBLE);
                info.setText("Error" + ": videoId = " + getMediaId());
            }
        }
        return super.onPlaybackError(e);
    }

    @Override public ExtToroPlayer.Target getNextTarget() {
        // Stay on this player instead of moving on to the next video
        return ExtToroPlayer.Target.THIS_PLAYER;
    }

}
