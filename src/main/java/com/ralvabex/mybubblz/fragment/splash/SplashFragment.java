/*
 * Drives the first sign-up screen, where the user enters either a phone number with a country code
 * or an email. Sign-up sends an email confirmation request when the entry contains @, and
 * otherwise a phone verification request whose success opens ConfirmPhoneFragment. onCreate reads
 * an invitation stored as JSON under bubble in default preferences. When one is present, an extra
 * button opens RegisterFragment: it uses the invitation's confirmation token directly, or first
 * gets one from createBasicUser. Country codes arrive from CountryDialogFragment through EventBus
 * while the fragment is started. Three Rx subscriptions hold the requests and are cancelled in
 * onDestroy, and RECEIVE_SMS permission is requested once the activity exists.
 */
package com.ralvabex.mybubblz.fragment.splash;

import android.Manifest;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatDelegate;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.event.EventBusSelectCountry;
import com.ralvabex.mybubblz.models.bubble.InviteToBubble;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Const;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SplashFragment extends AuthorizationBaseFragment implements View.OnClickListener {

    /**
     * Phone and email mode toggles; onClick swaps their backgrounds and text colours to mark the
     * active one.
     */
    private TextView selectPhone;
    private TextView selectEmail;
    private static final String TAG = SplashFragment.class.getSimpleName();
    /**
     * Request code sent with the RECEIVE_SMS request and matched in onRequestPermissionsResult.
     */
    private static final int SMS_PERMISSION_CODE = 201;
    private Context context;
    private AVLoadingIndicatorView splashProgressBar;
    private EditText enterTelephone;
    private EditText enterEmail;
    private EditText mCountryCode;
    private View mSelectCountry;
    /**
     * Value sent on sign-up: country code plus phone number, or the email text.
     */
    private String enterData;
    private RelativeLayout splashRelativeLayout;
    private RestInterface client;
    /**
     * One subscription per request type, so each can be cancelled on its own in onDestroy.
     */
    private Subscription sendEmailSubscription;
    private Subscription phoneSubscription;
    private Subscription confirmationBubbleToken;
    /**
     * Pending invitation read in onCreate; null when none is stored, which also hides the
     * invitation button.
     */
    private InviteToBubble inviteToBubble;
    private ImageView visibleSymbols;
    /**
     * Whether the phone digits are shown in clear text; the eye icon flips it.
     */
    private boolean isVisibleNumber= false;
    /**
     * Single country dialog instance, shown on each tap and dismissed when a country event
     * arrives.
     */
    private CountryDialogFragment dialog = new CountryDialogFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the global AppCompat switch that allows vector drawables to be loaded from
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        // A missing key yields the default empty string, for which Gson returns null. The sign-up
        // callbacks clear the key with putString(null), so a later launch sees no invitation.
        inviteToBubble = gson.fromJson(sharedPreferences.getString("bubble", ""), InviteToBubble.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View splashView = inflater.inflate(R.layout.fragment_splash, container, false);

        TextView signInButton = (TextView) splashView.findViewById(R.id.splashSigInButton);
        TextView termsAndConditions = (TextView) splashView.findViewById(R.id.termsAndCondition);
        Button signUpButton = (Button) splashView.findViewById(R.id.splashSigUpButton);
        Button signUpByInviteBubble = (Button) splashView.findViewById(R.id.splashSigUpByInviteButton);
        splashProgressBar = (AVLoadingIndicatorView) splashView.findViewById(R.id.splashProgressBar);
        selectPhone = (TextView) splashView.findViewById(R.id.select_phone);
        selectEmail = (TextView) splashView.findViewById(R.id.select_email);
        enterTelephone = (EditText) splashView.findViewById(R.id.editTextEnterNewEmail);
        enterEmail = (EditText) splashView.findViewById(R.id.editTextEmail);
        mCountryCode = (EditText) splashView.findViewById(R.id.editTextCountryCode);
        mSelectCountry = splashView.findViewById(R.id.countrySelect);
        splashRelativeLayout = (RelativeLayout) splashView.findViewById(R.id.splashRelativeLayout);
        visibleSymbols = (ImageView) splashView.findViewById(R.id.viewVisible);
        splashProgressBar.setVisibility(View.GONE);
        // The invitation button is visible only with a stored invitation, and that is what lets
        // onClick use inviteToBubble without a null check.
        if (inviteToBubble != null) {
            signUpByInviteBubble.setVisibility(View.VISIBLE);
        } else {
            signUpByInviteBubble.setVisibility(View.GONE);
        }
        // The terms text is an HTML string rendered by Html.fromHtml; tapping it opens the terms
        // dialog.
        termsAndConditions.setText(Html.fromHtml(context.getString(R.string.register_terms_and_privacy)));
        termsAndConditions.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        selectPhone.setOnClickListener(this);
        selectEmail.setOnClickListener(this);
        visibleSymbols.setOnClickListener(this);
        signUpByInviteBubble.setOnClickListener(this);
        mSelectCountry.setOnClickListener(this);
        splashProgressBar.hide();
        return splashView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // codeCountry is inherited from AuthorizationBaseFragment and fills the code field before
        // the user picks a country.
        mCountryCode.setText(codeCountry);
        requestReadAndSendSmsPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the invitation reminder each time the fragment resumes while an invitation is
        // stored.
        if (inviteToBubble != null) {
            Snackbar.make(splashRelativeLayout, context.getString(R.string.register_by_bubble_invitation_message), Snackbar.LENGTH_LONG).show();

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber registers twice, hence the check. Registration
        // lasts from onStart to onStop, so country events reach this fragment only while it is
        // started.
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
        // Closes the country dialog and copies the chosen code into the code field.
        dialog.dismiss();
        mCountryCode.setText(event.getCodeCountry());
    }

    @Override
    public void onClick(View view) {
        // Every clickable view in the layout routes here; cases are matched by view id.
        switch (view.getId()) {
            case R.id.splashSigInButton:
                startLogin();
                break;
            case R.id.select_phone:
                // Switching mode clears both inputs, so only the field of the chosen mode can hold
                // text when sign-up is pressed.
                enterEmail.setText("");
                enterTelephone.setText("");
                enterEmail.setVisibility(View.GONE);
                enterTelephone.setVisibility(View.VISIBLE);
                mCountryCode.setVisibility(View.VISIBLE);
                visibleSymbols.setVisibility(View.VISIBLE);
                enterTelephone.requestFocus();
                enterTelephone.setFocusableInTouchMode(true);
                selectPhone.setBackground(context.getResources().getDrawable(R.drawable.background_sign_with_solid_left));
                selectEmail.setBackground(context.getResources().getDrawable(R.drawable.background_sign_with_right));
                selectPhone.setTextColor(context.getResources().getColor(R.color.whiteText));
                selectEmail.setTextColor(context.getResources().getColor(R.color.colorGreenButton));
                break;
            case R.id.select_email:
                enterEmail.setText("");
                enterTelephone.setText("");
                enterEmail.setVisibility(View.VISIBLE);
                // The phone field and code become INVISIBLE rather than GONE, so they keep their
                // space in the layout while email mode is shown.
                enterTelephone.setVisibility(View.INVISIBLE);
                mCountryCode.setVisibility(View.INVISIBLE);
                visibleSymbols.setVisibility(View.GONE);
                enterEmail.requestFocus();
                enterEmail.setFocusableInTouchMode(true);
                selectPhone.setBackground(context.getResources().getDrawable(R.drawable.background_sign_with_left));
                selectEmail.setBackground(context.getResources().getDrawable(R.drawable.background_sign_with_solid_right));
                selectPhone.setTextColor(context.getResources().getColor(R.color.colorGreenButton));
                selectEmail.setTextColor(context.getResources().getColor(R.color.whiteText));
                break;
            case R.id.splashSigUpByInviteButton:
                // An invitation that already carries a confirmation token goes straight to
                // registration; otherwise createBasicUser is called with the new member token to
                // get one.
                if (inviteToBubble.getConfirmationToken() != null && !inviteToBubble.getConfirmationToken().isEmpty()) {
                    startRegister(inviteToBubble.getConfirmationToken(), true);
                } else {
                    getTokenForBubble(inviteToBubble.getNewMemberToken());
                }
                break;
            case R.id.termsAndCondition:
                startTermsDialog();
                break;
            case R.id.viewVisible:
                if (isVisibleNumber){
                    // After each change of masking, the cursor is placed at the end so typing
                    // continues after the last digit.
                    enterTelephone.setTransformationMethod(new PasswordTransformationMethod());
                    visibleSymbols.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_not_watch_field));
                    isVisibleNumber = false;
                    enterTelephone.setSelection(enterTelephone.getText().length());
                }else {
                    enterTelephone.setTransformationMethod(null);
                    visibleSymbols.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_watch_field));
                    isVisibleNumber = true;
                    enterTelephone.setSelection(enterTelephone.getText().length());
                }

                break;
            case R.id.countrySelect:
                // Each tap shows the same dialog instance with an empty tag.
                dialog.show(getFragmentManager(), "");
                break;
            case R.id.splashSigUpButton:
                // Any text in the phone field makes it win: code +44 and number 7700 give +447700.
                // Otherwise the email text is used, and an empty result shows the enter-email
                // message. A country code alone does not count, because only the phone field's
                // length is checked.
                if (enterTelephone.getText().length() != 0) {
                    enterData = mCountryCode.getText().toString() + enterTelephone.getText().toString();
                } else {
                    enterData = enterEmail.getText().toString();
                }

                if (enterData.isEmpty()) {
                    Snackbar.make(splashRelativeLayout, context.getResources().getString(R.string.enter_email), Snackbar.LENGTH_LONG).show();
                } else {
                    Const.hideKeyboard(getActivity());
                    // The route depends on the content, not on the selected mode: any text with @
                    // goes to email confirmation, anything else to phone verification.
                    if (enterData.contains("@")) {
                        splashProgressBar.show();
                        String reqBody = String.format(getActivity()
                                .getString(R.string.sendConfirmationEmail), enterData);

                        RequestBody body = RequestBody.create(MediaType.parse("application/json"), reqBody);
                        sendEmailSubscription = client.sendConfirmationEmail(body)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(response -> {
                                    // The indicator is hidden first, before any branch of the
                                    // handler runs.
                                    splashProgressBar.hide();

                                    System.out.println(response.message() + "\n" +
                                            response.raw() + "\n" +
                                            response.headers() + "\n");

                                    // On success the email is reported as sent and isEmail is
                                    // stored as true; the user stays on this screen.
                                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                        Log.d(TAG, response.body().getData().getSendConfirmationEmail().getEmail());
                                        Snackbar.make(splashRelativeLayout, context.getResources().getString(R.string.send_message_success), Snackbar.LENGTH_LONG).show();
                                        enterTelephone.setText("");
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                        editor.putBoolean("isEmail", true);
                                        editor.apply();
                                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                        Log.d(TAG, response.body().getErrors().get(0).getMessage());
                                        Snackbar.make(splashRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                    } else {
                                        // A reply that is neither a success nor carries errors
                                        // shows the HTTP status text and code.
                                        String message = "Sign up error! " + response.message() + ", code: " + response.code();
                                        Log.d(TAG, message);
                                        Snackbar.make(splashRelativeLayout, message, Snackbar.LENGTH_LONG).show();
                                    }
                                    // After any reply, success or error, the stored invitation is
                                    // removed, because putString with null acts as remove. A
                                    // network failure leaves it in place.
                                    if (inviteToBubble != null) {
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                        editor.putString("bubble", null);
                                        editor.apply();
                                    }


                                }, throwable -> {
                                    splashProgressBar.hide();
                                    throwable.printStackTrace();
                                    // As in the other requests, only connection failures and
                                    // timeouts are shown to the user.
                                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                        Snackbar.make(splashRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                                    }
                                });
                    } else {
                        splashProgressBar.show();
                        String reqBody = String.format(getActivity()
                                .getString(R.string.sendVerificationCode), enterData);
                        RequestBody body = RequestBody.create(MediaType.parse("application/json"), reqBody);
                        phoneSubscription = client.sendVerificationCode(body)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(response -> {
                                            // The indicator is hidden before the reply is
                                            // examined, so it is cleared on every outcome.
                                            splashProgressBar.hide();
                                            System.out.println(response.message() + "\n" +
                                                    response.raw() + "\n" +
                                                    response.headers() + "\n");

                                            // Success opens ConfirmPhoneFragment with the phone
                                            // number the server echoes back, not the typed text.
                                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                                Log.d(TAG, response.body().getData().getSendVerificationCode().getPhone());
                                                enterTelephone.setText("");
                                                startConfirmPhone(response.body().getData().getSendVerificationCode().getPhone());
                                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                                // The message combines the first server error with
                                                // the HTTP code and status text.
                                                String message = "Sign up error! " + response.body().getErrors().get(0).getMessage() + ", code: " + response.code() + ", " + response.message();
                                                Log.d(TAG, "Sign up with phone number error! " + message);
                                                Snackbar.make(splashRelativeLayout, message, Snackbar.LENGTH_LONG).show();
                                            }
                                            // As with email, any reply clears the stored
                                            // invitation.
                                            if (inviteToBubble != null) {
                                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                                editor.putString("bubble", null);
                                                editor.apply();
                                            }
                                        }
                                        , throwable -> {
                                            splashProgressBar.hide();
                                            throwable.printStackTrace();
                                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                                Snackbar.make(splashRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                                            }
                                        });
                    }
                }
                break;
        }
    }


    private void requestReadAndSendSmsPermission() {
        // Runtime permissions exist only from API 23 (M); below that, RECEIVE_SMS is granted at
        // install time and nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS);
            String[] permissions = new String[1];
            permissions[0] = Manifest.permission.RECEIVE_SMS;
            requestPermissions(permissions, SMS_PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a reply to this fragment's SMS request with at least one result is examined.
        if (requestCode == SMS_PERMISSION_CODE &&
                grantResults.length > 0) {
            int sendSmsPermission = grantResults[0];
        }
    }

    /**
     * Replaces the login frame content with LoginFragment and adds the step to the back stack as
     * login, so back returns here.
     */
    private void startLogin() {
        Fragment fragment = new LoginFragment();
        getActivity().getFragmentManager().beginTransaction()
                .addToBackStack("login")
                .replace(R.id.content_login_frame, fragment)
                .commit();
    }

    /**
     * The phone goes in the arguments under phone. commitAllowingStateLoss is needed because this
     * runs from a network callback that may arrive after the activity saved its state, where plain
     * commit throws.
     */
    private void startConfirmPhone(String phone) {
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        Fragment fragment = new ConfirmPhoneFragment();
        fragment.setArguments(bundle);
        getActivity().getFragmentManager().beginTransaction()
                .addToBackStack("login")
                .replace(R.id.content_login_frame, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Opens RegisterFragment with the token under confirmation_token. With member true the
     * transaction joins the back stack and tags the fragment RegisterID; with false it only
     * replaces the content. Both callers in this class pass true.
     */
    private void startRegister(String token, boolean member) {
        Bundle bundle = new Bundle();
        bundle.putString("confirmation_token", token);
        Fragment fragment = new RegisterFragment();
        fragment.setArguments(bundle);
        FragmentManager manager = getFragmentManager();
        if (!member) {
            manager.beginTransaction().replace(R.id.content_login_frame, fragment).commitAllowingStateLoss();
        } else {
            manager.beginTransaction().addToBackStack(null).replace(R.id.content_login_frame, fragment, "RegisterID").commitAllowingStateLoss();
        }
    }

    /**
     * Shows the terms dialog; setCancelable(true) lets back dismiss it.
     */
    private void startTermsDialog() {
        DialogFragment dialogTermsAndConditions = new TermsAndConditionDialogFragment();
        dialogTermsAndConditions.setCancelable(true);
        dialogTermsAndConditions.show(getFragmentManager(), "");
    }

    @Override
    public void onDestroy() {
        // Each request still running is cancelled so no callback reaches views of a destroyed
        // fragment.
        super.onDestroy();
        if (sendEmailSubscription != null && !sendEmailSubscription.isUnsubscribed()) {
            sendEmailSubscription.unsubscribe();
        }
        if (phoneSubscription != null && !phoneSubscription.isUnsubscribed()) {
            phoneSubscription.unsubscribe();
        }
        if (confirmationBubbleToken != null && !confirmationBubbleToken.isUnsubscribed()) {
            confirmationBubbleToken.unsubscribe();
        }

    }

    /**
     * Asks createBasicUser for a confirmation token for the invitation's new member token and, on
     * success, opens registration with it. Unlike the sign-up requests, this does not clear the
     * stored invitation.
     */
    private void getTokenForBubble(String newMemberToken) {

        splashProgressBar.show();
        String reqBody = String.format(getActivity()
                .getString(R.string.createBasicUser), newMemberToken);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), reqBody);
        confirmationBubbleToken = client.createBasicUser(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            splashProgressBar.hide();
                            System.out.println(response.message() + "\n" +
                                    response.raw() + "\n" +
                                    response.headers() + "\n");
                            // The whole parsed body is printed as JSON before it is inspected.
                            Gson gson = new Gson();
                            System.out.println(gson.toJson(response.body()));
                            // A reply that is neither a success nor carries errors only hides the
                            // indicator.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                Log.d(TAG, response.body().getData().getCreateBasicUser().getConfirmationToken());
                                startRegister(response.body().getData().getCreateBasicUser().getConfirmationToken(), true);
                            } else if (response.body() != null &&
                                    response.body().getErrors() != null &&
                                    response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(splashRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        }
                        , throwable -> {
                            splashProgressBar.hide();
                            throwable.printStackTrace();
                            // Only connection failures and timeouts show a message; other errors
                            // are printed.
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(splashRelativeLayout, getActivity().getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                        });

    }

}
