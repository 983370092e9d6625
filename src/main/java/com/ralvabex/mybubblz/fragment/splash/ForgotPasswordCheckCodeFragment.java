/*
 * Handles the code step of password recovery. The user either asks for a new code to be sent for
 * the username passed in the arguments, or submits the received code. A correct code returns a
 * hash, which is handed to ResetPasswordFragment through a fragment transaction. Both actions go
 * through one click handler that posts JSON built from string templates. The client and context
 * fields are shared by both actions, and each action keeps its own Subscription so that onDestroy
 * can cancel them.
 */
package com.ralvabex.mybubblz.fragment.splash;

import android.app.Activity;
import android.app.Fragment;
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
import com.wang.avi.AVLoadingIndicatorView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ForgotPasswordCheckCodeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ForgotPasswordCheckCodeFragment.class.getSimpleName();
    private RestInterface client;
    private Button resetPasswordCheckCodeContinue;
    private AVLoadingIndicatorView forgotProgressBar;
    private RelativeLayout forgotRelativeLayout;
    private EditText editTextEnterCode;
    private TextView resendCode;
    private Activity context;
    private String username;
    /**
     * One Subscription per request type, so a resend and a code check can be pending at the same
     * time and each can still be cancelled.
     */
    private Subscription resend;
    private Subscription forgot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Only used to request a new code. It stays null without arguments, and escapeValue
            // passes null through unchanged.
            username = getArguments().getString("username");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password_check_code, container, false);

        forgotRelativeLayout = (RelativeLayout) view.findViewById(R.id.forgotRelativeLayout);
        editTextEnterCode = (EditText) view.findViewById(R.id.editTextEnterCode);
        resetPasswordCheckCodeContinue = (Button) view.findViewById(R.id.resetPasswordCheckCodeContinue);
        resendCode = (TextView) view.findViewById(R.id.resendCode);
        forgotProgressBar = (AVLoadingIndicatorView) view.findViewById(R.id.resetProgressBar);
        resetPasswordCheckCodeContinue.setOnClickListener(this);
        resendCode.setOnClickListener(this);
        // The client and context are set here rather than in onCreate, so they exist only once the
        // view has been built. Both click paths depend on them.
        client = new RestClient().getApiService();
        context = getActivity();
        // Shown only while a request is pending. Each handler of both requests hides it again.
        forgotProgressBar.hide();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.resendCode):
                forgotProgressBar.show();
                // Asks the server to send a fresh code for the stored username. No input field is
                // read for this action.
                String json = String.format(getActivity().getString(R.string.resetPasswordRequest), escapeValue(username));
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
                resend = client.resetPasswordRequest(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    // Here the progress bar is hidden after the chosen branch has run, at the end
                    // of the handler.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Log.d(TAG, response.body().getData().getResetPasswordRequest().getLogin());
                        Snackbar.make(forgotRelativeLayout, context.getResources().getString(R.string.send_message_success), Snackbar.LENGTH_LONG).show();
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        Log.d(TAG, response.body().getErrors().get(0).getMessage());
                        Snackbar.make(forgotRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();

                    } else {
                        Snackbar.make(forgotRelativeLayout, context.getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    forgotProgressBar.hide();
                }, throwable -> {
                    throwable.printStackTrace();
                    forgotProgressBar.hide();
                    // Other failures only print and hide the progress bar, without showing a
                    // message.
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(forgotRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });

                break;

            case (R.id.resetPasswordCheckCodeContinue):
                Const.hideKeyboard(context);
                // Only an exact empty string is rejected. Whitespace, or input of any length, is
                // escaped and sent as typed.
                if (editTextEnterCode.getText().toString().isEmpty()) {
                    Snackbar.make(forgotRelativeLayout, context.getResources().getString(R.string.forgot_check_code_empty), Snackbar.LENGTH_LONG).show();
                } else {
                    forgotProgressBar.show();
                    // json and body were declared in the resendCode case. A switch block is a
                    // single scope, so this case reuses the names and assigns fresh values to
                    // them.
                    json = String.format(getActivity().getString(R.string.checkResetPasswordCode), escapeValue(editTextEnterCode.getText().toString()));
                    body = RequestBody.create(MediaType.parse("application/json"), json);
                    forgot = client.checkRessetPasswordCode(body)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(response -> {
                                System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                                if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                    // The checkResetPasswordCode value from the response data
                                    // becomes the reset hash for the next screen. Any errors list
                                    // in the body sends control to the branch below instead.
                                    startResetPassword(response.body().getData().getCheckResetPasswordCode());
                                } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                    Log.d(TAG, response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(forgotRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                } else {
                                    Snackbar.make(forgotRelativeLayout, context.getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                                }
                                forgotProgressBar.hide();
                            }, throwable -> {
                                throwable.printStackTrace();
                                forgotProgressBar.hide();
                                if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                    Snackbar.make(forgotRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                                }
                            });
                }
                break;
        }
    }

    /**
     * Uses the same escaping as passwords, with backslashes doubled before quotes. For example,
     * a\b"c becomes a\\b\"c, and null comes back as null.
     */
    private String escapeValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * The hash travels under the "reset_password" argument key, which the next fragment reads.
     */
    private void startResetPassword(String hash) {
        Bundle arguments = new Bundle();
        arguments.putString("reset_password", hash);
        Fragment resetPasswordFragment = new ResetPasswordFragment();
        resetPasswordFragment.setArguments(arguments);

        // addToBackStack lets back return to this code screen. commitAllowingStateLoss lets the
        // replace go through even when the response arrives after the activity has saved its
        // state.
        context.getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_login_frame, resetPasswordFragment).commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both requests are cancelled independently, since either may still be pending when the
        // fragment is destroyed.
        if (forgot != null && !forgot.isUnsubscribed()) forgot.unsubscribe();
        if (resend != null && !resend.isUnsubscribed()) resend.unsubscribe();
    }
}
