/*
 * Binds one chat row to a Message, as a system notice, the signed-in user's own bubble or a
 * friend's bubble, and fills in text, timestamp, read status, avatar, attached media grid and a
 * link or YouTube preview. The constructor looks up every view once and registers the holder as
 * the click handler. bindViews then runs each time the row is recycled and stores the bound
 * message, which onClick and the asynchronous preview callbacks read later. Pausing players goes
 * through the static Constants.players list shared by all holders. Entering fullscreen hands the
 * video id, second and position to YoutubeActivity through the fragment.
 */
package com.ralvabex.mybubblz.adapters.holders.message;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.YoutubeActivity;
import com.ralvabex.mybubblz.aws.Constants;
import com.ralvabex.mybubblz.fragment.photo.PhotoListFragment;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.LinkPreview;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Message;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.utils.EmojiMapUtil;
import com.ralvabex.mybubblz.utils.LinkUtil;
import com.ralvabex.mybubblz.utils.asymetric.CreateMultiImageView;
import com.ralvabex.mybubblz.utils.video.FullScreenHelper;
import com.ralvabex.mybubblz.utils.video.YouTubeDataEndpoint;
import com.ralvabex.mybubblz.utils.video.YoutubeIdUtil;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;
import com.squareup.picasso.Picasso;
import com.vanniktech.emoji.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One onClick serves both media grids and both link previews and tells them apart by view id, so
 * the own and friend previews, which share ids, reach the same link handler.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final EmojiTextView userMessage;
    public final EmojiTextView friendMessage;
    public final LinearLayout relativeFriendMessage;
    public final LinearLayout relativeUserMessage;
    public final TextView userMessageDate;
    public final TextView userMessageStatus;
    public final TextView friendMessageDate;
    public final LinearLayout gridViewCustomFriends;
    public final LinearLayout gridViewCustomUser;
    public final CircleImageView friendAvatar;
    public final CircleImageView userAvatar;
    public final RelativeLayout linkPreviewRelative;
    public final View linkViewMy;
    public final  ImageView disableLinkPreview;
    YouTubePlayerView linkedPreviewVideo;
    public ImageView linkedPreviewImage;
    public TextView linkedPreviewDescription;
    public final RelativeLayout linkPreviewRelativeFriend;
    public final View linkViewFriend;
    public final  ImageView disableLinkPreviewFriend;
    YouTubePlayerView linkedPreviewVideoFriend;
    public ImageView linkedPreviewImageFriend;
    public TextView linkedPreviewDescriptionFriend;
    public final RelativeLayout relativeSystemMessage;
    public final CircleImageView userSystemMessageAvatar;
    public final TextView systemGroupChatMessage;
    private CreateMultiImageView friendMultiImageView;
    private CreateMultiImageView myMultiImageView;
    private boolean isGroupChat;
    private Context context;
    private Fragment fragment;
    /**
     * One crawler per holder, used only for the own-side preview when the message has no stored
     * LinkPreview.
     */
    public TextCrawler textCrawler = new TextCrawler();
    /**
     * bindViews checks these for null to choose between initializing the player view for the first
     * time and reusing the held player to cue or load the new video.
     */
    YouTubePlayer youTubePlayer;
    YouTubePlayer youTubePlayerFriend;
    /**
     * A new helper is created on every YouTube bind for the matching side.
     */
    private FullScreenHelper fullScreenHelper;
    private FullScreenHelper fullScreenHelperFriend;
    private User user;
    private Message message;
    /**
     * Video id of the most recently bound YouTube link on either side; both fullscreen listeners
     * read this same field when fullscreen is entered.
     */
    String code;
    /**
     * Playback second sent to YoutubeActivity; it is read when fullscreen is entered, not when the
     * listener is attached.
     */
    float second;
    /**
     * Position passed to bindViews and forwarded as POSITION to YoutubeActivity, while the media
     * and gallery code uses getAdapterPosition instead.
     */
    private int position;

    public MessageViewHolder(View v, Context context,Fragment fragment, boolean isGroupChat) {
        super(v);
        this.context = context;
        this.fragment = fragment;

        // The signed-in user is read once from default preferences as JSON; its access token and
        // client id authenticate the friend-side link preview request.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        String json = preferences.getString("user", null);
        user = new Gson().fromJson(json, User.class);

        // mainView is declared at the end of the class but, being final, gets its value here.
        mainView = v;
        userMessage = (EmojiTextView) v.findViewById(R.id.userMessage);
        friendMessage = (EmojiTextView) v.findViewById(R.id.friendMessage);
        relativeFriendMessage = (LinearLayout) v.findViewById(R.id.relativeFriendMessage);
        relativeUserMessage = (LinearLayout) v.findViewById(R.id.relativeUserMessage);
        userMessageDate = (TextView) v.findViewById(R.id.userMessageDate);
        userMessageStatus = (TextView) v.findViewById(R.id.userMessageStatus);
        friendMessageDate = (TextView) v.findViewById(R.id.friendMessageDate);
        gridViewCustomFriends = (LinearLayout)v.findViewById(R.id.gridViewCustomFriends);
        gridViewCustomUser = (LinearLayout)v.findViewById(R.id.gridViewCustomUser);
        friendAvatar  = (CircleImageView)v.findViewById(R.id.friendAvatar);
        userAvatar  = (CircleImageView)v.findViewById(R.id.userAvatar);
        linkPreviewRelative = (RelativeLayout)v.findViewById(R.id.linkPreviewRelativeMy);
        linkViewMy = v.findViewById(R.id.linkPreviewMy);
        // The own and friend previews include the same layout, so their children share ids;
        // scoping each lookup to its container returns the right instance.
        disableLinkPreview = (ImageView)linkViewMy.findViewById(R.id.disableLinkPreview);
        linkedPreviewVideo = (YouTubePlayerView)linkViewMy.findViewById(R.id.linkPreviewVideo);
        linkedPreviewImage = (ImageView)linkViewMy.findViewById(R.id.linkPreviewImage);
        linkedPreviewDescription = (TextView) linkViewMy.findViewById(R.id.linkPreviewDescription);
        // The video view starts visible and the disable button hidden; bindViews later switches
        // between video, image and description for each message.
        linkedPreviewVideo.setVisibility(View.VISIBLE);
        disableLinkPreview.setVisibility(View.GONE);

        linkPreviewRelativeFriend = (RelativeLayout)v.findViewById(R.id.linkPreviewRelativeFriend);
        linkViewFriend = v.findViewById(R.id.linkPreviewFriend);
        disableLinkPreviewFriend = (ImageView)linkViewFriend.findViewById(R.id.disableLinkPreview);
        linkedPreviewVideoFriend = (YouTubePlayerView)linkViewFriend.findViewById(R.id.linkPreviewVideo);
        linkedPreviewImageFriend = (ImageView)linkViewFriend.findViewById(R.id.linkPreviewImage);
        linkedPreviewDescriptionFriend = (TextView) linkViewFriend.findViewById(R.id.linkPreviewDescription);
        linkedPreviewVideoFriend.setVisibility(View.VISIBLE);

        relativeSystemMessage = (RelativeLayout)v.findViewById(R.id.relativeSystemMessage);
        userSystemMessageAvatar = (CircleImageView)v.findViewById(R.id.userSystemMessageAvatar);
        systemGroupChatMessage = (TextView) v.findViewById(R.id.systemGroupChatMessage);
        disableLinkPreviewFriend.setVisibility(View.GONE);
        // The holder handles clicks on both media grids and on the image and description of both
        // link previews.
        gridViewCustomFriends.setOnClickListener(this);
        gridViewCustomUser.setOnClickListener(this);
        linkedPreviewImageFriend.setOnClickListener(this);
        linkedPreviewDescriptionFriend.setOnClickListener(this);
        linkedPreviewImage.setOnClickListener(this);
        linkedPreviewDescription.setOnClickListener(this);
        // isGroupChat decides which read field bindViews checks for the status label.
        this.isGroupChat = isGroupChat;
    }

    @Override
    public void onClick(View view) {
        // Both preview containers use R.id.linkPreviewImage and R.id.linkPreviewDescription, so
        // one test covers both sides; every other registered view is a media grid.
        int vId = view.getId();
        if (vId == R.id.linkPreviewImage || vId==R.id.linkPreviewDescription) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // A stored preview's URL takes priority; otherwise the link is pulled from the message
            // text. message is the one last passed to bindViews, so this handler depends on a
            // prior bind.
            i.setData(Uri.parse(message.getLinkPreview() != null ? message.getLinkPreview().getUrl() : LinkUtil.getLink(message.getText())));
            fragment.startActivity(i);
        } else {
            PhotoListFragment photoListFragment = new PhotoListFragment();
            ArrayList<Edge<Medium>> edges = new ArrayList<>();
            edges.addAll(message.getMedia().getEdges());
            // The gallery gets the media edges and the whole message as JSON, opens at index 0,
            // and receives this row's adapter position as global. It then replaces content_frame
            // with a back stack entry, so Back returns to the chat.
            Bundle extras = new Bundle();
            extras.putInt("position", 0);
            extras.putInt("global", getAdapterPosition());
            String json = new Gson().toJson(edges);
            String messageJson = new Gson().toJson(message);
            extras.putString("media", json);
            extras.putString("message", messageJson);
            photoListFragment.setArguments(extras);
            ((Activity)context).getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame,
                    photoListFragment, "ViewPhotoID")
                    .commit();
        }
    }

    /**
     * Pauses every registered player and then empties the shared static list, so later
     * stopYoutubePlayers calls do nothing until players are registered again.
     */
    public void destroyYoutubePlayers(){
        stopYoutubePlayers();
        Constants.players.clear();
    }

    /**
     * Constants.players is static and shared by all holders, so one call pauses the players of
     * every row, not only this one.
     */
    public void stopYoutubePlayers(){
        for (YouTubePlayer youTubePlayer : Constants.players) {
            youTubePlayer.pause();
        }
    }

    /**
     * Each call resets the visibility of all three layouts, because a recycled holder still shows
     * the previous message's state. Position and message are stored first because onClick, the
     * preview callbacks and the fullscreen listeners read them later.
     */
    public void bindViews(Message localMessage, int position) {
        this.position = position;
        message = localMessage;
        String text = localMessage.getText();
        // A messageType of "system" takes precedence over authorship; ordinary messages may have a
        // null type, hence the null check.
        if (localMessage.getMessageType() != null && localMessage.getMessageType().equals("system")) {
            friendAvatar.setVisibility(View.GONE);
            userAvatar.setVisibility(View.GONE);
            relativeFriendMessage.setVisibility(View.GONE);
            relativeUserMessage.setVisibility(View.GONE);

            relativeSystemMessage.setVisibility(View.VISIBLE);
            // With an author, the username is put before the message text; without one, the row
            // shows the default avatar and the fixed text deleted.
            if (localMessage.getAuthor() != null) {
                Picasso.with(context).load(localMessage.getAuthor().getAvatarUrl() + "").into(userSystemMessageAvatar);
                systemGroupChatMessage.setText(localMessage.getAuthor().getUsername() + " " + localMessage.getText());
            } else {
                userSystemMessageAvatar.setImageResource(R.drawable.default_avatar);
                systemGroupChatMessage.setText("deleted");
            }
        } else if (localMessage.getIamAuthor()) {
            relativeSystemMessage.setVisibility(View.GONE);
            relativeFriendMessage.setVisibility(View.GONE);
            relativeUserMessage.setVisibility(View.VISIBLE);
            if (text != null && !text.isEmpty()) {
                userMessage.setVisibility(View.VISIBLE);
                // Text is trimmed and passed through EmojiMapUtil.replaceCheatSheetEmojis; null or
                // empty text hides the text view.
                userMessage.setText(EmojiMapUtil.replaceCheatSheetEmojis(text.trim()));
            } else
                userMessage.setVisibility(View.GONE);
            // The server timestamp string is parsed to epoch millis and then formatted relative to
            // today.
            userMessageDate.setText(messageTime(convertTimeToUnix(localMessage.getCreatedAt())));

            // In a group chat a message counts as read once getReadByAnybody is non-null; in a
            // one-to-one chat getReadAt decides. Otherwise the label says delivered.
            if(isGroupChat){
                if(localMessage.getReadByAnybody() == null){
                    userMessageStatus.setText(context.getString(R.string.message_status_delivered));
                } else {
                    userMessageStatus.setText(context.getString(R.string.message_status_read));
                }
            }else {
                if (localMessage.getReadAt() == null)
                    userMessageStatus.setText(context.getString(R.string.message_status_delivered));
                else
                    userMessageStatus.setText(context.getString(R.string.message_status_read));
            }
            // The friend avatar is INVISIBLE rather than GONE on this side, so it still takes up
            // its space in the layout.
            friendAvatar.setVisibility(View.INVISIBLE);
            userAvatar.setVisibility(View.VISIBLE);
            Picasso.with(context).load(localMessage.getAuthor().getAvatarUrl() + "").into(userAvatar);

            // Media are shown when the edge list is non-empty; text visibility is set again here
            // to follow the same rule as above.
            if (localMessage.getMedia() != null && localMessage.getMedia().getEdges().size() > 0) {
                if (text != null && !text.isEmpty()) {
                    userMessage.setVisibility(View.VISIBLE);
                } else
                    userMessage.setVisibility(View.GONE);
                gridViewCustomUser.setVisibility(View.VISIBLE);
                ArrayList<Edge<Medium>> edges = new ArrayList<>();
                edges.addAll(localMessage.getMedia().getEdges());
                // A new CreateMultiImageView is built on every bind. An existing one is cleared
                // first so images from the recycled row do not remain in gridViewCustomUser.
                if(myMultiImageView==null)
                    myMultiImageView = new CreateMultiImageView((Activity) context, edges, getAdapterPosition(), gridViewCustomUser,
                            localMessage, itemView);
                else {
                    myMultiImageView.clearMainView();
                    myMultiImageView = new CreateMultiImageView((Activity) context, edges, getAdapterPosition(), gridViewCustomUser,
                            localMessage, itemView);
                }
            } else {
                // Without media, any previous grid is cleared and hidden.
                if(myMultiImageView!=null)
                    myMultiImageView.clearMainView();
                gridViewCustomUser.setVisibility(View.GONE);
            }

            // YouTube links are tested before generic links, so a YouTube URL never reaches the
            // crawler.
            if (localMessage.getText() != null && YoutubeIdUtil.isYoutubeLink(localMessage.getText())) {
                // Attaching an empty LinkPreview when none exists keeps the later getSecond call
                // from reading null.
                if (localMessage.getLinkPreview() == null)
                    localMessage.setLinkPreview(new LinkPreview());
                linkPreviewRelative.setVisibility(View.VISIBLE);
                linkedPreviewVideo.setVisibility(View.VISIBLE);
                // The video replaces the image and description.
                linkedPreviewImage.setVisibility(View.GONE);
                linkedPreviewDescription.setVisibility(View.GONE);
                // code is overwritten here and read later by the fullscreen listener.
                code = YoutubeIdUtil.getIdYoutubeVideoWithText(localMessage.getText());
                fullScreenHelper = new FullScreenHelper(fragment.getActivity());
                // The first YouTube bind of this holder initializes the player view, and the
                // callback attaches the playback listener for this message and the fullscreen
                // listener. Once a player is held, later binds skip initialization.
                if (youTubePlayer == null) {
                    linkedPreviewVideo.initialize(initializedYouTubePlayer -> {
                        initializedYouTubePlayer.addListener(new MessageViewHolderVideoListener(this, initializedYouTubePlayer, localMessage));
                        addFullScreenListenerToPlayer(initializedYouTubePlayer);
                    }, true);
                } else {
                    // At second 0 the video is only cued, so it does not start on scroll; with a
                    // saved second it is loaded starting at that offset.
                    if (localMessage.getLinkPreview().getSecond() == 0)
                        youTubePlayer.cueVideo(code, localMessage.getLinkPreview().getSecond());
                    else
                        youTubePlayer.loadVideo(code, localMessage.getLinkPreview().getSecond());
                }
                // Clears any fullscreen state the recycled player view was left in.
                linkedPreviewVideo.exitFullScreen();
            } else if (localMessage.getText() != null && LinkUtil.isLink(localMessage.getText())) {
                // A preview already stored on the message is shown without any network work.
                if (localMessage.getLinkPreview() != null) {
                    linkedPreviewVideo.setVisibility(View.GONE);
                    linkPreviewRelative.setVisibility(View.VISIBLE);
                    linkedPreviewImage.setVisibility(View.VISIBLE);
                    linkedPreviewDescription.setVisibility(View.VISIBLE);
                    linkedPreviewDescription.setText(localMessage.getLinkPreview().getDescription());
                    Picasso.with(fragment.getActivity()).load(localMessage.getLinkPreview().getPictureUrl()).into(linkedPreviewImage);
                } else {
                    // Otherwise the page is crawled. The result is not saved on the message, so
                    // every later bind of that message crawls again.
                    LinkPreviewCallback pos = new LinkPreviewCallback(){

                        @Override
                        public void onPre() {

                        }

                        @Override
                        public void onPos(SourceContent sourceContent, boolean b) {
                            // The holder may have been rebound to another message before the crawl
                            // ends; this identity check drops the stale result instead of drawing
                            // it over the new row.
                            if (message != localMessage) return;
                            // Only a page with at least one image shows a preview, using the first
                            // image; otherwise the container keeps whatever visibility it already
                            // had.
                            if (sourceContent.getImages() != null && sourceContent.getImages().size() > 0) {
                                linkedPreviewVideo.setVisibility(View.GONE);
                                linkPreviewRelative.setVisibility(View.VISIBLE);
                                linkedPreviewImage.setVisibility(View.VISIBLE);
                                linkedPreviewDescription.setVisibility(View.VISIBLE);
                                linkedPreviewDescription.setText(sourceContent.getDescription());
                                Picasso.with(fragment.getActivity()).load(sourceContent.getImages().get(0)).into(linkedPreviewImage);
                            }
                        }
                    };
                    textCrawler.makePreview(pos, LinkUtil.getLink(localMessage.getText()));
                }
            } else {
                // Text without a link hides the preview container.
                linkPreviewRelative.setVisibility(View.GONE);
            }
        } else {
            // The friend avatar falls back from the full avatar URL to the thumbnail URL, and then
            // to the default drawable when the author or both URLs are null.
            friendAvatar.setVisibility(View.VISIBLE);
            userAvatar.setVisibility(View.GONE);

            if(localMessage.getAuthor() != null && localMessage.getAuthor().getAvatarUrl() !=null){
                Picasso.with(context).load(localMessage.getAuthor().getAvatarUrl() + "").into(friendAvatar);
            } else if(localMessage.getAuthor() != null && localMessage.getAuthor().getThumbAvatarUrl() !=null){
                Picasso.with(context).load(localMessage.getAuthor().getThumbAvatarUrl() + "").into(friendAvatar);
            } else {
                friendAvatar.setImageResource(R.drawable.default_avatar);
            }

            // Same grid handling as the own side, using friendMultiImageView and
            // gridViewCustomFriends.
            if (localMessage.getMedia() != null && localMessage.getMedia().getEdges().size() > 0) {
                if (text != null && !text.isEmpty()) {
                    friendMessage.setVisibility(View.VISIBLE);
                } else
                    friendMessage.setVisibility(View.GONE);
                gridViewCustomFriends.setVisibility(View.VISIBLE);
                if (friendMultiImageView == null) {
                    ArrayList<Edge<Medium>> edges = new ArrayList<>();
                    edges.addAll(localMessage.getMedia().getEdges());
                    friendMultiImageView = new CreateMultiImageView((Activity) context, edges, getAdapterPosition(), gridViewCustomFriends,
                            localMessage, itemView);
                } else {
                    friendMultiImageView.clearMainView();
                    ArrayList<Edge<Medium>> edges = new ArrayList<>();
                    edges.addAll(localMessage.getMedia().getEdges());
                    friendMultiImageView = new CreateMultiImageView((Activity) context, edges, getAdapterPosition(), gridViewCustomFriends,
                            localMessage, itemView);
                }
            } else {
                if (friendMultiImageView != null)
                    friendMultiImageView.clearMainView();
                gridViewCustomFriends.setVisibility(View.GONE);
            }
            // Same YouTube handling as the own side, with the friend player, helper and views;
            // code is shared by both sides.
            if (localMessage.getText() != null && YoutubeIdUtil.isYoutubeLink(localMessage.getText())) {
                if (localMessage.getLinkPreview() == null)
                    localMessage.setLinkPreview(new LinkPreview());
                linkPreviewRelativeFriend.setVisibility(View.VISIBLE);
                linkedPreviewVideoFriend.setVisibility(View.VISIBLE);
                linkedPreviewImageFriend.setVisibility(View.GONE);
                linkedPreviewDescriptionFriend.setVisibility(View.GONE);
                code = YoutubeIdUtil.getIdYoutubeVideoWithText(localMessage.getText());
                fullScreenHelperFriend = new FullScreenHelper(fragment.getActivity());
                if (youTubePlayerFriend == null) {
                    linkedPreviewVideoFriend.initialize(initializedYouTubePlayer -> {
                        initializedYouTubePlayer.addListener(new MessageViewHolderFriendVideoListener(this, initializedYouTubePlayer, localMessage));
                        addFullScreenListenerToPlayerFriend(initializedYouTubePlayer);
                    }, true);
                } else {
                    if (localMessage.getLinkPreview().getSecond() == 0)
                        youTubePlayerFriend.cueVideo(code, localMessage.getLinkPreview().getSecond());
                    else
                        youTubePlayerFriend.loadVideo(code, localMessage.getLinkPreview().getSecond());
                }
                linkedPreviewVideoFriend.exitFullScreen();
            } else if (localMessage.getText() != null && LinkUtil.isLink(localMessage.getText())) {
                // The friend side always asks the server for preview data instead of crawling or
                // reading a stored preview. The link is formatted into the JSON body template from
                // R.string.linkPreviewData.
                String s = String.format(context.getString(R.string.linkPreviewData), LinkUtil.getLink(localMessage.getText()));
                okhttp3.RequestBody body = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), s);
                // The request carries the stored user's access token and client id and runs on the
                // IO scheduler. The result is handled on the main thread, where views can be
                // changed, and a failure only prints its stack trace.
                new RestClient().getApiService().linkPreviewData(user.getAccessToken(), user.getClientId(), body)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(voidResponse -> {
                            System.out.println(voidResponse.message() + "\n"
                                    + voidResponse.raw() + "\n" + voidResponse.headers()+"\n");

                            // A preview is shown only for a successful response with a body, no
                            // errors and a non-null link preview.
                            if (voidResponse.isSuccessful() && voidResponse.body() != null) {
                                if(voidResponse.body().getErrors() == null){
                                    LinkPreview linkPreview = voidResponse.body().getData().getLinkPreview();
                                    if (linkPreview != null) {
                                        // The preview is saved on the message before the staleness
                                        // check, so a later click on this message opens
                                        // getLinkPreview().getUrl() even if the row has moved on.
                                        localMessage.setLinkPreview(linkPreview);
                                        // Skips the view update when the holder now shows another
                                        // message.
                                        if (message != localMessage) return;
                                        linkedPreviewVideoFriend.setVisibility(View.GONE);
                                        linkPreviewRelativeFriend.setVisibility(View.VISIBLE);
                                        linkedPreviewImageFriend.setVisibility(View.VISIBLE);
                                        linkedPreviewDescriptionFriend.setVisibility(View.VISIBLE);
                                        linkedPreviewDescriptionFriend.setText(localMessage.getLinkPreview().getDescription());
                                        Picasso.with(fragment.getActivity()).load(localMessage.getLinkPreview().getPictureUrl()).into(linkedPreviewImageFriend);
                                    }
                                }
                            }
                        }, Throwable::printStackTrace);
            } else {
                linkPreviewRelativeFriend.setVisibility(View.GONE);
            }
            // Bubble visibilities are switched to the friend layout after the preview work has
            // been started.
            relativeFriendMessage.setVisibility(View.VISIBLE);
            relativeUserMessage.setVisibility(View.GONE);
            relativeSystemMessage.setVisibility(View.GONE);
            if (text != null && !text.isEmpty()) {
                friendMessage.setVisibility(View.VISIBLE);
                friendMessage.setText(EmojiMapUtil.replaceCheatSheetEmojis(text.trim()));
            } else
                friendMessage.setVisibility(View.GONE);
            // Same timestamp path as the own side.
            friendMessageDate.setText(messageTime(convertTimeToUnix(localMessage.getCreatedAt())));
        }
    }

    /**
     * Parses the timestamp as UTC, first in the space-separated form and then in the ISO form.
     * Returns 0 when neither matches, which messageTime then shows as the epoch converted to local
     * time.
     */
    private long convertTimeToUnix(String strDate) {
        Log.d("TIMEZONE", strDate);
        Log.d(MessageViewHolder.class.getSimpleName(), strDate);
        SimpleDateFormat utcFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Setting UTC makes the parsed millis independent of the device's time zone.
        utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        // Stays 0 if both parse attempts fail.
        Long timeInMillis = 0L;
        try {
            date = utcFormatter.parse(strDate);
            timeInMillis = date.getTime();
        } catch (ParseException e) {
            // Falls back to the ISO 8601 form; 0 if neither format matches
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            // The quoted 'Z' is matched as a literal character, not as a zone, so GMT is set
            // explicitly to read the time as UTC.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                date = formatter.parse(strDate);
                timeInMillis = date.getTime();
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        }
        return timeInMillis;
    }

    /**
     * Picks the label by comparing calendar day, month and year in the device's default zone. In
     * an English locale, a message at 14:05 today shows 02:05 PM, one from yesterday shows
     * Yesterday 02:05 PM, and older ones show the month name and day with no year.
     */
    private String messageTime(long timeInMillis){
        Log.d(MessageViewHolder.class.getSimpleName(), timeInMillis+"");
        Calendar messageTime = Calendar.getInstance(Locale.getDefault());
        messageTime.setTimeInMillis(timeInMillis);

        Calendar today = Calendar.getInstance(Locale.getDefault());
        Calendar yesterday = Calendar.getInstance(Locale.getDefault());
        // Subtracting one DATE rolls over month and year, so on the first of a month yesterday is
        // the last day of the previous month.
        yesterday.add(Calendar.DATE, -1);

        // hh is the 12-hour clock and aa the AM/PM marker.
        SimpleDateFormat timeSDF = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        SimpleDateFormat dateSDF = new SimpleDateFormat("MMMM dd, hh:mm aa", Locale.getDefault());

        // All three fields must match, since the day of month alone would also match the same day
        // in other months or years.
        if (today.get(Calendar.DAY_OF_MONTH) == messageTime.get(Calendar.DAY_OF_MONTH) &&
                today.get(Calendar.MONTH) == messageTime.get(Calendar.MONTH)
                && today.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR)) {
            return timeSDF.format(timeInMillis);
        } else if (yesterday.get(Calendar.DAY_OF_MONTH) == messageTime.get(Calendar.DAY_OF_MONTH) &&
                yesterday.get(Calendar.MONTH) == messageTime.get(Calendar.MONTH)
                && yesterday.get(Calendar.YEAR) == messageTime.get(Calendar.YEAR)) {
            return "Yesterday " + timeSDF.format(timeInMillis);
        } else {
            return dateSDF.format(timeInMillis);
        }
    }

    /**
     * Fetches video metadata off the main thread with RxJava 2 schedulers (the REST call above
     * uses RxJava 1) and sets the title on the player's UI controller on the main thread; a
     * failure is only logged.
     */
    final void setVideoTitle(PlayerUIController playerUIController, String videoId) {
        YouTubeDataEndpoint.getVideoInfoFromYouTubeDataAPIs(videoId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        videoInfo -> playerUIController.setVideoTitle(videoInfo.getVideoTitle()),
                        error -> Log.e(getClass().getSimpleName(), "Can't retrieve video title, are you connected to the internet?")
                );
    }

    /**
     * Entering fullscreen does not enlarge the inline player. It starts YoutubeActivity for result
     * with request code 100 through the fragment, so the result goes to the fragment. code, second
     * and position are read when the event fires, so they hold the latest bound values; exiting
     * does nothing.
     */
    private void addFullScreenListenerToPlayer(YouTubePlayer youTubePlayer) {
        linkedPreviewVideo.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                Intent intent = new Intent(context, YoutubeActivity.class);
                intent.putExtra("CODE_VIDEO", code);
                intent.putExtra("SECOND", second);
                intent.putExtra("POSITION", position);
                fragment.startActivityForResult(intent,100);
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
            }
        });
    }

    /**
     * Friend-side copy of the listener above; both sides read the same code, second and position
     * fields.
     */
    private void addFullScreenListenerToPlayerFriend(YouTubePlayer youTubePlayer) {
        linkedPreviewVideoFriend.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                Intent intent = new Intent(context, YoutubeActivity.class);
                intent.putExtra("CODE_VIDEO", code);
                intent.putExtra("SECOND", second);
                intent.putExtra("POSITION", position);
                fragment.startActivityForResult(intent,100);
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
            }
        });
    }

    /**
     * Root view of the row, given its value in the constructor.
     */
    public final View mainView;
}
