/*
 * Binds one feed entry that carries a medium (images, a playable video, or a video still being
 * recoded) into a recycler row and plays video through the toro/ExoPlayer holder base class.
 * onBind reads the entry, fills the header and footer, and picks one of three branches by the
 * medium's state. For a recoding job it polls the server every two seconds through
 * getVideoUploadingProgress until a terminal state. When the state is finished it swaps in the
 * returned medium, builds a media source and asks the adapter to rebind the row. The playback
 * callbacks fade the thumbnail over the video. cancelAllTimer stops the polling when the row goes
 * away.
 */
package com.ralvabex.mybubblz.adapters.holders;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.dashboard.FeedDetailFragment;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.ShortCount;
import com.ralvabex.mybubblz.utils.asymetric.CreateMultiImageView;
import com.ralvabex.mybubblz.utils.video.VideoUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.toro.Log;
import im.ene.toro.exoplayer2.ExoPlayerHelper;
import im.ene.toro.exoplayer2.ExoPlayerView;
import im.ene.toro.extended.ExtPlayerViewHolder;
import im.ene.toro.extended.ExtToroPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The stored user, the REST client and the fragment come from the constructor, and the medium,
 * activity and media source come from each onBind. The playback callbacks and getMediaId read
 * medium, so they rely on onBind having run first.
 */
public class CategoryUserFeedMediumHolder extends ExtPlayerViewHolder implements View.OnClickListener {
    public final TextView shareTitle;
    public final View includeTitle;
    public final View includeFooter;
    public final RelativeLayout relativeForUserData;
    public final RelativeLayout relativeContextMenu;
    public final CircleImageView originalAuthorAvatar;
    public final TextView usernameCreator;
    public final TextView feedsDescription;
    public final LinearLayout gridViewCustom;
    public final LinearLayout linearHideWhenShowSeekbar;
    public final LinearLayout seekBarRelative;
    public final ImageView ratingItem;
    public final TextView ratingItemCount;
    public final TextView visitItemCount;
    public final ImageView likeItem;
    public final TextView likeItemCount;
    public final ImageView commentItem;
    public final TextView commentItemCount;
    public final TextView confirmRating;
    public final DiscreteSeekBar ratingSeekBar;
    public final ProgressBar videoInProgress;
    public final View videoView;
    public final ExoPlayerView video;
    public final ImageView thumbnail;
    public final TextView info;
    /**
     * Created fresh on each bind that finds a recoding job. It is cancelled either by a terminal
     * progress state or by cancelAllTimer.
     */
    public Timer timerForProgress;
    private Medium medium;
    private Activity activity;
    private int position;
    public View itemView;
    private Context context;
    private User user;
    private RestInterface client;
    /**
     * Returned to the player base class through getMediaSource. It stays null for image-only
     * items.
     */
    private MediaSource mediaSource;
    private Fragment fragment;
    private CreateMultiImageView createMultiImageView;
    private String playingLinks;
    /**
     * Rebuilt on every bind as a one-element list that wraps the current medium, because
     * CreateMultiImageView takes a list of edges.
     */
    private ArrayList<Edge<Medium>> arrayMedium = new ArrayList<>();
    /**
     * Each poll reassigns this field, so it only ever holds the most recent request.
     */
    private Subscription getUploadProgressSubscription;

