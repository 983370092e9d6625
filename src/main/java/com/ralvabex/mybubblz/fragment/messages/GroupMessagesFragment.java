/*
 * Runs a group chat screen: it loads paged message history from the REST service, shows it in a
 * reversed list, keeps the list live through a private realtime channel, and sends new messages
 * with optional photos, GIFs, videos, remote files and a link preview. onCreate reads the stored
 * user and the channel argument, and onCreateView builds the views and adapters once. onResume
 * either restores the scroll state or fetches the first page, then binds the realtime events that
 * onStop unbinds after marking the chat read. Sending runs through onClick, which builds a
 * CreateGroupMessageRequest from the pending attachment lists, shows an optimistic entry through
 * preloadMessage and posts it through createMessage. A video the attach adapter uploads separately
 * comes back through loadedVideo, which attaches it to the message id that createMessage saved.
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
import com.ralvabex.mybubblz.models.chat.CreateGroupMessageRequest;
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
 * Handles clicks on the send, attach and emoji buttons itself, and implements
 * AttachFileAdapter.UploadVideoCallback so the attachment grid can report an uploaded video link
 * through loadedVideo.
 */
public class GroupMessagesFragment extends Fragment implements View.OnClickListener, AttachFileAdapter.UploadVideoCallback {

    private static final String TAG = GroupMessagesFragment.class.getSimpleName();
    /**
     * Page size for each history request, and also the threshold for paging: onLoadMore asks for
     * more only when at least this many messages are loaded. A chat whose first page returned 12
     * messages never requests a second page.
     */
    private static final int maxLoadSize = 30;
    /**
     * Upper bound in bytes, compared against File.length() of a picked or recorded video. A file
     * of 300,000,001 bytes or more is refused with a toast and never joins the pending
     * attachments.
     */
    private static final int MAX_SIZE_VIDEO = 300000000;
    public static final int START_ADD_MEMBER_GROUP_DIALOG = 98;
    /**
     * Every pending attachment in pick order: gallery photos, GIFs, camera photos, videos and
     * chooser links. The attach handlers refuse new picks once it holds 10 entries.
     * setAttachRecycler hands this same list object to AttachFileAdapter, so additions here and
     * the notify calls in onActivityResult keep the grid in step. It is cleared after a successful
     * send.
     */
    private ArrayList<Uri> uriPhotos = new ArrayList<>();
    /**
     * File paths of picked GIFs. Each GIF is also in uriPhotos, but the send loop skips the gif
     * extension, so GIFs are encoded from these paths instead.
     */
    private ArrayList<String> uriGifs = new ArrayList<>();
    /**
     * Values sent as the request's picture files: base64 text for local images and GIFs, and raw
     * links for remote non-video files. The GIF step and the photo loop in onClick both append to
     * it, and createMessage or attachVideoToMessage clear it.
     */
    private ArrayList<String> base64Array = new ArrayList<>();
    private ArrayList<Bitmap> attachBitmapArray = new ArrayList<>();
    /**
     * Shared with MessagesAdapter. Index 0 is the newest message because the layout is reversed:
     * incoming and optimistic messages go in at index 0, and older pages are appended at the end.
     */
    private ArrayList<Edge<Message>> messages = new ArrayList<Edge<Message>>();
    private RecyclerView messagesRecyclerView, attachFileList;
    private MessagesAdapter messagesAdapter;
    private AttachFileAdapter attachAdapter;
    private Channel channel;
    private AVLoadingIndicatorView typingIndicator;
    private ProgressBar progressBarGetMessages, sendingProgressBar;
    /**
     * Paging cursor for the history request. It is empty for the first page, becomes the cursor of
     * the last edge of each non-empty page, and is reset to empty by a bottom swipe.
     */
    private String loadChannelCursor = "";
    private RelativeLayout relativeTyping, relativeMessages, linkPreviewRelative;
    private PusherAndroid pusher;
    /**
     * Scroll state of the message list, captured in onPause and reapplied in onResume.
     */
    private Parcelable listState;
    private TextView typingUsername, noMessageTitle;
    private User user;
    private SwipyRefreshLayout refreshMessage;
    private ImageView sendMessage, attachFileMessage, openEmoji;
    private AttachPopupWindow attachPopupWindow;
    /**
     * Index of this channel in the channel list. It is passed to MessagesAdapter and used by
     * readAllGroupMessage to update that list row's missed count.
     */
    private int position;
    private EmojiEditText enterMessage;
    private RestInterface client;
    private Context context;
    /**
     * Stays null until the first onPause. After that, onResume restores the scroll position from
     * it instead of refetching history, as long as this fragment instance lives.
     */
    private Bundle saveListState;
    /**
     * Shared by the outgoing typing debounce and by the timer that hides the incoming typing
     * indicator. Every schedule first cancels the previous Timer, so only the latest task can run.
     */
    private Timer timer;
    private Timer typingTimer;
    private ArrayList<String> links = new ArrayList<>();
    /**
     * Filled by a getLinkPreview response and copied into the next request in onClick. A click on
     * the disableLinkPreview view clears it.
     */
    private LinkPreview linkPreview;
    private EmojiPopup emojiPopup;
    private MainActivity mainActivity;
    /**
     * Set by a bottom swipe so that the next successful non-empty page replaces the list instead
     * of being appended. getWheelChat clears it when it does that.
     */
    private boolean isSwipe = false;
    private Subscription lastConversationSubscription, linkPreviewSubscription, sendMessageSubscription, readAllSubscription;
    /**
     * The optimistic entry most recently inserted by preloadMessage. createMessage attaches the
     * local video preview media to it.
     */
    private Edge<Message> message = new Edge<>();
    private View rootView;
    private ChannelListFragment channelListFragment;
    private FriendActivity friendActivity;
    private Subscriber eventSubscriber;
    private Subscription readWheelChatSubscription;
    private View linkView;
    /**
     * Toggled by layout changes of the input while isTextPress is false. When a layout change
     * happens while it is true, the emoji popup is dismissed. Each text change sets it back to
     * true.
     */
    private boolean isVisibleEmoji = true;
    /**
     * True from the first keystroke until the typing debounce task finishes one second later, or
     * until an attach, send or emoji click resets it. While true, layout changes of the input are
     * not counted as keyboard or emoji popup changes.
     */
    private boolean isTextPress = false;
    /**
     * Local path of the last picked or recorded video. createMessage uses it to build the preview
     * thumbnail for the optimistic message.
     */
    private String linkVideo;
    /**
     * Id of a sent message whose video is still uploading. createMessage sets it when the server
     * returned no media although the request carried video links. loadedVideo consumes it and
     * resets it to 0, and 0 means nothing is pending.
     */
    private int messageId;
    /**
     * Called by MessagesAdapter when the list needs older messages. It requests the page after
     * loadChannelCursor only once a full first page exists.
     */
    private OnLoadMoreListener messageListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (messages.size() >= maxLoadSize) {
                Log.e(TAG, "Load More");
                getWheelChat(user.getAccessToken(), user.getClientId(), loadChannelCursor, channel.getId());
            }
        }
    };

    /**
     * Only the BOTTOM direction is handled. It restarts paging from an empty cursor with isSwipe
     * set, so the fresh first page replaces the list, and it asks MainActivity to refresh its
     * unread data.
     */
    private SwipyRefreshLayout.OnRefreshListener refreshListener = new SwipyRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(SwipyRefreshLayoutDirection direction) {
            if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                loadChannelCursor = "";
                isSwipe = true;

                if (context instanceof MainActivity) {
                    ((MainActivity) context).unreadMyMessage(user.getAccessToken(), user.getClientId());
                }

                getWheelChat(user.getAccessToken(), user.getClientId(), loadChannelCursor, channel.getId());
            }
        }
    };

    /**
     * Every attach option first checks the 10-attachment cap: when it is reached, the popup closes
     * and a snackbar explains the limit instead of opening a picker.
     */
    private OnClickAttachListener onClickAttachListener = new OnClickAttachListener() {
        @Override
        public void onGalleryClick(View v) {
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(relativeMessages, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                GalleryConfig config = new GalleryConfig.Build()
                        .limitPickPhoto(10 - (uriPhotos != null ? uriPhotos.size() : 0))
                        .singlePhoto(false)
                        .hintOfPick(context.getString(R.string.dashboard_error_many_photo))
                        .isVideo(false)
                        .filterMimeTypes(new String[]{"video/*"})
                        .build();

                GalleryActivity.openActivity(GroupMessagesFragment.this, getActivity(), 111, config);
            }
        }

        @Override
        public void onCameraClick(View v) {
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(relativeMessages, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                attachPopupWindow.startCamera(GroupMessagesFragment.this, null);
            }
        }

        @Override
        public void onVideoClick(View v) {
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(relativeMessages, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                GalleryConfig config = new GalleryConfig.Build()
                        .limitPickPhoto(10)
                        .singlePhoto(false)
                        .hintOfPick(context.getString(R.string.dashboard_error_many_photo))
                        .isVideo(true)
                        .filterMimeTypes(new String[]{"image/*"})
                        .build();

                GalleryActivity.openActivity(GroupMessagesFragment.this, getActivity(), 222, config);
            }
        }

        @Override
        public void onVideoCameraClick(View v) {
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(relativeMessages, context.getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                attachPopupWindow.startVideoCamera(GroupMessagesFragment.this, null);
            }
        }

        @Override
        public void onDropboxClick(View view) {
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(relativeMessages, getResources().getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                attachPopupWindow.startDropBoxDialog(null, GroupMessagesFragment.this);
            }
        }
    };
    /**
     * Debounces the outgoing typing signal and tracks whether a text change is in progress.
     */
    private TextWatcher newMessageTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            isTextPress = true;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, final int count) {
            // Each change cancels the pending task and schedules a new one for one second later,
            // so a burst of typing sends one event. Keystrokes at 0, 0.4 and 0.9 seconds produce a
            // single trigger at about 1.9 seconds.
            if (timer != null)
                timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (pusher != null) {
                        // The event is sent only when the connection is CONNECTED and the private
                        // channel named from channel_private_message and the channel name exists
                        // and is subscribed. Otherwise the task only clears isTextPress.
                        if (pusher.getConnection().getState() == ConnectionState.CONNECTED &&
                                pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())) != null &&
                                pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).isSubscribed()) {
                            PusherFriendTyping typingObject = new PusherFriendTyping();
                            typingObject.setFromUsername(user.getUsername());
                            typingObject.setTyping(true);
                            typingObject.setChannelName(channel.getChannelName());
                            try {
                                // trigger can throw IllegalArgumentException. It is caught so that
                                // the exception does not escape the timer task.
                                pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message), channel.getChannelName())).trigger(context.getString(R.string.channel_event_friend_typing), new Gson().toJson(typingObject));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Clearing the flag lets the next layout change of the input count as a
                    // keyboard or emoji popup change again.
                    isTextPress = false;
                }
            }, 1000);
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d("123456", "WATCHER = " + isVisibleEmoji);
            isVisibleEmoji = true;
        }
    };
    /**
     * Handles realtime events for this chat. Each list or view change is posted with runOnUiThread
     * before it touches the adapter or views.
     */
    private PrivateChannelEventListener privateChannelEventListener = new PrivateChannelEventListener() {
        @Override
        public void onSubscriptionSucceeded(String s) {
            Log.d(TAG, "subscription succeeded");
        }

        @Override
        public void onEvent(String s, String eventName, final String data) {
            // A destroyed message is matched by id against the loaded server messages. Only the
            // first match is removed, and the range change rebinds the rows after it because their
            // positions shifted.
            if (eventName.equals(context.getString(R.string.channel_event_private_message_destroyed))) {
                final PusherNewMessage message = new Gson().fromJson(data, PusherNewMessage.class);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < messages.size(); i++) {
                            if (message.getMessage() != null) {
                                if (messages.get(i).getResponse() != null) {
                                    if (message.getMessage().getId() == messages.get(i).getResponse().getId()) {
                                        messages.remove(i);
                                        messagesAdapter.notifyItemRemoved(i);
                                        messagesAdapter.notifyItemRangeChanged(i, messages.size());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
            } else if (eventName.equals(context.getString(R.string.channel_event_private_group_message))) {
                // The payload is parsed before the author check, so a message without an author
                // would fail here.
                PusherNewMessage message = new Gson().fromJson(data, PusherNewMessage.class);
                // Messages from the current user are skipped because preloadMessage already showed
                // them optimistically when they were sent.
                if (!message.getMessage().getAuthor().getUsername().equals(user.getUsername())) {
                    Log.d(TAG, s);
                    Log.d(TAG, eventName);
                    Log.d(TAG, data);
                    final Edge<Message> messageEdge = new Edge<Message>();
                    messageEdge.setResponse(message.getMessage());
                    // Looked up on the callback thread and used inside the runnable. It updates
                    // the channel row's last message without raising the missed count.
                    ChannelListFragment channelListFragment = (ChannelListFragment) ((Activity) context).getFragmentManager().findFragmentByTag("MessageID");

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (channelListFragment != null)
                                channelListFragment.updateMessageWithoutMissedCount(message.getMessage(), channel.getChannelName());
                            // Inserted at index 0 because the reversed list puts the newest
                            // message there, followed by a full refresh.
                            messages.add(0, messageEdge);
                            messagesAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } else if (eventName.equals(context.getString(R.string.channel_event_friend_typing))) {
                // Only typing events with isTyping set are acted on. Others are ignored and leave
                // any visible indicator to its timer.
                final PusherFriendTyping typing_status = new Gson().fromJson(data, PusherFriendTyping.class);
                if (typing_status.isTyping()) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String fromUsername = "";
                            // Looks up the member whose username matches the sender and shows that
                            // member's first name. It falls back to the raw username when no
                            // member matches.
                            for (Edge<User> user : channel.getMembers().getEdges()) {
                                if (user.getResponse().getUsername().equals(typing_status.getFromUsername())) {
                                    fromUsername = user.getResponse().getFirstName();
                                    break;
                                }
                            }

                            String displayName = fromUsername.isEmpty() ? typing_status.getFromUsername() : fromUsername;
                            relativeTyping.setVisibility(View.VISIBLE);
                            typingUsername.setText(displayName + " is typing ");
                            typingIndicator.show();
                        }
                    });
                    // Each typing event restarts a two-second timer, so the indicator stays
                    // visible while events keep arriving and hides two seconds after the last one.
                    if (timer != null) timer.cancel();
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
            }
        }

        @Override
        public void onAuthenticationFailure(String s, Exception e) {

        }
    };

    /**
     * Reads the signed-in user from the "user" preference JSON and the channel and list position
     * from the arguments. It also takes the shared realtime client from Application.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        user = new Gson().fromJson(prefs.getString("user", null), User.class);
        channelListFragment = (ChannelListFragment) ((Activity) context).getFragmentManager().findFragmentByTag("MessageID");
        if (getArguments() != null) {
            channel = new Gson().fromJson(getArguments().getString("channel"), Channel.class);
            position = getArguments().getInt("position");
        }

        pusher = Application.getPusher();
        setHasOptionsMenu(true);
    }

    /**
     * The root view is inflated only once and cached. On later calls it is detached from its old
     * parent and returned as is, so the views, adapters, listeners and loaded messages survive a
     * back-stack round trip.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        refreshMessage = (SwipyRefreshLayout) rootView.findViewById(R.id.swipeRefreshMessage);
        linkPreviewRelative = (RelativeLayout) rootView.findViewById(R.id.linkPreviewRelative);
        linkView = rootView.findViewById(R.id.linkPreview);
        relativeTyping = (RelativeLayout) rootView.findViewById(R.id.relativeTypingMessage);
        relativeMessages = (RelativeLayout) rootView.findViewById(R.id.relativeMessage);
        progressBarGetMessages = (ProgressBar) rootView.findViewById(R.id.progressBarGetMessages);
        messagesRecyclerView = (RecyclerView) rootView.findViewById(R.id.messagesRecyclerView);
        typingUsername = (TextView) rootView.findViewById(R.id.typingUsername);
        noMessageTitle = (TextView)rootView.findViewById(R.id.noMessageTitle);
        typingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.typingIndicator);
        enterMessage = (EmojiEditText) rootView.findViewById(R.id.enterMessage);
        attachFileMessage = (ImageView) rootView.findViewById(R.id.attachFileMessage);
        sendMessage = (ImageView) rootView.findViewById(R.id.sendMessage);
        sendingProgressBar = (ProgressBar) rootView.findViewById(R.id.sendingProgressBar);
        attachFileList = (RecyclerView) rootView.findViewById(R.id.attachFileList);
        openEmoji = (ImageView) rootView.findViewById(R.id.openEmoji);

        openEmoji.setOnClickListener(this);

        refreshMessage.setColorSchemeResources(R.color.materialGreen,
                R.color.materialBlue,
                R.color.materialRed,
                R.color.materialOrange);
        refreshMessage.setOnRefreshListener(refreshListener);


        progressBarGetMessages.setVisibility(View.GONE);
        sendMessage.setOnClickListener(this);
        attachFileMessage.setOnClickListener(this);

        enterMessage.addTextChangedListener(newMessageTextWatcher);
        // Layout changes of the input are treated as signs that the keyboard or emoji popup opened
        // or closed, but only while no text change is pending.
        enterMessage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (!isTextPress) {
                    if (isVisibleEmoji) {
                        emojiPopup.dismiss();
                    }
                    isVisibleEmoji = !isVisibleEmoji;
                }

                Log.d("123456", "CHANGE = " + isVisibleEmoji);
            }
        });

        // The message adapter must exist before updateObjectObservable and the first history load,
        // because both of them notify it.
        setChannelRecycler(messagesRecyclerView);
        updateObjectObservable();
        setUpEmojiPopup();
        relativeTyping.setVisibility(View.GONE);
        typingIndicator.hide();
        // Marks the chat read right away when it opens with missed messages. onStop marks it read
        // again in every case.
        if (channel.getMissedMessage() > 0) {
            readAllGroupMessage(user.getAccessToken(), user.getClientId(), channel.getId());
        }

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
            if (channel.getDefaultName() != null) {
                mainActivity.setTitle(channel.getDefaultName());
            }
        } else if (getActivity() instanceof FriendActivity) {
            friendActivity = (FriendActivity) getActivity();
            if (channel.getDefaultName() != null) {
                friendActivity.setTitle(channel.getDefaultName());
            }
        }

        // Only on Samsung devices: a touch-down forces focus, puts the cursor at the end of the
        // text and shows the soft keyboard. Returning true consumes every touch, so the default
        // touch handling of the field does not run.
        if (Build.MANUFACTURER.equals("samsung")) {
            enterMessage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        enterMessage.setFocusableInTouchMode(true);
                        enterMessage.requestFocus();
                        enterMessage.setSelection(enterMessage.getText().length());
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        InputMethodManager keyboard = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(enterMessage, 0);
                    }
                    return true;
                }
            });
        }

        return rootView;
    }

    /**
     * Saves the list's scroll state into a fresh bundle. Its existence is what makes onResume skip
     * the history reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState = new Bundle();
        listState = messagesRecyclerView.getLayoutManager().onSaveInstanceState();
        saveListState.putParcelable("recycler_state", listState);
    }

    /**
     * The first resume shows the progress bar and fetches the first page, and later resumes only
     * restore the scroll position.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (saveListState != null) {
            listState = saveListState.getParcelable("recycler_state");
            messagesRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        } else {
            progressBarGetMessages.setVisibility(View.VISIBLE);
            getWheelChat(user.getAccessToken(), user.getClientId(), loadChannelCursor, channel.getId());
        }

        try {
            // The group channel name is formatted from channel_group_message with the channel id.
            // If the client does not know the channel yet, it subscribes with the new-message
            // event and binds the destroyed, typing and read-status events. If the channel is
            // already subscribed, the three events that onStop unbinds are bound again. Any
            // exception here is only logged.
            if (channel != null && pusher != null) {
                if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), channel.getId())) == null) {
                    pusher.subscribePrivate(String.format(context.getString(R.string.channel_group_message), channel.getId()),
                            privateChannelEventListener, context.getString(R.string.channel_event_private_group_message));
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), channel.getId())).bind(context.getString(R.string.channel_event_private_message_destroyed), privateChannelEventListener);
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), channel.getId())).bind(context.getString(R.string.channel_event_friend_typing), privateChannelEventListener);
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), channel.getId())).bind(context.getString(R.string.channel_event_read_status), privateChannelEventListener);
                } else if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), channel.getId())).isSubscribed()) {
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), channel.getId())).bind(context.getString(R.string.channel_event_private_message_destroyed), privateChannelEventListener);
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), channel.getId())).bind(context.getString(R.string.channel_event_private_group_message), privateChannelEventListener);
                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), channel.getId())).bind(context.getString(R.string.channel_event_friend_typing), privateChannelEventListener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.message_group_info_menu, menu);
    }

    /**
     * The info item replaces content_frame with MessageGroupInfoFragment and adds it to the back
     * stack. The add-members item opens InviteToGroupFragmentDialog in the child fragment manager
     * with the channel id and the member list as JSON.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.message_info) {
            Bundle bundle = new Bundle();
            bundle.putString("channel", new Gson().toJson(channel));

            MessageGroupInfoFragment messageFriendInfoFragment = new MessageGroupInfoFragment();
            messageFriendInfoFragment.setArguments(bundle);

            ((Activity) context).getFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.content_frame, messageFriendInfoFragment, "MessageGroupInfoID")
                    .commit();
        }
        else if (id == R.id.message_add_members) {
            Bundle bundle = new Bundle();
            bundle.putInt("channel", channel.getId());
            bundle.putString("members", new Gson().toJson(channel.getMembers()));
            InviteToGroupFragmentDialog dialog = new InviteToGroupFragmentDialog();
            dialog.setArguments(bundle);
            dialog.setCancelable(true);
            dialog.show(getChildFragmentManager(), "");
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops adapter videos and unsubscribes every pending REST call, so their callbacks cannot
     * touch views after destruction. It also cancels the shared timer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messagesAdapter != null)
            messagesAdapter.destroyVideos();
        if (lastConversationSubscription != null && !lastConversationSubscription.isUnsubscribed())
            lastConversationSubscription.unsubscribe();
        if (sendMessageSubscription != null && !sendMessageSubscription.isUnsubscribed())
            sendMessageSubscription.unsubscribe();
        if (linkPreviewSubscription != null && !linkPreviewSubscription.isUnsubscribed())
            linkPreviewSubscription.unsubscribe();
        if (readAllSubscription != null && !readAllSubscription.isUnsubscribed())
            readAllSubscription.unsubscribe();
        if (readWheelChatSubscription != null && !readWheelChatSubscription.isUnsubscribed())
            readWheelChatSubscription.unsubscribe();

        if (typingTimer != null)
            timer.cancel();
        if (timer != null)
            timer.cancel();
    }

    /**
     * Marks the chat read, stops playing videos and hides the emoji popup and keyboard. It unbinds
     * the three handled events but keeps the channel subscription, which onResume reuses.
     */
    @Override
    public void onStop() {
        super.onStop();
        readAllGroupMessage(user.getAccessToken(), user.getClientId(), channel.getId());
        if (messagesAdapter != null)
            messagesAdapter.stopVideos();
        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        }

        Const.hideKeyboard((Activity) context);

        if (pusher != null && pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), channel.getId())) != null) {
            pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), channel.getId())).unbind(context.getString(R.string.channel_event_private_message_destroyed), privateChannelEventListener);
            pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), channel.getId())).unbind(context.getString(R.string.channel_event_private_group_message), privateChannelEventListener);
            pusher.getPrivateChannel(String.format(context.getString(R.string.channel_group_message), channel.getId())).unbind(context.getString(R.string.channel_event_friend_typing), privateChannelEventListener);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.attachFileMessage:
                // A new popup is built on every click. onActivityResult later reads its dismiss
                // handle and camera paths, so a result can only be handled after this has run.
                attachPopupWindow = new AttachPopupWindow(context, relativeMessages, enterMessage);
                attachPopupWindow.setOnClickAttachListener(onClickAttachListener);
                attachPopupWindow.showPopup((Activity) context);
                Const.hideKeyboard((Activity) context);
                isTextPress = false;
                break;

            case R.id.sendMessage:
                if (emojiPopup != null) {
                    if (emojiPopup.isShowing()) {
                        emojiPopup.dismiss();
                    }
                }
                isTextPress = false;
                Const.hideKeyboard((Activity) context);
                // The link preview is copied before the empty check. With no text and no
                // attachments the method returns early, and the send button stays enabled.
                String text = enterMessage.getText().toString().trim();
                final CreateGroupMessageRequest request = new CreateGroupMessageRequest();
                request.setChatId(channel.getId());

                if (linkPreview != null) {
                    request.setLinkDescription(linkPreview.getDescription());
                    request.setLinkTitle(linkPreview.getTitle());
                    request.setLinkUrl(linkPreview.getUrl());
                    request.setPictureUrl(linkPreview.getPictureUrl());
                }

                if (text.isEmpty() && uriPhotos.size() <= 0)
                    return;

                // The button is disabled during assembly, and preloadMessage enables it again.
                sendMessage.setEnabled(false);

                request.setText(text);

                // Each GIF path is encoded. The picture files are set here only when every
                // attachment is a GIF. Otherwise the loop below sets them from the same list, so
                // the GIFs go along: two GIFs and one local photo give three entries.
                if (uriGifs.size() > 0) {
                    for (String gif : uriGifs)
                        base64Array.add(new ImageBase64(context, gif).bitmapToBase64());
                    if (uriPhotos.size() - uriGifs.size() == 0)
                        request.setPictureFile(base64Array);
                }

                // For each attachment, the extension is the last path segment after its last dot.
                // GIFs and, through the adapter's MIME check, videos are skipped, because videos
                // are uploaded by the adapter. Nothing is added when attachAdapter is null.
                if (uriPhotos.size() > 0) {
                    try {
                        for (Uri uriPhoto : uriPhotos) {
                            String extensionFile = uriPhoto.getLastPathSegment().substring(uriPhoto.getLastPathSegment().lastIndexOf(".") + 1);
                            if (extensionFile.equals("gif"))
                                continue;
                            if (attachAdapter != null) {
                                if (!attachAdapter.checkMimeType(uriPhoto).contains("video")) {
                                    // A remote link, as added from the chooser result, has its
                                    // query replaced by raw=1. Its type is guessed from the
                                    // extension before the query: a link to clip.mp4 with query
                                    // dl=0 becomes the same path with raw=1 and goes to the video
                                    // links, while other types go to the picture list as a link.
                                    if (Patterns.WEB_URL.matcher(uriPhoto.toString()).matches()) {
                                        // Remote file: strip the query and request the raw content
                                        Log.d(TAG, uriPhoto.getPath());
                                        String type = "";
                                        String[] split = uriPhoto.toString().split("\\?");
                                        String link = split[0] + "?raw=1";
                                        String extension = MimeTypeMap.getFileExtensionFromUrl(split[0]);
                                        if (extension != null) {
                                            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                        }
                                        if (type != null && type.contains("video")) {
                                            if (request.getVideoLinks() != null && request.getVideoLinks().size() > 0) {
                                                request.getVideoLinks().add(link);
                                            } else {
                                                request.setVideoLinks(new ArrayList<>(Arrays.asList(link)));
                                            }
                                        } else {
                                            base64Array.add(link);
                                        }
                                    } else {
                                        // A local image is decoded through the content resolver
                                        // and encoded to base64 using its file extension.
                                        Bitmap bitmapImage = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uriPhoto);
                                        base64Array.add(new ImageBase64(context, uriPhoto.getLastPathSegment().substring(uriPhoto.getLastPathSegment().lastIndexOf(".") + 1), bitmapImage).bitmapToBase64());
                                    }
                                    request.setPictureFile(base64Array);
                                }
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Adds the links of videos the attach adapter already uploaded, merged after any
                // remote video links collected above.
                if (attachAdapter != null) {
                    if (attachAdapter.getUploadVideoLink() != null && attachAdapter.getUploadVideoLink().size() > 0) {
                        if (request.getVideoLinks() != null && request.getVideoLinks().size() > 0) {
                            request.getVideoLinks().addAll(attachAdapter.getUploadVideoLink());
                        } else {
                            request.setVideoLinks(attachAdapter.getUploadVideoLink());
                        }
                    }
                }

                // When the text contains URLs, the preview for the last URL is fetched first, and
                // getLinkPreview calls createMessage from its response. Either way preloadMessage
                // runs right away, before any network reply, and it reads the text and uriPhotos
                // before they are cleared.
                links = new Const().getUrls(text);

                if (links.size() > 0) {
                    getLinkPreview(user.getAccessToken(), user.getClientId(), links.get(links.size() - 1), request);
                    preloadMessage();
                } else {
                    createMessage(user.getAccessToken(), user.getClientId(), new Gson().toJson(request));
                    preloadMessage();
                }
                break;

            case R.id.disableLinkPreview:
                linkPreview = null;
                linkPreviewRelative.setVisibility(View.GONE);
                break;

            case R.id.openEmoji:
                Log.d("123456", "Flag = " + isVisibleEmoji);
                isTextPress = false;
                if (!isVisibleEmoji) {
                    Const.openKeyboard((Activity) context);
                }
                emojiPopup.toggle();
                break;

        }
    }

    // Shows the outgoing message in the list before the server confirms it
    private void preloadMessage() {
        message = new Edge<>();
        Message preloadMessage = new Message();
        preloadMessage.setiAmAuthor(true);
        preloadMessage.setCreatedAt(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())) + " UTC");
        preloadMessage.setAuthor(user);
        // The input is cleared here, after the request has already copied the text in onClick.
        if (!enterMessage.getText().toString().isEmpty()) {
            preloadMessage.setText(enterMessage.getText().toString());
            enterMessage.setText("");
        }

        // Each pending attachment is shown by its local URI, used as both the picture and the
        // thumbnail, until the server returns real media.
        if (uriPhotos.size() > 0) {
            MediaImage mediaImage = new MediaImage();
            ArrayList<Edge<Medium>> edgePhotos = new ArrayList<>();
            for (Uri uri : uriPhotos) {
                Edge<Medium> edgePhoto = new Edge<>();
                Medium medium = new Medium();
                medium.setPictureUrl(uri.toString());
                medium.setThumbUrl(uri.toString());
                edgePhoto.setResponse(medium);
                edgePhotos.add(edgePhoto);
            }
            mediaImage.setEdges(edgePhotos);
            preloadMessage.setMedia(mediaImage);
        }
        message.setResponse(preloadMessage);

        // Inserting at 0 and scrolling there puts the new message at the visible newest end of the
        // reversed list. The attachment grid and link preview are hidden, but their backing lists
        // stay until the send succeeds.
        messages.add(0, message);
        messagesAdapter.notifyItemInserted(0);
        messagesRecyclerView.scrollToPosition(0);
        attachFileList.setVisibility(View.GONE);
        linkView.setVisibility(View.GONE);
        ChannelListFragment fragment = (ChannelListFragment)((Activity) context).getFragmentManager().findFragmentByTag("MessageID");
        sendMessage.setEnabled(true);
        isVisibleEmoji = false;
    }

    /**
     * Subscribes to the EventBus message stream. Each emitted Message replaces the entry at the
     * bus's update position, which must be a valid index in the current list order. Errors and
     * completion are ignored.
     */
    private void updateObjectObservable() {
        eventSubscriber = new Subscriber<Message>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Message message) {
                messages.get(EventBus.getInstance().getUpdatePosition()).setResponse(message);
                messagesAdapter.notifyItemChanged(EventBus.getInstance().getUpdatePosition());
                Log.d(TAG, "update activity " + EventBus.getInstance().getUpdatePosition());
            }
        };
        EventBus.getInstance().getFragmentMessageObservable().subscribe(eventSubscriber);
    }

    /**
     * Builds a three-column grid whose adapter works on the list passed in, which is uriPhotos
     * itself, plus the full file paths of the latest batch.
     */
    private void setAttachRecycler(ArrayList<Uri> imageUri, ArrayList<String> fullPath) {
        GridLayoutManager mLayoutManager = new GridLayoutManager(context, 3);
        attachFileList.setHasFixedSize(false);
        attachFileList.setLayoutManager(mLayoutManager);
        attachAdapter = new AttachFileAdapter(context, this, attachFileList, imageUri);
        attachAdapter.setFullPath(fullPath);
        attachFileList.setAdapter(attachAdapter);
    }

    /**
     * Replaces the channel. Arguments read in onCreate overwrite it when they are present.
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * Replaces one media item of one message and redraws that row. Both indexes must be in range.
     */
    public void updateMediaItem(int messagePos, int pos, Medium medium) {
        messages.get(messagePos).getResponse().getMedia().getEdges().get(pos).setResponse(medium);
        messagesAdapter.notifyItemChanged(messagePos);
    }

    /**
     * A reversed layout makes index 0 the bottom row, which holds the newest message. Change
     * animations are turned off so that notifyItemChanged redraws a row in place without a
     * cross-fade, and up to 50 off-screen rows are kept built.
     */
    private void setChannelRecycler(RecyclerView messagesRecyclerView) {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setReverseLayout(true);
        messagesRecyclerView.setHasFixedSize(false);
        messagesRecyclerView.setLayoutManager(mLayoutManager);
        messagesRecyclerView.setItemViewCacheSize(50);
        messagesRecyclerView.setDrawingCacheEnabled(true);
        RecyclerView.ItemAnimator animator = messagesRecyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        messagesAdapter = new MessagesAdapter(this, getActivity(), messages, messagesRecyclerView, position, channel, relativeMessages, true);
        messagesAdapter.setOnLoadMoreListener(messageListener);
        messagesRecyclerView.setAdapter(messagesAdapter);
    }

    /**
     * The request body is the wheelChatGroupMessages template filled with the channel id, the page
     * size and the cursor. On success the channel object is replaced with the server copy,
     * including its members.
     */
    private void getWheelChat(String accessToken, String clientId, String loadChannelCursor, int channelId) {
        String request = String.format(getString(R.string.wheelChatGroupMessages), channelId, maxLoadSize, loadChannelCursor);
        System.out.println(request);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), request);
        lastConversationSubscription = client.wheelGroupChatHistory(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    System.out.println(new Gson().toJson(response.body()));
                    progressBarGetMessages.setVisibility(View.GONE);
                    refreshMessage.setRefreshing(false);
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        channel = response.body().getData().getChannel();
                        // The size is taken before any clear. If the list was empty, the whole
                        // list is refreshed. Otherwise only the appended range is announced: with
                        // 30 loaded and 30 returned, rows 30 to 59 are inserted.
                        int startPosition = messages.size();
                        Channel.HistoryResponse histories = response.body().getData().getChannel().getHistory();
                        // An empty page changes nothing: the list and the cursor stay as they
                        // were, so the next load asks with the same cursor.
                        if (histories.getEdges().size() > 0) {
                            if (isSwipe) {
                                isSwipe = false;
                                messages.clear();
                                messagesAdapter.notifyDataSetChanged();
                                messagesAdapter.setNewNestedListener();
                            }
                            // The cursor of the oldest returned edge becomes the start of the next
                            // page.
                            this.loadChannelCursor = histories.getEdges().get(histories.getEdges().size() - 1).getCursor();
                            messages.addAll(histories.getEdges());
                            if (startPosition == 0) {
                                messagesAdapter.notifyDataSetChanged();
                            } else
                                messagesAdapter.notifyItemRangeInserted(startPosition, messages.size() - startPosition);
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(relativeMessages, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    refreshMessage.setRefreshing(false);
                    progressBarGetMessages.setVisibility(View.GONE);
                    noMessageTitle.setVisibility(View.VISIBLE);
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(relativeMessages, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    throwable.printStackTrace();
                });
    }

    /**
     * Tells the server that all messages in this group are read. When the server reports success
     * and messages were missed, the local missed count drops to 0 and the channel list row at
     * position is updated.
     */
    private void readAllGroupMessage(String accessToken, String clientId, int channelId) {
        String request = String.format(context.getString(R.string.readAllWheelChatGroupChatMessages), channelId);
        Log.d(TAG, request);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), request);
        readWheelChatSubscription = client.readWheelChatGroupMessage(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getReadAllWheelChatGroupChatMessages().isStatus() && channel.getMissedMessage() > 0) {
                            channel.setMissedMessage(0);
                        }
                        ChannelListFragment channelListFragment = (ChannelListFragment) ((Activity) context).getFragmentManager().findFragmentByTag("MessageID");
                        if (channelListFragment != null) {
                            channelListFragment.setUpdateItem(position, channel.getMissedMessage());
                        }
                        // Subtracts the channel's current missed count from MainActivity's
                        // unreadNotification only when that would not go below zero, then
                        // refreshes the badge and asks for the unread data again.
                        if (context instanceof MainActivity) {
                            if (((MainActivity) context).unreadNotification >= channel.getMissedMessage()) {
                                ((MainActivity) context).unreadNotification -= channel.getMissedMessage();
                                ((MainActivity) context).setUnreadCount();
                            }
                        }

                        if (context instanceof MainActivity) {
                            ((MainActivity) context).unreadMyMessage(user.getAccessToken(), user.getClientId());
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(relativeMessages, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, e -> {
                    e.printStackTrace();
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(relativeMessages, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The request JSON is embedded into the createGroupWheelChatMessage template. The response
     * body is read before it is checked for null or success.
     */
    private void createMessage(String accessToken, String clientId, String request) {
        String jsonRequest = String.format(context.getString(R.string.createGroupWheelChatMessage), request);
        Log.d(TAG, jsonRequest);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonRequest);
        sendMessageSubscription = client.createGroupWheelChatMessage(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));

                    // When the server returned the message without media although video links were
                    // sent, its id is kept in messageId, so loadedVideo can attach the video once
                    // the upload finishes.
                    if (response.body().getData().getCreateWheelChatGroupMessage().getMessages().getMedia().getEdges().size() == 0
                            && new Gson().fromJson(request, CreateGroupMessageRequest.class).getVideoLinks() != null) {
                        Log.d(TAG, "Edges == null");
                        messageId = response.body().getData().getCreateWheelChatGroupMessage().getMessages().getId();
                    }

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Edge<Message> messageEdge = new Edge<>();
                        messageEdge.setResponse(response.body().getData().getCreateWheelChatGroupMessage().getMessages());

                        // Build a local video preview until the uploaded video is attached. The
                        // micro thumbnail of linkVideo is enlarged by dividing its sides by 0.38,
                        // so a side of 96 pixels becomes 252. The result is saved as temp plus the
                        // message id as PNG in an images folder on external storage and set on the
                        // optimistic message's media.
                        if (response.body().getData().getCreateWheelChatGroupMessage().getMessages().getMedia().getEdges().size() == 0
                                && new Gson().fromJson(request, CreateGroupMessageRequest.class).getVideoLinks() != null
                                && new Gson().fromJson(request, CreateGroupMessageRequest.class).getVideoLinks().size() > 0) {
                            // Build a local video preview until the uploaded video is attached
                            Medium medium = new Medium();
                            medium.setAttach(true);
                            ArrayList<String> videos = new ArrayList<>();
                            videos.add(linkVideo);
                            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(linkVideo, MediaStore.Video.Thumbnails.MICRO_KIND);
                            if (thumbnail != null) {
                            final float scale = 0.38f;
                            Bitmap bitmap = Bitmaps.createScaledBitmap(thumbnail, (int) (thumbnail.getWidth() / scale), (int) (thumbnail.getHeight() / scale), true);
                            if (bitmap != thumbnail) {
                                thumbnail.recycle();
                            }
                            String extStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/images";
                            File folder = new File(extStorageDirectory);
                            if (!folder.exists()) {
                                folder.mkdirs();
                            }

                            File file = new File(folder, "temp" + messageId + ".png");

                            try {
                                FileOutputStream outS = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outS);
                                outS.flush();
                                outS.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Log.d("PATH12", file.getAbsolutePath());
                            Log.d("PATH12", file.getPath());

                            medium.setPictureUrl(file.getAbsolutePath());
                            medium.setThumbUrl(file.getAbsolutePath());
                            medium.setVideoLinks(videos);
                            MediaImage media = new MediaImage();
                            ArrayList<Edge<Medium>> mediumEdges = new ArrayList<>();
                            final Edge<Medium> mediumEdge = new Edge<>();
                            mediumEdge.setResponse(medium);
                            mediumEdges.add(mediumEdge);
                            media.setEdges(mediumEdges);
                            message.getResponse().setMedia(media);
                            }
                        }

                        // Index 0 is taken to be the optimistic entry that preloadMessage
                        // inserted, and it receives the server's id and creation time.
                        messages.get(0).getResponse().setId(messageEdge.getResponse().getId());
                        messages.get(0).getResponse().setCreatedAt(messageEdge.getResponse().getCreatedAt());
                        // The pending attachment lists are emptied only after a successful send. A
                        // failure keeps them, so the same attachments can be sent again.
                        attachBitmapArray.clear();
                        base64Array.clear();
                        uriPhotos.clear();
                        uriGifs.clear();

                        // When the server already returned media, the grid adapter is dropped, so
                        // the next pick builds a new grid.
                        if (messageEdge.getResponse().getMedia().getEdges().size() > 0) {
                            attachAdapter = null;
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(relativeMessages, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                    // The send button and progress bar are restored on every outcome, including
                    // errors.
                    sendMessage.setVisibility(View.VISIBLE);
                    sendingProgressBar.setVisibility(View.GONE);
                }, e -> {
                    sendMessage.setVisibility(View.VISIBLE);
                    sendingProgressBar.setVisibility(View.GONE);
                    e.printStackTrace();
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(relativeMessages, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Attaches an uploaded video link to an existing message. A non-null body clears the pending
     * attachments, drops the grid adapter and hides the attachment views. The same subscription
     * field as createMessage is reused, so onDestroy unsubscribes only the latest of the two.
     */
    private void attachVideoToMessage(String accessToken, String clientId, String request) {
        Log.d(TAG + "1111102", request);
        String jsonRequest = String.format(context.getString(R.string.attachVideoToMessage), request);
        Log.d(TAG + "1111102", jsonRequest);
        Log.d(TAG + "1111102", "attach video request");
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonRequest);
        sendMessageSubscription = client.attachVideoToMessage(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG + "111111112", new Gson().toJson(response.body()));
                    if (response.body() != null) {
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
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(relativeMessages, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });

    }

    /**
     * Fills the chat request with the returned preview when there is one. It then calls
     * createMessage after any response, including one with errors, so the message is sent with or
     * without a preview. A thrown error only logs, with a snackbar for connection failures, and
     * createMessage is not called.
     */
    private void getLinkPreview(String accessToken, String clientId, String linkPreviewUrl, CreateGroupMessageRequest chatRequest) {
        String request = String.format(getString(R.string.linkPreviewData), linkPreviewUrl);
        Log.d(TAG, request);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), request);
        linkPreviewSubscription = client.linkPreviewData(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        linkPreview = response.body().getData().getLinkPreview();
                        if (linkPreview != null) {
                            chatRequest.setLinkDescription(linkPreview.getDescription());
                            chatRequest.setLinkTitle(linkPreview.getTitle());
                            chatRequest.setLinkUrl(linkPreview.getUrl());
                            chatRequest.setPictureUrl(linkPreview.getPictureUrl());
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                    }
                    createMessage(user.getAccessToken(), user.getClientId(), new Gson().toJson(chatRequest));
                }, e -> {
                    e.printStackTrace();
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(relativeMessages, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Builds the emoji popup over relativeMessages for the input, and swaps the toggle icon
     * between a keyboard icon while the popup is shown and the emoji icon after it is dismissed.
     */
    private void setUpEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(relativeMessages).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
            @Override
            public void onEmojiPopupShown() {
                openEmoji.setImageResource(R.drawable.emoji_keyboard);
            }
        }).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                openEmoji.setImageResource(R.drawable.emoji_ios_category_people);
            }
        }).build(enterMessage);
    }

    /**
     * Routes results by request code. Several branches can run for one call, but only one matches
     * any given code, and fullPathAvatar collects the paths of this result only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<String> fullPathAvatar = new ArrayList<>();
        // Code 100 returns playback state for the row at POSITION. That row's link preview gets
        // the play flag and the position in seconds, and the row is redrawn.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            if (data.getIntExtra("POSITION", -1) != -1) {
                messages.get(data.getIntExtra("POSITION", 0)).getResponse().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));
                messages.get(data.getIntExtra("POSITION", 0)).getResponse().getLinkPreview().setSecond(data.getFloatExtra("SECOND", 0f));
                messagesAdapter.notifyItemChanged(data.getIntExtra("POSITION", 0));
                Log.d("YOUTUBE", String.valueOf(data.getFloatExtra("SECOND", 0f)));
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 111) {
            try {
                ArrayList<String> photos = (ArrayList<String>) data.getSerializableExtra("PHOTOS");
                for (String photo : photos) {

                    // Adds picks until the pending count reaches 10, then shows a toast and stops.
                    // With 8 pending and 4 picked, 2 are added and the toast appears at the third.
                    if (uriPhotos.size() + fullPathAvatar.size() != 10) {
                        fullPathAvatar.add(photo);
                    } else {
                        showToast(getString(R.string.dashboard_error_many_photo));
                        break;
                    }
                }

                if (photos.size() > 0) {
                    for (String galleryPhoto : fullPathAvatar) {
                        String extensionFile = galleryPhoto.substring(galleryPhoto.lastIndexOf(".") + 1);

                        // GIFs are recognised by file extension and kept in both uriGifs and
                        // uriPhotos.
                        if (extensionFile.equals("gif"))
                            uriGifs.add(galleryPhoto);

                        File photoFile = new File(galleryPhoto);
                        // Files are exposed through the app's FileProvider authority, so the grid
                        // and the send step work with content URIs.
                        Uri photoUri = FileProvider.getUriForFile(context,
                                "com.ralvabex.mybubblz.provider",
                                photoFile);
                        uriPhotos.add(photoUri);
                    }
                    attachPopupWindow.getAttachPopupWindow().dismiss();

                    // With an existing grid, its full-path list is replaced by this batch only,
                    // and the new tail is announced. With 5 pending after adding 2, rows 3 and 4
                    // are inserted.
                    if (attachAdapter == null) {
                        attachFileList.setVisibility(View.VISIBLE);
                        setAttachRecycler(uriPhotos, fullPathAvatar);
                    } else {
                        attachAdapter.setFullPath(fullPathAvatar);
                        attachAdapter.notifyItemRangeInserted(uriPhotos.size() - fullPathAvatar.size(), fullPathAvatar.size());
                    }
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 222) {
            try {
                // Code 222 carries one video path. Oversized files stop the whole method here.
                // Otherwise the path becomes linkVideo for the later thumbnail.
                String video = (String) data.getSerializableExtra("VIDEOS");
                File videoFile = new File(video);
                if (videoFile.length() > MAX_SIZE_VIDEO) {
                    Toast.makeText(context, context.getResources().getText(R.string.move_video_limit), Toast.LENGTH_SHORT).show();
                    return;
                }

                fullPathAvatar.add(video);
                linkVideo = video;
                Uri uri = FileProvider.getUriForFile(context,
                        "com.ralvabex.mybubblz.provider",
                        videoFile);
                uriPhotos.add(uri);
                attachPopupWindow.getAttachPopupWindow().dismiss();
                attachFileList.setVisibility(View.VISIBLE);
                if(attachAdapter != null) {
                    attachAdapter.setFullPath(fullPathAvatar);
                    attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
                } else
                    setAttachRecycler(uriPhotos, fullPathAvatar);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Code 333 is handled as a camera photo whose file path is read from the popup's current
        // photo path.
        if (resultCode == Activity.RESULT_OK && requestCode == 333) {
            File photoFile = new File(attachPopupWindow.mCurrentPhotoPath);
            Uri photoUri = FileProvider.getUriForFile(context,
                    "com.ralvabex.mybubblz.provider",
                    photoFile);
            fullPathAvatar.add(attachPopupWindow.mCurrentPhotoPath);
            uriPhotos.add(photoUri);
            attachPopupWindow.getAttachPopupWindow().dismiss();
            attachFileList.setVisibility(View.VISIBLE);
            if (attachAdapter != null) {
                attachAdapter.setFullPath(fullPathAvatar);
                attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
            } else
                setAttachRecycler(uriPhotos, fullPathAvatar);
        }

        // Code 555 is handled as a camera video from the popup's current video path, with the same
        // size limit as picked videos.
        if (resultCode == Activity.RESULT_OK && requestCode == 555) {

            File videoFile = new File(attachPopupWindow.mCurrentVideoPath);
            if (videoFile.length() > MAX_SIZE_VIDEO) {
                Toast.makeText(context, context.getResources().getText(R.string.move_video_limit), Toast.LENGTH_SHORT).show();
                return;
            }

            Uri videoUri = FileProvider.getUriForFile(context,
                    "com.ralvabex.mybubblz.provider",
                    videoFile);
            fullPathAvatar.add(attachPopupWindow.mCurrentVideoPath);
            linkVideo = attachPopupWindow.mCurrentVideoPath;
            uriPhotos.add(videoUri);
            attachPopupWindow.getAttachPopupWindow().dismiss();
            attachFileList.setVisibility(View.VISIBLE);
            if(attachAdapter != null) {
                attachAdapter.setFullPath(fullPathAvatar);
                attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
            } else
                setAttachRecycler(uriPhotos, fullPathAvatar);
        }

        // Code 666 adds the chooser's link itself as an attachment. At send time it takes the
        // remote-link branch, gets the raw=1 query and is sent by link rather than encoded.
        if (resultCode == Activity.RESULT_OK && requestCode == 666) {
            DbxChooser.Result result = new DbxChooser.Result(data);
            Log.d(TAG, "Link to selected file: " + result.getLink());
            uriPhotos.add(result.getLink());
            fullPathAvatar.add(result.getLink().toString());
            attachPopupWindow.getAttachPopupWindow().dismiss();
            if(attachAdapter != null) {
                attachAdapter.setFullPath(fullPathAvatar);
                attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
            }
            else {
                attachFileList.setVisibility(View.VISIBLE);
                setAttachRecycler(uriPhotos, fullPathAvatar);
            }
        }

        // Code 444 carries a cropped image, which replaces the attachment at the grid's clicked
        // position in both uriPhotos and the adapter's path list. Any exception is only logged.
        if (resultCode == Activity.RESULT_OK && requestCode == 444) {
            try {
                final Uri resultUri = UCrop.getOutput(data);
                File photoFile = new File(resultUri.getPath());
                Uri photoUri = FileProvider.getUriForFile(context,
                        "com.ralvabex.mybubblz.provider",
                        photoFile);
                if (attachAdapter != null && photoUri != null){
                    uriPhotos.set(attachAdapter.getClickPosition(), photoUri);
                    attachAdapter.getFullPath().set(attachAdapter.getClickPosition(), photoFile.getAbsolutePath());
                }
                attachAdapter.notifyItemChanged(attachAdapter.getClickPosition());
            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    private void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs only while a message id is pending. The id is reset before the request is made, so a
     * repeated callback does not attach the video again. The object type tells the server which
     * kind of message the id refers to.
     */
    @Override
    public void loadedVideo(String s) {
        if (messageId != 0) {
            AttachVideoRequest request = new AttachVideoRequest();
            request.setClientMutationId(null);
            request.setObjectType("WheelChat::GroupMessage");
            request.setObjectId(messageId);
            request.setVideoLinks(s);
            messageId = 0;
            attachVideoToMessage(user.getAccessToken(), user.getClientId(), new Gson().toJson(request));
        }
    }
}
