/*
 * Lets the user optionally add a phone number during sign-up, or skip that step. On confirm, it
 * fills a string resource template with the typed number and the confirmation token from the
 * fragment arguments. It posts the result as a JSON body through the REST interface on an IO
 * thread and handles the reply on the main thread. A reply with no errors moves to the
 * phone-confirmation screen, while skip goes straight to registration. Both paths forward the same
 * token, and the pending request is held so onDestroy can cancel it.
 */
package com.ralvabex.mybubblz.fragment.splash;

import android.app.Fragment;
import android.content.Context;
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

public class OptionalPhoneFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = OptionalPhoneFragment.class.getSimpleName();
    private EditText editTextEnterOptionalPhone;
    private Button confirmOptionalPhone;
    private Button skipOptionalPhone;
    private AVLoadingIndicatorView optionalPhoneProgressBar;
    private RelativeLayout optionalPhoneRelative;

    private RestInterface client;
    /**
     * Read from the "confirmation_token" argument in onCreate; stays null when no arguments were
     * set, and is forwarded unchanged to the next screen.
     */
    private String confirmationToken;
    private Context context;
    /**
     * Each confirm tap replaces this reference, so onDestroy can cancel only the most recent
     * request.
     */
    private Subscription phoneSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new RestClient().getApiService();
        // Cached so the error handler can still look up string resources.
        context = getActivity();
        if (getArguments() != null)
            confirmationToken = getArguments().getString("confirmation_token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here because the fragment manager adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_add_phone_optional, container, false);
        optionalPhoneRelative = (RelativeLayout) view.findViewById(R.id.optionalPhoneRelative);
        editTextEnterOptionalPhone = (EditText) view.findViewById(R.id.editTextEnterOptionalPhone);
        optionalPhoneProgressBar = (AVLoadingIndicatorView) view.findViewById(R.id.splashProgressBar);
        confirmOptionalPhone = (Button) view.findViewById(R.id.confirmOptionalPhone);
        skipOptionalPhone = (Button) view.findViewById(R.id.skipOptionalPhone);

        confirmOptionalPhone.setOnClickListener(this);
        skipOptionalPhone.setOnClickListener(this);

        //hides Progress bar
        optionalPhoneProgressBar.hide();
        return view;
    }

    @Override
    public void onClick(View v) {
        // Read on every click, though only the confirm branch uses it.
        String phoneNumber = editTextEnterOptionalPhone.getText().toString();

        //Confirms optional phone
        switch (v.getId()) {
            case R.id.confirmOptionalPhone:
                Const.hideKeyboard(getActivity()); //hide keyboard
                // Only an empty string is rejected; a value made only of spaces is still sent.
                if (phoneNumber.isEmpty()) {
                    Snackbar.make(optionalPhoneRelative, getActivity().getResources().getString(R.string.enter_phone), Snackbar.LENGTH_LONG).show();
                } else {
                    optionalPhoneProgressBar.show();
                    // The template receives the phone first and the token second, so its
                    // placeholders must stay in that order; both values are inserted as typed.
                    String message = String.format(getActivity().getString(R.string.sendVerificationCodeOptional), phoneNumber, confirmationToken);
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), message);
                    // The network call runs on an IO thread, and results are delivered on the main
                    // thread so the handlers can touch views and start fragment transactions.
                    phoneSubscription = client.sendVerificationCode(body)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(response -> {
                                optionalPhoneProgressBar.hide();
                                System.out.println(response.message() + "\n" +
                                        response.raw() + "\n" +
                                        response.headers() + "\n");
                                // Success needs an HTTP success code, a parsed body and a null
                                // error list. A body with a non-empty error list shows the first
                                // message. Any other reply, such as an HTTP failure with no body,
                                // only hides the spinner.
                                if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                    Log.d(TAG, response.body().getData().getSendVerificationCode().getPhone());
                                    startConfirmPhone(response.body().getData().getSendVerificationCode().getPhone(), confirmationToken);
                                } else if (response.body() != null && (response.body().getErrors() != null && (response.body().getErrors().size()) > 0)) {
                                    System.out.println(response.body().getErrors().get(0).getMessage());
                                    Snackbar.make(optionalPhoneRelative, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                }
                            }, throwable -> {
                                optionalPhoneProgressBar.hide();
                                throwable.printStackTrace();
                                // Only connection and timeout failures reach the user; every other
                                // error is just printed.
                                if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                    Snackbar.make(optionalPhoneRelative, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                                }
                            });
                }
                break;
            //skips optional phone
            case R.id.skipOptionalPhone:
                startRegister(confirmationToken);
                break;
        }
    }

    /**
     * Replaces this screen without adding to the back stack, so back does not return here. Plain
     * commit throws if the activity state has already been saved.
     */
    private void startRegister(String confirmationMessage) {
        Bundle bundle = new Bundle();
        bundle.putString("confirmation_token", confirmationMessage);
        Fragment fragment = new RegisterFragment();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.content_login_frame, fragment, "RegisterID").commit();
    }

    private void startConfirmPhone(String phoneNumber, String confirmationMessage) {
        Bundle bundle = new Bundle();
        bundle.putString("phone", phoneNumber);
        bundle.putString("confirmation_token", confirmationMessage);
        ConfirmPhoneFragment fragment = new ConfirmPhoneFragment();
        fragment.setArguments(bundle);
        // Added to the back stack so back returns to this screen. State loss is allowed because
        // this runs from an asynchronous callback that may arrive after the state was saved.
        getActivity().getFragmentManager().beginTransaction().addToBackStack("login")
                .replace(R.id.content_login_frame, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing drops the pending callbacks so they do not touch views after destruction.
        if (phoneSubscription != null && !phoneSubscription.isUnsubscribed())
            phoneSubscription.unsubscribe();
    }
}
