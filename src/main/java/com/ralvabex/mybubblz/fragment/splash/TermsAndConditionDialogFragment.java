/*
 * Shows the terms and conditions in an alert dialog with a title and an OK button. Html.fromHtml
 * turns the markup in the string resource into styled text, so tags show as formatting rather than
 * as literal text.
 */
package com.ralvabex.mybubblz.fragment.splash;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;

import com.ralvabex.mybubblz.R;

public class TermsAndConditionDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.terms_and_conditions_title)
                .setMessage(Html.fromHtml(getString(R.string.terms_and_conditions)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