    /**
     * The context is later cast to android.app.Activity to reach the fragment manager and to start
     * activities, so it must be an Activity.
     */
    public CategoryUserFeedMediumHolder(View itemView, final Context context, Fragment fragment) {
        super(itemView);
        this.itemView = itemView;
        this.context = context;
        this.fragment = fragment;
        client = new RestClient().getApiService();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The logged-in user is deserialized from the "user" preference. Its username, access
        // token and client id are used by onBind and by the polling requests.
        user = new Gson().fromJson(preferences.getString("user", null), User.class);
        itemView.setOnClickListener(this);

        includeTitle = itemView.findViewById(R.id.feedTitle);
        includeFooter = itemView.findViewById(R.id.feedFooter);

        shareTitle = (TextView) includeTitle.findViewById(R.id.shareTitle);
        relativeForUserData = (RelativeLayout) includeTitle.findViewById(R.id.relativeForUserData);
        relativeContextMenu = (RelativeLayout) includeTitle.findViewById(R.id.relativeContextMenu);
        originalAuthorAvatar = (CircleImageView) includeTitle.findViewById(R.id.originalAuthorAvatar);
        usernameCreator = (TextView) includeTitle.findViewById(R.id.usernameCreator);
        feedsDescription = (TextView) includeTitle.findViewById(R.id.feedsDescription);

        gridViewCustom = (LinearLayout) itemView.findViewById(R.id.gridViewCustom);

        linearHideWhenShowSeekbar = (LinearLayout) includeFooter.findViewById(R.id.linearHideWhenShowSeekbar);
        seekBarRelative = (LinearLayout) includeFooter.findViewById(R.id.seekBarRelative);

        ratingItem = (ImageView) includeFooter.findViewById(R.id.ratingItem);
        ratingItemCount = (TextView) includeFooter.findViewById(R.id.ratingItemCount);
        visitItemCount = (TextView) includeFooter.findViewById(R.id.visitItemCount);
        likeItem = (ImageView) includeFooter.findViewById(R.id.likeItem);
        likeItemCount = (TextView) includeFooter.findViewById(R.id.likeItemCount);
        commentItem = (ImageView) includeFooter.findViewById(R.id.commentItem);
        commentItemCount = (TextView) includeFooter.findViewById(R.id.commentItemCount);
        confirmRating = (TextView) includeFooter.findViewById(R.id.confirmRatingButton);
        ratingSeekBar = (DiscreteSeekBar) includeFooter.findViewById(R.id.ratingSeekBar);

        videoInProgress = (ProgressBar) itemView.findViewById(R.id.videoInProgress);

        videoView = itemView.findViewById(R.id.playingVideo);
        video = (ExoPlayerView) videoView.findViewById(R.id.video);
        thumbnail = (ImageView) videoView.findViewById(R.id.thumbnail);
        info = (TextView) videoView.findViewById(R.id.info);

        itemView.setOnClickListener(this);
        commentItem.setOnClickListener(this);
    }

