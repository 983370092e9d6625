/*
 * Lets a user set a new password with a reset token passed in through the fragment arguments. The
 * two entries are checked locally, escaped for a JSON string template, and sent with the token to
 * the resetPasswordByToken endpoint. That call runs on the IO scheduler and reports back on the
 * main thread. A successful reply logs the user in: the returned user and its access token go to
 * default shared preferences, MainActivity starts and the host activity finishes. onDestroy
 * cancels a request that is still pending.
 */
package com.ralvabex.mybubblz.fragment.splash;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvabex.mybubblz.Application;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Const;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ResetPasswordFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = ResetPasswordFragment.class.getSimpleName();

    private EditText newPassword;
    private EditText newPasswordRepeat;
    private AVLoadingIndicatorView logoProgressBar;
    private Context context;
    private Button completeChangePassword;
    private RelativeLayout passwordRelativeLayout;
    /**
     * API client built once in onCreate and reused for each submit.
     */
    private RestInterface client;
    /**
     * Latest reset request; each submit overwrites it, and onDestroy cancels it if it is still
     * running.
     */
    private Subscription confirmPassword;
    /**
     * Reset token read from the arguments; it stays null when the fragment has no arguments
     * bundle.
     */
    private String token;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new RestClient().getApiService();
        // The activity is kept as context because the Rx callbacks need it for string lookups
        // after onClick has returned.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View registerView = inflater.inflate(R.layout.fragment_reset_password, container, false);
        // The token is stored under the key reset_password; with no bundle, token keeps its null
        // default.
        if (getArguments() != null)
        token = getArguments().getString("reset_password");
        passwordRelativeLayout = (RelativeLayout) registerView.findViewById(R.id.resetPasswordRelativeLayout);
        newPassword = (EditText) registerView.findViewById(R.id.editTextNewPassword);
        newPasswordRepeat = (EditText) registerView.findViewById(R.id.editTextConfirmPassword);
        completeChangePassword = (Button) registerView.findViewById(R.id.finishRegistration);
        logoProgressBar = (AVLoadingIndicatorView) registerView.findViewById(R.id.resetProgressBar);
        completeChangePassword.setOnClickListener(this);
        // The indicator starts hidden and is shown only while a request is in flight.
        logoProgressBar.hide();
        return registerView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.finishRegistration) {
            Const.hideKeyboard(getActivity());
            // Both inputs are escaped before validation, so any added backslashes count toward the
            // length: a"b is checked as the four characters a\"b.
            String password = escapeTemplateValue(newPassword.getText().toString());
            String passwordRepeat = escapeTemplateValue(newPasswordRepeat.getText().toString());

            // The short-password message appears only when both fields are under 5 characters; if
            // just one is short, the equality check below decides what happens.
            if (password.length() < 5 && passwordRepeat.length() < 5) {
                Snackbar.make(passwordRelativeLayout, context.getString(R.string.password_enter_invalid), Snackbar.LENGTH_LONG).show();

            } else if (!password.equals(passwordRepeat)) {
                Snackbar.make(passwordRelativeLayout, context.getString(R.string.password_not_equals), Snackbar.LENGTH_LONG).show();
            } else {
                logoProgressBar.show();
                // The resource is a format template filled with the password, the repeat and the
                // token, in that order; a null token is passed unescaped and %s renders it as the
                // text null.
                String reqBody = String.format(getActivity()
                                .getString(R.string.resetPasswordByToken), password, passwordRepeat,
                        token != null ? escapeTemplateValue(token) : token);
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), reqBody);
                // subscribeOn moves the network call to the IO scheduler and observeOn returns the
                // result to the main thread, where the Snackbar and the views may be touched.
                confirmPassword = client.resetPasswordByToken(body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {


                            System.out.println(response.message() + "\n" +
                                    response.raw() + "\n" +
                                    response.headers() + "\n");


                            // Success needs an HTTP 2xx status, a parsed body and no errors list
                            // in that body.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                // The username lookup is only for logging; any exception from the
                                // getter chain is printed here and not rethrown.
                                try {
                                    Log.d(TAG, " response "+response.body().getData().getResetPasswordByToken().getUser().getUsername());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                startDashboard(response.body().getData().getResetPasswordByToken().getUser());
                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                Log.d(TAG, response.body().getErrors().get(0).getMessage());
                                Snackbar.make(passwordRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(passwordRelativeLayout, context.getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            // Runs after every branch of the response handler, so the indicator is
                            // cleared whatever the outcome.
                            logoProgressBar.hide();

                        }, throwable -> {
                            throwable.printStackTrace();
                            logoProgressBar.hide();
                            // Only connection failures and timeouts show a message; any other
                            // error just prints its stack trace after the indicator is hidden.
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(passwordRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }

                        });

            }
        }

    }

    /**
     * Opens MainActivity, saves the session for the returned user, then finishes the host activity
     * so it is gone from the back stack.
     */
    private void startDashboard(User user) {

        Intent intent = new Intent(getActivity(), MainActivity.class);
        getActivity().startActivity(intent);
        saveLogin(user.getAccessToken(), user);
        getActivity().finish();
    }

    /**
     * Escapes a value for a JSON string literal, backslashes first and quotes second. Example:
     * a\"b becomes a\\\"b. If quotes were escaped first, the backslash added before each quote
     * would be doubled again in the next step.
     */
    private String escapeTemplateValue(String str) {
        str = str.replace("\\", "\\\\");
        str = str.replace("\"", "\\\"");
        return str;
    }

    /**
     * Saves the session in default shared preferences: login flag 1, the access token, the user
     * serialised by Gson, and all three notification switches on. apply() updates the in-memory
     * values at once and writes to disk in the background, so a preference read right after it
     * already sees them.
     */
    private void saveLogin(String token, User user) {

        Gson gson = new GsonBuilder().create();
        String usrJson = gson.toJson(user);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putInt("login", 1);
        editor.putString("access_token", token);
        editor.putString("user", usrJson);
        editor.putBoolean("notification", true);
        editor.putBoolean("notificationSound", true);
        editor.putBoolean("notificationVibration", true);
        editor.apply();
        Application.instance.updateApplicationAfterLogin();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished reset so its callbacks do not touch the views of a destroyed
        // fragment.
        if (confirmPassword != null && !confirmPassword.isUnsubscribed()) {
            confirmPassword.unsubscribe();
        }
    }

}
