/*
 * Dialog that collects an album name and description, posts a create-album request for the bubble
 * passed in its arguments, and reports the outcome to its target fragment. onCreateDialog sets up
 * networking, the user from shared preferences and the bubble. onCreateView binds the inputs, and
 * onStart stretches the window to full width. A click on the create button validates the name and
 * calls createAlbum. On success createAlbum hands the album JSON back through returnToFragment and
 * then dismisses the dialog.
 */
package com.ralvabex.mybubblz.fragment.bubbles.album;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Dialog used to create a bubble album
 */

public class CreateBubbleAlbumFragmentDialog extends DialogFragment implements View.OnClickListener {

    // Log Cat Identifier -----------------------------------------------------------------------------------------------------------------
    private static final String TAG = CreateBubbleAlbumFragmentDialog.class.getSimpleName();
    // Log Cat Identifier -----------------------------------------------------------------------------------------------------------------

    // Data storage -----------------------------------------------------------------------------------------------------------------------

    private final static int maxLoadFeedSize = 30;
    // Data storage -----------------------------------------------------------------------------------------------------------------------

    // Passed in values -------------------------------------------------------------------------------------------------------------------
    private User user;
    /**
     * Deserialized from the "bubble" argument; its id goes into the create request.
     */
    private Bubbles bubble;
    // Passed in values -------------------------------------------------------------------------------------------------------------------

    // Widgets -----------------------------------------------------------------------------------------------------------------------------
    private Context context;
    private EditText editTextEnterAlbumDescription;
    private RelativeLayout mainCreateAlbumLayout;
    private Button createAlbum;
    // Widgets -----------------------------------------------------------------------------------------------------------------------------

    // Subscriptions -----------------------------------------------------------------------------------------------------------------------
    private Subscription createAlbumSubscription;
    // Subscriptions -----------------------------------------------------------------------------------------------------------------------

    // Networking -------------------------------------------------------------------------------------------------------------------------
    private RestInterface client;
    // Networking -------------------------------------------------------------------------------------------------------------------------
    private EditText editTextEnterAlbumName;
    /**
     * Bound in onCreateView alongside the text inputs.
     */
    private CheckBox allowContribute;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reuses the framework's dialog and adds configuration before it gets content.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Initialize networking
        client = new RestClient().getApiService();

        context = getActivity();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Signed-in user stored as JSON under "user"; its token and client id authenticate the
        // create request.
        user = new Gson().fromJson(prefs.getString("user", null), User.class);

        if (getArguments() != null) {
            bubble = new Gson().fromJson(getArguments().getString("bubble"), Bubbles.class);
        }

        // No Title
        try {
            // Must be requested before the dialog's content is set, so it happens here and not in
            // onStart; a missing window is only logged.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // In onStart the dialog window exists, so its size can be adjusted here.
        final Window window = getDialog().getWindow();

        if (window != null) {
            final FrameLayout webViewFrameLayout = (FrameLayout) window.findViewById(android.R.id.content);
            webViewFrameLayout.setMinimumWidth(13474477);

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Copies the current attributes so that only width and height change: full width,
            // height fitting the content.
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_create_bubble_album, container, false);
        // Lets a back press or an outside touch cancel the dialog, which then goes through
        // onCancel.
        setCancelable(true);

        mainCreateAlbumLayout = (RelativeLayout) view.findViewById(R.id.mainCreateAlbumLayout);
        editTextEnterAlbumName = (EditText) view.findViewById(R.id.editTextEnterAlbumName);
        allowContribute = (CheckBox) view.findViewById(R.id.allowContribute);
        editTextEnterAlbumDescription = (EditText) view.findViewById(R.id.editTextEnterAlbumDescription);
        createAlbum = (Button) view.findViewById(R.id.createAlbumButton);

        createAlbum.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.createAlbumButton) {

            // Hides the soft keyboard using the name field's window token, then repeats this for
            // the description field, before reading the inputs.
            IBinder iBinder = editTextEnterAlbumName.getWindowToken();

            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(iBinder, 0);

            iBinder = editTextEnterAlbumDescription.getWindowToken();

            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(iBinder, 0);

            String albumName = editTextEnterAlbumName.getText().toString();
            // Every album created here is sent with the fixed permission "private".
            String albumType = "private";
            String albumDescription = editTextEnterAlbumDescription.getText().toString();
            // Only an empty name is rejected, with a Snackbar and no request; a name made only of
            // spaces still passes.
            if (!albumName.isEmpty()) {
                createAlbum(albumName, albumType, albumDescription);
            } else {
                Snackbar.make(mainCreateAlbumLayout, getActivity().getString(R.string.create_album_error_message), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Close Dialog
     */

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Dismisses explicitly after a cancel so the dialog fragment is removed.
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a request still in flight so its callbacks do not run after the dialog is
        // destroyed.
        if (createAlbumSubscription != null && !createAlbumSubscription.isUnsubscribed())
            createAlbumSubscription.unsubscribe();
    }

    private void createAlbum(String name, String permission, String description) {
        // The template takes name, permission, description and bubble id in that order. Name and
        // description are escaped so quotes or backslashes keep the JSON valid.
        String json = String.format(getActivity().getString(R.string.createAlbum), escapeJson(name), permission, escapeJson(description), bubble.getId());
        System.out.println(json);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        createAlbumSubscription = client.createAlbum(user.getAccessToken(), user.getClientId(), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    System.out.println(new Gson().toJson(response.body()));
                    // On success the album is handed back before dismiss, while the target
                    // fragment is still reachable.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        returnToFragment(true, new Gson().toJson(response.body().getData().getCreateAlbum().getAlbum()));
                        dismiss();
                    } else {
                        // On a server error the dialog stays open and reports false to the target;
                        // a failed response without an error list produces no feedback.
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainCreateAlbumLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            returnToFragment(false, null);
                        }
                    }
                }, e -> {
                    e.printStackTrace();
                    // Only connection and timeout failures are shown to the user; the dialog stays
                    // open so the user can try again.
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(mainCreateAlbumLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private String escapeJson(String text) {
        // Gson writes the string as a quoted JSON literal with escapes, and the outer quotes are
        // then removed; for a"b the text "a\"b" becomes a\"b.
        String quoted = new Gson().toJson(text);
        return quoted.substring(1, quoted.length() - 1);
    }

    private void returnToFragment(boolean isCreate, String jsonString) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("createAlbum", isCreate);
        returnIntent.putExtra("createdAlbum", jsonString);
        // Calls the target's onActivityResult directly with result code 10; BubbleAlbumsFragment
        // sets itself as target and checks only the request code and the createAlbum extra.
        getTargetFragment().onActivityResult(getTargetRequestCode(), 10, returnIntent);
    }


}
