/*
 * Shows a feed entry about a bubble using only the shared header: a shared label, the author's
 * avatar and name, and a description that names the bubble. The bubble name is bold, colored and
 * clickable, and a tap on it opens the bubble screen. The row's own click handler and the Toro
 * hooks are empty, so a tap outside the bubble name does nothing. The signed-in user is read once
 * from default shared preferences to label the viewer's own posts as "You".
 */
package com.ralvabex.mybubblz.adapters.holders;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.User;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.toro.ToroAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CategoryUserFeedBubbleHolder extends ToroAdapter.ViewHolder implements View.OnClickListener {

    private Context context;
    private User user;

    public final View includeTitle;
    public final TextView shareTitle;
    public final RelativeLayout relativeForUserData;
    public final RelativeLayout relativeContextMenu;
    public final CircleImageView originalAuthorAvatar;
    public final TextView usernameCreator;
    public final TextView feedsDescription;

    public CategoryUserFeedBubbleHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no "user" entry is stored, and bindViews then fails on user.getUsername() for
        // any author; a stored user is a precondition.
        user = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);
        itemView.setOnClickListener(this);


        includeTitle = itemView.findViewById(R.id.feedTitle);
        shareTitle = (TextView) includeTitle.findViewById(R.id.shareTitle);
        relativeForUserData = (RelativeLayout) includeTitle.findViewById(R.id.relativeForUserData);
        relativeContextMenu = (RelativeLayout) includeTitle.findViewById(R.id.relativeContextMenu);
        // The context menu area is hidden once here, and nothing in this class shows it again, so
        // this row type never offers the menu.
        relativeContextMenu.setVisibility(View.INVISIBLE);
        originalAuthorAvatar = (CircleImageView) includeTitle.findViewById(R.id.originalAuthorAvatar);
        usernameCreator = (TextView) includeTitle.findViewById(R.id.usernameCreator);
        feedsDescription = (TextView) includeTitle.findViewById(R.id.feedsDescription);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onAttachedToWindow() {

    }

    @Override
    public void onDetachedFromWindow() {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void bind(RecyclerView.Adapter adapter, Object item) {

    }

    public void bindViews(Bubbles bubble, Activity activity) {
        if (activity.getShared())
            shareTitle.setVisibility(View.VISIBLE);
        else
            shareTitle.setVisibility(View.GONE);

        // Prefers the original author of a shared post, falling back to the author. If both are
        // null, the avatar and name views are left as they were.
        User author = null;
        if (activity.getOriginalAuthor() != null) author = activity.getOriginalAuthor();
        else author = activity.getAuthor();

        if (author != null) {
            Picasso.with(context).load(author.getAvatarUrl() + "").into(originalAuthorAvatar,
                    new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
                        }
                    });
            String authorUserName;
            // The creator style string takes a display name and a username. The display name is
            // "You" for the signed-in user's own posts, otherwise the author's first name; the
            // result is parsed as HTML.
            if (user.getUsername().equals(author.getUsername())) {
                authorUserName = String.format(context.getString(R.string.dashboard_creator_style),
                        "You", author.getUsername());
            } else {
                authorUserName = String.format(context.getString(R.string.dashboard_creator_style),
                        author.getFirstName(), author.getUsername());
            }
            usernameCreator.setText(Html.fromHtml(authorUserName));
        }

        // LinkMovementMethod is required for the bubble span to receive taps. The activity must
        // carry a bubble, because ifFeedHaveBubble reads its name without a null check.
        feedsDescription.setMovementMethod(LinkMovementMethod.getInstance());
        feedsDescription.setText(ifFeedHaveBubble(activity.getSBubble(),
                activity.getUserFriendlyName() + " in ", activity.getCreatedAt()));
    }

    /**
     * Puts a clickable span, a bold span and a color span over the whole bubble name. The
     * inclusive flags also let the spans cover text inserted at either edge of the name.
     */
    private CharSequence ifFeedHaveBubble(final Bubbles bubble, String userName, String createdAt) {
        SpannableStringBuilder builder = new SpannableStringBuilder(bubble.getName());
        ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(context,
                R.color.colorClickableText));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                startBubbleActivity(bubble);
            }
        };
        builder.setSpan(cs, 0, builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(boldSpan, 0, builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(fcs, 0, builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // The caller passes the name with " in " appended. So user "Ann" and bubble "Cats" give
        // roughly "Ann in  bubble Cats - 2 hours ago", with only "Cats" styled and tappable.
        return TextUtils.concat(userName + " bubble ", builder, " - ",
                DateUtils.getRelativeTimeSpanString(convertTimeToUnix(createdAt),
                        System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" UTC timestamp to epoch milliseconds. A null or unparsable
     * value returns 0, so the relative time counts from the epoch.
     */
    private long convertTimeToUnix(String createdAt) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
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
     * Sends the bubble as JSON under "bubble" with request code 1. The context must be an
     * android.app.Activity, or the cast throws.
     */
    private void startBubbleActivity(Bubbles bubble) {
        Intent intent = new Intent(context, BubbleActivity.class);
        intent.putExtra("bubble", new Gson().toJson(bubble));
        ((android.app.Activity) context).startActivityForResult(intent, 1);
    }
}
