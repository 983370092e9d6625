/*
 * Shows a non-cancelable prompt asking the user to rate the app, with "now" and "later" buttons.
 * onCreateDialog loads the stored user and a preferences editor and builds the rating client, then
 * onCreateView wires both buttons to onClick. Either choice writes flags to the default shared
 * preferences, calls the rating client and dismisses the dialog. The "now" choice also opens the
 * app's store listing.
 */
package com.ralvabex.mybubblz.fragment.dashboard;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RatingAPI;

public class RateAppDialog extends DialogFragment implements View.OnClickListener
{
	private RatingAPI ratingAPI;

	private User user;

	private SharedPreferences.Editor editor;

	private Context context;

	private TextView later;

	private TextView now;

	private SharedPreferences preferences;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A transparent window background lets only the inflated layout's own shape show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		context = getActivity();
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The user is stored as JSON under "user". If the key is absent, the string is null, Gson
		// yields a null user, and that null is still passed to the rating client.
		user = new Gson().fromJson(defaultPreferences.getString("user",null), User.class);
		editor = defaultPreferences.edit();
		ratingAPI = new RatingAPI(context, user);
		try {
			// Must run before any content view is attached, which is why it sits here rather than
			// in onCreateView.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout to use as dialog or embedded fragment
		View rootView = inflater.inflate(R.layout.fragment_dialog_rate, container, false);

		// Forces a choice through one of the two buttons, so back presses and outside touches
		// won't close the dialog.
		setCancelable(false);

		later = (TextView) rootView.findViewById(R.id.rate_later);
		now = (TextView) rootView.findViewById(R.id.rate_now);
		later.setOnClickListener(this);
		now.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onClick(View view)
	{
		// Runs for both buttons before the branch: it marks the prompt as seen and restarts the
		// launch counter at zero.
		editor.putBoolean("IS_WATCH", true).apply();
		editor.putInt("COUNT_LAUNCHED_APP", 0).apply();

		switch (view.getId()){
			case R.id.rate_now:
			{
				editor.putBoolean("LAST_STATE", true).apply();

				ratingAPI.updateApplicationRating(true);

				final Uri uri = Uri.parse("market://details?id=" + "com.ralvabex.mybubblz");
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						         Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
						         Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				// If no installed app handles the market scheme, the web store page for this
				// package is opened instead.
				try {
					startActivity(intent);
				} catch ( final ActivityNotFoundException e ) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							                       Uri.parse("http://play.google" +
									                                 ".com/store/apps/details?id=" +
									                                 context.getPackageName())));
				}
				dismiss();
				break;
			}
			case R.id.rate_later:
			{
				editor.putBoolean("LAST_STATE", false).apply();

				ratingAPI.updateApplicationRating(true);
				dismiss();
				break;
			}
		}
	}

	/**
	 * Only delegates to the superclass and adds no handling of its own.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
	}
}
