/*
 * Dialog that lists a channel's members page by page and lets the user filter them by keyword.
 * onCreateDialog loads the signed-in user from default shared preferences and the channel from the
 * arguments, and onCreateView needs both to send the first page request and build the adapter. The
 * member-list and search requests go through the same REST call, append returned edges to
 * membersList and move loadAfterCursorFriend to the last edge's cursor, which the adapter's
 * load-more callback then reuses. Typing resets the cursor and the list and schedules a fresh
 * request 400 ms later. onStop unsubscribes both requests, clears adapter tasks and cancels the
 * timer.
 */
package com.ralvabex.mybubblz.fragment.messages;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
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
import com.ralvabex.mybubblz.adapters.recycler.messages.AllGroupMembersAdapter;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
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

public class AllGroupMembersFragmentDialog extends DialogFragment implements View.OnClickListener{
    private static final String TAG = AllGroupMembersFragmentDialog.class.getSimpleName();
    /**
     * Page size sent with every request, and also the threshold in onLoadMore: further pages are
     * asked for only once at least this many edges are held.
     */
    private static final int maxLoadSize = 30;


    /*DEFINE FRAGMENT CONTEXT*/

    private Context context;

    /*USER*/

    private User user;

    /*TIMER*/

    private Timer timer;

    /*USER AUTHENTICATION*/

    private RestInterface client;

    /*SUBSCRIPTIONS*/

    private Subscription membersSubscription;
    /**
     * Pending keyword search, kept apart from membersSubscription so that a text change or onStop
     * can cancel each request on its own.
     */
    private Subscription findUserSubscription;

    /*DIALOG MAIN VIEW*/

    private RelativeLayout mainInviteGroupLayout;

    /*DEFINE CHANNEL*/

    private Channel channel;

    /*LIST VIEWS*/

    private TextView noFriendsTitle;
    private RecyclerView friendRecyclerView;
    private ProgressBar loadFriendProgressBar;
    private EditText searchFriends;

    /*DONE INVITE BUTTON*/

    private Button doneInvite;

    /*ADAPTER*/

    private AllGroupMembersAdapter adapter;
    /*MEMBERS DATA*/

    private ArrayList<Edge<User>> membersList = new ArrayList<>();

    /*SEARCH KEYWORD*/

    private String keyword;

    /*QUERY CURSORS*/

    private String loadAfterCursorFriend = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        //set context
        context = getActivity();

        /*INIT REST*/

        client = new RestClient().getApiService();

        /*GET USER*/

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String json = mPrefs.getString("user", null);
        // The user is stored as JSON under "user"; every request takes its access token and client
        // id from it.
        user = new Gson().fromJson(json, User.class);

        /*GET CHANNEL*/

        if (getArguments() != null) {
            // The channel arrives as JSON under "channel"; its id selects whose members are
            // queried.
            channel = new Gson().fromJson(getArguments().getString("channel"), Channel.class);
        }

