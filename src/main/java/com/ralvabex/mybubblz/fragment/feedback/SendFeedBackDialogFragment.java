/*
 * Shows a feedback dialog and posts what the user enters to the feedback endpoint. onCreateDialog
 * prepares the REST client and the stored user and drops the title bar. onStart stretches the
 * window to full width, and onCreateView binds the form and shows or hides the extra social
 * section as its checkbox changes. Pressing submit gathers the text, seek bar rating, checkbox and
 * radio choice into a FeedbackRequest. sendFeedback then posts it off the main thread, dismisses
 * the dialog on success and shows a Snackbar on network failures. The stored subscription is
 * cancelled when the view is destroyed.
 */
package com.ralvabex.mybubblz.fragment.feedback;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.feedback.FeedbackRequest;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SendFeedBackDialogFragment extends DialogFragment implements View.OnClickListener
{
    private static final String OS = "android";

    private String enterContent = "";

    private String socialValue = "";

    private RestInterface client;

    private Context context;

    private String appVersion;

    private User user;

    private CheckBox useAnotherSocial;

    private LinearLayout mainLinearLayout;

    private LinearLayout useAnotherSocialLayout;

    /**
     * Filled from the seek bar's progress only at submit time.
     */
    private int enterRating = 0;

    private RadioGroup socialRadioGroup;

    private RadioButton radio_less_then_30;

    private RadioButton radio_30_to_hour;

    private RadioButton radio_more_hour;

    private DiscreteSeekBar ratingSeekBar;

    /**
     * Kept so onDestroyView can cancel a request that is still pending.
     */
    private Subscription sendFeedbackSubscription;

    private EditText editTextEnterContent;

    private Button submitFeedBack;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        client = new RestClient().getApiService();
        context = getActivity();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The user must be present here, because onClick later reads its username, access token
        // and client id.
        user = new Gson().fromJson(preferences.getString("user", null), User.class);
        try {
            // A window feature has to be requested before the dialog's content is set, which is
            // why this runs while the dialog is built. If the window is missing, the resulting
            // exception is only printed.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch ( NullPointerException e ) {
            e.printStackTrace();
        }
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Window window = getDialog().getWindow();
        if ( null != window ) {
            FrameLayout content = (FrameLayout) window.findViewById(android.R.id.content);
            content.setMinimumWidth(13474477);
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Copying the current attributes first keeps the dialog's other window settings, so
            // only the width and height are overridden.
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.dialog_send_feedback_layout, container, false);

        setCancelable(true);

        mainLinearLayout = rootView.findViewById(R.id.mainInviteUserLayout);

        useAnotherSocial = rootView.findViewById(R.id.useAnotherSocial);

        useAnotherSocialLayout = rootView.findViewById(R.id.useAnotherSocialLayout);

        socialRadioGroup = rootView.findViewById(R.id.socialRadioGroup);

        radio_less_then_30 = rootView.findViewById(R.id.radio_less_then_30);

        radio_30_to_hour = rootView.findViewById(R.id.radio_30_to_hour);

        radio_more_hour = rootView.findViewById(R.id.radio_more_hour);

        ratingSeekBar = rootView.findViewById(R.id.ratingSeekBar);

        editTextEnterContent = rootView.findViewById(R.id.editTextEnterContent);

        submitFeedBack = rootView.findViewById(R.id.submitFeedBack);

        submitFeedBack.setOnClickListener(this);


        // The extra social section starts hidden and appears only while the checkbox is ticked.
        useAnotherSocialLayout.setVisibility(View.GONE);

        useAnotherSocial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if ( isChecked ) {
                    useAnotherSocialLayout.setVisibility(View.VISIBLE);
                } else {
                    useAnotherSocialLayout.setVisibility(View.GONE);
                }
            }
        });


        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Cancelling here stops the result callback from calling dismiss or building a Snackbar on
        // a view that no longer exists.
        if ( sendFeedbackSubscription != null && !sendFeedbackSubscription.isUnsubscribed() ) {
            sendFeedbackSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v)
    {
        // Only the submit button is handled, and clicks from any other view are ignored.
        switch (v.getId()){
            case R.id.submitFeedBack:
            {
                FeedbackRequest feedbackRequest = new FeedbackRequest();
                enterContent = editTextEnterContent.getText().toString();
                enterRating = ratingSeekBar.getProgress();
                socialValue = getValueFromSocialRadioGroup();
                // Device details are appended to the user's text as extra lines. For example,
                // "Great app" becomes "Great app", then " OS:android", " Version: 1.8.69" and "
                // Username: " followed by the stored username.
                enterContent = enterContent + "\n OS:android\n Version: 1.8.69\n Username: "+user.getUsername();
                feedbackRequest.setContent(enterContent);
                feedbackRequest.setScore(enterRating);
                feedbackRequest.setUseAnotherSocial(useAnotherSocial.isChecked());
                feedbackRequest.setUseAnotherSocialPeriod(socialValue);
                sendFeedback(user.getAccessToken(), user.getClientId(), feedbackRequest);
                break;
            }
        }
    }

    private String getValueFromSocialRadioGroup()
    {
        // RadioGroup returns -1 when no button is checked, so an empty selection is sent as an
        // empty string.
        int idRadioButton = socialRadioGroup.getCheckedRadioButtonId();
        if ( idRadioButton == -1 )
            return "";
        else {
            // Each of the three buttons maps to its own string resource, so the request carries
            // that resource text rather than the button's label. An unexpected id also yields an
            // empty string.
            if ( idRadioButton == R.id.radio_less_then_30 ) {
                return getActivity().getString(R.string.send_feedback_checkbox_group_less_30_value);
            } else if ( idRadioButton == R.id.radio_30_to_hour ) {
                return getActivity().getString(R.string.send_feedback_checkbox_group_30_minutes_hour_value);
            } else if ( idRadioButton == R.id.radio_more_hour ) {
                return getActivity().getString(R.string.send_feedback_checkbox_group_more_than_hour_value);
            } else {
                return "";
            }
        }
    }

    private void sendFeedback(String token, String clientId, FeedbackRequest feedbackRequest)
    {
        Log.d("SEND_FEEDBACK", new Gson().toJson(feedbackRequest));
        // The call is made on the io scheduler and observed on the main thread, because dismiss
        // and Snackbar must run on the UI thread.
        sendFeedbackSubscription = client.sendFeedback(token, clientId, feedbackRequest)
                                           .subscribeOn(Schedulers.io())
                                           .observeOn(AndroidSchedulers.mainThread())
                                           .subscribe(result -> {
                                               System.out.println(result.message() +
                                                                          "\n" + result.raw() +
                                                                          "\n" + result.headers() +
                                                                          "\n");
                                               System.out.println(new Gson().toJson(result.body()));
                                               // The dialog closes only for a successful response
                                               // with a body. Any other response leaves it open
                                               // with no message shown.
                                               if ( result.isSuccessful() && result.body() != null ) {
                                                   dismiss();
                                                   result.body().getStatus();
                                               }
                                           }, error -> {
                                               error.printStackTrace();
                                               // Only connection and timeout failures show the
                                               // error Snackbar. Every other error is just printed
                                               // and the dialog stays open.
                                               if ( error instanceof ConnectException || error instanceof SocketTimeoutException ) {
                                                   Snackbar.make(mainLinearLayout,
                                                                        context
                                                                                .getResources()
                                                                                .getString(R.string.error_send_message),
                                                                        Snackbar.LENGTH_LONG).show();
                                               }
                                           });

    }
}
