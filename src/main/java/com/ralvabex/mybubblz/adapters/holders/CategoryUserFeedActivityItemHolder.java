/*
 * Binds one dashboard feed row for a plain user activity: the author header, a message line and a
 * feed description line. The constructor decodes the signed-in user from the "user" shared
 * preference, finds the header views inside the included title layout, and hides the context menu.
 * For each row the caller calls bindViews. It chooses the original author before the plain author,
 * shows "You" for the signed-in user, and writes the description either with a clickable bubble
 * link that opens BubbleActivity or as plain text with a relative time.
 */
package com.ralvabex.mybubblz.adapters.holders;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.vanniktech.emoji.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import im.ene.toro.ToroAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CategoryUserFeedActivityItemHolder extends ToroAdapter.ViewHolder {

    public View itemView;

    private final RelativeLayout relativeContextMenu;

    public final EmojiTextView feedsMessage;
    public final TextView feedsDescription;
    /**
     * Signed-in user decoded from JSON once per holder; bindViews checks it for null before
     * comparing usernames.
     */
    private User user;

    public final CircleImageView originalAuthorAvatar;
    public final TextView usernameCreator;

    public final View includeTitle;
    private Context context;

    public CategoryUserFeedActivityItemHolder(View itemView, Context context) {
        super(itemView);
        this.itemView = itemView;
        includeTitle = itemView.findViewById(R.id.feedTitle);
        this.context = context;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        user = new Gson().fromJson(preferences.getString("user", null), User.class);

        originalAuthorAvatar = (CircleImageView) includeTitle.findViewById(R.id.originalAuthorAvatar);
        usernameCreator = (TextView) includeTitle.findViewById(R.id.usernameCreator);
        feedsDescription = (TextView) includeTitle.findViewById(R.id.feedsDescription);

        feedsMessage = (EmojiTextView) itemView.findViewById(R.id.feedsMessage);

        relativeContextMenu = (RelativeLayout) itemView.findViewById(R.id.relativeContextMenu);
        // INVISIBLE rather than GONE, so the menu is hidden but still takes its space in the
        // layout.
        relativeContextMenu.setVisibility(View.INVISIBLE);
    }

    public void bindViews(Activity activity) {
        User currentUser = null;
        if(activity.getOriginalAuthor()!= null){
            currentUser = activity.getOriginalAuthor();
        }else if (activity.getAuthor()!=null){
            currentUser = activity.getAuthor();
        }

        if(currentUser != null){
            // Load author avatar picture
            Picasso.with(context).load("" + currentUser.getAvatarUrl()).into(originalAuthorAvatar, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
                }
            });
            String description;
            // The "You" form is used only when both usernames are present and equal; any null
            // falls through to the first-name form.
            if(currentUser.getUsername()!= null && user != null && user.getUsername().equals(currentUser.getUsername())){
                description = String.format(context.getString(R.string.dashboard_creator_style),
                        "You",
                        currentUser.getUsername());
            } else {
                description = String.format(context.getString(R.string.dashboard_creator_style),
                        currentUser.getFirstName(),
                        currentUser.getUsername());
            }
            usernameCreator.setText(Html.fromHtml(description));
        } else {
            originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
            usernameCreator.setText("deleted");
        }

        // The message shows the friendly name only when an activity item exists; otherwise it is
        // cleared so a recycled holder does not keep the previous row's text.
        if(activity.getActivityItem() != null) {
            feedsMessage.setText(activity.getUserFriendlyName());
        } else {
            feedsMessage.setText("");
        }

        if(activity.getSBubble() != null){
            // Required for the ClickableSpan to receive taps; the else branch resets it because
            // holders are reused across rows.
            feedsDescription.setMovementMethod(LinkMovementMethod.getInstance());
            feedsDescription.setText(ifFeedHaveBubble(activity.getSBubble(), activity.getUserFriendlyName(), activity.getCreatedAt()));
        } else {
            feedsDescription.setMovementMethod(null);
            feedsDescription.setText(ifFeedWithoutBubble(activity.getCreatedAt(), activity.getUserFriendlyName()));
        }
    }

    private CharSequence ifFeedHaveBubble(final Bubbles bubble, String userNameFeedDescription, String creationTime){

        // The formatted bubble name, parsed from HTML, becomes one clickable span over its full
        // length with no underline; a tap opens BubbleActivity with fromLink set to false.
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(Html.fromHtml(String.format(context.getString(R.string.dashboard_item_click_bubble), bubble.getName())));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                startBubbleActivity(bubble, false);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannableBuilder.setSpan(clickableSpan, 0, spannableBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Result reads as friendly name, " bubble ", the link, " - ", and the creation time
        // relative to now in whole minutes.
        return TextUtils.concat(userNameFeedDescription, " bubble ", spannableBuilder, " - ",
                DateUtils.getRelativeTimeSpanString(
                        convertTimeToUnix(creationTime),
                        (new Date()).getTime(),
                        DateUtils.MINUTE_IN_MILLIS));
    }

    /**
     * Converts a UTC "yyyy-MM-dd HH:mm:ss" string to epoch milliseconds. A null string uses the
     * current time, so the relative time reads as the present; a parse failure prints the trace
     * and returns 0.
     */
    private long convertTimeToUnix(String updatedAt) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long unixTime = 0;

        try {
            Date lang;
            lang = updatedAt == null ? (new Date(System.currentTimeMillis())) : simpleDateFormat.parse(updatedAt);
            unixTime = lang.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return unixTime;
    }

    private String ifFeedWithoutBubble(String updatedAt, String activity) {

        StringBuilder sb = new StringBuilder();
        sb.append(activity);
        // An empty friendly name gets a single space before the time, any other value gets " - ",
        // e.g. "posted" and a time 3 minutes old give "posted - 3 minutes ago".
        if ((activity != null && activity.isEmpty())) {
            sb.append(" ");
        } else {
            sb.append(" - ");
        }
        sb.append(DateUtils.getRelativeTimeSpanString(
                convertTimeToUnix(updatedAt),
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS));
        return sb.toString();
    }

    /**
     * Sends the bubble as JSON under "bubble" plus the fromLink flag, and starts BubbleActivity
     * for result with request code 1; the context must be an Activity for the cast to succeed.
     */
    private void startBubbleActivity(Bubbles bubble, boolean fromLink) {

        Intent bubbleIntentActivity = new Intent(context, BubbleActivity.class);
        bubbleIntentActivity.putExtra("bubble", new Gson().toJson(bubble));
        bubbleIntentActivity.putExtra("fromLink", fromLink);
        ((android.app.Activity)context).startActivityForResult(bubbleIntentActivity, 1);

    }

    @Override
    public void bind(RecyclerView.Adapter adapter, Object o) {

    }

    @Override
    public void onAttachedToWindow() {

    }

    @Override
    public void onDetachedFromWindow() {

    }
}
