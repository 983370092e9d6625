/*
 * Binds one feed row whose activity wraps a post. The row shows the author and a description line,
 * the post text cut at 250 characters with a link that expands it, either an inline YouTube player
 * or a link preview card, the media (an image grid, one Toro-played video, or a spinner while a
 * video is transcoding) and a footer with counters. Toro calls onBind, and the adapters then call
 * bindViews with the position and the bubble on display; both end in bindDescription. The holder
 * keeps state across recycling: the current activity and post, one YouTube player view, Rx
 * subscriptions for its network calls and a polling timer, which cancelRequest and cancelAllTimer
 * release.
 */
package com.ralvabex.mybubblz.adapters.holders;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.YoutubeActivity;
import com.ralvabex.mybubblz.aws.Constants;
import com.ralvabex.mybubblz.fragment.dashboard.FeedDetailFragment;
import com.ralvabex.mybubblz.fragment.photo.PhotoListFragment;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.LinkPreview;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Post;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.EmojiMapUtil;
import com.ralvabex.mybubblz.utils.LinkUtil;
import com.ralvabex.mybubblz.utils.ShortCount;
import com.ralvabex.mybubblz.utils.UnauthorizedError;
import com.ralvabex.mybubblz.utils.ViewAnimationUtils;
import com.ralvabex.mybubblz.utils.asymetric.CreateMultiImageView;
import com.ralvabex.mybubblz.utils.attach.InternalURLSpan;
import com.ralvabex.mybubblz.utils.video.FullScreenHelper;
import com.ralvabex.mybubblz.utils.video.VideoInfo;
import com.ralvabex.mybubblz.utils.video.VideoUtil;
import com.ralvabex.mybubblz.utils.video.YouTubeDataEndpoint;
import com.ralvabex.mybubblz.utils.video.YoutubeIdUtil;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;
import com.wang.avi.AVLoadingIndicatorView;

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
import java.util.List;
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
 * Feed view holder for an {@link Activity} whose object is a {@link Post}.
 * Uses the same layout as the note holder (R.layout.item_user_feed_note, inflated by the adapters):
 * a title include (author, bubble, context menu), the post text, a link / YouTube preview,
 * the attached media (image grid or a single Toro-played video) and the rating / like / comment footer.
 */
public class CategoryUserFeedPostHolder extends ExtPlayerViewHolder implements View.OnClickListener {

    public final TextView shareTitle;
    public final RelativeLayout relativeContextMenu;
    public final RelativeLayout relativeForUserData;
    public final CircleImageView originalAuthorAvatar;
    public final TextView feedsDescription;
    public final EmojiTextView feedsMessage;
    public final DiscreteSeekBar ratingSeekBar;
    public final View linkView;
    /**
     * The YouTube view inside the link preview. bindLinkPreview starts its asynchronous
     * initialization only while youTubePlayer is null and no initialization is pending.
     */
    YouTubePlayerView linkedPreviewVideo;
    public final View includeFooter;
    public final TextView confirmRating;
    public final ImageView disableLinkPreview;
    public final TextView usernameCreator;
    public final TextView commentItemCount;
    public final ImageView ratingItem;
    public final TextView ratingItemCount;
    public final TextView visitItemCount;
    public final ImageView likeItem;
    public final TextView likeItemCount;
    public final ImageView commentItem;
    public final LinearLayout seekBarRelative;
    public final LinearLayout linearHideWhenShowSeekbar;
    public final View includeTitle;
    public ImageView linkedPreviewImage;
    public final RelativeLayout linkPreviewRelative;
    public TextView linkedPreviewDescription;
    private final LinearLayout gridViewCustom;
    private Fragment fragment;
    /**
     * A public field with the same name as the superclass's itemView; it holds the same row view.
     */
    public View itemView;
    private CreateMultiImageView createMultiImageView;
    private Activity activity;
    private Bubbles bubble;
    private User user;
    /**
     * Overwritten by both onBind (through getAdapterPosition) and bindViews. It is passed on to
     * the detail fragment, the image grid, the fullscreen YouTube activity and notifyItemChanged.
     */
    private int position;
    private RestInterface client;
    /**
     * Replaced on every onBind with activity.getPost(), which may be null. bindViews keeps the
     * previous post when it is given null.
     */
    Post post;
    /**
     * Polls transcoding progress every 2 seconds. bindMedia cancels it and creates a new Timer on
     * each bind, because a cancelled Timer cannot schedule again.
     */
    public Timer timerForProgress;
    public final ExoPlayerView video;
    /**
     * The first video link of the single video medium; it is the source URI for mediaSource.
     */
    private String playingLinks;
    public final View videoView;
    public final TextView info;
    private Context context;
    public final AVLoadingIndicatorView videoInProgress;
    /**
     * The first 250 characters of a long post, with emoji replaced, before the span that opens the
     * detail view is added.
     */
    private SpannableStringBuilder clickableFullText;
    private Spannable fullText;
    /**
     * Each request keeps its subscription so that a newer request, cancelRequest or cancelAllTimer
     * can unsubscribe it.
     */
    private Subscription getUploadProgressSubscription;
    private Subscription getMediumSubscription;
    private Subscription getMediumForBubbleSubscription;
    private Subscription linkPreviewSubscription;
    /**
     * Handed to Toro through getMediaSource. It is built only for a single ready video and is left
     * unchanged when a bind has none.
     */
    private MediaSource mediaSource;

    private FullScreenHelper fullScreenHelper;
    /**
     * Set before initialize is called, so a rebind that happens while the player is still being
     * created does not start a second initialization.
     */
    private boolean youTubePlayerInitializing;
    /**
     * The YouTube video id taken from the post text; it is cued or loaded in the player and sent
     * to YoutubeActivity as CODE_VIDEO.
     */
    String code;
    /**
     * The playback second sent as the SECOND extra when the fullscreen activity opens.
     */
    float second;
    /**
     * Package-private so that code in this package, such as the player listener it is handed to,
     * can reach it.
     */
    YouTubePlayer youTubePlayer;

