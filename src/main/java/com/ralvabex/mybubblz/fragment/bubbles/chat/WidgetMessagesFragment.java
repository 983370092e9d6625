/*
 * Shows and sends the messages of one channel in a bubble's chat widget. onCreate reads the
 * signed-in user from the default SharedPreferences and reads the channel, bubble and list
 * position from the fragment arguments. onResume either loads the newest page through
 * getWidgetMessage or restores the scroll state saved in onPause, then binds a Pusher private
 * channel whose events are put at the front of the shared messages list. Typing is debounced to
 * fetch a link preview, and attachments picked through AttachPopupWindow collect in uriPhotos and
 * are shown by AttachFileAdapter. onClick builds a CreateChatMessageRequest that createMessage
 * posts; a successful send resets the composer, preview and attachment state.
 */
package com.ralvabex.mybubblz.fragment.bubbles.chat;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dropbox.chooser.android.DbxChooser;
import com.google.gson.Gson;
import com.ralvabex.mybubblz.Application;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.attach.AttachFileAdapter;
import com.ralvabex.mybubblz.adapters.recycler.messages.MessagesAdapter;
import com.ralvabex.mybubblz.interfaces.OnClickAttachListener;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Chat;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.LinkPreview;
import com.ralvabex.mybubblz.models.Message;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.WidgetChannel;
import com.ralvabex.mybubblz.models.bubble.chat.CreateChatMessageRequest;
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
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Handles clicks on the send, attach and emoji buttons and on the link-preview dismiss control.
 * The UploadVideoCallback hook is left empty; uploaded video links are read from the adapter when
 * the message is sent.
 */
public class WidgetMessagesFragment extends Fragment implements View.OnClickListener, AttachFileAdapter.UploadVideoCallback {

    private static final String TAG = WidgetMessagesFragment.class.getSimpleName();
    /**
     * Used as the page size in every history request. It is also the threshold for paging:
     * onLoadMore fetches more only once at least this many messages are held. With 12 messages
     * loaded, no further page is requested.
     */
    private static final int maxLoadSize = 20;
    private static final int MENU_BUBBLE_FROM_GALLERY = 3;
    private static final int MENU_BUBBLE_FROM_CAMERA = 4;

    private Context context;
    private View linkView;
    private RelativeLayout linkPreviewRelative,relativeMessages;
    private RecyclerView attachFileList, messagesRecyclerView;
    private EmojiEditText enterMessage;
    private ProgressBar progressBarGetMessages,sendingProgressBar;

    private AttachFileAdapter attachAdapter;
    private MessagesAdapter messagesAdapter;
    private LinkPreview linkPreview;
    private EmojiPopup emojiPopup;
    private String extension;
    private TextView noMessageTitle;

    private PusherAndroid pusher;

    /**
     * Attachments waiting for the next message: gallery photos and videos, camera captures and
     * Dropbox links. The gallery, camera, gallery-video and Dropbox entry points refuse to open
     * once it holds 10 items. It is cleared after a successful send.
     */
    private ArrayList<Uri> uriPhotos = new ArrayList<>();

    /**
     * Rebuilt on every send press. It holds base64-encoded local images and the raw URLs of linked
     * images, and becomes the request's picture list.
     */
    private ArrayList<String> base64Array = new ArrayList<>();

    /**
     * In this class it is only cleared after a successful send.
     */
    private ArrayList<Bitmap> attachBitmapArray = new ArrayList<>();

    private Bitmap attachBitmap = null;

    /**
     * Newest message first. The list is shown in a reverse layout, so index 0 sits at the bottom,
     * and both live events and sent messages are inserted there.
     */
    private ArrayList<Edge<Message>> messages = new ArrayList<>();

    private User user;

    private Bubbles bubble;

    private BubbleActivity bubbleActivity;

    private WidgetChannel channel;

    /**
     * Layout-manager scroll state, captured in onPause and applied again in onResume.
     */
    private Parcelable listState;

    /**
     * Cursor of the last edge of the most recently loaded page, used to fetch the next older page.
     * An empty string asks for the newest page, and a bottom swipe resets it to empty.
     */
    private String loadChannelCursor = "";

    private SwipyRefreshLayout refreshMessage;

    private ArrayList<String> links = new ArrayList<>();

    /**
     * Set by a bottom swipe so that the next non-empty page replaces the list instead of being
     * appended to it.
     */
    private boolean isSwipe = false;

    /**
     * Debounce timer for link detection while typing. It is replaced on every text change.
     */
    private Timer timer;

