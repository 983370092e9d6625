/*
 * Shows one feed item in detail (a note, post, medium or album wrapped in an Activity, or a bare
 * Medium passed without one) with its header, text, link or YouTube preview, media grid, like and
 * rating counters, and a paged comment list with a composer for new comments. onCreate reads the
 * signed-in User from default SharedPreferences and the item from Gson-encoded arguments;
 * onCreateView binds the views once and fills them from whichever object is present; onResume
 * loads the first comment page. Like, rating, comment, delete and preview actions each send a
 * GraphQL string, built from a string resource, as a JSON body through RestInterface on an io
 * thread, and handle the reply on the main thread. Successful changes are copied into the parent
 * DashboardFragment's feed list at the same position, or posted on the app EventBus for a bare
 * medium. Attachments come back from picker activities in onActivityResult, gather in uriPhotos,
 * and become base64 strings or links only when the comment is sent.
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
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import com.google.gson.GsonBuilder;
import com.leocardz.link.preview.library.TextCrawler;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.FriendActivity;
import com.ralvabex.mybubblz.NewNoteActivity;
import com.ralvabex.mybubblz.NewPostActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.YoutubeActivity;
import com.ralvabex.mybubblz.adapters.recycler.attach.AttachFileAdapter;
import com.ralvabex.mybubblz.adapters.recycler.dashboard.CommentsAdapter;
import com.ralvabex.mybubblz.adapters.recycler.friends.FriendsAdapterSimple;
import com.ralvabex.mybubblz.bus.EventBus;
import com.ralvabex.mybubblz.event.EventHidePost;
import com.ralvabex.mybubblz.event.EventUpdatePost;
import com.ralvabex.mybubblz.fragment.event.EventUpdatePostList;
import com.ralvabex.mybubblz.interfaces.OnClickAttachListener;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Album;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Comments;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.LinkPreview;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Note;
import com.ralvabex.mybubblz.models.PictureInput;
import com.ralvabex.mybubblz.models.Post;
import com.ralvabex.mybubblz.models.Rating;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.dashboard.bubbles.LikeResponse;
import com.ralvabex.mybubblz.models.dashboard.comment.CommentsResponse;
import com.ralvabex.mybubblz.models.dashboard.comment.CreateCommentRequest;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Const;
import com.ralvabex.mybubblz.utils.EmojiMapUtil;
import com.ralvabex.mybubblz.utils.LinkUtil;
import com.ralvabex.mybubblz.utils.asymetric.CreateMultiImageView;
import com.ralvabex.mybubblz.utils.attach.AttachPopupWindow;
import com.ralvabex.mybubblz.utils.imagepicker.ImageBase64;
import com.ralvabex.mybubblz.utils.video.FullScreenHelper;
import com.ralvabex.mybubblz.utils.video.YouTubeDataEndpoint;
import com.ralvabex.mybubblz.utils.video.YoutubeIdUtil;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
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
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Fragment that renders a single feed entry and its comments; it also receives attach-button
 * clicks through OnClickAttachListener and video upload callbacks from AttachFileAdapter.
 */
public class FeedDetailFragment extends Fragment implements View.OnClickListener, AttachFileAdapter.UploadVideoCallback {
    private static final String TAG = FeedDetailFragment.class.getSimpleName();
    private static final String ARGS_BASE_START_DURATION = "toro:fb:playlist:base_duration";
    private static final String ARGS_BASE_START_POSITION = "toro:fb:playlist:base_position";
    private static final String ARGS_SCROLL_OFFSET = "ARGS_SCROLL_OFFSET";
    /**
     * Bundle key under which the "show more" click stores the last visible comment index, read
     * back by updatePosition once the older page is inserted.
     */
    private static final String ARGS_SCROLL_POS = "ARGS_SCROLL_POS";
    /**
     * Retrofit-style service built in onCreate; every request in this fragment (comments, likes,
     * ratings, deletes, previews, friend search) goes through it.
     */
    private RestInterface client;
    private Context context;
    /**
     * The dashboard fragment found by the "DashboardID" tag; it stays null when this screen is
     * hosted elsewhere, which is why each copy into its feed list is guarded.
     */
    private DashboardFragment parentFragment;
    /**
     * Created once in onCreateView and filled with the Subscription of each request except the
     * friend search, which is tracked on its own; onDestroy unsubscribes it so late replies do not
     * touch dead views.
     */
    private CompositeSubscription compositeSubscription;
    private View rootView;
    private View linkView;
    private View attachLinkView;
    public TextCrawler textCrawler = new TextCrawler();

    /**
     * Feed entry decoded from the "activity" argument; it is null when the screen was opened for a
     * bare medium, and most of the code then falls back to mediumWithoutActivity.
     */
    private Activity activity;
    private User user;
    /**
     * Index of this entry in the parent's feed array, taken from the "position" argument; used to
     * patch that list and sent with EventHidePost, EventUpdatePostList and EventBus update
     * positions.
     */
    private int position;
    /**
     * Copied from activity in onCreateView; the branches below test note, post, medium and album
     * in that order, so the first non-null one decides how the screen is filled.
     */
    Note note;
    Post post;
    private Medium medium;
    private Album album;
    private String extension, avatarName;
    public ImageView linkedPreviewImage;
    private ImageView disableLinkPreview;
    private CircleImageView originalAuthorAvatar;
    private RelativeLayout relativeContextMenu,
            linkPreviewRelative, linkPreviewRelativeMain, albumRelative;
    private LinearLayout mainFeedLayout, linearHideWhenShowSeekbar, seekBarRelative;
    private RecyclerView commentRecyclerView, attachFileRecyclerView;
    private EmojiTextView feedsMessage;
    private EmojiEditText enterComment;
    private ImageView ratingItem, likeItem;
    private ImageView openEmoji;
    private ImageView settingPost, attachFileComment, sendMessage;
    private TextView commentItemCount, likeItemCount, ratingItemCount, loadMore;
    /**
     * Backing list for CommentsAdapter: older pages are inserted at index 0 and newly created
     * comments are appended, so the list runs from oldest to newest.
     */
    private ArrayList<Edge<Comments>> comments = new ArrayList<>();
    private SwipyRefreshLayout swipeRefreshComment;

    /**
     * outState holds the scroll index saved by "show more"; saveListState holds the comment list's
     * layout state saved in onPause, and once it exists onResume restores it instead of fetching
     * again.
     */
    private Bundle outState, saveListState;
    /**
     * Pagination cursor for comments: empty for the first page, then the cursor of the first edge
     * of the latest page wrapped in escaped quotes, so each further request asks for older
     * comments.
     */
    private String loadCommentCursor = "";

    private DiscreteSeekBar ratingSeekBar;
    private View divideShowMore;

    private AttachPopupWindow attachPopupWindow;
    private Bitmap attachBitmap = null;

    private AttachFileAdapter attachAdapter;
    private static final int MAX_UPLOAD_IMAGE = 4;
    /**
     * Pagination prefix passed into the comment query next to loadCommentCursor; empty on the
     * first request and set to ", before:" after any successful load, so later requests carry both
     * values.
     */
    private String before = "";

    /**
     * Rebuilt on each send: holds base64 strings for local images and gifs, and cleaned web links
     * for non-video picked files; it becomes the request's picture list.
     */
    private ArrayList<String> base64Array = new ArrayList<>();
    private ArrayList<PictureInput> pictureInput = new ArrayList<>();
    private ArrayList<Bitmap> attachBitmapArray = new ArrayList<>();
    /**
     * Every attached item (gallery photos, gifs, videos, camera shots, picked web links) in the
     * order the attach grid shows them; the attach listeners refuse new picks once it holds 10.
     */
    private ArrayList<Uri> uriPhotos = new ArrayList<>();
    /**
     * File paths of attached gifs; each is also in uriPhotos, and on send gifs are encoded from
     * these paths while the uriPhotos loop skips them.
     */
    private ArrayList<String> uriGifs = new ArrayList<>();
    /**
     * Page size for comment requests and for the friend search used by @-tagging.
     */
    private static final int maxLoadFeedSize = 10;
    /**
     * Set by a bottom pull-to-refresh so the next getComments reply clears the list first and then
     * scrolls to the end; reset once that reply is applied.
     */
    private boolean isSwipe = false;
    /**
     * URLs that Const.getUrls found in the comment text on the last debounced scan; only the last
     * one is previewed.
     */
    private ArrayList<String> links = new ArrayList<>();
    /**
     * Preview of the last URL typed into the comment box, filled by getLinkPreview; its fields are
     * copied into the comment request on send, and the close button sets it to null.
     */
    private LinkPreview linkPreview;
    private static final int MENU_BUBBLE_FROM_GALLERY = 3, MENU_BUBBLE_FROM_CAMERA = 4;
    /**
     * Friend suggestion dropdown under the comment box; null until a search first returns friends,
     * and set back to null when the text after the last "@" contains a space.
     */
    private PopupWindow tagPopupWindow;
    private TextView albumName, albumDescription;
    private ImageView albumAvatar;
    /**
     * Rating value chosen on the seek bar; it starts at the bar's progress when the rating icon is
     * pressed and is sent by the confirm button.
     */
    private int currentRatingPosition;
    private String loadAfterCursorFriend = "";
    private String friendKeyword = "";
    private ArrayList<Edge<User>> friendsList = new ArrayList<>();
    private FriendsAdapterSimple tagFriendsAdapter;
    private CommentsAdapter commentsAdapter;
    /**
     * Request and mode codes; updateCommentRequest is 1, the same value updatePost and updateNote
     * use, so their edit results reach the same onActivityResult branch.
     */
    public static final int updateCommentRequest = 1, OPEN_POST_WITH_MY_PROFILE = 1, OPEN_POST_WITH_USER = 2,
            OPEN_POST_WITH_BUBBLE = 3, OPEN_POST_WITH_FRIENDS_ACTIVITY = 4;
    /**
     * Flags shared by the text watcher, the comment box layout listener and the emoji button:
     * isTextPress is true while text is changing so layout changes caused by typing do not flip
     * isVisibleEmoji.
     */
    private boolean isVisibleEmoji = true, isTextPress = false;
    /**
     * timer debounces link scanning and timerUser debounces the friend search, each at 500 ms;
     * each keystroke cancels the pending task, and onDestroy cancels both.
     */
    private Timer timer, timerUser;
    private EmojiPopup emojiPopup;
    /**
     * Receives Comments objects from the app EventBus and writes each into the list at the bus's
     * current update position.
     */
    private Subscriber eventSubscriber;
    /**
     * Kept apart from compositeSubscription so a new keystroke can cancel a friend search that is
     * still running before starting the next one.
     */
    private Subscription findFriendSubscription;
    private int typeWindowForHiddenPost;
    private String userName;
    String code;
    /**
     * Set when an EventUpdatePost arrives; onStop then posts EventUpdatePostList with the shown
     * text and clears it.
     */
    private boolean isUpdatePost;
    private Parcelable listState;
    private Bubbles bubbleBlog;
    /**
     * Medium decoded from the "medium" argument; used only when activity is null, and sent to the
     * server with object type "Medium".
     */
    private Medium mediumWithoutActivity;
    private ImageView mediumWithoutActivityImage;
    /**
     * Builds the media grid for the item; kept so onStop can cancel its timers.
     */
    private CreateMultiImageView createMultiImageView;
    /**
     * Playback position from the "playingPosition" argument, -1 when absent; it is handed to
     * CreateMultiImageView only for notes.
     */
    private long playingPosition;
    /**
     * Running total of reply counts of all top-level comments loaded so far, used by setComments
     * to decide whether more comments remain.
     */
    private int globalCountReplies;

    NestedScrollView scrollViewFeedDetail;

    YouTubePlayerView linkedPreviewVideo;
    public TextView linkedPreviewDescription;

    float second;
    /**
     * Set in the player's onReady callback; while it is null onCreateView initializes the player
     * view, and once set a reused view just cues the video again.
     */
    YouTubePlayer youTubePlayer;
    /**
     * Request code for YoutubeActivity; its result carries the second and play state to resume
     * from.
     */
    public static final int FULLSCREEN_VIDEO_OFF = 100;
    private FullScreenHelper fullScreenHelper;

