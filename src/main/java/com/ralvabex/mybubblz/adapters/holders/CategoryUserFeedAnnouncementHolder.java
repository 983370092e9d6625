/*
 * Shows one announcement in the feed: bind takes the feed item, reads its announcement and sets
 * the content plus a creation time relative to now. The time comes from the announcement when
 * present, otherwise from the enclosing activity; with neither, the time view is hidden. bindViews
 * only records the position.
 */
package com.ralvabex.mybubblz.adapters.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Announcement;

import im.ene.toro.ToroAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CategoryUserFeedAnnouncementHolder extends ToroAdapter.ViewHolder {
    private Context context;
    private Announcement announcement;

    public View itemView;
    public final TextView announcementTime;
    public final TextView announcementContent;
    public final ImageView hideAnnouncement;
    private int position;
    private Activity activity;

    public CategoryUserFeedAnnouncementHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        this.itemView = itemView;

        announcementTime = (TextView) itemView.findViewById(R.id.announcementTime);
        announcementContent = (TextView) itemView.findViewById(R.id.announcementContent);
        hideAnnouncement = (ImageView) itemView.findViewById(R.id.hideAnnouncement);

    }

    public void bindViews(int position) {
        this.position = position;
    }

    @Override
    public void onAttachedToWindow() {

    }

    @Override
    public void onDetachedFromWindow() {

    }

    @Override
    public void bind(RecyclerView.Adapter adapter, Object item) {
        // A non-Activity item leaves the activity from the previous bind in place. On a first bind
        // that would be null, so the item must be an Activity then, and it must carry an
        // announcement.
        if (item instanceof Activity) activity = (Activity) item;
        announcement = activity.getAnnouncement();
        if (announcement.getCreatedAt() != null) {
            // Minute resolution, so a time under a minute old reads as the current minute and not
            // as seconds.
            announcementTime.setText(DateUtils.getRelativeTimeSpanString(
                    convertTimeToUnix(announcement.getCreatedAt()), System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS));
        } else if (activity.getCreatedAt() != null) {
            announcementTime.setText(DateUtils.getRelativeTimeSpanString(
                    convertTimeToUnix(activity.getCreatedAt()), System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS));
        } else {
            announcementTime.setVisibility(View.GONE);
        }
        announcementContent.setText(announcement.getContent());
    }

    /**
     * Interprets the "yyyy-MM-dd HH:mm:ss" text as UTC and returns epoch milliseconds. A null or
     * unparsable input yields 0.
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
}
