/*
 * Shows the notification and account settings screen: three switches for notifications, sound and
 * vibration, and a delete-account row. onCreate reads the three saved booleans from the default
 * shared preferences, and onCreateView applies them to the switches. After that, each switch
 * listener writes its state back under the same three keys. Turning the main switch off forces the
 * other two off and disables them. The delete row opens a confirmation dialog, and accepting it
 * replaces the content frame with ConfirmDeleteAccFragment.
 */
package com.ralvabex.mybubblz.fragment.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.dashboard.ConfirmDeleteAccFragment;

public class SettingsFragment extends Fragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Set to the host activity in onCreate. It is used for preferences and the dialog, and
     * startConfirmDelete casts it back to Activity.
     */
    private Context context;
    private RelativeLayout deleteAccount;

    private SwitchCompat switchLocalNotification, switchLocalNotificationSound, switchLocalNotificationVibration;
    /**
     * Snapshot of the saved preferences taken in onCreate. Only onCreateView uses it, to set the
     * initial switch states.
     */
    private boolean notification, sound, vibration;

    /**
     * Main switch. Its keys are the same three that onCreate reads, so a renamed key here must
     * also change there.
     */
    private CompoundButton.OnCheckedChangeListener notificationListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each change gets a fresh editor. apply() updates the in-memory preferences at once
            // and writes to disk in the background.
            SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (!isChecked) { //если выключено основное уведомление, то отключаю все
                // Changing a sub switch through setChecked fires its own listener if its state
                // actually changes, so those listeners also write false before this block writes
                // all three keys.
                switchLocalNotificationSound.setChecked(false);
                switchLocalNotificationVibration.setChecked(false);
                switchLocalNotificationSound.setEnabled(false);
                switchLocalNotificationVibration.setEnabled(false);
                preferences.putBoolean("notification", false);
                preferences.putBoolean("notificationSound", false);
                preferences.putBoolean("notificationVibration", false);
                preferences.apply();
            } else { //если включаю уведомление, то проверяю чекнуты ли другие свичи
                switchLocalNotificationSound.setEnabled(true);
                switchLocalNotificationVibration.setEnabled(true);
                // The sub switches keep their current state. After a full off cycle both are
                // false, so turning the main switch back on stores notification=true,
                // notificationSound=false and notificationVibration=false until the user turns
                // them on separately.
                preferences.putBoolean("notification", switchLocalNotification.isChecked());
                preferences.putBoolean("notificationSound", switchLocalNotificationSound.isChecked());
                preferences.putBoolean("notificationVibration", switchLocalNotificationVibration.isChecked());
                preferences.apply();
            }
        }
    };

    /**
     * Stores the checked state directly. It also runs when the main listener unchecks this switch.
     */
    private CompoundButton.OnCheckedChangeListener notificationSoundListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (!isChecked) {
                preferences.putBoolean("notificationSound", false);
                preferences.apply();
            } else {
                preferences.putBoolean("notificationSound", true);
                preferences.apply();
            }
        }
    };

    /**
     * Same as the sound listener, but for the vibration key.
     */
    private CompoundButton.OnCheckedChangeListener notificationVibrationListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (!isChecked) {
                preferences.putBoolean("notificationVibration", false);
                preferences.apply();
            } else {
                preferences.putBoolean("notificationVibration", true);
                preferences.apply();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as false, so with no saved values all three switches start off.
        notification = preferences.getBoolean("notification", false);
        sound = preferences.getBoolean("notificationSound", false);
        vibration = preferences.getBoolean("notificationVibration", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        switchLocalNotification = (SwitchCompat)view.findViewById(R.id.switchLocalNotification);
        switchLocalNotificationSound = (SwitchCompat)view.findViewById(R.id.switchLocalNotificationSound);
        switchLocalNotificationVibration = (SwitchCompat)view.findViewById(R.id.switchLocalNotificationVibration);
        deleteAccount = (RelativeLayout)view.findViewById(R.id.relativeDeleteAcc);

        // The listeners are attached before the saved states are applied, so any state change made
        // by the setChecked calls below goes through them and rewrites the keys. setChecked fires
        // a listener only when the state actually differs.
        switchLocalNotification.setOnCheckedChangeListener(notificationListener);
        switchLocalNotificationSound.setOnCheckedChangeListener(notificationSoundListener);
        switchLocalNotificationVibration.setOnCheckedChangeListener(notificationVibrationListener);

        switchLocalNotification.setChecked(notification);
        switchLocalNotificationSound.setChecked(sound);
        switchLocalNotificationVibration.setChecked(vibration);

        deleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog();
            }
        });
        return view;
    }

    /**
     * Reuses the bubble alert layout, setting its title, message and delete-button text to the
     * account-deletion strings. Cancel only closes the dialog.
     */
    public void showAlertDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );

        View dialogView = inflater.inflate(R.layout.custom_alert_dialog_bubble, null);
        dialogBuilder.setView(dialogView);

        TextView title = (TextView)dialogView.findViewById(R.id.alertBubbleTitle);
        TextView message = (TextView)dialogView.findViewById(R.id.alertBubbleMessage);

        Button cancelButton = (Button)dialogView.findViewById(R.id.cancelDeleteLeaveBubble);
        Button deleteButton = (Button)dialogView.findViewById(R.id.doDeleteLeaveBubble);

        title.setText(context.getString(R.string.user_delete_title));
        deleteButton.setText(context.getString(R.string.bubble_delete));
        message.setText(context.getString(R.string.user_delete_message));

        // The dialog is built before the button listeners so that both can capture it as a final
        // local and dismiss it.
        final AlertDialog dialog = dialogBuilder.create();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first so that it does not stay over the confirmation
                // fragment.
                dialog.dismiss();
                startConfirmDelete();
            }
        });

        // Back press or an outside tap closes the dialog without deleting, the same as Cancel.
        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * Adds the transaction to the back stack, so Back returns to this settings screen. The cast
     * only works because context holds the host activity.
     */
    private void startConfirmDelete() {
        ConfirmDeleteAccFragment fragment = new ConfirmDeleteAccFragment();
        ((Activity)context).getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_frame, fragment, "ConfirmDeleteAccID").commit();
    }

}
