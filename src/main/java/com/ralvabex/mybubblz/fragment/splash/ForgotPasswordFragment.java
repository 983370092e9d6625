/*
 * Lets a user ask for a password reset by username. The reset button checks that the field is not
 * empty, fills a string-resource template with the escaped username, and sends it as JSON through
 * the REST API on an IO thread, handling the reply on the main thread. A clean reply opens
 * ForgotPasswordCheckCodeFragment with the username in its arguments, and a server error shows the
 * first error message. The pending request is kept in a Subscription that is cancelled in
 * onDestroy.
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

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ForgotPasswordFragment.class.getSimpleName();

    private EditText etUsername;
    private RestInterface client;
    /**
     * Host activity captured in onCreateView; the click handler and callbacks use it for
     * resources, the keyboard and fragment transactions, so they need onCreateView to have run.
     */
    private Activity context;
    private RelativeLayout forgotRelativeLayout;
    private AVLoadingIndicatorView forgotProgressBar;
    /**
     * Pending reset request, kept so onDestroy can stop its callbacks from touching views of a
     * destroyed fragment.
     */
    private Subscription forgot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        Button buttonReset = (Button) rootView.findViewById(R.id.resetPassword);
        forgotRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.forgotRelativeLayout);
        etUsername = (EditText) rootView.findViewById(R.id.editTextEnterUsername);
        forgotProgressBar = (AVLoadingIndicatorView) rootView.findViewById(R.id.resetProgressBar);

        buttonReset.setOnClickListener(this);

        RestClient client = new RestClient();
        this.client = client.getApiService();

        context = getActivity();

        // Starts hidden and is shown only while a request is in flight; both callbacks hide it
        // again.
        forgotProgressBar.hide();

        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.resetPassword:

                Const.hideKeyboard(context);

                // Only an empty string is rejected; whitespace-only input still goes to the
                // server.
                if (etUsername.getText().toString().isEmpty()) {
                    Snackbar.make(forgotRelativeLayout, context.getResources()
                            .getString(R.string.forgot_enter_username), Snackbar.LENGTH_SHORT).show();
                } else {
                    forgotProgressBar.show();

                    String resetJson = String.format(getActivity().getString(R.string.resetPasswordRequest), escapeTemplateValue(etUsername.getText().toString()));
                    System.out.println(resetJson);

                    RequestBody resetRequest = RequestBody.create(MediaType.parse("application/json"), resetJson);
                    forgot = client.resetPasswordRequest(resetRequest)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(resetResponse -> {
                                System.out.println(resetResponse.message() + "\n" +
                                        resetResponse.raw() + "\n" +
                                        resetResponse.headers() + "\n");
                                // Success needs an HTTP 2xx status, a parsed body and no errors
                                // list; a 2xx reply that carries errors falls to the else branch.
                                if (resetResponse.isSuccessful() && resetResponse.body() != null && resetResponse.body().getErrors() == null) {
                                    Log.d(TAG, resetResponse.body().getData().getResetPasswordRequest().getLogin());
                                    Snackbar.make(forgotRelativeLayout, context.getResources()
                                            .getString(R.string.send_message_success), Snackbar.LENGTH_SHORT).show();
                                    startEnterCode();
                                } else {
                                    // Uses the server's first error message; with no body or an
                                    // empty errors list it falls back to the generic send-failure
                                    // text.
                                    if (resetResponse.body() != null && resetResponse.body().getErrors() != null && resetResponse.body().getErrors().size() > 0) {
                                        Log.d(TAG, resetResponse.body().getErrors().get(0).getMessage());
                                        Snackbar.make(forgotRelativeLayout, resetResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        Snackbar.make(forgotRelativeLayout, context.getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                                forgotProgressBar.hide();
                            }, e -> {
                                e.printStackTrace();
                                forgotProgressBar.hide();
                                // Only connection and timeout failures show a message; any other
                                // error just prints its trace after the spinner is hidden.
                                if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                                    Snackbar.make(forgotRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_SHORT).show();
                                }
                            });
                }
        }
    }

    // Escapes backslashes and quotes so the value can be embedded in the request template
    private String escapeTemplateValue(String s) {
        // Backslashes are doubled before quotes are escaped, since the reverse order would double
        // the backslash just added before each quote; for example ab"c\ becomes ab\"c\\.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void startEnterCode() {
        Bundle bundle = new Bundle();
        // Reads the field again at navigation time, so the code screen gets the raw, unescaped
        // username under the key "username".
        bundle.putString("username", etUsername.getText().toString());

        Fragment checkCodeFragment = new ForgotPasswordCheckCodeFragment();
        checkCodeFragment.setArguments(bundle);
        // Called from an asynchronous reply, so commitAllowingStateLoss lets it run even after the
        // activity saved its state; nothing is added to the back stack.
        context.getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_login_frame, checkCodeFragment, "CheckCodeID")
                .commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only a request that was started and is still active.
        if (forgot != null && !forgot.isUnsubscribed()) forgot.unsubscribe();
    }
}