    private Subscription lastConversationSubscription,sendMessageSubscription,linkPreviewSubscription;

    private ImageView sendMessage, attachFileMessage, openEmoji;

    private AttachPopupWindow attachPopupWindow;

    private RestInterface client;

    /**
     * Passed through to MessagesAdapter unchanged.
     */
    private int updatePosition;

    private String avatarName;

    /**
     * Kept in memory rather than in the saved-instance Bundle. A non-null value tells onResume to
     * restore the scroll position instead of fetching history again.
     */
    private Bundle saveListState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity is later cast to Activity and BubbleActivity, so this fragment must be
        // attached to a BubbleActivity.
        context = getActivity();
        client = new RestClient().getApiService();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Every request later takes the access token and client id from this user.
        user = new Gson().fromJson(prefs.getString("user", null), User.class);

        // onCreateView, onResume and onClick use bubbleActivity, channel and bubble without null
        // checks. The fragment therefore needs "channel" and "bubble" arguments as JSON strings.
        if(getArguments() != null) {

            bubbleActivity = ((BubbleActivity) getActivity());

            channel = new Gson().fromJson(getArguments().getString("channel"), WidgetChannel.class);
            bubble = new Gson().fromJson(getArguments().getString("bubble"), Bubbles.class);
            updatePosition = getArguments().getInt("position");
        }

        // Application keeps one Pusher client; this fragment only subscribes to and unsubscribes
        // from channels on it.
        pusher = Application.getPusher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        refreshMessage = (SwipyRefreshLayout) view.findViewById(R.id.swipeRefreshMessage);

        linkView = view.findViewById(R.id.linkPreview);

        linkPreviewRelative = (RelativeLayout) view.findViewById(R.id.linkPreviewRelative);

        relativeMessages = (RelativeLayout) view.findViewById(R.id.relativeMessage);

        progressBarGetMessages = (ProgressBar) view.findViewById(R.id.progressBarGetMessages);

        messagesRecyclerView = (RecyclerView) view.findViewById(R.id.messagesRecyclerView);

        noMessageTitle = (TextView) view.findViewById(R.id.noMessageTitle);

        enterMessage = (EmojiEditText) view.findViewById(R.id.enterMessage);

        attachFileMessage = (ImageView) view.findViewById(R.id.attachFileMessage);

        sendMessage = (ImageView) view.findViewById(R.id.sendMessage);

        sendingProgressBar = (ProgressBar) view.findViewById(R.id.sendingProgressBar);

        openEmoji = (ImageView) view.findViewById(R.id.openEmoji);

        attachFileList = (RecyclerView) view.findViewById(R.id.attachFileList);

        // Only the bottom swipe direction is acted upon, in refreshListener.
        refreshMessage.setColorSchemeResources(R.color.materialGreen, R.color.materialBlue, R.color.materialRed, R.color.materialOrange);

        refreshMessage.setOnRefreshListener(refreshListener);

        enterMessage.addTextChangedListener(newMessageTextWatcher);

        sendMessage.setOnClickListener(this);

        attachFileMessage.setOnClickListener(this);

        openEmoji.setOnClickListener(this);

        // Creates messagesAdapter. onResume's first load and the Pusher listener notify this
        // adapter, so it has to exist before onResume runs.
        setChannelRecycler(messagesRecyclerView);

        // Needs relativeMessages and enterMessage, so it runs after all the views are found.
        setUpEmojiPopup();

        // The channel name is shown as the subtitle until onStop clears it.
        bubbleActivity.getSupportActionBar().setSubtitle(channel.getName());

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // A new Bundle on every pause. Its existence is what makes later resumes skip the history
        // request.
        saveListState = new Bundle();

        listState = messagesRecyclerView.getLayoutManager().onSaveInstanceState();

