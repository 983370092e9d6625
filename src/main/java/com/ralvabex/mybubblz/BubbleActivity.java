package com.ralvabex.mybubblz;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.event.EventShowPhoto;
import com.ralvabex.mybubblz.event.EventVisibilityBar;
import com.ralvabex.mybubblz.fragment.albums.AlbumsPhotoFragment;
import com.ralvabex.mybubblz.fragment.bubbles.BubbleBlogFragment;
import com.ralvabex.mybubblz.fragment.bubbles.BubbleFragment;
import com.ralvabex.mybubblz.fragment.bubbles.BubbleMemberListFragment;
import com.ralvabex.mybubblz.fragment.bubbles.ShowFullInfoBubbleFragment;
import com.ralvabex.mybubblz.fragment.bubbles.album.BubbleAlbumsFragment;
import com.ralvabex.mybubblz.fragment.bubbles.chat.BubbleChannelListFragment;
import com.ralvabex.mybubblz.fragment.bubbles.manage.BubbleManageBannedUserFragment;
import com.ralvabex.mybubblz.fragment.bubbles.manage.BubbleManageInfoFragment;
import com.ralvabex.mybubblz.fragment.bubbles.manage.BubbleManageUserFragment;
import com.ralvabex.mybubblz.fragment.bubbles.manage.BubbleManageWidgetFragment;
import com.ralvabex.mybubblz.fragment.photo.PhotoListFragment;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.pusher.NewItem;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.CenteredImageSpan;
import com.ralvabex.mybubblz.utils.notification.FirebasePushNotification;
import com.pusher.android.PusherAndroid;
import com.pusher.client.channel.PrivateChannelEventListener;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BubbleActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, BubbleFragment.OnHeadlineSelectedListener {

    private static final String TAG = BubbleActivity.class.getSimpleName();
    private Bubbles bubble;
    private User user;
    private int choosePosition = 0;
    public int unreadBlogPost = 0;
    public int unreadGallery = 0;
    public int unreadChat = 0;
    public int unreadFeed = 0;
    private RestInterface client;
    public boolean deleteOrLeave = false;
    public boolean joinToBubble = false;
    private String accessToken, clientId;
    private Subscription deleteBubbleSubscription, unreadSubscription, unreadGallerySubscription;
    private AlertDialog dialog;
    private NavigationView navigationView;
    private ConstraintLayout disableCoordinator;
    private FirebasePushNotification pushNotification;
    private AlertDialog notificationAlertDialog;
    private PusherAndroid pusher;
    private Toolbar toolbar;
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bubble);
        client = new RestClient().getApiService();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        user = new Gson().fromJson(preferences.getString("user", null), User.class);
        accessToken = user.getAccessToken();
        clientId = user.getClientId();
        //action bar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        //disable scroll navigation
        disableCoordinator = findViewById(R.id.disableScrollCoordinator);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        getFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
        Bundle bundle = new Bundle();
        if (getIntent() != null) {
            choosePosition = getIntent().getIntExtra("position", -1);
            bubble = new Gson().fromJson(getIntent().getStringExtra("bubble"), Bubbles.class);
            bundle.putString("bubble", getIntent().getStringExtra("bubble"));
            bundle.putString("medium", getIntent().getStringExtra("medium"));
            bundle.putBoolean("fromLink", getIntent().getBooleanExtra("fromLink", false));
            if (bubble.getName() != null) {
                setTitle(bubble.getName());
            }
            updateTitle();
        }
        if (bubble==null || bubble.getUserRole() == null || bubble.getUserRole().equals(getString(R.string.user_role_bubble_admin))) {
            setUnreadCount();
        } else {
            unreadBubble(accessToken, clientId, bubble.getPermalink());
        }

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        BubbleFragment bubbleFragment = new BubbleFragment();
        bubbleFragment.setArguments(bundle);
        startFragment(bubbleFragment, "BubbleDetailID");

        setToolbarClickable();

        pusher = Application.getPusher();
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            AlbumsPhotoFragment albumsPhotoFragment = (AlbumsPhotoFragment) getFragmentManager().findFragmentByTag("ViewPhotoListID");
            PhotoListFragment viewPhotoDetail = (PhotoListFragment) getFragmentManager().findFragmentByTag("ViewPhotoID");
            if (viewPhotoDetail != null && viewPhotoDetail.isOpen) {
                EventBus.getDefault().post(new EventShowPhoto());
            }
            if (albumsPhotoFragment != null && albumsPhotoFragment.getPhotoAdapter() != null
                    && albumsPhotoFragment.getPhotoAdapter().getEditMode() && viewPhotoDetail == null) {
                albumsPhotoFragment.exitFromEditMode();
            } else {
                getFragmentManager().popBackStack();
            }
            toolbar.setVisibility(View.VISIBLE);
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("position", choosePosition);
            returnIntent.putExtra("isDelete", deleteOrLeave);
            returnIntent.putExtra("joinToBubble", joinToBubble);
            returnIntent.putExtra("bubble", new Gson().toJson(bubble));
            setResult(RESULT_OK, returnIntent);
            finish();
        }

    }

    @Subscribe
    public void onEventVisibleBar(EventVisibilityBar event) {
        if (toolbar.isShown()) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Bundle bundle = new Bundle();
        int id = item.getItemId();

        if (id == R.id.nav_bubble_dashboard) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("isDashboard", true);
            returnIntent.putExtra("position", choosePosition);
            returnIntent.putExtra("isDelete", deleteOrLeave);
            returnIntent.putExtra("joinToBubble", joinToBubble);
            returnIntent.putExtra("bubble", new Gson().toJson(bubble));
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (id == R.id.nav_bubbles_members) {
            bundle.putString("bubble", new Gson().toJson(bubble));
            BubbleMemberListFragment memberListFragment = (BubbleMemberListFragment) getFragmentManager().findFragmentByTag("MemberListID");
            if (memberListFragment == null) {
                memberListFragment = new BubbleMemberListFragment();
                memberListFragment.setArguments(bundle);
                startFragment(memberListFragment, "MemberListID");
            }
        } else if (id == R.id.nav_bubbles_feed) {
            BubbleFragment detailFragment = (BubbleFragment) getFragmentManager().findFragmentByTag("BubbleDetailID");
            if (detailFragment == null) {
                bundle.putString("bubble", new Gson().toJson(bubble));
                BubbleFragment bubbleFragment = new BubbleFragment();
                bubbleFragment.setArguments(bundle);
                startFragment(bubbleFragment, "BubbleDetailID");
            }
        } else if (id == R.id.nav_bubbles_chat) {
            BubbleChannelListFragment bubbleChannelListFragment = (BubbleChannelListFragment) getFragmentManager().findFragmentByTag("BubbleWidgetChatID");
            if (bubbleChannelListFragment == null) {
                bundle.putString("bubble", new Gson().toJson(bubble));
                bubbleChannelListFragment = new BubbleChannelListFragment();
                bubbleChannelListFragment.setArguments(bundle);
                startFragment(bubbleChannelListFragment, "BubbleWidgetChatID");
            }
        } else if (id == R.id.nav_bubble_gallery) {
            BubbleAlbumsFragment bubbleAlbumsFragment = (BubbleAlbumsFragment) getFragmentManager().findFragmentByTag("BubbleAlbumListID");
            if (bubbleAlbumsFragment == null) {
                bundle.putString("bubble", new Gson().toJson(bubble));
                bubbleAlbumsFragment = new BubbleAlbumsFragment();
                bubbleAlbumsFragment.setArguments(bundle);
                startFragment(bubbleAlbumsFragment, "BubbleAlbumListID");
            }
        } else if (id == R.id.nav_bubble_blog) {
            BubbleBlogFragment bubbleBlogFragment = (BubbleBlogFragment) getFragmentManager().findFragmentByTag("BubbleBlogFeedID");
            if (bubbleBlogFragment == null) {
                bundle.putString("bubble", new Gson().toJson(bubble));
                bubbleBlogFragment = new BubbleBlogFragment();
                bubbleBlogFragment.setArguments(bundle);
                startFragment(bubbleBlogFragment, "BubbleBlogFeedID");
            }
        } else if (id == R.id.nav_bubble_info) {
            bundle.putString("bubble", new Gson().toJson(bubble));
            ShowFullInfoBubbleFragment fullInfoBubbleFragment = new ShowFullInfoBubbleFragment();
            fullInfoBubbleFragment.setArguments(bundle);
            startFragment(fullInfoBubbleFragment, "BubbleFullInfoID");
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void setToolbarClickable() {
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BubbleMemberListFragment memberListFragment = (BubbleMemberListFragment) getFragmentManager().findFragmentByTag("MemberListID");
                BubbleFragment bubbleFragment = (BubbleFragment) getFragmentManager().findFragmentByTag("BubbleDetailID");
                BubbleChannelListFragment channelListFragment = (BubbleChannelListFragment) getFragmentManager().findFragmentByTag("BubbleWidgetChatID");
                BubbleAlbumsFragment albumsFragment = (BubbleAlbumsFragment) getFragmentManager().findFragmentByTag("BubbleAlbumListID");
                BubbleBlogFragment bubbleBlogFragment = (BubbleBlogFragment) getFragmentManager().findFragmentByTag("BubbleBlogFeedID");
                if (memberListFragment != null && memberListFragment.isVisible()) {
                    memberListFragment.getFriendsRecyclerView().smoothScrollToPosition(0);
                } else if (bubbleFragment != null && bubbleFragment.isVisible()) {
                    bubbleFragment.getUserPostRecyclerView().smoothScrollToPosition(0);
                } else if (channelListFragment != null && channelListFragment.isVisible()) {
                    channelListFragment.getAllChannelRecyclerView().smoothScrollToPosition(0);
                } else if (albumsFragment != null && albumsFragment.isVisible()) {
                    albumsFragment.getAlbumRecyclerView().smoothScrollToPosition(0);
                } else if (bubbleBlogFragment != null && bubbleBlogFragment.isVisible()) {
                    bubbleBlogFragment.getBlogFeedRecyclerView().smoothScrollToPosition(0);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("mybubblz_pusher_notification"));
        if (pusher != null && user != null
                && pusher.getPrivateChannel(String.format(getString(R.string.channel_current_use_dashboard), user.getId())) != null) {
            pusher.getPrivateChannel(String.format(getString(R.string.channel_current_use_dashboard), user.getId()))
                    .bind(getString(R.string.channel_event_new_feed_item_added), privateDashboard);
        } else if (pusher != null && user != null) {
            pusher.subscribePrivate(String.format(getString(R.string.channel_current_use_dashboard), user.getId()),
                    privateDashboard, getString(R.string.channel_event_new_feed_item_added));
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        if (pusher != null && user != null
                && pusher.getPrivateChannel(String.format(getString(R.string.channel_current_use_dashboard), user.getId())) != null) {
            pusher.getPrivateChannel(String.format(getString(R.string.channel_current_use_dashboard), user.getId()))
                    .unbind(getString(R.string.channel_event_new_feed_item_added), privateDashboard);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private final PrivateChannelEventListener privateDashboard = new PrivateChannelEventListener() {
        @Override
        public void onSubscriptionSucceeded(String channelName) {
            Log.d(TAG, channelName);
        }

        @Override
        public void onAuthenticationFailure(String message, Exception e) {

        }

        @Override
        public void onEvent(String channelName, String eventName, final String data) {
            Log.d(TAG, channelName);
            Log.d(TAG, eventName);
            Log.d(TAG, data);
            if (eventName.equals(getString(R.string.channel_event_new_feed_item_added))) {
                BubbleFragment bubbleFragment = (BubbleFragment) getFragmentManager().findFragmentByTag("BubbleDetailID");
                if (bubbleFragment != null) {
                    NewItem newItem = new Gson().fromJson(data, NewItem.class);
                    Edge<Activity> dashboardItemEdge = new Edge<>();
                    dashboardItemEdge.setResponse(newItem.fillActivityField(BubbleActivity.this));
                    bubbleFragment.addNewItem(dashboardItemEdge);
                }
                BubbleBlogFragment bubbleBlogFragment = (BubbleBlogFragment) getFragmentManager().findFragmentByTag("BubbleBlogFeedID");
                if (bubbleBlogFragment != null) {
                    NewItem newItem = new Gson().fromJson(data, NewItem.class);
                    Edge<Activity> dashboardItemEdge = new Edge<>();
                    dashboardItemEdge.setResponse(newItem.fillActivityField(BubbleActivity.this));
                    bubbleBlogFragment.addNewItem(dashboardItemEdge);
                }
            }
        }
    };

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pushNotification = new FirebasePushNotification(BubbleActivity.this, user);
            if (notificationAlertDialog != null && notificationAlertDialog.isShowing()) {
                notificationAlertDialog.dismiss();
            }
            notificationAlertDialog = pushNotification.showDialog(intent);
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deleteBubbleSubscription != null && !deleteBubbleSubscription.isUnsubscribed()) {
            deleteBubbleSubscription.unsubscribe();
            deleteBubbleSubscription = null;
        }
        if (unreadSubscription != null && !unreadSubscription.isUnsubscribed()) {
            unreadSubscription.unsubscribe();
            unreadSubscription = null;
        }
        if (unreadGallerySubscription != null && !unreadGallerySubscription.isUnsubscribed()) {
            unreadGallerySubscription.unsubscribe();
            unreadGallerySubscription = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.manage_bubble, menu);
        MenuItem manageUser = menu.findItem(R.id.manage_user);
        MenuItem manageBanUser = menu.findItem(R.id.manage_ban_user);
        MenuItem manageBubbleInfo = menu.findItem(R.id.manage_bubble_info);
        MenuItem deleteBubble = menu.findItem(R.id.delete_bubble);
        MenuItem shareBubble = menu.findItem(R.id.share_bubble);

        manageUser.setTitle(titleWithIcon(manageUser, R.drawable.menu_manage_users));
        manageBanUser.setTitle(titleWithIcon(manageBanUser, R.drawable.banned_member));
        manageBubbleInfo.setTitle(titleWithIcon(manageBubbleInfo, R.drawable.menu_bubbles));
        deleteBubble.setTitle(titleWithIcon(deleteBubble, R.drawable.delete_bubble));
        shareBubble.setTitle(titleWithIcon(shareBubble, R.drawable.share_link));

        if (bubble.getUserRole() != null) {
            if (bubble.getUserRole().equals(getString(R.string.user_role_bubble_owner))) {
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setVisible(true);
                }
            } else {
                for (int i = 0; i < menu.size(); i++) {
                    if (!menu.getItem(i).equals(shareBubble)) {
                        menu.getItem(i).setVisible(false);
                    }
                }
            }
        } else {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Bundle bundle = new Bundle();
        bundle.putString("bubble", new Gson().toJson(bubble));
        if (id == R.id.manage_user) {
            Fragment fragment = new BubbleManageUserFragment();
            fragment.setArguments(bundle);
            startManageFragment(fragment, "BubbleManageUserID");
            return true;
        } else if (id == R.id.manage_ban_user) {
            Fragment fragment = new BubbleManageBannedUserFragment();
            fragment.setArguments(bundle);
            startManageFragment(fragment, "BubbleManageBannedUserID");
            return true;
        } else if (id == R.id.manage_bubble_info) {
            Fragment fragment = new BubbleManageInfoFragment();
            fragment.setArguments(bundle);
            startManageFragment(fragment, "BubbleManageInfoID");
            return true;
        } else if (id == R.id.manage_widgets) {
            Fragment fragment = new BubbleManageWidgetFragment();
            fragment.setArguments(bundle);
            startManageFragment(fragment, "BubbleManageWidgetID");
            return true;
        } else if (id == R.id.delete_bubble) {
            showAlertDialog();
            return true;
        } else if (id == R.id.share_bubble) {
            String linkValue = "https://app.example/bubbles/" + bubble.getPermalink();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("link", linkValue);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(BubbleActivity.this, "The link have been copied successfully", Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    private final FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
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
    public void onMediaSelected() {

    }

    @Override
    public void onMemberSelected() {

    }

    public void setUnreadCount() {
        Log.d(TAG, "update bubble unread counts");
    }

    private SpannableString titleWithIcon(MenuItem item, int image) {
        CenteredImageSpan imageSpan = new CenteredImageSpan(this, image);
        CharSequence title;
        if (image == R.drawable.delete_bubble) {
            CharSequence originalData = Html.fromHtml(String.format(getString(R.string.menu_bubble_delete_item), item.getTitle()));
            title = TextUtils.concat("    ", originalData);
        } else {
            title = "    " + item.getTitle();
        }
        SpannableString spannableString = new SpannableString(title);
        spannableString.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }


    private void startFragment(Fragment fragment, String tag) {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .commit();
    }

    private void startManageFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getFragmentManager();
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            onBackPressed();
        }
        fragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, fragment, tag)
                .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                if (data.getBooleanExtra("isDashboard", false)) {
                    Intent returnIntent = new Intent(BubbleActivity.this, MainActivity.class);
                    returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(returnIntent);
                    finish();
                }
            } else if (requestCode == 10) {
                if (data.getBooleanExtra("isDashboard", false)) {
                    Intent mainIntent = new Intent(BubbleActivity.this, MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    finish();
                }
            }
        }
    }

    public void setBubble(Bubbles bubble) {
        this.bubble = bubble;
        updateTitle();
    }

    private void updateTitle() {
        if (bubble.getName() != null) {
            setTitle(bubble.getName());
        }
    }

    private void showAlertDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BubbleActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.custom_alert_dialog_bubble, null);
        alertDialog.setView(dialogLayout);

        TextView alertTitle = dialogLayout.findViewById(R.id.alertBubbleTitle);
        TextView alertMessage = dialogLayout.findViewById(R.id.alertBubbleMessage);
        Button dontDeleteBtn = dialogLayout.findViewById(R.id.cancelDeleteLeaveBubble);
        Button deleteBtn = dialogLayout.findViewById(R.id.doDeleteLeaveBubble);

        alertTitle.setText(getString(R.string.bubble_delete_title));
        alertMessage.setText(String.format(getString(R.string.bubble_delete_message), bubble.getName()));
        deleteBtn.setText(getString(R.string.bubble_delete));

        dialog = alertDialog.create();

        dontDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteBubble(bubble.getId(), accessToken, clientId);
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    private void deleteBubble(int bubbleId, String accessToken, String clientId) {
        FrameLayout coordinatorLayout = findViewById(R.id.content_frame);
        String mutation = String.format(getString(R.string.deleteBubble), bubbleId);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), mutation);
        deleteBubbleSubscription = client.deleteBubble(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            Log.d("TAG", new Gson().toJson(response.body()));
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                if (response.body().getData().getDestroyBubble().getStatus()) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    deleteOrLeave = true;
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("position", choosePosition);
                                    returnIntent.putExtra("isDelete", deleteOrLeave);
                                    returnIntent.putExtra("joinToBubble", joinToBubble);
                                    returnIntent.putExtra("bubble", new Gson().toJson(bubble));
                                    setResult(RESULT_OK, returnIntent);
                                    finish();
                                } else {
                                    Snackbar.make(coordinatorLayout, getString(R.string.bubble_error_delete_bubble), Snackbar.LENGTH_LONG).show();
                                }
                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(coordinatorLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        }, error -> {
                            error.printStackTrace();
                            if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                                Snackbar.make(coordinatorLayout, getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            deleteBubbleSubscription.unsubscribe();
                            deleteBubbleSubscription = null;
                        }
                );
    }

    public void unreadBubble(String accessToken, String clientId, String permalinks) {
        FrameLayout coordinatorLayout = findViewById(R.id.content_frame);
        String bubbleCounters = String.format(getString(R.string.bubbleCounters), permalinks);
        System.out.println(bubbleCounters);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), bubbleCounters);
        unreadSubscription = client.bubbleCounters(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            System.out.println(new Gson().toJson(response.body()));
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                unreadBlogPost = response.body().getData().getCounters().getBlogUnreadItemsCount();
                                unreadFeed = response.body().getData().getCounters().getFeedUnreadItemsCount();
                                unreadChat = response.body().getData().getCounters().getChatUnreadItemsCount();
                                unreadGallery = response.body().getData().getCounters().getGalleryUnreadItemsCount();
                                Log.d(TAG, "notification " + unreadBlogPost);
                                setUnreadCount();
                            } else {
                                if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    Snackbar.make(coordinatorLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                                setUnreadCount();
                            }
                        }, error -> {
                            setUnreadCount();
                            if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                                Snackbar.make(coordinatorLayout, getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            error.printStackTrace();
                        }
                );
    }
}
