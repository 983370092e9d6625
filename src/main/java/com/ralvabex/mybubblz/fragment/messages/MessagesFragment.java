/*
 * Drives a single chat conversation screen: it pages message history from the server into a
 * reversed RecyclerView, composes and sends text, link previews, photos, GIFs and videos, and
 * applies realtime Pusher events. onCreate reads the signed-in user, the channel and the friend.
 * onResume either restores the saved scroll position or fetches the first page, then binds Pusher
 * listeners that onStop unbinds. A send runs from onClick, optionally through getLinkPreview, into
 * createMessage, while preloadMessage inserts a local copy at index 0 that the response later
 * patches. A video still uploading is attached afterwards through loadedVideo and
 * attachVideoToMessage.
 */
package com.ralvabex.mybubblz.fragment.messages;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.chooser.android.DbxChooser;
import com.google.gson.Gson;
import com.ralvabex.mybubblz.Application;
import com.ralvabex.mybubblz.FriendActivity;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.attach.AttachFileAdapter;
import com.ralvabex.mybubblz.adapters.recycler.messages.MessagesAdapter;
import com.ralvabex.mybubblz.bus.EventBus;
import com.ralvabex.mybubblz.interfaces.OnClickAttachListener;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.LinkPreview;
import com.ralvabex.mybubblz.models.MediaImage;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Message;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.chat.AttachVideoRequest;
import com.ralvabex.mybubblz.models.chat.ChangeUserIdle;
import com.ralvabex.mybubblz.models.chat.CreateMessageRequest;
import com.ralvabex.mybubblz.models.chat.PusherFriendTyping;
import com.ralvabex.mybubblz.models.chat.PusherNewMessage;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Const;
import com.ralvabex.mybubblz.utils.attach.AttachPopupWindow;
import com.ralvabex.mybubblz.utils.imagepicker.ImageBase64;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.pusher.android.PusherAndroid;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionState;
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;
import com.tangxiaolv.telegramgallery.Utils.Bitmaps;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.wang.avi.AVLoadingIndicatorView;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Besides handling clicks on the send, attach and emoji buttons, the fragment is the
 * UploadVideoCallback handed to AttachFileAdapter, whose loadedVideo call ties a finished upload
 * to the message recorded by createMessage.
 */
public class MessagesFragment extends Fragment implements View.OnClickListener, AttachFileAdapter.UploadVideoCallback {
    private static final String TAG = MessagesFragment.class.getSimpleName();
    /**
     * Page size put into each history request; onLoadMore also uses it as a threshold, so a
     * conversation with fewer than 30 loaded messages never asks for an older page.
     */
    private static final int maxLoadSize = 30;
    /**
     * At most one of these two is set in onCreateView, depending on the hosting activity and only
     * when a friend is known; the Pusher status listeners and onDestroy check which one is
     * non-null to decide how to update the action bar subtitle.
     */
    private MainActivity mainActivity;
    private FriendActivity friendActivity;
    private View rootView;
    private Context context;
    private RestInterface client;
    /**
     * user is the signed-in account decoded from preferences and supplies the access token and
     * client id for the requests; friend is the other participant, whose online and idle flags the
     * Pusher listeners update in place.
     */
    private User user, friend;
    /**
     * Its channel name keys the history request, outgoing messages and the name of the private
     * Pusher channel; onResume and onStop dereference it without a null check, so it must be set
     * before the fragment resumes.
     */
    private Channel channel;
    private EmojiPopup emojiPopup;
    private PusherAndroid pusher;
    /**
     * Kept so onDestroy can unsubscribe pending network calls; createMessage and
     * attachVideoToMessage both store into sendMessageSubscription, so only the most recent of
     * those two calls is held.
     */
    private Subscription sendMessageSubscription, lastConversationSubscription, linkPreviewSubscription;
    private Subscriber eventSubscriber;
    /**
     * Read from the arguments and passed unchanged to MessagesAdapter.
     */
    private int position;
    private RecyclerView attachFileList, messagesRecyclerView;
    private AttachFileAdapter attachAdapter;
    /**
     * Every pending attachment for the next send, in display order: FileProvider URIs for local
     * photos, GIFs and videos, and plain web URIs for files chosen from Dropbox. The pickers stop
     * adding at 10 entries, and the list is emptied after a successful create response.
     */
    private ArrayList<Uri> uriPhotos = new ArrayList<>();
    /**
     * File paths of the pending GIFs; each also appears in uriPhotos, and the send code encodes
     * these separately because the uriPhotos loop skips anything whose extension is gif.
     */
    private ArrayList<String> uriGifs = new ArrayList<>();
    /**
     * Filled during a send with one string per image: base64 data for local images and GIFs, or a
     * raw-download URL for images chosen from Dropbox. The request holds this same list object,
     * and it is emptied only after a successful create or attach response.
     */
    private ArrayList<String> base64Array = new ArrayList<>();
    private ArrayList<Bitmap> attachBitmapArray = new ArrayList<>();
    /**
     * Conversation items with the newest at index 0, matching the reversed layout; history pages
     * are appended at the end, while sent and received messages are inserted at index 0.
     */
    private ArrayList<Edge<Message>> messages = new ArrayList<>();
    private AttachPopupWindow attachPopupWindow;
    /**
     * Cursor taken from the last edge of the latest history page and sent with the next request to
     * fetch the following page; it starts empty and is set back to empty whenever the list is to
     * be reloaded from the first page.
     */
    private String loadChannelCursor = "";
    private MessagesAdapter messagesAdapter;
    /**
     * The local placeholder most recently inserted by preloadMessage; createMessage attaches the
     * generated video thumbnail to this object rather than to the response.
     */
    private Edge<Message> message = new Edge<>();
    /**
     * Preview fetched by getLinkPreview, or null; while non-null, onClick copies its fields into
     * each new request, and a click on disableLinkPreview clears it and hides the preview row.
     */
    private LinkPreview linkPreview;
    private ArrayList<String> links = new ArrayList<>();
    /**
     * When true, the next successful history response that has edges clears the list before
     * appending, turning the fetch into a full reload; set by pull to refresh and by the video
     * attach event.
     */
    private boolean isSwipe = false;
    /**
     * messageId is the server id of a sent message that carried video links but came back without
     * media; loadedVideo uses it once and resets it to 0, which means nothing is waiting for a
     * video.
     */
    private int userId, messageId;
    private PrivateChannel privateChannel, channelMessage;
    /**
     * timer is shared by the outgoing typing debounce in the TextWatcher and by the task that
     * hides the incoming typing indicator, so scheduling either one cancels whatever the other had
     * pending.
     */
    private Timer timer, typingTimer;
    /**
     * isVisibleEmoji is flipped by layout changes of the input that happen while isTextPress is
     * false, and forced back to true after each edit; isTextPress is raised before every edit and
     * lowered by the typing debounce task and by button clicks.
     */
    private boolean isVisibleEmoji = true;
    private boolean isTextPress = false;
    private ChannelListFragment channelListFragment;
    /**
     * Absolute path of the last video picked or recorded; createMessage reads the frame for the
     * placeholder thumbnail from this path.
     */
    private String linkVideo;
    /**
     * Scroll position of the message list saved in onPause; a non-null saveListState tells
     * onResume to restore it instead of refetching history. Both are plain fields, so they do not
     * outlive this fragment instance.
     */
    private Parcelable listState;
    private Bundle saveListState;

    //Views
    private RelativeLayout linkPreviewRelative, relativeTyping, relativeMessages;
    private View linkView;
    private ImageView openEmoji, attachFileMessage, sendMessage;
    private TextView typingUsername, noMessageTitle;
    private EmojiEditText enterMessage;
    private AVLoadingIndicatorView typingIndicator;
    private SwipyRefreshLayout refreshMessage;
    private ProgressBar sendingProgressBar, progressBarGetMessages;

