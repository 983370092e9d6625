/*
 * Lets the user write a new note or edit an existing one, attach photos, videos, camera shots and
 * Dropbox files, tag friends with "@", and send the result to the server. An incoming "note" extra
 * switches the screen into edit mode; otherwise the complete action builds a create request. When
 * the text holds links, a link preview is fetched for the last one before the note is sent. Text
 * edits drive two things through one TextWatcher: whether the complete action is enabled, and a
 * delayed friend search that fills a popup below the editor. Attachment pickers return through
 * onActivityResult, which grows uriPhotos and the grid adapter in step, and every outcome ends by
 * finishing with a result Intent for the caller.
 */
package com.ralvabex.mybubblz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dropbox.chooser.android.DbxChooser;
import com.google.gson.Gson;
import com.ralvabex.mybubblz.adapters.recycler.attach.AttachFileAdapter;
import com.ralvabex.mybubblz.adapters.recycler.friends.FriendsAdapterSimple;
import com.ralvabex.mybubblz.interfaces.OnClickAttachListener;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.LinkPreview;
import com.ralvabex.mybubblz.models.Note;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.feed.CreateNoteRequest;
import com.ralvabex.mybubblz.models.feed.UpdateNoteRequest;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Const;
import com.ralvabex.mybubblz.utils.attach.AttachPopupWindow;
import com.ralvabex.mybubblz.utils.imagepicker.ImageBase64;
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.yalantis.ucrop.UCrop;

import java.io.File;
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
 * Acts as the click handler for the emoji button and the link preview close button, and as the
 * upload-video callback target for AttachFileAdapter.
 */
public class NewNoteActivity extends AppCompatActivity implements View.OnClickListener, AttachFileAdapter.UploadVideoCallback {
    
    private static final String TAG = NewNoteActivity.class.getSimpleName();
    /**
     * Page size for the friend search. It is written into the search request, and load-more only
     * asks for another page once at least this many friends are listed.
     */
    private static final int maxLoadSize = 20;
    private RestInterface client;
    private Timer timer, timerUser;
    private User user;
    /**
     * Reused on each submit: getEnterData clears it first, then fills it with encoded images and
     * plain link strings for pictureFiles.
     */
    private ArrayList<String> base64Array;
    private EmojiPopup emojiPopup;
    private ImageView openEmoji;
    private Subscription createPostSubscription, linkPreviewSubscription, findFriendSubscription, clickItemSubscription, updateNoteSubscription;
    private RelativeLayout linkPreviewRelative;
    /**
     * Preview for the last link in the text. It is set only by a successful preview response and
     * is cleared when the user closes the preview.
     */
    private LinkPreview linkPreview;
    /**
     * True only when the caller sent a note and the "isUpdate" extra; decides whether the complete
     * action updates or creates.
     */
    private boolean isUpdate = false;
    /**
     * Mirror of the editor text, kept current by newPostEnterListener; submit code reads this
     * rather than the view.
     */
    private String newPostText;
    private String friendKeyword;

    private AttachPopupWindow attachPopupWindow;
    private EmojiEditText newPost;
    private RelativeLayout mainNewPostRelativeLayout;
    private CoordinatorLayout newPostMainLayout;
    private ProgressBar progressBarCreateNewPost;
    /**
     * Paths of attached GIFs. getEnterData encodes these separately and skips GIFs in the main
     * attachment loop.
     */
    private ArrayList<String> uriGifs;
    private ArrayList<Bitmap> attachBitmap;
    /**
     * All attachments in display order: local photos and videos as FileProvider Uris, plus Dropbox
     * links as web Uris. Its size is what the 10 item limit checks.
     */
    private ArrayList<Uri> uriPhotos;
    private AttachFileAdapter attachAdapter;
    private RecyclerView attachFileRecyclerView;
    /**
     * Note being edited, parsed from the launching Intent; null means a new note is being created.
     */
    private Note note;
    private ArrayList<String> links;
    /**
     * Created in onCreateOptionsMenu, so it is null before the menu exists; the text watcher
     * checks for that.
     */
    private MenuItem completeItem;

    private PopupWindow tagPopupWindow;
    /**
     * Cursor of the last friend edge received, used to request the next page; reset to empty for
     * each new search term.
     */
    private String loadAfterCursorFriend;
    /**
     * Backing list shared with tagFriendsAdapter, so appending here and notifying the adapter
     * updates the popup.
     */
    private ArrayList<Edge<User>> friendsList;
    private FriendsAdapterSimple tagFriendsAdapter;
    /**
     * List position of the edited note, taken from the launching Intent and returned with update
     * results so the caller can find the item.
     */
    private int position;

