/*
 * Tests sign-in on the launch screen: which screen shows with and without a saved user, a
 * successful sign-in, the server's error and an empty field. Its static signIn is shared with the
 * other tests.
 */
package com.ralvabex.mybubblz;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    @Test
    public void launchWithoutSavedUserShowsSignIn() {
        Activity splash = launch();
        assertNotNull(splash.getFragmentManager().findFragmentByTag("LoginID"));
        assertNotNull(splash.findViewById(R.id.loginSigInButton));
    }

    @Test
    public void launchWithSavedUserGoesOnToMain() {
        // A user saved as JSON before launch makes the splash go straight on to MainActivity.
        signedIn("{\"id\":1,\"username\":\"ann\",\"access_token\":\"t\",\"client_id\":\"c\"}");
        Activity splash = launch();
        // The splash starts MainActivity itself, and Robolectric records it as the next started
        // activity.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInWithEmailReachesMain() {
        server.store.addUser("bob", "bob@example.com", "secret1");
        Activity splash = signIn("bob@example.com", "secret1");
        next(splash, MainActivity.class);
        // After sign-in the default preferences hold 1 under login.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(splash).getInt("login", 0));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        server.store.addUser("carl", "carl@example.com", "secret1");
        Activity splash = signIn("carl@example.com", "wrong");
        // The server's error text reaches the snackbar unchanged.
        assertEquals("Invalid login or password", await(() -> snackbar(splash)));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void emptyFieldSendsNothing() {
        Activity splash = signIn("", "secret1");
        // Checked without waiting, so the message must show as soon as the click returns.
        assertEquals(splash.getString(R.string.enter_username_and_password), snackbar(splash));
    }

    // Signs in from the launch screen with an email (or, with the username tab, a username) and a password
    static Activity signIn(AppTest test, int tab, String login, String password) {
        // Static and given the test instance, so RegisterTest and PasswordResetTest reuse it; tab
        // is select_email or select_username.
        Activity splash = test.launch();
        test.click(splash, tab);
        test.type(splash, R.id.editTextEnterUsernameLogin, login);
        test.type(splash, R.id.editTextEnterPassword, password);
        test.click(splash, R.id.loginSigInButton);
        return splash;
    }

    private Activity signIn(String email, String password) {
        return signIn(this, R.id.select_email, email, password);
    }
}
