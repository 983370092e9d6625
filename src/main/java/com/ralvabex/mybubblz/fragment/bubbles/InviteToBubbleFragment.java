/*
 * Lists the users who can be invited to one bubble, and sends invitations by username search, by
 * typed email or by a phone number taken from a contact. Setup in onActivityCreated loads the
 * signed-in user and the bubble, then asks for the first page. The search box and the list's
 * load-more listener both feed getInviteUser, which shares the users list, the paging cursor and
 * the keyword fields. The menu leads either to an email dialog or, once READ_CONTACTS is granted,
 * to the contact picker, and both end in sendInvite.
 */
package com.ralvabex.mybubblz.fragment.bubbles;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.bubbles.InviteUserFriendAdapter;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.dashboard.bubbles.InviteUserResponse;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InviteToBubbleFragment extends Fragment  {

    private final static String TAG = InviteToBubbleFragment.class.getSimpleName();
    /**
     * Page size written into every invitable-users request body.
     */
    private final static int maxLoadFeedSize = 30;
    private static final int PERMISSION_REQUEST_CONTACT = 100;
    private static final int PICK_CONTACT = 2;
    /**
     * Rows backing the adapter; after any load that returns rows it holds one null entry at index
     * 0 followed by the edges received so far.
     */
    private ArrayList<Edge<User>> users = new ArrayList<Edge<User>>();
    private InviteUserFriendAdapter friendsAdapter;
    private RecyclerView userRecyclerView;
    private Subscription invitableUsersSubscription;
    private Bubbles bubble;
    private RestInterface client;
    private Context context;
    private User user;
    /**
     * Cursor of the last edge received; load-more passes it so the next page continues after that
     * row.
     */
    private String loadMoreCursor = "";
    private Subscription sendInvitationSubscription;
    private EditText enterUsername;
    /**
     * Debounce timer for the search box, replaced on each non-empty edit and cancelled on every
     * keystroke.
     */
    private Timer timer;
    private String keyword = "";
    /**
     * Keyword of the last handled response. Its starting value differs from the empty starting
     * keyword, so the first response is treated as a new search.
     */
    private String oldKeyword = "old";
    private RelativeLayout mainInviteUserLayout;

    public InviteToBubbleFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_invite_to_bubble, container, false);
        mainInviteUserLayout = (RelativeLayout) rootView.findViewById(R.id.mainInviteUserLayout);
        enterUsername = rootView.findViewById(R.id.editTextEnterUsername);
        userRecyclerView = (RecyclerView) rootView.findViewById(R.id.userRecyclerView);
        // The watcher is attached here, but the client, user and bubble it relies on are only set
        // in onActivityCreated.
        enterUsername.addTextChangedListener(usernameTextWatcher);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        client = new RestClient().getApiService();
        context = getActivity();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The signed-in user is stored in preferences as JSON under "user". Its access token and
        // client id authenticate every request below.
        user = new Gson().fromJson(pref.getString("user", null), User.class);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            bubble = new Gson().fromJson(bundle.getString("bubble"), Bubbles.class);
        }
        setUserRecycler(userRecyclerView);
        // First page uses an empty cursor and the empty starting keyword, so the list is
        // unfiltered.
        getInviteUser("", bubble.getId(), keyword);
    }

    /**
     * Prepares only the layout; the adapter is attached later, when the first non-empty response
     * arrives.
     */
    private void setUserRecycler(RecyclerView rv) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(layoutManager);
        rv.setItemViewCacheSize(20);
        rv.setItemAnimator(new DefaultItemAnimator());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_invite_bubble, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_invite) {
            // prelevo l'email dall'alert
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            // The dialog's field text is sent as it is when the positive button is pressed; the
            // field is not checked first.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View alertLayout = inflater.inflate(R.layout.alert_invite_user_to_bubble, null);
            EditText editTextMail = alertLayout.findViewById(R.id.email);
            alert.setView(alertLayout);
            alert.setTitle(R.string.bubble_invite_email);
            alert.setPositiveButton(R.string.navigation_view_item_invite, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    sendInvite(editTextMail.getText().toString());
                    dialog.dismiss();
                }
            });
            alert.setNegativeButton(R.string.bubble_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
            // Returning true marks the item as handled, so the call to super is skipped.
            return true;
        } else if (id == R.id.menu_invite_contact) {
            // Permission check first; the contact picker opens only once READ_CONTACTS is held.
            askForContactPermission();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (invitableUsersSubscription != null && !invitableUsersSubscription.isUnsubscribed()) {
            invitableUsersSubscription.unsubscribe();
        }
        if (sendInvitationSubscription != null &&  !sendInvitationSubscription.isUnsubscribed()) {
            sendInvitationSubscription.unsubscribe();
        }
    }

    TextWatcher usernameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke cancels the pending search, so only the last edit inside the delay
            // window sends a request.
            if (timer != null) {
                timer.cancel();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            keyword = s.toString();
            // Non-empty text waits 400 ms before searching. For example, typing "ann" quickly
            // cancels the timers for "a" and "an" and sends a single request for "ann".
            if (!keyword.isEmpty()) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread and reads the keyword field when it fires.
                        // subscribeOn and observeOn below still deliver the response on the main
                        // thread.
                        getInviteUser("",bubble.getId(), keyword);
                    }
                }, 400);
            }else {
                // Clearing the box searches at once with no delay and returns the unfiltered list.
                getInviteUser("",bubble.getId(), keyword);
            }
        }
    };

    private OnLoadMoreListener friendsListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");
            getInviteUser(loadMoreCursor, bubble.getId(), keyword);
        }
    };

    private void getInviteUser(String cursor, int bubbleId, String keyword) {
        // The request body is a JSON template from resources, filled with page size, cursor,
        // bubble id and keyword in that order.
        final String requestBody = String.format(context.getString(R.string.getInviteUser), maxLoadFeedSize, cursor, bubbleId, keyword);
        System.out.println(requestBody);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestBody);
        // Only the newest request is kept in this field, so onStop cancels only that one.
        invitableUsersSubscription = client.bubbleInvitableUsers(user.getAccessToken(), user.getClientId(), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    System.out.println(new Gson().toJson(response.body()));

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        InviteUserResponse.BubbleInvitableUsers bubbleInviteUsers = response.body().getData().getInvitableUsers();
                        if (bubbleInviteUsers.getEdges().size() > 0) {
                            // The last edge's cursor becomes the start point for the next
                            // load-more call.
                            loadMoreCursor = bubbleInviteUsers.getEdges().get(bubbleInviteUsers.getEdges().size() - 1).getCursor();
                            // A changed keyword means a new search, so rows from the previous
                            // keyword are dropped before adding new ones.
                            if (!oldKeyword.equals(keyword)) {
                                users.clear();
                            }
                            // An empty list at this point means a first load or a new search, and
                            // it gets a fresh adapter. A non-empty list is a later page of the
                            // same search and is appended.
                            if (users.size() == 0) {
                                users.addAll(bubbleInviteUsers.getEdges());
                                friendsAdapter = new InviteUserFriendAdapter(getActivity(), users, userRecyclerView, bubble, mainInviteUserLayout);
                                friendsAdapter.setOnLoadMoreListener(friendsListener);
                                userRecyclerView.setAdapter(friendsAdapter);
                            } else {
                                users.addAll(bubbleInviteUsers.getEdges());
                                friendsAdapter.notifyDataSetChanged();
                            }
                            oldKeyword = keyword;
                            // Puts a null at index 0 unless one is already there. Example: a new
                            // search for "ab" gives [u1,u2] and then [null,u1,u2]. The next page
                            // of "ab" appends to [null,u1,u2,u3,u4], and index 0 is already null,
                            // so no second null is added.
                            if ((users.size() > 0  && users.get(0) != null) || users.size() == 0) {
                                users.add(0,null);
                            }
                        } else if (!oldKeyword.equals(keyword)) {
                            users.clear();
                            oldKeyword = keyword;
                            if (friendsAdapter != null) {
                                friendsAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        // Only the first server error is shown; a failed response with no error
                        // list is ignored silently.
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainInviteUserLayout,response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, e -> {
                    e.printStackTrace();
                    // Only connection and timeout failures reach the user; other exceptions are
                    // just printed.
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(mainInviteUserLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void sendInvite(String s) {
        // The invitee string may be an email from the menu dialog or a phone number from a
        // contact. It is placed in the template beside the bubble id.
        final String requestBody = String.format(getActivity().getString(R.string.sendBubbleInvitation), bubble.getId(), s);
        System.out.println(requestBody);
        final RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestBody);
        sendInvitationSubscription = client.sendBubbleInvitation(user.getAccessToken(), user.getClientId(), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        // A success message appears only when the server reports status true; a
                        // false status shows nothing.
                        if (response.body().getData().getSendInvitation().getStatus()) {
                            Snackbar.make(mainInviteUserLayout, context.getResources().getText(R.string.send_invite_success), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainInviteUserLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, e -> {
                    e.printStackTrace();
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(mainInviteUserLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    public void askForContactPermission() {
            // Before Android M, permissions are granted at install, so the picker opens directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // If the user has refused before, a short explanation is shown first. The
                    // permission request is made when that dialog is dismissed, whether by OK or
                    // by backing out.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Contacts access needed");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setMessage("please confirm Contacts access");
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                requestPermissions(
                                        new String[]
                                                {Manifest.permission.READ_CONTACTS}
                                        , PERMISSION_REQUEST_CONTACT);
                            }
                        });
                        builder.show();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CONTACT);
                    }
                } else {
                    getContact();
                }
            } else {
                getContact();
            }
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CONTACT:
                // An empty grantResults array counts as a denial and shows the not-granted
                // message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getContact();
                }
                else {
                    Snackbar.make(mainInviteUserLayout, context.getString(R.string.not_granted_contacts_permission),Snackbar.LENGTH_LONG).show();
                }
        }
    }

    private void getContact() {
        // The picker returns the chosen contact's URI to onActivityResult under PICK_CONTACT.
        final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        startActivityForResult(intent, PICK_CONTACT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result with any other request code, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_CONTACT) {
                fetchContacts(data);
            }
        }
    }

    // Several numbers: let the user pick one; otherwise invite the single (or empty) number directly
    private void fetchContacts(Intent data) {
        Cursor c = null;
        String contactNumber = "";
        List<String> items = new ArrayList<>();
        try {
            // The contact id is the last segment of the returned contact URI, and it is used to
            // select that contact's phone rows.
            String contactId = data.getData().getLastPathSegment();
            c = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
            int numberCol = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            if (c.moveToFirst()) {
                // Every phone row is gathered into items, and contactNumber ends up holding the
                // last one.
                while (!c.isAfterLast()) {
                    contactNumber = c.getString(numberCol);
                    items.add(contactNumber);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
            // The choice dialog is built every time, but it is only shown when there is more than
            // one number.
            final CharSequence[] numberChoices = items.toArray(new String[items.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Choose a number");
            builder.setItems(numberChoices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    String selectedText = numberChoices[item].toString();
                    // Setting the text fires the search watcher, so the list is filtered by the
                    // chosen number as well as the invite being sent.
                    enterUsername.setText(selectedText);
                    sendInvite(selectedText);
                }
            });
            AlertDialog alert = builder.create();
            if(items.size()>1){
                alert.show();
            }else{
                // With a single number, the invite goes out right away without touching the search
                // box. With no numbers, an empty string is sent.
                sendInvite(contactNumber.toString());
            }
            if(contactNumber!=null && contactNumber.length()>0){
            }
        }
    }
}