    /**
     * Upper bound compared with File.length(), so it is in bytes: a video of 300,000,001 bytes is
     * rejected with a toast, while one of exactly 300,000,000 bytes is accepted.
     */
    private static final int MAX_SIZE_VIDEO = 300000000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity, used as context everywhere, including the Pusher callbacks, which
        // cast it to Activity to post UI work with runOnUiThread.
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Gson returns null for a missing preference, and the request paths later call
        // user.getAccessToken() directly, so a user must already be stored under this key.
        user = new Gson().fromJson(preferences.getString("user", null), User.class);
        // May be null; when present it receives status updates for the friend, and a fresh lookup
        // of the same tag receives previews of incoming messages.
        channelListFragment = (ChannelListFragment) ((Activity) context).getFragmentManager().findFragmentByTag("MessageID");
        // Arguments carry the channel and the friend as JSON strings plus the list position; when
        // arguments exist they overwrite anything passed earlier through setChannel or setFriend.
        if (getArguments() != null){
            channel = new Gson().fromJson(getArguments().getString("channel"), Channel.class);
            friend = new Gson().fromJson(getArguments().getString("user"), User.class);
            position = getArguments().getInt("position");
        }
        // The process-wide Pusher connection; this fragment binds and unbinds listeners on it, and
        // onStop leaves the subscriptions themselves in place.
        pusher = Application.getPusher();

        // Needed for onCreateOptionsMenu to be called, which adds the message info item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across view recreation; a View can have only one parent, so
        // it is detached from its old container before being returned. The early return also means
        // listeners, adapters and the EventBus subscription below are set up only once per
        // fragment instance.
        if (rootView != null){
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_messages, container, false);

