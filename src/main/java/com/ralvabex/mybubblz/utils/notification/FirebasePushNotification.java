package com.ralvabex.mybubblz.utils.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.models.Event;
import com.ralvabex.mybubblz.models.Message;
import com.ralvabex.mybubblz.models.Notification;
import com.ralvabex.mybubblz.models.User;

// Shows a push that arrives while a screen is open (the "mybubblz_pusher_notification" broadcast) in a
// dialog over the screen. A tap on it opens the screen the push names: the dashboard takes the push's
// "event", "message" or "notification" extra, as it does when the app is started from the push.
public class FirebasePushNotification {

    private static final String TAG = FirebasePushNotification.class.getSimpleName();

    // What the push names, forwarded to the dashboard as SplashActivity forwards it
    private static final String EXTRA_EVENT = "event";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_NOTIFICATION = "notification";
    private static final String[] PAYLOAD_EXTRAS = {EXTRA_EVENT, EXTRA_MESSAGE, EXTRA_NOTIFICATION};
    // The text and title of the push
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_BODY = "body";

    private final Activity activity;
    private final User user;

    public FirebasePushNotification(Activity activity, User user) {
        this.activity = activity;
        this.user = user;
    }

    /**
     * Shows the push the intent carries.
     *
     * @param intent the broadcast intent of the push.
     * @return the dialog shown, or null when there is nothing to show (no text, nobody signed in, or the
     * screen is closing).
     */
    public AlertDialog showDialog(Intent intent) {
        if (intent == null || user == null || activity.isFinishing()) {
            return null;
        }
        String text = getText(intent);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = activity.getString(R.string.app_name);
        }
        final boolean opensScreen = hasPayload(intent);
        final Intent push = new Intent(intent);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setCancelable(true);
        if (opensScreen) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openScreen(push);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        final AlertDialog dialog = builder.create();
        dialog.show();

        // A tap on the text opens the screen too
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        if (messageView != null && opensScreen) {
            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    openScreen(push);
                }
            });
        }
        return dialog;
    }

    private void openScreen(Intent push) {
        Intent intent = new Intent(activity, MainActivity.class);
        for (String extra : PAYLOAD_EXTRAS) {
            if (push.hasExtra(extra)) {
                intent.putExtra(extra, push.getStringExtra(extra));
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private boolean hasPayload(Intent intent) {
        for (String extra : PAYLOAD_EXTRAS) {
            if (!TextUtils.isEmpty(intent.getStringExtra(extra))) {
                return true;
            }
        }
        return false;
    }

    // The push's text, or else what it names: the notification's text, the message's text or the event's
    // name; a message that isn't a message's JSON is the text itself
    private String getText(Intent intent) {
        String body = intent.getStringExtra(EXTRA_BODY);
        if (!TextUtils.isEmpty(body)) {
            return body;
        }
        Notification notification = fromJson(intent.getStringExtra(EXTRA_NOTIFICATION), Notification.class);
        if (notification != null && !TextUtils.isEmpty(notification.getText())) {
            return notification.getText();
        }
        String messageExtra = intent.getStringExtra(EXTRA_MESSAGE);
        Message message = fromJson(messageExtra, Message.class);
        if (message != null && !TextUtils.isEmpty(message.getText())) {
            return message.getText();
        }
        if (!TextUtils.isEmpty(messageExtra) && !messageExtra.trim().startsWith("{")) {
            return messageExtra;
        }
        Event event = fromJson(intent.getStringExtra(EXTRA_EVENT), Event.class);
        if (event != null && !TextUtils.isEmpty(event.getName())) {
            return event.getName();
        }
        return null;
    }

    private static <T> T fromJson(String json, Class<T> type) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException | IllegalStateException e) {
            Log.w(TAG, "Can't read the push's " + type.getSimpleName(), e);
            return null;
        }
    }
}