    public final ImageView thumbnail;

    /**
     * Resolves each child view once. Title and footer views are looked up inside their include
     * roots, and preview and video views inside their own containers.
     */
    public CategoryUserFeedPostHolder(View itemView, Context context, Fragment fragment) {
        super(itemView);
        this.context = context;
        this.fragment = fragment;
        this.itemView = itemView;
        // Each holder creates its own API client for the preview, medium and progress requests.
        client = new RestClient().getApiService();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no user is stored. The network calls below read the access token and client id
        // from it.
        user = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);

        includeTitle = itemView.findViewById(R.id.feedTitle);
        includeFooter = itemView.findViewById(R.id.feedFooter);
        shareTitle = (TextView) includeTitle.findViewById(R.id.shareTitle);
        relativeContextMenu = (RelativeLayout) includeTitle.findViewById(R.id.relativeContextMenu);
        relativeForUserData = (RelativeLayout) includeTitle.findViewById(R.id.relativeForUserData);
        originalAuthorAvatar = (CircleImageView) includeTitle.findViewById(R.id.originalAuthorAvatar);
        usernameCreator = (TextView) includeTitle.findViewById(R.id.usernameCreator);
        feedsDescription = (TextView) includeTitle.findViewById(R.id.feedsDescription);
        feedsMessage = (EmojiTextView) itemView.findViewById(R.id.feedsMessage);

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

        linkPreviewRelative = (RelativeLayout) itemView.findViewById(R.id.linkPreviewRelative);

        linkView = itemView.findViewById(R.id.linkPreview);
        disableLinkPreview = (ImageView) linkView.findViewById(R.id.disableLinkPreview);
        linkedPreviewVideo = (YouTubePlayerView) linkView.findViewById(R.id.linkPreviewVideo);
        linkedPreviewImage = (ImageView) linkView.findViewById(R.id.linkPreviewImage);
        linkedPreviewDescription = (TextView) linkView.findViewById(R.id.linkPreviewDescription);
        // Starts visible with the disable button hidden; bindLinkPreview then sets the visibility
        // for each post.
        linkedPreviewVideo.setVisibility(View.VISIBLE);

        videoInProgress = (AVLoadingIndicatorView) itemView.findViewById(R.id.videoInProgress);

        videoView = itemView.findViewById(R.id.playingVideo);
        video = (ExoPlayerView) videoView.findViewById(R.id.video);
        thumbnail = (ImageView) videoView.findViewById(R.id.thumbnail);
        info = (TextView) videoView.findViewById(R.id.info);

        disableLinkPreview.setVisibility(View.GONE);