    /**
     * Taps on the row and on the comment icon both open the detail screen for the bound entry.
     */
    @Override
    public void onClick(View view) {
        try {
            startFeedDetail();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the bound activity as JSON together with the row position. It replaces the content
     * frame and adds the transaction to the back stack, so Back returns to the feed.
     */
    private void startFeedDetail() {
        Fragment fragment = new FeedDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("activity", new Gson().toJson(activity));
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        ((android.app.Activity) context).getFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, fragment, "FeedDetailID")
                .commit();
    }

    /**
     * Only the position is stored here. onBind sets the remaining state.
     */
    public void bindViews(Medium medium, Activity activity, int position) {
        this.position = position;
    }

    /**
     * The bubble is passed as JSON, and the result comes back to the hosting activity under
     * request code 1.
     */
    private void startBubbleActivity(Bubbles bubbles) {
        Intent bubbleActivity = new Intent(context, BubbleActivity.class);
        bubbleActivity.putExtra("bubble", new Gson().toJson(bubbles));
        ((android.app.Activity) context).startActivityForResult(bubbleActivity, 1);
    }

    /**
     * Only a rounded rating from -10 to -1 gets the red icon, so -3 turns red and both 0 and 4 get
     * the normal one. onBind handles zero before this method is called.
     */
    private void setCorrectRatingIcon(int count, ImageView imageView) {
        if (count >= -10 && count <= -1) {
            imageView.setImageResource(R.drawable.seek_bar_rating_red);
        } else {
            imageView.setImageResource(R.drawable.have_rating);
        }
    }

    private CharSequence ifFeedHaveBubble(final Bubbles bubble, String username, String timeCreated) {
        // The whole formatted bubble label becomes one clickable span that opens the bubble. The
        // underline is removed so the label does not look like a plain link.
        SpannableStringBuilder originalAuthorString = new SpannableStringBuilder(Html.fromHtml(String.format(context.getString(R.string.dashboard_item_click_bubble), bubble.getName())));
        originalAuthorString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startBubbleActivity(bubble);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 0, originalAuthorString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The relative time has minute resolution. When the timestamp cannot be parsed, the value
        // 0 is measured against the epoch.
        CharSequence timeSpanString = DateUtils.getRelativeTimeSpanString(convertTimeToUnix(timeCreated), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        // The username argument already ends with " in ", so the result reads name, " in ", "
        // bubble ", the bubble link, " - ", and then the relative time.
        return TextUtils.concat(username, " bubble ", originalAuthorString, " - ", timeSpanString);
    }

    // Parses a UTC timestamp; returns 0 when it cannot be parsed
    private long convertTimeToUnix(String timeCreated) {
        // The timestamp format is fixed and is parsed as UTC, so the device's time zone only
        // affects how the relative time is displayed.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long unixTime = 0;
        if (timeCreated == null)
            return unixTime;
        try {
            Date date = simpleDateFormat.parse(timeCreated);
            unixTime = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return unixTime;
    }

    private String ifFeedWithoutBubble(String timeCreated, String userFriendlyName) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(userFriendlyName);
        // An empty name gets a single space instead of " - ", so the text never starts with a bare
        // dash. A non-empty name gives "name - 5 minutes ago".
        if (userFriendlyName.isEmpty())
            stringBuilder.append(" ");
        else
            stringBuilder.append(" - ");
        CharSequence timeSpanString = DateUtils.getRelativeTimeSpanString(convertTimeToUnix(timeCreated), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        return stringBuilder.append(timeSpanString).toString();
    }

    @Override
    protected ExoPlayerView findVideoView(View v) {
        // The base class locates the player view inside the playingVideo container.
        return (ExoPlayerView) v.findViewById(R.id.playingVideo).findViewById(R.id.video);
    }

    @Override
    protected MediaSource getMediaSource() {
        return mediaSource;
    }


    @Override
    protected void onBind(final RecyclerView.Adapter adapter, Object object) {
        // When object is not an Activity, the activity from the previous bind stays in place and
        // its medium is reused.
        if (object instanceof Activity) {
            this.activity = (Activity) object;
        }
        medium = activity.getMedium();

        final Edge<Medium> mediaEdge = new Edge<>();
        mediaEdge.setResponse(medium);
        arrayMedium.clear();
        arrayMedium.add(mediaEdge);

        if (activity.getShared()) {
            shareTitle.setVisibility(View.VISIBLE);
        } else {
            shareTitle.setVisibility(View.GONE);
        }

        User showUser = null;
        // The original author is shown in preference to the sharer. When neither is present, the
        // else branch shows the default avatar and "deleted".
        if (activity.getOriginalAuthor() != null) {
            showUser = activity.getOriginalAuthor();
        } else if (activity.getAuthor() != null) {
            showUser = activity.getAuthor();
        }

        if (showUser != null) {
            // Appending "" turns a null avatar URL into a string. Any load error falls back to the
            // default avatar.
            Picasso.with(context).load(showUser.getAvatarUrl() + "").into(originalAuthorAvatar, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
                }
            });
            // When the signed-in user is the author, "You" takes the place of the first name.
            String formatStyle = user.getUsername().equals(showUser.getUsername()) ?
                    String.format(context.getString(R.string.dashboard_creator_style), "You", showUser.getUsername()) :
                    String.format(context.getString(R.string.dashboard_creator_style), showUser.getFirstName(), showUser.getUsername());
            usernameCreator.setText(Html.fromHtml(formatStyle));
        } else {
            originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
            usernameCreator.setText("deleted");
        }

        // The three branches are exclusive. A pending recoding job wins over existing video links,
        // and image-only items fall through to the last branch.
        if (medium.getRecodingJobId() != null && !medium.getRecodingJobId().isEmpty()) {
            timerForProgress = new Timer();
            videoInProgress.setVisibility(View.VISIBLE);
            final int mediumId = medium.getId();

            // Poll the recoding progress every two seconds on the main thread
            final Handler handler = new Handler();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                getVideoUploadingProgress(user.getAccessToken(),
                                        user.getClientId(),
                                        mediumId,
                                        medium.getRecodingJobId(),
                                        videoInProgress, adapter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };
            // A delay of 0 makes the first poll run right away, and after that one runs every 2000
            // ms.
            timerForProgress.schedule(timerTask, 0, 2000);
        } else if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
            videoInProgress.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);

            // Only the first video link is played. getMediaId keys the player on the same link.
            playingLinks = medium.getVideoLinks().get(0);

            mediaSource = ExoPlayerHelper.buildMediaSource(itemView.getContext(), Uri.parse(playingLinks),
                    new DefaultDataSourceFactory(itemView.getContext(), Util.getUserAgent(itemView.getContext(),
                            "MyBubblz")), itemView.getHandler(), null);
            // Playback controls are hidden. Playing and pausing are driven by the toro callbacks
            // below.
            video.setUseController(false);
        } else {
            videoView.setVisibility(View.GONE);
            mediaSource = null;
            // The image grid is built only the first time the holder binds, and later binds reuse
            // the existing view.
            if (createMultiImageView == null) {
                createMultiImageView = new CreateMultiImageView((android.app.Activity) context, activity, arrayMedium, gridViewCustom, position, null, itemView);
            }
        }

