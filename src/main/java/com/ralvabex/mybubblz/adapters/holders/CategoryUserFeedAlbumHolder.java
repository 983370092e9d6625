/*
 * Renders one album entry of the feed. bindViews fills the header (shared label, author avatar and
 * name, and a description with an optional bubble link and a relative time), then the album image,
 * text, counts, like state, rating icon and the seek bar. bindViews also stores the activity and
 * position that a click later uses. A tap on the row or on the comment icon serializes that
 * activity to JSON and swaps in a detail fragment, so bindViews must run before any click. The
 * signed-in user is read once from default shared preferences and is used to label the viewer's
 * own posts as "You". The Toro attach, detach and bind hooks are empty; data arrives only through
 * bindViews.
 */
package com.ralvabex.mybubblz.adapters.holders;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.dashboard.FeedDetailFragment;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Album;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.utils.ShortCount;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.toro.ToroAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class CategoryUserFeedAlbumHolder extends ToroAdapter.ViewHolder implements View.OnClickListener {

    private Context context;
    private Fragment fragment;
    /**
     * Signed-in user parsed from preferences; compared with the author to pick the "You" label.
     */
    private User user;
    /**
     * Activity and position from the latest bindViews call; startFeedDetail sends both to the
     * detail screen.
     */
    private Activity activity;
    private int position;

    public final View includeTitle;
    public final View includeFooter;
    public final TextView shareTitle;
    public final RelativeLayout relativeForUserData;
    public final RelativeLayout relativeContextMenu;
    public final CircleImageView originalAuthorAvatar;
    public final TextView usernameCreator;
    public final TextView feedsDescription;
    public final ImageView feedsImage;
    public final TextView albumName;
    public final TextView albumDescription;
    public final LinearLayout linearHideWhenShowSeekbar;
    public final LinearLayout seekBarRelative;
    public final ImageView ratingItem;
    public final TextView ratingItemCount;
    public final TextView visitItemCount;
    public final ImageView likeItem;
    public final TextView likeItemCount;
    public final ImageView commentItem;
    public final TextView commentItemCount;
    public final TextView confirmRating;
    public final DiscreteSeekBar ratingSeekBar;


    public CategoryUserFeedAlbumHolder(View itemView, Context context, Fragment fragment) {
        super(itemView);
        this.context = context;
        this.fragment = fragment;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Gson returns null for a null string, so with no "user" entry this field is null, and
        // bindViews then fails on user.getUsername() whenever an author exists; a stored user is
        // therefore a precondition.
        user = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);
        itemView.setOnClickListener(this);


        includeTitle = itemView.findViewById(R.id.feedTitle);
        includeFooter = itemView.findViewById(R.id.feedFooter);
        // Header ids are looked up inside the included title layout and footer ids inside the
        // included footer, so the same ids can appear in both parts without clashing.
        shareTitle = (TextView) includeTitle.findViewById(R.id.shareTitle);
        relativeForUserData = (RelativeLayout) includeTitle.findViewById(R.id.relativeForUserData);
        relativeContextMenu = (RelativeLayout) includeTitle.findViewById(R.id.relativeContextMenu);
        originalAuthorAvatar = (CircleImageView) includeTitle.findViewById(R.id.originalAuthorAvatar);
        usernameCreator = (TextView) includeTitle.findViewById(R.id.usernameCreator);
        feedsDescription = (TextView) includeTitle.findViewById(R.id.feedsDescription);
        feedsImage = (ImageView) itemView.findViewById(R.id.feedsImage);
        albumName = (TextView) itemView.findViewById(R.id.albumName);
        albumDescription = (TextView) itemView.findViewById(R.id.albumDescription);
        linearHideWhenShowSeekbar = (LinearLayout) includeFooter.findViewById(R.id.linearHideWhenShowSeekbar);
        seekBarRelative = (LinearLayout) includeFooter.findViewById(R.id.seekBarRelative);
        ratingItem = (ImageView) includeFooter.findViewById(R.id.ratingItem);
        ratingItemCount = (TextView) includeFooter.findViewById(R.id.ratingItemCount);
        visitItemCount = (TextView) includeFooter.findViewById(R.id.visitItemCount);
        likeItem = (ImageView) includeFooter.findViewById(R.id.likeItem);
        likeItemCount = (TextView) includeFooter.findViewById(R.id.likeItemCount);
        commentItem = (ImageView) includeFooter.findViewById(R.id.commentItem);
        commentItemCount = (TextView) includeFooter.findViewById(R.id.commentItemCount);
        confirmRating = (TextView) includeFooter.findViewById(R.id.confirmRatingButton);
        ratingSeekBar = (DiscreteSeekBar) includeFooter.findViewById(R.id.ratingSeekBar);

        itemView.setOnClickListener(this);
        // The comment icon shares this listener, and since onClick handles every id through its
        // default branch, it opens the same detail screen as a row tap.
        commentItem.setOnClickListener(this);
    }

    @Override
    public void onAttachedToWindow() {

    }

    @Override
    public void onDetachedFromWindow() {

    }

    @Override
    public void onClick(View view) {
        try {
            // The switch has no specific cases, so every clicked view goes to the detail screen.
            // An IllegalArgumentException raised on the way is printed and swallowed, leaving the
            // click without effect.
            switch (view.getId()) {
                default:
                    startFeedDetail();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void bind(RecyclerView.Adapter adapter, Object item) {

    }

    /**
     * Passes the stored activity as JSON under "activity" and the position under "position". The
     * context must be an android.app.Activity; the cast is outside the try/catch in onClick.
     * Adding the transaction to the back stack lets Back return to the feed.
     */
    private void startFeedDetail() {
        Fragment feedDetail = new FeedDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("activity", new Gson().toJson(activity));
        bundle.putInt("position", position);
        feedDetail.setArguments(bundle);
        ((android.app.Activity) context).getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, feedDetail, "FeedDetailID")
                .commit();
    }

    /**
     * Callers must pass a non-null activity and album. The activity and position are stored first
     * so that a later tap opens the item that is shown.
     */
    public void bindViews(Album album, final Activity activity, int position) {
        this.activity = activity;
        this.position = position;

        if (activity.getShared())
            shareTitle.setVisibility(View.VISIBLE);
        else
            shareTitle.setVisibility(View.GONE);

        // A shared post prefers its original author over the sharer. If both are null, the header
        // shows the default avatar and "deleted".
        User author = null;
        if (activity.getOriginalAuthor() != null) {
            author = activity.getOriginalAuthor();
        } else if (activity.getAuthor() != null) {
            author = activity.getAuthor();
        }

        if (author != null) {
            // The + "" turns a null avatar URL into the text "null", so Picasso always gets a
            // string; a failed load falls back to the default avatar in onError.
            Picasso.with(context)
                    .load(author.getAvatarUrl() + "")
                    .into(originalAuthorAvatar, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
                        }
                    });

            String authorUserName;
            // The creator style string takes two arguments, a display name and the username. The
            // display name is "You" when the author's username equals the signed-in user's,
            // otherwise the author's first name; the result is parsed as HTML.
            if (user.getUsername().equals(author.getUsername())) {
                authorUserName = String.format(context.getString(R.string.dashboard_creator_style),
                        "You", author.getUsername());
            } else {
                authorUserName = String.format(context.getString(R.string.dashboard_creator_style),
                        author.getFirstName(), author.getUsername());
            }
            usernameCreator.setText(Html.fromHtml(authorUserName));
        } else {
            originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
            usernameCreator.setText("deleted");
        }

        feedsImage.setVisibility(View.VISIBLE);
        Picasso.with(context).load("" + album.getAvatarUrl()).into(feedsImage);
        // A rating that rounds to zero is shown as a plain "0". For example, 0.4 or -0.5 shows
        // "0", while 3.27 shows "3.3" from the one-decimal format.
        if (Math.round(album.getRating()) == 0)
            ratingItemCount.setText("0");
        else
            ratingItemCount.setText(String.format(Locale.getDefault(), "%.1f", album.getRating()));
        albumName.setText(album.getName());
        albumDescription.setText(album.getDescription());

        ShortCount shortCount = new ShortCount();
        visitItemCount.setText(shortCount.format(album.getVisitsCount()));
        likeItemCount.setText(shortCount.format(album.getLikesCount()));
        commentItemCount.setText(shortCount.format(album.getCommentsCount()));

        if (album.getLiked())
            likeItem.setImageResource(R.drawable.like_icon_click);
        else
            likeItem.setImageResource(R.drawable.like_icon);

        // The bubble link is a ClickableSpan, which needs LinkMovementMethod to receive taps.
        // Without a bubble the method is cleared, so a reused holder does not keep link handling
        // from an earlier bind.
        if (activity.getSBubble() != null) {
            feedsDescription.setMovementMethod(LinkMovementMethod.getInstance());
            feedsDescription.setText(ifFeedHaveBubble(activity.getUserFriendlyName(),
                    activity.getSBubble(), "in ", activity.getCreatedAt()));
        } else {
            feedsDescription.setMovementMethod(null);
            feedsDescription.setText(ifFeedWithoutBubble(activity.getCreatedAt(), activity.getUserFriendlyName()));
        }

        // Uses the same rounding as the count text. A rating of 0.3 gets the default icon, -2.6
        // rounds to -3 and gets the red icon, and 4.2 rounds to 4 and gets the normal rated icon.
        if (Math.round(album.getRating()) == 0)
            ratingItem.setImageResource(R.drawable.rating_default);
        else
            setCorrectRatingIcon(Math.round(album.getRating()), ratingItem);

        // Puts the seek bar at the signed-in user's own rating of this album.
        ratingSeekBar.setProgress(album.getUserRating());

    }

    /**
     * Picks the red icon only for rounded ratings from -10 to -1; any other value passed in,
     * including positives, gets the rated icon. Zero never reaches this method because bindViews
     * handles it first.
     */
    private void setCorrectRatingIcon(int rating, ImageView image) {
        if (rating >= -10 && rating <= -1) {
            image.setImageResource(R.drawable.seek_bar_rating_red);
        } else {
            image.setImageResource(R.drawable.have_rating);
        }
    }

    /**
     * Sends the bubble to BubbleActivity as JSON under "bubble" with request code 1. The context
     * must be an android.app.Activity for the cast and for the result to return to it.
     */
    private void startBubbleActivity(Bubbles bubble) {
        Intent intent = new Intent(context, BubbleActivity.class);
        intent.putExtra("bubble", new Gson().toJson(bubble));
        ((android.app.Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * The bubble name is inserted into a string resource and parsed as HTML. A ClickableSpan then
     * covers the whole parsed text, opening the bubble screen on tap, and updateDrawState turns
     * off the usual link underline.
     */
    private CharSequence ifFeedHaveBubble(String userName, final Bubbles bubble, String string, String createdAt) {
        SpannableStringBuilder builder = new SpannableStringBuilder(Html.fromHtml(String.format(
                context.getString(R.string.dashboard_item_click_bubble), bubble.getName())));
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startBubbleActivity(bubble);
            }

            @Override
            public void updateDrawState(final TextPaint textPaint) {
                textPaint.setUnderlineText(false);
            }
        }, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Joins name, "in", the word bubble, the link and a minute-resolution relative time. For
        // example, user "Ann" gives roughly "Ann in  bubble <link> - 5 minutes ago", with the
        // spans kept.
        return TextUtils.concat(userName, " ", string, " bubble ", builder, " - ", DateUtils.getRelativeTimeSpanString(convertTimeToUnix(createdAt), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" UTC timestamp into epoch milliseconds. A null or unparsable
     * value yields 0, so the relative time is measured from the epoch and not from the post.
     */
    private long convertTimeToUnix(String createdAt) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        long unixtime = 0;
        if (createdAt == null)
            return unixtime;
        try {
            Date date = formatter.parse(createdAt);
            unixtime = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return unixtime;
    }

    /**
     * Builds plain text, so no spans survive. A non-empty name gives "Ann - 5 minutes ago", while
     * an empty name gives " 5 minutes ago" with a leading space. A null name fails on isEmpty.
     */
    private String ifFeedWithoutBubble(String createdAt, String userFriendlyName) {
        return new StringBuilder().append(userFriendlyName)
                .append(userFriendlyName.isEmpty() ? " " : " - ")
                .append(DateUtils.getRelativeTimeSpanString(convertTimeToUnix(createdAt),
                        System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)).toString();
    }

}