        // The row, the comment icon and the preview image and description all share onClick. The
        // message view stays unclickable until bindText decides how it handles touches.
        itemView.setOnClickListener(this);
        commentItem.setOnClickListener(this);
        linkedPreviewImage.setOnClickListener(this);
        linkedPreviewDescription.setOnClickListener(this);
        feedsMessage.setClickable(false);
    }

    @Override
    public void onClick(View view) {
        // The preview image and description open the preview URL in an external viewer when the
        // post has one. Every other registered view (the row, the comment icon, a short message)
        // opens the detail screen.
        switch (view.getId()) {
            case R.id.linkPreviewDescription:
            case R.id.linkPreviewImage:
                if (post != null && post.getLinkPreview() != null && post.getLinkPreview().getUrl() != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(post.getLinkPreview().getUrl()));
                    fragment.startActivity(intent);
                }
                break;
            default:
                try {
                    startFeedDetail();
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                }
                break;
        }
    }

    /**
     * Serializes the whole activity to JSON along with the position and swaps it into
     * content_frame on the back stack, so Back returns to the feed. The context has to be an
     * Activity for the cast to work.
     */
    private void startFeedDetail() {
        Bundle bundle = new Bundle();
        Fragment feedDetailFragment = new FeedDetailFragment();
        bundle.putString("activity", new Gson().toJson(activity));
        bundle.putInt("position", position);
        feedDetailFragment.setArguments(bundle);
        ((android.app.Activity) context).getFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, feedDetailFragment, "FeedDetailID")
                .commit();
    }

    /**
     * Called by the adapters right after {@link #onBind(RecyclerView.Adapter, Object)}.
     *
     * @param post     the post of the activity
     * @param activity the activity wrapping the post
     * @param position adapter position
     * @param bubble   the bubble whose feed is shown, or null outside of a bubble
     */
    public void bindViews(Post post, Activity activity, int position, Bubbles bubble) {
        this.position = position;
        this.bubble = bubble;
        // A null argument keeps what onBind already set, so the row is not cleared.
        if (activity != null) {
            this.activity = activity;
        }
        if (post != null) {
            this.post = post;
        }
        // The description is computed again because the bubble on display may have changed since
        // onBind.
        bindDescription();
    }

    /**
     * Pauses every player in the shared static list, not only the one in this holder.
     */
    public void stopYoutubePlayers() {
        for (YouTubePlayer player : Constants.players) {
            player.pause();
        }
    }

    public void destroyYoutubePlayers() {
        // Players are paused before the list is cleared; clearing only drops the references.
        stopYoutubePlayers();
        Constants.players.clear();
    }

    /**
     * The red icon is used only for -10 to -1 inclusive. For example, -3 gives red, while -11, 0
     * and 4 give the normal icon; bindFooter handles a rounded 0 separately.
     */
    private void setCorrectRatingIcon(int rating, ImageView ratingItemView) {
        if (rating < -10 || rating > -1) {
            ratingItemView.setImageResource(R.drawable.have_rating);
        } else {
            ratingItemView.setImageResource(R.drawable.seek_bar_rating_red);
        }
    }

    /**
     * Request code 1 sends the result back to the hosting activity. fromLink tells BubbleActivity
     * that the bubble was opened from a text link.
     */
    private void startBubbleActivity(Bubbles bubble, boolean fromLink) {
        Intent bubbleIntent = new Intent(context, BubbleActivity.class);
        bubbleIntent.putExtra("bubble", new Gson().toJson(bubble));
        bubbleIntent.putExtra("fromLink", fromLink);
        ((android.app.Activity) context).startActivityForResult(bubbleIntent, 1);
    }

    /**
     * This variant passes a medium as well, so the bubble opens on that medium.
     */
    private void startBubbleActivity(Bubbles bubble, Medium medium) {
        Intent bubbleIntent = new Intent(context, BubbleActivity.class);
        bubbleIntent.putExtra("bubble", new Gson().toJson(bubble));
        bubbleIntent.putExtra("medium", new Gson().toJson(medium));
        ((android.app.Activity) context).startActivityForResult(bubbleIntent, 1);
    }

    /**
     * The single medium is wrapped in a one-element edge list because PhotoListFragment reads its
     * "media" argument as an edge list.
     */
    private void startViewPhoto(Medium medium) {
        List<Edge> edges = new ArrayList<>();
        Edge edge = new Edge();
        edge.setResponse(medium);
        edges.add(edge);
        Fragment photoGalleryFragment = new PhotoListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("media", new Gson().toJson(edges));
        photoGalleryFragment.setArguments(bundle);
        ((android.app.Activity) context).getFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, photoGalleryFragment, "ViewPhotoID")
                .commit();
    }

    private CharSequence ifFeedHaveBubble(final Bubbles bubble, String myFeed, String createdAt) {
        // The bubble name goes through an HTML string resource and the whole result becomes one
        // clickable span. The span only responds if bindDescription has set LinkMovementMethod.
        SpannableStringBuilder bubbleName = new SpannableStringBuilder(Html.fromHtml(String.format(context.getString(R.string.dashboard_item_click_bubble), bubble.getName())));
        ClickableSpan linkBubble = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startBubbleActivity(bubble, false);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);      //  Remove Underline
            }
        };
        bubbleName.setSpan(linkBubble, 0, bubbleName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Gives text such as "in bubble Name - 5 minutes ago", where Name is the clickable span
        // and the time is relative at minute granularity.
        return TextUtils.concat(myFeed, " bubble ", bubbleName, " - ", DateUtils.getRelativeTimeSpanString(
                convertTimeToUnix(createdAt),
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS));
    }

    /**
     * Reads the "yyyy-MM-dd HH:mm:ss" layout as UTC, so the device time zone does not shift the
     * instant. It returns 0 (the epoch) for null or unparsable input, and the relative time is
     * then counted from 1970.
     */
    private long convertTimeToUnix(String dateTime) {
        if (dateTime == null) {
            return 0;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date value = formatter.parse(dateTime);
            return value.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private String ifFeedWithoutBubble(String createdAt, String myFeed) {
        StringBuilder builder = new StringBuilder();
        if (myFeed == null) {
            myFeed = "";
        }
        builder.append(myFeed);
        // A missing or empty name becomes "" with a single space, giving " 3 minutes ago"; a name
        // gives "Name - 3 minutes ago". The result is a plain String without spans.
        String feedSpace = myFeed.isEmpty() ? " " : " - ";
        builder.append(feedSpace).append(DateUtils.getRelativeTimeSpanString(
                convertTimeToUnix(createdAt),
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS));
        return builder.toString();
    }

    /**
     * "in bubble X - time" when the activity belongs to another bubble than the one being shown,
     * otherwise "friendly name - time".
     */
    private void bindDescription() {
        if (activity == null) {
            return;
        }
        // The activity's time is preferred and the post's time is the fallback.
        String createdAt = activity.getCreatedAt() != null ? activity.getCreatedAt()
                : post != null ? post.getCreatedAt() : null;
        Bubbles activityBubble = activity.getSBubble();
        // The bubble link appears when the activity has a bubble and the feed is either outside
        // any bubble (bubble null) or showing a bubble with a different id.
        if (activityBubble != null && (bubble == null || bubble.getId() != activityBubble.getId())) {
            feedsDescription.setMovementMethod(LinkMovementMethod.getInstance());
            feedsDescription.setText(ifFeedHaveBubble(activityBubble, "in", createdAt));
        } else {
            // The movement method is reset so a recycled row does not keep link handling on plain
            // text.
            feedsDescription.setMovementMethod(null);
            feedsDescription.setText(ifFeedWithoutBubble(createdAt, activity.getUserFriendlyName()));
        }
    }

    /**
     * True only when there is exactly one edge and its medium has at least one video link. Every
     * method that reads edge 0's first link checks this first.
     */
    private boolean hasSingleVideo() {
        return post != null && post.getMedia() != null && post.getMedia().getEdges() != null
                && post.getMedia().getEdges().size() == 1
                && post.getMedia().getEdges().get(0).getResponse() != null
                && post.getMedia().getEdges().get(0).getResponse().getVideoLinks() != null
                && post.getMedia().getEdges().get(0).getResponse().getVideoLinks().size() > 0;
    }

    @Override
    protected ExoPlayerView findVideoView(View itemView) {
        // Toro asks for the player view here; it is the same view as the video field.
        return (ExoPlayerView) itemView.findViewById(R.id.playingVideo).findViewById(R.id.video);
    }

    @Override
    protected MediaSource getMediaSource() {
        // Null until bindMedia or a finished progress poll builds a source.
        return mediaSource;
    }

    @Override
    protected void onBind(RecyclerView.Adapter adapter, Object item) {
        // An item that is not an Activity leaves the previous activity in place; the method stops
        // if there has never been one.
        if (item instanceof Activity) {
            activity = (Activity) item;
        }
        if (activity == null) {
            return;
        }

        post = activity.getPost();
        position = getAdapterPosition();

        if (activity.getShared()) {
            shareTitle.setVisibility(View.VISIBLE);
        } else {
            shareTitle.setVisibility(View.GONE);
        }

        // Precedence: the original author (for a shared activity), then the activity author, then
        // the post author.
        User author = null;
        if (activity.getOriginalAuthor() != null) {
            author = activity.getOriginalAuthor();
        } else if (activity.getAuthor() != null) {
            author = activity.getAuthor();
        } else if (post != null && post.getAuthor() != null) {
            author = post.getAuthor();
        }

        //set Avatars to feed
        if (author != null) {
            // Concatenating with "" turns a null avatar URL into the text "null" instead of a null
            // argument; a failed load then falls back to the default avatar in onError.
            Picasso.with(context)
                    .load("" + author.getAvatarUrl())
                    .into(originalAuthorAvatar, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
                        }
                    });

            String feedCreatorText;
            // When the author is the logged-in user, "You" is shown in place of the first name.
            if (user != null && user.getUsername() != null && user.getUsername().equals(author.getUsername())) {
                feedCreatorText = String.format(context.getString(R.string.dashboard_creator_style), "You", author.getUsername());
            } else {
                feedCreatorText = String.format(context.getString(R.string.dashboard_creator_style), author.getFirstName(), author.getUsername());
            }
            Spanned res = Html.fromHtml(feedCreatorText);
            usernameCreator.setText(res);
        } else {
            originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
            usernameCreator.setText("deleted");
        }

        // Text is bound before the link preview because bindLinkPreview may replace the message
        // text and its click handling. The description is bound last.
        bindText();
        bindLinkPreview();
        bindMedia(adapter);
        bindFooter();
        bindDescription();
    }

    private void bindText() {
        if (post != null && post.getText() != null && !post.getText().isEmpty()) {
            feedsMessage.setVisibility(View.VISIBLE);
            // A text over 250 characters shows characters 0 to 249 as a span that opens the detail
            // view, followed by a "show full text" span. For example, a 300-character post shows
            // its first 250 characters and the link.
            if (post.getText().length() > 250) {
                // While the text is truncated, LinkMovementMethod dispatches the span clicks and
                // the row listener is removed so that both do not fire.
                feedsMessage.setOnClickListener(null);
                feedsMessage.setClickable(false);
                feedsMessage.setMovementMethod(LinkMovementMethod.getInstance());
                String txtPost = post.getText().substring(0, 250);
                String stringWithEmoji = EmojiMapUtil.replaceCheatSheetEmojis(txtPost);
                SpannableStringBuilder showFullTextBuilder = new SpannableStringBuilder(Html.fromHtml(context.getString(R.string.dashboard_item_show_full_text)));
                clickableFullText = new SpannableStringBuilder(stringWithEmoji);

                Spannable showFullText = new SpannableString(showFullTextBuilder);
                ClickableSpan showFullTextClickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD_ITALIC);
                        showFullText.setSpan(boldSpan, 0, showFullText.length(), 0);
                        showFullText.removeSpan(boldSpan);
                        ViewAnimationUtils viewAnimationUtilsUtil = new ViewAnimationUtils();
                        viewAnimationUtilsUtil.expand(feedsMessage);
                        // The full text replaces the truncated spans, which also removes the
                        // expand link.
                        feedsMessage.setText(EmojiMapUtil.replaceCheatSheetEmojis(post.getText()).trim());
                        // After 500 ms the row click listener is attached again. The Timer thread
                        // goes through post so that the listener is set on the UI thread.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                feedsMessage.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        feedsMessage.setOnClickListener(CategoryUserFeedPostHolder.this);
                                    }
                                });
                            }
                        }, 500);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);      //  Remove Underline
                    }
                };

                this.fullText = new SpannableString(clickableFullText);

                ClickableSpan fullTextClickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        startFeedDetail();
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);      //  Remove Underline
                    }
                };
                showFullText.setSpan(showFullTextClickableSpan, 0, showFullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.fullText.setSpan(fullTextClickableSpan, 0, this.fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                CharSequence postDesc = TextUtils.concat("\t", this.fullText, " ", showFullText);
                // trimKeepingSpans drops the leading tab and any outer whitespace without losing
                // the clickable spans.
                feedsMessage.setText(trimKeepingSpans(postDesc));
            } else {
                feedsMessage.setMovementMethod(null);
                // A short text has no spans, so a tap on it opens the detail view through this
                // holder's onClick.
                feedsMessage.setClickable(true);
                feedsMessage.setOnClickListener(this);
                String stringWithEmoji = EmojiMapUtil.replaceCheatSheetEmojis(post.getText());
                feedsMessage.setText(("\t" + stringWithEmoji).trim());
            }
        } else {
            feedsMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same rule as String.trim (characters up to ' ') but returns a subSequence, so spans
     * survive. For example, "\tHi link " becomes "Hi link", and text that is all whitespace
     * becomes empty.
     */
    private static CharSequence trimKeepingSpans(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && text.charAt(start) <= ' ') {
            start++;
        }
        while (end > start && text.charAt(end - 1) <= ' ') {
            end--;
        }
        return text.subSequence(start, end);
    }

    private void bindLinkPreview() {
        //Set link preview data
        if (post != null && post.getText() != null && YoutubeIdUtil.isYoutubeLink(post.getText())) {
            if (post.getLinkPreview() == null) {
                // An empty preview is stored so the getUrl and getSecond calls below do not
                // dereference null.
                post.setLinkPreview(new LinkPreview());
            }
            linkPreviewRelative.setVisibility(View.VISIBLE);
            linkedPreviewVideo.setVisibility(View.VISIBLE);
            linkedPreviewImage.setVisibility(View.GONE);
            linkedPreviewDescription.setVisibility(View.GONE);
            feedsMessage.setOnClickListener(null);
            feedsMessage.setMovementMethod(LinkMovementMethod.getInstance());
            // When the preview URL contains "sampleapp", the message shows only that URL. The span
            // runs from its first "http" to the end, or from 0 when "http" is absent, and a tap
            // opens the link inside the app.
            if (post.getLinkPreview().getUrl() != null && post.getLinkPreview().getUrl().contains("sampleapp")) {
                try {
                    SpannableString feedsMessageText = new SpannableString(post.getLinkPreview().getUrl());
                    int start = post.getLinkPreview().getUrl().indexOf("http");
                    if (start < 0) {
                        start = 0;
                    }
                    feedsMessageText.setSpan(new InternalURLSpan(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openInternalLink(post.getLinkPreview().getUrl());
                        }
                    }), start, post.getLinkPreview().getUrl().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    feedsMessage.setText(trimKeepingSpans(feedsMessageText));
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            code = YoutubeIdUtil.getIdYoutubeVideoWithText(post.getText());
            // A new FullScreenHelper is created for the hosting activity on every bind.
            fullScreenHelper = new FullScreenHelper(fragment.getActivity());
            if (youTubePlayer == null) {
                if (!youTubePlayerInitializing) {
                    youTubePlayerInitializing = true;
                    // Initialization is asynchronous. The callback attaches this holder's video
                    // listener and the fullscreen listener to the new player.
                    linkedPreviewVideo.initialize(youTubePlayer -> {
                        youTubePlayer.addListener(new CategoryUserFeedPostHolderVideoListener(this, youTubePlayer));
                        addFullScreenListenerToPlayer(youTubePlayer);
                    }, true);
                }
            } else {
                // A stored second of 0 only cues the video; any other value loads it from that
                // point. For example, 12.5 loads the video starting at 12.5 seconds.
                if (post.getLinkPreview().getSecond() == 0.0f) {
                    youTubePlayer.cueVideo(code, post.getLinkPreview().getSecond());
                } else {
                    youTubePlayer.loadVideo(code, post.getLinkPreview().getSecond());
                }
            }
            // Makes sure a rebound row does not stay in fullscreen.
            linkedPreviewVideo.exitFullScreen();

        } else if (post != null && post.getText() != null && LinkUtil.isLink(post.getText())) {
            // Stops an inline video left over from an earlier bind of this holder.
            if (youTubePlayer != null) {
                youTubePlayer.pause();
            }
            if (post.getLinkPreview() != null) {
                showLinkPreview(post.getLinkPreview());
            } else {
                // The card stays hidden until the requested preview arrives.
                linkPreviewRelative.setVisibility(View.GONE);
                String linkPreview = String.format(context.getString(R.string.linkPreviewData), LinkUtil.getLink(post.getText()));
                RequestBody linkPreviewBody = RequestBody.create(MediaType.parse("application/json"), linkPreview);
                // The post that made the request is captured so the response is stored on that
                // post even if the holder is rebound.
                final Post requestedPost = post;
                // Only the newest preview request may update the row; an older one in flight is
                // cancelled.
                if (linkPreviewSubscription != null && !linkPreviewSubscription.isUnsubscribed()) {
                    linkPreviewSubscription.unsubscribe();
                }
                linkPreviewSubscription = client.linkPreviewData(user.getAccessToken(),
                        user.getClientId(),
                        linkPreviewBody)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            // The preview is used only for an HTTP success with a body and no
                            // errors list; any other response leaves the card hidden.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                LinkPreview linkPreview1 = response.body().getData().getLinkPreview();
                                if (linkPreview1 != null) {
                                    // Caching the preview on the post lets a later bind show it
                                    // without another request.
                                    requestedPost.setLinkPreview(linkPreview1);
                                    // the holder may have been recycled for another post meanwhile
                                    if (requestedPost == post) {
                                        showLinkPreview(linkPreview1);
                                    }
                                }
                            }
                        }, e -> {
                            e.printStackTrace();
                        });
            }
        } else {
            if (youTubePlayer != null) {
                youTubePlayer.pause();
            }
            linkPreviewRelative.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the YouTube view for the image and description card and loads the picture with
     * Picasso.
     */
    private void showLinkPreview(LinkPreview linkPreview) {
        linkedPreviewVideo.setVisibility(View.GONE);
        linkPreviewRelative.setVisibility(View.VISIBLE);
        linkedPreviewImage.setVisibility(View.VISIBLE);
        linkedPreviewDescription.setVisibility(View.VISIBLE);
        linkedPreviewDescription.setText(linkPreview.getDescription());
        Picasso.with(context)
                .load(linkPreview.getPictureUrl())
                .into(linkedPreviewImage);
    }

    /**
     * The last medium id parsed by openInternalLink. It starts at 0, and the branch without a
     * query fetches only when it is above 0.
     */
    private int id = 0;

    /**
     * Opens a link to the app's own site: a medium (optionally inside a bubble) or a bubble.
     */
    private void openInternalLink(String url) {
        Uri link = Uri.parse(url);
        String path = link.getEncodedPath();
        if (path != null) {
            // A leading slash gives an empty first segment: "/media/42" splits to "", "media",
            // "42", so the id is 42. A bare "/" splits to an empty array and neither branch runs.
            String[] pathSegment = path.split("/");
            if (pathSegment.length > 1 && pathSegment[1].equals("media")) {
                try {
                    // A last segment that is not a number is logged and leaves the id unchanged.
                    id = Integer.parseInt(pathSegment[pathSegment.length - 1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                System.out.println("id = " + id);
            } else if (pathSegment.length > 0) {
                Bubbles bubble = new Bubbles();
                bubble.setPermalink(pathSegment[pathSegment.length - 1]);
                startBubbleActivity(bubble, true);
            }
        }

        if (link.getEncodedQuery() != null) {
            // The query is split on "=" and the second part is used as the bubble permalink;
            // "bubble=abc" gives "abc". The medium with the current id is then fetched and opened
            // inside that bubble.
            String bubble[] = link.getEncodedQuery().split("=");
            if (bubble.length > 1) {
                Bubbles bubble1 = new Bubbles();
                bubble1.setPermalink(bubble[1]);
                getMedium(user.getAccessToken(),
                        user.getClientId(),
                        id,
                        bubble1);
            }
        } else {
            // Without a query, the medium is fetched and shown as a photo only when an id above 0
            // has been parsed.
            if (id > 0) {
                getMedium(user.getAccessToken(),
                        user.getClientId(),
                        id);
            }
        }
    }

    private void bindMedia(final RecyclerView.Adapter adapter) {
        //set uploaded media to feed
        if (post != null && post.getMedia() != null && post.getMedia().getEdges() != null) {
            // A single medium with a non-empty recoding job id is still transcoding. The row shows
            // a spinner and polls until a final state arrives.
            if (post.getMedia().getEdges().size() == 1 && post.getMedia().getEdges().get(0).getResponse() != null
                    && post.getMedia().getEdges().get(0).getResponse().getRecodingJobId() != null
                    && !post.getMedia().getEdges().get(0).getResponse().getRecodingJobId().isEmpty()) {
                // Stops any poll left from this holder's previous bind before a new Timer starts.
                cancelAllTimer();
                timerForProgress = new Timer();
                gridViewCustom.setVisibility(View.VISIBLE);
                videoInProgress.show();
                final int mediumId = post.getMedia().getEdges().get(0).getResponse().getId();
                final String jobId = post.getMedia().getEdges().get(0).getResponse().getRecodingJobId();
                // Created on the binding (main) thread; the timer thread posts each poll to it, so
                // every request starts on the UI thread.
                final Handler handler = new Handler();
                TimerTask getVideoProgress = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    getVideoUploadingProgress(user.getAccessToken(),
                                            user.getClientId(),
                                            mediumId,
                                            jobId,
                                            videoInProgress,
                                            adapter);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                };
                // Polls immediately and then every 2000 ms, until a finished, failed or cancelled
                // state cancels the timer.
                timerForProgress.schedule(getVideoProgress, 0, 2000);
            } else if (hasSingleVideo()) {
                gridViewCustom.setVisibility(View.VISIBLE);
                videoInProgress.hide();
                videoView.setVisibility(View.VISIBLE);
                playingLinks = post.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0);
                // Builds the Toro source from the first video link; the player controller stays
                // hidden.
                mediaSource = ExoPlayerHelper.buildMediaSource(itemView.getContext(),
                        Uri.parse(playingLinks), new DefaultDataSourceFactory(itemView.getContext(),
                                Util.getUserAgent(itemView.getContext(), "SampleApp")), itemView.getHandler(), null);
                video.setUseController(false);
            } else {
                videoInProgress.hide();
                videoView.setVisibility(View.GONE);
                if (post.getMedia().getEdges().size() > 0) {
                    gridViewCustom.setVisibility(View.VISIBLE);
                    // The previous grid is cleared before a new one is built so that images from
                    // the old post do not stay in the row.
                    if (createMultiImageView != null) {
                        createMultiImageView.clearMainView();
                        createMultiImageView = null;
                    }
                    createMultiImageView = new CreateMultiImageView((android.app.Activity) context,
                            activity, post.getMedia().getEdges(), gridViewCustom, position, null, itemView);
                } else {
                    gridViewCustom.setVisibility(View.GONE);
                }
            }
        } else {
            // Without media everything is hidden and the grid is released.
            videoInProgress.hide();
            videoView.setVisibility(View.GONE);
            gridViewCustom.setVisibility(View.GONE);
            if (createMultiImageView != null) {
                createMultiImageView.clearMainView();
                createMultiImageView = null;
            }
        }
    }

    private void bindFooter() {
        // Rounding to 0 shows "0"; anything else shows one decimal in the device locale. For
        // example, 0.4 gives "0", 0.6 gives "0.6" and -3.24 gives "-3.2".
        if (post != null && Math.round(post.getRating()) == 0) {
            ratingItemCount.setText("0");
        } else {
            if (post != null) {
                ratingItemCount.setText(String.format(Locale.getDefault(), "%.1f", post.getRating()));
            } else {
                ratingItemCount.setText("0");
            }
        }

        ShortCount shortCount = new ShortCount();
        if (post != null) {
            visitItemCount.setText(shortCount.format(post.getVisitsCount()));
            likeItemCount.setText(shortCount.format(post.getLikesCount()));
            commentItemCount.setText(shortCount.format(post.getCommentsCount()));
            if (post.getLiked()) {
                likeItem.setImageResource(R.drawable.like_icon_click);
            } else {
                likeItem.setImageResource(R.drawable.like_icon);
            }
        } else {
            visitItemCount.setText("0");
            likeItemCount.setText("0");
            commentItemCount.setText("0");
            likeItem.setImageResource(R.drawable.like_icon);
        }

        // Set user rating and correct rating icon here.
        if (post != null && Math.round(post.getRating()) == 0) {
            ratingItem.setImageResource(R.drawable.rating_default);
        } else {
            if (post != null) {
                setCorrectRatingIcon(Math.round(post.getRating()), ratingItem);
            }
        }

        if (post != null) {
            // The seek bar shows the logged-in user's own rating of the post.
            ratingSeekBar.setProgress(post.getUserRating());
        }
    }

    @Override
    public String getMediaId() {
        // Built by VideoUtil from the first video link and the current adapter position; null when
        // there is no single ready video.
        if (hasSingleVideo()) {
            return VideoUtil.genVideoId(post.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0), getAdapterPosition());
        } else {
            return null;
        }
    }

    @Override
    public void onVideoPreparing() {
        super.onVideoPreparing();
        Log.d(CategoryUserFeedPostHolder.class.getSimpleName(), "onVideoPreparing()");
        info.setText("Preparing");
    }

    @Override
    public void onVideoPrepared() {
        super.onVideoPrepared();
        Log.d(CategoryUserFeedPostHolder.class.getSimpleName(), "onVideoPrepared()");
        info.setText("Prepared");
    }

    @Override
    public void onViewHolderBound() {
        super.onViewHolderBound();
        Log.d(CategoryUserFeedPostHolder.class.getSimpleName(), "onVideoHolderBound()");
        // The video thumbnail covers the player until playback starts.
        if (hasSingleVideo()) {
            Picasso.with(itemView.getContext())
                    .load(post.getMedia().getEdges().get(0).getResponse().getThumbUrl())
                    .fit()
                    .centerInside()
                    .into(thumbnail);
            info.setText("Bound");
        }
    }

    @Override
    public void onPlaybackStarted() {
        Log.d(CategoryUserFeedPostHolder.class.getSimpleName(), "onPlayBackStarted()");
        if (hasSingleVideo()) {
            // The thumbnail fades out over 250 ms, and the superclass is notified only when the
            // fade ends.
            thumbnail.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    info.setText("Started");
                    CategoryUserFeedPostHolder.super.onPlaybackStarted();
                }
            }).start();
        }
    }

    @Override
    public void onPlaybackPaused() {
        Log.d(CategoryUserFeedPostHolder.class.getSimpleName(), "onPlayBackPaused");
        if (hasSingleVideo()) {
            // The thumbnail fades back in over 250 ms before the superclass hears of the pause.
            thumbnail.animate().alpha(1).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    CategoryUserFeedPostHolder.super.onPlaybackPaused();
                    info.setText("Paused");
                }
            }).start();
        }
    }

    @Override
    public void onPlaybackCompleted() {
        Log.d(CategoryUserFeedPostHolder.class.getSimpleName(), "onPlayBackCompleted()");
        if (hasSingleVideo()) {
            thumbnail.animate().alpha(1).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    CategoryUserFeedPostHolder.super.onPlaybackCompleted();
                }
            }).start();
            // The status text changes at once, while the superclass is notified when the fade
            // ends.
            info.setText("Completed");
        }
    }

    @Override
    public boolean onPlaybackError(Exception e) {
        Log.d(CategoryUserFeedPostHolder.class.getSimpleName(), "onPlayBackError()");
        if (hasSingleVideo()) {
            // A duration of 0 puts the thumbnail back immediately. The status shows the media id,
            // and the superclass decides the return value.
            thumbnail.animate().alpha(1).setDuration(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            }).start();
            info.setText("Error: videoId = " + getMediaId());
        }
        return super.onPlaybackError(e);
    }

    @Override
    public ExtToroPlayer.Target getNextTarget() {
        // Toro continues with this same player rather than moving to another one.
        return ExtToroPlayer.Target.THIS_PLAYER;
    }

    private void getMedium(String accessToken, String clientId, int id) {
        // Shows a progress dialog, sends the id through the getMedium request template and opens
        // the medium in the photo fragment on success.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Fetching data ...");
        progressDialog.show();
        String getMediumRequest = String.format(context.getString(R.string.getMedium), id);
        System.out.println(getMediumRequest);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), getMediumRequest);
        getMediumSubscription = client.getMedium(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(medium -> {
                    progressDialog.dismiss();
                    System.out.println(medium.message() + "\n" + medium.raw() + "\n" + medium.headers() + "\n");
                    // A 401 sends the user back to login, and the body is still checked
                    // afterwards.
                    if (medium.code() == 401) {
                        new UnauthorizedError((android.app.Activity) context).returnTOLogin();
                    }
                    if (medium.isSuccessful() && medium.body() != null && medium.body().getErrors() == null) {
                        startViewPhoto(medium.body().getData().getMedium());
                    } else {
                        // Only the first server error is shown, as a long toast.
                        if (medium.body() != null && medium.body().getErrors() != null && medium.body().getErrors().size() > 0) {
                            System.out.println(medium.body().getErrors().get(0).getMessage());
                            Toast.makeText(context, medium.body().getErrors().get(0).getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, e -> {
                    // A network failure only dismisses the dialog and logs the error.
                    progressDialog.dismiss();
                    e.printStackTrace();
                });
    }

    /**
     * Same request as the photo variant, but opens the bubble on the returned medium. It has its
     * own subscription field so cancelRequest can stop both.
     */
    private void getMedium(String accessToken, String clientId, int id, Bubbles bubb) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Fetching data ...");
        progressDialog.show();
        String getMediumRequest = String.format(context.getString(R.string.getMedium), id);
        System.out.println(getMediumRequest);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), getMediumRequest);
        getMediumForBubbleSubscription = client.getMedium(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(medium -> {
                    progressDialog.dismiss();
                    System.out.println(medium.message() + "\n" + medium.raw() + "\n" + medium.headers() + "\n");
                    if (medium.code() == 401) {
                        new UnauthorizedError((android.app.Activity) context).returnTOLogin();
                    }
                    if (medium.isSuccessful() && medium.body() != null && medium.body().getErrors() == null) {
                        startBubbleActivity(bubb, medium.body().getData().getMedium());
                    } else {
                        if (medium.body() != null && medium.body().getErrors() != null && medium.body().getErrors().size() > 0) {
                            System.out.println(medium.body().getErrors().get(0).getMessage());
                            Toast.makeText(context, medium.body().getErrors().get(0).getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, e -> {
                    progressDialog.dismiss();
                    e.printStackTrace();
                });
    }

    private void getVideoUploadingProgress(String accessToken, String clientId, int mediumId, String jobId, AVLoadingIndicatorView videoInProgress, RecyclerView.Adapter adapter) {
        String getVideoUploadingProgressRequest = String.format(context.getResources().getString(R.string.videoUploadingProgress), jobId, mediumId);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), getVideoUploadingProgressRequest);
        // A poll still in flight is cancelled, so responses that take longer than 2 seconds do not
        // pile up.
        if (getUploadProgressSubscription != null && !getUploadProgressSubscription.isUnsubscribed()) {
            getUploadProgressSubscription.unsubscribe();
        }
        getUploadProgressSubscription = client.videoUploadingProgress(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mediumVideoInProgress -> {
                    System.out.println(mediumVideoInProgress.message() + "\n" + mediumVideoInProgress.raw() + "\n" + mediumVideoInProgress.headers() + "\n");
                    if (mediumVideoInProgress.isSuccessful() && mediumVideoInProgress.body() != null && mediumVideoInProgress.body().getErrors() == null) {
                        Log.d("TAG", new Gson().toJson(mediumVideoInProgress.body()));
                        String state = mediumVideoInProgress.body().getData().getUploadVideoProgress().getState();
                        // Finished, failed and cancelled are final states; all three stop the
                        // timer and hide the spinner.
                        if (state.equals(context.getString(R.string.video_progress_state_finished))
                                || state.equals(context.getString(R.string.video_progress_state_failed))
                                || state.equals(context.getString(R.string.video_progress_state_cancelled))) {
                            timerForProgress.cancel();

                            videoInProgress.hide();
                            if (state.equals(context.getString(R.string.video_progress_state_finished))) {
                                Medium medium = mediumVideoInProgress.body().getData().getUploadVideoProgress().getMedium();
                                // The returned medium, which now has video links, replaces edge 0
                                // and the post goes back into the activity. The source is built
                                // and notifyItemChanged rebinds the row.
                                post.getMedia().getEdges().get(0).setResponse(medium);
                                activity.setPost(post);
                                if (hasSingleVideo()) {
                                    videoView.setVisibility(View.VISIBLE);
                                    playingLinks = post.getMedia().getEdges().get(0).getResponse().getVideoLinks().get(0);
                                    mediaSource = ExoPlayerHelper.buildMediaSource(itemView.getContext(),
                                            Uri.parse(playingLinks), new DefaultDataSourceFactory(itemView.getContext(),
                                                    Util.getUserAgent(itemView.getContext(), "SampleApp")), itemView.getHandler(), null);
                                    video.setUseController(false);
                                }
                                adapter.notifyItemChanged(position);
                                getUploadProgressSubscription.unsubscribe();
                            }
                        }
                    } else {
                        // An unsuccessful response hides the spinner, but the timer keeps polling.
                        videoInProgress.hide();
                        if (mediumVideoInProgress.body() != null && mediumVideoInProgress.body().getErrors() != null && mediumVideoInProgress.body().getErrors().size() > 0) {
                            System.out.println(mediumVideoInProgress.body().getErrors().get(0).getMessage());
                        }
                    }
                }, e -> {
                    // The next timer tick sends a new request.
                    getUploadProgressSubscription.unsubscribe();
                });
    }

    /**
     * Cancels the medium and link-preview requests. The progress poll is stopped by cancelAllTimer
     * instead.
     */
    public void cancelRequest() {
        if (getMediumSubscription != null && !getMediumSubscription.isUnsubscribed()) {
            getMediumSubscription.unsubscribe();
        }
        if (getMediumForBubbleSubscription != null && !getMediumForBubbleSubscription.isUnsubscribed()) {
            getMediumForBubbleSubscription.unsubscribe();
        }
        if (linkPreviewSubscription != null && !linkPreviewSubscription.isUnsubscribed()) {
            linkPreviewSubscription.unsubscribe();
        }
    }

    /**
     * Timer.cancel lets a task that is already running finish, and the in-flight poll is then
     * unsubscribed.
     */
    public void cancelAllTimer() {
        if (timerForProgress != null) {
            timerForProgress.cancel();
        }
        if (getUploadProgressSubscription != null) {
            getUploadProgressSubscription.unsubscribe();
        }
    }

    /**
     * Sends its title argument to the YouTube Data endpoint on the RxJava 2 io scheduler and sets
     * the returned title on the player UI. A failure is only logged.
     */
    final void setVideoTitle(PlayerUIController playerUIController, String title) {
        io.reactivex.Single<VideoInfo> videoInfo = YouTubeDataEndpoint.getVideoInfoFromYouTubeDataAPIs(title);
        videoInfo.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(videoInfo1 -> playerUIController.setVideoTitle(videoInfo1.getVideoTitle())
                        , err -> android.util.Log.e(this.getClass().getSimpleName(), "Can't retrieve video title, are you connected to the internet?")
                );
    }

    private void addFullScreenListenerToPlayer(YouTubePlayer youTubePlayer) {
        // Entering fullscreen opens YoutubeActivity with the video id, second and position. It
        // uses request code 100 through the fragment, so the fragment's onActivityResult receives
        // the result; exiting does nothing.
        linkedPreviewVideo.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                Intent intent = new Intent(context, YoutubeActivity.class);
                intent.putExtra("CODE_VIDEO", code);
                intent.putExtra("SECOND", second);
                intent.putExtra("POSITION", position);
                fragment.startActivityForResult(intent, 100);
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
            }
        });
    }
}
