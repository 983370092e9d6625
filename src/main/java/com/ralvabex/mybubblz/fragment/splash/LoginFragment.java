/*
 * Signs a user in by phone number with a country code, by username or by email, chosen with three
 * tabs that swap the visible input and restyle the tabs. Sign-in fills a string-resource template,
 * sends it as JSON through the REST API on an IO thread and handles the reply on the main thread.
 * A clean reply stores the token and user in default shared preferences, opens MainActivity and
 * finishes this activity. An error reply for a user with a deletion timestamp offers a restore
 * dialog whose restore request ends the same way. Country picks arrive as EventBus events while
 * the fragment is started, and other links open the reset-password screen, the splash screen or a
 * video.
 */
package com.ralvabex.mybubblz.fragment.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvabex.mybubblz.Application;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.event.EventBusSelectCountry;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Const;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginFragment extends AuthorizationBaseFragment implements View.OnClickListener {

    private static final String TAG = LoginFragment.class.getSimpleName();

    private TextView selectPhone;
    private TextView selectUsername;
    private TextView selectEmail;
    private EditText etUsernameLogin;
    private EditText mCountryCode;
    private EditText etPassword;
    private EditText etUsername;
    private View mSelectCountry;
    private RestInterface client;
    private Context context;
    private RelativeLayout loginRelativeLayout;
    private AVLoadingIndicatorView loginProgressBar;
    private Subscription signIn;
    /**
     * Password as escaped for the template at sign-in; restoreUser reuses it unchanged, so it is
     * not escaped a second time.
     */
    private String password;
    /**
     * Raw identifier: country code plus number in phone mode, otherwise the typed username or
     * email; it is escaped only when formatted into a request.
     */
    private String username;
    /**
     * User returned with an error reply; its deletion timestamp decides whether the restore dialog
     * appears.
     */
    private User user;
    private Subscription restoreSubscription;
    /**
     * Set only by the username and email tabs and false at start, so the '@' check treats the
     * login field as a username until the email tab is picked.
     */
    private boolean isEmail;
    /**
     * One instance is reused for every show, and the country event handler dismisses this same
     * instance.
     */
    private CountryDialogFragment dialog = new CountryDialogFragment();
    /**
     * First error message of the last failed sign-in, shown as the restore dialog's text.
     */
    private String errorMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        Button buttonSignIn = (Button) rootView.findViewById(R.id.loginSigInButton);
        TextView forgotPassword = (TextView) rootView.findViewById(R.id.loginForgotPassword);
        TextView signUp = (TextView) rootView.findViewById(R.id.signUp);
        TextView howItWorks = (TextView) rootView.findViewById(R.id.howItWorks);
        loginRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.loginRelativeLayout);
        selectPhone = (TextView) rootView.findViewById(R.id.select_phone);
        selectUsername = (TextView) rootView.findViewById(R.id.select_username);
        selectEmail = (TextView) rootView.findViewById(R.id.select_email);
        etUsernameLogin = (EditText) rootView.findViewById(R.id.editTextEnterUsernameLogin);
        etUsername = (EditText) rootView.findViewById(R.id.editTextEnterUsername);
        etPassword = (EditText) rootView.findViewById(R.id.editTextEnterPassword);
        mCountryCode = (EditText) rootView.findViewById(R.id.editTextCountryCode);
        mSelectCountry = rootView.findViewById(R.id.countrySelect);

        loginProgressBar = (AVLoadingIndicatorView) rootView.findViewById(R.id.splashProgressBar);
        loginProgressBar.hide();

        selectPhone.setOnClickListener(this);
        selectUsername.setOnClickListener(this);
        selectEmail.setOnClickListener(this);
        howItWorks.setOnClickListener(this);
        buttonSignIn.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);
        signUp.setOnClickListener(this);
        mSelectCountry.setOnClickListener(this);

        RestClient client = new RestClient();
        this.client = client.getApiService();

        context = getActivity();

        // Removing the transformation method shows the phone field's text as typed instead of
        // transformed.
        etUsername.setTransformationMethod(null);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // codeCountry comes from the base class; it seeds the field once the activity exists, and
        // later EventBus picks overwrite it.
        mCountryCode.setText(codeCountry);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The isRegistered checks keep register and unregister balanced, so events reach this
        // fragment only between onStart and onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEventSelectCountry(EventBusSelectCountry event) {
        // Closes the picker and puts the chosen code in the field that phone-mode sign-in puts
        // before the number.
        dialog.dismiss();
        mCountryCode.setText(event.getCodeCountry());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginSigInButton:
                // The phone field wins whenever it has text; for example code "+1" and number
                // "5551234" give username "+15551234". The login field is read only when the phone
                // field is empty.
                if (!etUsername.getText().toString().isEmpty()) {
                    username = mCountryCode.getText().toString() + etUsername.getText().toString();
                } else if (!etUsernameLogin.getText().toString().isEmpty()) {
                    // Mode check on '@': email mode rejects text without it and username mode
                    // rejects text with it, returning before the keyboard is hidden or any request
                    // is sent.
                    if ((isEmail && !etUsernameLogin.getText().toString().contains("@")) ||
                            (!isEmail && etUsernameLogin.getText().toString().contains("@"))) {
                        Snackbar.make(loginRelativeLayout, "Incorrect enter login or password", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    username = etUsernameLogin.getText().toString();
                } else {
                    // Neither field has text, so the check below shows the
                    // enter-username-and-password message.
                    username = "";
                }
                // Escaped and stored before the emptiness check; escaping never makes a non-empty
                // value empty, so that check is unchanged.
                password = escapeTemplateValue(etPassword.getText().toString());

                Const.hideKeyboard(getActivity());
                if (!username.isEmpty() && !password.isEmpty()) {
                    loginProgressBar.show();
                    // Only the username is escaped here because the password already was.
                    String signInJson = String.format(getActivity().getString(R.string.signInUser), escapeTemplateValue(username), password);

                    RequestBody signIn = RequestBody.create(MediaType.parse("application/json"), signInJson);
                    this.signIn = client.signInUser(signIn)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(signInResponse -> {
                                System.out.println(signInResponse.message() + "\n" +
                                        signInResponse.raw() + "\n" +
                                        signInResponse.headers() + "\n");
                                // Success needs an HTTP 2xx status, a parsed body and no errors
                                // list.
                                if (signInResponse.isSuccessful() && signInResponse.body() != null && signInResponse.body().getErrors() == null) {
                                    Log.d(TAG, new Gson().toJson(signInResponse.body()));

                                    startDashboard(signInResponse.body().getData().getSignInUser().getUser());
                                } else {
                                    if (signInResponse.body() != null && signInResponse.body().getErrors() != null && signInResponse.body().getErrors().size() > 0) {
                                        // On an error reply the data section is still read for the
                                        // user, so a deleted account can be offered a restore
                                        // instead of just the error text.
                                        user = signInResponse.body().getData().getSignInUser().getUser();
                                        errorMessage = signInResponse.body().getErrors().get(0).getMessage();
                                        Log.d(TAG, signInResponse.body().getErrors().get(0).getMessage());
                                        Log.d(TAG, new Gson().toJson(user));
                                        if (user != null && user.getDeletedAt() != null) {
                                            restoreUserDialog();
                                        } else {
                                            Snackbar.make(loginRelativeLayout, signInResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Snackbar.make(loginRelativeLayout, context.getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                                loginProgressBar.hide();
                            }, e -> {
                                e.printStackTrace();
                                // Connection, timeout and unknown-host failures show the generic
                                // message; other errors only print their trace and hide the
                                // spinner.
                                if (e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                                    Snackbar.make(loginRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                                }
                                loginProgressBar.hide();
                            });
                } else {
                    Snackbar.make(loginRelativeLayout, getActivity().getResources()
                            .getString(R.string.enter_username_and_password), Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.select_phone:
                // Each tab clears both login fields and the password so text from one mode never
                // carries into another; the chosen tab gets a solid background and white text, the
                // others outline backgrounds and green text. Phone mode leaves isEmail as it was.
                etUsernameLogin.setText("");
                etUsername.setText("");

                etUsernameLogin.setVisibility(View.GONE);
                etUsername.setVisibility(View.VISIBLE);

                mCountryCode.setVisibility(View.VISIBLE);

                etUsername.requestFocus();
                etUsername.setFocusableInTouchMode(true);

                selectPhone.setBackground(context.getResources().getDrawable(R.drawable.background_sign_with_solid_left));
                selectUsername.setBackground(context.getResources().getDrawable(R.drawable.background_sign_with));
                selectEmail.setBackground(context.getResources().getDrawable(R.drawable.background_sign_with_right));

                selectPhone.setTextColor(context.getResources().getColor(R.color.whiteText));
                selectUsername.setTextColor(context.getResources().getColor(R.color.colorGreenButton));
                selectEmail.setTextColor(context.getResources().getColor(R.color.colorGreenButton));
                etPassword.setText("");
                break;
            case R.id.select_username:
                // Username mode: sign-in will now reject login text containing '@'.
                isEmail = false;

                etUsernameLogin.setText("");
                etUsername.setText("");

                etUsernameLogin.setVisibility(View.VISIBLE);
                etUsername.setVisibility(View.GONE);

                mCountryCode.setVisibility(View.GONE);

                etUsernameLogin.requestFocus();
                etUsernameLogin.setFocusableInTouchMode(true);

                selectPhone.setBackground(context.getResources().getDrawable(R.drawable.background_sign_with_left));
                selectUsername.setBackground(context.getResources().getDrawable(R.drawable.background_sign_with_solid));
                selectEmail.setBackground(context.getResources().getDrawable(R.drawable.background_sign_with_right));

                selectPhone.setTextColor(context.getResources().getColor(R.color.colorGreenButton));
                selectUsername.setTextColor(context.getResources().getColor(R.color.whiteText));
                selectEmail.setTextColor(context.getResources().getColor(R.color.colorGreenButton));

                etUsernameLogin.setHint(context.getResources().getString(R.string.login_username_hint));
                etPassword.setText("");
                break;
            case R.id.select_email:
                // Email mode: sign-in will now require '@' in the login text.
                isEmail = true;

                etUsernameLogin.setText("");
                etUsername.setText("");

                etUsernameLogin.setVisibility(View.VISIBLE);
                etUsername.setVisibility(View.GONE);

                mCountryCode.setVisibility(View.GONE);

                etUsernameLogin.requestFocus();
                etUsernameLogin.setFocusableInTouchMode(true);

                selectPhone.setBackground(context.getResources().getDrawable(R.drawable.background_sign_with_left));
                selectUsername.setBackground(context.getResources().getDrawable(R.drawable.background_sign_with));
                selectEmail.setBackground(context.getResources().getDrawable(R.drawable.background_sign_with_solid_right));

                selectPhone.setTextColor(context.getResources().getColor(R.color.colorGreenButton));
                selectUsername.setTextColor(context.getResources().getColor(R.color.colorGreenButton));
                selectEmail.setTextColor(context.getResources().getColor(R.color.whiteText));

                etUsernameLogin.setHint(context.getResources().getString(R.string.login_email_hint));
                etPassword.setText("");
                break;
            case R.id.loginForgotPassword:
                startResetPasswordScreen();
                break;
            case R.id.signUp:
                // An existing splash fragment is reached by going back to it; otherwise a fresh
                // one is put in the frame under the same tag.
                android.app.Fragment splash = ((Activity)context).getFragmentManager().findFragmentByTag("SplashID");

                if (splash != null) {
                    ((Activity) context).onBackPressed();
                } else {
                    startSplash();
                }
                break;
            case R.id.howItWorks:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.youtube.com/watch?v=ulN_jTFFrK8"));
                startActivity(intent);
                break;
            case R.id.countrySelect:
                // The country event handler dismisses this dialog when a country is chosen.
                dialog.show(getFragmentManager(), "");
                break;
        }
    }

    // Escapes backslashes and quotes so the value can be embedded in the request template
    private String escapeTemplateValue(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }


    private void restoreUser() {
        // Rebuilds the body from values saved at sign-in: the raw username is escaped now, while
        // the stored password is already escaped and used as it is.
        String restoreJson = String.format(getActivity().getString(R.string.restoreUser), escapeTemplateValue(username), password);

        RequestBody restoreRequest = RequestBody.create(MediaType.parse("application/json"), restoreJson);
        // Held in signIn, so the cancellation in onDestroy also covers the restore request.
        signIn = client.restoreUser(restoreRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(restoreResponse -> {
                    // Hidden first in the success callback, so the spinner goes away whatever the
                    // reply; a failed reply without an errors list shows no message.
                    loginProgressBar.hide();
                    System.out.println(restoreResponse.message() + "\n" +
                            restoreResponse.raw() + "\n" +
                            restoreResponse.headers() + "\n");
                    if (restoreResponse.isSuccessful() && restoreResponse.body() != null && restoreResponse.body().getErrors() == null) {
                        Log.d(TAG, restoreResponse.body().getData().getRestoreUser().getUser().getFirstName());

                        startDashboard(restoreResponse.body().getData().getRestoreUser().getUser());
                    } else {
                        if (restoreResponse.body() != null && restoreResponse.body().getErrors() != null && restoreResponse.body().getErrors().size() > 0) {
                            Log.d(TAG, restoreResponse.body().getErrors().get(0).getMessage());
                            Snackbar.make(loginRelativeLayout, restoreResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }, e -> {
                    e.printStackTrace();
                    // Unlike sign-in, unknown-host failures get no message here.
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(loginRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                    }
                    loginProgressBar.hide();
                });
    }

    private void startSplash() {
        SplashFragment fragmentSplash = new SplashFragment();
        // Plain commit, so it must run before the activity saves its state; the "SplashID" tag
        // lets the sign-up link find this fragment later.
        getActivity().getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_login_frame, fragmentSplash, "SplashID")
                .commit();
    }

    private void startDashboard(User user) {
        // Starts MainActivity, saves the session, then finishes the login activity; saveLogin's
        // apply updates the in-memory preferences at once, so the new activity can read the login.
        Intent dashboard = new Intent(context, MainActivity.class);
        getActivity().startActivity(dashboard);
        saveLogin(user.getAccessToken(), user);
        getActivity().finish();
    }

    private void startResetPasswordScreen() {
        ForgotPasswordFragment resetPasswordFragment = new ForgotPasswordFragment();
        android.app.FragmentManager fragmentManager = ((Activity)context).getFragmentManager();

        // Goes on the back stack under "login", so back from the reset screen returns to this
        // fragment.
        fragmentManager.beginTransaction()
                .addToBackStack("login")
                .replace(R.id.content_login_frame, resetPasswordFragment)
                .commit();
    }

    private void saveLogin(String TOKEN, User user) {
        String userJson = new GsonBuilder().create().toJson(user);

        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // Stores a login flag of 1, the token, the user serialized with Gson, and turns all three
        // notification switches on.
        pref.putInt("login", 1);
        pref.putString("access_token", TOKEN);
        pref.putString("user", userJson);
        pref.putBoolean("notification", true);
        pref.putBoolean("notificationSound", true);
        pref.putBoolean("notificationVibration", true);
        pref.apply();

        // Runs after apply so the application sees the freshly stored token and user.
        Application.instance.updateApplicationAfterLogin();
    }

    /**
     * Shows a custom-layout dialog with the cancel button hidden; the user either dismisses it,
     * since it stays cancelable, or presses restore, which shows the spinner and calls
     * restoreUser.
     */
    public void restoreUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View promptView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_alert_dialog_bubble, null);
        builder.setView(promptView);

        final TextView dialogTitle = (TextView) promptView.findViewById(R.id.alertBubbleTitle);
        // cancel and restore are Buttons held as TextView, which is enough for setting text,
        // visibility and listeners.
        final TextView dialogMessage = (TextView) promptView.findViewById(R.id.alertBubbleMessage),
                cancel = (Button) promptView.findViewById(R.id.cancelDeleteLeaveBubble),
                restore = (Button) promptView.findViewById(R.id.doDeleteLeaveBubble);

        cancel.setVisibility(View.INVISIBLE);

        dialogTitle.setText(context.getString(R.string.user_restore_title));
        restore.setText(context.getString(R.string.user_restore_restore));
        // The body is the server's first error message from the failed sign-in.
        dialogMessage.setText(errorMessage);

        final AlertDialog dialog = builder.create();

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                startSplash();
            }
        });
        restore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                loginProgressBar.show();
                restoreUser();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels whichever sign-in or restore request is held in signIn, so no callback runs
        // against a destroyed fragment's views.
        if (signIn != null && !signIn.isUnsubscribed()) signIn.unsubscribe();
        if (restoreSubscription != null && !restoreSubscription.isUnsubscribed())
            restoreSubscription.unsubscribe();
    }
}