    private TextWatcher newCommentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Marks that the text is changing so the layout listener ignores the resize this edit
            // may cause.
            isTextPress = true;
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Drops the pending link scan, so only the last change within 500 ms is scanned.
            if (timer != null) timer.cancel();
            if (text.toString().contains("@")) {
                // The candidate tag is everything from the last "@" to the end; for "hi @jo" it is
                // "@jo" and a search starts, while for "hi @jo x" the part "@jo x" holds a space,
                // so the dropdown is closed instead.
                if (!(text.toString().substring(text.toString().lastIndexOf("@")).contains(" ") ||
                        text.toString().substring(text.toString().lastIndexOf("@")).endsWith(" "))) {
                    friendKeyword = text.toString().substring(text.toString().lastIndexOf("@"));
                    System.out.println(friendKeyword);
                    // A new keyword starts a new result set, so old results and the friend cursor
                    // are cleared and the adapter is reset before searching.
                    friendsList.clear();
                    loadAfterCursorFriend = "";
                    if (tagFriendsAdapter != null) {
                        tagFriendsAdapter.notifyDataSetChanged();
                        tagFriendsAdapter.setNewNestedListener();
                    }
                    // Length above 1 means at least one letter follows the "@"; a bare "@" cancels
                    // the pending search and hides the dropdown.
                    if (friendKeyword.length() > 1) {
                        // Cancels the running search and the pending timer so results for an older
                        // keyword cannot be appended after the new ones.
                        if (findFriendSubscription != null) findFriendSubscription.unsubscribe();
                        if (timerUser != null) timerUser.cancel();
                        timerUser = new Timer();
                        timerUser.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer thread 500 ms after the last change;
                                // substring(1) drops the "@", so "@jo" searches for "jo", and
                                // findUser moves the reply back to the main thread.
                                findUser(user.getAccessToken(), user.getClientId(),
                                        loadAfterCursorFriend, friendKeyword.substring(1));
                                isTextPress = false;
                            }
                        }, 500);
                    } else {
                        if (timerUser != null) timerUser.cancel();
                        if (tagPopupWindow != null) tagPopupWindow.dismiss();
                    }
                } else {
                    if (tagPopupWindow != null) {
                        tagPopupWindow.dismiss();
                        tagPopupWindow = null;
                    }
                }
            }
            // Scheduled on every change, not only for "@" text; after 500 ms without typing the
            // whole text is scanned for URLs.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Const c = new Const();
                    links = c.getUrls(text.toString());
                    isTextPress = false;
                    // Only the last URL found is previewed: for text with two links the second one
                    // wins, and its preview replaces any earlier one in linkPreview.
                    if (links.size() > 0) {
                        getLinkPreview(user.getAccessToken(), user.getClientId(), links.get(links.size() - 1));
                    }
                }
            }, 500);
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d("123456", "WATCHER = " + isVisibleEmoji);
            // Any completed edit marks the emoji state as visible again for the layout listener
            // and the emoji button.
            isVisibleEmoji = true;
        }
    };
    /**
     * Only a pull from the bottom acts: it resets both pagination parts and reloads the first
     * page, and isSwipe makes that reply replace the list; a bare medium has no activity and is
     * not refreshed here.
     */
    private SwipyRefreshLayout.OnRefreshListener refreshListener = new SwipyRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(SwipyRefreshLayoutDirection direction) {
            if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                loadCommentCursor = "";
                before = "";
                isSwipe = true;
                if (activity != null) {
                    getComments(user.getAccessToken(), user.getClientId(), activity.getId(), loadCommentCursor, before);
                }
            }
        }
    };
    /**
     * Handlers for the attach popup's entries; each first checks the 10-item limit on uriPhotos
     * and, when full, closes the popup and shows an error instead of opening a picker.
     */
    private OnClickAttachListener onClickAttachListener = new OnClickAttachListener() {
        @Override
        public void onGalleryClick(View view) {
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(mainFeedLayout, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                // The picker may return only as many photos as fit under the limit: with 7
                // attached it allows 3; video types are filtered out here.
                GalleryConfig config = new GalleryConfig.Build()
                        .limitPickPhoto(10 - (uriPhotos != null ? uriPhotos.size() : 0))
                        .singlePhoto(false)
                        .hintOfPick(context.getString(R.string.dashboard_error_many_photo))
                        .isVideo(false)
                        .filterMimeTypes(new String[]{"video/*"})
                        .build();
                // Request code 111 is handled in onActivityResult, which reads the "PHOTOS" list.
                GalleryActivity.openActivity(FeedDetailFragment.this, getActivity(), 111, config);
            }
        }

        @Override
        public void onCameraClick(View view) {
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(mainFeedLayout, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                // The popup starts the camera with this fragment as the result target, so the
                // capture returns to onActivityResult.
                attachPopupWindow.startCamera(FeedDetailFragment.this, null);
            }
        }


        @Override
        public void onVideoClick(View view) {
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(mainFeedLayout, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                // Video picker with image types filtered out; its result comes back under request
                // code 222, where a single "VIDEOS" path is read.
                GalleryConfig config = new GalleryConfig.Build()
                        .limitPickPhoto(10)
                        .singlePhoto(false)
                        .hintOfPick(context.getString(R.string.dashboard_error_many_photo))
                        .isVideo(true)
                        .filterMimeTypes(new String[]{"image/*"})
                        .build();
                GalleryActivity.openActivity(FeedDetailFragment.this, getActivity(), 222, config);
            }
        }

        @Override
        public void onVideoCameraClick(View view) {
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(mainFeedLayout, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                attachPopupWindow.startVideoCamera(FeedDetailFragment.this, null);
            }
        }

        @Override
        public void onDropboxClick(View view) {
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(mainFeedLayout, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                attachPopupWindow.startDropBoxDialog(null, FeedDetailFragment.this);
            }
        }
    };
    /**
     * Called by the friend adapter when its list scrolls to the end; the next page is requested
     * only after at least 10 friends are loaded, using the stored cursor.
     */
    private OnLoadMoreListener friendsListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            if (friendsList.size() >= 10) {
                findUser(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, friendKeyword);
            }

        }
    };

    /**
     * Builds the three-column attachment grid; the adapter gets the attached URIs and their file
     * paths, and later picks are announced to it with range inserts.
     */
    private void setAttachRecycler(final ArrayList<Uri> uris, ArrayList<String> filePaths) {
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        attachFileRecyclerView.setHasFixedSize(false);
        attachFileRecyclerView.setNestedScrollingEnabled(false);
        attachFileRecyclerView.setLayoutManager(layoutManager);
        attachAdapter = new AttachFileAdapter(context, this, attachFileRecyclerView, uris);
        attachAdapter.setFullPath(filePaths);
        attachFileRecyclerView.setAdapter(attachAdapter);
    }

    /**
     * Reads shared state needed before any view exists: the host activity as context, the REST
     * client, the signed-in user and the arguments that describe the item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The signed-in user is stored as JSON under "user"; its token and client id are sent with
        // every request below.
        user = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);
        Fragment dashboardFragment = ((android.app.Activity) context).getFragmentManager().findFragmentByTag("DashboardID");
        if (dashboardFragment instanceof DashboardFragment) {
            parentFragment = (DashboardFragment) dashboardFragment;
        }
        if (getArguments() != null) {
            // Every object arrives as Gson JSON; a missing key yields null, so activity,
            // bubbleBlog and mediumWithoutActivity may each be null.
            activity = new Gson().fromJson(getArguments().getString("activity", null), Activity.class);
            position = getArguments().getInt("position", 0);
            typeWindowForHiddenPost = getArguments().getInt("type_hidden", 0);
            bubbleBlog = new Gson().fromJson(getArguments().getString("bubble", null), Bubbles.class);
            mediumWithoutActivity = new Gson().fromJson(getArguments().getString("medium", null), Medium.class);
            playingPosition = getArguments().getLong("playingPosition", -1L);
            Log.d(TAG, "playing position " + playingPosition);
        }
    }

    /**
     * Builds the view once and keeps it in rootView; on later calls the old view is detached from
     * its parent and returned, so the player, lists and listeners survive going back to this
     * fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView != null) {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_feed_detail, container, false);
        // Created here, not in onCreate, so it exists only after the first view build; every
        // request helper adds to it.
        compositeSubscription = new CompositeSubscription();
        View feedLayout = rootView.findViewById(R.id.feedTitle);
        View feedBottomMenu = rootView.findViewById(R.id.feedFooter);
        TextView confirmRatingButton = (TextView) feedBottomMenu.findViewById(R.id.confirmRatingButton);
        TextView visitItemCount = (TextView) feedBottomMenu.findViewById(R.id.visitItemCount);
        TextView usernameCreator = (TextView) feedLayout.findViewById(R.id.usernameCreator);
        TextView feedsDescription = (TextView) feedLayout.findViewById(R.id.feedsDescription);
        LinearLayout mainLayoutForContent = (LinearLayout) rootView.findViewById(R.id.gridViewCustom);
        linkPreviewRelativeMain = (RelativeLayout) rootView.findViewById(R.id.linkPreviewRelativeMain);
        linkPreviewRelative = (RelativeLayout) rootView.findViewById(R.id.linkPreviewRelative);
        attachLinkView = rootView.findViewById(R.id.attachLinkPreview);
        swipeRefreshComment = (SwipyRefreshLayout) rootView.findViewById(R.id.swipeRefreshComment);
        commentItemCount = (TextView) feedBottomMenu.findViewById(R.id.commentItemCount);
        scrollViewFeedDetail = (NestedScrollView) rootView.findViewById(R.id.scrollViewFeedDetail);
        commentRecyclerView = (RecyclerView) rootView.findViewById(R.id.commentRecyclerView);
        mainFeedLayout = (LinearLayout) rootView.findViewById(R.id.mainFeedLayout);
        commentRecyclerView = (RecyclerView) rootView.findViewById(R.id.commentRecyclerView);
        relativeContextMenu = (RelativeLayout) feedLayout.findViewById(R.id.relativeContextMenu);
        originalAuthorAvatar = (CircleImageView) feedLayout.findViewById(R.id.originalAuthorAvatar);
        settingPost = (ImageView) feedLayout.findViewById(R.id.settingPost);
        feedsMessage = (EmojiTextView) rootView.findViewById(R.id.feedsMessage);
        mediumWithoutActivityImage = (ImageView) rootView.findViewById(R.id.mediumWithoutActivity);
        linearHideWhenShowSeekbar = (LinearLayout) feedBottomMenu.findViewById(R.id.linearHideWhenShowSeekbar);
        seekBarRelative = (LinearLayout) feedBottomMenu.findViewById(R.id.seekBarRelative);
        ratingItem = (ImageView) feedBottomMenu.findViewById(R.id.ratingItem);
        ratingItemCount = (TextView) feedBottomMenu.findViewById(R.id.ratingItemCount);
        likeItem = (ImageView) feedBottomMenu.findViewById(R.id.likeItem);
        likeItemCount = (TextView) feedBottomMenu.findViewById(R.id.likeItemCount);
        ratingSeekBar = (DiscreteSeekBar) feedBottomMenu.findViewById(R.id.ratingSeekBar);
        divideShowMore = rootView.findViewById(R.id.divideMoreComment);
        loadMore = (TextView) rootView.findViewById(R.id.showMoreComment);
        attachFileRecyclerView = (RecyclerView) rootView.findViewById(R.id.attachFileList);

        enterComment = (EmojiEditText) rootView.findViewById(R.id.enterComment);
        attachFileComment = (ImageView) rootView.findViewById(R.id.attachFileComment);
        sendMessage = (ImageView) rootView.findViewById(R.id.sendMessage);
        sendingProgressBar = (ProgressBar) rootView.findViewById(R.id.sendingProgressBar);
        openEmoji = (ImageView) rootView.findViewById(R.id.openEmoji);

        albumRelative = (RelativeLayout) rootView.findViewById(R.id.albumRelative);
        albumAvatar = (ImageView) rootView.findViewById(R.id.albumAvatar);
        albumName = (TextView) rootView.findViewById(R.id.albumName);
        albumDescription = (TextView) rootView.findViewById(R.id.albumDescription);

        linkView = rootView.findViewById(R.id.linkPreview);
        disableLinkPreview = (ImageView) linkView.findViewById(R.id.disableLinkPreview);
        linkedPreviewVideo = (YouTubePlayerView) linkView.findViewById(R.id.linkPreviewVideo);
        // The YouTube view starts visible and is hidden only when a plain link preview is shown
        // instead.
        linkedPreviewVideo.setVisibility(View.VISIBLE);
        linkedPreviewImage = (ImageView) linkView.findViewById(R.id.linkPreviewImage);
        linkedPreviewDescription = (TextView) linkView.findViewById(R.id.linkPreviewDescription);
        disableLinkPreview.setVisibility(View.GONE);
        attachLinkView = rootView.findViewById(R.id.attachLinkPreview);

        enterComment.addTextChangedListener(newCommentWatcher);
        // When the change was not caused by typing, each layout change of the comment box flips
        // isVisibleEmoji, dismissing the emoji popup when the flag was true; this tracks the
        // keyboard opening and closing.
        enterComment.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!isTextPress) {
                    if (isVisibleEmoji) emojiPopup.dismiss();
                    isVisibleEmoji = !isVisibleEmoji;
                }
                Log.d("123456", "CHANGE = " + isVisibleEmoji);
            }
        });

        // All these views share onClick below, which switches on the view id.
        feedLayout.findViewById(R.id.usernameCreator).setOnClickListener(this);
        confirmRatingButton.setOnClickListener(this);
        ratingItem.setOnClickListener(this);
        loadMore.setOnClickListener(this);
        likeItem.setOnClickListener(this);
        relativeContextMenu.setOnClickListener(this);
        attachFileComment.setOnClickListener(this);
        sendMessage.setOnClickListener(this);
        openEmoji.setOnClickListener(this);
        linkedPreviewImage.setOnClickListener(this);
        linkedPreviewDescription.setOnClickListener(this);

        swipeRefreshComment.setColorSchemeResources(R.color.materialGreen,
                R.color.materialBlue,
                R.color.materialRed,
                R.color.materialOrange);
        swipeRefreshComment.setOnRefreshListener(refreshListener);

        loadMore.setVisibility(View.GONE);

        // Subscribes to comment updates before the adapter exists; events only arrive later, and
        // onNext uses the adapter created by setCommentRecycler right after.
        updateObjectObservable();
        setCommentRecycler(commentRecyclerView);
        if (activity != null) {
            note = activity.getNote();
            post = activity.getPost();
            medium = activity.getMedium();
            album = activity.getAlbum();
            User author = null;
            // The original author is preferred over the author; userName then decides in the
            // context-menu click whether the owner's menu or the hide menu is shown.
            if (activity.getOriginalAuthor() != null) {
                author = activity.getOriginalAuthor();
                userName = author.getUsername();
            } else if (activity.getAuthor() != null) {
                author = activity.getAuthor();
                userName = author.getUsername();
            }
            if (author != null) {
                // Appending "" turns a missing URL into a string so load always gets a value; any
                // failed load falls back to default_avatar.
                Picasso.with(context).load(author.getAvatarUrl() + "").into(originalAuthorAvatar, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
                    }
                });
                if (user != null && author != null) {
                    // When the signed-in user wrote the item, "You" replaces the first name in the
                    // header.
                    if (user.getUsername().equals(author.getUsername())) {
                        usernameCreator.setText(Html.fromHtml(String.format(context.getString(R.string.dashboard_creator_style), "You", author.getUsername())));
                    } else {
                        usernameCreator.setText(Html.fromHtml(String.format(context.getString(R.string.dashboard_creator_style), author.getFirstName(), author.getUsername())));
                    }
                } else {
                    usernameCreator.setText(Html.fromHtml(String.format(context.getString(R.string.dashboard_creator_style), author.getFirstName(), author.getUsername())));
                }
            }
            // Items in a bubble get a clickable bubble name with the relative time; others get the
            // friendly name and relative time.
            if (activity.getSBubble() != null) {
                feedsDescription.setText(ifFeedHaveBubble(activity.getSBubble(), "in", activity.getCreatedAt()));
            } else {
                feedsDescription.setText(ifFeedWithoutBubble(activity.getCreatedAt(), activity.getUserFriendlyName()));
            }
            if (note != null) {
                // YouTube branch: a LinkPreview is created if missing because the player listener
                // stores the current second and play state in it.
                if (note.getText() != null && YoutubeIdUtil.isYoutubeLink(note.getText())) {
                    if (note.getLinkPreview() == null) {
                        note.setLinkPreview(new LinkPreview());
                    }
                    linkPreviewRelativeMain.setVisibility(View.VISIBLE);

                    code = YoutubeIdUtil.getIdYoutubeVideoWithText(note.getText());
                    fullScreenHelper = new FullScreenHelper(getActivity());
                    if (youTubePlayer == null) {
                        linkedPreviewVideo.initialize(player -> {
                            player.addListener(new AbstractYouTubePlayerListener() {
                                @Override
                                public void onReady() {
                                    youTubePlayer = player;
                                    // A stored second of 0 cues the video without starting it; any
                                    // other value loads and plays from that second, for example
                                    // after returning from full screen.
                                    if (note.getLinkPreview().getSecond() == 0) {
                                        youTubePlayer.cueVideo(code, 0);
                                    } else {
                                        youTubePlayer.loadVideo(code, note.getLinkPreview().getSecond());
                                    }
                                }

                                @Override
                                public void onStateChange(PlayerConstants.PlayerState state) {
                                    if (state == PlayerConstants.PlayerState.PLAYING) {
                                        Log.d(TAG, "Play");
                                        note.getLinkPreview().setPlay(true);
                                    }
                                    if (state == PlayerConstants.PlayerState.PAUSED) {
                                        Log.d(TAG, "Pause");
                                        note.getLinkPreview().setPlay(false);
                                    }
                                }

                                // Saving the second keeps the resume point that full screen and
                                // re-entry use.
                                @Override
                                public void onCurrentSecond(float second) {
                                    Log.e(TAG, "Time : " + second);
                                    note.getLinkPreview().setSecond(second);
                                }
                            });
                            addFullScreenListenerToPlayer(player);
                        }, true);
                    } else {
                        // The player already exists when the cached view is reused, so the video
                        // is only cued or loaded again.
                        if (note.getLinkPreview().getSecond() == 0) {
                            youTubePlayer.cueVideo(code, 0);
                        } else {
                            youTubePlayer.loadVideo(code, note.getLinkPreview().getSecond());
                        }
                    }
                    // Keeps the inline player out of full screen when the view is (re)built; full
                    // screen is handled by YoutubeActivity.
                    linkedPreviewVideo.exitFullScreen();
                } else if (note.getText() != null && LinkUtil.isLink(note.getText())) {
                    if (note.getLinkPreview() != null) {
                        linkedPreviewVideo.setVisibility(View.GONE);
                        linkPreviewRelativeMain.setVisibility(View.VISIBLE);
                        linkedPreviewImage.setVisibility(View.VISIBLE);
                        linkedPreviewDescription.setVisibility(View.VISIBLE);
                        linkedPreviewDescription.setText(note.getLinkPreview().getDescription());
                        Picasso.with(getActivity()).load(note.getLinkPreview().getPictureUrl()).into(linkedPreviewImage);
                    } else {
                        // The link is escaped twice by escapeForQuery because it sits inside a
                        // GraphQL string inside the JSON body.
                        String query = String.format(getString(R.string.linkPreviewData), escapeForQuery(LinkUtil.getLink(note.getText())));
                        Log.d(TAG, query);
                        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
                        client.linkPreviewData(user.getAccessToken(), user.getClientId(), body)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(response -> {
                                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                                    if (response.isSuccessful()) {
                                        if (response.body() != null && response.body().getErrors() == null) {
                                            LinkPreview linkPreview = response.body().getData().getLinkPreview();
                                            if (linkPreview != null) {
                                                note.setLinkPreview(linkPreview);
                                                linkedPreviewVideo.setVisibility(View.GONE);
                                                linkPreviewRelativeMain.setVisibility(View.VISIBLE);
                                                linkedPreviewImage.setVisibility(View.VISIBLE);
                                                linkedPreviewDescription.setVisibility(View.VISIBLE);
                                                linkedPreviewDescription.setText(linkPreview.getDescription());
                                                Picasso.with(getActivity()).load(linkPreview.getPictureUrl()).into(linkedPreviewImage);
                                            }
                                        }
                                    }
                                }, Throwable::printStackTrace);
                    }
                } else {
                    linkPreviewRelativeMain.setVisibility(View.GONE);
                }
                // Media edges are handed to CreateMultiImageView, which lays them out inside
                // mainLayoutForContent; without media the area is made invisible.
                if (note.getMedia() != null) {
                    if (note.getMedia().getEdges().size() > 0) {
                        mainLayoutForContent.setVisibility(View.VISIBLE);
                        createMultiImageView = new CreateMultiImageView((android.app.Activity) context, activity, note.getMedia().getEdges(),
                                mainLayoutForContent, position, null, rootView, playingPosition);
                    } else {
                        mainLayoutForContent.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mainLayoutForContent.setVisibility(View.INVISIBLE);
                }
                if (note.getText() != null && !note.getText().isEmpty()) {
                    feedsMessage.setVisibility(View.VISIBLE);
                    // Cheat-sheet emoji codes in the text are replaced with emoji; the trim also
                    // drops the leading tab added just before it.
                    String message = ("\t" + EmojiMapUtil.replaceCheatSheetEmojis(note.getText())).trim();
                    feedsMessage.setText(message);
                } else {
                    feedsMessage.setVisibility(View.GONE);
                }
                // Ratings are floats rounded to the nearest int for display: 3.6 shows "4" and
                // -0.4 shows "0"; a rounded 0 also picks the neutral rating icon below.
                if (Math.round(note.getRating()) == 0) {
                    ratingItemCount.setText("0");
                } else {
                    ratingItemCount.setText(String.format(Locale.getDefault(), "%d", Math.round(note.getRating())));
                }
                visitItemCount.setText(String.format(Locale.getDefault(), "%d", note.getVisitsCount()));
                likeItemCount.setText(String.format(Locale.getDefault(), "%d", note.getLikesCount()));
                commentItemCount.setText(String.format(Locale.getDefault(), "%d", note.getCommentsCount()));
                if (note.getLiked()) {
                    likeItem.setImageResource(R.drawable.like_icon_click);
                } else {
                    likeItem.setImageResource(R.drawable.like_icon);
                }
                if (Math.round(note.getRating()) == 0) {
                    ratingItem.setImageResource(R.drawable.rating_default);
                } else {
                    setCorrectRatingIcon(Math.round(note.getRating()), ratingItem);
                }
                // The seek bar starts at the user's own rating so opening it shows that value.
                ratingSeekBar.setProgress(note.getUserRating());

            } else if (post != null) {
                if (post.getText() != null && YoutubeIdUtil.isYoutubeLink(post.getText())) {
                    if (post.getLinkPreview() == null) {
                        post.setLinkPreview(new LinkPreview());
                    }
                    linkPreviewRelativeMain.setVisibility(View.VISIBLE);

                    code = YoutubeIdUtil.getIdYoutubeVideoWithText(post.getText());
                    fullScreenHelper = new FullScreenHelper(getActivity());
                    if (youTubePlayer == null) {
                        linkedPreviewVideo.initialize(player -> {
                            player.addListener(new AbstractYouTubePlayerListener() {
                                @Override
                                public void onReady() {
                                    youTubePlayer = player;
                                    if (post.getLinkPreview().getSecond() == 0) {
                                        youTubePlayer.cueVideo(code, 0);
                                    } else {
                                        youTubePlayer.loadVideo(code, post.getLinkPreview().getSecond());
                                    }
                                }

                                @Override
                                public void onStateChange(PlayerConstants.PlayerState state) {
                                    if (state == PlayerConstants.PlayerState.PLAYING) {
                                        Log.d(TAG, "Play");
                                        post.getLinkPreview().setPlay(true);
                                    }
                                    if (state == PlayerConstants.PlayerState.PAUSED) {
                                        Log.d(TAG, "Pause");
                                        post.getLinkPreview().setPlay(false);
                                    }
                                }

                                @Override
                                public void onCurrentSecond(float second) {
                                    Log.e(TAG, "Time : " + second);
                                    post.getLinkPreview().setSecond(second);
                                }
                            });
                            addFullScreenListenerToPlayer(player);
                        }, true);
                    } else {
                        if (post.getLinkPreview().getSecond() == 0) {
                            youTubePlayer.cueVideo(code, 0);
                        } else {
                            youTubePlayer.loadVideo(code, post.getLinkPreview().getSecond());
                        }
                    }
                    linkedPreviewVideo.exitFullScreen();
                } else if (post.getText() != null && LinkUtil.isLink(post.getText())) {
                    if (post.getLinkPreview() != null) {
                        linkedPreviewVideo.setVisibility(View.GONE);
                        linkPreviewRelativeMain.setVisibility(View.VISIBLE);
                        linkedPreviewImage.setVisibility(View.VISIBLE);
                        linkedPreviewDescription.setVisibility(View.VISIBLE);
                        linkedPreviewDescription.setText(post.getLinkPreview().getDescription());
                        Picasso.with(getActivity()).load(post.getLinkPreview().getPictureUrl()).into(linkedPreviewImage);
                    } else {
                        String query = String.format(getString(R.string.linkPreviewData), escapeForQuery(LinkUtil.getLink(post.getText())));
                        Log.d(TAG, query);
                        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
                        client.linkPreviewData(user.getAccessToken(), user.getClientId(), body)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(response -> {
                                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                                    if (response.isSuccessful()) {
                                        if (response.body() != null && response.body().getErrors() == null) {
                                            LinkPreview linkPreview = response.body().getData().getLinkPreview();
                                            if (linkPreview != null) {
                                                post.setLinkPreview(linkPreview);
                                                linkedPreviewVideo.setVisibility(View.GONE);
                                                linkPreviewRelativeMain.setVisibility(View.VISIBLE);
                                                linkedPreviewImage.setVisibility(View.VISIBLE);
                                                linkedPreviewDescription.setVisibility(View.VISIBLE);
                                                linkedPreviewDescription.setText(linkPreview.getDescription());
                                                Picasso.with(getActivity()).load(linkPreview.getPictureUrl()).into(linkedPreviewImage);
                                            }
                                        }
                                    }
                                }, Throwable::printStackTrace);
                    }
                } else {
                    linkPreviewRelativeMain.setVisibility(View.GONE);
                }
                if (post.getMedia() != null) {
                    if (post.getMedia().getEdges().size() > 0) {
                        mainLayoutForContent.setVisibility(View.VISIBLE);
                        createMultiImageView = new CreateMultiImageView((android.app.Activity) context, activity, post.getMedia().getEdges(),
                                mainLayoutForContent, position, null, rootView);
                    } else {
                        mainLayoutForContent.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mainLayoutForContent.setVisibility(View.INVISIBLE);
                }
                if (post.getText() != null && !post.getText().isEmpty()) {
                    feedsMessage.setVisibility(View.VISIBLE);
                    String message = ("\t" + EmojiMapUtil.replaceCheatSheetEmojis(post.getText())).trim();
                    feedsMessage.setText(message);
                } else {
                    feedsMessage.setVisibility(View.GONE);
                }
                if (Math.round(post.getRating()) == 0) {
                    ratingItemCount.setText("0");
                } else {
                    ratingItemCount.setText(String.format(Locale.getDefault(), "%d", Math.round(post.getRating())));
                }
                visitItemCount.setText(String.format(Locale.getDefault(), "%d", post.getVisitsCount()));
                likeItemCount.setText(String.format(Locale.getDefault(), "%d", post.getLikesCount()));
                commentItemCount.setText(String.format(Locale.getDefault(), "%d", post.getCommentsCount()));
                if (post.getLiked()) {
                    likeItem.setImageResource(R.drawable.like_icon_click);
                } else {
                    likeItem.setImageResource(R.drawable.like_icon);
                }
                if (Math.round(post.getRating()) == 0) {
                    ratingItem.setImageResource(R.drawable.rating_default);
                } else {
                    setCorrectRatingIcon(Math.round(post.getRating()), ratingItem);
                }
                ratingSeekBar.setProgress(post.getUserRating());
            } else if (medium != null) {
                feedsMessage.setVisibility(View.INVISIBLE);
                if (medium.getPictureUrl() != null) {
                    ArrayList<Edge<Medium>> mediumList = new ArrayList<>();
                    Edge<Medium> mediumEdge = new Edge<>();
                    mediumEdge.setResponse(medium);
                    mediumList.add(mediumEdge);
                    mainLayoutForContent.setVisibility(View.VISIBLE);
                    createMultiImageView = new CreateMultiImageView((android.app.Activity) context, activity, mediumList,
                            mainLayoutForContent, position, null, rootView);
                } else {
                    mainLayoutForContent.setVisibility(View.INVISIBLE);
                }
                if (Math.round(medium.getRating()) == 0) {
                    ratingItemCount.setText("0");
                } else {
                    ratingItemCount.setText(String.format(Locale.getDefault(), "%d", Math.round(medium.getRating())));
                }
                visitItemCount.setText(String.format(Locale.getDefault(), "%d", medium.getVisitsCount()));
                likeItemCount.setText(String.format(Locale.getDefault(), "%d", medium.getLikesCount()));
                commentItemCount.setText(String.format(Locale.getDefault(), "%d", medium.getCommentsCount()));
                if (medium.getLiked()) {
                    likeItem.setImageResource(R.drawable.like_icon_click);
                } else {
                    likeItem.setImageResource(R.drawable.like_icon);
                }
                if (Math.round(medium.getRating()) == 0) {
                    ratingItem.setImageResource(R.drawable.rating_default);
                } else {
                    setCorrectRatingIcon(Math.round(medium.getRating()), ratingItem);
                }
                ratingSeekBar.setProgress(medium.getUserRating());
            } else if (album != null) {
                albumRelative.setVisibility(View.VISIBLE);
                feedsMessage.setVisibility(View.INVISIBLE);
                Picasso.with(context).load(album.getAvatarUrl() + "").fit().centerCrop().into(albumAvatar, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        albumAvatar.setImageResource(R.drawable.default_avatar);
                    }
                });

                if (Math.round(album.getRating()) == 0) {
                    ratingItemCount.setText("0");
                } else {
                    ratingItemCount.setText(String.format(Locale.getDefault(), "%d", Math.round(album.getRating())));
                }
                albumName.setText(album.getName());
                albumDescription.setText(album.getDescription());
                visitItemCount.setText(String.format(Locale.getDefault(), "%d", album.getVisitsCount()));
                likeItemCount.setText(String.format(Locale.getDefault(), "%d", album.getLikesCount()));
                commentItemCount.setText(String.format(Locale.getDefault(), "%d", album.getCommentsCount()));
                if (album.getLiked()) {
                    likeItem.setImageResource(R.drawable.like_icon_click);
                } else {
                    likeItem.setImageResource(R.drawable.like_icon);
                }
                if (Math.round(album.getRating()) == 0) {
                    ratingItem.setImageResource(R.drawable.rating_default);
                } else {
                    setCorrectRatingIcon(Math.round(album.getRating()), ratingItem);
                }
                ratingSeekBar.setProgress(album.getUserRating());
            }
        } else {
            // No activity: the screen shows a bare medium with the username as header and only the
            // relative time, since the friendly name passed is empty.
            if (mediumWithoutActivity != null) {
                User author = null;
                if (mediumWithoutActivity.getAuthor() != null) {
                    author = mediumWithoutActivity.getAuthor();
                    userName = author.getUsername();
                } else {
                    userName = "";
                }
                if (author != null) {
                    Picasso.with(context).load(author.getAvatarUrl() + "").into(originalAuthorAvatar, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
                        }
                    });
                    usernameCreator.setText(author.getUsername());
                }
                feedsDescription.setText(ifFeedWithoutBubble(mediumWithoutActivity.getCreatedAt(), ""));
                feedsMessage.setVisibility(View.INVISIBLE);
                mediumWithoutActivityImage.setVisibility(View.VISIBLE);
                if (mediumWithoutActivity.getPictureUrl() != null) {
                    Picasso.with(context).load(mediumWithoutActivity.getPictureUrl() + "").into(mediumWithoutActivityImage);

                }
                if (Math.round(mediumWithoutActivity.getRating()) == 0) {
                    ratingItemCount.setText("0");
                } else {
                    ratingItemCount.setText(String.format(Locale.getDefault(), "%d", Math.round(mediumWithoutActivity.getRating())));
                }
                visitItemCount.setText(String.format(Locale.getDefault(), "%d", mediumWithoutActivity.getVisitsCount()));
                likeItemCount.setText(String.format(Locale.getDefault(), "%d", mediumWithoutActivity.getLikesCount()));
                commentItemCount.setText(String.format(Locale.getDefault(), "%d", mediumWithoutActivity.getCommentsCount()));
                if (mediumWithoutActivity.getLiked()) {
                    likeItem.setImageResource(R.drawable.like_icon_click);
                } else {
                    likeItem.setImageResource(R.drawable.like_icon);
                }
                if (Math.round(mediumWithoutActivity.getRating()) == 0) {
                    ratingItem.setImageResource(R.drawable.rating_default);
                } else {
                    setCorrectRatingIcon(Math.round(mediumWithoutActivity.getRating()), ratingItem);
                }
                ratingSeekBar.setProgress(mediumWithoutActivity.getUserRating());
            }
        }
        // On Samsung devices a touch on the comment box is taken over: on press it focuses the box
        // and forces the soft keyboard; returning true consumes every touch event on the box.
        if (Build.MANUFACTURER.equals("samsung")) {
            enterComment.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        enterComment.setFocusableInTouchMode(true);
                        enterComment.requestFocus();
                        getActivity().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        );
                        InputMethodManager imm =
                                (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(enterComment, 0);
                    }
                    return true;
                }
            });
        }
        // Built last because it needs both mainFeedLayout and enterComment bound.
        setUpEmojiPopup();
        return rootView;
    }

    /**
     * Subscribes to the app EventBus for edited comments; onNext writes the received Comments into
     * the list at the bus's update position and refreshes that row, so that position must be a
     * valid index into comments.
     */
    private void updateObjectObservable() {
        eventSubscriber = new Subscriber<Comments>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Comments response) {
                comments.get(EventBus.getInstance().getUpdatePosition()).setResponse(response);
                commentsAdapter.notifyItemChanged(EventBus.getInstance().getUpdatePosition());
                Log.d(TAG, "update activity " + EventBus.getInstance().getUpdatePosition());
            }
        };
        EventBus.getInstance().getFragmentCommentObservable()
                .subscribe(eventSubscriber);
    }

    /**
     * Called by greenrobot EventBus while this fragment is registered, between onStart and onStop;
     * the new text is shown and later sent back to the list in onStop.
     */
    @Subscribe
    public void onEvent(EventUpdatePost eventUpdatePost) {
        isUpdatePost = true;
        feedsMessage.setText(eventUpdatePost.getText());
    }

    /**
     * Saves the comment list's scroll state into saveListState; from then on onResume restores
     * that state instead of requesting comments again.
     */
    @Override
    public void onPause() {
        super.onPause();
        Const.hideKeyboard(getActivity());
        if (commentRecyclerView.getLayoutManager() != null) {
            saveListState = new Bundle();
            listState = commentRecyclerView.getLayoutManager().onSaveInstanceState();
            saveListState.putParcelable("recycler_state", listState);
            onSaveInstanceState(saveListState);
        }
    }

    /**
     * Registration is checked first because greenrobot EventBus rejects registering the same
     * subscriber twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    /**
     * On the first resume there is no saved state, so the first comment page is requested for the
     * activity or, without one, for the bare medium; later resumes only restore the scroll state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            commentRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else {
            if (activity != null) {
                getComments(user.getAccessToken(), user.getClientId(), activity.getId(), loadCommentCursor, before);
            } else {
                if (mediumWithoutActivity != null) {
                    getCommentsForMedium(user.getAccessToken(), user.getClientId(), mediumWithoutActivity.getId(), loadCommentCursor, before);
                }
            }
        }
    }

    /**
     * Single click handler for the header, attach, rating, like, context menu, send, emoji and
     * link preview views, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.usernameCreator: {
                TextView description = (TextView) v;
                // No profile is opened when the header text equals "You @" plus the signed-in
                // username; otherwise the creator chosen the same way as in onCreateView is sent
                // to FriendActivity as JSON.
                if (!description.getText().toString().equals("You @" + user.getUsername())) {
                    Intent intent = new Intent(context, FriendActivity.class);

                    User creator = activity == null ? (mediumWithoutActivity != null ? mediumWithoutActivity.getAuthor() : null)
                            : activity.getOriginalAuthor() != null ? activity.getOriginalAuthor() : activity.getAuthor();
                    intent.putExtra("user", new Gson().toJson(creator));
                    startActivityForResult(intent, 10);
                }
                break;
            }
            // Hides the keyboard and emoji popup first so the attach popup is not covered; a new
            // AttachPopupWindow is built on each click.
            case R.id.attachFileComment:
                Const.hideKeyboard((android.app.Activity) context);
                if (emojiPopup != null && emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }
                attachPopupWindow = new AttachPopupWindow(context, mainFeedLayout, enterComment);
                attachPopupWindow.setOnClickAttachListener(onClickAttachListener);
                attachPopupWindow.showPopup((android.app.Activity) context);
                break;
            // Remembers the current rating and swaps the counters row for the seek bar; the
            // listener updates the icon live and confirmRatingButton sends the value.
            case R.id.ratingItem:
                currentRatingPosition = ratingSeekBar.getProgress();
                linearHideWhenShowSeekbar.setVisibility(View.GONE);
                seekBarRelative.setVisibility(View.VISIBLE);
                setOnSeekBarListener(ratingSeekBar, ratingItem);
                break;
            // No menu for a bare medium. Items by others get the hide-only menu; own notes and
            // posts get the edit menu with their own delete call; other own items use the note
            // menu with the activity id cast to int.
            case R.id.relativeContextMenu:
                if (activity == null) break;
                if (user != null && user.getUsername() != null &&
                        !userName.equals(user.getUsername())) {
                    showPopupMenu(relativeContextMenu, activity.getId());
                } else if (note != null) {
                    showPopupMenuForOwnRecird(relativeContextMenu, note.getId(), note);
                } else if (post != null) {
                    showPopupMenuForOwnRecirdPost(relativeContextMenu, post.getId(), post);
                } else {
                    showPopupMenuForOwnRecird(relativeContextMenu, (int) activity.getId(), null);
                }
                break;
            // Restores the counters row and builds the rating query for the first non-null object
            // in the order note, post, medium, album, bare medium; a bare medium is rated as type
            // "Medium".
            case R.id.confirmRatingButton:
                linearHideWhenShowSeekbar.setVisibility(View.VISIBLE);
                seekBarRelative.setVisibility(View.GONE);
                String ratingQuery =
                        note != null ? String.format(context.getString(R.string.ratingObject),
                                note.getId(), activity.getObjectType(), currentRatingPosition) :
                                post != null ? String.format(context.getString(R.string.ratingObject),
                                        post.getId(), activity.getObjectType(), currentRatingPosition) :
                                        medium != null ? String.format(context.getString(R.string.ratingObject),
                                                medium.getId(), activity.getObjectType(), currentRatingPosition) :
                                                album != null ? String.format(context.getString(R.string.ratingObject),
                                                        album.getId(), activity.getObjectType(), currentRatingPosition) :
                                                        mediumWithoutActivity != null ? String.format(context.getString(R.string.ratingObject),
                                                                mediumWithoutActivity.getId(), "Medium", currentRatingPosition) :
                                                                String.format(context.getString(R.string.ratingObject),
                                                                        note.getId(), activity.getObjectType(), currentRatingPosition);
                setItemRating(ratingQuery, ratingItem, ratingItemCount, user.getAccessToken(), user.getClientId(),
                        note, medium, post, album, mediumWithoutActivity);
                break;
            // Like acts as a toggle: an object already liked gets the destroyLikeObject query,
            // otherwise likeObject; the reply decides the final icon and count.
            case R.id.likeItem:
                if (note != null) {
                    if (note.getLiked()) {
                        String likeQuery = String.format(context.getString(R.string.destroyLikeObject), note.getId(),
                                activity.getObjectType());
                        setLikeDislike(likeItemCount, likeItem, likeQuery, user.getAccessToken(), user.getClientId(),
                                note, post, medium, album, mediumWithoutActivity);
                    } else {
                        String likeQuery = String.format(context.getString(R.string.likeObject), note.getId(),
                                activity.getObjectType());
                        setLikeDislike(likeItemCount, likeItem, likeQuery, user.getAccessToken(), user.getClientId(),
                                note, post, medium, album, mediumWithoutActivity);
                    }
                } else if (post != null) {
                    if (post.getLiked()) {
                        String likeQuery = String.format(context.getString(R.string.destroyLikeObject), post.getId(),
                                activity.getObjectType());
                        setLikeDislike(likeItemCount, likeItem, likeQuery, user.getAccessToken(), user.getClientId(),
                                note, post, medium, album, mediumWithoutActivity);
                    } else {
                        String likeQuery = String.format(context.getString(R.string.likeObject), post.getId(),
                                activity.getObjectType());
                        setLikeDislike(likeItemCount, likeItem, likeQuery, user.getAccessToken(), user.getClientId(),
                                note, post, medium, album, mediumWithoutActivity);
                    }
                } else if (medium != null) {
                    if (medium.getLiked()) {
                        String likeQuery = String.format(context.getString(R.string.destroyLikeObject), medium.getId(),
                                activity.getObjectType());
                        setLikeDislike(likeItemCount, likeItem, likeQuery, user.getAccessToken(), user.getClientId(),
                                note, post, medium, album, mediumWithoutActivity);
                    } else {
                        String likeQuery = String.format(context.getString(R.string.likeObject), medium.getId(),
                                activity.getObjectType());
                        setLikeDislike(likeItemCount, likeItem, likeQuery, user.getAccessToken(), user.getClientId(),
                                note, post, medium, album, mediumWithoutActivity);
                    }
                } else if (album != null) {
                    if (album.getLiked()) {
                        String likeQuery = String.format(context.getString(R.string.destroyLikeObject), album.getId(),
                                activity.getObjectType());
                        setLikeDislike(likeItemCount, likeItem, likeQuery, user.getAccessToken(), user.getClientId(),
                                note, post, medium, album, mediumWithoutActivity);
                    } else {
                        String likeQuery = String.format(context.getString(R.string.likeObject), album.getId(),
                                activity.getObjectType());
                        setLikeDislike(likeItemCount, likeItem, likeQuery, user.getAccessToken(), user.getClientId(),
                                note, post, medium, album, mediumWithoutActivity);
                    }
                } else if (mediumWithoutActivity != null) {
                    if (mediumWithoutActivity.getLiked()) {
                        String likeQuery = String.format(context.getString(R.string.destroyLikeObject), mediumWithoutActivity.getId(),
                                "Medium");
                        setLikeDislike(likeItemCount, likeItem, likeQuery, user.getAccessToken(), user.getClientId(),
                                note, post, mediumWithoutActivity, album, mediumWithoutActivity);
                    } else {
                        String likeQuery = String.format(context.getString(R.string.likeObject), mediumWithoutActivity.getId(),
                                "Medium");
                        setLikeDislike(likeItemCount, likeItem, likeQuery, user.getAccessToken(), user.getClientId(),
                                note, post, mediumWithoutActivity, album, mediumWithoutActivity);
                    }
                }
                break;
            // Stores the last visible comment index before requesting the older page so
            // updatePosition can scroll relative to it once the page is inserted.
            case R.id.showMoreComment:
                LinearLayoutManager manager = (LinearLayoutManager) commentRecyclerView.getLayoutManager();
                int scrollPosition = manager.findLastVisibleItemPosition();
                outState = new Bundle();
                outState.putInt(ARGS_SCROLL_POS, scrollPosition);
                if (activity != null) {
                    getComments(user.getAccessToken(), user.getClientId(), activity.getId(),
                            loadCommentCursor, before);
                }
                break;
            // Closing the preview drops linkPreview, so the next comment is sent without link
            // fields.
            case R.id.disableLinkPreview:
                linkPreview = null;
                linkPreviewRelative.setVisibility(View.GONE);
                break;
            // Builds and sends a new top-level comment from the text box, link preview and
            // attachments; the send is refused while the attach adapter is still decoding a video.
            case R.id.sendMessage:
                Const.hideKeyboard((android.app.Activity) context);
                if (emojiPopup != null && emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }
                isTextPress = false;
                if (attachAdapter != null && attachAdapter.getIsDecode()) {
                    Snackbar.make(mainFeedLayout, context.getResources().getString(R.string.error_video_upload), Snackbar.LENGTH_LONG).show();
                    return;
                }
                Log.d(TAG, "video have decoded already ");
                String textMessages = enterComment.getText().toString().trim();
                CreateCommentRequest createCommentRequest = new CreateCommentRequest();
                // A parent id of -1 marks the comment as top level rather than a reply.
                createCommentRequest.setParentId(-1);
                if (linkPreview != null) {
                    createCommentRequest.setLinkDescription(linkPreview.getDescription());
                    createCommentRequest.setLinkTitle(linkPreview.getTitle());
                    createCommentRequest.setLinkUrl(linkPreview.getUrl());
                    createCommentRequest.setPictureUrl(linkPreview.getPictureUrl());
                }
                base64Array.clear();
                // Gifs are encoded from their file paths; the picture list is set here only when
                // every attachment is a gif, for example 2 gifs and no other file, because
                // otherwise the loop below sets it.
                if (uriGifs.size() > 0) {
                    for (String pathToGif : uriGifs) {
                        ImageBase64 imageBase64 = new ImageBase64(context, pathToGif);
                        base64Array.add(imageBase64.bitmapToBase64());
                    }
                    if (uriPhotos.size() - uriGifs.size() == 0) {
                        createCommentRequest.setPictures(base64Array);
                    }
                }
                if (uriPhotos.size() > 0) {
                    try {
                        for (Uri uriPhoto : uriPhotos) {
                            // The extension is taken after the last "." of the last path segment;
                            // gifs were already encoded above and are skipped.
                            if (!uriPhoto.getLastPathSegment().substring(uriPhoto.getLastPathSegment().lastIndexOf(".") + 1).equals("gif")) {
                                // Videos are skipped here; their links are added from the
                                // adapter's uploaded video list after the loop.
                                if (attachAdapter != null && !attachAdapter.checkMimeType(uriPhoto).contains("video")) {
                                    if (Patterns.WEB_URL.matcher(uriPhoto.toString()).matches()) {
                                        Log.d(TAG, uriPhoto.getPath());
                                        // A web link (such as one from the Dropbox chooser) loses
                                        // its query string and gets "?raw=1"; its extension
                                        // decides whether it is sent as a video link or as a
                                        // picture link.
                                        String[] correctUrl = uriPhoto.toString().split("\\?");
                                        String fullPathWithCorrectExtension = correctUrl[0] + "?raw=1";
                                        String extension = MimeTypeMap.getFileExtensionFromUrl(correctUrl[0]);
                                        String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : "";
                                        if (mimeType != null && mimeType.contains("video")) {
                                            if (createCommentRequest.getVideoLinks() != null && createCommentRequest.getVideoLinks().size() > 0) {
                                                createCommentRequest.getVideoLinks().add(fullPathWithCorrectExtension);
                                            } else {
                                                createCommentRequest.setVideoLinks(new ArrayList<>(Arrays.asList(fullPathWithCorrectExtension)));
                                            }
                                        } else {
                                            base64Array.add(fullPathWithCorrectExtension);
                                        }
                                    } else {
                                        // A local image is read through the content resolver and
                                        // encoded to base64 with the extension from its path.
                                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                                                uriPhoto);
                                        String extension = uriPhoto.getLastPathSegment().substring(uriPhoto.getLastPathSegment().lastIndexOf(".") + 1);
                                        ImageBase64 imageBase64 = new ImageBase64(context, extension, bitmap);
                                        base64Array.add(imageBase64.bitmapToBase64());
                                    }
                                    createCommentRequest.setPictures(base64Array);
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Video links already uploaded by the attach adapter are appended to any video web
                // links collected above.
                if (attachAdapter != null && attachAdapter.getUploadVideoLink() != null && attachAdapter.getUploadVideoLink().size() > 0) {
                    if (createCommentRequest.getVideoLinks() != null && createCommentRequest.getVideoLinks().size() > 0) {
                        createCommentRequest.getVideoLinks().addAll(attachAdapter.getUploadVideoLink());
                    } else {
                        createCommentRequest.setVideoLinks(attachAdapter.getUploadVideoLink());
                    }
                }
                // Empty text is allowed only with attachments; with neither, an error is shown,
                // the box is cleared and nothing is sent.
                if (textMessages.isEmpty() && uriPhotos.size() > 0) {
                    createCommentRequest.setText(textMessages);
                } else if (!textMessages.isEmpty()) {
                    createCommentRequest.setText(textMessages);
                } else {
                    Snackbar.make(mainFeedLayout, getResources().getString(R.string.error_empty_comment), Snackbar.LENGTH_LONG).show();
                    this.enterComment.setText("");
                    return;
                }
                // The commented object follows the same note, post, medium, album, bare medium
                // order used elsewhere.
                if (note != null) {
                    createCommentRequest.setObjectId(note.getId());
                    createCommentRequest.setObjectType(activity.getObjectType());
                } else if (post != null) {
                    createCommentRequest.setObjectId(post.getId());
                    createCommentRequest.setObjectType(activity.getObjectType());
                } else if (medium != null) {
                    createCommentRequest.setObjectId(medium.getId());
                    createCommentRequest.setObjectType(activity.getObjectType());
                } else if (album != null) {
                    createCommentRequest.setObjectId(album.getId());
                    createCommentRequest.setObjectType(activity.getObjectType());
                } else if (mediumWithoutActivity != null) {
                    createCommentRequest.setObjectId(mediumWithoutActivity.getId());
                    createCommentRequest.setObjectType("Medium");
                }

                // The progress bar replaces the send button until createComments gets a reply or
                // an error.
                sendingProgressBar.setVisibility(View.VISIBLE);
                sendMessage.setVisibility(View.INVISIBLE);

                String createCommentQuery = new Gson().toJson(createCommentRequest);
                createComments(user.getAccessToken(), user.getClientId(), createCommentQuery);
                break;
            // When the flag says the emoji panel is not visible, the keyboard is opened first,
            // then the popup toggles.
            case R.id.openEmoji:
                Log.d("123456", "Flag = " + isVisibleEmoji);
                isTextPress = false;
                if (!isVisibleEmoji) {
                    Const.openKeyboard((android.app.Activity) context);
                }
                emojiPopup.toggle();
                break;
            // Opens the previewed URL in a viewer app; the note's preview is used when there is a
            // note, otherwise the post's.
            case R.id.linkPreviewImage:
            case R.id.linkPreviewDescription: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (note != null) {
                    intent.setData(Uri.parse(note.getLinkPreview().getUrl()));
                } else {
                    intent.setData(Uri.parse(post.getLinkPreview().getUrl()));
                }
                startActivity(intent);
                break;
            }
            case R.id.linkPreviewVideo:
                linkedPreviewVideo.enterFullScreen();
                break;
        }
    }

    private void setCommentRecycler(RecyclerView commentRecycler) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        commentRecycler.setHasFixedSize(false);
        commentRecycler.setNestedScrollingEnabled(false);
        commentRecycler.setLayoutManager(layoutManager);
        commentRecycler.setItemViewCacheSize(20);
        commentRecycler.setDrawingCacheEnabled(true);

        Activity act = activity;
        if (act == null) {
            act = new Activity();
            act.setMedium(mediumWithoutActivity);
            act.setObjectType("Medium");
        }
        commentsAdapter = new CommentsAdapter(getActivity(), FeedDetailFragment.this, null, act, comments, commentRecycler,
                scrollViewFeedDetail);
        commentRecycler.setAdapter(commentsAdapter);
    }

    /**
     * Gives other classes access to the outer scroll view.
     */
    public NestedScrollView getScrollViewFeedDetail() {
        return scrollViewFeedDetail;
    }

    /**
     * Icon for a shown rating: -10 to -1 gives the red icon and any other value the regular one;
     * for example -3 is red and 4 is regular. Callers handle a rounded 0 separately.
     */
    private void setCorrectRatingIcon(int ratingItemValue, ImageView ratingItem) {
        if (ratingItemValue >= -10 && ratingItemValue <= -1) {
            ratingItem.setImageResource(R.drawable.seek_bar_rating_red);
        } else {
            ratingItem.setImageResource(R.drawable.have_rating);
        }
    }

    /**
     * Builds a header like "in bubble <name> - 5 minutes ago", where the whole bubble part is one
     * clickable span without underline that opens BubbleActivity.
     */
    private CharSequence ifFeedHaveBubble(final Bubbles bubbles, String ownerName, String createdAt) {
        SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml(String.format(
                context.getString(R.string.dashboard_item_click_bubble), bubbles.getName())));
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startBubbleActivity(bubbles);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(ownerName, " bubble ", builder, " - ", DateUtils.getRelativeTimeSpanString(convertTimeToUnix(createdAt),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" UTC timestamp into epoch milliseconds; on a parse error it
     * logs and returns 0.
     */
    private long convertTimeToUnix(String createdAt) {
        long convertedTime = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        try {
            date = formatter.parse(createdAt);
            convertedTime = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertedTime;
    }

    /**
     * Started from the host activity with request code 1, so its result goes to the activity, not
     * to this fragment's onActivityResult.
     */
    private void startBubbleActivity(Bubbles clickedBubbles) {
        Intent intent = new Intent(context, BubbleActivity.class);
        intent.putExtra("bubble", new Gson().toJson(clickedBubbles));
        ((android.app.Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Joins the friendly name and relative time with " - ", or starts with a space when the name
     * is empty, giving "Name - 3 minutes ago" or " 3 minutes ago".
     */
    private String ifFeedWithoutBubble(String createdAt, String userFriendlyName) {
        StringBuilder builder = new StringBuilder();
        builder.append(userFriendlyName);
        if (userFriendlyName.isEmpty()) {
            builder.append(" ");
        } else {
            builder.append(" - ");
        }
        builder.append(DateUtils.getRelativeTimeSpanString(convertTimeToUnix(createdAt),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        return builder.toString();
    }

    /**
     * Updates the chosen value and previews the icon in three bands: -10 to -3 red, -2 to 2
     * orange, above 2 regular; for example -5 is red, 1 orange and 7 regular.
     */
    private void setOnSeekBarListener(DiscreteSeekBar ratingSeekBar, final ImageView ratingItem) {
        ratingSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                currentRatingPosition = value;
                if (value >= -10 && value < -2) {
                    ratingItem.setImageResource(R.drawable.seek_bar_rating_red);
                } else if (value >= -2 && value <= 2) {
                    ratingItem.setImageResource(R.drawable.seek_bar_rating_orange);
                } else {
                    ratingItem.setImageResource(R.drawable.have_rating);
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
    }

    /**
     * Menu for items by other users; any item picked hides the entry.
     */
    private void showPopupMenu(RelativeLayout relativeMenu, final long id) {
        PopupMenu popup = new PopupMenu(context, relativeMenu);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_user_feed_hide, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                hideActivity(id, user.getAccessToken(), user.getClientId());
                return true;
            }
        });
        popup.show();
    }

    /**
     * Menu with remove and hide; remove calls deleteNote with the given id.
     */
    private void showPopupMenuForAdmin(RelativeLayout relativeMenu, final int id) {
        PopupMenu popup = new PopupMenu(context, relativeMenu);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_user_feed_hide_and_remove, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.remove_post:
                        deleteNote(id, user.getAccessToken(), user.getClientId());
                        return true;
                    case R.id.hide_post:
                        hideActivity(id, user.getAccessToken(), user.getClientId());
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Owner's menu for notes and other own items: remove calls deleteNote, hide hides the entry,
     * edit opens NewNoteActivity with the given note.
     */
    private void showPopupMenuForOwnRecird(RelativeLayout relativeMenu, final int id, Note note) {
        PopupMenu popup = new PopupMenu(context, relativeMenu);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_user_own_feed, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.remove_post:
                        deleteNote(id, user.getAccessToken(), user.getClientId());
                        return true;
                    case R.id.hide_post:
                        hideActivity(id, user.getAccessToken(), user.getClientId());
                        return true;
                    case R.id.edit_post:
                        updateNote(note);
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Owner's menu for posts: like the note version, but remove calls deletePost and edit opens
     * NewPostActivity.
     */
    private void showPopupMenuForOwnRecirdPost(RelativeLayout relativeMenu, final int id, Post post) {
        PopupMenu popup = new PopupMenu(context, relativeMenu);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_user_own_feed, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.remove_post:
                        deletePost(id, user.getAccessToken(), user.getClientId());
                        return true;
                    case R.id.hide_post:
                        hideActivity(id, user.getAccessToken(), user.getClientId());
                        return true;
                    case R.id.edit_post:
                        updatePost(post);
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Opens the post editor with the post as JSON and "isUpdate" set; request code 1 equals
     * updateCommentRequest, so the result is handled in that branch of onActivityResult.
     */
    private void updatePost(Post post) {
        Intent intent = new Intent(context, NewPostActivity.class);
        intent.putExtra("post", new Gson().toJson(post));
        intent.putExtra("isUpdate", true);
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the note editor in update mode; its result returns through the request-code-1 branch,
     * which reads "updatedPost" as a Note.
     */
    private void updateNote(Note note) {
        Intent intent = new Intent(context, NewNoteActivity.class);
        intent.putExtra("note", new Gson().toJson(note));
        intent.putExtra("isUpdate", true);
        startActivityForResult(intent, 1);
    }

    /**
     * Copies the shared fields of a Post into a new Note, field by field.
     */
    private Note convertPostToNote(Post post) {
        Note convertedNote = new Note();
        convertedNote.setAuthor(post.getAuthor());
        convertedNote.setComments(post.getComments());
        convertedNote.setCommentsCount(post.getCommentsCount());
        convertedNote.setCreatedAt(post.getCreatedAt());
        convertedNote.setId(post.getId());
        convertedNote.setLiked(post.getLiked());
        convertedNote.setLikesCount(post.getLikesCount());
        convertedNote.setLinkPreview(post.getLinkPreview());
        convertedNote.setMedia(post.getMedia());
        convertedNote.setRatersCount(post.getRatersCount());
        convertedNote.setRating(post.getRating());
        convertedNote.setText(post.getText());
        convertedNote.setUserRating(post.getUserRating());
        convertedNote.setVisitsCount(post.getVisitsCount());
        return convertedNote;
    }

    /**
     * Exposes the live comment list, not a copy.
     */
    public ArrayList<Edge<Comments>> getComments() {
        return comments;
    }

    /**
     * Scrolls the outer view to the comment that was last visible before "show more"; its child
     * index is counted back from the end of the list by the saved index, e.g. 20 comments and
     * saved index 9 give child 10.
     */
    private void updatePosition() {
        // the comment that was last on screen before the older ones came, where it is laid out already
        View lastShown = outState == null ? null : commentRecyclerView.getChildAt(comments.size() - 1 - outState.getInt(ARGS_SCROLL_POS));
        // getChildAt returns null for an index outside the laid-out children, and then no scroll
        // happens.
        if (lastShown != null) {
            scrollViewFeedDetail.scrollTo(0, (int) lastShown.getY());
        }
    }

    public CommentsAdapter getCommentsAdapter() {
        return commentsAdapter;
    }

    /**
     * Wraps the request JSON in the createComment mutation together with the comment fields
     * fragment, sends it, and on success appends the new comment, updates counts and clears the
     * composer.
     */
    private void createComments(String authToken, String clientId, String queryString) {
        String userFields = getActivity().getString(R.string.fragment_my_feed_mobile_user);
        String fragmentComments = String.format(getActivity().getString(R.string.fragment_comments), userFields, 1,
                "", userFields);
        queryString = String.format(context.getString(R.string.createComment), fragmentComments, queryString);
        Log.d(TAG, queryString);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                queryString);
        Subscription subscription = client.createComment(authToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful()) {
                        if (response.body() != null && response.body().getErrors() == null) {
                            Comments createdComment = response.body().getData().getCreateComment().getComment();
                            Edge<Comments> commentsEdge = new Edge<>();
                            commentsEdge.setResponse(createdComment);
                            // The new comment is appended at the end, which is the newest end of
                            // the list.
                            comments.add(commentsEdge);
                            commentsAdapter.notifyItemInserted(comments.size() - 1);
                            // The scroll to the bottom waits 500 ms so the inserted row has been
                            // laid out and the list's bottom is final.
                            scrollViewFeedDetail.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scrollViewFeedDetail.smoothScrollTo(0, commentRecyclerView.getBottom());
                                }
                            }, 500);
                            enterComment.setText("");
                            // The shown count is the stored count plus one, and the same value is
                            // written into the parent's feed item at position so the dashboard
                            // shows it too.
                            if (note != null) {
                                commentItemCount.setText(String.format(Locale.getDefault(), "%d", note.getCommentsCount() + 1));
                                if (parentFragment != null) {
                                    parentFragment.getFeedsArray().get(position).getResponse().getNote().setCommentsCount(note.getCommentsCount() + 1);
                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                }
                            }
                            if (post != null) {
                                commentItemCount.setText(String.format(Locale.getDefault(), "%d", post.getCommentsCount() + 1));
                                if (parentFragment != null) {
                                    parentFragment.getFeedsArray().get(position).getResponse().getPost().setCommentsCount(post.getCommentsCount() + 1);
                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                }
                            }
                            if (medium != null) {
                                commentItemCount.setText(String.format(Locale.getDefault(), "%d", medium.getCommentsCount() + 1));
                                if (parentFragment != null) {
                                    parentFragment.getFeedsArray().get(position).getResponse().getMedium().setCommentsCount(medium.getCommentsCount() + 1);
                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                }
                            }

                            if (album != null) {
                                commentItemCount.setText(String.format(Locale.getDefault(), "%d", album.getCommentsCount() + 1));
                                if (parentFragment != null) {
                                    parentFragment.getFeedsArray().get(position).getResponse().getAlbum().setCommentsCount(album.getCommentsCount() + 1);
                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                }
                            }
                            // A bare medium has no feed item in the parent, so its count is
                            // updated in place and the medium is posted on the app EventBus with
                            // this position.
                            if (mediumWithoutActivity != null) {
                                mediumWithoutActivity.setCommentsCount(mediumWithoutActivity.getCommentsCount() + 1);
                                commentItemCount.setText(String.format(Locale.getDefault(), "%d", mediumWithoutActivity.getCommentsCount()));
                                EventBus.getInstance().setUpdatePosition(position);
                                EventBus.getInstance().postFragmentMedium(mediumWithoutActivity);
                            }
                            // Attachments and preview are cleared after a successful send so the
                            // next comment starts empty; the adapter is dropped and rebuilt on the
                            // next pick.
                            pictureInput.clear();
                            attachBitmapArray.clear();
                            base64Array.clear();
                            uriPhotos.clear();
                            uriGifs.clear();
                            attachAdapter = null;
                            attachFileRecyclerView.setVisibility(View.GONE);
                            linkPreviewRelative.setVisibility(View.GONE);
                            isVisibleEmoji = false;
                        } else if (response.body() != null) {
                            if (response.body().getErrors() != null) {
                                if (response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainFeedLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    // Reached for every HTTP reply, successful or not, so the send button comes
                    // back.
                    sendingProgressBar.setVisibility(View.GONE);
                    sendMessage.setVisibility(View.VISIBLE);
                }, throwable -> {
                    sendingProgressBar.setVisibility(View.GONE);
                    sendMessage.setVisibility(View.VISIBLE);
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainFeedLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Requests a page of comments for the activity. The page size, before prefix, cursor and
     * comment fragment are passed four times over into the activityComments format, and the reply
     * is read for note, post, medium and album.
     */
    private void getComments(String authToken, String clientId, long id, String paginationQuery, String query) {
        String userFields = getActivity().getString(R.string.fragment_my_feed_mobile_user);
        String fragmentComments = String.format(getActivity().getString(R.string.fragment_comments), userFields, 1,
                query, userFields);
        String queryString = String.format(context.getString(R.string.activityComments), id, maxLoadFeedSize,
                query, paginationQuery, fragmentComments, maxLoadFeedSize,
                query, paginationQuery, fragmentComments, maxLoadFeedSize,
                query, paginationQuery, fragmentComments, maxLoadFeedSize,
                query, paginationQuery, fragmentComments);
        Log.d(TAG, queryString);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                queryString);
        Subscription subscription = client.activity(authToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Stops the pull-to-refresh spinner for any reply; the error path does the
                    // same.
                    swipeRefreshComment.setRefreshing(false);
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful()) {
                        if (response.body() != null && response.body().getErrors() == null) {
                            // These locals come from the reply and shadow the fields; the total
                            // comment count is still read from the fields via this.
                            Note note = response.body().getData().getActivity().getNote();
                            Post post = response.body().getData().getActivity().getPost();
                            Medium medium = response.body().getData().getActivity().getMedium();
                            Album album = response.body().getData().getActivity().getAlbum();
                            // After the first successful page every later request is sent with the
                            // "before" prefix.
                            before = ", before:";
                            // A pull-to-refresh reloads from the first page, so the old list is
                            // cleared before the new page is added.
                            if (isSwipe) {
                                comments.clear();
                                commentsAdapter.setNewNestedListener();
                            }
                            if (note != null) {
                                setComments(note.getComments(), this.note.getCommentsCount());
                            }
                            if (post != null) {
                                setComments(post.getComments(), this.post.getCommentsCount());
                            }
                            if (medium != null) {
                                setComments(medium.getComments(), this.medium.getCommentsCount());
                            }
                            if (album != null) {
                                setComments(album.getComments(), this.album.getCommentsCount());
                            }
                            if (isSwipe) {
                                isSwipe = false;
                                scrollViewFeedDetail.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollViewFeedDetail.smoothScrollTo(0, commentRecyclerView.getBottom());
                                    }
                                }, 500);
                            }
                            commentRecyclerView.setVisibility(View.VISIBLE);
                        } else if (response.body() != null) {
                            if (response.body().getErrors() != null) {
                                if (response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainFeedLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }, throwable -> {
                    swipeRefreshComment.setRefreshing(false);
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainFeedLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Inserts a page of comments at the top and decides whether "show more" is needed. Example:
     * total 25, first page of 10 with 5 replies, none before: 25 > 10+5+0 shows it and the reply
     * total becomes 5; a second page of 10 with 3 replies: 25 > 20+3+5 is false, so it hides.
     */
    private void setComments(CommentsResponse comment, int commentCount) {
        if (comment.getEdges().size() > 0) {
            // the cursor goes into the JSON query as an escaped string
            loadCommentCursor = "\\\"" + comment.getEdges().get(0).getCursor() + "\\\"";
            // Pages are older comments, so they go before the loaded ones; the adapter is fully
            // refreshed because every index shifts.
            comments.addAll(0, comment.getEdges());
            commentsAdapter.notifyDataSetChanged();
            updatePosition();
            int startPost = 0;
            // Replies are counted per top-level comment because the total comment count includes
            // them while the list holds only top-level comments.
            for (int i = 0; i < comment.getEdges().size(); i++) {
                startPost += comment.getEdges().get(i).getResponse().getCommentsCount();
            }
            if (commentCount > comments.size() + startPost + globalCountReplies) {
                loadMore.setVisibility(View.VISIBLE);
            } else {
                loadMore.setVisibility(View.GONE);
            }
            globalCountReplies += startPost;
        } else {
            // An empty page means nothing older remains.
            loadMore.setVisibility(View.GONE);
        }
    }

    /**
     * Same paging as getComments, but for a bare medium through the mediumComments query; "show
     * more" stays visible while a page has comments and hides when a page comes back empty.
     */
    private void getCommentsForMedium(String authToken, String clientId, int id, String paginationQuery, String query) {
        String userFields = getActivity().getString(R.string.fragment_my_feed_mobile_user);
        String fragmentComments = String.format(getActivity().getString(R.string.fragment_comments), userFields, 1,
                query, userFields);
        String queryString = String.format(context.getString(R.string.mediumComments), id, maxLoadFeedSize,
                query, paginationQuery, fragmentComments);
        Log.d(TAG, queryString);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                queryString);
        Subscription subscription = client.medium(authToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful()) {
                        if (response.body() != null && response.body().getErrors() == null) {
                            Medium medium = response.body().getData().getMedium();
                            before = ", before:";
                            if (medium != null) {
                                if (medium.getComments().getEdges().size() > 0) {
                                    loadMore.setVisibility(View.VISIBLE);
                                    loadCommentCursor = "\\\"" + medium.getComments().getEdges().get(0).getCursor() + "\\\"";
                                    comments.addAll(0, medium.getComments().getEdges());
                                    commentsAdapter.notifyDataSetChanged();
                                    updatePosition();
                                } else if (medium.getComments().getEdges().size() <= maxLoadFeedSize) {
                                    loadMore.setVisibility(View.GONE);
                                }
                            }
                            commentRecyclerView.setVisibility(View.VISIBLE);
                        } else if (response.body() != null) {
                            if (response.body().getErrors() != null) {
                                if (response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainFeedLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainFeedLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Closes this screen through the host's back press, then posts EventHidePost with this item's
     * position so a subscriber can hide it from its list.
     */
    private void hideActivity(long id, String authToken, String clientId) {
        ((android.app.Activity) context).onBackPressed();
        org.greenrobot.eventbus.EventBus.getDefault().post(new EventHidePost(position));
    }

    /**
     * Sends the deleteBlogPost mutation for the id and closes the screen when the reply has no
     * errors; server errors are shown in a Snackbar.
     */
    private void deletePost(int id, String authToken, String clientId) {
        String deletePostQuery = String.format(context.getString(R.string.deleteBlogPost), id);
        Log.d(TAG, deletePostQuery);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), deletePostQuery);
        Subscription subscription = client.destroyBlogPost(authToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful()) {
                        if (response.body() != null && response.body().getErrors() == null) {
                            getActivity().onBackPressed();
                        } else if (response.body() != null) {
                            if (response.body().getErrors() != null) {
                                if (response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainFeedLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainFeedLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Sends the deleteNote mutation; when the server reports success the item is removed from the
     * parent's feed list, the rows after it are renumbered, and the screen closes; otherwise an
     * error Snackbar is shown.
     */
    private void deleteNote(int id, String authToken, String clientId) {
        String deleteNoteQuery = String.format(context.getString(R.string.deleteNote), id);
        Log.d(TAG, deleteNoteQuery);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), deleteNoteQuery);
        Subscription subscription = client.destroyNote(authToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful()) {
                        if (response.body() != null && response.body().getErrors() == null) {
                            if (response.body().getData().getDestroyNote().getStatus()) {
                                if (parentFragment != null) {
                                    parentFragment.getFeedsArray().remove(position);
                                    parentFragment.getFeedsDashboardAdapter().notifyItemRemoved(position);
                                    // The range change refreshes the items that moved up one index
                                    // after the removal.
                                    parentFragment.getFeedsDashboardAdapter().notifyItemRangeChanged(position, parentFragment.getFeedsArray().size());
                                }
                                ((android.app.Activity) context).onBackPressed();
                            } else {
                                Snackbar.make(mainFeedLayout, context.getString(R.string.delete_note_error), Snackbar.LENGTH_LONG).show();
                            }
                        } else if (response.body() != null) {
                            if (response.body().getErrors() != null) {
                                if (response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainFeedLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainFeedLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Sends a like or unlike mutation and applies the server's answer: the reply holds either
     * createLike or destroyLike, and in both cases the count and icon come from the returned liked
     * flag and count, which are copied into each non-null object and into the parent's feed item
     * at position.
     */
    private void setLikeDislike(TextView likeItemCount, ImageView likeItem, String likeQuery, String authToken, String clientId, Note note, Post nextPost,
                                Medium nextMedium, Album nextAlbum, Medium mediumWithoutActivity) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), likeQuery);
        Subscription subscription =
                client.likeDislike(authToken, clientId, body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            Log.d(TAG, new Gson().toJson(response.body()));
                            if (response.isSuccessful()) {
                                if (response.body() != null && response.body().getErrors() == null) {
                                    LikeResponse.CreateLike createLike = response.body().getData().getCreateLike();
                                    LikeResponse.DestroyLike destroyLike = response.body().getData().getDestroyLike();
                                    if (createLike != null) {
                                        likeItemCount.setText(String.format(Locale.getDefault(), "%d", createLike.getLike().getLikesCount()));
                                        if (createLike.getLike().getLiked()) {
                                            likeItem.setImageResource(R.drawable.like_icon_click);
                                            if (note != null) {
                                                note.setLiked(createLike.getLike().getLiked());
                                                note.setLikesCount(createLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getNote().setLiked(createLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getNote().setLikesCount(createLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (nextMedium != null) {
                                                nextMedium.setLiked(createLike.getLike().getLiked());
                                                nextMedium.setLikesCount(createLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getMedium().setLiked(createLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getMedium().setLikesCount(createLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (nextPost != null) {
                                                nextPost.setLiked(createLike.getLike().getLiked());
                                                nextPost.setLikesCount(createLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getPost().setLiked(createLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getPost().setLikesCount(createLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (nextAlbum != null) {
                                                nextAlbum.setLiked(createLike.getLike().getLiked());
                                                nextAlbum.setLikesCount(createLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getAlbum().setLiked(createLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getAlbum().setLikesCount(createLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (mediumWithoutActivity != null) {
                                                mediumWithoutActivity.setLiked(createLike.getLike().getLiked());
                                                mediumWithoutActivity.setLikesCount(createLike.getLike().getLikesCount());
                                                EventBus.getInstance().setUpdatePosition(position);
                                                EventBus.getInstance().postFragmentMedium(mediumWithoutActivity);
                                            }
                                        } else {
                                            likeItem.setImageResource(R.drawable.like_icon);
                                            if (note != null) {
                                                note.setLiked(createLike.getLike().getLiked());
                                                note.setLikesCount(createLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getNote().setLiked(createLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getNote().setLikesCount(createLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (nextMedium != null) {
                                                nextMedium.setLiked(createLike.getLike().getLiked());
                                                nextMedium.setLikesCount(createLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getMedium().setLiked(createLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getMedium().setLikesCount(createLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (nextPost != null) {
                                                nextPost.setLiked(createLike.getLike().getLiked());
                                                nextPost.setLikesCount(createLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getPost().setLiked(createLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getPost().setLikesCount(createLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (nextAlbum != null) {
                                                nextAlbum.setLiked(createLike.getLike().getLiked());
                                                nextAlbum.setLikesCount(createLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getAlbum().setLiked(createLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getAlbum().setLikesCount(createLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (mediumWithoutActivity != null) {
                                                mediumWithoutActivity.setLiked(createLike.getLike().getLiked());
                                                mediumWithoutActivity.setLikesCount(createLike.getLike().getLikesCount());
                                                EventBus.getInstance().setUpdatePosition(position);
                                                EventBus.getInstance().postFragmentMedium(mediumWithoutActivity);
                                            }
                                        }
                                    } else if (destroyLike != null) {
                                        likeItemCount.setText(String.format(Locale.getDefault(), "%d", destroyLike.getLike().getLikesCount()));
                                        if (destroyLike.getLike().getLiked()) {
                                            likeItem.setImageResource(R.drawable.like_icon_click);
                                            if (note != null) {
                                                note.setLiked(destroyLike.getLike().getLiked());
                                                note.setLikesCount(destroyLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getNote().setLiked(destroyLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getNote().setLikesCount(destroyLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (nextMedium != null) {
                                                nextMedium.setLiked(destroyLike.getLike().getLiked());
                                                nextMedium.setLikesCount(destroyLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getMedium().setLiked(destroyLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getMedium().setLikesCount(destroyLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (nextPost != null) {
                                                nextPost.setLiked(destroyLike.getLike().getLiked());
                                                nextPost.setLikesCount(destroyLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getPost().setLiked(destroyLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getPost().setLikesCount(destroyLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (nextAlbum != null) {
                                                nextAlbum.setLiked(destroyLike.getLike().getLiked());
                                                nextAlbum.setLikesCount(destroyLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getAlbum().setLiked(destroyLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getAlbum().setLikesCount(destroyLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (mediumWithoutActivity != null) {
                                                mediumWithoutActivity.setLiked(destroyLike.getLike().getLiked());
                                                mediumWithoutActivity.setLikesCount(destroyLike.getLike().getLikesCount());
                                                EventBus.getInstance().setUpdatePosition(position);
                                                EventBus.getInstance().postFragmentMedium(mediumWithoutActivity);
                                            }
                                        } else {
                                            likeItem.setImageResource(R.drawable.like_icon);
                                            if (note != null) {
                                                note.setLiked(destroyLike.getLike().getLiked());
                                                note.setLikesCount(destroyLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getNote().setLiked(destroyLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getNote().setLikesCount(destroyLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (nextMedium != null) {
                                                nextMedium.setLiked(destroyLike.getLike().getLiked());
                                                nextMedium.setLikesCount(destroyLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getMedium().setLiked(destroyLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getMedium().setLikesCount(destroyLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (nextPost != null) {
                                                nextPost.setLiked(destroyLike.getLike().getLiked());
                                                nextPost.setLikesCount(destroyLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getPost().setLiked(destroyLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getPost().setLikesCount(destroyLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (nextAlbum != null) {
                                                nextAlbum.setLiked(destroyLike.getLike().getLiked());
                                                nextAlbum.setLikesCount(destroyLike.getLike().getLikesCount());
                                                if (parentFragment != null) {
                                                    parentFragment.getFeedsArray().get(position).getResponse().getAlbum().setLiked(destroyLike.getLike().getLiked());
                                                    parentFragment.getFeedsArray().get(position).getResponse().getAlbum().setLikesCount(destroyLike.getLike().getLikesCount());
                                                    parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                                }
                                            }
                                            if (mediumWithoutActivity != null) {
                                                mediumWithoutActivity.setLiked(destroyLike.getLike().getLiked());
                                                mediumWithoutActivity.setLikesCount(destroyLike.getLike().getLikesCount());
                                                EventBus.getInstance().setUpdatePosition(position);
                                                EventBus.getInstance().postFragmentMedium(mediumWithoutActivity);
                                            }
                                        }
                                    }
                                } else if (response.body() != null && response.body().getErrors() != null) {
                                    if (response.body().getErrors().size() > 0) {
                                        System.out.println(response.body().getErrors().get(0).getMessage());
                                    }
                                }
                            }
                            // Re-enables the like button after any reply; the error path does the
                            // same.
                            likeItem.setEnabled(true);
                        }, throwable -> {
                            likeItem.setEnabled(true);
                            throwable.printStackTrace();
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainFeedLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                        });
        compositeSubscription.add(subscription);
    }

    /**
     * Sends the rate mutation; on success the icon follows the user's own rating, the count shows
     * the rounded average, and both values are copied into each non-null object and the parent's
     * feed item.
     */
    private void setItemRating(String ratingQuery, ImageView ratingItem,
                               TextView ratingItemCount, String authToken, String clientId, Note note, Medium medium, Post nextPost,
                               Album album, Medium mediumWithoutActivity) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), ratingQuery);
        Subscription subscription =
                client.rateObject(authToken, clientId, body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            Log.d(TAG, new Gson().toJson(response.body()));
                            if (response.isSuccessful()) {
                                if (response.body() != null && response.body().getErrors() == null) {
                                    Rating rating = response.body().getData().getRateObject().getRating();
                                    if (rating != null) {
                                        setCorrectRatingIcon(rating.getUserRating(), ratingItem);
                                        ratingItemCount.setText(String.format(Locale.getDefault(), "%d", Math.round(rating.getRating())));
                                        if (note != null) {
                                            note.setRating(rating.getRating());
                                            note.setUserRating(rating.getUserRating());
                                            if (parentFragment != null) {
                                                parentFragment.getFeedsArray().get(position).getResponse().getNote().setRating(rating.getRating());
                                                parentFragment.getFeedsArray().get(position).getResponse().getNote().setUserRating(rating.getUserRating());
                                                parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                            }
                                        }
                                        if (medium != null) {
                                            medium.setRating(rating.getRating());
                                            medium.setUserRating(rating.getUserRating());
                                            if (parentFragment != null) {
                                                parentFragment.getFeedsArray().get(position).getResponse().getMedium().setRating(rating.getRating());
                                                parentFragment.getFeedsArray().get(position).getResponse().getMedium().setUserRating(rating.getUserRating());
                                                parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                            }
                                        }
                                        if (nextPost != null) {
                                            nextPost.setRating(rating.getRating());
                                            nextPost.setUserRating(rating.getUserRating());
                                            if (parentFragment != null) {
                                                parentFragment.getFeedsArray().get(position).getResponse().getPost().setRating(rating.getRating());
                                                parentFragment.getFeedsArray().get(position).getResponse().getPost().setUserRating(rating.getUserRating());
                                                parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                            }
                                        }
                                        if (album != null) {
                                            album.setRating(rating.getRating());
                                            album.setUserRating(rating.getUserRating());
                                            if (parentFragment != null) {
                                                parentFragment.getFeedsArray().get(position).getResponse().getAlbum().setRating(rating.getRating());
                                                parentFragment.getFeedsArray().get(position).getResponse().getAlbum().setUserRating(rating.getUserRating());
                                                parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                                            }
                                        }
                                        if (mediumWithoutActivity != null) {
                                            mediumWithoutActivity.setRating(rating.getRating());
                                            mediumWithoutActivity.setUserRating(rating.getUserRating());
                                            EventBus.getInstance().setUpdatePosition(position);
                                            EventBus.getInstance().postFragmentMedium(mediumWithoutActivity);
                                        }
                                    }
                                } else if (response.body() != null) {
                                    if (response.body().getErrors() != null) {
                                        if (response.body().getErrors().size() > 0) {
                                            System.out.println(response.body().getErrors().get(0).getMessage());
                                            Snackbar.make(mainFeedLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            // Re-enables the rating button after any reply; the error path does
                            // the same.
                            ratingItem.setEnabled(true);
                        }, throwable -> {
                            ratingItem.setEnabled(true);
                            throwable.printStackTrace();
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainFeedLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                        });
        compositeSubscription.add(subscription);
    }

    public void setTagUser(User user) {
        String oldText = enterComment.getText().toString();
        int cursorLocation = enterComment.getSelectionStart();
        String beforeCursor = oldText.substring(0, cursorLocation);
        System.out.println("before cursor " + beforeCursor);
        String afterCursor = oldText.substring(cursorLocation, oldText.length());
        System.out.println("after cursor " + afterCursor);
        String[] splitString = beforeCursor.split(" ");
        String lastWord = splitString[splitString.length - 1];
        int tagStart = beforeCursor.lastIndexOf(lastWord);
        String newText = beforeCursor.substring(0, tagStart) + "@" + user.getUsername()
                + beforeCursor.substring(tagStart + lastWord.length());
        enterComment.setText((newText + afterCursor));
        enterComment.setSelection(enterComment.getText().length());
        friendsList.clear();
        tagFriendsAdapter.notifyDataSetChanged();
        if (tagPopupWindow != null) tagPopupWindow.dismiss();
    }

    /**
     * Creates and shows the friend dropdown below the comment box; it is not focusable, so typing
     * stays in the comment box, and touches outside close it.
     */
    public void showTagPopup() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_window_tag_people, null);
        RecyclerView friendsRecycler = (RecyclerView) popupView.findViewById(R.id.friendRecyclerView);
        Log.d(TAG, "Create popup");
        tagPopupWindow = new PopupWindow(mainFeedLayout);
        tagPopupWindow.setContentView(popupView);
        tagPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        tagPopupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        tagPopupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        tagPopupWindow.setOutsideTouchable(true);
        tagPopupWindow.setFocusable(false);
        tagPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        tagPopupWindow.showAsDropDown(enterComment);
        setFriendsRecycler(friendsRecycler);
    }

    /**
     * Builds the friend list inside the dropdown; the adapter shares friendsList and calls
     * friendsListener to load more.
     */
    private void setFriendsRecycler(RecyclerView friendsRecycler) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        friendsRecycler.setHasFixedSize(false);
        friendsRecycler.setNestedScrollingEnabled(false);
        friendsRecycler.setLayoutManager(layoutManager);
        tagFriendsAdapter = new FriendsAdapterSimple(context, friendsList, friendsRecycler);
        tagFriendsAdapter.setOnLoadMoreListener(friendsListener);
        friendsRecycler.setAdapter(tagFriendsAdapter);
    }

    /**
     * Searches the user's friends for the keyword using page size, cursor and the escaped keyword.
     * When the user has friends and the page is not empty, the dropdown is shown if needed,
     * results are appended and the cursor moves to the last friend; no friends or an error closes
     * the dropdown.
     */
    private void findUser(String authToken, String clientId, String paginationQuery, String query) {
        String fragmentComments = getString(R.string.currentUserFindFriend);
        query = String.format(fragmentComments, maxLoadFeedSize, paginationQuery, escapeForQuery(query));
        System.out.println(query);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        findFriendSubscription =
                client.currentUser(authToken, clientId, body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            if (response.isSuccessful()) {
                                if (response.body() != null && response.body().getErrors() == null) {
                                    System.out.println(new Gson().toJson(response.body()));
                                    User.FriendsResponse friendsResponse = response.body().getData().getCurrentUser().getFriends();
                                    if (response.body().getData().getCurrentUser().getFriendsCount() > 0) {
                                        if (tagPopupWindow == null) {
                                            showTagPopup();
                                        }
                                        if (friendsResponse.getEdges().size() > 0) {
                                            if (!tagPopupWindow.isShowing()) {
                                                showTagPopup();
                                            }
                                            // The friend cursor is stored unquoted, unlike the
                                            // comment cursor, and passed as is to the next page
                                            // request.
                                            loadAfterCursorFriend = friendsResponse.getEdges().get(friendsResponse.getEdges().size() - 1).getCursor();
                                            friendsList.addAll(friendsResponse.getEdges());
                                            tagFriendsAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        if (tagPopupWindow != null) tagPopupWindow.dismiss();
                                    }
                                } else if (response.body() != null) {
                                    if (response.body().getErrors() != null) {
                                        if (response.body().getErrors().size() > 0) {
                                            System.out.println(response.body().getErrors().get(0).getMessage());
                                            if (tagPopupWindow != null) tagPopupWindow.dismiss();
                                        }
                                    }
                                }
                            }
                        }, throwable -> {
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainFeedLayout, getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            if (tagPopupWindow != null) tagPopupWindow.dismiss();
                            throwable.printStackTrace();
                        });
    }

    /**
     * Returns null for null. Example: a"b becomes a\"b as GraphQL content, and encoding that again
     * gives a\\\"b for the JSON body. HTML escaping is off so characters such as < and = stay as
     * they are.
     */
    private static String escapeForQuery(String value) {
        if (value == null) {
            return null;
        }
        // the value sits in a GraphQL string literal inside the JSON request body
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String graphQlLiteral = gson.toJson(value);
        String graphQlContent = graphQlLiteral.substring(1, graphQlLiteral.length() - 1);
        String jsonLiteral = gson.toJson(graphQlContent);
        return jsonLiteral.substring(1, jsonLiteral.length() - 1);
    }

    /**
     * Fetches a preview for a URL typed in the comment box and only stores it in linkPreview;
     * nothing is drawn here, and errors leave the previous value in place.
     */
    private void getLinkPreview(String authToken, String clientId, String url) {
        String query = String.format(getString(R.string.linkPreviewData), escapeForQuery(url));
        Log.d(TAG, query);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        Subscription subscription = client.linkPreviewData(authToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    if (response.isSuccessful()) {
                        if (response.body() != null && response.body().getErrors() == null) {
                            linkPreview = response.body().getData().getLinkPreview();
                        } else if (response.body() != null) {
                            if (response.body().getErrors() != null) {
                                if (response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                }
                            }
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainFeedLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Handles results by request code: full-screen video return, edited comments or notes, gallery
     * photos (111), gallery video (222), stored camera paths (333, 555), a chooser link (666) and
     * a cropped image (444). filePaths collects only this result's new paths for the adapter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<String> filePaths = new ArrayList<>();
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == FULLSCREEN_VIDEO_OFF) {
            // POSITION -1 means the inline player of this item went full screen, so it resumes at
            // the returned second; any other value is a comment index whose preview gets the
            // returned play state and second.
            if (data.getIntExtra("POSITION", -1) == -1) {
                linkedPreviewVideo.exitFullScreen();
                if (!data.getBooleanExtra("IS_PLAY", false)) {
                    youTubePlayer.loadVideo(code, data.getFloatExtra("SECOND", 0));
                } else {
                    youTubePlayer.loadVideo(code, data.getFloatExtra("SECOND", 0));
                }
            } else {
                comments.get(data.getIntExtra("POSITION", 0)).getResponse().getLinkPreview().setPlay(data
                        .getBooleanExtra("IS_PLAY", false));
                comments.get(data.getIntExtra("POSITION", 0)).getResponse().getLinkPreview().setSecond(data
                        .getFloatExtra("SECOND", 0));
                commentsAdapter.notifyItemChanged(data.getIntExtra("POSITION", 0));
            }
        }
        // Results of comment edits and of updatePost or updateNote (request code 1) arrive here;
        // "updatedComment" replaces the comment at "position", while "updatedPost" is read as a
        // Note and put into the parent's feed item.
        if (resultCode == android.app.Activity.RESULT_OK && (requestCode == updateCommentRequest || requestCode == CommentsAdapter.updateCommentDialogRequest)) {
            if (data.getBooleanExtra("updateComment", false) && data.getStringExtra("updatedComment") != null) {
                Log.d(TAG, "return from create activity " + data.getStringExtra("updatedComment"));
                Comments comments = new Gson().fromJson(data.getStringExtra("updatedComment"), Comments.class);
                int position = data.getIntExtra("position", 0);
                this.comments.get(position).setResponse(comments);
                commentsAdapter.notifyItemChanged(position);
            }
            if (data.getBooleanExtra("updatePost", false) && data.getStringExtra("updatedPost") != null) {
                Note note = new Gson().fromJson(data.getStringExtra("updatedPost"), Note.class);
                int position = data.getIntExtra("position", 0);
                if (parentFragment != null) {
                    if (parentFragment.getFeedsArray().get(position).getResponse() != null && note != null) {
                        parentFragment.getFeedsArray().get(position).getResponse().setNote(note);
                        parentFragment.getFeedsDashboardAdapter().notifyItemChanged(position);
                        this.note = note;
                        feedsMessage.setText(note.getText().trim());
                    }
                }
            }
        }
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == 111) {
            // Stops adding when the attachments would reach 10: with 8 attached and 5 picked, 2
            // are kept and a toast is shown.
            ArrayList<String> imagePath = (ArrayList<String>) data.getSerializableExtra("PHOTOS");
            for (String chosenFileName : imagePath) {
                if (uriPhotos.size() + filePaths.size() == 10) {
                    showToast(getString(R.string.dashboard_error_many_photo));
                    break;
                }
                filePaths.add(chosenFileName);
            }
            if (imagePath != null && imagePath.size() > 0) {
                for (String filePath : filePaths) {
                    // Gifs are also kept as paths because they are encoded from the file on send.
                    if (filePath.substring(filePath.lastIndexOf(".") + 1).equals("gif")) {
                        uriGifs.add(filePath);
                    }
                    File file = new File(filePath);
                    // Each file becomes a content URI through the app's FileProvider authority
                    // before it is stored.
                    Uri imageUri = FileProvider.getUriForFile(context,
                            "com.ralvabex.mybubblz.provider",
                            file);
                    uriPhotos.add(imageUri);
                }
                attachPopupWindow.getAttachPopupWindow().dismiss();
                if (attachAdapter == null) {
                    attachFileRecyclerView.setVisibility(View.VISIBLE);
                    setAttachRecycler(uriPhotos, filePaths);
                } else {
                    attachAdapter.setFullPath(filePaths);
                    // New items start after the ones already shown: with 3 attached and 2 added,
                    // uriPhotos holds 5 and the insert covers indexes 3 and 4.
                    attachAdapter.notifyItemRangeInserted(uriPhotos.size() - filePaths.size(), filePaths.size());
                }
            }
        }
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == 222) {
            ArrayList<String> videosPath = new ArrayList<>();
            try {
                // The video picker returns a single path under "VIDEOS", which is added as one
                // item at the end.
                String video = (String) data.getSerializableExtra("VIDEOS");
                videosPath.add(video);
                File file = new File(video);
                Uri videoUri = FileProvider.getUriForFile(context,
                        "com.ralvabex.mybubblz.provider",
                        file);
                uriPhotos.add(videoUri);
                attachPopupWindow.getAttachPopupWindow().dismiss();
                attachFileRecyclerView.setVisibility(View.VISIBLE);
                if (attachAdapter != null) {
                    attachAdapter.setFullPath(videosPath);
                    attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
                } else {
                    setAttachRecycler(uriPhotos, videosPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (resultCode == android.app.Activity.RESULT_OK && (requestCode == 333)) {
            // The file path comes from the attach popup that started this request, so that popup
            // must still be the current attachPopupWindow.
            File file = new File(attachPopupWindow.mCurrentPhotoPath);
            Uri imageUri = FileProvider.getUriForFile(context,
                    "com.ralvabex.mybubblz.provider",
                    file);
            filePaths.add(attachPopupWindow.mCurrentPhotoPath);
            uriPhotos.add(imageUri);
            attachPopupWindow.getAttachPopupWindow().dismiss();
            attachFileRecyclerView.setVisibility(View.VISIBLE);
            if (attachAdapter != null) {
                attachAdapter.setFullPath(filePaths);
                attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
            } else {
                setAttachRecycler(uriPhotos, filePaths);
            }
        }
        if (resultCode == android.app.Activity.RESULT_OK && (requestCode == 555)) {
            File file = new File(attachPopupWindow.mCurrentVideoPath);
            Uri videoUri = FileProvider.getUriForFile(context,
                    "com.ralvabex.mybubblz.provider",
                    file);
            filePaths.add(attachPopupWindow.mCurrentVideoPath);
            uriPhotos.add(videoUri);
            attachPopupWindow.getAttachPopupWindow().dismiss();
            attachFileRecyclerView.setVisibility(View.VISIBLE);
            if (attachAdapter != null) {
                attachAdapter.setFullPath(filePaths);
                attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
            } else {
                setAttachRecycler(uriPhotos, filePaths);
            }
        }
        if (resultCode == android.app.Activity.RESULT_OK && (requestCode == 666)) {
            // The chooser result gives a web link; it is stored as a URI and later sent as a link
            // with "?raw=1" instead of being encoded.
            DbxChooser.Result result = new DbxChooser.Result(data);
            Log.d(TAG, "Link to selected file: " + result.getLink());
            uriPhotos.add(result.getLink());
            filePaths.add(result.getLink().toString());
            attachPopupWindow.getAttachPopupWindow().dismiss();
            if (attachAdapter != null) {
                attachAdapter.setFullPath(filePaths);
                attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
            } else {
                attachFileRecyclerView.setVisibility(View.VISIBLE);
                setAttachRecycler(uriPhotos, filePaths);
            }
        }
        if (resultCode == android.app.Activity.RESULT_OK && (requestCode == 444)) {
            try {
                // The cropped file replaces the item the adapter last reported as clicked, in both
                // uriPhotos and the adapter's path list.
                final Uri resultUri = UCrop.getOutput(data);
                File file = new File(resultUri.getPath());
                Uri imageUri = FileProvider.getUriForFile(context,
                        "com.ralvabex.mybubblz.provider",
                        file);
                if (attachAdapter != null) {
                    if (imageUri != null) {
                        uriPhotos.set(attachAdapter.getClickPosition(), imageUri);
                        attachAdapter.getFullPath().set(attachAdapter.getClickPosition(), file.getAbsolutePath());
                    }
                }
                attachAdapter.notifyItemChanged(attachAdapter.getClickPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Stops comment videos, cancels all pending requests and the friend search, clears adapter
     * tasks, stops listening to the app EventBus and cancels both debounce timers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (commentsAdapter != null) commentsAdapter.destroyVideos();
        if (compositeSubscription != null) {
            if (!compositeSubscription.isUnsubscribed()) {
                compositeSubscription.unsubscribe();
            }
        }
        if (findFriendSubscription != null) {
            if (!findFriendSubscription.isUnsubscribed()) {
                findFriendSubscription.unsubscribe();
            }
        }
        if (commentsAdapter != null) commentsAdapter.clearTask();
        if (eventSubscriber != null) {
            if (!eventSubscriber.isUnsubscribed()) {
                eventSubscriber.unsubscribe();
            }
        }
        if (timerUser != null) {
            timerUser.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Pauses comment videos, closes the emoji popup and stops media grid timers; an edited text is
     * sent to the list through EventUpdatePostList before unregistering from greenrobot EventBus.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (commentsAdapter != null) {
            commentsAdapter.stopVideos();
        }
        if (emojiPopup != null) {
            if (emojiPopup.isShowing()) {
                emojiPopup.dismiss();
            }
        }
        if (createMultiImageView != null) {
            createMultiImageView.cancelAllTimer();
        }
        if (isUpdatePost) {
            isUpdatePost = false;
            String feedsMessageString = feedsMessage.getText().toString();
            org.greenrobot.eventbus.EventBus.getDefault().post(new EventUpdatePostList(feedsMessageString, position));
        }
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Shown in place of the send button while a comment is being created.
     */
    private ProgressBar sendingProgressBar;

    /**
     * Emoji popup attached to the comment box; the emoji button shows a keyboard icon while the
     * popup is open and the emoji icon after it closes.
     */
    private void setUpEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(mainFeedLayout).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                openEmoji.setImageResource(R.drawable.emoji_keyboard);
            }
        }).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                openEmoji.setImageResource(R.drawable.emoji_ios_category_people);
            }
        }).build(enterComment);
    }

    /**
     * Looks up the video title through YouTubeDataEndpoint with RxJava 2 schedulers and sets it on
     * the player controls; a failed lookup only logs.
     */
    final void setVideoTitle(PlayerUIController controller, String videoId) {
        YouTubeDataEndpoint.getVideoInfoFromYouTubeDataAPIs(videoId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        it -> controller.setVideoTitle(it.getVideoTitle()),
                        it -> Log.e(getClass().getSimpleName(), "Can't retrieve video title, are you connected to the internet?")
                );
    }

    /**
     * Callback from AttachFileAdapter after a video upload; nothing is done here, and upload links
     * are read from the adapter when the comment is sent.
     */
    @Override
    public void loadedVideo(String videoUrl) {

    }

    /**
     * When the inline player asks for full screen, YoutubeActivity is started with the video id
     * and the stored second of the note, or of the post when there is no note; the result returns
     * under FULLSCREEN_VIDEO_OFF.
     */
    private void addFullScreenListenerToPlayer(YouTubePlayer youTubePlayer) {
        linkedPreviewVideo.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                Intent intent = new Intent(context, YoutubeActivity.class);
                intent.putExtra("CODE_VIDEO", code);
                intent.putExtra("SECOND", note != null ? note.getLinkPreview().getSecond() : post.getLinkPreview().getSecond());
                startActivityForResult(intent, FULLSCREEN_VIDEO_OFF);
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {

            }
        });
    }

    /**
     * Short toast on the host activity, used for the attachment limit message.
     */
    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
