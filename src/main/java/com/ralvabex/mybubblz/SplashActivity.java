/*
 * Routes app start either through a deep link handler or straight to the login check. Deep links
 * are sorted by path and query: media and bubble links store a permalink (and media id) in default
 * shared preferences, bubble invites store an InviteToBubble JSON, reset_password opens
 * ResetPasswordFragment, and complete_registration validates the token over REST before opening
 * registration or the phone step. Most routes end in checkLogin, which starts MainActivity when
 * stored login state is present and otherwise shows LoginFragment in content_login_frame.
 */
package com.ralvabex.mybubblz;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.fragment.splash.LoginFragment;
import com.ralvabex.mybubblz.fragment.splash.OptionalPhoneFragment;
import com.ralvabex.mybubblz.fragment.splash.RegisterFragment;
import com.ralvabex.mybubblz.fragment.splash.ResetPasswordFragment;
import com.ralvabex.mybubblz.models.bubble.InviteToBubble;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    private FrameLayout content_login_frame;
    private ProgressBar loadDashboard;
    private Subscription checkToken;
    private RestInterface client;
    private SharedPreferences sharedPreferences;
    /**
     * Read from the "isEmail" preference at create time; when true, a valid confirmation token
     * leads to the phone step instead of registration.
     */
    private boolean isEmail = false;
    /**
     * Bubble permalink taken from a link; both path handlers write it to the "permalink"
     * preference.
     */
    private String bubblePermalink = "";
    /**
     * Media id parsed from a media link path; 0 until one is parsed.
     */
    private int mediumId = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        content_login_frame = (FrameLayout) findViewById(R.id.content_login_frame);
        loadDashboard = (ProgressBar) findViewById(R.id.loadDashboard);

        Application.instance.setUnauthorized(false);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
        isEmail = sharedPreferences.getBoolean("isEmail", false);

        // Launches without a data URI go straight to the login check.
        if (getIntent().getData() != null) {
            handleIntentData(getIntent().getData());
        } else {
            checkLogin();
        }
    }

    /**
     * Branch order matters: a path containing "media" wins even if it also contains "bubbles"; a
     * "bubbles" path goes to handlePathBubbles without a query and to handleQueryBubbles with one;
     * any other link without a query falls back to checkLogin.
     */
    private void handleIntentData(Uri data) {
        String url = data.getEncodedPath();
        logUrl(data);
        if (url != null && url.contains("media")) {
            handlePathMedia(data, url);
        }
        else if (url != null && url.contains("bubbles") && data.getEncodedQuery() == null) {
            handlePathBubbles(url);
        }
        else if (data.getEncodedQuery() != null) {
            // Splits the whole query on '=', so query[1] is the text after the first '=';
            // "token=abc" gives "abc".
            String[] query = data.getEncodedQuery().split("=");
            System.out.println(query);
            // The REST client is created only here, the one branch where checkConfirmationToken
            // needs it.
            client = new RestClient().getApiService();
            if (url != null && (url.contains("complete_registration") || url.contains("reset_password"))) {
                if (url.contains("complete_registration")) {
                    checkConfirmationToken(query[1]);
                }
                if (url.contains("reset_password")) {
                    startResetPassword(query[1]);
                }
            } else if (url != null && url.contains("bubbles")) {
                    handleQueryBubbles(data);
            } else {
                checkLogin();
            }
        }
        else {
            checkLogin();
        }
    }

    private void logUrl(Uri data) {
        try {
            URL parsedURL = new URL(data.toString());
            Log.d(TAG, "url: " + parsedURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects new_member_token and confirmation_token from an invite link and saves them with the
     * permalink as the "bubble" preference before the login check; each parameter containing a
     * name yields the text after its first '='.
     */
    private void handleQueryBubbles(Uri data) {
        try {
            String[] queryParams = data.getEncodedQuery().split("&");

            String newMemberToken = "";
            String confirmationToken = "";

            for (String param : queryParams) {
                if (param.contains("new_member_token")){
                    newMemberToken = param.split("=")[1];
                } else if (param.contains("confirmation_token")) {
                   confirmationToken = param.split("=")[1];
                }
            }

            // The encoded path starts with '/', so splitting gives an empty first element:
            // "/bubbles/team-x" yields ["", "bubbles", "team-x"] and path[2] is the permalink.
            String[] path = data.getEncodedPath().split("/");

            String permalink = "";

            if (path.length > 0) {
                permalink = path[2];
            }

            InviteToBubble inviteToBubble = new InviteToBubble();
            inviteToBubble.setPermalink(permalink);
            inviteToBubble.setNewMemberToken(newMemberToken);
            inviteToBubble.setConfirmationToken(confirmationToken);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("bubble", new Gson().toJson(inviteToBubble));
            editor.apply();

            checkLogin();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The permalink is the last path segment, "/bubbles/team-x" giving "team-x"; fromLink=true is
     * stored alongside it.
     */
    private void handlePathBubbles(String url) {
        String[] query = url.split("/");
        bubblePermalink = query[query.length - 1];
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("permalink", bubblePermalink);
        editor.putBoolean("fromLink", true);
        editor.apply();
        checkLogin();
    }

    private void handlePathMedia(Uri data, String url) {
        String[] query = url.split("/");
        if (query.length > 0) {
            // The last path segment must be a decimal integer; "/media/42" stores mediaId 42.
            mediumId = Integer.parseInt(query[query.length - 1]);
            System.out.println("id = " + mediumId);
        }
        if (data.getEncodedQuery() != null) {
            // A query such as "bubble=team-x" supplies the permalink as the text after the first
            // '='; without a query the field keeps its earlier value.
            String[] bubbleURL = data.getEncodedQuery().split("=");
            for (String tmp : bubbleURL) {
                System.out.println(tmp);
            }
            bubblePermalink = bubbleURL[1];
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("permalink", bubblePermalink);
        editor.putInt("mediaId", mediumId);
        editor.apply();
        checkLogin();
    }

    /**
     * Sends the token in a JSON body built from a format string resource; the request runs on the
     * io scheduler and results arrive on the main thread, where the Snackbar and fragment
     * transactions run. Only a check value equal to "Ok" continues to registration or the phone
     * step; every other outcome ends in checkLogin.
     */
    private void checkConfirmationToken(String token) {
        String result = String.format(getString(R.string.checkConfirmationToken), token);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), result);
        checkToken = client.checkConfirmationToken(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        responseCheck -> {
                            System.out.println(responseCheck.message() + "\n" + responseCheck.raw() + "\n" + responseCheck.headers() + "\n");
                            if (responseCheck.isSuccessful() && responseCheck.body() != null) {
                                Log.d(TAG, responseCheck.body().getData().getCheckConfirmationToken());
                                if (responseCheck.body().getData().getCheckConfirmationToken().equals("Ok")) {

                                    if(!isEmail) {
                                        startRegister(token);
                                    } else {
                                        startEnterPhoneNumber(token);
                                    }

                                } else {
                                    // The rejection message appends the server's check value in
                                    // lower case.
                                    Snackbar.make(content_login_frame, getString(R.string.token_invalid) + " " + responseCheck.body().getData().getCheckConfirmationToken().toLowerCase(), Snackbar.LENGTH_LONG).show();
                                    checkLogin();
                                }
                            } else {
                                Snackbar.make(content_login_frame, getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                                checkLogin();
                            }
                        }, throwable -> {
                            throwable.printStackTrace();
                            // Only connection and timeout failures show a Snackbar; other errors
                            // go to checkLogin without a message.
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(content_login_frame, getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            checkLogin();
                        });
    }

    private void startLogin() {
        LoginFragment loginFragment = new LoginFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.content_login_frame, loginFragment, "LoginID")
                .commit();
    }

    /**
     * Only this flow adds a back stack entry, so back from the reset screen restores the previous
     * contents of content_login_frame.
     */
    private void startResetPassword(String hash) {
        Bundle bundle = new Bundle();
        bundle.putString("reset_password", hash);
        Fragment fragment = new ResetPasswordFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_login_frame, fragment)
                .commit();
    }

    private void startRegister(String token) {
        Bundle bundle = new Bundle();
        bundle.putString("confirmation_token", token);
        Fragment fragment = new RegisterFragment();
        fragment.setArguments(bundle);
        // The "RegisterID" tag is how onRequestPermissionsResult finds this fragment.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_login_frame, fragment, "RegisterID")
                .commit();

    }

    private void startEnterPhoneNumber(String token) {
        Bundle bundle = new Bundle();
        bundle.putString("confirmation_token", token);
        Fragment fragment = new OptionalPhoneFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(R.id.content_login_frame, fragment, "OptionalPhoneID")
                .commit();
    }

    /**
     * Forwards the event, message and notification extras from the launching Intent only when
     * present, then finishes so back does not return to the splash.
     */
    private void startDashboard() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        if (getIntent().hasExtra("event")) {
            intent.putExtra("event", getIntent().getStringExtra("event"));
        }
        if (getIntent().hasExtra("message")) {
            intent.putExtra("message", getIntent().getStringExtra("message"));
        }
        if (getIntent().hasExtra("notification")) {
            intent.putExtra("notification", getIntent().getStringExtra("notification"));
        }
        startActivity(intent);
        finish();
    }

    private void checkLogin() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
        // The dashboard needs both login == 1 and a non-empty access_token; if either is missing
        // the login screen is shown.
        if (sharedPreferences.getInt("login", 0) == 1 && !sharedPreferences.getString("access_token", "").isEmpty()) {
            startDashboard();
        } else {
            startLogin();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending token check so its callbacks do not run against a destroyed activity.
        if (checkToken != null && !checkToken.isUnsubscribed()) {
            checkToken.unsubscribe();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 with the first permission granted starts the camera through
        // RegisterFragment's popup window when both exist; a denial does nothing.
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    RegisterFragment registerFragment = (RegisterFragment) getFragmentManager().findFragmentByTag("RegisterID");
                    if (registerFragment != null) {
                        Log.d(TAG, "get access and start camera");
                        if (registerFragment.attachPopupWindow != null) {
                            registerFragment.attachPopupWindow.startCamera(registerFragment, this);
                        }
                    }
                }
                break;
        }
    }
}