    /**
     * Largest accepted video size in bytes, compared with File.length(): a 300,000,001 byte file
     * is rejected with a toast before anything is attached.
     */
    private static final int MAX_SIZE_VIDEO = 300000000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);
        loadAfterCursorFriend = "";
        base64Array = new ArrayList<>();
        friendsList = new ArrayList<>();
        newPostText = "";
        friendKeyword = "";
        attachBitmap = new ArrayList<>();
        uriPhotos = new ArrayList<>();
        uriGifs = new ArrayList<>();
        
        // A non-null "note" extra parsed by Gson puts the screen in edit mode and prefills the
        // text; a missing extra leaves note null.
        if (getIntent() != null) {
            Gson gson = new Gson();
            note = gson.fromJson(getIntent().getStringExtra("note"), Note.class);
            if (note != null) {
                isUpdate = getIntent().getBooleanExtra("isUpdate", false);
                position = getIntent().getIntExtra("position", 0);
                newPostText = note.getText();
            } 
        }

        client = new RestClient().getApiService();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        // Signed-in user stored as JSON under "user"; its access token and client id go with every
        // request this screen makes.
        user = gson.fromJson(preferences.getString("user", null), User.class);

        newPost = (EmojiEditText) findViewById(R.id.newPost);
        mainNewPostRelativeLayout = (RelativeLayout) findViewById(R.id.mainNewPostRelativeLayout);
        linkPreviewRelative = (RelativeLayout) findViewById(R.id.linkPreviewRelative);
        attachFileRecyclerView = (RecyclerView) findViewById(R.id.attachFileList);
        newPostMainLayout = (CoordinatorLayout) findViewById(R.id.newPostMainLayout);
        progressBarCreateNewPost = (ProgressBar) findViewById(R.id.progressBarCreateNewPost);
        openEmoji = (ImageView) findViewById(R.id.openEmoji);
        openEmoji.setOnClickListener(this);
        newPost.addTextChangedListener(newPostEnterListener);
        // Tapping the editor makes it focusable again and forces the soft keyboard open.
        newPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPost.setFocusableInTouchMode(true);
                newPost.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(newPost, 0);
            }
        });
        
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.new_post_title));
        }

        // setText fires newPostEnterListener, which copies the prefilled text into newPostText;
        // completeItem is still null here, so only the null checks keep that call from touching
        // the menu.
        newPost.setText(newPostText);
        setUpEmojiPopup();
    }

    private void setAttachRecycler(ArrayList<Uri> photos, ArrayList<String> filePaths) {
        // Three-column grid. The adapter receives this activity as its upload-video callback and
        // the starting list of file paths.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(NewNoteActivity.this, 3);
        attachFileRecyclerView.setHasFixedSize(false);
        attachFileRecyclerView.setNestedScrollingEnabled(false);
        attachFileRecyclerView.setLayoutManager(layoutManager);
        attachAdapter = new AttachFileAdapter(this, NewNoteActivity.this, attachFileRecyclerView, photos);
        attachAdapter.setFullPath(filePaths);
        attachFileRecyclerView.setAdapter(attachAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every time the screen returns, the editor is focused and the keyboard is requested, so
        // typing can start at once.
        newPost.setFocusableInTouchMode(true);
        newPost.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(newPost, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each network stream is unsubscribed so its callbacks cannot reach views of a destroyed
        // activity.
        if (createPostSubscription != null && !createPostSubscription.isUnsubscribed()) {
            createPostSubscription.unsubscribe();
            createPostSubscription = null;
        }
        if (updateNoteSubscription != null && !updateNoteSubscription.isUnsubscribed()) {
            updateNoteSubscription.unsubscribe();
            updateNoteSubscription = null;
        }
        if (linkPreviewSubscription != null && !linkPreviewSubscription.isUnsubscribed()) {
            linkPreviewSubscription.unsubscribe();
            linkPreviewSubscription = null;
        }
        if (findFriendSubscription != null && !findFriendSubscription.isUnsubscribed()) {
            findFriendSubscription.unsubscribe();
            findFriendSubscription = null;
        }
        if (clickItemSubscription != null && !clickItemSubscription.isUnsubscribed()) {
            clickItemSubscription.unsubscribe();
            clickItemSubscription = null;
        }
        // Open popups are dismissed so no window outlives the activity.
        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        }
        if (tagPopupWindow != null && tagPopupWindow.isShowing()) {
            tagPopupWindow.dismiss();
        }
        // Cancelling the timers stops a pending delayed friend search from running after
        // destruction.
        if (timer != null) {
            timer.cancel();
        }
        if (timerUser != null) {
            timerUser.cancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_post_menu, menu);
        // The adapter, if it already exists, receives the menu item as well.
        completeItem = menu.findItem(R.id.complete_create_post_menu);
        if (attachAdapter != null) {
            attachAdapter.setCompleteItem(completeItem);
        }    
        // A new note starts with the send action dimmed (alpha 130) and disabled until text or an
        // attachment appears; edit mode starts with it enabled.
        if (note == null) {
            completeItem.setEnabled(false);
            completeItem.getIcon().setAlpha(130);
        } else {
            completeItem.setEnabled(true);
            completeItem.getIcon().setAlpha(255);
        }                                                                 
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.openEmoji:
                emojiPopup.toggle();
                break;
            // Closing the preview clears linkPreview, so getEnterData sends no link fields, unless
            // a later preview fetch sets it again.
            case R.id.disableLinkPreview:
                linkPreview = null;
                linkPreviewRelative.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up navigation closes the emoji panel and keyboard, then finishes with
            // RESULT_CANCELED and createPost false.
            case android.R.id.home:
                if (emojiPopup != null && emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }
                Const.hideKeyboard(this);
                returnToFragment(false, null, RESULT_CANCELED);
                return true;
            case R.id.attach_file_menu:
                Const.hideKeyboard(this);
                if (emojiPopup != null && emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }
                // A fresh attach popup is built on each tap; its option clicks come back through
                // onClickAttachListener.
                attachPopupWindow = new AttachPopupWindow(
                        NewNoteActivity.this, mainNewPostRelativeLayout, null);
                attachPopupWindow.setOnClickAttachListener(onClickAttachListener);
                attachPopupWindow.showPopup(this);
                return true;
            case R.id.complete_create_post_menu:
                Const.hideKeyboard(this);
                if (emojiPopup != null && emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }
                
                // The action is disabled and the progress bar shown before any request, so a
                // second tap cannot start a second send; the response handlers turn it back on.
                if (!isUpdate) {
                    completeItem.setEnabled(false);
                    completeItem.getIcon().setAlpha(130);
                    progressBarCreateNewPost.setVisibility(View.VISIBLE);
                    // Links are read from newPostText; only the last one found gets a preview, and
                    // getLinkPreview then calls createNewPost itself.
                    links = new Const().getUrls(newPostText);
                    if (links.size() > 0) {
                        getLinkPreview(user.getAccessToken(), user.getClientId(),
                                links.get(links.size() - 1));
                    } else {
                        // Without links, a note needs non-blank text or at least one attachment.
                        // Text of only spaces with no attachments goes to the error branch.
                        if (!newPost.getText().toString().trim().isEmpty() || uriPhotos.size() > 0) {
                            createNewPost(user.getAccessToken(), user.getClientId(), getEnterData(newPostText));
                        } else {
                            // Here the action stays disabled until the text watcher or a new
                            // attachment turns it back on.
                            progressBarCreateNewPost.setVisibility(View.GONE);
                            Snackbar.make(newPostMainLayout,
                                    getResources().getString(R.string.error_empty_post),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Edit mode sends the note id, the new text and the note's existing link
                    // preview fields; attachments are not part of this request.
                    completeItem.setEnabled(false);
                    completeItem.getIcon().setAlpha(130);
                    progressBarCreateNewPost.setVisibility(View.VISIBLE);
                    UpdateNoteRequest updateNoteRequest = new UpdateNoteRequest();
                    updateNoteRequest.setId(note.getId());
                    if (note.getLinkPreview() != null) {
                        updateNoteRequest.setLinkDescription(note.getLinkPreview().getDescription());
                        updateNoteRequest.setLinkTitle(note.getLinkPreview().getTitle());
                        updateNoteRequest.setLinkUrl(note.getLinkPreview().getUrl());
                        updateNoteRequest.setPictureUrl(note.getLinkPreview().getPictureUrl());
                    }

                    updateNoteRequest.setText(newPostText);
                    // Unchanged text skips the network and returns RESULT_OK with updatePost false
                    // and no JSON.
                    if (!newPostText.equals(note.getText())) {
                        updateNote(user.getAccessToken(), user.getClientId(), new Gson().toJson(updateNoteRequest));
                    } else {
                        returnToFragmentAfterUpdate(false, null, RESULT_OK);
                    }
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void setTagUser(User user) {
        // get cursor position
        String str = newPost.getText().toString();
        int pos = newPost.getSelectionStart();
        String colouredTag = "";

        // The split point is where the cursor starts; any selected text stays in afterCursor.
        String beforeCursor = str.substring(0, pos);
        System.out.println("before cursor " + beforeCursor);
        String afterCursor = str.substring(pos, str.length());
        System.out.println("after cursor " + afterCursor);

        // When nothing is before the cursor, split yields one empty string, lastIndexOf("") is 0,
        // and the tag is inserted at the very start.
        String[] spllitStr = beforeCursor.split(" ");

        String lastWord = spllitStr[spllitStr.length - 1];
        int tagStart = beforeCursor.lastIndexOf(lastWord);
        colouredTag = beforeCursor.substring(0, tagStart) + "@" + user.getUsername()
                + beforeCursor.substring(tagStart + lastWord.length());
        newPost.setText(colouredTag + afterCursor);
        // The cursor moves to the end of the whole text, not to the end of the inserted tag.
        newPost.setSelection(newPost.getText().length());
        // Clearing the shared list and notifying the adapter empties the suggestions before the
        // popup closes.
        friendsList.clear();
        tagFriendsAdapter.notifyDataSetChanged();
        if (tagPopupWindow != null) {
            tagPopupWindow.dismiss();
        }

    }

    /**
     * Builds a new popup for friend suggestions, anchored below the editor, and attaches a new
     * adapter to its list.
     */
    public void showTagPopup() {
        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_window_tag_people, null);

        RecyclerView friendsRecycler = (RecyclerView) popupView.findViewById(R.id.friendRecyclerView);

        // create the popup window
        tagPopupWindow = new PopupWindow(mainNewPostRelativeLayout);
        tagPopupWindow.setContentView(popupView);
        tagPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        tagPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        tagPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not focusable, so key input stays in the editor while suggestions show; touches outside
        // the popup dismiss it.
        tagPopupWindow.setOutsideTouchable(true);
        tagPopupWindow.setFocusable(false);
        tagPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        tagPopupWindow.showAsDropDown(newPost);

        //set adapter
        setFriendsRecycler(friendsRecycler);

    }

    private void setFriendsRecycler(RecyclerView recyclerList) {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(NewNoteActivity.this);
        recyclerList.setHasFixedSize(false);
        recyclerList.setNestedScrollingEnabled(false);
        recyclerList.setLayoutManager(layoutManager);
        // The adapter shows friendsList itself; findUser appends to that list and calls
        // notifyDataSetChanged.
        tagFriendsAdapter = new FriendsAdapterSimple(NewNoteActivity.this, friendsList, recyclerList);
        tagFriendsAdapter.setOnLoadMoreListener(friendsListener);
        recyclerList.setAdapter(tagFriendsAdapter);
    }

    /**
     * Asks the server for one page of the user's friends matching the keyword, starting after the
     * given cursor. The cursor and keyword are JSON-escaped before being put into the request
     * template.
     */
    private void findUser(String authToken, String clientId, String cursor, String friendKeyword) {
        String json = String.format(getString(R.string.currentUserFindFriend),
                maxLoadSize, escapeJsonString(cursor), escapeJsonString(friendKeyword));
        System.out.println(json);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        // The request runs on the IO scheduler and its callbacks on the main thread, so popup and
        // adapter work below happen on the UI thread even when called from the debounce timer.
        findFriendSubscription = client.currentUser(authToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                Gson gson = new Gson();
                                System.out.println(gson.toJson(response.body()));
                                User.FriendsResponse responseData = response.body().getData().getCurrentUser().getFriends();
                                // A friend count of zero dismisses the popup; otherwise a missing
                                // popup is created before any results are added.
                                if (response.body().getData().getCurrentUser().getFriendsCount() > 0) {
                                    if (tagPopupWindow == null) {
                                        showTagPopup();
                                        newPost.requestFocus();
                                    }
                                    // Empty pages add nothing and leave the popup as it is; a
                                    // non-empty page reopens a dismissed popup.
                                    if (responseData.getEdges().size() > 0) {
                                        if (!tagPopupWindow.isShowing()) {
                                            showTagPopup();
                                        }
                                        // The last edge's cursor becomes the start point for the
                                        // next load-more request.
                                        loadAfterCursorFriend = responseData.getEdges().get(responseData.getEdges().size() - 1).getCursor();
                                        friendsList.addAll(responseData.getEdges());
                                        tagFriendsAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    if (tagPopupWindow != null) {
                                        tagPopupWindow.dismiss();
                                    }
                                }

                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                if (tagPopupWindow != null) {
                                    tagPopupWindow.dismiss();
                                }
                            }
                        }, throwable -> {
                            // Only connection and timeout failures show a message; every failure
                            // closes the popup.
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainNewPostRelativeLayout,
                                        getResources().getString(R.string.error_send_message),
                                        Snackbar.LENGTH_LONG).show();
                            }
                            if (tagPopupWindow != null) {
                                tagPopupWindow.dismiss();
                            }
                            throwable.printStackTrace();
                        }
                );
    }

    /**
     * Returns the string as it would appear inside a JSON string literal, without the quotes: Gson
     * turns a"b into "a\"b" and the outer quote characters are then cut off, leaving a\"b. Null
     * gives an empty string.
     */
    private static String escapeJsonString(String value) {
        if (value == null) {
            return "";
        }
        String quoted = new Gson().toJson(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Builds the create request JSON from the text, the current link preview and all attachments,
     * and wraps it in the createNote string template.
     */
    private String getEnterData(String newPostData) {
        // Cleared first because the list is a field kept from earlier submits.
        base64Array.clear();
        CreateNoteRequest createNoteRequest = new CreateNoteRequest();
        createNoteRequest.setPrivate(false);
        createNoteRequest.setText(newPostData);
        if (linkPreview != null) {
            createNoteRequest.setLinkDescription(linkPreview.getDescription());
            createNoteRequest.setLinkTitle(linkPreview.getTitle());
            createNoteRequest.setLinkUrl(linkPreview.getUrl());
            createNoteRequest.setPictureUrl(linkPreview.getPictureUrl());
        }

        // Each GIF path is encoded from its file path. The encoded list becomes pictureFiles here
        // only when every attachment is a GIF, for example 2 GIFs out of 2 items.
        if (uriGifs.size() > 0) {
            for (String s : uriGifs) {
                ImageBase64 image64 = new ImageBase64(this, s);
                base64Array.add(image64.bitmapToBase64());
            }
            // With mixed attachments the photo loop below sets pictureFiles on this same list, so
            // the GIF data is still sent whenever at least one other image is added.
            if (uriPhotos.size() - uriGifs.size() == 0) {
                createNoteRequest.setPictureFiles(base64Array);
            }
        }

        // Walks attachments in order. GIFs (by file extension) and items the adapter reports as
        // video are skipped, and nothing is taken from this loop when there is no adapter.
        if (uriPhotos.size() > 0) {
            try {
                for (Uri uri : uriPhotos) {
                    String imageName = uri.getLastPathSegment();
                    if (imageName.substring(imageName.lastIndexOf(".") + 1).equals("gif") || attachAdapter == null || attachAdapter.checkMimeType(uri).contains("video")) {
                        continue;
                    }
                    // Web URLs here are the Dropbox links added for request code 666; local items
                    // are FileProvider content Uris.
                    if (Patterns.WEB_URL.matcher(uri.toString()).matches()) {
                        Log.d(TAG, uri.getPath());
                        // remote files are sent as direct download links
                        String file = uri.toString().split("\\?")[0] + "?raw=1";
                        String type = "";
                        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString().split("\\?")[0]);
                        if (extension != null)
                            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        // Non-video links are sent as link strings inside pictureFiles, not as
                        // encoded image data.
                        if (type.contains("video")) {
                            if (createNoteRequest.getVideoLinks() != null && createNoteRequest.getVideoLinks().size() > 0) {
                                createNoteRequest.getVideoLinks().add(file);
                            } else {
                                createNoteRequest.setVideoLinks(new ArrayList<>(Arrays.asList(file)));
                            }
                        } else {
                            base64Array.add(file);
                        }
                    } else {
                        // Local images are decoded to a Bitmap through the content resolver and
                        // encoded with their own file extension.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        ImageBase64 image64 = new ImageBase64(this,
                                imageName.substring(imageName.lastIndexOf(".") + 1), bitmap);
                        base64Array.add(image64.bitmapToBase64());
                    }
                    // Set after each item; it is the same list object each time, so the request
                    // ends up with everything gathered.
                    createNoteRequest.setPictureFiles(base64Array);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Video links uploaded through the adapter are added after any Dropbox video links, or
        // become the whole list when there are none.
        if (attachAdapter != null && attachAdapter.getUploadVideoLink() != null && attachAdapter.getUploadVideoLink().size() > 0) {
            if (createNoteRequest.getVideoLinks() != null && createNoteRequest.getVideoLinks().size() > 0) {
                createNoteRequest.getVideoLinks().addAll(attachAdapter.getUploadVideoLink());
            } else {
                createNoteRequest.setVideoLinks(attachAdapter.getUploadVideoLink());
            }
        }


        // The request object becomes JSON and is placed into the createNote resource template as
        // its format argument.
        return getString(R.string.createNote, new Gson().toJson(createNoteRequest));
    }

    /**
     * Sends the create request. Success returns the created activity to the caller; a server error
     * shows its first message and cancels.
     */
    private void createNewPost(String authToken, String clientId, String json) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        createPostSubscription = client.createNote(authToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            progressBarCreateNewPost.setVisibility(View.GONE);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                Gson gson = new Gson();
                                Log.d("TAG", gson.toJson(response.body()));

                                // The bitmap list is nulled only when it has items; an empty list
                                // is kept.
                                if (attachBitmap.size() > 0) {
                                    attachBitmap = null;
                                    System.gc();
                                }
                                // Local attachment state is dropped and the grid hidden once the
                                // server accepts the note.
                                base64Array.clear();
                                uriPhotos.clear();
                                attachAdapter = null;
                                attachFileRecyclerView.setVisibility(View.GONE);

                                // The created activity from the response is passed back as JSON
                                // under "createdPost", with "createPost" true.
                                returnToFragment(true, gson.toJson(response.body().getData().getCreateNote().getActivity()), RESULT_OK);
                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(newPostMainLayout,
                                        response.body().getErrors().get(0).getMessage(),
                                        Snackbar.LENGTH_LONG).show();
                                if (attachBitmap.size() > 0) {
                                    attachBitmap = null;
                                    System.gc();
                                }
                                returnToFragment(false, null, RESULT_CANCELED);
                            }
                            // Runs for every response, including a response that is neither
                            // successful nor carries errors; in that case the screen stays open
                            // for another try.
                            completeItem.setEnabled(true);
                            completeItem.getIcon().setAlpha(255);
                            createPostSubscription.unsubscribe();
                            createPostSubscription = null;
                        }, throwable -> {
                            progressBarCreateNewPost.setVisibility(View.GONE);
                            completeItem.setEnabled(true);
                            completeItem.getIcon().setAlpha(255);
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(newPostMainLayout,
                                        getResources().getString(R.string.error_send_message),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        }
                );
    }

    /**
     * Sends the edit request. The request JSON goes into the updateNote template with
     * String.format, unlike createNewPost, which receives a finished body.
     */
    private void updateNote(String authToken, String clientId, String json) {
        String jsonRequest = String.format(getString(R.string.updateNote), json);
        Log.d(TAG, jsonRequest);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonRequest);
        updateNoteSubscription = client.updateNote(authToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            progressBarCreateNewPost.setVisibility(View.GONE);
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            Gson gson = new Gson();
                            Log.d(TAG, gson.toJson(response.body()));
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                // The updated note from the response goes back under "updatedPost"
                                // along with the stored position.
                                returnToFragmentAfterUpdate(true, gson.toJson(response.body().getData().getUpdateNote().getNote()), RESULT_OK);
                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(newPostMainLayout,
                                        response.body().getErrors().get(0).getMessage(),
                                        Snackbar.LENGTH_LONG).show();
                                // A server error still finishes with RESULT_OK but with updatePost
                                // false and no note JSON.
                                returnToFragmentAfterUpdate(false, null, RESULT_OK);
                            }
                            completeItem.setEnabled(true);
                            completeItem.getIcon().setAlpha(255);
                        }, throwable -> {
                            progressBarCreateNewPost.setVisibility(View.GONE);
                            completeItem.setEnabled(true);
                            completeItem.getIcon().setAlpha(255);
                            throwable.printStackTrace();
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(newPostMainLayout,
                                        getResources().getString(R.string.error_send_message),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        }
                );
    }

    /**
     * Fetches preview data for one URL and then always goes on to create the note, with or without
     * a preview.
     */
    private void getLinkPreview(String authToken, String clientId, String url) {
        String jsonRequest = String.format(getString(R.string.linkPreviewData), escapeJsonString(url));
        Log.d(TAG, jsonRequest);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonRequest);
        linkPreviewSubscription = client.linkPreviewData(authToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                // Only a clean response replaces linkPreview; an error response
                                // keeps whatever preview was set before.
                                linkPreview = response.body().getData().getLinkPreview();
                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                            }
                            // Creation is chained here, so the note is built only after the
                            // preview answer arrives and can include it.
                            createNewPost(user.getAccessToken(), user.getClientId(), getEnterData(newPostText));
                        }, throwable -> {
                            progressBarCreateNewPost.setVisibility(View.GONE);
                            completeItem.setEnabled(true);
                            completeItem.getIcon().setAlpha(255);
                            throwable.printStackTrace();
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(newPostMainLayout,
                                        getResources().getString(R.string.error_send_message),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        }
                );
    }

    /**
     * Finishes with "createPost" and "createdPost" extras; json is null for cancel paths.
     */
    private void returnToFragment(boolean isCreate, String json, int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("createPost", isCreate);
        intent.putExtra("createdPost", json);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Finishes with "updatePost", "updatedPost" and the list position; the parameter hides the
     * isUpdate field inside this method.
     */
    private void returnToFragmentAfterUpdate(boolean isUpdate, String json, int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("updatePost", isUpdate);
        intent.putExtra("updatedPost", json);
        intent.putExtra("position", position);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Emoji panel tied to the root layout and the editor; the shown and dismiss listeners swap the
     * button icon between keyboard and emoji.
     */
    private void setUpEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(mainNewPostRelativeLayout).setOnEmojiPopupShownListener(
                new OnEmojiPopupShownListener() {
                    @Override
                    public void onEmojiPopupShown() {
                        openEmoji.setImageResource(R.drawable.emoji_keyboard);
                    }
                }).setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
            @Override
            public void onEmojiPopupDismiss() {
                openEmoji.setImageResource(R.drawable.emoji_ios_category_people);
            }
        }).build(newPost);
    }

    private OnClickAttachListener onClickAttachListener = new OnClickAttachListener() {
        @Override
        public void onGalleryClick(View view) {
            // Each attach option refuses to open once 10 items are attached, so the later result
            // branches rely on this check for the limit.
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(newPostMainLayout, getResources().getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                Const.hideKeyboard(NewNoteActivity.this);
                // The photo picker allows only the remaining slots: with 7 attached, up to 3 more.
                // Videos are filtered out.
                GalleryConfig galleryConfig = new GalleryConfig.Build()
                        .limitPickPhoto(10 - (uriPhotos != null ? uriPhotos.size() : 0))
                        .singlePhoto(false)
                        .hintOfPick(getString(R.string.dashboard_error_many_photo))
                        .isVideo(false)
                        .filterMimeTypes(new String[]{"video/*"})
                        .build();
                // Request code 111 is handled by the photo branch of onActivityResult.
                GalleryActivity.openActivity(NewNoteActivity.this, 111, galleryConfig);
            }
        }

        @Override
        public void onCameraClick(View view) {
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(newPostMainLayout, getResources().getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                Const.hideKeyboard(NewNoteActivity.this);
                attachPopupWindow.startCamera(null, NewNoteActivity.this);
            }
        }

        @Override
        public void onVideoClick(View view) {
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(newPostMainLayout, getResources().getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                Const.hideKeyboard(NewNoteActivity.this);
                // Video picker with images filtered out; its result is read as a single path under
                // "VIDEOS".
                GalleryConfig galleryConfig = new GalleryConfig.Build()
                        .limitPickPhoto(10)
                        .singlePhoto(false)
                        .hintOfPick(getString(R.string.dashboard_error_many_photo))
                        .isVideo(true)
                        .filterMimeTypes(new String[]{"image/*"})
                        .build();
                // Request code 222 is handled by the video branch of onActivityResult.
                GalleryActivity.openActivity(NewNoteActivity.this, 222, galleryConfig);
            }
        }

        @Override
        public void onVideoCameraClick(View view) {
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(newPostMainLayout, getResources().getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                Const.hideKeyboard(NewNoteActivity.this);
                attachPopupWindow.startVideoCamera(null, NewNoteActivity.this);
            }
        }

        @Override
        public void onDropboxClick(View view) {
            if (uriPhotos.size() >= 10) {
                attachPopupWindow.getAttachPopupWindow().dismiss();
                Snackbar.make(newPostMainLayout, getResources().getString(R.string.dashboard_error_many_photo), Snackbar.LENGTH_LONG).show();
            } else {
                Const.hideKeyboard(NewNoteActivity.this);
                attachPopupWindow.startDropBoxDialog(NewNoteActivity.this, null);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Holds only the paths added by this result; it is what the adapter gets through
        // setFullPath.
        ArrayList<String> imagePaths = new ArrayList<>();


        // Photos from the gallery picker.
        if (resultCode == RESULT_OK && requestCode == 111) {
            ArrayList<String> imagePath = (ArrayList<String>) intent.getSerializableExtra("PHOTOS");
            for (String tempClean : imagePath) {
                // Stops once total attachments reach 10: with 8 attached and 4 picked, 2 are kept
                // and a toast explains the limit.
                if (uriPhotos.size() + imagePaths.size() == 10) {
                    showToast(getString(R.string.dashboard_error_many_photo));
                    break;
                }
                imagePaths.add(tempClean);
            }

            if (imagePath != null && imagePath.size() > 0) {
                try {
                    for (String s : imagePaths) {
                        String imageName = s;
                        // GIFs are recorded in uriGifs too, by path, so getEnterData can encode
                        // them from the file.
                        if (imageName.substring(imageName.lastIndexOf(".") + 1).equals("gif")) {
                            uriGifs.add(s);
                        }

                        final File file = new File(s);
                        // FileProvider throws IllegalArgumentException for a file outside its
                        // configured paths, which lands in the catch below and shows an attach
                        // error.
                        Uri imageUri = FileProvider.getUriForFile(
                                this,
                                "com.ralvabex.mybubblz.provider",
                                file);
                        uriPhotos.add(imageUri);
                    }

                    attachPopupWindow.getAttachPopupWindow().dismiss();

                    // The first batch creates the grid; later batches tell the existing adapter
                    // about the new range.
                    if (attachAdapter == null) {
                        attachFileRecyclerView.setVisibility(View.VISIBLE);
                        setAttachRecycler(uriPhotos, imagePaths);
                    } else {
                        attachAdapter.setFullPath(imagePaths);
                        // New items are appended at the end, so the range starts at the old size:
                        // 3 existing plus 2 new gives start 3, count 2.
                        attachAdapter.notifyItemRangeInserted(uriPhotos.size() - imagePaths.size(), imagePaths.size());
                    }

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Snackbar.make(newPostMainLayout, getResources().getString(R.string.error_attach_image), Snackbar.LENGTH_LONG).show();
                }
            }
            // Any attachment is enough to allow sending, even with empty text.
            if (uriPhotos.size() > 0) {
                completeItem.setEnabled(true);
                completeItem.getIcon().setAlpha(255);
            }
        }

        // Single video from the picker. An oversized file returns before anything is added or the
        // popup is dismissed.
        if (resultCode == RESULT_OK && requestCode == 222) {
            try {
                String imagePath = (String) intent.getSerializableExtra("VIDEOS");
                File file = new File(imagePath);

                if (file.length() > MAX_SIZE_VIDEO) {
                    Toast.makeText(this, getResources().getText(R.string.move_video_limit), Toast.LENGTH_SHORT).show();
                    return;
                }
                imagePaths.add(imagePath);
                uriPhotos.add(FileProvider.getUriForFile(
                        this,
                        "com.ralvabex.mybubblz.provider",
                        file));

                attachPopupWindow.getAttachPopupWindow().dismiss();

                attachFileRecyclerView.setVisibility(View.VISIBLE);
                if (attachAdapter != null) {
                    attachAdapter.setFullPath(imagePaths);
                    // One item was appended, so it sits at the last index.
                    attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
                } else {
                    setAttachRecycler(uriPhotos, imagePaths);
                }
                if (uriPhotos.size() > 0) {
                    completeItem.setEnabled(true);
                    completeItem.getIcon().setAlpha(255);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Snackbar.make(newPostMainLayout, getResources().getString(R.string.error_attach_image), Snackbar.LENGTH_LONG).show();
            }
        }

        // Camera photo; the file path was stored in the attach popup before the camera started.
        if (resultCode == RESULT_OK && requestCode == 333) {
            final File file = new File(attachPopupWindow.mCurrentPhotoPath);
            Uri imageUri = FileProvider.getUriForFile(
                    this,
                    "com.ralvabex.mybubblz.provider",
                    file);
            Log.d(TAG, imageUri.toString());
            Log.d(TAG, attachPopupWindow.mCurrentPhotoPath);
            imagePaths.add(attachPopupWindow.mCurrentPhotoPath);
            uriPhotos.add(imageUri);

            attachPopupWindow.getAttachPopupWindow().dismiss();

            attachFileRecyclerView.setVisibility(View.VISIBLE);
            if (attachAdapter != null) {
                attachAdapter.setFullPath(imagePaths);
                attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
            } else {
                setAttachRecycler(uriPhotos, imagePaths);
            }

            if (uriPhotos.size() > 0) {
                completeItem.setEnabled(true);
                completeItem.getIcon().setAlpha(255);
            }
        }

        // Recorded video, read from the path stored in the attach popup and held to the same size
        // limit as picked videos.
        if (resultCode == RESULT_OK && requestCode == 555 && intent != null) {
            final File file = new File(attachPopupWindow.mCurrentVideoPath);

            if (file.length() > MAX_SIZE_VIDEO) {
                Toast.makeText(this, getResources().getText(R.string.move_video_limit), Toast.LENGTH_SHORT).show();
                return;
            }

            Uri videoUri = FileProvider.getUriForFile(
                    this,
                    "com.ralvabex.mybubblz.provider",
                    file);

            imagePaths.add(attachPopupWindow.mCurrentVideoPath);
            uriPhotos.add(videoUri);

            attachPopupWindow.getAttachPopupWindow().dismiss();

            attachFileRecyclerView.setVisibility(View.VISIBLE);
            if (attachAdapter != null) {
                attachAdapter.setFullPath(imagePaths);
                attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
            } else {
                setAttachRecycler(uriPhotos, imagePaths);
            }
            if (uriPhotos.size() > 0) {
                completeItem.setEnabled(true);
                completeItem.getIcon().setAlpha(255);
            }
        }

        // Dropbox choice: the link is stored as a web Uri and later sent as a direct link by
        // getEnterData.
        if (resultCode == RESULT_OK && requestCode == 666) {
            DbxChooser.Result result = new DbxChooser.Result(intent);
            Log.d(TAG, "Link to selected file: " + result.getLink());
            uriPhotos.add(result.getLink());
            imagePaths.add(result.getLink().toString());
            attachPopupWindow.getAttachPopupWindow().dismiss();
            if (attachAdapter != null) {
                attachAdapter.setFullPath(imagePaths);
                attachAdapter.notifyItemRangeInserted(uriPhotos.size() - 1, 1);
            } else {
                attachFileRecyclerView.setVisibility(View.VISIBLE);
                setAttachRecycler(uriPhotos, imagePaths);
            }
            if (uriPhotos.size() > 0) {
                completeItem.setEnabled(true);
                completeItem.getIcon().setAlpha(255);
            }

        }

        // Crop result: the cropped file replaces the attachment at the position the adapter
        // recorded for the last clicked item, in both uriPhotos and the adapter's path list.
        if (resultCode == RESULT_OK && requestCode == 444) {
            try {
                Uri resultUri = UCrop.getOutput(intent);
                File file = new File(resultUri.getPath());

                Uri imageUri = FileProvider.getUriForFile(
                        this,
                        "com.ralvabex.mybubblz.provider",
                        file);

                if (attachAdapter != null && imageUri != null) {
                    // The Uri list and the adapter's path list must change at the same index so
                    // they stay aligned.
                    uriPhotos.set(attachAdapter.getClickPosition(), imageUri);
                    attachAdapter.getFullPath().set(attachAdapter.getClickPosition(),
                            file.getAbsolutePath());
                }
                attachAdapter.notifyItemChanged(attachAdapter.getClickPosition());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void loadedVideo(String path) {

    }

    /**
     * Keeps newPostText and the send action in step with the editor and drives friend tagging from
     * the text after the last "@".
     */
    private TextWatcher newPostEnterListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            // This runs on every change, including the setText calls in onCreate and setTagUser.
            newPostText = s.toString();

            // Sending is allowed when there is any text, even spaces, or at least one attachment;
            // the submit path rechecks for blank text.
            if ((newPostText.isEmpty()) && uriPhotos.size() == 0) {
                if (completeItem != null) {
                    completeItem.setEnabled(false);
                    completeItem.getIcon().setAlpha(130);
                }
            } else {
                if (completeItem != null) {
                    completeItem.setEnabled(true);
                    completeItem.getIcon().setAlpha(255);
                }

            }

            // Tagging looks only at the last "@": in "hi @ann" the term is "@ann"; in "hi @ann " a
            // space follows, so the popup is closed and discarded.
            if (s.toString().contains("@")) {
                if (!newPostText.substring(newPostText.lastIndexOf("@")).contains(" ") && !newPostText.substring(newPostText.lastIndexOf("@")).endsWith(" ")) {
                    friendKeyword = newPostText.substring(newPostText.lastIndexOf("@"));
                    System.out.println(friendKeyword);
                    friendsList.clear();
                    loadAfterCursorFriend = "";
                    if (tagFriendsAdapter != null) {
                        tagFriendsAdapter.notifyDataSetChanged();
                        tagFriendsAdapter.setNewNestedListener();

                    }

                    // A bare "@" (length 1) searches nothing and closes the popup; "@a" or longer
                    // starts a search.
                    if (friendKeyword.length() > 1) {
                        if (findFriendSubscription != null) {
                            findFriendSubscription.unsubscribe();
                        }
                        if (timerUser != null)
                            timerUser.cancel();
                        timerUser = new Timer();

                        // debounce the friend search while typing
                        timerUser.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer thread 500 ms after the last keystroke, with
                                // the "@" removed and the cursor reset to empty for a fresh first
                                // page.
                                findUser(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, friendKeyword.substring(1));
                            }
                        }, 500);

                    } else {
                        if (timerUser != null) {
                            timerUser.cancel();
                        }

                        if (tagPopupWindow != null) {
                            tagPopupWindow.dismiss();
                        }
                    }
                } else {
                    // Nulling the popup makes the next search build a new one with a new adapter.
                    if (tagPopupWindow != null) {
                        tagPopupWindow.dismiss();
                        tagPopupWindow = null;
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Called by the friend list adapter when more rows are wanted.
     */
    private OnLoadMoreListener friendsListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            // Asks for another page only when at least one full page (20) is listed, starting from
            // the stored cursor.
            if (friendsList.size() >= maxLoadSize) {
                findUser(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend,
                        friendKeyword.startsWith("@") ? friendKeyword.substring(1) : friendKeyword);
            }
        }
    };

    private void showToast(String s) {
        Toast.makeText(NewNoteActivity.this, s, Toast.LENGTH_SHORT).show();
    }
}
