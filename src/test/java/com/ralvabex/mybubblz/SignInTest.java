package com.ralvabex.mybubblz;

import android.app.Activity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
        signedIn("{\"id\":1,\"username\":\"ann\",\"access_token\":\"t\",\"client_id\":\"c\"}");
        Activity splash = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
