/*
 * Covers the forgotten-password flow: asking for a code by email, entering it and a new password,
 * reaching MainActivity, then signing in with the new password; it also covers opening the app
 * from a reset link.
 */
package com.ralvabex.mybubblz;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

public class PasswordResetTest extends AppTest {

    @Test
    public void forgotPasswordCodeThenNewPasswordSignsIn() {
        server.store.addUser("erin", "erin@example.com", "old1234");
        Activity splash = launch();
        click(splash, R.id.loginForgotPassword);
        type(splash, R.id.editTextEnterUsername, "erin@example.com");
        click(splash, R.id.resetPassword);
        await(() -> splash.findViewById(R.id.editTextEnterCode));

        // The code is taken as the fifth space-separated word of the last message sent to that
        // address.
        String code = server.store.lastMessageTo("erin@example.com").text.split(" ")[4];
        type(splash, R.id.editTextEnterCode, code);
        click(splash, R.id.resetPasswordCheckCodeContinue);
        await(() -> splash.findViewById(R.id.editTextNewPassword));
        type(splash, R.id.editTextNewPassword, "new12345");
        type(splash, R.id.editTextConfirmPassword, "new12345");
        click(splash, R.id.finishRegistration);
        next(splash, MainActivity.class);

        // Clearing the default preferences drops the saved sign-in, so the next launch shows the
        // sign-in screen.
        PreferenceManager.getDefaultSharedPreferences(splash).edit().clear().apply();
        next(SignInTest.signIn(this, R.id.select_email, "erin@example.com", "new12345"), MainActivity.class);
    }

    @Test
    public void resetPasswordLinkOpensNewPasswordScreen() {
        Activity splash = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/reset_password?reset_password_token=abc")));
        // The field is checked without waiting, so it must be on screen as soon as the link's
        // launch returns.
        assertNotNull(splash.findViewById(R.id.editTextNewPassword));
    }
}
