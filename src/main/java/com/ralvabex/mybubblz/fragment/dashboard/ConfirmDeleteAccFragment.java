/*
 * Runs the two-step account deletion screen. When the view is built it sends a delete request at
 * once, then waits for a code typed into four fields and sends that code in a confirm request.
 * Both requests run on an IO thread and report back on the main thread: each hides the progress
 * indicator and shows the first server error in a snackbar. A successful confirmation logs an
 * analytics event, wipes the default shared preferences and restarts at the splash screen. A
 * sixty-second background countdown keeps the resend link disabled until it finishes.
 */
package com.ralvabex.mybubblz.fragment.dashboard;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.SplashActivity;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.GenericTextWatcher;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ConfirmDeleteAccFragment extends Fragment implements View.OnClickListener {


    private static final String TAG = ConfirmDeleteAccFragment.class.getSimpleName();
    private EditText confirmationCode1, confirmationCode2, confirmationCode3, confirmationCode4;
    private AVLoadingIndicatorView splashProgressBar;
    private RestInterface client;
    private User user;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Context context;
    /**
     * Holds the four fields joined together. confirmCode rebuilds it on each call, and
     * confirmDelete reads it when it formats the request.
     */
    private String fullCode = "";
    /**
     * Kept so that onDestroy can drop any request still pending.
     */
    private Subscription deleteUserSubscription, confirmDeleteUserSubscription;
    private RelativeLayout splashRelativeLayout;
    private AsyncTimer timer = null;
    private TextView resendCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity is used later for resources inside callbacks, and closeActivity
        // casts it to Activity to finish it.
        context = getActivity();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        client = new RestClient().getApiService();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The user is parsed from the JSON stored under "user". Its access token and client id
        // authenticate both requests.
        user = new Gson().fromJson(sharedPreferences.getString("user", ""), User.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_delete_acc, container, false);
        Button button = (Button) view.findViewById(R.id.confirmDeleteButton);
        splashProgressBar = (AVLoadingIndicatorView) view.findViewById(R.id.splashProgressBar);
        confirmationCode1 = (EditText) view.findViewById(R.id.confirmationCode1);
        confirmationCode2 = (EditText) view.findViewById(R.id.confirmationCode2);
        confirmationCode3 = (EditText) view.findViewById(R.id.confirmationCode3);
        confirmationCode4 = (EditText) view.findViewById(R.id.confirmationCode4);
        splashRelativeLayout = (RelativeLayout) view.findViewById(R.id.splashRelativeLayout);
        resendCode = (TextView) view.findViewById(R.id.resendCode);
        // The resend link starts greyed out and disabled below, and stays that way until the
        // countdown ends.
        resendCode.setTextColor(getActivity().getResources().getColor(R.color.colorOffline));

        confirmationCode1.addTextChangedListener(new GenericTextWatcher(view, confirmationCode1));
        confirmationCode2.addTextChangedListener(new GenericTextWatcher(view, confirmationCode2));
        confirmationCode3.addTextChangedListener(new GenericTextWatcher(view, confirmationCode3));
        confirmationCode4.addTextChangedListener(new GenericTextWatcher(view, confirmationCode4));
        resendCode.setOnClickListener(this);
        resendCode.setEnabled(false);

        button.setOnClickListener(this);
        // The deletion request goes out as soon as the view exists, so the code is requested on
        // entering the screen. The indicator shows until the response arrives.
        splashProgressBar.show();
        deleteUser();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here, after onCreateView has assigned the fields. The callback confirms
        // without a button tap once every field holds exactly one character, for example right
        // after the fourth digit is typed.
        GenericTextWatcher.bindListener(() -> {
            if (confirmationCode1.length() == 1 && confirmationCode2.length() == 1 && confirmationCode3.length() == 1 && confirmationCode4.length() == 1) {
                confirmCode();
            }
        });
        setTimer();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirmDeleteButton:
                confirmCode();
                break;
            // The link is disabled before anything else, so it cannot be tapped again until this
            // new countdown completes.
            case R.id.resendCode:
                resendCode.setEnabled(false);
                setTimer();
                splashProgressBar.show();
                deleteUser();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops pending callbacks from touching views and context after destruction.
        if (deleteUserSubscription != null && !deleteUserSubscription.isUnsubscribed()) {
            deleteUserSubscription.unsubscribe();
        }

        if (confirmDeleteUserSubscription != null && !confirmDeleteUserSubscription.isUnsubscribed()) {
            confirmDeleteUserSubscription.unsubscribe();
        }
    }

    private void confirmCode() {
        fullCode = confirmationCode1.getText().toString() + confirmationCode2.getText().toString()
                + confirmationCode3.getText().toString() + confirmationCode4.getText().toString();

        // A two-character code such as "12" is rejected with a snackbar, while "123" or "1234"
        // goes on to the request.
        if (fullCode.isEmpty() || fullCode.length() < 3) {
            Snackbar.make(splashRelativeLayout, context.getResources().getString(R.string.enter_confirmation_code), Snackbar.LENGTH_LONG).show();
            return;
        }
        splashProgressBar.show();
        confirmDelete();

    }

    /**
     * Runs only after a confirmed deletion. It logs an empty-bundle analytics event, clears
     * preferences, opens the splash screen and finishes the current activity.
     */
    private void closeActivity() {
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("user_deleted", bundle);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Removes every key in the default preferences, including the stored user JSON read in
        // onCreate. apply writes asynchronously.
        editor.clear();
        editor.apply();
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("isLogout", true);
        startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Sends a fixed request body taken from a string resource. On success it only logs the
     * returned first name and leaves the screen waiting for the code.
     */
    private void deleteUser() {
        String query = getActivity().getString(R.string.deleteUser);
        Log.d(TAG, query);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        deleteUserSubscription = client.deleteUser(user.getAccessToken(), user.getClientId(), body)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    splashProgressBar.hide();
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");

                    // Success requires a 2xx response, a body and no error list. A body that
                    // carries errors shows the first message. Anything else shows a generic send
                    // error.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Log.d(TAG, response.body().getData().getDeleteUser().getUser().getFirstName());
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        Log.d(TAG, response.body().getErrors().get(0).getMessage());
                        Snackbar.make(splashRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(splashRelativeLayout, context.getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                }, e -> {
                    splashProgressBar.hide();
                    e.printStackTrace();
                    // Only connection and timeout failures show a snackbar. Any other error just
                    // hides the indicator and prints its stack trace.
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(splashRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void confirmDelete() {
        // The typed code is substituted into the request template from resources with
        // String.format.
        String query = String.format(getActivity().getString(R.string.confirmDeleteUser), fullCode);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        confirmDeleteUserSubscription = client.confirmDeleteUser(user.getAccessToken(), user.getClientId(), body)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    splashProgressBar.hide();
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");

                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Log.d(TAG, response.body().getData().getConfirmDeleteUser().getUser().getFirstName());
                        // Navigation happens only on this success path. Error branches leave the
                        // user on the screen to retry.
                        closeActivity();
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        Log.d(TAG, response.body().getErrors().get(0).getMessage());
                        Snackbar.make(splashRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(splashRelativeLayout, context.getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                }, e -> {
                    splashProgressBar.hide();
                    e.printStackTrace();
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(splashRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void setTimer() {
        // A fresh task is built on each call because an AsyncTask instance can run only once. The
        // thread-pool executor keeps it from queuing behind other tasks on the serial executor.
        timer = new AsyncTimer();
        timer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class AsyncTimer extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The loop publishes 60, 59, … 1, one per second, and then returns true after sixty
            // ticks, about a minute.
            int time = 60;
            while (time > 0) {
                publishProgress(time);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the current second short. The countdown still
                    // decrements and continues.
                    e.printStackTrace();
                }
                time--;
                // Cancellation is checked after each tick. Returning false leaves the link
                // disabled in onPostExecute.
                if (isCancelled()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The task can outlive the fragment, so updates are skipped once getActivity returns
            // null.
            if (getActivity() != null) {
                resendCode.setTextColor(getActivity().getResources().getColor(R.color.colorOffline));
                resendCode.setText(String.format(getActivity().getResources().getString(R.string.confirm_code_in), values[0]));
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The link is re-enabled only after a full uncancelled countdown while the fragment is
            // still attached. Tapping it then restarts the timer and resends the delete request.
            if (aBoolean && getActivity() != null) {
                resendCode.setTextColor(getActivity().getResources().getColor(R.color.whiteText));
                resendCode.setText(getActivity().getResources().getString(R.string.confirm_code));
                resendCode.setEnabled(true);
            }
        }
    }
}
