/*
 * Runs the phone-confirmation step of sign-up. The user types a code into four single-character
 * fields. confirmCode sends it with the phone number to verifyPhoneNumber. A success reply carries
 * a confirmation token, which checkConfirmationToken sends back to the server. A reply of exactly
 * "Ok" stops the countdown and replaces this screen with RegisterFragment, passing it the token
 * and phone. A 60-second AsyncTimer counts down on the resend link and enables it only when the
 * count finishes. Tapping resend requests a new code and restarts the count. onDestroy cancels the
 * latest timer and any live subscriptions.
 */
package com.ralvabex.mybubblz.fragment.splash;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Const;
import com.ralvabex.mybubblz.utils.GenericTextWatcher;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ConfirmPhoneFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ConfirmPhoneFragment.class.getSimpleName();

    private Context context;
    /**
     * Holds only the most recently started countdown. setTimer replaces it, and both onDestroy and
     * a successful token check cancel whatever it holds.
     */
    private AsyncTimer timer = null;
    /**
     * Handles for the three network calls, kept so onDestroy can unsubscribe any that are still
     * running.
     */
    private Subscription confirmSubscription, checkToken, resendSubscription;
    private Button confirmPhoneButton;
    private EditText confirmationCode1, confirmationCode2, confirmationCode3, confirmationCode4;
    private AVLoadingIndicatorView splashProgressBar;
    private RestInterface client;
    private RelativeLayout splashRelativeLayout;
    private TextView resendCode;
    /**
     * phone stays "" when no arguments were supplied. It becomes null only if arguments exist
     * without a "phone" key.
     */
    private String fullCode = "", phone = "", confirmationToken = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        client = new RestClient().getApiService();
        if (getArguments() != null) {
            phone = getArguments().getString("phone");
            confirmationToken = getArguments().getString("confirmation_token");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_phone, container, false);
        confirmPhoneButton = (Button) view.findViewById(R.id.confirmPhoneButton);
        splashProgressBar = (AVLoadingIndicatorView) view.findViewById(R.id.splashProgressBar);
        confirmationCode1 = (EditText) view.findViewById(R.id.confirmationCode1);
        confirmationCode2 = (EditText) view.findViewById(R.id.confirmationCode2);
        confirmationCode3 = (EditText) view.findViewById(R.id.confirmationCode3);
        confirmationCode4 = (EditText) view.findViewById(R.id.confirmationCode4);
        splashRelativeLayout = (RelativeLayout) view.findViewById(R.id.splashRelativeLayout);
        resendCode = (TextView) view.findViewById(R.id.resendCode);

        // The resend link starts grey and disabled. It stays that way until the first countdown,
        // started in onActivityCreated, runs to the end.
        resendCode.setTextColor(getActivity().getResources().getColor(R.color.colorOffline));
        confirmationCode1.addTextChangedListener(new GenericTextWatcher(view, confirmationCode1));
        confirmationCode2.addTextChangedListener(new GenericTextWatcher(view, confirmationCode2));
        confirmationCode3.addTextChangedListener(new GenericTextWatcher(view, confirmationCode3));
        confirmationCode4.addTextChangedListener(new GenericTextWatcher(view, confirmationCode4));
        resendCode.setOnClickListener(this);
        resendCode.setEnabled(false);
        confirmPhoneButton.setOnClickListener(this);
        // The indicator stays hidden until a request starts, and each request's callbacks hide it
        // again.
        splashProgressBar.hide();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The snackbar shows for any non-null phone, including the default "".
        if (phone != null) {
            Snackbar.make(splashRelativeLayout, context.getResources().getString(R.string.send_code_success), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registers a callback with GenericTextWatcher. When it runs and each of the four fields
        // holds exactly one character, the code is submitted without pressing the button.
        GenericTextWatcher.bindListener(() -> {
            if (confirmationCode1.length() == 1 && confirmationCode2.length() == 1 && confirmationCode3.length() == 1 && confirmationCode4.length() == 1) {
                confirmCode();
            }
        });
        // Starts the 60-second countdown that keeps resend disabled.
        setTimer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirmPhoneButton:
                confirmCode();
                break;
            case R.id.resendCode:
                // The link is disabled and the countdown restarted before the request goes out, so
                // the user cannot trigger a second resend during the next 60 seconds.
                resendCode.setEnabled(false);
                setTimer();
                splashProgressBar.show();
                // The request body is the sendVerificationCode string resource used as a format
                // template, with the phone number filled in and sent as JSON.
                String confirmPhoneBody = String.format(getActivity().getString(R.string.sendVerificationCode), phone);
                RequestBody confirmPhoneRequestBody = RequestBody.create(MediaType.parse("application/json"), confirmPhoneBody);
                resendSubscription = client.sendVerificationCode(confirmPhoneRequestBody)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            splashProgressBar.hide();
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            // Success needs an HTTP success, a body and a null error list. A body
                            // with a non-empty error list shows the first message. Any other
                            // outcome, such as an HTTP failure with no body, only hides the
                            // indicator.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                Log.d(TAG, response.body().getData().getSendVerificationCode().getPhone());
                                Snackbar.make(splashRelativeLayout, context.getResources().getString(R.string.confirm_phone_resend_success), Snackbar.LENGTH_LONG).show();
                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(splashRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        }, e -> {
                            splashProgressBar.hide();
                            e.printStackTrace();
                            // Only connection and timeout failures are reported to the user. Other
                            // exceptions are printed and otherwise silent.
                            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                Snackbar.make(splashRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                        });
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown is cancelled with interruption, which wakes its sleep at once so it can
        // see the cancel flag.
        if (timer != null) {
            timer.cancel(true);
        }
        if (confirmSubscription != null && !confirmSubscription.isUnsubscribed()) {
            confirmSubscription.unsubscribe();
        }
        if (resendSubscription != null && !resendSubscription.isUnsubscribed()) {
            resendSubscription.unsubscribe();
        }
        if (checkToken != null && !checkToken.isUnsubscribed()) {
            checkToken.unsubscribe();
        }
    }

    private void confirmCode() {
        // Joins the four fields in order, so "1", "2", "", "4" becomes "124". Only an all-empty
        // entry is rejected here, so a partial code is still sent to the server.
        fullCode = confirmationCode1.getText().toString() + confirmationCode2.getText().toString() + confirmationCode3.getText().toString() + confirmationCode4.getText().toString();
        if (fullCode.isEmpty()) {
            Snackbar.make(splashRelativeLayout, context.getResources().getString(R.string.enter_confirmation_code), Snackbar.LENGTH_LONG).show();
        } else {
            splashProgressBar.show();
            Const.hideKeyboard(getActivity());
            // The verifyPhoneNumber resource is a format template that takes the code first and
            // the phone second.
            String confirmPhoneNumber = String.format(getActivity().getString(R.string.verifyPhoneNumber), fullCode, phone);
            RequestBody verifyPhoneBody = RequestBody.create(MediaType.parse("application/json"), confirmPhoneNumber);
            confirmSubscription = client.verifyPhoneNumber(verifyPhoneBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        splashProgressBar.hide();
                        System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                        // A verified code does not finish the step by itself. The returned token
                        // still has to pass checkConfirmationToken before registration opens.
                        if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                            Log.d(TAG, response.body().getData().getVerifyPhoneNumber().getConfirmationToken());
                            checkConfirmationToken(response.body().getData().getVerifyPhoneNumber().getConfirmationToken());
                        } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            Log.d(TAG, response.body().getErrors().get(0).getMessage());
                            Snackbar.make(splashRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                        } else {
                            String error = "Confirm code error! " + response.message() + ", code: " + response.code();
                            Log.d(TAG, error);
                            Snackbar.make(splashRelativeLayout, error, Snackbar.LENGTH_LONG).show();
                        }
                    }, e -> {
                        e.printStackTrace();
                        splashProgressBar.hide();
                        // Uses the exception's own message when there is one, and falls back to
                        // the generic send-error string otherwise.
                        if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                            if (e.getLocalizedMessage() != null) {
                                Snackbar.make(splashRelativeLayout, e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(splashRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    /**
     * Not added to the back stack, so Back from registration does not return here.
     * commitAllowingStateLoss lets the replace run from an async callback even if the activity
     * state has already been saved.
     */
    private void startRegister(String confirmationToken, String phone) {
        Bundle bundle = new Bundle();
        bundle.putString("confirmation_token", confirmationToken);
        bundle.putString("phone", phone);
        Fragment fragment = new RegisterFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.content_login_frame, fragment, "RegisterID").commitAllowingStateLoss();
    }

    /**
     * The parameter shadows the field of the same name. So the token checked here and later passed
     * to RegisterFragment is the one returned by verifyPhoneNumber, not the one from the
     * arguments. This call does not show or hide the progress indicator.
     */
    private void checkConfirmationToken(String confirmationToken) {
        String checkTokenMessage = String.format(getString(R.string.checkConfirmationToken), confirmationToken);
        Log.d(TAG, checkTokenMessage);
        RequestBody checkTokenBody = RequestBody.create(MediaType.parse("application/json"), checkTokenMessage);
        checkToken = client.checkConfirmationToken(checkTokenBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    if (response.isSuccessful() && response.body() != null) {
                        Log.d(TAG, response.body().getData().getCheckConfirmationToken());
                        // The comparison is exact and case-sensitive. Any other value is
                        // lower-cased and appended to the token_invalid text, for example
                        // "Invalid" becomes " invalid".
                        if (response.body().getData().getCheckConfirmationToken().equals("Ok")) {
                            if (timer != null) {
                                timer.cancel(true);
                            }
                            // The countdown is stopped before leaving, so it no longer updates the
                            // resend link after this screen is replaced.
                            startRegister(confirmationToken, phone);
                        } else {
                            Snackbar.make(splashRelativeLayout, context.getString(R.string.token_invalid) + " " + response.body().getData().getCheckConfirmationToken().toLowerCase(), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        String error = "Confirmation token error! " + response.message() + ", code: " + response.code();
                        Log.d(TAG, error);
                        Snackbar.make(splashRelativeLayout, error, Snackbar.LENGTH_LONG).show();
                    }
                }, e -> {
                    e.printStackTrace();
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        if (e.getLocalizedMessage() != null) {
                            Snackbar.make(splashRelativeLayout, e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                        } else {
                            Snackbar.make(splashRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Runs on the shared thread pool instead of the default serial executor, so the one-minute
     * sleep loop does not block other AsyncTasks queued serially.
     */
    private void setTimer() {
        timer = new AsyncTimer();
        timer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Publishes 60, 59, … 1 once per second. It returns true only after all 60 ticks and false as
     * soon as it sees it was cancelled.
     */
    private class AsyncTimer extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Each value is published before its one-second sleep, so "60" shows immediately and
            // the link becomes usable about 60 seconds later.
            for (int i = 60; i > 0; i--) {
                publishProgress(i);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The cancel check runs after each sleep. cancel(true) interrupts the sleep, the
                // exception is swallowed, and this check then ends the loop.
                if (isCancelled()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Skips the update once the fragment is detached from its activity, because the
            // resources come from the activity.
            if (getActivity() != null) {
                resendCode.setTextColor(getActivity().getResources().getColor(R.color.colorOffline));
                resendCode.setText(String.format(getActivity().getResources().getString(R.string.confirm_code_in), values[0]));
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // AsyncTask calls onPostExecute only for a task that was not cancelled, so the link is
            // re-enabled only after a full countdown.
            if (aBoolean) {
                if (getActivity() != null) {
                    resendCode.setTextColor(getActivity().getResources().getColor(R.color.whiteText));
                    resendCode.setText(getActivity().getResources().getString(R.string.confirm_code));
                    resendCode.setEnabled(true);
                }
            }
        }
    }
}