        refreshMessage      = rootView.findViewById(R.id.swipeRefreshMessage);
        linkPreviewRelative = rootView.findViewById(R.id.linkPreviewRelative);
        linkView            = rootView.findViewById(R.id.linkPreview);
        relativeTyping      = rootView.findViewById(R.id.relativeTypingMessage);
        relativeMessages    = rootView.findViewById(R.id.relativeMessage);
        progressBarGetMessages = rootView.findViewById(R.id.progressBarGetMessages);
        messagesRecyclerView = rootView.findViewById(R.id.messagesRecyclerView);
        typingUsername      = rootView.findViewById(R.id.typingUsername);
        noMessageTitle      = rootView.findViewById(R.id.noMessageTitle);
        typingIndicator     = rootView.findViewById(R.id.typingIndicator);
        enterMessage        = rootView.findViewById(R.id.enterMessage);
        attachFileMessage   = rootView.findViewById(R.id.attachFileMessage);
        sendMessage         = rootView.findViewById(R.id.sendMessage);
        sendingProgressBar  = rootView.findViewById(R.id.sendingProgressBar);
        attachFileList      = rootView.findViewById(R.id.attachFileList);
        openEmoji           = rootView.findViewById(R.id.openEmoji);
        openEmoji.setOnClickListener(this);
        refreshMessage.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue, R.color.materialRed, R.color.materialOrange);
        // Pull to refresh; only the bottom direction does anything, see refreshListener.
        refreshMessage.setOnRefreshListener(refreshListener);

        // Hidden here; onResume shows it only when it starts the first history load.
        progressBarGetMessages.setVisibility(View.GONE);

        sendMessage.setOnClickListener(this);
        attachFileMessage.setOnClickListener(this);

        enterMessage.addTextChangedListener(newMessageTextWatcher);
        // While the change is not caused by typing, each layout change of the input flips
        // isVisibleEmoji, dismissing the popup first when the flag was true. Starting from true,
        // one change dismisses the popup and sets false; the next change sets it back to true
        // without dismissing.
        enterMessage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if (!isTextPress){
                    if (isVisibleEmoji)
                        emojiPopup.dismiss();
                    isVisibleEmoji = !isVisibleEmoji;
                }
                Log.d("123456", "CHANGE = " + isVisibleEmoji);
            }
        });

        // Order matters: the EventBus callback uses the messagesAdapter that setChannelRecycler
        // creates, and the layout listener above calls emojiPopup, which setUpEmojiPopup must
        // build before the first layout pass.
        setChannelRecycler(messagesRecyclerView);
        updateObjectObservable();
        setUpEmojiPopup();

        // The title shows the friend's first name. Under MainActivity the subtitle checks idle
        // first, then offline, so an idle friend reads as departed even if online; under
        // FriendActivity only online and offline are shown, and a missing support action bar is
        // caught as a NullPointerException.
        if (friend != null){
            if (getActivity() instanceof MainActivity){
                mainActivity = (MainActivity) getActivity();
                mainActivity.setTitle(friend.getFirstName());
                if (friend.getIdle())
                    mainActivity.setActionBarSubtitle(mainActivity.getString(R.string.user_is_departed));
                else if (!friend.getIsOnline())
                    mainActivity.setActionBarSubtitle(mainActivity.getString(R.string.user_is_offline));
                else
                    mainActivity.setActionBarSubtitle(mainActivity.getString(R.string.user_is_online));
            }else if (getActivity() instanceof FriendActivity) {
                friendActivity = (FriendActivity) getActivity();
                friendActivity.setTitle(friend.getFirstName());
                try {
                    if (friend.getIsOnline())
                        friendActivity.getSupportActionBar().setSubtitle(friendActivity.getString(R.string.user_is_online));
                    else
                        friendActivity.getSupportActionBar().setSubtitle(friendActivity.getString(R.string.user_is_offline));
                }catch (NullPointerException e){e.printStackTrace();}
            }
        }

        // Applies only on devices whose Build.MANUFACTURER equals this exact lowercase string. The
        // listener returns true for every event, so the EditText's own touch handling never runs;
        // on each press it forces focus, keeps the soft input visible and shows the keyboard
        // itself.
        if (Build.MANUFACTURER.equals("samsung")) {
            enterMessage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        enterMessage.setFocusableInTouchMode(true);
                        enterMessage.requestFocus();
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(enterMessage, 0);
                    }
                    return true;
                }
            });
        }

        // The typing row starts hidden and is shown only by a friend typing event.
        relativeTyping.setVisibility(View.GONE);
        typingIndicator.hide();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the list scroll state
        saveListState = new Bundle();
        // saveListState is a field, not the saved instance state Bundle, so it survives only while
        // this fragment object does; the layout manager state it holds restores the scroll
        // position on the next resume.
        listState = messagesRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // First resume only: saveListState is still null, so the spinner is shown and the first
        // page is requested with the current cursor. On later resumes only the scroll position is
        // restored and history is not refetched.
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            messagesRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else {
            progressBarGetMessages.setVisibility(View.VISIBLE);
            getWheelChat(user.getAccessToken(), user.getClientId(), loadChannelCursor, channel.getChannelName());
        }
        try {
            // The private conversation channel name comes from a format resource filled with the
            // channel name. If it is not subscribed yet, subscribePrivate binds the new message
            // event and the five other events are bound on the returned channel; if it is already
            // subscribed, as after onStop unbound the listener, all six events are bound again. A
            // channel that exists but is not yet subscribed gets nothing bound.
            if (channel != null && pusher != null) {
                if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())) == null){
                    pusher.subscribePrivate(String.format(context.getString(R.string.channel_private_message), channel.getChannelName()), privateChannelEventListener, context.getString(R.string.channel_event_private_message));
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).bind(context.getString(R.string.channel_event_private_message_destroyed), privateChannelEventListener);
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).bind(context.getString(R.string.channel_event_friend_typing), privateChannelEventListener);
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).bind(context.getString(R.string.channel_event_read_status), privateChannelEventListener);
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).bind(context.getString(R.string.channel_event_video_attach), privateChannelEventListener);
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).bind(context.getString(R.string.channel_event_video_processd), privateChannelEventListener);
                }
                else if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).isSubscribed()){
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).bind(context.getString(R.string.channel_event_private_message_destroyed), privateChannelEventListener);
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).bind(context.getString(R.string.channel_event_private_message), privateChannelEventListener);
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).bind(context.getString(R.string.channel_event_friend_typing), privateChannelEventListener);
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).bind(context.getString(R.string.channel_event_read_status), privateChannelEventListener);
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).bind(context.getString(R.string.channel_event_video_attach), privateChannelEventListener);
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).bind(context.getString(R.string.channel_event_video_processd), privateChannelEventListener);
                }
                // The global private channel carries idle status changes and the public global
                // channel carries online and offline events; both follow the same
                // subscribe-or-rebind pattern. Any exception in this block is only printed, and
                // the bindings after the failing call are skipped.
                PrivateChannel privateGlobalChannel = pusher.getPrivateChannel(context.getString(R.string.channel_private_global));
                if (privateGlobalChannel == null) {
                    pusher.subscribePrivate(context.getString(R.string.channel_private_global), privateGlobalChannelEventListener, context.getString(R.string.channel_private_global_change_status));
                } else if (privateGlobalChannel.isSubscribed()){
                    privateGlobalChannel.bind(context.getString(R.string.channel_private_global_change_status), privateGlobalChannelEventListener);
                }
                com.pusher.client.channel.Channel publicGlobalChannel = pusher.getChannel(context.getString(R.string.channel_public_global));
                if (publicGlobalChannel == null){
                    com.pusher.client.channel.Channel publicChannel = pusher.subscribe(context.getString(R.string.channel_public_global), publicOnlineOfflineListener);
                    publicChannel.bind(context.getString(R.string.channel_global_user_online), publicOnlineOfflineListener);
                    publicChannel.bind(context.getString(R.string.channel_global_user_offline), publicOnlineOfflineListener);
                } else if (publicGlobalChannel.isSubscribed()){
                    publicGlobalChannel.bind(context.getString(R.string.channel_global_user_online), publicOnlineOfflineListener);
                    publicGlobalChannel.bind(context.getString(R.string.channel_global_user_offline), publicOnlineOfflineListener);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.message_info_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the info screen with the channel and friend as JSON; the friend travels under the
        // key friend there but under user in this fragment's own arguments. The replace is added
        // to the back stack, so back returns here and the cached rootView is reused.
        if (item.getItemId() == R.id.message_info){
            Bundle bundle = new Bundle();
            bundle.putString("channel", new Gson().toJson(channel));
            bundle.putString("friend", new Gson().toJson(friend));
            MessageInfoFragment infoFragment = new MessageInfoFragment();
            infoFragment.setArguments(bundle);
            ((Activity) context).getFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.content_frame, infoFragment, "MessageInfoID")
                    .commit();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels in-flight network calls so their callbacks do not touch the views of a destroyed
        // fragment, then releases adapter videos, clears the activity subtitle set in onCreateView
        // and cancels timers.
        if (lastConversationSubscription != null && !lastConversationSubscription.isUnsubscribed()){
            lastConversationSubscription.unsubscribe();
            lastConversationSubscription = null;
        }
        if (sendMessageSubscription != null && !sendMessageSubscription.isUnsubscribed()){
            sendMessageSubscription.unsubscribe();
            sendMessageSubscription = null;
        }
        if (linkPreviewSubscription != null && !linkPreviewSubscription.isUnsubscribed()){
            linkPreviewSubscription.unsubscribe();
            linkPreviewSubscription = null;
        }
        if (messagesAdapter != null){
            messagesAdapter.destroyVideos();
        }
        // channelMessage is removed from the shared Pusher connection by name, not just unbound.
        if (channelMessage != null && channelMessage.isSubscribed()){
            Application.getPusher().unsubscribe(channelMessage.getName());
        }
        if (mainActivity != null){
            mainActivity.setActionBarSubtitle("");
        } else if (friendActivity != null && friendActivity.getSupportActionBar() != null){
            friendActivity.getSupportActionBar().setSubtitle(null);
        }
        if (typingTimer != null){
            timer.cancel();
        }
        if (timer != null){
            timer.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The popup, adapter videos and keyboard are closed so none of them outlive the visible
        // screen.
        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        }
        if (messagesAdapter != null)
            messagesAdapter.stopVideos();
        Const.hideKeyboard((Activity) context);
        // Unbinds every listener bound in onResume, but the channels stay subscribed on the shared
        // connection, which is what lets onResume take its isSubscribed branch and rebind. The
        // anonymous listeners hold a reference to this fragment, so leaving them bound would keep
        // delivering events into a stopped screen.
        if (pusher != null){
            if (pusher.getChannel(context.getString(R.string.channel_public_global)) != null){
                pusher.getChannel(context.getString(R.string.channel_public_global)).unbind(context.getString(R.string.channel_global_user_online), publicOnlineOfflineListener);
                pusher.getChannel(context.getString(R.string.channel_public_global)).unbind(context.getString(R.string.channel_global_user_offline), publicOnlineOfflineListener);
            }
            if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())) != null) {
                pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).unbind(context.getString(R.string.channel_event_private_message_destroyed), privateChannelEventListener);
                pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).unbind(context.getString(R.string.channel_event_private_message), privateChannelEventListener);
                pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).unbind(context.getString(R.string.channel_event_friend_typing), privateChannelEventListener);
                pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).unbind(context.getString(R.string.channel_event_read_status), privateChannelEventListener);
                pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).unbind(context.getString(R.string.channel_event_video_attach), privateChannelEventListener);
                pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).unbind(context.getString(R.string.channel_event_video_processd), privateChannelEventListener);
            }
            if (pusher.getPrivateChannel(context.getString(R.string.channel_private_global)) != null){
                pusher.getPrivateChannel(context.getString(R.string.channel_private_global)).unbind(context.getString(R.string.channel_private_global_change_status), privateGlobalChannelEventListener);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.attachFileMessage:
                // A new popup is created on each click and kept in attachPopupWindow, which
                // onActivityResult later uses to dismiss it and to read camera file paths;
                // isTextPress is cleared so the next layout change counts as a non-typing change.
                attachPopupWindow = new AttachPopupWindow(context, relativeMessages, enterMessage);
                attachPopupWindow.setOnClickAttachListener(onClickAttachListener);
                attachPopupWindow.showPopup((Activity) context);
                Const.hideKeyboard((Activity) context);
                isTextPress = false;
                break;
            case R.id.disableLinkPreview:
                linkPreview = null;
                linkPreviewRelative.setVisibility(View.GONE);
                break;
            case R.id.openEmoji:
                Log.d("123456", "Flag = " + isVisibleEmoji);

                isTextPress = false;
                if (!isVisibleEmoji)
                    Const.openKeyboard((Activity) context);

                emojiPopup.toggle();
                break;
            case R.id.sendMessage:
                if (emojiPopup != null && emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }
                Const.hideKeyboard((Activity) context);
                isTextPress = false;
                // The request uses the trimmed text and the current link preview, if any; a
                // message goes out only when the trimmed text is non-empty or an attachment is
                // pending, so whitespace alone with nothing attached does nothing.
                String moveMessage = enterMessage.getText().toString().trim();
                CreateMessageRequest createMessageRequest = new CreateMessageRequest();
                createMessageRequest.setChannelName(channel.getChannelName());
                if (linkPreview != null){
                    createMessageRequest.setLinkDescription(linkPreview.getDescription());
                    createMessageRequest.setLinkTitle(linkPreview.getTitle());
                    createMessageRequest.setLinkUrl(linkPreview.getUrl());
                    createMessageRequest.setPictureUrl(linkPreview.getPictureUrl());
                }
                if (!moveMessage.isEmpty() || uriPhotos.size() > 0) {
                    // The button is swapped for a progress bar here, but preloadMessage, which
                    // runs before this handler returns, swaps it back; createMessage resets both
                    // again when its response or error arrives.
                    sendMessage.setEnabled(false);
                    sendMessage.setVisibility(View.INVISIBLE);
                    sendingProgressBar.setVisibility(View.VISIBLE);
                    createMessageRequest.setText(moveMessage);

                    // GIFs are encoded from their file paths. If every pending attachment is a
                    // GIF, the list is set here, because the uriPhotos loop below skips GIFs and
                    // would never set it; with mixed attachments, for example two photos and one
                    // GIF, the GIF entry comes first in base64Array and the loop sets the list
                    // when it handles a non-video photo.
                    if (uriGifs.size() > 0){
                        for (String array : uriGifs) {
                            base64Array.add(new ImageBase64(context, array).bitmapToBase64());
                        }
                        if ((uriPhotos.size() - uriGifs.size()) == 0){
                            createMessageRequest.setPictureFile(base64Array);
                        }
                    }
                    if (uriPhotos.size() > 0){
                        try {
                            for (Uri uri : uriPhotos) {
                                // The extension is whatever follows the last dot of the last path
                                // segment: photo.jpg gives jpg, and a segment with no dot gives
                                // the whole segment, since lastIndexOf returns -1 and substring
                                // then starts at 0.
                                String exsis = uri.getLastPathSegment().substring(uri.getLastPathSegment().lastIndexOf(".") + 1);
                                if (!exsis.equals("gif")) {
                                    // Only non-video attachments are converted here, and only
                                    // while the attach adapter exists; videos reach the request
                                    // through getUploadVideoLink below instead.
                                    if (attachAdapter != null && !attachAdapter.checkMimeType(uri).contains("video")) {
                                        // Web URIs come from the Dropbox result: the query is
                                        // replaced by raw=1, so a link ending in clip.mp4?dl=0
                                        // becomes clip.mp4?raw=1. The extension of the path picks
                                        // the MIME type; video types go to videoLinks, and
                                        // everything else is added to base64Array as the URL
                                        // string itself rather than base64 data.
                                        if (Patterns.WEB_URL.matcher(uri.toString()).matches()){
                                            Log.d(TAG, uri.getPath());
                                            String mimeType = "";
                                            String[] link = uri.toString().split("\\?");
                                            String rawLink = link[0] + "?raw=1";
                                            String extension = MimeTypeMap.getFileExtensionFromUrl(link[0]);
                                            if (extension != null) {
                                                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                            }
                                            if(mimeType != null && mimeType.contains("video")){
                                                if (createMessageRequest.getVideoLinks() != null && createMessageRequest.getVideoLinks().size() > 0)
                                                    createMessageRequest.getVideoLinks().add(rawLink);
                                                else createMessageRequest.setVideoLinks(new ArrayList<>(Arrays.asList(rawLink)));
                                            } else
                                                base64Array.add(rawLink);
                                        } else {
                                            // Local images are decoded through the content
                                            // resolver and encoded together with their extension;
                                            // a decode failure throws IOException, which ends the
                                            // whole loop and leaves the images already processed
                                            // in the list.
                                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                                            String path = uri.getLastPathSegment();
                                            path = path.substring(path.lastIndexOf(".") + 1);

                                            ImageBase64 imageBase64 = new ImageBase64(context, path, bitmap);
                                            String base64 = imageBase64.bitmapToBase64();
                                            base64Array.add(base64);
                                        }
                                        // The same list object is set on every pass, so the
                                        // request ends up holding every string gathered so far,
                                        // GIFs included.
                                        createMessageRequest.setPictureFile(base64Array);
                                    }
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Links of videos the adapter has already uploaded are merged with any Dropbox
                    // video links collected above, appending when the list exists and setting it
                    // otherwise.
                    if (attachAdapter != null && attachAdapter.getUploadVideoLink() != null && attachAdapter.getUploadVideoLink().size() > 0){
                        if (createMessageRequest.getVideoLinks() != null && createMessageRequest.getVideoLinks().size() > 0)
                            createMessageRequest.getVideoLinks().addAll(attachAdapter.getUploadVideoLink());
                        else createMessageRequest.setVideoLinks(attachAdapter.getUploadVideoLink());
                    }

                    // With URLs in the text, the last one is previewed and getLinkPreview sends
                    // the message from its callback; without URLs the request is serialized and
                    // sent now. In both cases preloadMessage runs immediately, before any
                    // response, so the local copy appears and the input is cleared at once.
                    Const constMessage = new Const();
                    links = constMessage.getUrls(moveMessage);

                    if (links.size() > 0){
                        getLinkPreview(user.getAccessToken(), user.getClientId(), links.get(links.size() - 1), createMessageRequest);

                        preloadMessage();
                    } else {
                        createMessage(user.getAccessToken(), user.getClientId(), new Gson().toJson(createMessageRequest));

                        preloadMessage();
                    }
                }
                break;
        }
    }

    private void preloadMessage(){
        // Builds the local placeholder for a message being sent. It replaces the message field,
        // which createMessage later decorates with a video thumbnail, and is inserted at index 0,
        // the bottom of the reversed list, with a scroll that keeps it visible.
        message = new Edge<>();
        Message messages = new Message();
        messages.setiAmAuthor(true);
        // Placeholder timestamp in the pattern yyyy-MM-dd HH:mm:ss followed by UTC; createMessage
        // replaces it with the server's createdAt once the message is accepted.
        String dataTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis()))+" UTC";
        messages.setCreatedAt(dataTime);
        messages.setAuthor(user);
        // The raw, untrimmed text is shown, whereas the request carries the trimmed text; clearing
        // the input here also fires the TextWatcher.
        if (!enterMessage.getText().toString().isEmpty()){
            messages.setText(enterMessage.getText().toString());
            enterMessage.setText("");
        }
        // Each pending URI becomes a medium whose picture and thumbnail both point at that local
        // or Dropbox URI, so the placeholder has media to display before the server has stored
        // anything.
        if (uriPhotos.size() > 0){
            MediaImage mediaImage = new MediaImage();
            ArrayList<Edge<Medium>> edge = new ArrayList<>();
            for (Uri uri: uriPhotos){
                Edge<Medium> medium = new Edge<>();
                Medium images = new Medium();
                images.setPictureUrl(uri.toString());
                images.setThumbUrl(uri.toString());
                medium.setResponse(images);
                edge.add(medium);
            }
            mediaImage.setEdges(edge);
            messages.setMedia(mediaImage);
        }
        message.setResponse(messages);
        this.messages.add(0, message);
        messagesAdapter.notifyItemInserted(0);
        messagesRecyclerView.scrollToPosition(0);
        // The attachment strip and link preview are hidden, but the attachment lists themselves
        // stay until the server response clears them.
        attachFileList.setVisibility(View.GONE);
        linkView.setVisibility(View.GONE);

        ChannelListFragment channelListFragment = (ChannelListFragment) ((Activity) context).getFragmentManager().findFragmentByTag("MessageID");
        sendMessage.setEnabled(true);
        sendMessage.setVisibility(View.VISIBLE);
        sendingProgressBar.setVisibility(View.INVISIBLE);
        isVisibleEmoji = false;
    }

    private void updateObjectObservable(){
        // Applies edits made elsewhere to the message at the position EventBus holds: onNext
        // replaces that item's response and refreshes its row. Errors and completion are ignored,
        // and after an error Rx delivers no further items. It is subscribed once, from the first
        // onCreateView.
        eventSubscriber = new Subscriber<Message>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Message message) {
                MessagesFragment.this.messages.get(EventBus.getInstance().getUpdatePosition()).setResponse(message);
                messagesAdapter.notifyItemChanged(EventBus.getInstance().getUpdatePosition());
                Log.d(TAG, "update activity " + EventBus.getInstance().getUpdatePosition());
            }
        };
        EventBus.getInstance().getFragmentMessageObservable().subscribe(eventSubscriber);
    }

    private void setAttachRecycler(ArrayList<Uri> uriArrayList, ArrayList<String> mCurrentPhoto) {
        // Three-column grid of pending attachments. The adapter receives this fragment as its
        // UploadVideoCallback and, at every call site, uriPhotos itself, plus the paths added by
        // the current activity result.
        GridLayoutManager attachLayoutManager = new GridLayoutManager(context, 3);
        attachFileList.setHasFixedSize(false);
        attachFileList.setLayoutManager(attachLayoutManager);
        attachAdapter = new AttachFileAdapter(context, this, attachFileList, uriArrayList);
        attachAdapter.setFullPath(mCurrentPhoto);
        attachFileList.setAdapter(attachAdapter);
    }

    /**
     * Alternative to the arguments; onCreate overwrites it when arguments exist, so a value set
     * here persists only when set after onCreate or on a fragment without arguments.
     */
    public void setFriend(User friend) {
        this.friend = friend;
    }

    /**
     * Same rule as setFriend: arguments take precedence in onCreate.
     */
    public void setChannel(Channel channel){
        this.channel = channel;
    }

    /**
     * Replaces one medium of one message and refreshes that row; position indexes messages,
     * mediaPosition indexes that message's media edges, and the message must already have media.
     */
    public void updateMediaItem(int position, int mediaPosition, Medium medium){
        messages.get(position).getResponse().getMedia().getEdges().get(mediaPosition).setResponse(medium);
        messagesAdapter.notifyItemChanged(position);
    }

    private void setChannelRecycler(RecyclerView messagesRecyclerView) {
        // Reverse layout puts index 0 at the bottom, so the newest message sits next to the input
        // and appended pages extend the list upward. Up to 50 off-screen views are cached, and
        // change animations are off so notifyItemChanged for read status or media updates redraws
        // a row without a cross-fade.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setReverseLayout(true);
        messagesRecyclerView.setHasFixedSize(false);
        messagesRecyclerView.setLayoutManager(linearLayoutManager);
        messagesRecyclerView.setItemViewCacheSize(50);
        messagesRecyclerView.setDrawingCacheEnabled(true);
        RecyclerView.ItemAnimator itemAnimator = messagesRecyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // The adapter works on the messages list; its load-more requests come back through
        // messageListener.
        messagesAdapter = new MessagesAdapter(MessagesFragment.this, getActivity(), messages, messagesRecyclerView, position, channel, relativeMessages, false);
        messagesAdapter.setOnLoadMoreListener(messageListener);
        messagesRecyclerView.setAdapter(messagesAdapter);
    }

    private void getWheelChat(final String accessToken, final String clientId, String cursor, final String channelName) {
        // The request JSON is a string resource filled with the channel name, the page size of 30
        // and the cursor, then posted as application/json; the call runs on the IO scheduler and
        // the result is handled on the main thread.
        String request = String.format(getString(R.string.wheelChatMessages), channelName, maxLoadSize, cursor);
        System.out.println(request);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), request);
        lastConversationSubscription = client.wheelChatHistory(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    System.out.println(new Gson().toJson(response.body()));
                    progressBarGetMessages.setVisibility(View.GONE);
                    refreshMessage.setRefreshing(false);
                    // On success with edges, a pending reload first clears the list; the last
                    // edge's cursor is kept for the next page, and the page is appended. Example:
                    // with 30 items shown and a 30-edge page, positionStart is 30 and rows 30 to
                    // 59 are announced. An empty page changes nothing, neither isSwipe nor the
                    // cursor.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Channel.HistoryResponse historyResponse = response.body().getData().getChannel().getHistory();
                        int positionStart = messages.size();
                        if (historyResponse.getEdges().size() > 0){
                            if (isSwipe){
                                isSwipe = false;
                                messages.clear();
                                messagesAdapter.notifyDataSetChanged();
                                messagesAdapter.setNewNestedListener();
                            }
                            loadChannelCursor = historyResponse.getEdges().get(historyResponse.getEdges().size() - 1).getCursor();
                            messages.addAll(historyResponse.getEdges());
                            messagesAdapter.notifyItemRangeInserted(positionStart, messages.size() - positionStart);
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0){
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(relativeMessages, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, e -> {
                    // Any failure stops both spinners and shows the empty-conversation title; a
                    // Snackbar is added only for connection and timeout errors.
                    refreshMessage.setRefreshing(false);
                    progressBarGetMessages.setVisibility(View.GONE);
                    noMessageTitle.setVisibility(View.VISIBLE);
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException){
                        Snackbar.make(relativeMessages, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    e.printStackTrace();
                });
    }

    private void createMessage(final String accessToken, final String clientId, String json) {
        Log.d(TAG + "111110", json);
        // The message JSON is embedded into a string resource template, so json must already be a
        // complete serialized CreateMessageRequest.
        String request = String.format(context.getString(R.string.createWheelChatMessage), json);
        Log.d(TAG + "111110", request);
        Log.d(TAG + "111110", accessToken + " and " + clientId);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), request);
        sendMessageSubscription = client.createWheelChatMessage(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG + "11111111", new Gson().toJson(response.body()));

                    // A message sent with a non-null videoLinks list that the server returned
                    // without media is remembered by id, so loadedVideo can attach the uploaded
                    // video to it later.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null
                            && response.body().getData().getCreateWheelChatMessage().getMessages().getMedia().getEdges().size() == 0 && new Gson().fromJson(json, CreateMessageRequest.class).getVideoLinks() != null){
                        Log.d(TAG, "Edges == null");
                        messageId = response.body().getData().getCreateWheelChatMessage().getMessages().getId();
                    }

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Edge<Message> message = new Edge<>();
                        message.setResponse(response.body().getData().getCreateWheelChatMessage().getMessages());
                        // The placeholder thumbnail is built only when the request held at least
                        // one video link, whereas the messageId check above needs only a non-null
                        // list.
                        if (response.body().getData().getCreateWheelChatMessage().getMessages().getMedia().getEdges().size() == 0 && new Gson().fromJson(json, CreateMessageRequest.class).getVideoLinks() != null && new Gson().fromJson(json, CreateMessageRequest.class).getVideoLinks().size() > 0){
                            // Show a local thumbnail until the uploaded video is attached
                            Medium medium = new Medium();
                            medium.setAttach(true);
                            ArrayList<String> link = new ArrayList<>();
                            link.add(linkVideo);
                            // Reads a small frame from the local video at linkVideo and enlarges
                            // it by dividing each side by 0.38: a 100 by 100 frame becomes 263 by
                            // 263 after the int cast. The original is recycled only when scaling
                            // produced a new bitmap.
                            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(linkVideo, MediaStore.Video.Thumbnails.MICRO_KIND);
                            Bitmap scaledBitmap = Bitmaps.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / 0.38F), (int) (bitmap.getHeight() / 0.38F), true);
                            if (scaledBitmap != bitmap) {
                                bitmap.recycle();
                            }
                            // The thumbnail is written as PNG to an images folder on external
                            // storage, named after messageId; PNG is lossless, so the quality
                            // argument of 100 has no effect. Write errors are only printed, and
                            // the medium still points at the file path.
                            String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/images";
                            File dir = new File(savePath);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            File file = new File(dir, "temp" + messageId + ".png");
                            try {
                                FileOutputStream fOut = new FileOutputStream(file);
                                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                fOut.flush();
                                fOut.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Log.d("PATH12", file.getAbsolutePath());
                            Log.d("PATH12", file.getPath());
                            // The medium is marked as an attachment and carries the video path as
                            // its link, and it becomes the only media edge of the placeholder.
                            // Inside the lambda this refers to the fragment, so this.message is
                            // the field set by preloadMessage, not the local edge declared above.
                            medium.setPictureUrl(file.getAbsolutePath());
                            medium.setThumbUrl(file.getAbsolutePath());
                            medium.setVideoLinks(link);
                            MediaImage mediaImage = new MediaImage();
                            ArrayList<Edge<Medium>> mediumEdge = new ArrayList<>();
                            Edge<Medium> edge = new Edge<>();
                            edge.setResponse(medium);

                            mediumEdge.add(edge);
                            mediaImage.setEdges(mediumEdge);
                            this.message.getResponse().setMedia(mediaImage);
                        }

                        // The item at index 0 is taken to be the placeholder and receives the
                        // server's id and creation time; the deletion event later matches items by
                        // that id.
                        messages.get(0).getResponse().setId(message.getResponse().getId());
                        messages.get(0).getResponse().setCreatedAt(message.getResponse().getCreatedAt());

                        // Pending attachments are discarded only after a successful create. The
                        // adapter is dropped when the server already stored media; otherwise it is
                        // kept, and attachVideoToMessage drops it once the video is attached.
                        attachBitmapArray.clear();
                        uriGifs.clear();
                        base64Array.clear();
                        uriPhotos.clear();
                        if (message.getResponse().getMedia().getEdges().size() > 0){
                            attachAdapter = null;
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0){
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(relativeMessages, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                    // Every outcome, including the network failure below, restores the send button
                    // and hides the progress bar.
                    sendMessage.setVisibility(View.VISIBLE);
                    sendingProgressBar.setVisibility(View.GONE);
                }, e -> {
                    sendMessage.setVisibility(View.VISIBLE);
                    sendingProgressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException){
                        Snackbar.make(relativeMessages, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void attachVideoToMessage(final String accessToken, final String clientId, String json) {
        Log.d(TAG + "1111102", json);
        // Same pattern as createMessage with the attach template; it stores into
        // sendMessageSubscription, replacing the reference to the create call.
        String request = String.format(context.getString(R.string.attachVideoToMessage), json);
        Log.d(TAG + "1111102", request);
        Log.d(TAG + "1111102", accessToken + " and " + clientId);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), request);
        sendMessageSubscription = client.attachVideoToMessage(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG + "111111112", new Gson().toJson(response.body()));

                    // On success the list is scrolled to the newest item, the remaining attachment
                    // state and the adapter are dropped, and the attachment strip and link view
                    // are hidden.
                    if (response.isSuccessful() && response.body() != null) {
                        messagesRecyclerView.scrollToPosition(0);

                        attachBitmapArray.clear();
                        base64Array.clear();
                        uriPhotos.clear();

                        attachAdapter = null;
                        attachFileList.setVisibility(View.GONE);
                        linkView.setVisibility(View.GONE);
                    }
                    sendMessage.setVisibility(View.VISIBLE);
                    sendingProgressBar.setVisibility(View.GONE);
                }, e -> {
                    sendMessage.setVisibility(View.VISIBLE);
                    sendingProgressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException){
                        Snackbar.make(relativeMessages, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void getLinkPreview(final String accessToken, final String clientId, String link, CreateMessageRequest createMessageRequest) {
        // The preview is requested for one URL, the last one found in the text.
        String request = String.format(getString(R.string.linkPreviewData), link);
        Log.d(TAG, request);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), request);
        linkPreviewSubscription = client.linkPreviewData(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    // A returned preview is copied into the request and also kept in linkPreview,
                    // which onClick reads while it is non-null. Whether the preview succeeds or
                    // comes back with errors, the message is then sent; only a network failure,
                    // handled below, leaves it unsent with a Snackbar.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        linkPreview = response.body().getData().getLinkPreview();
                        if (linkPreview != null) {
                            createMessageRequest.setLinkDescription(linkPreview.getDescription());
                            createMessageRequest.setLinkTitle(linkPreview.getTitle());
                            createMessageRequest.setLinkUrl(linkPreview.getUrl());
                            createMessageRequest.setPictureUrl(linkPreview.getPictureUrl());
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0){
                        System.out.println(response.body().getErrors().get(0).getMessage());
                    }
                    createMessage(user.getAccessToken(), user.getClientId(), new Gson().toJson(createMessageRequest));

                }, e -> {
                    e.printStackTrace();
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException){
                        Snackbar.make(relativeMessages, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void setUpEmojiPopup() {
        // The popup attaches to the root layout and types into enterMessage; its listeners set the
        // button icon to a keyboard image while the popup is shown and back to an emoji image
        // after it is dismissed.
        emojiPopup = EmojiPopup.Builder.fromRootView(relativeMessages)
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
                .build(enterMessage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Paths added by this one result; they are handed to the adapter with setFullPath
        // alongside the shared uriPhotos.
        ArrayList<String> mCurrentPhoto = new ArrayList<>();

        // Result from a screen that reports link preview playback: POSITION selects the message,
        // whose play flag and playback second are stored before its row is refreshed. A missing
        // POSITION leaves everything untouched.
        if (resultCode == Activity.RESULT_OK &&  requestCode == 100) {
            if(data.getIntExtra("POSITION", -1) != -1) {
                messages.get(data.getIntExtra("POSITION", 0)).getResponse().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
                messages.get(data.getIntExtra("POSITION", 0)).getResponse().getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0));
                messagesAdapter.notifyItemChanged(data.getIntExtra("POSITION", 0));
                Log.d("YOUTUBE", String.valueOf(data.getFloatExtra("SECOND", 0)));
            }
        }
        // Photos picked from the gallery
        if (resultCode == Activity.RESULT_OK && requestCode == 111) {
            try {
                // The cap of 10 counts pending plus newly taken paths: with 8 pending and 5
                // selected, two are taken, the third check sees 10, shows a toast and stops.
                ArrayList<String> selectedPhotos = (ArrayList<String>) data.getSerializableExtra("PHOTOS");
                for (String filePaths : selectedPhotos) {
                    if ((uriPhotos.size() + mCurrentPhoto.size()) == 10) {
                        showToast(getString(R.string.dashboard_error_many_photo));
                        break;
                    }
                    mCurrentPhoto.add(filePaths);
                }
                // Each path becomes a FileProvider URI in uriPhotos, and GIFs, recognized by
                // extension, are also listed in uriGifs. getUriForFile throws
                // IllegalArgumentException for a file outside the provider's configured paths,
                // which the catch below only prints.
                if (selectedPhotos.size() > 0) {
                    for (String s : mCurrentPhoto) {
                        String exsis = s.substring(s.lastIndexOf(".") + 1);
                        if (exsis.equals("gif")) {
                            uriGifs.add(s);
                        }
                        File file = new File(s);
                        Uri uri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);
                        uriPhotos.add(uri);
                    }
                    attachPopupWindow.getAttachPopupWindow().dismiss();
                    // A new adapter is created for the first batch; later batches only announce
                    // the new range, for example 3 items already shown plus 2 new gives
                    // notifyItemRangeInserted(3, 2).
                    if (attachAdapter == null) {
                        attachFileList.setVisibility(View.VISIBLE);
                        setAttachRecycler(uriPhotos, mCurrentPhoto);
                    } else {
                        attachAdapter.setFullPath(mCurrentPhoto);
                        attachAdapter.notifyItemRangeInserted(uriPhotos.size() - mCurrentPhoto.size(), mCurrentPhoto.size());
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Video picked from the gallery
        if (resultCode == Activity.RESULT_OK && requestCode == 222) {
            try {
                // Only one video path comes back. A file over MAX_SIZE_VIDEO returns before
                // touching any state, so nothing is attached; otherwise the path is kept in
                // linkVideo for the thumbnail that createMessage builds.
                String selectedVideos = (String) data.getSerializableExtra("VIDEOS");
                File file = new File(selectedVideos);
                if (file.length() > MAX_SIZE_VIDEO){
                    Toast.makeText(context, context.getResources().getText(R.string.move_video_limit), Toast.LENGTH_SHORT).show();
                    return;
                }
                linkVideo = selectedVideos;
                mCurrentPhoto.add(selectedVideos);
                Uri uri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);
                uriPhotos.add(uri);
                attachPopupWindow.getAttachPopupWindow().dismiss();
                attachFileList.setVisibility(View.VISIBLE);
                if (attachAdapter != null) {
                    attachAdapter.setFullPath(mCurrentPhoto);
                    attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
                }
                else
                    setAttachRecycler(uriPhotos, mCurrentPhoto);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Photo taken with the camera
        if (resultCode == Activity.RESULT_OK && requestCode == 333) {
            // The camera wrote to the path the popup prepared; no count check is made here because
            // onCameraClick refuses to start once 10 attachments are pending.
            File file = new File(attachPopupWindow.mCurrentPhotoPath);
            Uri uri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);
            mCurrentPhoto.add(attachPopupWindow.mCurrentPhotoPath);
            uriPhotos.add(uri);
            attachPopupWindow.getAttachPopupWindow().dismiss();
            attachFileList.setVisibility(View.VISIBLE);
            if (attachAdapter != null) {
                attachAdapter.setFullPath(mCurrentPhoto);
                attachAdapter.notifyItemRangeInserted(uriPhotos.size()-1, 1);
            }
            else
                setAttachRecycler(uriPhotos, mCurrentPhoto);
        }
        // Video recorded with the camera
        if (resultCode == Activity.RESULT_OK && requestCode == 555) {

            // Same size rule as for a gallery video, applied to the recorded file before anything
            // is registered.
            File file = new File(attachPopupWindow.mCurrentVideoPath);
            if (file.length() > MAX_SIZE_VIDEO){
                Toast.makeText(context, context.getResources().getText(R.string.move_video_limit), Toast.LENGTH_SHORT).show();
                return;
            }
            Uri uri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);
            linkVideo = attachPopupWindow.mCurrentVideoPath;
            mCurrentPhoto.add(attachPopupWindow.mCurrentVideoPath);
            uriPhotos.add(uri);
            attachPopupWindow.getAttachPopupWindow().dismiss();
            attachFileList.setVisibility(View.VISIBLE);
            if (attachAdapter != null) {
                attachAdapter.setFullPath(mCurrentPhoto);
                attachAdapter.notifyItemRangeInserted(uriPhotos.size()-1, 1);
            }
            else
                setAttachRecycler(uriPhotos, mCurrentPhoto);
        }
        // File chosen from Dropbox
        if (resultCode == Activity.RESULT_OK && requestCode == 666) {
            // The Dropbox result is a web link, stored as-is rather than as a FileProvider URI;
            // onClick recognizes it by the web URL pattern and sends its raw-download form.
            DbxChooser.Result result = new DbxChooser.Result(data);
            Log.d(TAG, "Link to selected file: " + result.getLink());
            uriPhotos.add(result.getLink());
            mCurrentPhoto.add(result.getLink().toString());
            attachPopupWindow.getAttachPopupWindow().dismiss();
            if (attachAdapter != null) {
                attachAdapter.setFullPath(mCurrentPhoto);
                attachAdapter.notifyItemRangeInserted(uriPhotos.size()-1, 1);
            } else{
                attachFileList.setVisibility(View.VISIBLE);
                setAttachRecycler(uriPhotos, mCurrentPhoto);
            }
        }
        // Cropped attachment
        if (resultCode == Activity.RESULT_OK && requestCode == 444) {
            try {
                // The cropped file replaces the entry at the adapter's clicked position in both
                // uriPhotos and the adapter's path list, keeping the two lists aligned by index.
                // Any exception, such as a missing crop output, is only printed.
                File file = new File(UCrop.getOutput(data).getPath());
                Uri uri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);

                if (attachAdapter != null && uri != null) {
                    uriPhotos.set(attachAdapter.getClickPosition(), uri);
                    attachAdapter.getFullPath().set(attachAdapter.getClickPosition(), file.getAbsolutePath());
                }
                attachAdapter.notifyItemChanged(attachAdapter.getClickPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showToast(String s){
        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
    }

    private OnLoadMoreListener messageListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Called by the adapter for older history; with fewer than 30 loaded items nothing is
            // requested, so a 12-message conversation never pages. Otherwise the next page is
            // fetched from the saved cursor and appended.
            if (messages.size() >= maxLoadSize){
                Log.e(TAG, "Load More");
                getWheelChat(user.getAccessToken(), user.getClientId(), loadChannelCursor, channel.getChannelName());
            }
        }
    };

    private SwipyRefreshLayout.OnRefreshListener refreshListener = new SwipyRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(SwipyRefreshLayoutDirection direction) {
            // Only the bottom direction reloads, and in the reversed list that edge is next to the
            // newest messages. The cursor is reset and isSwipe set so the response replaces the
            // list, and under MainActivity unreadMyMessage is called before the fetch.
            if (direction == SwipyRefreshLayoutDirection.BOTTOM){
                loadChannelCursor = "";
                isSwipe = true;
                if (context instanceof MainActivity)
                    ((MainActivity)context).unreadMyMessage(user.getAccessToken(), user.getClientId());
                getWheelChat(user.getAccessToken(), user.getClientId(), loadChannelCursor, channel.getChannelName());
            }
        }
    };

    private OnClickAttachListener onClickAttachListener = new OnClickAttachListener() {
        @Override
        public void onGalleryClick(View view) {
            // Every option refuses once 10 attachments are pending, dismissing the popup with a
            // Snackbar. The photo gallery allows only the remaining slots, for example 7 pending
            // gives a limit of 3, filters videos out, and returns with request code 111.
            if (uriPhotos.size() >= 10){
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(relativeMessages, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            }
            else {
                GalleryConfig config = new GalleryConfig.Build()
                        .limitPickPhoto(10 - (uriPhotos != null ? uriPhotos.size() : 0))
                        .singlePhoto(false)
                        .hintOfPick(context.getString(R.string.dashboard_error_many_photo))
                        .isVideo(false)
                        .filterMimeTypes(new String[]{"video/*"})
                        .build();
                GalleryActivity.openActivity(MessagesFragment.this, getActivity(), 111, config);
            }
        }

        @Override
        public void onCameraClick(View view) {
            // Camera photos come back with request code 333 and recorded videos with 555, their
            // file paths held by attachPopupWindow.
            if (uriPhotos.size() >= 10){
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(relativeMessages, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            }
            else
                attachPopupWindow.startCamera(MessagesFragment.this, null);
        }

        @Override
        public void onVideoClick(View view) {
            // The video gallery filters images out and returns with request code 222, whose
            // handler reads a single path.
            if (uriPhotos.size() >= 10){
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(relativeMessages, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            }
            else {
                GalleryConfig config = new GalleryConfig.Build()
                        .limitPickPhoto(10)
                        .singlePhoto(false)
                        .hintOfPick(context.getString(R.string.dashboard_error_many_photo))
                        .isVideo(true)
                        .filterMimeTypes(new String[]{"image/*"})
                        .build();

                GalleryActivity.openActivity(MessagesFragment.this, getActivity(), 222, config);
            }
        }

        @Override
        public void onVideoCameraClick(View view) {
            if (uriPhotos.size() >= 10){
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(relativeMessages, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            }
            else
                attachPopupWindow.startVideoCamera(MessagesFragment.this, null);
        }

        @Override
        public void onDropboxClick(View view) {
            // The Dropbox chooser result arrives with request code 666.
            if (uriPhotos.size() >= 10){
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(relativeMessages, getResources().getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            }
            else
                attachPopupWindow.startDropBoxDialog(null, MessagesFragment.this);
        }
    };

    private TextWatcher newMessageTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Marks the edit as typing so layout changes during editing do not flip
            // isVisibleEmoji; the debounce task clears the mark a second later.
            isTextPress = true;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Debounce: each change cancels the pending task and schedules a new one 1000 ms
            // later, so five characters typed 200 ms apart send one typing event about a second
            // after the last. The task runs on the Timer thread and triggers only when the
            // connection is up, the conversation channel is subscribed and a friend is set; an
            // IllegalArgumentException from trigger is printed.
            if (timer != null){
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (pusher != null && pusher.getConnection().getState() == ConnectionState.CONNECTED) {
                        if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())) != null &&
                                pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).isSubscribed() &&
                                    friend != null) {
                            PusherFriendTyping typing = new PusherFriendTyping();
                            typing.setFromUsername(user.getUsername());
                            typing.setTyping(true);
                            typing.setChannelName(channel.getChannelName());
                            try {
                                pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName()))
                                        .trigger(context.getString(R.string.channel_event_friend_typing), new Gson().toJson(typing));
                            } catch (IllegalArgumentException e){
                                e.printStackTrace();
                            }
                        }
                    }
                    isTextPress = false;
                }
            }, 1000);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // After every edit the flag goes back to true, the state in which the next non-typing
            // layout change dismisses the popup.
            Log.d("123456", "WATCHER = " + isVisibleEmoji);
            isVisibleEmoji = true;
        }
    };

    private PrivateChannelEventListener privateChannelEventListener = new PrivateChannelEventListener() {
        @Override
        public void onEvent(String channelName, String eventName, final String data) {
            // Runs on the Pusher client thread rather than the main thread, so list and view
            // changes are posted with runOnUiThread; the event name, compared with string
            // resources, selects the branch.
            if (eventName.equals(context.getString(R.string.channel_event_private_message_destroyed))){
                PusherNewMessage pusherMessage = new Gson().fromJson(data, PusherNewMessage.class);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the first item whose id matches the deleted message;
                        // notifyItemRangeChanged rebinds the rows after it because their positions
                        // shifted.
                        for (int i = 0; i < messages.size(); i++) {
                            if (pusherMessage.getMessage() != null && messages.get(i).getResponse() != null && pusherMessage.getMessage().getId() == messages.get(i).getResponse().getId()){
                                messages.remove(i);
                                messagesAdapter.notifyItemRemoved(i);
                                messagesAdapter.notifyItemRangeChanged(i, messages.size());
                                break;
                            }
                        }
                    }
                });
            } else if (eventName.equals(context.getString(R.string.channel_event_video_attach))){
                // A video attached to a message reloads the conversation from the first page,
                // replacing the list the same way pull to refresh does.
                loadChannelCursor = "";
                isSwipe = true;
                if (context instanceof MainActivity)
                    ((MainActivity)context).unreadMyMessage(user.getAccessToken(), user.getClientId());
                getWheelChat(user.getAccessToken(), user.getClientId(), loadChannelCursor, channel.getChannelName());
            } else if (eventName.equals(context.getString(R.string.channel_event_video_processd))){
                // Processed-video events are ignored
            } else {
                if (eventName.equals(context.getString(R.string.channel_event_private_message))){
                    PusherNewMessage pusherMessage = new Gson().fromJson(data, PusherNewMessage.class);
                    // Messages authored by this user are skipped because preloadMessage already
                    // inserted them locally. Others are inserted at index 0 and passed to the
                    // channel list without raising its missed count.
                    if (!pusherMessage.getMessage().getAuthor().getUsername().equals(user.getUsername())) {
                        Log.d(TAG, channelName);
                        Log.d(TAG, eventName);
                        Log.d(TAG, data);
                        Edge<Message> pusherEdge = new Edge<>();
                        pusherEdge.setResponse(pusherMessage.getMessage());
                        ChannelListFragment fragment = (ChannelListFragment) ((Activity) context).getFragmentManager().findFragmentByTag("MessageID");
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (fragment != null) {
                                    fragment.updateMessageWithoutMissedCount(pusherMessage.getMessage(), channel.getChannelName());
                                }
                                messages.add(0, pusherEdge);
                                messagesAdapter.notifyItemInserted(0);
                                messagesRecyclerView.scrollToPosition(0);
                            }
                        });
                    }
                }else if (eventName.equals(context.getString(R.string.channel_event_friend_typing))){
                    PusherFriendTyping typing = new Gson().fromJson(data, PusherFriendTyping.class);
                    // Only typing true is acted on. The row names the friend rather than the
                    // sender in the payload, and it hides 2000 ms after the last typing event,
                    // because each event cancels and reschedules the hide task on the shared
                    // timer.
                    if (typing.isTyping()){
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                relativeTyping.setVisibility(View.VISIBLE);
                                typingUsername.setText(friend.getFirstName() + " is typing ");
                                typingIndicator.show();
                            }
                        });
                        if (timer != null){
                            timer.cancel();
                        }
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        typingIndicator.hide();
                                        relativeTyping.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }, 2000);
                    }
                } else if (eventName.equals(context.getString(R.string.channel_event_read_status))){
                    // Finding the item relies on Edge.equals matching an edge wrapped around the
                    // incoming message. The read time is set on this thread, and the row is
                    // refreshed on the UI thread, where indexOf is evaluated again.
                    PusherNewMessage newMessage = new Gson().fromJson(data, PusherNewMessage.class);
                    Edge<Message> pusherEdge = new Edge<>();
                    pusherEdge.setResponse(newMessage.getMessage());
                    if (messages.contains(pusherEdge)){
                        messages.get(messages.indexOf(pusherEdge)).getResponse().setReadAt(newMessage.getMessage().getReadAt());
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                messagesAdapter.notifyItemChanged(messages.indexOf(pusherEdge));
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onSubscriptionSucceeded(String channelName) {
            Log.d(TAG, "subscription succeeded");
        }

        @Override
        public void onAuthenticationFailure(String s, Exception e) {

        }
    };

    private PrivateChannelEventListener privateGlobalChannelEventListener = new PrivateChannelEventListener() {
        @Override
        public void onSubscriptionSucceeded(String channelName) {
            Log.d(TAG, "global private channel subscription succeeded");
        }

        @Override
        public void onEvent(String channelName, String eventName, String data) {
            Log.d(TAG, channelName);
            Log.d(TAG, eventName);
            Log.d(TAG, data);
            // Every event on this channel is decoded as an idle change. Idle shows departed,
            // anything else shows online; the friend's idle flag is updated only under
            // MainActivity, and the channel list is told about the friend afterwards, even when
            // friend is null.
            final ChangeUserIdle changeUserIdle = new Gson().fromJson(data, ChangeUserIdle.class);
            if (changeUserIdle.getIdle()){
                if (friend != null && mainActivity != null){
                    friend.setIdle(changeUserIdle.getIdle());
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.setActionBarSubtitle(mainActivity.getString(R.string.user_is_departed));
                        }
                    });
                } else if (friend != null && friendActivity != null){
                    friendActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            friendActivity.getSupportActionBar().setSubtitle(friendActivity.getString(R.string.user_is_departed));
                        }
                    });
                }
            } else {
                if (friend != null && mainActivity != null){
                    friend.setIdle(changeUserIdle.getIdle());
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.setActionBarSubtitle(mainActivity.getString(R.string.user_is_online));
                        }
                    });
                } else if (friend != null && friendActivity != null){
                    friendActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            friendActivity.getSupportActionBar().setSubtitle(friendActivity.getString(R.string.user_is_online));
                        }
                    });
                }
            }
            if (channelListFragment != null){
                channelListFragment.setUpdateStatus(friend);
            }
        }

        @Override
        public void onAuthenticationFailure(String s, Exception e) {

        }
    };

    private ChannelEventListener publicOnlineOfflineListener = new PrivateChannelEventListener() {
        @Override
        public void onSubscriptionSucceeded(String channelName) {
            Log.d(TAG, "global channel subscription succeeded");
        }

        @Override
        public void onEvent(String channelName, String eventName, String data) {
            Log.d("PUSHER12 fragment 3", channelName + " /n\n" + eventName + "/n\n" + data);
            Log.d(TAG, channelName);
            Log.d(TAG, eventName);
            Log.d(TAG, data);
            try {
                if (eventName.equals(context.getString(R.string.channel_global_user_online))) {
                    if (friend != null && mainActivity != null) {
                        friend.setIsOnline(true);
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.setActionBarSubtitle(mainActivity.getString(R.string.user_is_online));
                            }
                        });
                    } else if (friend != null && friendActivity != null) {
                        friend.setIsOnline(true);
                        friendActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                friendActivity.getSupportActionBar().setSubtitle(friendActivity.getString(R.string.user_is_online));
                            }
                        });
                    }
                } else if (eventName.equals(context.getString(R.string.channel_global_user_offline))) {
                    if (friend != null && mainActivity != null) {
                        friend.setIsOnline(false);
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.setActionBarSubtitle(mainActivity.getString(R.string.user_is_offline));
                            }
                        });
                    } else if (friend != null && friendActivity != null) {
                        friend.setIsOnline(false);
                        friendActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                friendActivity.getSupportActionBar().setSubtitle(friendActivity.getString(R.string.user_is_offline));
                            }
                        });
                    }
                }
                if (channelListFragment != null) {
                    channelListFragment.setUpdateStatus(friend);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onAuthenticationFailure(String s, Exception e) {

        }
    };

    @Override
    public void loadedVideo(String link) {
        // Called by AttachFileAdapter when a video upload finishes. It acts only when
        // createMessage recorded a messageId, and resets it to 0 before sending so a repeated
        // callback cannot attach another video to the same message; with messageId 0 the link is
        // ignored here.
        if (messageId != 0){
            AttachVideoRequest attachVideoRequest = new AttachVideoRequest();
            attachVideoRequest.setClientMutationId(null);
            // The target is named by a fixed server-side object type and the recorded message id,
            // and no client mutation id is sent.
            attachVideoRequest.setObjectType("WheelChat::Message");
            attachVideoRequest.setObjectId(messageId);
            attachVideoRequest.setVideoLinks(link);
            messageId = 0;
            attachVideoToMessage(user.getAccessToken(), user.getClientId(), new Gson().toJson(attachVideoRequest));
        }
    }
}
