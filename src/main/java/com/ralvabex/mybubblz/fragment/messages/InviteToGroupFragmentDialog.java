/*
 * Lets the user pick contacts to invite into a chat, loading them in pages of 30 and passing the
 * result back to the parent fragment. onCreateDialog reads the saved user from default shared
 * preferences and the optional channel argument. onCreateView wires the views, starts the first
 * contacts load and builds the adapter. Each edit of the search box clears the list and cursor,
 * then after a 400 ms pause runs either a keyword search or a plain contacts load, and the
 * adapter's load-more callback continues from the stored cursor. The invite button returns either
 * one chosen friend or a newly created group chat.
 */
package com.ralvabex.mybubblz.fragment.messages;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.messages.GroupInviteFriendsAdapter;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.UserContacts;
import com.ralvabex.mybubblz.models.chat.RequestCreateGroup;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InviteToGroupFragmentDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Tag for the Log calls in this class.
     */
    private static final String TAG = InviteToGroupFragmentDialog.class.getSimpleName();
    /**
     * Set from getActivity() in onCreateDialog, and cast to Activity inside the timer tasks, so it
     * must be an Activity before any search runs.
     */
    private Context context;

    /**
     * A saved user under the "user" preference key is a precondition: Gson returns null for a null
     * string, and onCreateView reads the token and client id from this field directly.
     */
    private User user;
    private RestInterface client;

    private TextWatcher textWatcher;
    private RecyclerView friendRecyclerView;
    /**
     * Holds at most one pending delayed load; it is cancelled and replaced on every edit and
     * cancelled in onStop.
     */
    private Timer timer;
    private OnLoadMoreListener friendsListener;
    private GroupInviteFriendsAdapter adapter;
    private EditText searchFriends;
    private RelativeLayout mainInviteGroupLayout;
    private Button doneInvite;
    /**
     * The same list instance is handed to the adapter, so it is cleared and appended in place and
     * each change is followed by notifyDataSetChanged.
     */
    private ArrayList<Edge<UserContacts>> friendsList = new ArrayList<>();
    /**
     * Cursor of the last edge received; an empty string starts from the first page and is restored
     * on every search-text change.
     */
    private String loadAfterCursorFriend = "";
    /**
     * Serves as both the page size sent to the server and the threshold in the load-more listener,
     * so a first page shorter than 30 entries means no further paging is requested.
     */
    private static final int maxLoadSize = 30;
    /**
     * Null until the first edit; an empty value means plain contact mode rather than search mode.
     */
    private String keyword;
    private TextView noFriendsTitle;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        context = getActivity();
        client = new RestClient().getApiService();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The stored user JSON is turned back into a User so every request can send its access
        // token and client id.
        String userJson = sharedPrefs.getString("user", null);

        Gson gson = new Gson();

        user = gson.fromJson(userJson, User.class);

        // Without arguments, channel keeps its int default of 0 before being passed to the
        // adapter.
        if (getArguments() != null)
            channel = getArguments().getInt("channel");

        // requestFeature must run before the dialog's content is set; the catch covers getWindow()
        // returning null.
        try {
            Window window = dialog.getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Widening happens in onStart because the window only has its final attributes once the
        // dialog is about to show.
        Window window = getDialog().getWindow();
        if (window != null) {
            FrameLayout bottomSheet = (FrameLayout) window.findViewById(android.R.id.content);
            bottomSheet.setMinimumWidth(13474477);

            // apply to params to lp
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copying the current attributes first means only width and height change and every
            // other window setting is kept.
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;


            window.setAttributes(lp);
        }
    }


    /**
     * Hands the created chat JSON to the parent fragment through its onActivityResult under
     * ChannelListFragment.START_CREATE_GROUP_DIALOG; with null, as from onCancel, or with no
     * parent fragment, the dialog is only dismissed.
     */
    private void returnToFragment(String createdGroupChat) {
        if (createdGroupChat != null) {
            Intent intent = new Intent();
            intent.putExtra("createdGroup", createdGroupChat);

            if (getParentFragment() != null)
                getParentFragment().onActivityResult(ChannelListFragment.START_CREATE_GROUP_DIALOG, Activity.RESULT_OK, intent);

            dismiss();
        } else {
            dismiss();
        }
    }

    /**
     * Delivers a single chosen friend as Gson JSON under the "friend" extra with request code 98,
     * so the parent can tell it apart from a created group.
     */
    private void returnToFragment(User user, String requestCreate) {
        if (user != null) {
            Intent intent = new Intent();
            intent.putExtra("friend", new Gson().toJson(user));

            if (getParentFragment() != null)
                getParentFragment().onActivityResult(98, Activity.RESULT_OK, intent);

            dismiss();
        } else {
            dismiss();
        }
    }

    private int channel;

    /**
     * The listener and text watcher are built before setFriendsRecycler because the adapter
     * receives friendsListener there.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_invite_group, container, false);
        setCancelable(true);

        mainInviteGroupLayout = (RelativeLayout) view.findViewById(R.id.mainInviteGroupLayout);
        searchFriends = (EditText) view.findViewById(R.id.searchMembers);
        friendRecyclerView = (RecyclerView) view.findViewById(R.id.inviteFriendRecycler);
        noFriendsTitle = (TextView) view.findViewById(R.id.noFriendsTitle);
        loadFriendProgressBar = (ProgressBar) view.findViewById(R.id.friendsProgressBar);
        doneInvite = (Button) view.findViewById(R.id.inviteGroup);

        // Paging only happens once at least 30 entries are loaded; in search mode findUser reads
        // the cursor from the field itself, otherwise it is passed in explicitly.
        friendsListener = new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Log.e(TAG, "Load More");
                if (friendsList.size() >= maxLoadSize) {
                    if (keyword != null && !keyword.isEmpty()) {
                        findUser(user.getAccessToken(), user.getClientId(), keyword);
                    } else {
                        getUserFriends(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend);
                    }
                }
            }
        };
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Stale requests are cancelled before the list is cleared so a late response from the
            // previous text cannot append old rows to the new results.
            @Override
            public void afterTextChanged(final Editable s) {
                if (inviteSubscription != null && !inviteSubscription.isUnsubscribed())
                    inviteSubscription.unsubscribe();
                if (findUserSubscription != null && !findUserSubscription.isUnsubscribed())
                    findUserSubscription.unsubscribe();
                loadAfterCursorFriend = "";
                keyword = s.toString();
                friendsList.clear();
                adapter.notifyDataSetChanged();
                // requests are delayed so that fast typing only triggers one load
                if (!keyword.isEmpty()) {
                    // Cancelling the previous timer means typing "ann" quickly schedules three
                    // tasks but only the last one fires, 400 ms after the final keystroke.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    loadFriendProgressBar.setVisibility(View.VISIBLE);
                    noFriendsTitle.setVisibility(View.GONE);
                    // TimerTask.run executes on the timer's own background thread; keyword is read
                    // from the field when the task fires, not when it was scheduled.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });

                            findUser(user.getAccessToken(), user.getClientId(), keyword);
                        }
                    }, 400);
                } else {
                    // Clearing the search text returns to the full contact list, reloaded from the
                    // first page because the cursor was just reset.
                    if (timer != null)
                        timer.cancel();
                    timer = new Timer();
                    loadFriendProgressBar.setVisibility(View.VISIBLE);
                    noFriendsTitle.setVisibility(View.GONE);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });

                            getUserFriends(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend);
                        }
                    }, 400);
                }
            }
        };
        doneInvite.setOnClickListener(this);

        searchFriends.addTextChangedListener(textWatcher);

        // This first load starts before the adapter exists; its response reaches the main-thread
        // scheduler only after onCreateView returns, by which time setFriendsRecycler has assigned
        // adapter.
        getUserFriends(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend);


        setFriendsRecycler();


        return view;
    }

    /**
     * Exactly one checked friend with no checked bubble is treated as a direct chat; any other
     * selection becomes a group-creation request.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inviteGroup:
                if (adapter != null && adapter.getChecked().size() == 1 && adapter.getCheckedBubble().size() == 0) {
                    returnToFragment(adapter.getChecked().get(0), "");
                } else if (adapter != null) {
                    RequestCreateGroup requestCreate = new RequestCreateGroup();
                    ArrayList<Integer> requestMembers = new ArrayList<Integer>();
                    ArrayList<Integer> requestBubble = new ArrayList<Integer>();
                    // Both selections are reduced to their ids, e.g. friends with ids 5 and 7 plus
                    // a bubble with id 3 give members [5, 7] and bubbles [3].
                    for (int i = 0; i < adapter.getChecked().size(); i++) {
                        requestMembers.add(adapter.getChecked().get(i).getId());

                    }
                    for (int i = 0; i < adapter.getCheckedBubble().size(); i++) {
                        requestBubble.add(adapter.getCheckedBubble().get(i).getId());
                    }
                    requestCreate.setMembers(requestMembers);
                    requestCreate.setBubbles(requestBubble);
                    System.out.println(requestBubble);
                    System.out.println(requestMembers);
                    // With nothing checked there is nothing to create, so the dialog simply
                    // closes.
                    if (requestBubble.size() == 0 && requestMembers.size() == 0) {
                        dismiss();
                    } else {
                        Gson gson = new Gson();
                        String jsonRequestMember = gson.toJson(requestCreate);
                        // The createGroup string resource is filled with the number 1 and the
                        // serialized request, producing the JSON body sent by createGroup.
                        String message = String.format(context.getString(R.string.createGroup), 1, jsonRequestMember);
                        createGroup(message);
                    }
                } else {
                    dismiss();
                }
                break;
        }
    }


    /**
     * Back press or an outside touch passes null, which dismisses without sending any result to
     * the parent.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        returnToFragment(null);
    }

    /**
     * Each load method overwrites its own subscription field, so only the latest request of each
     * kind can be cancelled.
     */
    private Subscription inviteSubscription;
    private Subscription createGroupChatSubscription;
    private Subscription findUserSubscription;
    private ProgressBar loadFriendProgressBar;

    /**
     * Unsubscribing here stops pending responses from touching views or the list after the dialog
     * stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (inviteSubscription != null && !inviteSubscription.isUnsubscribed()) {
            inviteSubscription.unsubscribe();
        }

        if (createGroupChatSubscription != null && !createGroupChatSubscription.isUnsubscribed()) {
            createGroupChatSubscription.unsubscribe();
        }
        if (findUserSubscription != null && !findUserSubscription.isUnsubscribed()) {
            findUserSubscription.unsubscribe();
        }

        if (adapter != null) {
            adapter.clearTask();
        }


        // Without this a delayed search could still fire after the dialog has stopped.
        if (timer != null)
            timer.cancel();
    }

    private void setFriendsRecycler() {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        // Rows vary with the loaded data, so fixed size is off; nested scrolling is off so the
        // list handles its own scrolling.
        friendRecyclerView.setHasFixedSize(false);
        friendRecyclerView.setNestedScrollingEnabled(false);
        friendRecyclerView.setLayoutManager(llm);
        // The adapter receives the shared friendsList, the root layout, the channel and this
        // fragment.
        adapter = new GroupInviteFriendsAdapter(context, friendsList, friendRecyclerView, mainInviteGroupLayout, channel, this);
        adapter.setOnLoadMoreListener(friendsListener);
        friendRecyclerView.setAdapter(adapter);
    }


    /**
     * The cursor parameter shadows the field; the response handler updates the field through the
     * qualified this so the next page continues from there.
     */
    private void getUserFriends(String token, String clientId, String loadAfterCursorFriend) {
        // The currentUserFriendContacts template is filled with the page size 30 and the cursor,
        // and the resulting string is sent as the JSON body.
        String message = String.format(getString(R.string.currentUserFriendContacts), maxLoadSize, loadAfterCursorFriend);
        System.out.println(message);
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"), message);
        // The request runs on the io scheduler and results are observed on the main thread, so the
        // handlers below may touch views directly.
        inviteSubscription = client.currentUser(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    loadFriendProgressBar.setVisibility(View.GONE);
                    noFriendsTitle.setVisibility(View.GONE);
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");


                    // Success requires an HTTP success, a body and a null errors list; an errors
                    // list in an otherwise successful response goes to the else branch.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        System.out.println(new Gson().toJson(response.body()));
                        if (response.body().getData().getCurrentUser().getContacts().getEdges().size() > 0) {
                            // The cursor of the last edge is kept for the next page, e.g. a
                            // 30-edge page stores the cursor of edge 29.
                            InviteToGroupFragmentDialog.this.loadAfterCursorFriend = response.body().getData().getCurrentUser().getContacts().getEdges().get(response.body().getData().getCurrentUser().getContacts().getEdges().size() - 1).getCursor();
                            friendsList.addAll(response.body().getData().getCurrentUser().getContacts().getEdges());
                            adapter.notifyDataSetChanged();
                        }
                        // The empty-state title depends on the whole list, so an empty later page
                        // leaves earlier rows visible without the title.
                        if (friendsList.size() == 0) {
                            noFriendsTitle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        noFriendsTitle.setVisibility(View.VISIBLE);
                        // Only the first server error message is shown.
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainInviteGroupLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, throwable -> {
                    // Only connection and timeout failures produce a Snackbar; every failure hides
                    // the progress bar and shows the empty-state title.
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException)        {
                        Snackbar.make(mainInviteGroupLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();

                    }
                    throwable.printStackTrace();
                    loadFriendProgressBar.setVisibility(View.GONE);
                    noFriendsTitle.setVisibility(View.VISIBLE);
                });
    }

    /**
     * Works like getUserFriends but uses the search template, which also receives the keyword, and
     * the shared cursor field; results are appended to the same list.
     */
    private void findUser(String token, String clientId, String keyword) {
        String message = String.format(getString(R.string.currentUserFindFriendContacts), maxLoadSize, loadAfterCursorFriend, keyword);
        System.out.println(message);
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"), message);
        // Stored separately from inviteSubscription so afterTextChanged and onStop can cancel an
        // in-flight search.
        findUserSubscription = client.currentUser(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    noFriendsTitle.setVisibility(View.GONE);
                    loadFriendProgressBar.setVisibility(View.GONE);
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");


                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        System.out.println(new Gson().toJson(response.body()));
                        if (response.body().getData().getCurrentUser().getContacts().getEdges().size() > 0) {
                            InviteToGroupFragmentDialog.this.loadAfterCursorFriend = response.body().getData().getCurrentUser().getContacts().getEdges().get(response.body().getData().getCurrentUser().getContacts().getEdges().size() - 1).getCursor();
                            friendsList.addAll(response.body().getData().getCurrentUser().getContacts().getEdges());
                            adapter.notifyDataSetChanged();
                        }
                        if (friendsList.size() == 0) {
                            noFriendsTitle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        noFriendsTitle.setVisibility(View.VISIBLE);
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainInviteGroupLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, throwable -> {
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException)        {
                        Snackbar.make(mainInviteGroupLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();

                    }
                    throwable.printStackTrace();
                    loadFriendProgressBar.setVisibility(View.GONE);
                    noFriendsTitle.setVisibility(View.VISIBLE);
                });
    }


    /**
     * Shows a progress dialog while the group is created, and on success passes the created chat
     * back as JSON.
     */
    private void createGroup(String message) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Group created . . .");
        dialog.show();
        System.out.println(message);
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"), message);
        // The token and client id come from the stored user rather than parameters.
        createGroupChatSubscription = client.createGroup(user.getAccessToken(), user.getClientId(), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        // The chat object from the mutation result is re-serialized to JSON so it
                        // can travel as an Intent string extra.
                        String jsonResponse = new Gson().toJson(response.body().getData().getCreateWheelChatGroupChatMutation().getChat());
                        Log.d(TAG, jsonResponse);
                        returnToFragment(jsonResponse);
                    } else {
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainInviteGroupLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    }

                    // Both the progress dialog and this dialog close after any response,
                    // successful or not.
                    dialog.dismiss();
                    dismiss();
                }, throwable -> {

                    // On a thrown error only the progress dialog closes, so this dialog stays open
                    // and the selection can be sent again.
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException)        {
                        Snackbar.make(mainInviteGroupLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();

                    }
                    dialog.dismiss();
                });
    }

}
