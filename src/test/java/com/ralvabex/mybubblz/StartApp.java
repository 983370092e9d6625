/*
 * Runs the app's launch with a local Pusher server and prints the visible text and hints of the
 * first screen depth first; AppTest supplies the server and launch.
 */
package com.ralvabex.mybubblz;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import server.PusherServer;

// The start command (see README): the app launched from its launcher intent in Robolectric, against the
// server stand-in, printing what its screen shows
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // Port 0 lets the Pusher server pick a free port, which is passed to the app as system
        // properties before launch.
        server.pusher = PusherServer.start(0);
        System.setProperty("mybubblz.pusher_host", "127.0.0.1");
        System.setProperty("mybubblz.pusher_port", String.valueOf(server.pusher.getPort()));
        Activity activity = launch();
        System.out.println("MyBubblz started: " + activity.getClass().getSimpleName() + ", server stand-in on " + server.url()
                + ", Pusher stand-in on port " + server.pusher.getPort());
        print(activity.getWindow().getDecorView());
    }

    private void print(View view) {
        // A hidden view ends the walk at that point, so nothing inside a hidden group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The view's text is used if present, otherwise its hint in brackets, otherwise
            // nothing; for example, an empty field hinted Email prints [Email].
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited in layout order, each subtree fully before the next.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
