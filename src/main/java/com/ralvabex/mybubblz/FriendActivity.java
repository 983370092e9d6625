/*
 * Shows another user's profile, starting with a FriendFragment built from the "user" JSON in the
 * launching intent, while the signed-in user comes from the "user" JSON in default shared
 * preferences. Drawer items swap fragments into content_frame under fixed tags, and those tags are
 * how back handling, the toolbar tap and the Pusher listener find the live fragments. Between
 * onResume and onStop it listens for local "mybubblz_pusher_notification" broadcasts and for
 * new-feed-item events on the signed-in user's private dashboard channel. Leaving the screen hands
 * a result Intent back to the caller, carrying isDelete and deleteUserId or isDashboard.
 */
package com.ralvabex.mybubblz;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.event.EventShowPhoto;
import com.ralvabex.mybubblz.event.EventVisibilityBar;
import com.ralvabex.mybubblz.fragment.friends.FriendAlbumsFragment;
import com.ralvabex.mybubblz.fragment.friends.FriendBubblesFragment;
import com.ralvabex.mybubblz.fragment.friends.FriendFragment;
import com.ralvabex.mybubblz.fragment.photo.PhotoListFragment;
import com.ralvabex.mybubblz.fragment.profile.ShowFullInformationFragment;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.pusher.NewItem;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.notification.FirebasePushNotification;
import com.pusher.android.PusherAndroid;
import com.pusher.client.channel.PrivateChannelEventListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscription;

/**
 * Hosts the friend screens and receives drawer clicks; both FriendFragment callbacks it implements
 * are empty.
 */
public class FriendActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        FriendFragment.OnHeadlineSelectedListener {

