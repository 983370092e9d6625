/*
 * Shows the info screen of a group channel as a fixed list of rows and lets the user replace the
 * channel's avatar. onCreate reads the signed-in user from the default shared preferences and the
 * channel from the "channel" argument, both as Gson JSON. onCreateView builds the list through
 * MessageGroupInfoAdapter using the row keys in index. The channel icon's context menu offers
 * camera or gallery, and either result goes through onActivityResult into a uCrop crop step. The
 * cropped image is then Base64-encoded and sent to the server, and a successful reply replaces
 * channel and pushes it to the other open fragments and to the adapter's header row. onDestroy
 * cancels a pending request and clears the adapter's tasks.
 */
package com.ralvabex.mybubblz.fragment.messages;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.messages.MessageGroupInfoAdapter;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.attach.AttachPopupWindow;
import com.ralvabex.mybubblz.utils.imagepicker.ImageBase64;
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MessageGroupInfoFragment extends Fragment {

    /**
     * Row keys handed to the adapter; their order in index decides the row order on screen.
     */
    public static final String ITEM_INFO_HEADER = "HEADER";
    public static final String ITEM_INFO_ITEM_GREY = "ITEM_GREY";
    public static final String ITEM_INFO_ITEM_MUTE = "ITEM_MUTE";
    public static final String ITEM_INFO_ITEM_GROP_SEPARATOR = "GROUP_SEPARATOR";
    public static final String ITEM_INFO_ITEM_MEMBERS = "ITEM_MEMBERS";
    public static final String ITEM_INFO_ITEM_DELETE = "ITEM_DELETE";
    private static final String TAG = MessageGroupInfoFragment.class.getSimpleName();
    /**
     * Context menu item ids, matched in onContextItemSelected; camera is added first, so it is
     * listed above gallery.
     */
    private static final int MENU_FROM_GALLERY = 1;
    private static final int MENU_FROM_CAMERA = 2;
    private Context context;
    private User user;
    private Channel channel;
    private RecyclerView messageInfoRecyclerView;
    private LinearLayout mainMessageInfoLayout;
    private RestInterface client;
    private MessageGroupInfoAdapter messageInfoAdapter;
    private AttachPopupWindow attachPopupWindow;
    private Bitmap avatarBitmap = null;
    private String updateAvatar;
    private String avatarName;
    private Subscription changeAvatartSubscription;
    /**
     * Row layout of the list; the header must stay at position 0 because changeAvatarChannel
     * refreshes only position 0 after a new avatar arrives.
     */
    private ArrayList<String> index = new ArrayList<>(Arrays.asList(ITEM_INFO_HEADER, ITEM_INFO_ITEM_GREY, ITEM_INFO_ITEM_MUTE,
            ITEM_INFO_ITEM_GROP_SEPARATOR, ITEM_INFO_ITEM_MEMBERS, ITEM_INFO_ITEM_DELETE));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting Activity, later cast to Activity for starting the gallery and camera and for
        // looking up sibling fragments.
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored user supplies the access token and client id sent with the avatar change
        // request.
        String json = sharedPref.getString("user", null);
        Gson gson = new Gson();
        user = gson.fromJson(json, User.class);
        // Without arguments channel stays null, and the adapter is built with that null channel.
        if (getArguments() != null) {
            String channelJson = getArguments().getString("channel");
            channel = new Gson().fromJson(channelJson, Channel.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_info, container, false);
        mainMessageInfoLayout = (LinearLayout) view.findViewById(R.id.mainMessageInfoLayout);
        messageInfoRecyclerView = (RecyclerView) view.findViewById(R.id.messageInfoRecyclerView);
        setConversationInfo();
        return view;
    }

    private void setConversationInfo() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // The rows never resize the RecyclerView itself, so layout passes can skip measuring it
        // again.
        messageInfoRecyclerView.setHasFixedSize(true);
        messageInfoRecyclerView.setLayoutManager(layoutManager);
        // The fragment itself is passed in along with the root layout, which is also the anchor
        // for this class's Snackbars.
        messageInfoAdapter = new MessageGroupInfoAdapter(context, index, channel, mainMessageInfoLayout, this);
        messageInfoRecyclerView.setAdapter(messageInfoAdapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the channel icon gets entries; any other view gets an empty menu.
        if (v.getId() == R.id.channelIcon) {
            menu.setHeaderTitle(R.string.register_avatar_source);
            menu.add(Menu.NONE, MENU_FROM_CAMERA, Menu.NONE, getActivity().getString(R.string.register_from_camera));
            menu.add(Menu.NONE, MENU_FROM_GALLERY, Menu.NONE, getActivity().getString(R.string.register_from_gallery));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FROM_GALLERY:
                // Limits the picker to one still photo, filtering out video MIME types.
                GalleryConfig galleryConfig = new GalleryConfig.Build()
                        .singlePhoto(true).isVideo(false).filterMimeTypes(new String[]{"video/*"})
                        .build();
                // Request code 111 routes the picked photo to the gallery branch of
                // onActivityResult.
                GalleryActivity.openActivity(this,
                        (Activity) context, 111, galleryConfig);
                break;
            case MENU_FROM_CAMERA:
                // A new popup is made on each camera choice; the 333 branch reads its
                // mCurrentPhotoPath, so the result must come back to this same instance.
                attachPopupWindow = new AttachPopupWindow(context);
                attachPopupWindow.startCamera(this, (Activity) context);
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void changeAvatarChannel(int channelId, String avatar, String accessToken, String clientId) {
        // Fills a string-resource format with the channel id and the Base64 avatar to build the
        // JSON body.
        String requestText = String.format(context.getString(R.string.updateWheelChatGroupChatAvatar), channelId, avatar);
        Log.d(TAG, requestText);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestText);
        // Kept so onDestroy can cancel it; the call runs on the io scheduler while the callback
        // runs on the main thread because it touches views.
        changeAvatartSubscription = client
                .changeChannelAvatar(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    // Success needs all three: an HTTP success code, a body, and no errors list in
                    // that body.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getUpdateWheelChatGroupChatAvatar().getChannel() != null) {
                            channel = response.body().getData().getUpdateWheelChatGroupChatAvatar().getChannel();
                            // Both sibling fragments are looked up by tag and may be absent, so
                            // each update below is guarded by a null check.
                            GroupMessagesFragment groupMessagesFragment = (GroupMessagesFragment)
                                    ((Activity) context).getFragmentManager().
                                            findFragmentByTag("GroupMessageHistoryID");
                            ChannelListFragment channelListFragment =
                                    (ChannelListFragment) ((Activity) context).getFragmentManager().
                                            findFragmentByTag("MessageID");
                            if (groupMessagesFragment != null)
                                groupMessagesFragment.setChannel(channel);
                            if (channelListFragment != null)
                                channelListFragment.updateGroupAvatar(channel);
                            if (messageInfoAdapter != null) {
                                messageInfoAdapter.setChannel(channel);
                                // Only the header row is rebound, since it is the row showing the
                                // avatar.
                                messageInfoAdapter.notifyItemChanged(0);
                            }
                        } else {
                            // A successful reply that carries no channel shows this generic error
                            // string instead.
                            Snackbar.make(mainMessageInfoLayout, context.getString(R.string.mute_channel_error), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainMessageInfoLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    // Only connection and timeout failures reach the user; every other throwable
                    // is just printed.
                    if (throwable instanceof ConnectException ||
                            throwable instanceof SocketTimeoutException) {
                        Snackbar.make(mainMessageInfoLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 111) {
                try {
                    // With single-photo mode the gallery returns a list of paths under "PHOTOS",
                    // and only the first is used.
                    ArrayList<String> photos = (ArrayList<String>) data.getSerializableExtra("PHOTOS");
                    File file = new File(photos.get(0));
                    // The authority must match the app's declared FileProvider; getUriForFile
                    // throws if the file lies outside its configured paths, which the catch below
                    // swallows.
                    Uri newPath = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);
                    startCropActivity(newPath, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 333) {
                try {
                    File file = new File(attachPopupWindow.mCurrentPhotoPath);
                    Uri newPath = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);
                    startCropActivity(newPath, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 444) {
                try {
                    File file = new File(UCrop.getOutput(data).getPath());
                    final Uri newPath = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);
                    avatarBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), newPath);
                    String avatarName = newPath.getLastPathSegment();
                    // Takes the text after the last dot as the image type; for example
                    // "avatar.png" gives "png", and a name with no dot yields the whole name since
                    // lastIndexOf returns -1.
                    String avatarNameTicket = avatarName.substring(avatarName.lastIndexOf(".") + 1);
                    updateAvatar = new ImageBase64(context, avatarNameTicket, avatarBitmap).bitmapToBase64();
                    // The bitmap reference is dropped once encoded; only the Base64 string is
                    // kept.
                    avatarBitmap = null;
                    // Any exception along this chain is printed and swallowed, so a failed step
                    // sends no request.
                    changeAvatarChannel(channel.getId(), updateAvatar, user.getAccessToken(), user.getClientId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startCropActivity(Uri uri, Fragment fragment) {
        Log.d(TAG, uri.toString() + "\n" + uri.getPath());
        // Names have one-second resolution, so two crops within the same second write the same
        // cache file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "MyBubblz" + timeStamp + ".png";
        UCrop advancedConfig;
        try {
            // The crop result is written to the app's cache directory, where the 444 branch picks
            // it up.
            UCrop firstConfig = UCrop.of(uri, Uri.fromFile(new File(context.getCacheDir(), imageFileName)));
            advancedConfig = advancedConfig(firstConfig);
            // The crop screen reports back to the given fragment with request code 444.
            advancedConfig.start(context, fragment, 444);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private UCrop advancedConfig(UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();
        // PNG matches the ".png" name given to the output file; free-style crop lets the user
        // change the crop frame's aspect ratio.
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setFreeStyleCropEnabled(true);
        options.setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
        options.setActiveWidgetColor(ContextCompat.getColor(context, R.color.colorPrimary));
        return uCrop.withOptions(options);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an in-flight request so its callback cannot touch the views of a destroyed
        // fragment.
        if (changeAvatartSubscription != null && !changeAvatartSubscription.isUnsubscribed()) {
            changeAvatartSubscription.unsubscribe();
        }
        if (messageInfoAdapter != null)
            messageInfoAdapter.clearTask();
    }
}
