/*
 * Binds one comment to a RecyclerView row: the author's avatar and name, emoji-mapped text, an
 * attached media grid, an embedded YouTube player or a fetched link preview, relative time, and
 * like and reply counts. The holder has two hosts: the ReplyCommentsFragment given to the
 * constructor, or the FeedDetailFragment passed to bindViews when that dialog is null. Each branch
 * that starts an activity or loads an image checks which of the two is set. Embedded players join
 * the shared Constants.players collection, so starting one pauses the others. The last reported
 * second is kept so full screen can resume from it, and a fetched link preview is cached on its
 * comment.
 */
package com.ralvabex.mybubblz.adapters.holders;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.leocardz.link.preview.library.TextCrawler;
import com.ralvabex.mybubblz.FriendActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.YoutubeActivity;
import com.ralvabex.mybubblz.aws.Constants;
import com.ralvabex.mybubblz.fragment.dashboard.FeedDetailFragment;
import com.ralvabex.mybubblz.fragment.dashboard.ReplyCommentsFragment;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Comments;
import com.ralvabex.mybubblz.models.LinkPreview;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.utils.EmojiMapUtil;
import com.ralvabex.mybubblz.utils.LinkUtil;
import com.ralvabex.mybubblz.utils.asymetric.CreateMultiImageView;
import com.ralvabex.mybubblz.utils.video.FullScreenHelper;
import com.ralvabex.mybubblz.utils.video.YouTubeDataEndpoint;
import com.ralvabex.mybubblz.utils.video.YoutubeIdUtil;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final TextView usernameCommentator;
    public final CircleImageView originalAuthorAvatar;
    public final TextView commentTime;
    public final TextView commentsLikeCount;
    public final TextView countReplyComments;
    public final ImageView replyComment;
    public final ImageView expandComment;
    public final ImageView likeCommentIcon;
    public final RelativeLayout relativeContextMenu;
    public final RelativeLayout relativeUserInfo;
    public final RelativeLayout linkPreviewRelative;
    public final EmojiTextView commentText;
    public TextCrawler textCrawler = new TextCrawler();

    public final View linkView;
    public final ImageView disableLinkPreview;
    public ImageView linkedPreviewImage;
    public TextView linkedPreviewDescription;
    /**
     * Null until the player view's first onReady; once it is set, later binds reuse this player
     * instead of initializing the view again.
     */
    YouTubePlayer youTubePlayer;
    YouTubePlayerView linkedPreviewVideo;
    private final Context context;
    private final LinearLayout gridViewCustom;
    /**
     * Signed-in user read from the "user" JSON in the default shared preferences; its username
     * stops a user opening their own profile, and its token and client id go with the link-preview
     * request.
     */
    private User user;
    private Comments comments;
    private Activity activity;
    private FeedDetailFragment fragment;
    private ReplyCommentsFragment dialog;
    private CreateMultiImageView createMultiImageView;
    private FullScreenHelper fullScreenHelper;
    /**
     * Adapter position from bindViews, forwarded to the media grid, the reply fragment and the
     * full-screen intent.
     */
    private int position;
    /**
     * YouTube id parsed from the current comment's text; the player callbacks and the full-screen
     * intent read it, so it is set before the player is initialized.
     */
    String code;
    /**
     * Latest playback position reported by onCurrentSecond, sent as SECOND when entering full
     * screen.
     */
    float second;

    /**
     * dialog is null for rows in the feed detail list, in which case the fragment passed to
     * bindViews acts as host.
     */
    public CommentHolder(View rowView, Context context, ReplyCommentsFragment dialog) {
        super(rowView);
        this.context = context;
        this.dialog = dialog;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        user = gson.fromJson(sharedPreferences.getString("user", null), User.class);
        rowView.setOnClickListener(this);

        relativeContextMenu = rowView.findViewById(R.id.relativeContextMenu);
        relativeUserInfo = rowView.findViewById(R.id.relativeForUserInfo);
        originalAuthorAvatar = rowView.findViewById(R.id.originalAuthorAvatar);
        usernameCommentator = rowView.findViewById(R.id.usernameCommentator);
        commentText = rowView.findViewById(R.id.commentText);
        commentTime = rowView.findViewById(R.id.commentTime);
        gridViewCustom = rowView.findViewById(R.id.gridViewCustom);
        commentsLikeCount = rowView.findViewById(R.id.commentsLikeCount);
        likeCommentIcon = rowView.findViewById(R.id.likeCommentIcon);
        replyComment = rowView.findViewById(R.id.replyComment);
        expandComment = rowView.findViewById(R.id.expandComment);
        countReplyComments = rowView.findViewById(R.id.commentsReplyCount);

        linkPreviewRelative = rowView.findViewById(R.id.linkPreviewRelative);

        linkView = rowView.findViewById(R.id.linkPreview);
        disableLinkPreview = linkView.findViewById(R.id.disableLinkPreview);
        linkedPreviewVideo = linkView.findViewById(R.id.linkPreviewVideo);
        linkedPreviewImage = linkView.findViewById(R.id.linkPreviewImage);
        linkedPreviewDescription = linkView.findViewById(R.id.linkPreviewDescription);
        // The video view starts visible and the button that removes the preview starts hidden;
        // bindViews then shows the video or the image and description for each comment.
        linkedPreviewVideo.setVisibility(View.VISIBLE);
        disableLinkPreview.setVisibility(View.GONE);

        usernameCommentator.setOnClickListener(this);
        rowView.setOnClickListener(this);
        relativeUserInfo.setOnClickListener(this);
        linkedPreviewImage.setOnClickListener(this);
        linkedPreviewDescription.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The username opens FriendActivity with the comment's author as JSON, unless it is the
        // signed-in user. The preview image or description opens the preview URL with ACTION_VIEW.
        // Any other registered view, such as the row or the user info block, starts a reply in the
        // dialog or opens the reply fragment.
        switch (v.getId()) {
            case R.id.usernameCommentator:
                String username = ((TextView) v).getText().toString();
                if (!username.equals(user.getUsername())) {
                    Intent intent = new Intent(context, FriendActivity.class);
                    intent.putExtra("user", new Gson().toJson(comments.getAuthor()));
                    ((android.app.Activity) context).startActivityForResult(intent, 10);
                }
                break;
            case R.id.linkPreviewImage:
            case R.id.linkPreviewDescription:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(comments.getLinkPreview().getUrl()));
                if (null != dialog) dialog.startActivity(intent);
                else fragment.startActivity(intent);
                break;
            default:
                if (null != dialog) dialog.startWriteMessage();
                else startReplyDialog();
        }

    }

    /**
     * Pauses every player in the shared collection, not only this row's.
     */
    public void stopYoutubePlayers() {
        for (YouTubePlayer player : Constants.players) {
            player.pause();
        }
    }

    /**
     * After clearing, a player has to register again in its onReady before other players can pause
     * it.
     */
    public void destroyYoutubePlayers() {
        stopYoutubePlayers();
        Constants.players.clear();
    }

    /**
     * Only reached when dialog is null, so fragment is the host. The comment and its activity go
     * as JSON arguments, together with the position, to a new ReplyCommentsFragment. It replaces
     * content_frame under the tag FeedReplyID, and because the transaction is on the back stack,
     * Back returns to the feed detail.
     */
    private void startReplyDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("comment", new Gson().toJson(comments));
        bundle.putString("activity", new Gson().toJson(activity));
        bundle.putInt("position", position);

        ReplyCommentsFragment replyCommentsFragment = new ReplyCommentsFragment();
        replyCommentsFragment.setArguments(bundle);

        FragmentManager fm = fragment.getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction().addToBackStack(null);
        // Add the fragment to the activity, pushing this transaction
        // on to the back stack.
        ft.replace(R.id.content_frame, replyCommentsFragment, "FeedReplyID").commit();
    }

    /**
     * Called on every bind and rebind. The four fields are overwritten first because click
     * handlers, the reply fragment and the async callbacks read them later.
     */
    public void bindViews(final Comments comments, final Activity activity, FeedDetailFragment fragment, int position) {
        this.comments = comments;
        this.activity = activity;
        this.fragment = fragment;
        this.position = position;
        User linkedActivityAuthor = null;
        if (null != comments.getAuthor()) {
            linkedActivityAuthor = comments.getAuthor();
        }

        if (null != linkedActivityAuthor) {
            final User finalLinkedActivityAuthor = linkedActivityAuthor;
            // Appending an empty string turns a null avatar URL into the text "null" instead of
            // passing null; a failed load falls back to default_avatar.
            Picasso.with(context).load(finalLinkedActivityAuthor.getAvatarUrl() + "").into(originalAuthorAvatar, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
                }
            });
            usernameCommentator.setText(linkedActivityAuthor.getUsername());
        } else {
            // A comment without an author shows the default avatar and the name "deleted".
            originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
            usernameCommentator.setText("deleted");
        }

        if (null != comments.getText() && !comments.getText().isEmpty()) {
            commentText.setVisibility(View.VISIBLE);
            commentText.setText(EmojiMapUtil.replaceCheatSheetEmojis(comments.getText()));
        } else commentText.setVisibility(View.INVISIBLE);

        // A grid left over from a recycled binding is cleared in every case; a new
        // CreateMultiImageView is built only when the media has at least one edge.
        if (comments.getMedia() != null) {
            if (comments.getMedia().getEdges().size() > 0) {
                if (null != createMultiImageView) createMultiImageView.clearMainView();
                createMultiImageView = new CreateMultiImageView((android.app.Activity) context, activity, comments.getMedia().getEdges(), gridViewCustom, position, comments, itemView);
            } else {
                if (null != createMultiImageView) createMultiImageView.clearMainView();
            }
        } else {
            if (null != createMultiImageView) createMultiImageView.clearMainView();
        }

        // A YouTube link takes precedence over a generic link preview. A LinkPreview is created if
        // the comment has none, so getSecond below has an object to read.
        if (comments.getText() != null && YoutubeIdUtil.isYoutubeLink(comments.getText())) {

            if (null == comments.getLinkPreview()) {
                comments.setLinkPreview(new LinkPreview());
            }

            linkPreviewRelative.setVisibility(View.VISIBLE);
            linkedPreviewVideo.setVisibility(View.VISIBLE);
            linkedPreviewImage.setVisibility(View.GONE);
            linkedPreviewDescription.setVisibility(View.GONE);
            code = YoutubeIdUtil.getIdYoutubeVideoWithText(comments.getText());
            if (null != dialog) fullScreenHelper = new FullScreenHelper(dialog.getActivity());
            else fullScreenHelper = new FullScreenHelper(fragment.getActivity());

            // The view is initialized only once per holder; the listener's onReady reads the
            // comments passed to this first bind, and rebinds with a player already set take the
            // else branch.
            if (null == youTubePlayer)
                linkedPreviewVideo.initialize(youTubePlayer -> {
                    youTubePlayer.addListener(new AbstractYouTubePlayerListener() {

                        @Override
                        public void onReady() {
                            Constants.players.add(youTubePlayer);
                            CommentHolder.this.youTubePlayer = youTubePlayer;
                            // A nonzero saved second loads the video and plays it from there; zero
                            // only cues it.
                            if (!(0 == comments.getLinkPreview().getSecond()))
                                youTubePlayer.loadVideo(code, comments.getLinkPreview().getSecond());
                            else youTubePlayer.cueVideo(code, comments.getLinkPreview().getSecond());
                            setVideoTitle(linkedPreviewVideo.getPlayerUIController(), code);
                        }

                        @Override
                        public void onCurrentSecond(float second) {
                            super.onCurrentSecond(second);
                            CommentHolder.this.second = second;
                        }

                        @Override
                        public void onStateChange(PlayerConstants.PlayerState state) {
                            super.onStateChange(state);
                            // When this player starts, every other registered player is paused, so
                            // at most one of them plays through this path.
                            if (state == PlayerConstants.PlayerState.PLAYING) {
                                for (YouTubePlayer player : Constants.players) {
                                    if (!youTubePlayer.equals(player)) {
                                        player.pause();
                                    }
                                }
                            }
                        }
                    });
                    // Entering full screen is handed to YoutubeActivity rather than handled in the
                    // row.
                    addFullScreenListenerToPlayer(youTubePlayer);
                }, true);
            else {
                // A reused player switches straight to the new comment's code using the same
                // load-or-cue rule.
                if (!(0 == comments.getLinkPreview().getSecond()))
                    youTubePlayer.loadVideo(code, comments.getLinkPreview().getSecond());
                else
                    youTubePlayer.cueVideo(code, comments.getLinkPreview().getSecond());
            }

            // Makes sure the recycled player view is not left in full-screen mode from an earlier
            // binding.
            linkedPreviewVideo.exitFullScreen();
        } else {
            if (comments.getText() != null && LinkUtil.isLink(comments.getText())) {
                // A preview already stored on the comment is shown at once without a network call;
                // the host's activity is the Picasso context.
                if (null != comments.getLinkPreview()) {
                    linkedPreviewVideo.setVisibility(View.GONE);
                    linkPreviewRelative.setVisibility(View.VISIBLE);
                    linkedPreviewImage.setVisibility(View.VISIBLE);
                    linkedPreviewDescription.setVisibility(View.VISIBLE);
                    linkedPreviewDescription.setText(comments.getLinkPreview().getDescription());
                    if (null != fragment) {
                        Picasso.with(fragment.getActivity())
                                .load(comments.getLinkPreview().getPictureUrl())
                                .into(linkedPreviewImage);
                    } else {
                        Picasso.with(dialog.getActivity())
                                .load(comments.getLinkPreview().getPictureUrl())
                                .into(linkedPreviewImage);
                    }
                } else {
                    // Otherwise the linkPreviewData string resource is formatted with the link
                    // that LinkUtil extracts and is sent as a JSON body together with the user's
                    // access token and client id.
                    String data = String.format(context.getString(R.string.linkPreviewData), LinkUtil.getLink(comments.getText()));
                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody requestBody = RequestBody.create(JSON, data);

                    RestClient restClient = new RestClient();
                    // The request runs on the io scheduler and the result is delivered on the main
                    // thread, so the views can be changed inside the callback.
                    restClient.getApiService().linkPreviewData(user.getAccessToken(), user.getClientId(), requestBody)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(response -> {
                                System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                                if (response.isSuccessful() && null != response.body()) {
                                    if (null == response.body().getErrors()) {
                                        LinkPreview preview = response.body().getData().getLinkPreview();
                                        if (null != preview) {
                                            // The preview is stored on the comment even if the row
                                            // has been rebound meanwhile, so a later bind of that
                                            // comment uses it directly. The identity check then
                                            // keeps a late response from drawing over another
                                            // comment's views.
                                            comments.setLinkPreview(preview);
                                            if (CommentHolder.this.comments != comments) return;
                                            linkedPreviewVideo.setVisibility(View.GONE);
                                            linkPreviewRelative.setVisibility(View.VISIBLE);
                                            linkedPreviewImage.setVisibility(View.VISIBLE);
                                            linkedPreviewDescription.setVisibility(View.VISIBLE);
                                            linkedPreviewDescription.setText(preview.getDescription());
                                            if (null != fragment) {
                                                Picasso.with(fragment.getActivity())
                                                        .load(preview.getPictureUrl())
                                                        .into(linkedPreviewImage);
                                            } else {
                                                Picasso.with(dialog.getActivity())
                                                        .load(preview.getPictureUrl())
                                                        .into(linkedPreviewImage);
                                            }
                                        }
                                    }
                                }
                            }, this::handleError);
                }
            } else {
                // Text without any link hides the whole preview area.
                linkPreviewRelative.setVisibility(View.GONE);
            }
        }

        // The creation time is read as UTC and shown relative to now with minute resolution; for
        // example, a time five minutes before now gives "5 minutes ago".
        commentTime.setText(DateUtils.getRelativeTimeSpanString(convertTimeToUnix(comments.getCreatedAt()), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        // Both counts are formatted with the default locale, so digits follow the device language.
        commentsLikeCount.setText(String.format(Locale.getDefault(), "%d", comments.getLikesCount()));
        countReplyComments.setText(String.format(Locale.getDefault(), "%d", comments.getCommentsCount()));

        if (comments.getLiked()) {
            likeCommentIcon.setImageResource(R.drawable.like_icon_click);
        } else {
            likeCommentIcon.setImageResource(R.drawable.like_icon);
        }

        // With no replies, the reply count is removed from the layout and the expand arrow only
        // hidden, so the arrow keeps its space.
        if (comments.getCommentsCount() > 0) {
            expandComment.setVisibility(View.VISIBLE);
            countReplyComments.setVisibility(View.VISIBLE);
        } else {
            countReplyComments.setVisibility(View.GONE);
            expandComment.setVisibility(View.INVISIBLE);
        }
    }

    private void handleError(Throwable t) {
        t.printStackTrace();
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC into epoch milliseconds; for example, "1970-01-01
     * 00:01:00" gives 60000. A string that fails to parse is logged and returns 0, which is the
     * epoch itself.
     */
    private long convertTimeToUnix(String time) {
        Log.d("TIMEZONE", time);
        long unix = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = sdf.parse(time);
            unix = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();

        }
        return unix;
    }

    /**
     * Fetches the video's info for the id on the io scheduler of the io.reactivex package, which
     * differs from the rx package used for the link-preview call. The title is then set on the
     * player UI on the main thread; a failure is only logged.
     */
    final void setVideoTitle(PlayerUIController playerUIController, String code) {
        YouTubeDataEndpoint.getVideoInfoFromYouTubeDataAPIs(code)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(video -> playerUIController.setVideoTitle(video.getVideoTitle()),
                        e -> Log.e(getClass().getSimpleName(), "Can't retrieve video title, are you connected to the internet?"));
    }

    /**
     * Entering full screen starts YoutubeActivity with the code, the current second and the
     * position under request code 100, launched from whichever host is set, so the result returns
     * to that host.
     */
    private void addFullScreenListenerToPlayer(YouTubePlayer youTubePlayer) {
        linkedPreviewVideo.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                Intent i = new Intent(context, YoutubeActivity.class);
                i.putExtra("CODE_VIDEO", code);
                i.putExtra("SECOND", second);
                i.putExtra("POSITION", position);
                if (null != fragment) {
                    fragment.startActivityForResult(i, 100);
                } else {
                    dialog.startActivityForResult(i, 100);
                }
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
                // do nothing
            }
        });
    }
}
