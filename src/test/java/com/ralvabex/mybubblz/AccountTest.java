/*
 * Robolectric tests of a signed-in user's account screens: profile editing, phone verification,
 * settings, sign-out, account deletion, help topics and feedback. Each test seeds users or
 * profiles in the test server's store, signs in, drives the views, then checks either the text the
 * app shows or what the store recorded. The private helpers chain into one editing path.
 * editProfile opens the editor from the drawer, save presses its done item and waits for it to
 * finish, and fullProfile opens the user's own profile and returns the view of its full-info
 * fragment.
 */
package com.ralvabex.mybubblz;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    @Test
    public void editTheProfileAndTheFullProfileShowsIt() {
        // The profile is seeded with one interest, so after another is added through the editor,
        // the full view should list both.
        MainActivity main = signedIn(server.store.addProfile("ann", "ann@example.com", "secret1", "hiking"));
        EditProfileActivity edit = editProfile(main);
        type(edit, R.id.editFirstName, "Ann Lee");
        type(edit, R.id.editDescription, "I walk a lot");
        ((DatePicker) edit.findViewById(R.id.editBirthday)).updateDate(1990, 4, 17);
        ((Spinner) edit.findViewById(R.id.editLanguage)).setSelection(3);
        type(edit, R.id.enterInterest, "maps");
        click(edit, R.id.addInterestButton);
        save(edit);

        View profile = fullProfile(main);
        assertEquals("Ann Lee", text(profile, R.id.fullInfoFirstname));
        assertEquals("I walk a lot", text(profile, R.id.fullInfoDescription));
        // DatePicker months are zero-based, so the month passed to updateDate as 4 is expected to
        // show as 05 in the formatted birthday.
        assertEquals("1990-05-17", text(profile, R.id.fullInfoBirthday));
        // Index 3 of the language spinner is the entry expected to read French, so reordering the
        // language list changes this expectation.
        assertEquals("French", text(profile, R.id.fullInfoLanguage));
        // The seeded interest comes first and the one added in the editor second, joined by a
        // comma and a space.
        assertEquals("hiking, maps", text(profile, R.id.fullInfoInterests));
    }

    @Test
    public void changeThePhoneWithItsVerification() {
        MainActivity main = signedIn(server.store.addProfile("ann", "ann@example.com", "secret1"));
        EditProfileActivity edit = editProfile(main);
        type(edit, R.id.editPhone, "+15550001");
        click(edit, R.id.confirmPhoneNumber);
        // The success snackbar is expected before the verification text is read from the store.
        assertEquals(edit.getString(R.string.phone_verify_send_message_success), await(() -> snackbar(edit)));
        // The typed code is the last word of the text message the store recorded for the new
        // number.
        type(edit, R.id.confirmationCode, code(server.store.lastMessageTo("+15550001").text));
        save(edit);

        assertEquals("+15550001", text(fullProfile(main), R.id.fullInfoPhone));
    }

    @Test
    public void aWrongPhoneCodeIsNotSaved() {
        MainActivity main = signedIn(server.store.addProfile("ann", "ann@example.com", "secret1"));
        EditProfileActivity edit = editProfile(main);
        type(edit, R.id.editPhone, "+15550001");
        click(edit, R.id.confirmPhoneNumber);
        // The test only makes sure a message went to the number; the code it types next is not
        // taken from that message.
        await(() -> server.store.lastMessageTo("+15550001"));
        type(edit, R.id.confirmationCode, "0000");
        // The done item is clicked directly rather than through save, because save waits for the
        // editor to finish, and here it must not.
        shadowOf(edit).clickMenuItem(R.id.complete_create_post_menu);
        await(() -> "Invalid verification code".equals(snackbar(edit)));
        // The editor still being open shows the profile with the wrong code was not saved.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void settingsKeepTheirValues() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        MainActivity main = signedIn(ann);
        drawer(main, R.id.nav_settings);
        // Notifications and then their sound are switched on; vibration is left untouched and so
        // is expected off after the restart.
        click(main, R.id.switchLocalNotification);
        click(main, R.id.switchLocalNotificationSound);

        // the app started anew
        MainActivity again = next(launch(), MainActivity.class);
        drawer(again, R.id.nav_settings);
        assertTrue(((SwitchCompat) again.findViewById(R.id.switchLocalNotification)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.switchLocalNotificationSound)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.switchLocalNotificationVibration)).isChecked());
    }

    @Test
    public void signOutReturnsToSignIn() {
        MainActivity main = signedIn(server.store.addUser("ann", "ann@example.com", "secret1"));
        drawer(main, R.id.nav_sign_out);
        // Signing out leads to the splash screen, whose login fragment carries the tag LoginID.
        Activity splash = next(main, SplashActivity.class);
        await(() -> splash.getFragmentManager().findFragmentByTag("LoginID"));
    }

    @Test
    public void deleteTheAccountAndItCanNoLongerSignIn() {
        MainActivity main = signedIn(server.store.addUser("ann", "ann@example.com", "secret1"));
        drawer(main, R.id.nav_settings);
        click(main, R.id.relativeDeleteAcc);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.doDeleteLeaveBubble).performClick();
        // The deletion code is the last word of the message the store recorded for the account's
        // email.
        String code = code(await(() -> server.store.lastMessageTo("ann@example.com")).text);
        // The looper is idled so the code entry fields exist before they are typed into.
        shadowOf(Looper.getMainLooper()).idle();
        // The code is typed one character per field, so it must be at least four characters long,
        // or substring throws.
        int[] fields = {R.id.confirmationCode1, R.id.confirmationCode2, R.id.confirmationCode3, R.id.confirmationCode4};
        for (int i = 0; i < 4; i++) {
            type(main, fields[i], code.substring(i, i + 1));
        }

        Activity splash = next(main, SplashActivity.class);
        await(() -> splash.getFragmentManager().findFragmentByTag("LoginID"));
        click(splash, R.id.select_email);
        type(splash, R.id.editTextEnterUsernameLogin, "ann@example.com");
        type(splash, R.id.editTextEnterPassword, "secret1");
        // Signing in again with the deleted account's own credentials.
        click(splash, R.id.loginSigInButton);
        // it is offered to restore the account instead
        Dialog restore = await(() -> ShadowDialog.getLatestDialog() != ask ? ShadowDialog.getLatestDialog() : null);
        // The restore dialog is found by its title text inside the dialog's window.
        assertNotNull(findText(restore.getWindow().getDecorView(), splash.getString(R.string.user_restore_title)));
        // No activity was started, so the sign-in did not go through to the app.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void helpListsItsTopicsAndOpensOne() {
        MainActivity main = signedIn(server.store.addUser("ann", "ann@example.com", "secret1"));
        drawer(main, R.id.nav_help);
        RecyclerView topics = main.findViewById(R.id.helpRecyclerView);
        String[] titles = main.getResources().getStringArray(R.array.help_title);
        // The help list has one row per entry of the help_title array.
        assertEquals(titles.length, topics.getAdapter().getItemCount());
        assertNotNull(findText(topics, titles[0]));

        // Opening the second topic; its title and description come from index 1 of the two arrays.
        topics.findContainingViewHolder(findText(topics, titles[1])).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This literal must match the second help title in the resources.
        assertEquals("How To Create A Bubble", ((TextView) main.findViewById(R.id.helpTitleDetail)).getText().toString());
        assertEquals(main.getResources().getStringArray(R.array.help_description)[1],
                ((TextView) main.findViewById(R.id.helpDetail)).getText().toString());
    }

    @Test
    public void sendFeedback() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        MainActivity main = signedIn(ann);
        drawer(main, R.id.nav_feedback);
        // The feedback dialog belongs to the fragment tagged FeedbackID.
        Dialog dialog = ((DialogFragment) main.getFragmentManager().findFragmentByTag("FeedbackID")).getDialog();
        ((TextView) dialog.findViewById(R.id.editTextEnterContent)).setText("Nice app");
        ((SeekBar) dialog.findViewById(R.id.ratingSeekBar)).setProgress(8);
        dialog.findViewById(R.id.useAnotherSocial).performClick();
        dialog.findViewById(R.id.radio_30_to_hour).performClick();
        dialog.findViewById(R.id.submitFeedBack).performClick();

        // The store's latest feedback is the record this submission produced.
        JsonObject feedback = await(server.store::lastFeedback);
        assertEquals(ann.get("id"), feedback.get("user_id"));
        // The seek bar was set to 8, and the stored score must be that same value.
        assertEquals(8, feedback.get("score").getAsInt());
        // Only the start of the content is compared, so the stored text may carry more after the
        // typed words.
        assertTrue(feedback.get("content").getAsString().startsWith("Nice app"));
        assertTrue(feedback.get("use_another_social").getAsBoolean());
        // The chosen radio button's period is stored as the value string from the resources.
        assertEquals(main.getString(R.string.send_feedback_checkbox_group_30_minutes_hour_value),
                feedback.get("use_another_social_period").getAsString());
        // Submitting also closes the dialog.
        await(() -> !dialog.isShowing());
    }


    // The profile editor, from the drawer
    private EditProfileActivity editProfile(MainActivity main) {
        // The drawer call's result is used as the activity that starts the editor.
        return next(drawer(main, R.id.nav_edit_profile), EditProfileActivity.class);
    }

    // Its done action, and the editor closing once the server has saved the profile
    private void save(EditProfileActivity edit) {
        shadowOf(edit).clickMenuItem(R.id.complete_create_post_menu);
        // The editor finishes only after the server has saved the profile, so later reads see the
        // new data.
        await(edit::isFinishing);
    }

    // The full information of the user's profile (from the drawer), from its own drawer once the profile has loaded
    private View fullProfile(MainActivity main) {
        FriendActivity profile = next(drawer(main, R.id.nav_profile), FriendActivity.class);
        // A hidden progress bar marks the profile as loaded, and only then is the info drawer
        // entry used.
        await(() -> profile.findViewById(R.id.loadFeedProgressBar).getVisibility() == View.GONE);
        // The full information is the view of the fragment tagged FullInfoID.
        return drawer(profile, R.id.nav_friend_info).getFragmentManager().findFragmentByTag("FullInfoID").getView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // The code at the end of a text message
    private String code(String message) {
        // Everything after the last space is returned, e.g. for "code 4821" the last space is at
        // index 4 and the result is "4821"; a message with no space is returned whole.
        return message.substring(message.lastIndexOf(' ') + 1);
    }
}