        saveListState.putParcelable("recycler_state", listState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume finds no saved state and loads the newest page with the empty cursor.
        // Every later resume only restores the list's scroll position.
        if (saveListState != null) {

            listState = saveListState.getParcelable("recycler_state");
            messagesRecyclerView.getLayoutManager().onRestoreInstanceState(listState);

        }

        else
            getWidgetMessage(user.getAccessToken(), user.getClientId(), loadChannelCursor, channel.getId());


        // Any failure while subscribing is only printed; the screen still works without live
        // updates.
        try {

            // The channel name comes from a format resource filled with the chat widget id. No
            // subscription is made when that id is 0 or less.
            if (pusher != null && bubble.getChatWidgetId() > 0) {

                // If no channel object exists yet, it subscribes and binds the listener to the
                // message-created event in one call. If the channel already exists and is
                // subscribed, it binds the listener to that event again. An existing channel that
                // is not subscribed is left alone.
                if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message_bubble), bubble.getChatWidgetId())) == null) {

                    pusher.subscribePrivate(
                            String.format(context.getString(R.string.channel_private_message_bubble), bubble.getChatWidgetId()),
                            privateChannelEventListener,
                            context.getString(R.string.channel_event_chat_message_created));

                }

                else if (pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message_bubble), bubble.getChatWidgetId())).isSubscribed()) {

                    pusher.getPrivateChannel(String.format(context.getString(R.string.channel_private_message_bubble), bubble.getChatWidgetId())).bind(context.getString(R.string.channel_event_chat_message_created), privateChannelEventListener);

                }

            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each pending Rx request is cancelled so that its callbacks no longer reach the views
        // once the fragment is gone.
        if(lastConversationSubscription != null && !lastConversationSubscription.isUnsubscribed()) {

            lastConversationSubscription.unsubscribe();
            lastConversationSubscription = null;

        }

        if(sendMessageSubscription != null && !sendMessageSubscription.isUnsubscribed()) {

            sendMessageSubscription.unsubscribe();
            sendMessageSubscription = null;

        }

        if(linkPreviewSubscription != null && !linkPreviewSubscription.isUnsubscribed()) {

            linkPreviewSubscription.unsubscribe();
            linkPreviewSubscription = null;

        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // The emoji popup is dismissed before the fragment leaves the screen.
        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        }

        // Uses the same channel name as onResume. Live messages therefore arrive only while the
        // fragment is between onResume and onStop.
        if (pusher != null)
            pusher.unsubscribe(String.format(context.getString(R.string.channel_private_message_bubble), bubble.getChatWidgetId()));

        // Clears the subtitle set in onCreateView.
        if (bubbleActivity != null)
            bubbleActivity.getSupportActionBar().setSubtitle(null);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.sendMessage:

                // The keyboard and emoji popup are closed before the request is built.
                Const.hideKeyboard((Activity) context);

                if(emojiPopup != null && emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }

                String messageText = enterMessage.getText().toString();

                CreateChatMessageRequest messageRequest = new CreateChatMessageRequest();

                messageRequest.setChannelId(channel.getId());

                messageRequest.setChatId(bubble.getChatWidgetId());

                // Preview fields are copied only while a fetched preview has not been dismissed
                // through disableLinkPreview.
                if(linkPreview != null) {

                    messageRequest.setLinkDescription(linkPreview.getDescription());
                    messageRequest.setLinkTitle(linkPreview.getTitle());
                    messageRequest.setLinkUrl(linkPreview.getUrl());
                    messageRequest.setPictureUrl(linkPreview.getPictureUrl());

                }

                // Nothing is sent when the text is empty and there are no attachments. An
                // attachment-only message is sent with empty text.
                if (!messageText.isEmpty() || uriPhotos.size() > 0) {

                    messageRequest.setText(messageText);

                    if (uriPhotos.size() > 0) {

                        try {

                            // Cleared first so that pressing send again after a failure does not
                            // duplicate pictures.
                            base64Array.clear();

                            for (Uri uri : uriPhotos) {

                                // Attachments are only read while an adapter exists. Items the
                                // adapter reports as video are skipped here, because their
                                // uploaded links are added from getUploadVideoLink further down.
                                if (attachAdapter != null) {

                                    if (!attachAdapter.checkMimeType(uri).contains("video")) {

                                        // Web URLs such as Dropbox links are not decoded. The part
                                        // before the first '?' gets "?raw=1" appended, and its
                                        // file extension picks the MIME type. A link whose path
                                        // ends in .mp4 goes to videoLinks; one ending in .jpg goes
                                        // into base64Array as that URL.
                                        if (Patterns.WEB_URL.matcher(uri.toString()).matches()) {

                                            Log.d(TAG, uri.getPath());

                                            String urlMime = "";

                                            String urlParts[] = uri.toString().split("\\?");
                                            String url = urlParts[0] + "?raw=1";

                                            //getting the type of file
                                            String extension = MimeTypeMap.getFileExtensionFromUrl(urlParts[0]);

                                            if (extension != null) {
                                                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                                if (mimeType != null) {
                                                    urlMime = mimeType;
                                                }
                                            }

                                            if (urlMime.contains("video")) {

                                                // Appends to an existing non-empty list; otherwise
                                                // it starts a new ArrayList. Arrays.asList alone is
                                                // fixed-size, and the later addAll needs a list that
                                                // can grow.
                                                if (messageRequest.getVideoLinks() != null && messageRequest.getVideoLinks().size() > 0)
                                                    messageRequest.getVideoLinks().add(url);

                                                else
                                                    messageRequest.setVideoLinks(new ArrayList<>(Arrays.asList(url)));

                                            }

                                            else
                                                base64Array.add(url);

                                        }


                                        else {

                                            // Local files are decoded to a Bitmap and encoded to
                                            // base64. The extension is the text after the last dot
                                            // of the last path segment: "IMG_1.jpg" gives "jpg",
                                            // and a segment with no dot is passed whole.
                                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                                            String path = uri.getLastPathSegment();

                                            base64Array.add(new ImageBase64(context, path.substring(path.lastIndexOf(".") + 1), bitmap).bitmapToBase64());

                                        }

                                        // The same list reference is set on each pass, so the
                                        // request ends up with every image collected.
                                        messageRequest.setPictureFile(base64Array);

                                    }

                                }

                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }

                    // Video links the adapter has already uploaded are merged into the request's
                    // video links. They extend the list when it already holds Dropbox video URLs,
                    // and become it otherwise.
                    if (attachAdapter != null && attachAdapter.getUploadVideoLink() != null && attachAdapter.getUploadVideoLink().size() > 0) {

                        if (messageRequest.getVideoLinks() != null && messageRequest.getVideoLinks().size() > 0) {
                            messageRequest.getVideoLinks().addAll(attachAdapter.getUploadVideoLink());
                        }

                        else {
                            messageRequest.setVideoLinks(attachAdapter.getUploadVideoLink());
                        }

                    }

                    // The button stays hidden until createMessage's success or error callback
                    // shows it again.
                    sendMessage.setVisibility(View.INVISIBLE);

                    sendingProgressBar.setVisibility(View.VISIBLE);

                    // The request is serialised with Gson and embedded in the createChatMessage
                    // body template.
                    createMessage(user.getAccessToken(), user.getClientId(), new Gson().toJson(messageRequest));
                }
                break;

            case R.id.attachFileMessage:

                // A new popup is made on each tap. The result handlers read the camera paths from,
                // and dismiss, this latest instance.
                attachPopupWindow = new AttachPopupWindow(context, relativeMessages, enterMessage);
                attachPopupWindow.setOnClickAttachListener(onClickAttachListener);
                attachPopupWindow.showPopup((Activity) context);
                break;

            case R.id.openEmoji:

                // The popup's shown and dismissed listeners swap the emoji button icon.
                emojiPopup.toggle();
                break;

            case R.id.disableLinkPreview:

                // Clearing the preview keeps its fields out of the next send.
                linkPreview = null;
                linkPreviewRelative.setVisibility(View.GONE);
                break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Holds only the paths returned by this result, not the earlier attachments.
        ArrayList<String> fullPaths = new ArrayList<>();

        // Request 100 returns the playback state of a message's link preview. A POSITION of -1
        // means no message, and any other POSITION indexes messages in adapter order.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {

            if (data.getIntExtra("POSITION", -1) == -1) {

                //Do nothing.

            }

            else {

                messages.get(data.getIntExtra("POSITION", 0)).getResponse().getLinkPreview().setPlay(data.getBooleanExtra("IS_PLAY", false));

                messages.get(data.getIntExtra("POSITION", 0)).getResponse().getLinkPreview().setSecond(data.getFloatExtra("SECOND",0));

                messagesAdapter.notifyItemChanged(data.getIntExtra("POSITION", 0));

                Log.d("YOUTUBE",String.valueOf(data.getFloatExtra("SECOND",0)));

            }

        }

        if (resultCode == Activity.RESULT_OK && requestCode == 111) {

            // Request 111 is the gallery photo pick started from onGalleryClick. Each returned
            // path is turned into a content Uri through the app's FileProvider.
            ArrayList<String> photos = (ArrayList) data.getSerializableExtra("PHOTOS");

            fullPaths.addAll(photos);

            if (photos != null && photos.size() > 0) {

                for (String path : photos) {

                    File photoFile = new File(path);

                    Uri photoURI = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", photoFile);

                    uriPhotos.add(photoURI);

                }

                attachPopupWindow.getAttachPopupWindow().dismiss();

                if (attachAdapter == null) {

                    attachFileList.setVisibility(View.VISIBLE);

                    setAttachRecycler(uriPhotos, fullPaths);
                }

                else {

                    attachAdapter.setFullPath(fullPaths);

                    // New rows start at the old size. With 3 attachments held and 2 picked, the
                    // size is 5, so the range inserted starts at 3 with a count of 2.
                    attachAdapter.notifyItemRangeInserted(uriPhotos.size() - photos.size(), photos.size());

                }

            }

        }

        if (resultCode == Activity.RESULT_OK && requestCode == 222) {

            try {

                // Request 222 is the gallery video pick, read back as a single path.
                String videoFile = (String) data.getSerializableExtra("VIDEOS");

                fullPaths.add(videoFile);

                uriPhotos.add(FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", new File(videoFile)));

                attachPopupWindow.getAttachPopupWindow().dismiss();

                attachFileList.setVisibility(View.VISIBLE);

                if (attachAdapter != null) {

                    attachAdapter.setFullPath(fullPaths);

                    // Only one item is added, so the new row is the last index.
                    attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);

                }

                else {

                    setAttachRecycler(uriPhotos, fullPaths);

                }

            }

            catch (Exception e) {
                e.printStackTrace();
            }

        }

        //Capture Image
        if (resultCode == Activity.RESULT_OK && requestCode == 333) {

            // Request 333 is a camera photo. Its file path is kept by the attach popup that
            // launched the camera.
            File photoFile = new File(attachPopupWindow.mCurrentPhotoPath);

            Uri photoURI = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", photoFile);

            fullPaths.add(attachPopupWindow.mCurrentPhotoPath);

            uriPhotos.add(photoURI);

            attachPopupWindow.getAttachPopupWindow().dismiss();

            attachFileList.setVisibility(View.VISIBLE);

            if (attachAdapter != null) {

                attachAdapter.setFullPath(fullPaths);

                attachAdapter.notifyItemRangeInserted(uriPhotos.size()-1,1);
            }

            else
                setAttachRecycler(uriPhotos, fullPaths);


        }

        //Capture Video
        if (resultCode == Activity.RESULT_OK && requestCode == 555) {

            // Request 555 is a camera video, whose path is likewise kept by the attach popup.
            File video = new File(attachPopupWindow.mCurrentVideoPath);

            Uri videoUri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", video);

            fullPaths.add(attachPopupWindow.mCurrentVideoPath);

            uriPhotos.add(videoUri);

            attachPopupWindow.getAttachPopupWindow().dismiss();

            attachFileList.setVisibility(View.VISIBLE);

            if (attachAdapter != null) {

                attachAdapter.setFullPath(fullPaths);

                attachAdapter.notifyItemRangeInserted(uriPhotos.size()-1,1);
            }

            else
                setAttachRecycler(uriPhotos, fullPaths);

        }

        if (resultCode == Activity.RESULT_OK && requestCode == 666) {

            // Request 666 is the Dropbox chooser. Its link is stored as a web Uri, which onClick
            // later recognises with Patterns.WEB_URL.
            DbxChooser.Result result = new DbxChooser.Result(data);

            Log.d(TAG, "Link to selected file: " + result.getLink());

            uriPhotos.add(result.getLink());

            fullPaths.add(result.getLink().toString());

            attachPopupWindow.getAttachPopupWindow().dismiss();

            if (attachAdapter != null) {

                attachAdapter.setFullPath(fullPaths);

                attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
            }

            else {

                attachFileList.setVisibility(View.VISIBLE);
                setAttachRecycler(uriPhotos, fullPaths);

            }


        }

        if (resultCode == Activity.RESULT_OK && requestCode == 444) {

            try {

                // Request 444 is a UCrop result. The cropped file replaces the attachment at the
                // adapter's clicked position, both in uriPhotos and in the adapter's full paths.
                File photoFile = new File(UCrop.getOutput(data).getPath());

                Uri photoURI = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", photoFile);

                if (attachAdapter != null && photoURI != null) {

                    uriPhotos.set(attachAdapter.getClickPosition(), photoURI);
                    attachAdapter.getFullPath().set(attachAdapter.getClickPosition(), photoFile.getAbsolutePath());
                }

                attachAdapter.notifyItemChanged(attachAdapter.getClickPosition());

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Builds a four-column grid. uriPhotos is handed to the adapter, and later handlers add to
     * uriPhotos and then only notify the adapter.
     */
    private void setAttachRecycler(ArrayList<Uri> photos, ArrayList<String> fullPath) {

        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        attachFileList.setHasFixedSize(false);
        attachFileList.setNestedScrollingEnabled(false);
        attachFileList.setLayoutManager(layoutManager);
        attachAdapter = new AttachFileAdapter(context, this,attachFileList, photos);
        attachAdapter.setFullPath(fullPath);
        attachFileList.setAdapter(attachAdapter);


    }

    /**
     * Uses a reverse linear layout, so index 0 of messages, the newest, is drawn at the bottom,
     * and older pages appended at the end appear above it.
     */
    private void setChannelRecycler(RecyclerView channelRecyclerView) {

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity());
        layoutManager.setReverseLayout(true);
        channelRecyclerView.setHasFixedSize(true);
        channelRecyclerView.setLayoutManager(layoutManager);
        messagesAdapter = new MessagesAdapter(this, getActivity(),messages,messagesRecyclerView,updatePosition,bubble,relativeMessages);
        messagesAdapter.setOnLoadMoreListener(messageListener);
        channelRecyclerView.setAdapter(messagesAdapter);

    }

    private OnLoadMoreListener messageListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {

            // A first page shorter than maxLoadSize means there is nothing older, so no request is
            // made. Example: 20 or more messages held triggers a fetch from loadChannelCursor.
            if (messages.size() >= maxLoadSize) {

                Log.e(TAG, "Load More");

                getWidgetMessage(user.getAccessToken(), user.getClientId(), loadChannelCursor, channel.getId());

            }

        }

    };

    private SwipyRefreshLayout.OnRefreshListener refreshListener = new SwipyRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh(SwipyRefreshLayoutDirection direction) {

            // With the reverse layout the bottom is the newest end. A swipe there reloads from the
            // newest page and marks the next result to replace the list.
            if (direction == SwipyRefreshLayoutDirection.BOTTOM) {

                loadChannelCursor = "";

                isSwipe = true;

                getWidgetMessage(user.getAccessToken(), user.getClientId(), loadChannelCursor, channel.getId());
            }

        }

    };

    private OnClickAttachListener onClickAttachListener = new OnClickAttachListener() {

        @Override
        public void onGalleryClick(View v) {

            // Ten attachments is the limit. At the limit the popup closes and a Snackbar explains
            // why.
            if (uriPhotos.size() >= 10) {

                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(relativeMessages,context.getString(R.string.dashboard_error_many_photo),Snackbar.LENGTH_LONG).show();

            }

            else {

                // The picker allows only the remaining slots: with 7 attachments held, 3 more can
                // be picked. Videos are filtered out of this picker.
                GalleryConfig galleryConfig = new GalleryConfig.Build()
                        .limitPickPhoto(10 - (uriPhotos != null ? uriPhotos.size() : 0))
                        .singlePhoto(false)
                        .hintOfPick(context.getString(R.string.dashboard_error_many_photo))
                        .isVideo(false)
                        .filterMimeTypes(new String[]{"video/*"})
                        .build();

                GalleryActivity.openActivity(WidgetMessagesFragment.this, getActivity(), 111, galleryConfig);

            }

        }

        @Override
        public void onCameraClick(View v) {

            if (uriPhotos.size() >= 10) {

                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(relativeMessages,context.getString(R.string.dashboard_error_many_photo),Snackbar.LENGTH_LONG).show();

            }

            else {

                attachPopupWindow.startCamera(WidgetMessagesFragment.this, null);

            }

        }

        @Override
        public void onVideoClick(View v) {

            if (uriPhotos.size() >= 10) {

                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(relativeMessages,context.getString(R.string.dashboard_error_many_photo),Snackbar.LENGTH_LONG).show();

            }

            else {

                // The video picker uses a fixed limit of 10, and images are filtered out. Its
                // result handler reads one path.
                GalleryConfig galleryConfig = new GalleryConfig.Build()
                        .limitPickPhoto(10)
                        .singlePhoto(false)
                        .hintOfPick(context.getString(R.string.dashboard_error_many_photo))
                        .isVideo(true)
                        .filterMimeTypes(new String[]{"image/*"})
                        .build();
                GalleryActivity.openActivity(WidgetMessagesFragment.this, getActivity(), 222, galleryConfig);

            }

        }

        @Override
        public void onVideoCameraClick(View v) {

            // Unlike the other entry points, this one checks no attachment count.
            attachPopupWindow.startVideoCamera(WidgetMessagesFragment.this, null);

        }

        @Override
        public void onDropboxClick(View v) {

            if (uriPhotos.size() >= 10) {

                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(relativeMessages,context.getString(R.string.dashboard_error_many_photo),Snackbar.LENGTH_LONG).show();

            }

            else {

                attachPopupWindow.startDropBoxDialog(null, WidgetMessagesFragment.this);

            }

        }

    };

    /**
     * Fetches one page of a channel's history. The body template is filled with maxLoadSize, the
     * cursor and the channel id, in that order. The page is appended to messages, or replaces them
     * after a bottom swipe.
     */
    private void getWidgetMessage(final String token, final String clientId, final String cursor, final int channelID) {

        final String bodyText = String.format(getString(R.string.widgetChatMessages), maxLoadSize, cursor, channelID);

        System.out.println(bodyText);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyText);

        lastConversationSubscription = client.widgetMessageHistory(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(messageReponse -> {

                    System.out.println(messageReponse.message() + "\n" + messageReponse.raw() + "\n" + messageReponse.headers() + "\n");

                    System.out.println(new Gson().toJson(messageReponse.body()));

                    // The refresh spinner and the loading bar are hidden on every response,
                    // successful or not.
                    refreshMessage.setRefreshing(false);

                    progressBarGetMessages.setVisibility(View.GONE);

                    // Success needs an HTTP success, a body and no errors field. An error list in
                    // the body shows its first message instead.
                    if (messageReponse.isSuccessful() && messageReponse.body() != null && messageReponse.body().getErrors() == null) {

                        Chat.HistoryResponse messageList = messageReponse.body().getData().getChat().getHistory();

                        // An empty page changes neither the list nor the cursor. isSwipe then
                        // stays set until a non-empty page arrives.
                        if(messageList.getEdges().size() > 0) {

                            if(isSwipe) {
                                isSwipe = false;
                                messages.clear();
                                messagesAdapter.setNewNestedListener();
                            }

                            // When the activity counts unread chat messages, loading history marks
                            // the bubble as read through its permalink.
                            if(((BubbleActivity) context).unreadChat > 0) {
                                ((BubbleActivity) context).unreadBubble(token, clientId, bubble.getPermalink());
                            }

                            // The next page continues after the last edge received. For a page
                            // with edges c1 to c20, the cursor becomes c20.
                            loadChannelCursor = messageList.getEdges().get(messageList.getEdges().size()-1).getCursor();
                            // Older messages go to the end of the list, which the reverse layout
                            // shows at the top.
                            messages.addAll(messageList.getEdges());
                            messagesAdapter.notifyDataSetChanged();

                        }

                    } else if (messageReponse.body() != null && messageReponse.body().getErrors() != null && messageReponse.body().getErrors().size() > 0) {
                        System.out.println(messageReponse.body().getErrors().get(0).getMessage());
                        Snackbar.make(relativeMessages,messageReponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }

                }, error -> {

                    // Any failure also shows the "no messages" title. A Snackbar is only added for
                    // connection errors and timeouts.
                    refreshMessage.setRefreshing(false);

                    progressBarGetMessages.setVisibility(View.GONE);

                    noMessageTitle.setVisibility(View.VISIBLE);

                    if ((error instanceof ConnectException) || (error instanceof SocketTimeoutException)) {

                        Snackbar.make(relativeMessages, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();

                    }

                    error.printStackTrace();
                });

    }

    /**
     * Posts the serialised request inside the createChatMessage template. The send button is
     * restored whatever the outcome.
     */
    private void createMessage(final String token, final String clientId, final String bodyString) {

        final String bodyText = String.format(context.getString(R.string.createChatMessage), bodyString);

        Log.d(TAG,bodyText);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyText);

        sendMessageSubscription = client.createChatMessage(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(messageReponse -> {

                    System.out.println(messageReponse.message() + "\n" + messageReponse.raw() + "\n" + messageReponse.headers() + "\n");

                    Log.d(TAG,new Gson().toJson(messageReponse.body()));

                    // On success, the server's copy of the message goes to index 0 and the
                    // composer is reset. attachAdapter is dropped so that the next attachment
                    // builds a fresh adapter through setAttachRecycler.
                    if (messageReponse.isSuccessful() && messageReponse.body() != null && messageReponse.body().getErrors() == null) {

                        Edge<Message> newMessage = new Edge<>();

                        newMessage.setResponse(messageReponse.body().getData().getCreateChatMessage().getMessages());

                        enterMessage.setText("");

                        messages.add(0, newMessage);

                        messagesAdapter.notifyDataSetChanged();

                        attachBitmapArray.clear();

                        base64Array.clear();

                        uriPhotos.clear();

                        attachAdapter = null;

                        attachFileList.setVisibility(View.GONE);

                        linkView.setVisibility(View.GONE);

                        linkPreview = null;

                    } else if (messageReponse.body() != null && messageReponse.body().getErrors() != null && messageReponse.body().getErrors().size() > 0) {
                        System.out.println(messageReponse.body().getErrors().get(0).getMessage());
                        Snackbar.make(relativeMessages,messageReponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }

                    // Runs after both a successful and an error-body response.
                    sendMessage.setVisibility(View.VISIBLE);

                    sendingProgressBar.setVisibility(View.GONE);

                }, error -> {

                    // A failed request restores the button. The text and attachments are kept, so
                    // the user can send again.
                    sendMessage.setVisibility(View.VISIBLE);

                    sendingProgressBar.setVisibility(View.GONE);

                    error.printStackTrace();

                    if ((error instanceof ConnectException) || (error instanceof SocketTimeoutException)) {

                        Snackbar.make(relativeMessages, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();

                    }

                });

    }

    private TextWatcher newMessageTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(final CharSequence text, int start, int before, int count) {
            // Cancelling the previous timer means only the last edit within 500 ms triggers a
            // preview lookup.
            if(timer != null) {
                timer.cancel();
            }

            timer = new Timer();
            // The task runs on the Timer's own thread. getLinkPreview subscribes from there and
            // observes its result on the main thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    Const c = new Const();

                    // Only the last URL found is previewed. For text containing two links, the
                    // preview is requested for the second one.
                    links = c.getUrls(text.toString());

                    if(links.size() > 0) {

                        getLinkPreview(user.getAccessToken(),user.getClientId(),links.get(links.size()-1));

                    }
                }
            }, 500);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Fetches preview data for one URL and stores it in linkPreview, which the next send copies
     * into its request. Error bodies are only printed, and network failures show a Snackbar.
     */
    private void getLinkPreview(final String token, final String clientId, final String url) {

        final String bodyText = String.format(getString(R.string.linkPreviewData), url);

        Log.d(TAG,bodyText);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), bodyText);

        linkPreviewSubscription = client.linkPreviewData(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(messageReponse -> {

                    System.out.println(messageReponse.message() + "\n" + messageReponse.raw() + "\n" + messageReponse.headers() + "\n");

                    if (messageReponse.isSuccessful() && messageReponse.body() != null && messageReponse.body().getErrors() == null) {

                        // Replaces any earlier preview, so the most recently typed link wins.
                        linkPreview = messageReponse.body().getData().getLinkPreview();

                    } else if (messageReponse.body() != null && messageReponse.body().getErrors() != null && messageReponse.body().getErrors().size() > 0) {
                        System.out.println(messageReponse.body().getErrors().get(0).getMessage());
                    }

                }, error -> {

                    error.printStackTrace();

                    if ((error instanceof ConnectException) || (error instanceof SocketTimeoutException)) {

                        Snackbar.make(relativeMessages, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();

                    }

                });
    }

    private void setUpEmojiPopup() {

        // Attaches the emoji keyboard to enterMessage inside relativeMessages. The button shows a
        // keyboard icon while the popup is open and an emoji icon once it closes.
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

    /**
     * Receives live message-created events for the chat widget. Subscription and authentication
     * results are only logged or ignored.
     */
    private PrivateChannelEventListener privateChannelEventListener = new PrivateChannelEventListener() {

        @Override
        public void onAuthenticationFailure(String s, Exception e) {

        }

        @Override
        public void onSubscriptionSucceeded(String s) {
            Log.d(TAG,"subscription succeeded");
        }

        @Override
        public void onEvent(String channel, String event, String data) {

            // The event payload is parsed as JSON into PusherNewMessage.
            PusherNewMessage pusherMessage = new Gson().fromJson(data, PusherNewMessage.class);

            // Messages by the signed-in user are skipped, because createMessage already inserts
            // the user's own message from the server response.
            if (!pusherMessage.getMessage().getAuthor().getUsername().equals(user.getUsername())) {

                Log.d(TAG,channel);
                Log.d(TAG,event);
                Log.d(TAG,data);
                Edge<Message> message = new Edge<>();
                message.setResponse(pusherMessage.getMessage());

                // The subscription is keyed on the chat widget id, so each event is checked
                // against this fragment's channel id before it is shown.
                if (WidgetMessagesFragment.this.channel.getId() == pusherMessage.getMessage().getChannelId()) {

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Runs through runOnUiThread because it changes messages and the
                            // adapter. Index 0 places the live message at the bottom.
                            messages.add(0, message);

                            messagesAdapter.notifyDataSetChanged();

                        }
                    });


                }
            }

        }

    };

    /**
     * Left empty; uploaded video links are collected from attachAdapter.getUploadVideoLink when
     * the message is sent.
     */
    @Override
    public void loadedVideo(String linkUrl) {

    }
}