        // Ratings that round to zero show "0", for example 0.4. Any other rating keeps one
        // decimal, so 3.65 is shown as 3.6 or 3.7 according to the locale's rounding.
        if (Math.round(medium.getRating()) == 0.0) {
            ratingItemCount.setText("0");
        } else {
            ratingItemCount.setText(String.format(Locale.getDefault(), "%.1f", medium.getRating()));
        }

        // Visit, like and comment counts all go through the same ShortCount formatter.
        ShortCount x = new ShortCount();
        visitItemCount.setText(x.format(medium.getVisitsCount()));
        likeItemCount.setText(x.format(medium.getLikesCount()));
        commentItemCount.setText(x.format(medium.getCommentsCount()));

        if (medium.getLiked()) {
            likeItem.setImageResource(R.drawable.like_icon_click);
        } else {
            likeItem.setImageResource(R.drawable.like_icon);
        }

        if (activity.getSBubble() != null) {
            // The link movement method is needed for the bubble's ClickableSpan to receive taps.
            // It is cleared in the other branch so plain text does not intercept touches.
            feedsDescription.setMovementMethod(LinkMovementMethod.getInstance());
            feedsDescription.setText(ifFeedHaveBubble(activity.getSBubble(), activity.getUserFriendlyName() + " in ", activity.getCreatedAt()));
        } else {
            feedsDescription.setMovementMethod(null);
            feedsDescription.setText(ifFeedWithoutBubble(activity.getCreatedAt(), activity.getUserFriendlyName()));
        }

        // The same rounding as above chooses the icon: a rating that rounds to zero gets the
        // default icon, and any other value goes to setCorrectRatingIcon.
        if (Math.round(medium.getRating()) == 0.0) {
            ratingItem.setImageResource(R.drawable.rating_default);
        } else {
            setCorrectRatingIcon(Math.round(medium.getRating()), ratingItem);
        }

