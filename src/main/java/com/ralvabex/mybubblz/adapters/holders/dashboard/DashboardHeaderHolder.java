/*
 * Shows the signed-in user's profile at the head of the dashboard list and passes taps on it back
 * to the owning DashboardFragment. The constructor looks up the header views and makes the holder
 * the click listener for five of them. bindViews must be called separately to fill the views,
 * since the adapter's bind hook does nothing. It reads a User saved as JSON in the default shared
 * preferences. Taps on the avatar or cover open a context menu registered through the fragment,
 * count taps go to the fragment's header callback, and bio taps go to its enterUserBio.
 */
package com.ralvabex.mybubblz.adapters.holders.dashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.dashboard.DashboardFragment;
import com.ralvabex.mybubblz.models.User;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.toro.ToroAdapter;

public class DashboardHeaderHolder extends ToroAdapter.ViewHolder implements View.OnClickListener {
    private final Context context;
    /**
     * May be null; every click branch checks it first, so with no fragment every tap does nothing.
     */
    private DashboardFragment dashboardFragment;
    private CircleImageView avatar;
    private TextView dashboardFirstName;
    private TextView dashboardUsername;
    private TextView bubblesCount;
    private TextView friendsCount;
    private LinearLayout linearZipCodeLayout;
    private TextView userZipCode;
    private TextView enterUserBio;
    private ImageView userCover;
    /**
     * Holds the User parsed by the last bindViews call; it is null before the first call or when
     * nothing is stored under "user".
     */
    private User user;

    public DashboardHeaderHolder(View itemView, Context context, DashboardFragment dashboardFragment) {
        super(itemView);
        
        this.context = context;
        this.dashboardFragment = dashboardFragment;

        avatar = (CircleImageView) itemView.findViewById(R.id.dashboardUserAvatar);
        dashboardFirstName = (TextView) itemView.findViewById(R.id.dashboardFirstName);
        dashboardUsername = (TextView) itemView.findViewById(R.id.dashboardUsername);
        bubblesCount = (TextView) itemView.findViewById(R.id.bubblesTitleCount);
        friendsCount = (TextView) itemView.findViewById(R.id.friendsTitleCount);
        linearZipCodeLayout = (LinearLayout) itemView.findViewById(R.id.linearZipCodeLayout);
        userZipCode = (TextView) itemView.findViewById(R.id.userZipCode);
        enterUserBio = (TextView) itemView.findViewById(R.id.enterUserBio);
        userCover = (ImageView) itemView.findViewById(R.id.userCover);

        // Only these five views react to taps; the name, username and zip code views only display
        // data.
        enterUserBio.setOnClickListener(this);
        bubblesCount.setOnClickListener(this);
        friendsCount.setOnClickListener(this);
        avatar.setOnClickListener(this);
        userCover.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; an id not listed here falls through with no action.
        switch (v.getId()){
            case R.id.dashboardUserAvatar:
                if (dashboardFragment != null) {
                    // Registration happens on each tap, just before showContextMenu, so the
                    // fragment acts as the context menu listener for this view when the menu
                    // opens.
                    dashboardFragment.registerForContextMenu(avatar);
                    avatar.showContextMenu();
                }
                break;

            case R.id.bubblesTitleCount:
                // The callback is fetched again for the call, so both the fragment and its
                // callback are null-checked first.
                if (dashboardFragment != null && dashboardFragment.getHeaderCallback() != null) {
                    dashboardFragment.getHeaderCallback().onBubblesSelected();
                }
                break;

            case R.id.friendsTitleCount:
                if (dashboardFragment != null && dashboardFragment.getHeaderCallback() != null) {
                    dashboardFragment.getHeaderCallback().onFriendsSelected();
                }
                break;

            case R.id.userCover:
                if (dashboardFragment != null) {
                    dashboardFragment.registerForContextMenu(userCover);
                    userCover.showContextMenu();
                }
                break;

            case R.id.enterUserBio:
                if (dashboardFragment != null) {
                    dashboardFragment.enterUserBio();
                }
                break;
        }
    }

    @Override
    public void bind(RecyclerView.Adapter adapter, Object item) {

    }

    @Override
    public void onAttachedToWindow() {
        
    }

    @Override
    public void onDetachedFromWindow() {
        
    }

    public void bindViews() {

        // Reads the JSON stored under "user". If the key is missing, getString returns null and
        // Gson's fromJson returns null. The whole block below is then skipped, and the views keep
        // what they already show.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String jsonUser = sharedPreferences.getString("user", null);
        user = gson.fromJson(jsonUser, User.class);

        if (user != null) {
            if (user.getAvatarUrl() != null) {
                // Picasso loads the image asynchronously; if loading fails, the bundled default
                // avatar drawable is shown instead. The "" concatenation turns the value into a
                // String.
                Picasso.with(context).load("" + user.getAvatarUrl()).into(avatar, new Callback() {
                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onError() {
                        avatar.setImageResource(R.drawable.default_avatar);
                    }
                });
            }

            if (user.getCoverImageUrl() != null) {
                Picasso.with(context).load("" + user.getCoverImageUrl()).into(userCover, new Callback() {
                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onError() {
                        userCover.setImageResource(R.drawable.default_cover);
                    }
                });
            }

            // A null field leaves whatever text the view already had rather than clearing it.
            if (user.getFirstName() != null) {
                dashboardFirstName.setText(user.getFirstName());
            }
            if (user.getUsername() != null) {
                dashboardUsername.setText(String.format(context.getString(R.string.dashboard_header_username), user.getUsername()));
            }
            // The zip row is hidden when the code is null or empty. For example, "" sets it to
            // GONE, while "12345" makes it VISIBLE and shows that text.
            if (user.getZipCode() != null && !user.getZipCode().isEmpty()) {
                linearZipCodeLayout.setVisibility(View.VISIBLE);
                userZipCode.setText(user.getZipCode());
            } else {
                linearZipCodeLayout.setVisibility(View.GONE);
            }

            // The counts are always written, with each number inserted into its string resource
            // template through String.format.
            bubblesCount.setText(String.format(context.getString(R.string.dashboard_bubbles), user.getBubblesCount()));
            friendsCount.setText(String.format(context.getString(R.string.dashboard_friends), user.getFriendsCount()));
            // The bio is replaced only by a non-empty description; otherwise the view's existing
            // text stays.
            if (user.getDescription() != null && !user.getDescription().isEmpty()) {
                enterUserBio.setText(user.getDescription());
            }
        }
    }
}
