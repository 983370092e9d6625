/*
 * Binds one dashboard feed row in which an activity shares an event: the author header, a feed
 * line, and the event card's name, description, address and start date. The constructor reads the
 * signed-in user from default shared preferences as JSON and finds the header views inside the
 * included title layout and the card views in the item view. The caller then calls bindViews for
 * each row. It picks the original author before the plain author, fills the header, and builds the
 * feed line either with a clickable bubble link that opens BubbleActivity or as plain text with a
 * relative time.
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
import com.ralvabex.mybubblz.models.Event;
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

public class CategoryShareEventHolder extends ToroAdapter.ViewHolder implements View.OnClickListener {

    public final TextView feedsDescription;
    public final RelativeLayout relativeForUserData;

    public final RelativeLayout relativeShareEvent;
    public final CircleImageView eventAvatar;
    public final TextView eventName;
    public final TextView eventDescription;
    public final TextView eventLocation;
    public final TextView eventTime;
    /**
     * Signed-in user, decoded once per holder from the "user" preference and compared with the
     * row's author to decide whether the header says "You".
     */
    private User user;

    public final RelativeLayout relativeContextMenu;
    public final CircleImageView originalAuthorAvatar;
    public final TextView usernameCreator;

    public final View includeTitle;
    /**
     * Used for resources, Picasso and starting BubbleActivity; startBubbleActivity casts it to
     * android.app.Activity, so the holder must be built with an Activity context.
     */
    private final Context context;

    public CategoryShareEventHolder(View itemView, Context context){
        super(itemView);

        this.context = context;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        user = new Gson().fromJson(preferences.getString("user", null), User.class);

        // Registers this holder as the row's click listener, but onClick is empty, so tapping the
        // row itself has no effect.
        itemView.setOnClickListener(this);

        // Header views are looked up inside the included title layout rather than the whole item,
        // so their ids resolve within that subtree.
        includeTitle = itemView.findViewById(R.id.eventTitle);
        relativeForUserData = (RelativeLayout) includeTitle.findViewById(R.id.relativeForUserData);
        relativeContextMenu = (RelativeLayout) includeTitle.findViewById(R.id.relativeContextMenu);
        originalAuthorAvatar = (CircleImageView) includeTitle.findViewById(R.id.originalAuthorAvatar);
        usernameCreator = (TextView) includeTitle.findViewById(R.id.usernameCreator);
        feedsDescription = (TextView) includeTitle.findViewById(R.id.feedsDescription);

        relativeShareEvent = (RelativeLayout) itemView.findViewById(R.id.relativeShareEvent);
        eventAvatar = (CircleImageView) itemView.findViewById(R.id.eventAvatar);
        eventName = (TextView) itemView.findViewById(R.id.eventName);
        eventDescription = (TextView) itemView.findViewById(R.id.eventDescription);
        eventLocation = (TextView) itemView.findViewById(R.id.eventLocation);
        eventTime = (TextView) itemView.findViewById(R.id.eventTime);
    }

    public void bindViews(Activity activity, final Event event) {
        // The original author wins over the author; if neither is set, currentUser stays null and
        // the header falls back to the default avatar and the text "deleted".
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
                    // On a failed load, the default avatar is shown instead of an empty or stale
                    // image.
                    originalAuthorAvatar.setImageResource(R.drawable.default_avatar);
                }
            });
            // Load event avatar picture
            Picasso.with(context).load("" + event.getAvatarUrl()).into(eventAvatar, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    eventAvatar.setImageResource(R.drawable.default_avatar);
                }
            });
            String description;
            // When the author is the signed-in user, "You" replaces the first name in the creator
            // format; the result goes through Html.fromHtml, so the string resource may carry
            // markup.
            if(user.getUsername().equals(currentUser.getUsername())){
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

        if(activity.getSBubble() != null){

            // Prefix for the bubble line: the activity's friendly name, then the event name, each
            // followed by a space.
            String userNameFeedDescription = activity.getUserFriendlyName() + " " + event.getName() + " ";
            // A link movement method is needed for the ClickableSpan built in ifFeedHaveBubble to
            // receive taps.
            feedsDescription.setMovementMethod(LinkMovementMethod.getInstance());
            feedsDescription.setText(ifFeedHaveBubble(activity.getSBubble(), userNameFeedDescription, activity.getCreatedAt()));

        } else {

            // Cleared because holders are recycled; a row that earlier showed a bubble link would
            // otherwise keep its link handling.
            feedsDescription.setMovementMethod(null);
            feedsDescription.setText(ifFeedWithoutBubble(activity.getCreatedAt(), activity.getUserFriendlyName()));
        }

        eventName.setText(event.getName());
        eventDescription.setText(event.getDescription());
        eventLocation.setText(event.getAddress());
        eventTime.setText(event.getStartDate());

    }

    private void startBubbleActivity(Bubbles bubble) {

        Intent bubbleIntentActivity = new Intent(context, BubbleActivity.class);
        // The bubble travels to BubbleActivity as a JSON string under the "bubble" extra, started
        // with request code 1 so the caller can match the result.
        bubbleIntentActivity.putExtra("bubble", new Gson().toJson(bubble));
        ((android.app.Activity)context).startActivityForResult(bubbleIntentActivity, 1);

    }

    private CharSequence ifFeedHaveBubble(final Bubbles bubble, String userNameFeedDescription, String creationTime){

        // Formats the bubble name into the click-bubble resource, parses it as HTML, and makes the
        // whole result one clickable span without underline that opens BubbleActivity for that
        // bubble.
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(Html.fromHtml(String.format(context.getString(R.string.dashboard_item_click_bubble), bubble.getName())));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                startBubbleActivity(bubble);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannableBuilder.setSpan(clickableSpan, 0, spannableBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Joins prefix, " bubble ", the link, " - " and the creation time relative to now, rounded
        // to minutes, e.g. a time 5 minutes old reads like "5 minutes ago".
        return TextUtils.concat(userNameFeedDescription, " bubble ", spannableBuilder, " - ",
                DateUtils.getRelativeTimeSpanString(
                        convertTimeToUnix(creationTime),
                        System.currentTimeMillis(),
                        DateUtils.MINUTE_IN_MILLIS));
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string as UTC into epoch milliseconds, e.g. one minute past
     * the epoch gives 60000. Null input returns 0, and a parse failure prints the stack trace and
     * also returns 0.
     */
    private long convertTimeToUnix(String updatedAt) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long unixTime = 0;
        if (updatedAt == null)
            return unixTime;

        try {
            Date lang = simpleDateFormat.parse(updatedAt);
            unixTime = lang.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return unixTime;
    }

    private String ifFeedWithoutBubble(String updatedAt, String activity) {

        StringBuilder sb = new StringBuilder();
        sb.append(activity);
        // An empty friendly name is followed by a single space; otherwise " - " separates it from
        // the time, e.g. "joined" and a time 5 minutes old give "joined - 5 minutes ago".
        if (activity.isEmpty()) {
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


    @Override
    public void onClick(View view) {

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