        // The seek bar is preset to the current user's own rating.
        ratingSeekBar.setProgress(medium.getUserRating());
    }

    @Override
    public String getMediaId() {
        if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
            // The ID combines the first video link with the adapter position, so the same video in
            // two rows gets two different IDs. Rows without video return null.
            return VideoUtil.genVideoId(medium.getVideoLinks().get(0), getAdapterPosition());
        }
        return null;
    }

    @Override
    public void onVideoPreparing() {
        super.onVideoPreparing();
        Log.d(CategoryUserFeedNoteHolder.class.getSimpleName(), "onVideoPreparing()");
        info.setText("Preparing");
    }

    @Override
    public void onVideoPrepared() {
        super.onVideoPrepared();
        Log.d(CategoryUserFeedNoteHolder.class.getSimpleName(), "onVideoPrepared()");
        info.setText("Prepared");
    }

    @Override
    public void onViewHolderBound() {
        super.onViewHolderBound();
        Log.d(CategoryUserFeedNoteHolder.class.getSimpleName(), "onVideoHolderBound()");
        if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
            // The thumbnail covers the player until playback starts, and only video rows load one.
            Picasso.with(itemView.getContext()).load(medium.getThumbUrl()).fit().centerInside().into(thumbnail);
            info.setText("Bound");
        }
    }

    @Override
    public void onPlaybackStarted() {
        Log.d(CategoryUserFeedNoteHolder.class.getSimpleName(), "onPlayBackStarted()");
        if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
            // The base class is told that playback started only after the 250 ms fade-out has
            // finished, so the thumbnail is gone before the started state is reported.
            thumbnail.animate().alpha(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    info.setText("Started");
                    CategoryUserFeedMediumHolder.super.onPlaybackStarted();
                }
            }).start();
        }
    }

    @Override
    public void onPlaybackPaused() {
        Log.d(CategoryUserFeedNoteHolder.class.getSimpleName(), "onPlayBackPaused");
        if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
            // The thumbnail fades back in over the frozen frame. The base class callback runs at
            // the end of the animation.
            thumbnail.animate().alpha(1.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    CategoryUserFeedMediumHolder.super.onPlaybackPaused();
                    info.setText("Paused");
                }
            }).start();
        }
    }

    @Override
    public void onPlaybackCompleted() {
        Log.d(CategoryUserFeedNoteHolder.class.getSimpleName(), "onPlayBackCompleted()");
        if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
            // The fade-in starts here, but "Completed" is set at once, before the fade ends.
            thumbnail.animate().alpha(1.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    CategoryUserFeedMediumHolder.super.onPlaybackCompleted();
                }
            }).start();


            info.setText("Completed");
        }
    }

    @Override
    public boolean onPlaybackError(Exception error) {
        Log.d(CategoryUserFeedNoteHolder.class.getSimpleName(), "onPlayBackError()");
        if (medium.getVideoLinks() != null && medium.getVideoLinks().size() > 0) {
            // A zero duration brings the thumbnail back immediately instead of fading it. The
            // result of the base class decides how the error is handled.
            thumbnail.animate().alpha(1.0f).setDuration(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            }).start();
            info.setText("Error: videoId = " + getMediaId());
        }

        return super.onPlaybackError(error);
    }

    @Override
    public ExtToroPlayer.Target getNextTarget() {
        // The player stays on this row and does not hand off to another target.
        return ExtToroPlayer.Target.THIS_PLAYER;
    }

    /**
     * Fills the progress request template with the job id and the medium id, sends it off the main
     * thread, and handles the response on the main thread. The finished, failed and cancelled
     * states stop the timer. Any other state updates the progress bar.
     */
    private void getVideoUploadingProgress(String token, String header, int mediumId, String jobId,
                                           final ProgressBar progressBar, final RecyclerView.Adapter adapter) {
        String formattedRequest = String.format(context.getResources().getString(R.string.videoUploadingProgress), jobId, mediumId);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), formattedRequest);
        getUploadProgressSubscription = client.videoUploadingProgress(token, header, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() +
                            "\n" + response.headers() + "\n");
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Log.d("TAG", new Gson().toJson(response.body()));
                        String state = response.body().getData().getUploadVideoProgress().getState();
                        if (state.equals(context.getString(R.string.video_progress_state_finished)) ||
                                state.equals(context.getString(R.string.video_progress_state_failed)) ||
                                state.equals(context.getString(R.string.video_progress_state_cancelled))) {
                            // All three terminal states stop further polling. Only the finished
                            // state also replaces the medium.
                            timerForProgress.cancel();
                            if (state.equals(context.getString(R.string.video_progress_state_finished))) {
                                // The returned medium replaces both the holder's copy and the
                                // activity's copy, so the rebind below takes the video branch.
                                medium = response.body().getData().getUploadVideoProgress().getMedium();
                                activity.setMedium(medium);
                                videoView.setVisibility(View.VISIBLE);
                                playingLinks = medium.getVideoLinks().get(0);
                                mediaSource = ExoPlayerHelper.buildMediaSource(itemView.getContext(), Uri.parse(playingLinks),
                                        new DefaultDataSourceFactory(itemView.getContext(), Util.getUserAgent(itemView.getContext(),
                                                "MyBubblz")), itemView.getHandler(), null);
                                video.setUseController(false);
                                progressBar.setVisibility(View.GONE);
                                // Rebinding this row runs onBind again with the updated activity.
                                adapter.notifyItemChanged(position);
                                getUploadProgressSubscription.unsubscribe();
                            }
                        } else {
                            progressBar.setProgress(response.body().getData().getUploadVideoProgress().getProgress());
                        }
                    } else {
                        // An unsuccessful response or one carrying errors hides the progress bar,
                        // but it does not cancel the timer.
                        progressBar.setVisibility(View.GONE);
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                        }
                    }
                }, error -> {
                    // A network error releases the current subscription. The timer keeps going, so
                    // the next tick sends a new request.
                    getUploadProgressSubscription.unsubscribe();
                    getUploadProgressSubscription = null;
                });
    }

    /**
     * The adapter calls this when the row is recycled or the screen closes, so polling does not
     * continue in the background. Only the latest subscription is released.
     */
    public void cancelAllTimer() {
        if (timerForProgress != null) {
            timerForProgress.cancel();
        }
        if (getUploadProgressSubscription != null) {
            getUploadProgressSubscription.unsubscribe();
        }
    }
}
