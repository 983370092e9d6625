/*
 * Helpers for screens. getUrls is an instance method, while the keyboard helpers are static and
 * need an Activity.
 */
package com.ralvabex.mybubblz.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class Const {

    // The links in a text, in their order
    public ArrayList<String> getUrls(String text) {
        ArrayList<String> urls = new ArrayList<>();
        // Patterns.WEB_URL also matches bare domains with no scheme.
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            // group() is the whole match, so each entry is the link text exactly as it appears.
            urls.add(matcher.group());
        }
        return urls;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void openKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles the input method rather than only showing it. Unlike hideKeyboard, it needs
        // no focused view.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