        try {
            // Removes the dialog's title bar; Android only accepts window features before the
            // content is added, which is why this runs here in onCreateDialog.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        return  dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            FrameLayout bottomSheet = (FrameLayout) window.findViewById(android.R.id.content);
            bottomSheet.setMinimumWidth(13474477);
            WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
            // Copying the current attributes first keeps the window's other settings; only width
            // and height are overridden, making the dialog full width and as tall as its content.
            wl.copyFrom(window.getAttributes());
            wl.width =  WindowManager.LayoutParams.MATCH_PARENT;
            wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wl);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_dialog_invite_group, container, false);
        // Makes back and outside touches cancel the dialog, which leads to onCancel.
        setCancelable(true);

        /*BIND ALL VIEWS*/

        mainInviteGroupLayout = (RelativeLayout) v.findViewById(R.id.mainInviteGroupLayout);
        searchFriends = (EditText) v.findViewById(R.id.searchMembers);
        friendRecyclerView = (RecyclerView) v.findViewById(R.id.inviteFriendRecycler);
        noFriendsTitle = (TextView) v.findViewById(R.id.noFriendsTitle);
        loadFriendProgressBar = (ProgressBar)v.findViewById(R.id.friendsProgressBar);
        doneInvite = (Button)v.findViewById(R.id.inviteGroup);
        doneInvite.setOnClickListener(this);

        /*INIT LISTENER*/

        searchFriends.addTextChangedListener(textWatcher);

        // Requests the first page with an empty cursor. The adapter is only created on the next
        // line, but the response is observed on the main thread, which is busy running this
        // method, so the callback cannot reach the adapter before it exists.
        getGroupMembers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, channel.getId());
        setFriendsRecycler();
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inviteGroup:
                // The done button just closes the dialog, without going through returnToFragment.
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling passes null, so returnToFragment only dismisses and sends no result.
        returnToFragment(null);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Stops in-flight requests so that their callbacks do not update views after the dialog
        // has stopped.
        if(membersSubscription != null && !membersSubscription.isUnsubscribed()){
            membersSubscription.unsubscribe();
        }
        if(findUserSubscription != null && !findUserSubscription.isUnsubscribed()){
            findUserSubscription.unsubscribe();
        }
        if(adapter != null){
            adapter.clearTask();
        }
        if(timer != null) timer.cancel();
    }

    private void setFriendsRecycler() {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        friendRecyclerView.setHasFixedSize(false);
        friendRecyclerView.setNestedScrollingEnabled(false);
        friendRecyclerView.setLayoutManager(llm);

        /*ADD ADAPTER*/

        adapter = new AllGroupMembersAdapter(
                context, membersList, friendRecyclerView,mainInviteGroupLayout, channel, this);
        // The adapter calls this listener when the list needs more rows.
        adapter.setOnLoadMoreListener(friendsListener);
        friendRecyclerView.setAdapter(adapter);
    }

    private OnLoadMoreListener friendsListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            // If the first page held 12 edges, 12 < 30 and nothing more is requested. From 30
            // upward, each call fetches the next page from the saved cursor, as a keyword search
            // while a keyword is typed.
            if (membersList.size() >= maxLoadSize){
                if (keyword != null && !keyword.isEmpty()) {
                    findUser(user.getAccessToken(), user.getClientId(), keyword);
                } else {
                    getGroupMembers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, channel.getId());
                }
            }
        }
    };


    private void getGroupMembers(String authToken, String clientId, String loadAfterCursor, int channelId) {

        Gson gson = new Gson();
        // Fills the string resource template with channel id, page size and cursor in that order;
        // the result is sent as the JSON request body.
        String formattedTemplate = String.format(getString(R.string.wheelChatGroupMembers), channelId, maxLoadSize, loadAfterCursor);

        System.out.println(formattedTemplate);

        RequestBody requestGetWheel = RequestBody.create(MediaType.parse("application/json"),formattedTemplate);

        membersSubscription = client.wheelGroupChatHistory(authToken, clientId, requestGetWheel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            loadFriendProgressBar.setVisibility(View.GONE);
                            noFriendsTitle.setVisibility(View.GONE);
                            System.out.println(response.message() +"\n"+response.raw() + "\n"+response.headers() +"\n");
                            System.out.println(gson.toJson(response.body()));
                            // Counts as success only with an HTTP success code, a body and a null
                            // error list.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) { // Success will return object
                                Channel channel = response.body().getData().getChannel();
                                if (channel.getMembers().getEdges().size() > 0) {
                                    // The last edge's cursor becomes the start of the next page;
                                    // an empty page leaves the cursor as it was.
                                    loadAfterCursorFriend = channel.getMembers().getEdges().get(channel.getMembers().getEdges().size() -1).getCursor();
                                    membersList.addAll(channel.getMembers().getEdges());
                                    adapter.notifyDataSetChanged();
                                }
                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainInviteGroupLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        },
                        e -> {
                            // A failed request hides the spinner and shows the no-members title;
                            // only connection and timeout errors also raise a snackbar.
                            loadFriendProgressBar.setVisibility(View.GONE);
                            noFriendsTitle.setVisibility(View.VISIBLE);
                            if(e instanceof ConnectException || e instanceof SocketTimeoutException){
                                Snackbar.make(mainInviteGroupLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            e.printStackTrace();
                        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // New text restarts paging from the first page for the new query.
            loadAfterCursorFriend = "";
            keyword = s.toString();
            if(membersSubscription != null && !membersSubscription.isUnsubscribed()){
                membersSubscription.unsubscribe();
            }
            if(findUserSubscription != null && !findUserSubscription.isUnsubscribed()){
                findUserSubscription.unsubscribe();
            }
            // Clears the list before reloading so results for the new query are not appended to
            // rows from the old one.
            membersList.clear();
            adapter.setNewNestedListener();
            adapter.notifyDataSetChanged();

            if(!keyword.isEmpty()){
                // Cancelling the previous timer debounces typing: each change within 400 ms
                // replaces the pending request, so quickly typing "abc" sends one search, for
                // "abc".
                if(timer != null) timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        findUser(user.getAccessToken(), user.getClientId(), keyword);
                    }
                }, 400);
            }else {
                // Empty text reloads the full member list from the first page, also after 400 ms.
                if(timer != null) timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getGroupMembers(user.getAccessToken(), user.getClientId(), loadAfterCursorFriend, channel.getId());
                    }
                }, 400);
            }
        }
    };

    private void findUser(String authToken, String clientId, String keyword) {
        Gson gson = new Gson();
        // Template arguments are channel id, page size, shared cursor and keyword, so a search
        // pages on through loadAfterCursorFriend just like the plain member list.
        String formattedTemplate = String.format(getString(R.string.wheelChatGroupFindMembers), channel.getId(), maxLoadSize, loadAfterCursorFriend, keyword);
        System.out.println(formattedTemplate);
        RequestBody requestGetWheel = RequestBody.create(MediaType.parse("application/json"), formattedTemplate);

        findUserSubscription = client.wheelGroupChatHistory(authToken, clientId, requestGetWheel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() +"\n"+response.raw() + "\n"+response.headers() +"\n");
                    noFriendsTitle.setVisibility(View.GONE);
                            // Same success test as getGroupMembers: HTTP success, a body and no
                            // error list.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) { // Success will return object

                                System.out.println(gson.toJson(response.body()));

                                if (response.body().getData().getChannel().getMembers().getEdges().size() > 0) {
                                    loadAfterCursorFriend = response.body().getData().getChannel().getMembers().getEdges().get(response.body().getData().getChannel().getMembers().getEdges().size() -1).getCursor();
                                    membersList.addAll(response.body().getData().getChannel().getMembers().getEdges());
                                    adapter.notifyDataSetChanged();
                                }

                                // A successful but empty page shows the no-members title; with the
                                // list cleared on each text change, that means no matches.
                                if (response.body().getData().getChannel().getMembers().getEdges().size() == 0) {
                                    noFriendsTitle.setVisibility(View.VISIBLE);
                                }

                            } else {
                                // Any other response shows the no-members title, plus a snackbar
                                // with the first server error when there is one.
                                noFriendsTitle.setVisibility(View.VISIBLE);
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(mainInviteGroupLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }
                        },
                        e -> {
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(mainInviteGroupLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            e.printStackTrace();
                            // Network failures also leave the no-members title visible.
                            noFriendsTitle.setVisibility(View.VISIBLE);
                        });
    }

    /**
     * A non-null value goes to the target fragment, when one is set, as the "createdGroup" extra
     * with request code 98 and RESULT_OK; the dialog is dismissed either way.
     */
    private void returnToFragment(String createdGroup){
        if(createdGroup != null) {
            Intent intent = new Intent();
            intent.putExtra("createdGroup", createdGroup);
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(98, Activity.RESULT_OK, intent);
            }
            dismiss();
        }else {
            dismiss();
        }
    }
}