    private static final String TAG = FriendActivity.class.getSimpleName();
    private android.support.v7.app.ActionBar mActionBar;
    private Toolbar toolbar;
    private RestInterface client;
    private Subscription currentUser;
    private String accessToken;
    private String clientId;
    /**
     * Signed-in user, used for the title comparison, the Pusher channel name and the notification
     * dialogs.
     */
    private User user;
    /**
     * Shown user, serialized into the arguments of every fragment the drawer opens; replaceable
     * through setFriendUser.
     */
    private User friendUser;
    private FirebasePushNotification pushNotification;
    /**
     * Dialog from the latest notification broadcast, kept so the next broadcast can dismiss it
     * before showing its own.
     */
    private AlertDialog notificationAlertDialog;
    /**
     * Shared Pusher client from Application; every use checks it for null.
     */
    private PusherAndroid pusher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);

        client = new RestClient().getApiService();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Requires a "user" JSON entry in default preferences; accessToken and clientId are copied
        // from it.
        user = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);
        accessToken = user.getAccessToken();
        clientId = user.getClientId();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();

        getFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        final Bundle bundle = new Bundle();

        if (getIntent() != null) {
            // The raw extra string is forwarded unchanged as the fragment's "user" argument, so
            // the fragment parses the same JSON as this activity.
            friendUser = new Gson().fromJson(getIntent().getStringExtra("user"), User.class);
            bundle.putString("user", getIntent().getStringExtra("user"));

            // The title falls back from first name to username; when the shown user has the
            // signed-in user's username, the profile label overrides both.
            if (friendUser.getFirstName() != null) {
                setTitle(friendUser.getFirstName());
            } else {
                setTitle(friendUser.getUsername());
            }

            if (friendUser.getUsername().equals(user.getUsername())) {
                setTitle(getString(R.string.navigation_view_item_profile));
            }
        }

        FriendFragment fragment = new FriendFragment();
        fragment.setArguments(bundle);
        // Added without a back stack entry, so a back press with an empty stack leaves the
        // activity rather than removing this fragment.
        startFragment(fragment, "FriendsDetailID");

        setToolbarClickable();

        pusher = Application.getPusher();

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The up arrow runs the same logic as the system back button, including drawer closing and
        // result reporting.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Handles back in three tiers: an open drawer is only closed; otherwise a back stack entry is
     * popped; only with an empty stack does the activity finish, first setting RESULT_OK with data
     * from FriendFragment if it is still attached.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            // EventShowPhoto is posted before the pop whenever the "ViewPhotoID" photo list is
            // attached and has isOpen set.
            PhotoListFragment photoListFragment = (PhotoListFragment) getFragmentManager().findFragmentByTag("ViewPhotoID");
            if(photoListFragment != null) {
                if(photoListFragment.isOpen) {
                    EventBus.getDefault().post(new EventShowPhoto());
                }
            }
            getFragmentManager().popBackStack();
        } else {
            // isDelete is always reported from the fragment, deleteUserId only when the fragment
            // still holds a user; without the fragment no result is set.
            FriendFragment friendFragment = (FriendFragment) getFragmentManager().findFragmentByTag("FriendsDetailID");
            if (friendFragment != null) {
                Intent data = new Intent();
                data.putExtra("isDelete", friendFragment.isDeleteUser);
                if(friendFragment.getUser() != null) {
                    data.putExtra("deleteUserId", friendFragment.getUser().getId());
                }
                setResult(RESULT_OK, data);
            }
            super.onBackPressed();
        }
    }

    /**
     * After every push or pop the up arrow and its click handler are installed again, keeping the
     * toolbar wired to onBackPressed.
     */
    private final FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            Log.d(TAG, "back stack size " + getFragmentManager().getBackStackEntryCount());
            if (mActionBar != null) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, hence the isRegistered guard;
        // registration lasts from onStart to onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Removes the receiver added in onResume; the dashboard listener is only unbound, leaving
        // the channel subscribed so the next onResume takes the bind branch.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        if (pusher != null && user != null && pusher.getPrivateChannel(String.format(getString(R.string.channel_current_use_dashboard), user.getId())) != null) {
            pusher.getPrivateChannel(String.format(getString(R.string.channel_current_use_dashboard), user.getId())).unbind(getString(R.string.channel_event_new_feed_item_added), privateDashboard);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver((notificationReceiver),
                new IntentFilter("mybubblz_pusher_notification")
        );
        // The channel name is the format string filled with the signed-in user's id; an already
        // subscribed channel only gets the listener bound, otherwise it is subscribed with the
        // listener for the new-feed-item event in one call.
        if (pusher != null && user != null && pusher.getPrivateChannel(String.format(getString(R.string.channel_current_use_dashboard), user.getId())) != null) {
            // Bind failures are caught and printed so resuming continues.
            try {
                pusher.getPrivateChannel(String.format(getString(R.string.channel_current_use_dashboard), user.getId())).bind(getString(R.string.channel_event_new_feed_item_added), privateDashboard);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (pusher != null && user != null) {
            pusher.subscribePrivate(String.format(getString(R.string.channel_current_use_dashboard), user.getId()), privateDashboard, getString(R.string.channel_event_new_feed_item_added));
        }
    }

    /**
     * Each EventVisibilityBar toggles the toolbar: a shown toolbar becomes GONE, a hidden one
     * VISIBLE.
     */
    @Subscribe
    public void onEventVisibleBar(EventVisibilityBar eventVisibilityBar) {
        if (toolbar.isShown()) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returns isDashboard=true to the caller and finishes instead of opening a fragment.
        if (id == R.id.nav_friend_dashboard) {
            Intent intent = new Intent();
            intent.putExtra("isDashboard", true);
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == R.id.nav_friends_feed) {

            // Feed, gallery and bubbles open a fragment only when none with their tag is found, so
            // picking the item already on screen does nothing; the info item always builds a new
            // ShowFullInformationFragment.
            FriendFragment fragment = (FriendFragment) getFragmentManager().findFragmentByTag("FriendsDetailID");
            Bundle bundle = new Bundle();
            // Arguments reserialize friendUser instead of reusing the intent extra, so a user set
            // through setFriendUser is what the new fragment receives.
            bundle.putString("user", new Gson().toJson(friendUser));
            if (fragment == null) {
                FriendFragment newFragment = new FriendFragment();
                newFragment.setArguments(bundle);
                startFragment(newFragment, "FriendsDetailID");
            }

        } else if (id == R.id.nav_friends_gallery) {

            FriendAlbumsFragment fragment = (FriendAlbumsFragment) getFragmentManager().findFragmentByTag("AlbumsID");
            Bundle bundle = new Bundle();
            bundle.putString("user", new Gson().toJson(friendUser));
            if (fragment == null) {
                FriendAlbumsFragment newFragment = new FriendAlbumsFragment();
                newFragment.setArguments(bundle);
                startFragment(newFragment, "AlbumsID");
            }

        } else if (id == R.id.nav_friend_bubbles) {

            FriendBubblesFragment fragment = (FriendBubblesFragment) getFragmentManager().findFragmentByTag("BubblesID");
            Bundle bundle = new Bundle();
            bundle.putString("user", new Gson().toJson(friendUser));
            if (fragment == null) {
                FriendBubblesFragment newFragment = new FriendBubblesFragment();
                newFragment.setArguments(bundle);
                startFragment(newFragment, "BubblesID");
            }

        } else if (id == R.id.nav_friend_info) {

            Bundle bundle = new Bundle();
            bundle.putString("user", new Gson().toJson(friendUser));
            ShowFullInformationFragment newFragment = new ShowFullInformationFragment();
            newFragment.setArguments(bundle);
            startFragment(newFragment, "FullInfoID");

        }

        // The drawer is closed for every item, including after finish on the dashboard item.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Replaces the content_frame fragment under the given tag without a back stack entry, so
     * drawer switches are not undone by back.
     */
    private void startFragment(Fragment fragment, String tag) {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .commit();
    }

    /**
     * Tapping the toolbar scrolls a list to its top; fragments are checked in the order feed,
     * albums, bubbles, and only the first visible one is scrolled.
     */
    private void setToolbarClickable() {
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FriendFragment friendDetailFragment = (FriendFragment) getFragmentManager().findFragmentByTag("FriendsDetailID");
                FriendAlbumsFragment friendAlbumsFragment = (FriendAlbumsFragment) getFragmentManager().findFragmentByTag("AlbumsID");
                FriendBubblesFragment friendBubblesFragment = (FriendBubblesFragment) getFragmentManager().findFragmentByTag("BubblesID");

                if(friendDetailFragment != null && friendDetailFragment.isVisible()) {
                    friendDetailFragment.getUserPostRecyclerView().smoothScrollToPosition(0);
                } else if (friendAlbumsFragment != null && friendAlbumsFragment.isVisible()) {
                    friendAlbumsFragment.getAlbumRecyclerView().smoothScrollToPosition(0);
                } else if (friendBubblesFragment != null && friendBubblesFragment.isVisible()) {
                    friendBubblesFragment.getBubblesRecyclerView().smoothScrollToPosition(0);
                }

            }
        });
    }

    /**
     * Only later drawer selections use this user; the title and fragments already shown are not
     * updated.
     */
    public void setFriendUser(User friendUser) {
        this.friendUser = friendUser;
    }

    @Override
    public void onMediaSelected() {
    }

    @Override
    public void onBubblesSelected() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 10 are handled the same: a RESULT_OK Intent with isDashboard=true
        // starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an
        // existing MainActivity, and this activity finishes; other codes or results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (data.getBooleanExtra("isDashboard", false)) {
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case 10:
                    if (data.getBooleanExtra("isDashboard", false)) {
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     * Listener for the signed-in user's private dashboard channel, bound in onResume and unbound
     * in onStop.
     */
    private final PrivateChannelEventListener privateDashboard = new PrivateChannelEventListener() {

        @Override
        public void onSubscriptionSucceeded(String channelName) {
            Log.d(TAG, channelName);
        }

        @Override
        public void onEvent(String channelName, final String eventName, final String data) {

            Log.d(TAG, channelName);
            Log.d(TAG, eventName);
            Log.d(TAG, data);

            // Only the new-feed-item event is handled, and only while FriendFragment is attached:
            // the JSON payload becomes a NewItem, its filled Activity is wrapped in an Edge and
            // passed to addNewItem; other events are only logged.
            if (eventName.equals(getString(R.string.channel_event_new_feed_item_added))) {

                FriendFragment friendDetailFragment = (FriendFragment) getFragmentManager().findFragmentByTag("FriendsDetailID");

                if (friendDetailFragment != null) {
                    NewItem newItem = new Gson().fromJson(data, NewItem.class);
                    Edge<Activity> edge = new Edge<>();
                    edge.setResponse(newItem.fillActivityField(FriendActivity.this));
                    friendDetailFragment.addNewItem(edge);
                }

            }

        }

        @Override
        public void onAuthenticationFailure(String message, Exception e) {

        }
    };

    /**
     * Each broadcast builds a new FirebasePushNotification for the signed-in user, closes any
     * dialog still showing from an earlier broadcast, then keeps the new one, so at most one is
     * open.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pushNotification = new FirebasePushNotification(FriendActivity.this, user);

            if (notificationAlertDialog != null && notificationAlertDialog.isShowing()) {
                notificationAlertDialog.dismiss();
            }

            notificationAlertDialog = pushNotification.showDialog(intent);
        }
    };
}
