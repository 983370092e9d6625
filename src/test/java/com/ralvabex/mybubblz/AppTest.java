package com.ralvabex.mybubblz;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.Supplier;

import server.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Drives the app as a user does, against the server stand-in
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A new server for each test.
     */
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps the folders of the first test's app, which each test has anew
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Port 0 is passed. The address is put in the system property before any launch, so the
        // app built in the test uses this test's server.
        server = new ApiServer(0);
        System.setProperty("mybubblz.server_url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Launches the app from its launcher intent
    protected Activity launch(Intent intent) {
        // setup() runs the activity through create, start and resume, so it is on screen when
        // returned.
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    protected Activity launch() {
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    // Runs the main looper until the condition holds: the server's answers arrive on a background thread
    protected <T> T await(Supplier<T> condition) {
        // Gives up after 10 seconds. Each pass drains the main looper, then sleeps 20 ms so
        // replies from background threads can be posted.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            // null and Boolean.FALSE both mean "not yet"; any other value ends the wait and is
            // returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("timed out");
        return null;
    }

    // The activity of the given type that the app started next, created and shown
    protected <A extends Activity> A next(Activity from, Class<A> type) {
        Intent intent = await(() -> {
            // Started activities of other types are taken off the queue and skipped. A later
            // next() call can no longer find them.
            Intent started = shadowOf(from).getNextStartedActivity();
            while (started != null && (started.getComponent() == null || !started.getComponent().getClassName().equals(type.getName()))) {
                started = shadowOf(from).getNextStartedActivity();
            }
            return started;
        });
        // Starting an activity is only recorded, so the activity is built here from the recorded
        // intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The text of the snackbar shown, or null
    protected String snackbar(Activity activity) {
        // Searches the whole window for the design library's snackbar text view.
        View view = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private View find(View root, int id) {
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The app launched with the user signed in already: the screen after sign-in
    protected MainActivity signedIn(com.google.gson.JsonObject user) {
        // The preferences are written before launch(), so the splash screen finds a signed-in user
        // and moves on to MainActivity.
        signedIn(user.toString());
        return next(launch(), MainActivity.class);
    }

    // Opens a screen from the activity's drawer
    protected <A extends Activity> A drawer(A activity, int item) {
        ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // The first view on screen that shows the text, or null
    protected TextView findText(View root, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // An avatar picked from the context menu that a tap on it opened: from the gallery (the stand-in lists the
    // pictures folder), then cropped
    protected void chooseAvatarFromGallery(Activity host) throws IOException {
        android.widget.ListView items = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        // Position 1 of the avatar menu is the gallery choice.
        items.performItemClick(null, 1, 1);

        // The picture is written before the picker is built, so the picker lists it.
        writePng(new java.io.File(host.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "me.png"));
        Intent gallery = shadowOf(host).getNextStartedActivity();
        com.tangxiaolv.telegramgallery.GalleryActivity picker =
                Robolectric.buildActivity(com.tangxiaolv.telegramgallery.GalleryActivity.class, gallery).setup().get();
        shadowOf(picker.getListView()).performItemClick(0);
        shadowOf(host).receiveResult(gallery, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        Intent crop = shadowOf(host).getNextStartedActivity();
        android.net.Uri cropped = crop.getParcelableExtra(com.yalantis.ucrop.UCrop.EXTRA_OUTPUT_URI);
        // The crop result is written by hand where the app asked the cropper to put it, then
        // returned as RESULT_OK.
        writePng(new java.io.File(cropped.getPath()));
        shadowOf(host).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(com.yalantis.ucrop.UCrop.EXTRA_OUTPUT_URI, cropped));
    }

    protected void writePng(java.io.File file) throws IOException {
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // A request the user sends from another phone, straight to the server
    protected void send(com.google.gson.JsonObject user, String json) throws IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(server.url() + "graphql").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The raw token is sent with no scheme before it, together with the user's client id.
        connection.setRequestProperty("Authorization", user.get("access_token").getAsString());
        connection.setRequestProperty("Client-ID", user.get("client_id").getAsString());
        connection.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // getResponseCode sends the request. Any answer other than 200 fails the test.
        org.junit.Assert.assertEquals(200, connection.getResponseCode());
        connection.getInputStream().close();
    }

    protected void signedIn(String userJson) {
        // login 1, a token and the user's JSON make the app treat the user as signed in. apply()
        // updates the in-memory preferences at once, so a launch straight after sees them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("login", 1).putString("access_token", "token").putString("user", userJson).apply();
    }
}
