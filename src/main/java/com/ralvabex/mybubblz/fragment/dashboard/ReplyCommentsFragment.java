/*
 * Shows one comment, taken from the fragment arguments, with its author, text, media, link or
 * YouTube preview, like count and reply count, followed by a paged list of its replies fetched
 * from the server. It also lets the user compose a reply with text, emoji, @-tagged friends,
 * photos, GIFs, videos and Dropbox links. onCreateView binds the views, reads the logged-in user
 * from shared preferences and starts the first reply fetch, and onClick dispatches every tap. A
 * send builds a CreateCommentRequest from the input and the shared attachment lists, which
 * onActivityResult fills, and may resolve a link preview before createComments posts it. Like,
 * reply-count, edit and delete results are copied into the FeedDetailFragment found by tag, at
 * index position. Every network call runs on the io scheduler and reports on the main thread; the
 * calls added to compositeSubscription are released in onDestroy.
 */
package com.ralvabex.mybubblz.fragment.dashboard;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.chooser.android.DbxChooser;
import com.google.gson.Gson;
import com.leocardz.link.preview.library.TextCrawler;
import com.ralvabex.mybubblz.FriendActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.UpdateCommentActivity;
import com.ralvabex.mybubblz.YoutubeActivity;
import com.ralvabex.mybubblz.adapters.recycler.attach.AttachFileAdapter;
import com.ralvabex.mybubblz.adapters.recycler.dashboard.CommentsAdapter;
import com.ralvabex.mybubblz.adapters.recycler.friends.FriendsAdapterSimple;
import com.ralvabex.mybubblz.interfaces.OnClickAttachListener;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Comments;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.LinkPreview;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.dashboard.bubbles.LikeResponse;
import com.ralvabex.mybubblz.models.dashboard.comment.CreateCommentRequest;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Const;
import com.ralvabex.mybubblz.utils.LinkUtil;
import com.ralvabex.mybubblz.utils.asymetric.CreateMultiImageView;
import com.ralvabex.mybubblz.utils.attach.AttachPopupWindow;
import com.ralvabex.mybubblz.utils.imagepicker.ImageBase64;
import com.ralvabex.mybubblz.utils.video.FullScreenHelper;
import com.ralvabex.mybubblz.utils.video.YouTubeDataEndpoint;
import com.ralvabex.mybubblz.utils.video.YoutubeIdUtil;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ReplyCommentsFragment extends Fragment implements View.OnClickListener, AttachFileAdapter.UploadVideoCallback{


    /**
     * Bundle key for the last visible reply position, saved just before older replies are
     * requested and read back when they arrive, so the scroll can be moved to a matching row.
     */
    private static final String ARGS_SCROLL_POS = "ARGS_SCROLL_POS";
    private static final String ARGS_SCROLL_OFFSET = "ARGS_SCROLL_OFFSET";
    /**
     * Page size used for both the reply query and the friend search; the friend load-more listener
     * also treats a list shorter than this as already complete.
     */
    private static final int maxLoadFeedSize = 10;

    private static final String TAG = ReplyCommentsFragment.class.getSimpleName();
    /**
     * Adapter for the reply rows, built over replyComments itself, so changes to that list
     * followed by a notify call are how the visible rows change.
     */
    private CommentsAdapter commentsAdapter;
    private SwipyRefreshLayout swipeRefreshComment;
    private LinearLayout gridViewCustom;
    private RelativeLayout linkPreviewRelative;

    private CircleImageView originalAuthorAvatar;
    private TextView usernameCommentator, commentTime, commentsLikeCount, commentsReplyCount;
    private EmojiTextView commentText;
    private ImageView expandComment, likeCommentIcon, replyComment;

    /**
     * Scroll container for the whole screen, the header comment and the reply list together, which
     * is why the reply RecyclerView has nested scrolling turned off.
     */
    NestedScrollView scrollViewReplyComment;
    private ProgressBar loadNestedComment;
    private RecyclerView replyCommentRecyclerView;
    private EmojiEditText enterComment;
    private ImageView attachFileComment, openEmoji, sendMessage;
    private ProgressBar sendingProgressBar;
    private RecyclerView attachFileRecyclerView;
    private View linkView;
    public TextView linkedPreviewDescription;
    public ImageView linkedPreviewImage;

    private TextView loadMore;

    private RestInterface client;
    /**
     * Reply edges in display order. Pages fetched later are inserted at index 0 and replies posted
     * from this screen are appended at the end.
     */
    private ArrayList<Edge<Comments>> replyComments = new ArrayList<>();
    /**
     * The comment being replied to, deserialized from the "comment" argument; its id is the parent
     * id for every fetched and created reply, and its like and reply counts are updated locally
     * after server responses.
     */
    Comments comments;
    /**
     * Feed item that owns the thread; its note, post, medium or album supplies the object id and
     * type sent with each new reply.
     */
    private Activity activity;
    private User user;
    /**
     * Non-null only between a "show more" tap, which stores the scroll position here, and the next
     * successful non-empty reply page, which consumes it and sets it back to null.
     */
    private Bundle outState;

    private Bitmap attachBitmap = null;
    /**
     * Cursor of the first edge of the last loaded reply page, wrapped in backslash-escaped quotes
     * so it can be placed directly in the formatted request text; empty means the first page is
     * wanted.
     */
    private String loadCommentCursor = "";
    private String avatarName;
    /**
     * Index of this comment in the parent fragment's comment list; every write-back to that list
     * and its adapter uses it.
     */
    private int position;

    private CreateMultiImageView createMultiImageView;
    public TextCrawler textCrawler = new TextCrawler();
    /**
     * Uris of all attachments in the order they were added: gallery and camera photos, GIFs,
     * videos and Dropbox links. Its size enforces the limit of 10 attachments, and
     * AttachFileAdapter displays this same list.
     */
    private ArrayList<Uri> uriPhotos = new ArrayList<>();
    /**
     * Local file paths of the attachments whose extension is "gif"; on send they are encoded
     * separately and skipped in the photo loop.
     */
    private ArrayList<String> uriGifs = new ArrayList<>();
    /**
     * Pictures payload of the next reply; cleared and rebuilt on every send, GIF encodings first.
     */
    private ArrayList<String> base64Array = new ArrayList<>();
    private ArrayList<Bitmap> attachBitmapArray = new ArrayList<>();

    /**
     * Empty until the first successful reply load sets it to a fixed text fragment that the reply
     * template takes with the cursor; a bottom swipe resets it to empty along with the cursor.
     */
    private String before = "";
    /**
     * Set by a bottom swipe refresh so the next successful response replaces the list instead of
     * prepending to it and then scrolls to the top; cleared once that response is handled.
     */
    private boolean isSwipe = false;
    /**
     * Timer that clears isTextPress 500 ms after the latest text change; each change cancels the
     * previous one and schedules a new one.
     */
    private Timer timer;
    private ArrayList<String> links = new ArrayList<>();

    /**
     * Preview attached to the next reply. getLinkPreview replaces it and the disableLinkPreview
     * button clears it; it is not reset after a successful send.
     */
    private LinkPreview linkPreview;

    /**
     * Cursor of the last friend edge received, used to request the next page of the @-mention
     * search.
     */
    private String loadAfterCursorFriend = "";
    private AttachFileAdapter attachAdapter;
    private PopupWindow tagPopupWindow;
    /**
     * Text from the last '@' to the end of the input, '@' included; searches send it without the
     * first character.
     */
    private String friendKeyword = "";
    private CompositeSubscription compositeSubscription;
    /**
     * Handle of the latest friend search. Removing it from compositeSubscription before a new
     * search also unsubscribes it, so a slower earlier search cannot add its results after a newer
     * one.
     */
    private Subscription findFriendSubscription;
    /**
     * Friend edges shown in the @-mention popup, shared with tagFriendsAdapter; cleared whenever
     * the mention keyword changes or a user is picked.
     */
    private ArrayList<Edge<User>> friendsList = new ArrayList<>();
    private AttachPopupWindow attachPopupWindow;
    private FriendsAdapterSimple tagFriendsAdapter;
    private EmojiPopup emojiPopup;
    /**
     * Tracks whether the emoji panel is taken to be open. It is flipped by layout changes of the
     * input, set to true after any text change and set to false after a successful send.
     */
    private boolean isVisibleEmoji = false;

    /**
     * True from the moment text starts changing until the 500 ms timer fires, so layout changes
     * caused by typing do not flip isVisibleEmoji.
     */
    private boolean isTextPress = false;

    private FullScreenHelper fullScreenHelper;
    YouTubePlayer youTubePlayer;
    YouTubePlayerView linkedPreviewVideo;
    String code;
    float second;

    private static final int MENU_BUBBLE_FROM_GALLERY = 3;
    private static final int MENU_BUBBLE_FROM_CAMERA = 4;

    /**
     * Feed detail screen found by the tag "FeedDetailID"; stays null when that fragment is absent,
     * and then every write-back to it is skipped.
     */
    private FeedDetailFragment parentFragment;

    private Context context;
    private RelativeLayout relativeContextMenu;
    private RelativeLayout mainReplyCommentLayout;

    /**
     * Inflates the layout, reads the arguments, binds all views and listeners, starts the first
     * reply fetch and fills the header from the comment, so the header shows before replies
     * arrive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the system adds the returned view to the container itself.
        View bottomSheet = inflater.inflate(R.layout.fragment_dialog_reply_comment, container, false);
        // A new composite per view creation; every request added to it is unsubscribed together in
        // onDestroy.
        compositeSubscription  = new CompositeSubscription();
        context = getActivity();

        // All three values come from the caller's arguments: the comment and feed item as Gson
        // JSON strings, and the list position, which defaults to 0.
        if (getArguments() != null){
            comments = new Gson().fromJson(getArguments().getString("comment"), Comments.class);
            activity = new Gson().fromJson(getArguments().getString("activity"), Activity.class);
            position = getArguments().getInt("position", 0);
        }

        // instanceof also rejects a null lookup result, so parentFragment stays null when no
        // fragment has the tag.
        Fragment fragment = ((android.app.Activity) context).getFragmentManager().findFragmentByTag("FeedDetailID");
        if (fragment instanceof FeedDetailFragment){
            parentFragment = (FeedDetailFragment) fragment;
        }

        swipeRefreshComment = (SwipyRefreshLayout) bottomSheet.findViewById(R.id.swipeRefreshComment);

        gridViewCustom = (LinearLayout) bottomSheet.findViewById(R.id.gridViewCustom);

        linkPreviewRelative = (RelativeLayout) bottomSheet.findViewById(R.id.linkPreviewRelative);

        linkView = bottomSheet.findViewById(R.id.linkPreviewAttach);
        // Hidden until the comment's text turns out to hold a YouTube URL or another link.
        linkView.setVisibility(View.GONE);
        linkedPreviewVideo = linkView.findViewById(R.id.linkPreviewVideo);
        linkedPreviewImage = linkView.findViewById(R.id.linkPreviewImage);
        linkedPreviewDescription = linkView.findViewById(R.id.linkPreviewDescription);

        relativeContextMenu = (RelativeLayout) bottomSheet.findViewById(R.id.relativeContextMenu);

        originalAuthorAvatar = (CircleImageView) bottomSheet.findViewById(R.id.originalAuthorAvatar);
        usernameCommentator = (TextView) bottomSheet.findViewById(R.id.usernameCommentator);
        commentText = (EmojiTextView) bottomSheet.findViewById(R.id.commentText);
        commentTime = (TextView) bottomSheet.findViewById(R.id.commentTime);
        commentsLikeCount = (TextView) bottomSheet.findViewById(R.id.commentsLikeCount);
        likeCommentIcon = (ImageView) bottomSheet.findViewById(R.id.likeCommentIcon);
        replyComment = (ImageView) bottomSheet.findViewById(R.id.replyComment);
        expandComment = (ImageView) bottomSheet.findViewById(R.id.expandComment);
        commentsReplyCount = (TextView) bottomSheet.findViewById(R.id.commentsReplyCount);
        scrollViewReplyComment = (NestedScrollView) bottomSheet.findViewById(R.id.scrollViewReplyComment);
        loadMore = (TextView) bottomSheet.findViewById(R.id.showMoreComment);
        mainReplyCommentLayout = (RelativeLayout) bottomSheet.findViewById(R.id.mainReplyCommentLayout);

        loadNestedComment = (ProgressBar) bottomSheet.findViewById(R.id.loadNestedComment);
        replyCommentRecyclerView = (RecyclerView) bottomSheet.findViewById(R.id.replyCommentRecyclerView);

        enterComment = (EmojiEditText) bottomSheet.findViewById(R.id.enterComment);
        attachFileComment = (ImageView) bottomSheet.findViewById(R.id.attachFileComment);
        openEmoji = (ImageView) bottomSheet.findViewById(R.id.openEmoji);
        sendMessage = (ImageView) bottomSheet.findViewById(R.id.sendMessage);
        sendingProgressBar = (ProgressBar) bottomSheet.findViewById(R.id.sendingProgressBar);
        attachFileRecyclerView = (RecyclerView) bottomSheet.findViewById(R.id.attachFileList);

        // Focus goes to the input up front so the reply icon and the keyboard helpers find it as
        // the target.
        enterComment.requestFocus();
        swipeRefreshComment.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue,
                R.color.materialRed, R.color.materialOrange);

        swipeRefreshComment.setOnRefreshListener(refreshListener);
        enterComment.addTextChangedListener(newMessageTextWatcher);

        // The input's layout changes when the keyboard or emoji panel appears or disappears.
        // Unless the change comes from typing, each change flips isVisibleEmoji and dismisses the
        // emoji popup if it was marked as visible, so open and close events alternate the flag.
        enterComment.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if (!isTextPress){
                    if (isVisibleEmoji){ // close emoji
                        emojiPopup.dismiss();
                    }

                    isVisibleEmoji = !isVisibleEmoji;
                }
                Log.d("123456", "CHANGE = "+ isVisibleEmoji);
            }
        });

        openEmoji.setOnClickListener(this);
        relativeContextMenu.setOnClickListener(this);
        likeCommentIcon.setOnClickListener(this);
        attachFileComment.setOnClickListener(this);
        sendMessage.setOnClickListener(this);
        loadMore.setOnClickListener(this);
        usernameCommentator.setOnClickListener(this);
        linkedPreviewImage.setOnClickListener(this);
        linkedPreviewDescription.setOnClickListener(this);
        replyComment.setOnClickListener(this);

        // Stays hidden until a reply page shows the comment has more replies than are loaded.
        loadMore.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        replyCommentRecyclerView.setHasFixedSize(false);
        // With nested scrolling off, the outer NestedScrollView scrolls the header and all reply
        // rows as one page.
        replyCommentRecyclerView.setNestedScrollingEnabled(false);
        replyCommentRecyclerView.setLayoutManager(layoutManager);
        // The adapter receives replyComments itself, so additions made in this class appear once
        // the matching notify call runs.
        commentsAdapter = new CommentsAdapter(getActivity(), null, this, activity, replyComments, replyCommentRecyclerView, null, position);

        replyCommentRecyclerView.setAdapter(commentsAdapter);

        client = new RestClient().getApiService();

        // The logged-in user is stored as Gson JSON under "user" in the default shared
        // preferences; its access token and client id go with every request here.
        SharedPreferences sp  = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String userJson = sp.getString("user", null);
        user = new Gson().fromJson(userJson, User.class);
        // First page: both the cursor and the before fragment are empty.
        getReplyComments(user.getAccessToken(), user.getClientId(), loadCommentCursor, before);
        User author = comments.getAuthor();
        // The edit and delete menu is shown only when the logged-in user's username equals the
        // comment author's.
        if (user.getUsername().equals(author.getUsername())){
            relativeContextMenu.setVisibility(View.VISIBLE);
        }else{
            relativeContextMenu.setVisibility(View.GONE);
        }
        // Concatenating with "" passes the text "null" rather than a null reference when the
        // author has no avatar URL; any load failure puts the default avatar in place.
        Picasso.with(context)
                .load(""+author.getAvatarUrl())
                .into(originalAuthorAvatar, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
                    }
                });


        // YouTube branch. A LinkPreview is created if missing because its stored second is read to
        // decide how playback resumes. A second of 0 cues the video, showing it without starting;
        // any other value loads it and starts playing from that point.
        if (comments.getText() != null && YoutubeIdUtil.isYoutubeLink(comments.getText())) {

            if (comments.getLinkPreview() == null){
                comments.setLinkPreview(new LinkPreview());
            }
            linkPreviewRelative.setVisibility(View.VISIBLE);
            code = YoutubeIdUtil.getIdYoutubeVideoWithText(comments.getText());
            fullScreenHelper = new FullScreenHelper(getActivity());

            linkView.setVisibility(View.VISIBLE);
            linkedPreviewVideo.setVisibility(View.VISIBLE);

            // The first time, the player view initializes asynchronously and onReady stores the
            // player. Later calls reuse the stored player directly.
            if (youTubePlayer == null){
                linkedPreviewVideo.initialize(player -> {
                    player.addListener(new AbstractYouTubePlayerListener() {
                        @Override
                        public void onReady() {
                            youTubePlayer = player;
                            if (comments.getLinkPreview().getSecond() == 0){
                                player.cueVideo(code, comments.getLinkPreview().getSecond());
                            }else{
                                player.loadVideo(code, comments.getLinkPreview().getSecond());
                            }
                        }
                    });
                    // Entering full screen opens YoutubeActivity; its result comes back through
                    // onActivityResult with request code 100.
                    addFullScreenListenerToPlayer(player);
                }, true);
            }else{
                if (comments.getLinkPreview().getSecond() == 0){
                    youTubePlayer.cueVideo(code, comments.getLinkPreview().getSecond());
                }else{
                    youTubePlayer.loadVideo(code, comments.getLinkPreview().getSecond());
                }
            }
            // Makes sure the inline player starts out of full-screen mode.
            linkedPreviewVideo.exitFullScreen();
        }

        usernameCommentator.setText(author.getUsername());
        // Non-YouTube link branch. A preview already stored on the comment is shown at once.
        // Otherwise one is requested from the server and stored on the comment, so a tap on the
        // image or description can open its URL.
        if (comments.getText() != null && LinkUtil.isLink(comments.getText()) && !YoutubeIdUtil.isYoutubeLink(comments.getText())){

            if (comments.getLinkPreview() != null){
                linkView.setVisibility(View.VISIBLE);
                linkedPreviewVideo.setVisibility(View.GONE);

                linkPreviewRelative.setVisibility(View.VISIBLE);
                linkedPreviewImage.setVisibility(View.VISIBLE);
                linkedPreviewDescription.setVisibility(View.VISIBLE);
                linkedPreviewDescription.setText(comments.getLinkPreview().getDescription());
                Picasso.with(getActivity())
                        .load(comments.getLinkPreview().getPictureUrl())
                        .into(linkedPreviewImage);

            }else{
                // The preview template is filled with the link that LinkUtil.getLink extracts from
                // the comment text.
                String linkRequest = String.format(getString(R.string.linkPreviewData), LinkUtil.getLink(comments.getText()));
                Log.d(TAG, linkRequest);
                RequestBody data = RequestBody.create(MediaType.parse("application/json"), linkRequest);

                client.linkPreviewData(user.getAccessToken(), user.getClientId(), data)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            System.out.println(response.message()+"\n"+response.raw()+"\n"+response.headers()+"\n");
                            // The preview is shown only for a successful HTTP response with no
                            // errors and a non-null preview; any other outcome leaves the preview
                            // area as it was.
                            if (response.isSuccessful()){
                                if (response.body() != null && response.body().getErrors() == null){
                                    LinkPreview linkPreview = response.body().getData().getLinkPreview();
                                    if (linkPreview != null){
                                        comments.setLinkPreview(linkPreview);
                                        linkedPreviewVideo.setVisibility(View.GONE);

                                        linkPreviewRelative.setVisibility(View.VISIBLE);
                                        linkedPreviewImage.setVisibility(View.VISIBLE);
                                        linkedPreviewDescription.setVisibility(View.VISIBLE);
                                        linkedPreviewDescription.setText(linkPreview.getDescription());
                                        Picasso.with(getActivity())
                                                .load(linkPreview.getPictureUrl())
                                                .into(linkedPreviewImage);
                                    }
                                }
                            }
                        }, Throwable::printStackTrace);
            }
        }else{
            usernameCommentator.setText(author.getUsername());
        }

        // Null or empty text uses INVISIBLE rather than GONE, so the text view still takes up its
        // space in the layout.
        if (comments.getText() != null && !comments.getText().isEmpty()){
            commentText.setVisibility(View.VISIBLE);
            commentText.setText(comments.getText());
        }else{
            commentText.setVisibility(View.INVISIBLE);
        }

        // Creation time shown relative to now with minute resolution, so spans are never expressed
        // in seconds. An unparsable timestamp becomes 0 in convertTimeToUnix, so the span is
        // measured from the epoch.
        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(convertTimeToUnix(comments.getCreatedAt()),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);


        commentTime.setText(relativeTime);
        commentsLikeCount.setText(String.format(Locale.getDefault(), "%d", comments.getLikesCount()));
        commentsReplyCount.setText(String.format(Locale.getDefault(), "%d", comments.getCommentsCount()));


        // The media grid is built once, when the comment has media edges and no grid exists yet;
        // with no media, or an empty edge list, any existing grid is cleared.
        if (comments.getMedia() != null){
            if (comments.getMedia().getEdges().size() > 0){
                if (createMultiImageView == null){
                    createMultiImageView = new CreateMultiImageView((android.app.Activity) context,
                            activity, comments.getMedia().getEdges(),
                            gridViewCustom,
                            position,
                            comments,
                            bottomSheet);
                }
            }else{
                if (createMultiImageView != null){
                    createMultiImageView.clearMainView();
                }
            }
        }else{
            if (createMultiImageView != null){
                createMultiImageView.clearMainView();
            }
        }


        // The like icon follows the liked flag stored on the comment; setLikeDislike changes it
        // later from the server's answer.
        if (comments.getLiked()){
            likeCommentIcon.setImageResource(R.drawable.like_icon_click);
        }else{
            likeCommentIcon.setImageResource(R.drawable.like_icon);
        }

        // Reply count and expand arrow depend on whether the embedded reply connection has edges,
        // not on the numeric reply count.
        if (comments.getComment() != null && comments.getComment().getEdges().size() > 0){
            commentsReplyCount.setVisibility(View.VISIBLE);
            expandComment.setVisibility(View.VISIBLE);
        }else{
            commentsReplyCount.setVisibility(View.GONE);
            expandComment.setVisibility(View.INVISIBLE);
        }

        // Built after the views are bound, because the popup is rooted at mainReplyCommentLayout
        // and attached to the input.
        setUpEmojiPopup();

        // On devices whose Build.MANUFACTURER equals the checked string, touches on the input are
        // handled here. ACTION_DOWN forces focus and shows the soft keyboard. Returning true
        // consumes every touch event, so the EditText's own touch handling, such as moving the
        // cursor, does not run.
        if(Build.MANUFACTURER.equals("samsung")) {
            enterComment.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        enterComment.setFocusableInTouchMode(true);
                        enterComment.requestFocus();
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                .showSoftInput(enterComment, 0);
                    }
                    return true;
                }

            });
        }


        return bottomSheet;
    }



    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" timestamp as UTC into epoch milliseconds, for example
     * "1970-01-01 00:01:00" gives 60000. A ParseException is printed and 0 is returned.
     */
    private long convertTimeToUnix(String time){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long mils = 0;

        try {
            mils = sdf.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return mils;
    }

    /**
     * Builds a three-column grid over uriPhotos itself, so later additions to that list only need
     * a notify call. fullPath holds just the paths from the current pick result. Called when
     * attachAdapter is null, which is the case for the first attachment and again after a
     * successful send nulls it.
     */
    private void setAttachRecycler(ArrayList<Uri> photos, ArrayList<String> fullPath) {
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        attachFileRecyclerView.setHasFixedSize(false);
        attachFileRecyclerView.setNestedScrollingEnabled(false);
        attachFileRecyclerView.setLayoutManager(layoutManager);
        attachAdapter = new AttachFileAdapter(context, this, attachFileRecyclerView, photos);
        attachAdapter.setFullPath(fullPath);
        attachFileRecyclerView.setAdapter(attachAdapter);
    }

    /**
     * Single click handler for the reply icon, like, author name, preview, menu, send, emoji,
     * attach and show-more views; each case is chosen by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.replyComment:

                // Focuses the input and opens the keyboard so the user can type a reply straight
                // away.
                enterComment.requestFocus();
                Const.openKeyboard((android.app.Activity) context);

                break;

            // like comment
            case R.id.likeCommentIcon:
                // The template depends on the current liked state: destroyLikeObject when liked,
                // likeObject otherwise. Both are formatted with the comment id and the "Comment"
                // object type. The final icon and count come from the server's answer, not from
                // this choice.
                String likeMessage;
                if (comments.getLiked()){
                    likeMessage = String.format(context.getString(R.string.destroyLikeObject), comments.getId(), "Comment");
                    setLikeDislike(commentsLikeCount, likeCommentIcon, likeMessage, user.getAccessToken(), user.getClientId(), comments);

                }else{
                    likeMessage = String.format(context.getString(R.string.likeObject), comments.getId(), "Comment");
                    setLikeDislike(commentsLikeCount, likeCommentIcon, likeMessage, user.getAccessToken(), user.getClientId(), comments);
                }
                break;

            case R.id.usernameCommentator:
                // The author's profile opens with the author as JSON. Because it starts from the
                // host activity with request code 10, the result goes to the activity's
                // onActivityResult, not directly to this fragment's.
                Intent intent = new Intent(context, FriendActivity.class);
                intent.putExtra("user", new Gson().toJson(comments.getAuthor()));
                ((android.app.Activity)context).startActivityForResult(intent, 10);
                break;

            case R.id.linkPreviewImage:
            case R.id.linkPreviewDescription:
                // Opens the preview's URL in whatever app handles ACTION_VIEW for it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(comments.getLinkPreview().getUrl()));
                startActivity(i);
                break;

            case R.id.relativeContextMenu:
                showPopupMenu(relativeContextMenu, position, comments.getId());
                break;

            case R.id.disableLinkPreview:
                // Dropping the preview means the next send carries no link fields unless
                // getLinkPreview finds one for a URL in the text.
                linkPreview = null;
                linkPreviewRelative.setVisibility(View.GONE);
                break;
            case R.id.sendMessage:

                // The keyboard and emoji panel are closed before sending, so the layout settles
                // while the request runs.
                IBinder binder =  enterComment.getWindowToken();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(binder, 0);

                if (emojiPopup != null && emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }

                // Reset so the layout changes caused by the keyboard closing count toward the
                // emoji flag again.
                isTextPress = false;
                String messageString = enterComment.getText().toString().trim();

                CreateCommentRequest request = new CreateCommentRequest();
                request.setParentId(comments.getId());

                // Link fields come first from the stored preview; getLinkPreview may overwrite
                // them when the message contains a URL.
                if (linkPreview != null){
                    request.setLinkDescription(linkPreview.getDescription());
                    request.setLinkTitle(linkPreview.getTitle());
                    request.setLinkUrl(linkPreview.getUrl());
                    request.setPictureUrl(linkPreview.getPictureUrl());
                }


                // A message that is empty after trimming and has no attachments is rejected with a
                // snackbar. Clearing the input removes any leftover spaces.
                if (messageString.isEmpty() && uriPhotos.size() <= 0){
                    Snackbar.make(mainReplyCommentLayout, getResources().getString(R.string.error_empty_comment), Snackbar.LENGTH_SHORT).show();
                    enterComment.setText("");
                    break;
                }

                request.setText(messageString);

                // Object id and type come from the first non-null of note, post, medium and album,
                // in that order; if all four are null, neither is set.
                if (activity.getNote() != null){
                    request.setObjectId(activity.getNote().getId());
                    request.setObjectType(activity.getObjectType());
                }else if(activity.getPost() != null){
                    request.setObjectId(activity.getPost().getId());
                    request.setObjectType(activity.getObjectType());
                }else if(activity.getMedium() != null){
                    request.setObjectId(activity.getMedium().getId());
                    request.setObjectType(activity.getObjectType());
                }else if (activity.getAlbum() != null){
                    request.setObjectId(activity.getAlbum().getId());
                    request.setObjectType(activity.getObjectType());
                }

                // GIFs are encoded first through ImageBase64's path-based constructor. When every
                // attachment is a GIF, for example 2 GIFs among 2 Uris giving 2 - 2 = 0, pictures
                // are set here, because the loop below skips GIFs and so would never call
                // setPictures.
                base64Array.clear();
                if (uriGifs.size() > 0){
                    // convert gif to base64
                    for (String val : uriGifs){
                        base64Array.add(new ImageBase64(context, val).bitmapToBase64());
                    }
                    if (uriPhotos.size() - uriGifs.size() == 0){
                        request.setPictures(base64Array);
                    }
                }

                // Each remaining attachment is sorted by type. GIF extensions and video MIME types
                // are skipped; video MIME types are also skipped whenever no adapter exists. Web
                // URLs go to videoLinks or pictures depending on the MIME type their extension
                // maps to. Local Uris are decoded to a bitmap and added as base64.
                if (uriPhotos.size() > 0){
                    try {
                        // if there is any photos and video links

                        for (Uri uri : uriPhotos){
                            // Extension of the last path segment: "IMG_1.jpg" gives "jpg". With no
                            // dot, lastIndexOf returns -1, so the substring starts at 0 and the
                            // whole segment is used.
                            String file = uri.getLastPathSegment().substring(uri.getLastPathSegment().lastIndexOf(".") + 1);
                            // exclude gif files
                            if (file.equals("gif")){
                                continue;
                            }

                            // exclude video files
                            if (attachAdapter == null || attachAdapter.checkMimeType(uri).contains("video")){
                                continue;
                            }

                            // fill base64 array with bitmap and video links
                            boolean isWebUrl = Patterns.WEB_URL.matcher(uri.toString()).matches();
                            if (isWebUrl){
                                Log.d(TAG, uri.getPath());
                                String x =  uri.toString();
                                String[] uri_params = x.split("\\?");
                                String url= uri_params[0]+"?raw=1";
                                // video format check
                                MimeTypeMap map = MimeTypeMap.getSingleton();
                                String ext = MimeTypeMap.getFileExtensionFromUrl(uri_params[0]);
                                String type = null;
                                if (ext != null) {
                                    type = map.getMimeTypeFromExtension(ext);
                                }

                                // An unknown extension maps to an empty type, which falls through
                                // to the pictures branch.
                                if (type == null) {
                                    type = "";
                                }
                                if (type.contains("video")){
                                    // The list is created on the first video link and appended to
                                    // after that.
                                    if (request.getVideoLinks() != null && request.getVideoLinks().size() > 0){
                                        request.getVideoLinks().add(url);
                                    }else{
                                        request.setVideoLinks(new ArrayList<String>(Arrays.asList(url)));
                                    }
                                }else{
                                    base64Array.add(url);
                                }
                            }else{
                                // Local Uris are decoded through the content resolver; the file
                                // extension of the last segment is passed to ImageBase64 as the
                                // image format.
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                                String imageFormat = uri.getLastPathSegment();
                                int dot = imageFormat.lastIndexOf(".")+1;
                                imageFormat = imageFormat.substring(dot);
                                ImageBase64 imageBase64 = new ImageBase64(context, imageFormat, bitmap);
                                String base = imageBase64.bitmapToBase64();
                                base64Array.add(base);
                            }
                            // The same list object is set after every item, so once the loop ends
                            // the request holds all encodings, GIFs first.
                            request.setPictures(base64Array);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Video links that AttachFileAdapter reports as uploaded are added after any
                // Dropbox video links, or become the whole list when there are none.
                if (attachAdapter != null && attachAdapter.getUploadVideoLink() != null && attachAdapter.getUploadVideoLink().size() >0){
                    if (request.getVideoLinks() != null && request.getVideoLinks().size() > 0){
                        request.getVideoLinks().addAll(attachAdapter.getUploadVideoLink());
                    }else{
                        request.setVideoLinks(attachAdapter.getUploadVideoLink());
                    }
                }


                // The progress bar replaces the send button until createComments or getLinkPreview
                // hands back a result or an error.
                sendingProgressBar.setVisibility(View.VISIBLE);
                sendMessage.setVisibility(View.INVISIBLE);

                // If the message contains URLs, the last one is previewed first and getLinkPreview
                // posts the reply from its callback. Otherwise the request is serialized to JSON
                // and posted directly.
                links =  new Const().getUrls(messageString);
                if (links.size() > 0){
                    getLinkPreview(user.getAccessToken(), user.getClientId(), links.get(links.size() - 1), request);
                }else{
                    createComments(user.getAccessToken(), user.getClientId(), new Gson().toJson(request));
                }

                break;

            // show emoji box
            case R.id.openEmoji:
                Log.d("123456", "Flag = "+isVisibleEmoji);
                // When the emoji panel is not marked visible, the keyboard is opened before the
                // toggle so the panel has a keyboard area to take over.
                isTextPress = false;
                if (!isVisibleEmoji){
                    Const.openKeyboard((android.app.Activity)context);
                }
                emojiPopup.toggle();
                break;

            case R.id.attachFileComment:

                // Emoji panel and keyboard are closed before the attach menu appears; a new
                // AttachPopupWindow is made on each tap and wired to onClickAttachListener.
                if (emojiPopup != null && emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }
                Const.hideKeyboard(getActivity());

                attachPopupWindow = new AttachPopupWindow(context, mainReplyCommentLayout, enterComment);
                attachPopupWindow.setOnClickAttachListener(onClickAttachListener);
                attachPopupWindow.showPopup((android.app.Activity) context);
                break;

            // load more comments
            case R.id.showMoreComment:

                // Saves the last visible row before requesting the next page with the current
                // cursor; the response uses it to restore the scroll after rows are inserted
                // above.
                LinearLayoutManager layoutManager = (LinearLayoutManager) replyCommentRecyclerView.getLayoutManager();
                int lastItem = layoutManager.findLastVisibleItemPosition();
                outState = new Bundle();
                outState.putInt(ARGS_SCROLL_POS, lastItem);
                getReplyComments(user.getAccessToken(), user.getClientId(), loadCommentCursor, before);

                break;
        }
    }

    /**
     * Stops reply videos when the screen is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (commentsAdapter != null){
            commentsAdapter.stopVideos();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Const.hideKeyboard(getActivity());
    }

    /**
     * Releases reply videos, unsubscribes every request in the composite and closes the emoji
     * panel so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (commentsAdapter != null){
            commentsAdapter.destroyVideos();
        }
        if (compositeSubscription != null &&
                !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }
        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        }

        returnToFragment();

    }

    private void returnToFragment() {
    }

    /**
     * Only a bottom-direction swipe reloads. Resetting the cursor and the before fragment requests
     * the first page again, and isSwipe makes the response replace the list rather than prepend to
     * it.
     */
    private SwipyRefreshLayout.OnRefreshListener refreshListener = new SwipyRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(SwipyRefreshLayoutDirection direction) {

            if (direction == SwipyRefreshLayoutDirection.BOTTOM){
                loadCommentCursor = "";
                before = "";
                isSwipe = true;
                getReplyComments(user.getAccessToken(), user.getClientId(), loadCommentCursor, before);
            }
        }
    };


    /**
     * Anchored on the context-menu view. Edit opens UpdateCommentActivity and delete calls
     * deleteComment; the position and commentId parameters carry the field values passed in by
     * onClick.
     */
    private void showPopupMenu(RelativeLayout supportActionBar, int position, int commentId) {
        PopupMenu popupMenu = new PopupMenu(context, supportActionBar);
        popupMenu.getMenuInflater().inflate(R.menu.menu_user_comment, popupMenu.getMenu());
        // implement click listener for menu
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.edit_comment:
                        updateComment(comments, position);
                        return true;
                    case R.id.delete_comment:
                        deleteComment(position, commentId, user.getAccessToken(), user.getClientId());
                        return true;
                    default:
                        return false;
                }
            }
        });
        // finally show popup
        popupMenu.show();
    }

    /**
     * Started from this fragment, so the result arrives in this fragment's onActivityResult under
     * request code 1 with the edited comment as JSON.
     */
    private void updateComment(Comments comments, int position) {
        Intent intent = new Intent(context, UpdateCommentActivity.class);
        intent.putExtra("comment", new Gson().toJson(comments));
        intent.putExtra("position", position);
        startActivityForResult(intent, 1);
    }


    /**
     * Shows the keyboard for the input, but only when the input actually takes focus.
     */
    public void startWriteMessage(){
        if (enterComment.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(enterComment, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // comment's writer
    private void createComments(String token, String clientId, String mess){
        // The comment field-selection template is filled with the user field list and fixed
        // arguments, then embedded with the serialized reply JSON in the createComment template.
        // On success the returned comment becomes an Edge appended at the end of the list, and the
        // list scrolls to the bottom after 500 ms so the new row is laid out first.
        String userFields = getActivity().getString(R.string.fragment_my_feed_mobile_user);
        String commentRequest = String.format(getActivity().getString(R.string.fragment_comments), userFields, 1, "", userFields);
        String request = String.format(context.getString(R.string.createComment), commentRequest, mess);
        Log.d(TAG, request);
        RequestBody data = RequestBody.create(MediaType.parse("application/json"), request);
        Subscription createCommentSubscription = client.createComment(token, clientId, data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message()+"\n"+response.raw()+"\n"+response.headers()+"\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful()){
                        if (response.body() != null && response.body().getErrors() == null){
                            Edge<Comments> commentWithManyFields = new Edge<>();
                            commentWithManyFields.setResponse(response.body().getData().getCreateComment().getComment());
                            replyComments.add(commentWithManyFields);
                            Log.d(TAG, " comment size "+replyComments.size());
                            commentsAdapter.notifyItemInserted(replyComments.size() - 1);
                            scrollViewReplyComment.postDelayed(() -> scrollViewReplyComment.fullScroll(View.FOCUS_DOWN), 500);
                            // The reply count goes up by one locally and on the parent's copy at
                            // position, so both screens agree without a reload.
                            comments.setCommentsCount(comments.getCommentsCount() + 1);
                            commentsReplyCount.setText(String.format(Locale.getDefault(), "%d", comments.getCommentsCount()));

                            if (parentFragment != null){
                                parentFragment.getComments().get(position).getResponse().setCommentsCount(parentFragment.getComments().get(position).getResponse().getCommentsCount() + 1);
                                parentFragment.getCommentsAdapter().notifyItemChanged(position);
                            }

                            // Clears the input and all attachment state. Nulling attachAdapter
                            // makes the next attachment build a new grid adapter over the emptied
                            // uriPhotos.
                            enterComment.setText("");
                            attachBitmapArray.clear();
                            base64Array.clear();
                            uriPhotos.clear();
                            uriGifs.clear();
                            attachAdapter = null;
                            attachFileRecyclerView.setVisibility(View.GONE);

                            linkPreviewRelative.setVisibility(View.GONE);
                            isVisibleEmoji = false;

                        }else{
                            if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0){
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainReplyCommentLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // Restored after any response, successful or not; the error callback below
                    // restores it too.
                    sendingProgressBar.setVisibility(View.GONE);
                    sendMessage.setVisibility(View.VISIBLE);
                }, throwable -> {
                    sendingProgressBar.setVisibility(View.GONE);
                    sendMessage.setVisibility(View.VISIBLE);
                    throwable.printStackTrace();
                    // Only connection and timeout failures show a snackbar; every other failure is
                    // just printed.
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException){
                        Snackbar.make(mainReplyCommentLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                });
        compositeSubscription.add(createCommentSubscription);
    }

    // load reply comments of parent comment
    private void getReplyComments(String token, String clientId, String afterComment, String beforeComment){
        // The reply template is filled with the user field list, the page size of 10, the before
        // fragment, the after cursor and the user field list again, then embedded with the parent
        // comment id.
        String userFields = context.getString(R.string.fragment_my_feed_mobile_user);
        String commentRequest = String.format(context.getString(R.string.fragment_comments_reply), userFields,
                maxLoadFeedSize, beforeComment, afterComment, userFields);
        String request = String.format(context.getString(R.string.replyComment), comments.getId(), commentRequest);
        Log.d(TAG, request);
        RequestBody data = RequestBody.create(MediaType.parse("application/json"), request);
        Subscription noteSubscription = client.comment(token, clientId, data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Both loading indicators are cleared as soon as any response arrives.
                    swipeRefreshComment.setRefreshing(false);
                    loadNestedComment.setVisibility(View.GONE);

                    System.out.println(response.message()+"\n"+response.raw()+"\n"+response.headers()+"\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful()){
                        if (response.body() != null && response.body().getErrors() == null){

                            // Set after the first successful response, so later page requests
                            // include the fragment with the cursor.
                            before = ", before:";

                            Comments comment = response.body().getData().getComment();

                            // An empty page hides "show more"; with a swipe refresh the current
                            // rows are kept and only the scroll to the top happens.
                            if (comment.getComment().getEdges().size() > 0){
                                if (isSwipe){
                                    // A swipe refresh discards the loaded rows and resets the
                                    // adapter's nested listener before the fresh page goes in.
                                    replyComments.clear();
                                    commentsAdapter.setNewNestedListener();
                                }
                                // The next page is requested after the first edge of this one,
                                // whose cursor is wrapped in escaped quotes for the request text.
                                loadCommentCursor = "\\\"" + comment.getComment().getEdges().get(0).getCursor() + "\\\"";
                                replyComments.addAll(0, comment.getComment().getEdges());
                                commentsAdapter.notifyDataSetChanged();
                                // "Show more" depends on the parent's reply count against the rows
                                // loaded. With a count of 25, 10 or 20 loaded shows it and 25
                                // hides it; if more rows are loaded than counted, its visibility
                                // is left unchanged.
                                if (comments.getCommentsCount() == replyComments.size()){
                                    loadMore.setVisibility(View.GONE);
                                }else if(comments.getCommentsCount() > replyComments.size()) {
                                    loadMore.setVisibility(View.VISIBLE);
                                }

                                // Restores the position saved by "show more". With 20 rows after
                                // the load and a saved position of 9, index is 20 - 1 - 9 = 10,
                                // and the scroll view moves to that child's y. A missing child
                                // skips the scroll, and outState is cleared either way.
                                if (outState != null){
                                    int lastState = outState.getInt(ARGS_SCROLL_POS);
                                    int index = replyComments.size() - 1 - lastState;
                                    View v = replyCommentRecyclerView.getChildAt(index);
                                    if (v != null){
                                        float all = v.getY();
                                        scrollViewReplyComment.scrollTo(0, (int) all);
                                    }
                                    outState = null;
                                }
                            }else{
                                loadMore.setVisibility(View.GONE);
                            }

                            // After a swipe refresh the view returns to the top after 500 ms, once
                            // the new rows are laid out.
                            if (isSwipe){
                                isSwipe = false;
                                scrollViewReplyComment.postDelayed(() -> scrollViewReplyComment.fullScroll(View.FOCUS_UP), 500);
                            }
                        }else{
                            if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0){
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainReplyCommentLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, throwable -> {
                    swipeRefreshComment.setRefreshing(false);
                    loadNestedComment.setVisibility(View.GONE);
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException){
                        Snackbar.make(mainReplyCommentLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                });
        compositeSubscription.add(noteSubscription);
    }

    // like or unlike comment
    private void setLikeDislike(TextView likeCount, ImageView likeIcon, String likeRequest, String token, String clientId, Comments comments){
        // The response carries either createLike or destroyLike. Whichever is present sets the
        // count text, the parent's item at position, the icon and the local comment from the
        // server's liked flag and count, not from which request was sent.
        RequestBody data = RequestBody.create(MediaType.parse("application/json"), likeRequest);
        Subscription subscription = client.likeDislike(token, clientId, data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message()+"\n"+response.raw()+"\n"+response.headers()+"\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful()){
                        if (response.body() != null && response.body().getErrors() == null){
                            LikeResponse.CreateLike createLike = response.body().getData().getCreateLike();
                            LikeResponse.DestroyLike destroyLike = response.body().getData().getDestroyLike();

                            if (createLike != null){
                                likeCount.setText(String.format(Locale.getDefault(), "%d", createLike.getLike().getLikesCount()));

                                if (parentFragment != null){
                                    parentFragment.getComments().get(position).getResponse().setLiked(createLike.getLike().getLiked());
                                    parentFragment.getComments().get(position).getResponse().setLikesCount(createLike.getLike().getLikesCount());
                                    parentFragment.getCommentsAdapter().notifyItemChanged(position);
                                }

                                if (createLike.getLike().getLiked()){
                                    likeIcon.setImageResource(R.drawable.like_icon_click);
                                    comments.setLiked(createLike.getLike().getLiked());
                                    comments.setLikesCount(createLike.getLike().getLikesCount());
                                }else{
                                    likeIcon.setImageResource(R.drawable.like_icon);
                                    comments.setLiked(createLike.getLike().getLiked());
                                    comments.setLikesCount(createLike.getLike().getLikesCount());
                                }
                            }else if (destroyLike != null){
                                likeCount.setText(String.format(Locale.getDefault(), "%d", destroyLike.getLike().getLikesCount()));

                                if (parentFragment != null){
                                    parentFragment.getComments().get(position).getResponse().setLiked(destroyLike.getLike().getLiked());
                                    parentFragment.getComments().get(position).getResponse().setLikesCount(destroyLike.getLike().getLikesCount());
                                    parentFragment.getCommentsAdapter().notifyItemChanged(position);
                                }

                                if (destroyLike.getLike().getLiked()){
                                    likeIcon.setImageResource(R.drawable.like_icon_click);
                                    comments.setLiked(destroyLike.getLike().getLiked());
                                    comments.setLikesCount(destroyLike.getLike().getLikesCount());
                                }else{
                                    likeIcon.setImageResource(R.drawable.like_icon);
                                    comments.setLiked(destroyLike.getLike().getLiked());
                                    comments.setLikesCount(destroyLike.getLike().getLikesCount());
                                }
                            }

                        }else{
                            // Server-side errors are only printed; the icon and count keep their
                            // previous state.
                            if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0){
                                System.out.println(response.body().getErrors().get(0).getMessage());
                            }
                        }
                    }
                    // The like icon is re-enabled after every response and every failure.
                    likeIcon.setEnabled(true);
                }, throwable -> {
                    likeIcon.setEnabled(true);
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException){
                        Snackbar.make(mainReplyCommentLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    // delete comment
    private void deleteComment(int position, int commentId, String token, String clientId){
        // On a true status the comment is removed from the parent fragment's list at position.
        // notifyItemRangeChanged makes the rows after it rebind with their shifted positions. A
        // false status shows an error snackbar. This screen's own views are not changed either
        // way.
        String commentRequest = String.format(context.getString(R.string.deleteComment), commentId);
        Log.d(TAG, commentRequest);
        RequestBody data = RequestBody.create(MediaType.parse("application/json"), commentRequest);
        Subscription deleteSubscription = client.destroyComment(token, clientId, data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message()+"\n"+response.raw()+"\n"+response.headers()+"\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful()){
                        if (response.body() != null && response.body().getErrors() == null){
                            if (response.body().getData().getDestroyComment().getStatus()){
                                    if (parentFragment != null){
                                        parentFragment.getComments().remove(position);
                                        parentFragment.getCommentsAdapter().notifyItemRemoved(position);
                                        parentFragment.getCommentsAdapter().notifyItemRangeChanged(position, parentFragment.getComments().size());
                                    }

                                    returnToFragment();
                                }else{
                                    Snackbar.make(mainReplyCommentLayout, context.getString(R.string.delete_note_error), Snackbar.LENGTH_SHORT).show();
                                }
                            }else{
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0){
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainReplyCommentLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException){
                        Snackbar.make(mainReplyCommentLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                });
        compositeSubscription.add(deleteSubscription);
    }

    // set user's name to comment text after searching by a sign '@'
    public void setTagUser(User clickUser){
        // Replaces the last word before the cursor with "@" and the picked username. With "hi @jo
        // there" and the cursor at 6, the part before the cursor is "hi @jo", its last word "@jo"
        // starts at 3, and the result is "hi @john there". Because split drops trailing empty
        // strings, a part ending in a space uses the word before it. The cursor then moves to the
        // end of the whole text.
        String text = enterComment.getText().toString();
        int lastIndex = enterComment.getSelectionStart();
        String beforeCursor = text.substring(0, lastIndex);
        System.out.println("before cursor "+beforeCursor);

        String afterCursor = text.substring(lastIndex, text.length());
        System.out.println("after cursor "+afterCursor);

        String[] words = beforeCursor.split(" ");
        String lastWord = words[words.length-1];
        int tagStart = beforeCursor.lastIndexOf(lastWord);
        beforeCursor = beforeCursor.substring(0, tagStart) + "@"+clickUser.getUsername()
                + beforeCursor.substring(tagStart + lastWord.length());
        enterComment.setText(beforeCursor + afterCursor);
        enterComment.setSelection(enterComment.getText().length());

        // The popup and its adapter are expected to exist at this point, since a user can only be
        // picked from that popup.
        friendsList.clear();
        tagFriendsAdapter.notifyDataSetChanged();
        tagPopupWindow.dismiss();
    }

    // show popup window to select tagged users when type sign '@'
    public void showTagPopup() {
        // Builds a new popup and friend adapter over the shared friendsList on each call. It is
        // not focusable, so the input keeps focus and the keyboard while the user types the name,
        // and it drops down under the input and closes on outside touches.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_window_tag_people, null);
        RecyclerView friendRecycler = popupView.findViewById(R.id.friendRecyclerView);

        tagPopupWindow = new PopupWindow(mainReplyCommentLayout);
        tagPopupWindow.setContentView(popupView);
        tagPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        tagPopupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        tagPopupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        tagPopupWindow.setOutsideTouchable(true);
        tagPopupWindow.setFocusable(false);
        tagPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        tagPopupWindow.showAsDropDown(enterComment);

        setFriendsRecycler(friendRecycler);
    }

    // find users by keyword
    private void findUser(String token, String clientId, String afterCursor, String findKeyword){
        // Friend search with the page size, the paging cursor and the keyword. The previous search
        // is removed first so only the newest one can fill the list.
        String request = String.format(getString(R.string.currentUserFindFriend), maxLoadFeedSize, afterCursor, findKeyword);
        System.out.println(request);
        RequestBody data = RequestBody.create(MediaType.parse("application/json"), request);

        if (findFriendSubscription != null){
            compositeSubscription.remove(findFriendSubscription);
        }
        findFriendSubscription = client.currentUser(token, clientId, data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message()+"\n"+response.raw()+"\n"+response.headers()+"\n");
                    if (response.isSuccessful()){
                        if (response.body() != null && response.body().getErrors() == null){
                            System.out.println(new Gson().toJson(response.body()));
                            User.FriendsResponse friendsResponse = response.body().getData().getCurrentUser().getFriends();
                            // When the user has friends, the popup is created if missing and shown
                            // again if hidden, but only a non-empty page appends edges and
                            // advances the cursor. A friend count of zero closes the popup.
                            if (response.body().getData().getCurrentUser().getFriendsCount() > 0){
                                if (tagPopupWindow == null){
                                    showTagPopup();
                                }

                                if (friendsResponse.getEdges().size() > 0){
                                    if (!tagPopupWindow.isShowing()){
                                        showTagPopup();
                                    }
                                    loadAfterCursorFriend = friendsResponse.getEdges().get(friendsResponse.getEdges().size()  - 1).getCursor();
                                    friendsList.addAll(friendsResponse.getEdges());
                                    tagFriendsAdapter.notifyDataSetChanged();
                                }
                            }else{
                                if (tagPopupWindow != null){
                                    tagPopupWindow.dismiss();
                                }
                            }
                        }else{
                            // The popup is closed only when the server actually reports errors;
                            // other unsuccessful bodies leave it open.
                            if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0){
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                if (tagPopupWindow != null){
                                    tagPopupWindow.dismiss();
                                }
                            }
                        }
                    }
                }, throwable -> {
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainReplyCommentLayout, getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                    if (tagPopupWindow != null){
                        tagPopupWindow.dismiss();
                    }
                    throwable.printStackTrace();
                });
        compositeSubscription.add(findFriendSubscription);
    }

    /**
     * Vertical list inside the mention popup; the adapter asks for more through friendsListener.
     */
    private void setFriendsRecycler(RecyclerView friendRecycler) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        friendRecycler.setHasFixedSize(false);
        friendRecycler.setNestedScrollingEnabled(false);
        friendRecycler.setLayoutManager(layoutManager);
        tagFriendsAdapter = new FriendsAdapterSimple(context, friendsList, friendRecycler);
        tagFriendsAdapter.setOnLoadMoreListener(friendsListener);
        friendRecycler.setAdapter(tagFriendsAdapter);
    }

    private OnLoadMoreListener friendsListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            // Paging starts only when at least one full page of 10 friends is loaded, since a
            // shorter list already holds every match.
            if (friendsList.size() >= maxLoadFeedSize){
                findUser(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, friendKeyword);
            }
        }
    };

    // write message listener
    private TextWatcher newMessageTextWatcher = new TextWatcher() {
        // Marks that a layout change about to follow comes from typing, not from the keyboard or
        // emoji panel.
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            isTextPress = true;
        }

        // Finds a mention in progress: the text from the last '@' must have no space. "hi @jo"
        // gives the keyword "@jo" and a search for "jo". "hi @" resets the list without searching,
        // and "hi @jo x" closes and discards the popup. Text without '@' leaves the popup as it
        // is.
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            if (timer != null){
                timer.cancel();
            }

            if (charSequence.toString().contains("@")){
                if (!charSequence.toString().substring(charSequence.toString().lastIndexOf("@")).contains(" ")
                        && !charSequence.toString().substring(charSequence.toString().lastIndexOf("@")).endsWith(" ")){
                    friendKeyword = charSequence.toString().substring(charSequence.toString().lastIndexOf("@"));
                    System.out.println(friendKeyword);
                    friendsList.clear();
                    loadAfterCursorFriend = "";
                    if (tagFriendsAdapter != null){
                        tagFriendsAdapter.notifyDataSetChanged();
                        tagFriendsAdapter.setNewNestedListener();
                    }
                    if (friendKeyword.length() > 1){
                        findUser(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, friendKeyword.substring(1));
                    }
                }else{
                    if (tagPopupWindow != null){
                        tagPopupWindow.dismiss();
                        tagPopupWindow = null;
                    }
                }
            }

            // A new 500 ms timer clears isTextPress after typing pauses; the Timer runs this on
            // its own background thread.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isTextPress = false;
                }
            }, 500);
        }

        // Any edit marks the emoji panel as visible, so the next layout-driven flip treats it as
        // closing.
        @Override
        public void afterTextChanged(Editable editable) {
            Log.d("123456", "WATCHER = "+isVisibleEmoji);
            isVisibleEmoji = true;
        }
    };

    // get link preview data
    private void getLinkPreview(String token, String clientId, String link, CreateCommentRequest comment){
        // Fetches a preview for the given link and copies its fields into the request, replacing
        // any stored preview. The reply is posted whenever any response arrives, even one without
        // a preview; only a thrown failure stops the send and restores the send button.
        String linkRequest = String.format(getString(R.string.linkPreviewData), link);
        Log.d(TAG, linkRequest);
        RequestBody data = RequestBody.create(MediaType.parse("application/json"), linkRequest);

        Subscription subscription = client.linkPreviewData(token, clientId, data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message()+"\n"+response.raw()+"\n"+response.headers()+"\n");
                    if (response.isSuccessful()){
                        if (response.body() != null && response.body().getErrors() == null){
                            linkPreview = response.body().getData().getLinkPreview();
                            if (linkPreview != null){
                                comment.setLinkDescription(linkPreview.getDescription());
                                comment.setLinkTitle(linkPreview.getTitle());
                                comment.setLinkUrl(linkPreview.getUrl());
                                comment.setPictureUrl(linkPreview.getPictureUrl());
                            }
                        }else{
                            if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0){
                                System.out.println(response.body().getErrors().get(0).getMessage());
                            }
                        }
                    }
                    createComments(user.getAccessToken(), user.getClientId(), new Gson().toJson(comment));
                }, throwable -> {
                    sendingProgressBar.setVisibility(View.GONE);
                    sendMessage.setVisibility(View.VISIBLE);
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException){
                        Snackbar.make(mainReplyCommentLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    public Comments getComments() {
        return comments;
    }

    // get main feed detail fragment
    public FeedDetailFragment getMainFragment(){
        return parentFragment;
    }

    public TextView getCommentsReplyCount() {
        return commentsReplyCount;
    }

    @Override
    public void loadedVideo(String videoUrl) {
    }

    /**
     * Every attach option first enforces the limit: with 10 attachments already, the attach popup
     * closes and a snackbar explains the limit.
     */
    private OnClickAttachListener onClickAttachListener = new OnClickAttachListener() {
        @Override
        public void onGalleryClick(View view) {
            if (uriPhotos.size() >= 10){
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(mainReplyCommentLayout, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_SHORT).show();
                return;
            }

            GalleryConfig config = new GalleryConfig.Build()
                    .limitPickPhoto(10 - (uriPhotos != null ? uriPhotos.size() : 0))
                    .singlePhoto(false)
                    .hintOfPick(context.getString(R.string.dashboard_error_many_photo))
                    .isVideo(false)
                    .filterMimeTypes(new String[]{"video/*"})
                    .build();

                GalleryActivity.openActivity(ReplyCommentsFragment.this, getActivity(), 111, config);

        }

        @Override
        public void onCameraClick(View view) {
            if (uriPhotos.size() >= 10){
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(mainReplyCommentLayout, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_SHORT).show();
                return;
            }

            attachPopupWindow.startCamera(ReplyCommentsFragment.this, null);
        }

        @Override
        public void onVideoClick(View view) {
            if (uriPhotos.size() >= 10){
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(mainReplyCommentLayout, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_SHORT).show();
                return;
            }

            GalleryConfig config = new GalleryConfig.Build()
                    .limitPickPhoto(10)
                    .singlePhoto(false)
                    .hintOfPick(context.getString(R.string.dashboard_error_many_photo))
                    .isVideo(true)
                    .filterMimeTypes(new String[]{"image/*"})
                    .build();

            GalleryActivity.openActivity(ReplyCommentsFragment.this, getActivity(), 222, config);
        }

        @Override
        public void onVideoCameraClick(View view) {
            if (uriPhotos.size() >= 10){
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(mainReplyCommentLayout, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_SHORT).show();
                return;
            }

            attachPopupWindow.startVideoCamera(ReplyCommentsFragment.this, null);
        }

        @Override
        public void onDropboxClick(View view) {
            if (uriPhotos.size() >= 10){
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(mainReplyCommentLayout, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_SHORT).show();
                return;
            }

            attachPopupWindow.startDropBoxDialog(null, ReplyCommentsFragment.this);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Paths added by this one result only; they are handed to the adapter with setFullPath,
        // while uriPhotos keeps the full list.
        ArrayList<String> fullPath = new ArrayList<>();
        // return from youtube fullscreen
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == 100){
            if (data.getIntExtra("POSITION", -1) == -1){
                if (comments.getText() != null){
                    linkedPreviewVideo.exitFullScreen();
                    comments.getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
                    comments.getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0));
                    if (comments.getLinkPreview().getSecond() == 0){
                        youTubePlayer.cueVideo(code, comments.getLinkPreview().getSecond());
                    }else{
                        youTubePlayer.loadVideo(code, comments.getLinkPreview().getSecond());
                    }
                }
            }else{
                // if it is youtube in comments
                replyComments.get(data.getIntExtra("POSITION", 0)).getResponse().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
                replyComments.get(data.getIntExtra("POSITION", 0)).getResponse().getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0));
                commentsAdapter.notifyItemChanged(data.getIntExtra("POSITION", 0));
            }
        }

        if (resultCode == android.app.Activity.RESULT_OK){

            Log.d(TAG, "return from create activity");

            // Edited header comment: replaced in the parent's list at position and locally, and
            // the text view is refreshed.
            if (requestCode == 1){
                if (data.getStringExtra("updatedComment") != null){
                    Comments comment =  new Gson().fromJson(data.getStringExtra("updatedComment"), Comments.class);
                    if (parentFragment != null){
                        parentFragment.getComments().get(position).setResponse(comment);
                        parentFragment.getCommentsAdapter().notifyItemChanged(position);
                    }
                    this.comments = comment;
                    commentText.setText(comment.getText());
                }
            }

            if (requestCode == 10){
                if (data.getStringExtra("updatedComment") != null){
                    Comments comment =  new Gson().fromJson(data.getStringExtra("updatedComment"), Comments.class);
                    int position = data.getIntExtra("position", 0);
                    // Edited reply: the row at the returned position, default 0, takes the new
                    // comment and rebinds.
                    replyComments.get(position).setResponse(comment);
                    commentsAdapter.notifyItemChanged(position);
                    commentText.setText(comment.getText());
                }
            }

            // Paths are taken until attachments plus new paths reach 10, then a toast explains the
            // limit. With 7 attached and 5 picked, 3 are added. GIF paths are also recorded in
            // uriGifs, and every path becomes a FileProvider Uri.
            if (requestCode == 111){
                ArrayList<String> localImages = (ArrayList<String>) data.getSerializableExtra("PHOTOS");

                for (String s : localImages){
                    if (uriPhotos.size() + fullPath.size() == 10){
                        showToast(getString(R.string.dashboard_error_many_photo));
                        break;
                    }
                    fullPath.add(s);
                }
                if (localImages != null && localImages.size() > 0){
                    for (String s : fullPath){
                        String format = s.substring(s.lastIndexOf(".") + 1);
                        if (format.equals("gif")){
                            uriGifs.add(s);
                        }
                        File file = new File(s);
                        Uri imageUri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);
                        uriPhotos.add(imageUri);
                    }

                    attachPopupWindow.getAttachPopupWindow().dismiss();

                    // The first attachment builds the grid. Later picks announce the rows appended
                    // at the end, for example from 7 with a count of 3 when uriPhotos grows to 10.
                    if (attachAdapter == null){
                        attachFileRecyclerView.setVisibility(View.VISIBLE);
                        setAttachRecycler(uriPhotos, fullPath);
                    }else{
                        attachAdapter.setFullPath(fullPath);
                        attachAdapter.notifyItemRangeInserted(uriPhotos.size() - fullPath.size(), fullPath.size());
                    }

                }
            }

            if (requestCode == 222){
                try {
                    // A single video path; any exception while adding it is printed and the
                    // attachment list is left as it was.
                    String videoPath = (String) data.getSerializableExtra("VIDEOS");
                    fullPath.add(videoPath);
                    uriPhotos.add(FileProvider.getUriForFile(context,
                            "com.ralvabex.mybubblz.provider",
                            new File(videoPath)));

                    attachPopupWindow.getAttachPopupWindow().dismiss();

                    attachFileRecyclerView.setVisibility(View.VISIBLE);

                    if (attachAdapter != null){
                        attachAdapter.setFullPath(fullPath);
                        attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
                    }else{
                        setAttachRecycler(uriPhotos, fullPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (requestCode == 333){
                    // Camera photo: the file path recorded by AttachPopupWindow becomes a
                    // FileProvider Uri appended as one new item.
                    File file = new File(attachPopupWindow.mCurrentPhotoPath);
                    Uri imageUri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);

                    fullPath.add(attachPopupWindow.mCurrentPhotoPath);

                    uriPhotos.add(imageUri);

                    attachPopupWindow.getAttachPopupWindow().dismiss();
                    attachFileRecyclerView.setVisibility(View.VISIBLE);

                    if (attachAdapter != null){
                        attachAdapter.setFullPath(fullPath);
                        attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
                    }else{
                        setAttachRecycler(uriPhotos, fullPath);
                    }
            }

            if (resultCode == android.app.Activity.RESULT_OK && requestCode == 555){
                    // Camera video: handled like the camera photo, using the recorded video path.
                    File file = new File(attachPopupWindow.mCurrentVideoPath);
                    Uri imageUri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);

                    fullPath.add(attachPopupWindow.mCurrentVideoPath);

                    uriPhotos.add(imageUri);

                    attachPopupWindow.getAttachPopupWindow().dismiss();
                    attachFileRecyclerView.setVisibility(View.VISIBLE);

                    if (attachAdapter != null){
                        attachAdapter.setFullPath(fullPath);
                        attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
                    }else{
                        setAttachRecycler(uriPhotos, fullPath);
                    }
            }

            if (requestCode == 666){
                // The Dropbox chooser link is stored as a web Uri; on send it goes through the
                // web-URL branch and gets "?raw=1".
                DbxChooser.Result result = new DbxChooser.Result(data);
                Log.d(TAG, "Link to selected file: " + result.getLink());
                uriPhotos.add(result.getLink());
                fullPath.add(result.getLink().toString());

                attachPopupWindow.getAttachPopupWindow().dismiss();

                if (attachAdapter != null){
                    attachAdapter.setFullPath(fullPath);
                    attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
                }else{
                    attachFileRecyclerView.setVisibility(View.VISIBLE);
                    setAttachRecycler(uriPhotos, fullPath);
                }
            }

            if (requestCode == 444){
                try{
                    // Cropped image: replaces the item at the adapter's clicked position in both
                    // uriPhotos and the adapter's path list; any exception, including a missing
                    // adapter, is printed.
                    File file = new File(UCrop.getOutput(data).getPath());
                    Uri imageUri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);


                    if (attachAdapter != null && imageUri != null){
                        uriPhotos.set(attachAdapter.getClickPosition(), imageUri);
                        attachAdapter.getFullPath().set(attachAdapter.getClickPosition(), file.getAbsolutePath());
                    }
                    attachAdapter.notifyItemChanged(attachAdapter.getClickPosition());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Emoji panel attached to the input and rooted at the main layout; the button icon switches
     * between the keyboard and emoji images as the panel shows and hides.
     */
    private void setUpEmojiPopup() {

        emojiPopup = EmojiPopup.Builder.fromRootView(mainReplyCommentLayout)
                .setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
                    @Override
                    public void onEmojiPopupShown() {
                        openEmoji.setImageResource(R.drawable.emoji_keyboard);
                    }
                })
                .setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
                    @Override
                    public void onEmojiPopupDismiss() {
                        openEmoji.setImageResource(R.drawable.emoji_ios_category_people);
                    }
                })
                .build(enterComment);
    }

    /**
     * Fetches the video's title from the YouTube Data endpoint on RxJava 2 schedulers and sets it
     * on the player controls; a failure is only logged.
     */
    final void setVideoTitle(final PlayerUIController playerUIController, final String videoId) {
        YouTubeDataEndpoint.getVideoInfoFromYouTubeDataAPIs(videoId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        videoInfo -> playerUIController.setVideoTitle(videoInfo.getVideoTitle()),
                        error -> Log.e(getClass().getSimpleName(), "Can't retrieve video title, are you connected to the internet?"));
    }

    private void addFullScreenListenerToPlayer(YouTubePlayer youTubePlayer) {
        // Entering full screen opens YoutubeActivity with the video id and a start second under
        // request code 100; onActivityResult resumes the inline player from what it returns.
        linkedPreviewVideo.addFullScreenListener(new YouTubePlayerFullScreenListener() {

            @Override
            public void onYouTubePlayerEnterFullScreen() {
                Intent intent = new Intent(context, YoutubeActivity.class);
                intent.putExtra("CODE_VIDEO", code);
                intent.putExtra("SECOND" , second);
                startActivityForResult(intent, 100);
            }


            @Override
            public void onYouTubePlayerExitFullScreen() {

            }
        });
    }

    private void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }
}
