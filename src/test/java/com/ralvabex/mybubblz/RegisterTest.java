/*
 * Drives sign-up under Robolectric. The phone path goes through the texted code, profile details,
 * an avatar and a password, then signs in again by username. The email path uses the emailed link
 * to reopen the app on the optional phone step.
 */
package com.ralvabex.mybubblz;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;


import org.junit.Test;

import java.io.IOException;


public class RegisterTest extends AppTest {

    @Test
    public void registerWithPhoneThenSignIn() throws IOException {
        Activity splash = launch();
        click(splash, R.id.signUp);
        // A bare number is typed; the store shows the message sent to it with a +1 prefix.
        type(splash, R.id.editTextEnterNewEmail, "5550100");
        click(splash, R.id.splashSigUpButton);
        await(() -> splash.findViewById(R.id.confirmationCode1));

        String text = server.store.lastMessageTo("+15550100").text;
        // The code is the last four characters of the text, typed one digit per field; for
        // example, 4821 puts 4, 8, 2 and 1 into fields one to four.
        String code = text.substring(text.length() - 4);
        int[] fields = {R.id.confirmationCode1, R.id.confirmationCode2, R.id.confirmationCode3, R.id.confirmationCode4};
        for (int i = 0; i < 4; i++) {
            type(splash, fields[i], code.substring(i, i + 1));
        }
        await(() -> splash.findViewById(R.id.registerContinue));

        type(splash, R.id.editTextRegisterUsername, "dora");
        type(splash, R.id.editTextRegisterFirstName, "Dora");
        type(splash, R.id.enterZipCode, "10001");
        type(splash, R.id.enterInterest, "hiking");
        click(splash, R.id.avatarImage);
        chooseAvatarFromGallery(splash);
        click(splash, R.id.registerContinue);

        await(() -> splash.findViewById(R.id.finishRegistration));
        type(splash, R.id.editTextNewPassword, "secret1");
        type(splash, R.id.editTextConfirmPassword, "secret1");
        click(splash, R.id.finishRegistration);
        next(splash, MainActivity.class);

        // Clearing the default preferences makes the next launch start signed out.
        PreferenceManager.getDefaultSharedPreferences(splash).edit().clear().apply();
        Activity again = SignInTest.signIn(this, R.id.select_username, "dora", "secret1");
        next(again, MainActivity.class);
    }

    @Test
    public void completeRegistrationLinkFromEmailOpensOptionalPhone() {
        Activity splash = launch();
        click(splash, R.id.signUp);
        click(splash, R.id.select_email);
        type(splash, R.id.editTextEmail, "fay@example.com");
        click(splash, R.id.splashSigUpButton);
        // The test waits until the snackbar reads the send_message_success string before looking
        // up the message.
        await(() -> splash.getString(R.string.send_message_success).equals(snackbar(splash)));
        // The message's whole text is used as the link URI.
        String link = server.store.lastMessageTo("fay@example.com").text;

        Activity opened = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        await(() -> opened.getFragmentManager().findFragmentByTag("OptionalPhoneID"));
    }
}
