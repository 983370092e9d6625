/*
 * Handles the last step of account setup. The user types a new password twice, and the fragment
 * checks and escapes it, then posts it with the token and client id taken from its arguments. On
 * success it saves the returned user and opens the main activity. onCreate builds the REST client
 * and caches the activity as context, onCreateView reads the arguments and wires the button, and
 * onClick sends the request, whose success path calls startDashboard and then saveLogin. The
 * pending request is kept in a Subscription field so that onDestroy can cancel it.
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

public class EnterPasswordFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = EnterPasswordFragment.class.getSimpleName();
    /**
     * Passed unchanged to completeAccount together with clientId. Both stay null when the fragment
     * has no arguments.
     */
    private String token;
    private RestInterface client;
    private Button finishRegistration;
    private EditText newPassword;
    private EditText newPasswordRepeat;
    private AVLoadingIndicatorView logoProgressBar;
    /**
     * Holds the in-flight completeAccount request, and each click replaces it. onDestroy cancels
     * whatever is held here.
     */
    private Subscription confirmPassword;
    private Context context;
    private RelativeLayout passwordRelativeLayout;
    private String clientId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new RestClient().getApiService();
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_password, container, false);
        if (getArguments() != null) {
            token = getArguments().getString("access_token");
            clientId = getArguments().getString("clientId");
        }
        passwordRelativeLayout = (RelativeLayout) view.findViewById(R.id.passwordRelativeLayout);
        newPassword = (EditText) view.findViewById(R.id.editTextNewPassword);
        newPasswordRepeat = (EditText) view.findViewById(R.id.editTextConfirmPassword);
        finishRegistration = (Button) view.findViewById(R.id.finishRegistration);
        logoProgressBar = (AVLoadingIndicatorView) view.findViewById(R.id.splashProgressBar);
        // Hidden until a request is sent. The response handler and the error handler both hide it
        // again.
        logoProgressBar.hide();
        finishRegistration.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.finishRegistration) {
            Const.hideKeyboard(getActivity());
            // Escaping runs before validation, so the length and equality checks compare escaped
            // text. A typed quote counts as two characters.
            String password = escapeTemplateValue(newPassword.getText().toString());
            String passwordRepeat = escapeTemplateValue(newPasswordRepeat.getText().toString());

            // Rejection here needs both escaped entries to be under five characters. For example,
            // "abcd" with "abcdef" falls through to the equality check, which then rejects the
            // pair.
            if (password.length() < 5 && passwordRepeat.length() < 5) {
                Snackbar.make(passwordRelativeLayout, context.getString(R.string.password_enter_invalid), Snackbar.LENGTH_LONG).show();
            } else if (!password.equals(passwordRepeat)) {
                Snackbar.make(passwordRelativeLayout, context.getString(R.string.password_not_equals), Snackbar.LENGTH_LONG).show();
            } else {
                logoProgressBar.show();
                // The template receives the escaped password, its repeat and the literal "1". The
                // escaping keeps a quote or backslash from ending a JSON string early.
                String json = String.format(getActivity().getString(R.string.completeAccount), password, passwordRepeat, "1");
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
                // Network work runs on the IO scheduler, while both callbacks run on the main
                // thread because they touch views.
                confirmPassword = client.completeAccount(token, clientId, body)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            logoProgressBar.hide();
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            // Success needs an HTTP 2xx status, a body and no errors list. A body
                            // that carries errors shows the first error's message instead, and
                            // anything else shows a generic failure message.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                // Only the debug log sits inside the try, so a break in its getter
                                // chain is printed without leaving this branch.
                                try {
                                    Log.d(TAG, " response " + response.body().getData().getCompleteAccount().getUser().getUsername());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Snackbar.make(passwordRelativeLayout, context.getString(R.string.register_successful), Snackbar.LENGTH_LONG).show();
                                startDashboard(response.body().getData().getCompleteAccount().getUser());
                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                Log.d(TAG, response.body().getErrors().get(0).getMessage());
                                Snackbar.make(passwordRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(passwordRelativeLayout, context.getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }

                        }, throwable -> {
                            throwable.printStackTrace();
                            logoProgressBar.hide();
                            // Any other throwable is only printed and hides the progress bar, with
                            // no message to the user.
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(passwordRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                        });
            }
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so ab"c becomes ab\"c. The reverse order
     * would double the backslash just added, giving ab\\"c, which ends the string at the quote.
     */
    private String escapeTemplateValue(String oldPass) {
        return oldPass.replace("\\", "\\\\").replace("\"", "\\\"");
    }


    /**
     * Starts MainActivity, then stores the login through the still-current activity, then finishes
     * that activity so that back does not return to it.
     */
    private void startDashboard(User user) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        getActivity().startActivity(intent);
        saveLogin(user.getAccessToken(), user);
        getActivity().finish();
    }

    /**
     * Stores the user as Gson JSON under "user", together with the token, a login flag of 1 and
     * notification defaults. apply() updates the in-memory preferences at once and writes to disk
     * in the background, so any read made after it sees the new values.
     */
    private void saveLogin(String access_token, User user) {
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(user);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putInt("login", 1);
        editor.putString("access_token", access_token);
        editor.putString("user", json);
        editor.putBoolean("notification", true);
        editor.putBoolean("notificationSound", true);
        editor.putBoolean("notificationVibration", true);
        editor.putBoolean("isEmail", false);
        editor.apply();
        Application.instance.updateApplicationAfterLogin();
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops the callbacks from touching views and context after destruction.
        super.onDestroy();
        if (confirmPassword != null && !confirmPassword.isUnsubscribed()) confirmPassword.unsubscribe();
    }
}
