/*
 * Shows a dialog that collects a bubble name, description, keywords and a private flag, sends a
 * createBubble request and reports the created bubble back to the target fragment. onCreateDialog
 * loads the REST client and the stored user before onCreateView wires the widgets. Both buttons
 * route to onClick, which either appends a keyword to the list the adapter shows or validates the
 * form and calls createBubble. The request runs on the io scheduler with results handled on the
 * main thread; on success the bubble JSON goes through returnToFragment and the dialog closes, and
 * onDestroy unsubscribes any pending request.
 */
package com.ralvabex.mybubblz.fragment.bubbles;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.ralvabex.mybubblz.adapters.recycler.registration.AddInterestAndWidgetAdapter;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;

import org.json.JSONObject;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Dialog used to create a new bubble.
 * <p>
 * It is opened from {@link BubblesListFragment} with the list as target fragment
 * ({@link BubblesListFragment#START_CREATE_BUBBLE_DIALOG}); the result goes back through
 * {@link Fragment#onActivityResult(int, int, Intent)} of the target: the boolean extra
 * {@link #EXTRA_CREATE_BUBBLE} ("createBubble") and the created bubble as JSON in
 * {@link #EXTRA_CREATED_BUBBLE} ("createdBubble").
 *
 * @see {@link DialogFragment}
 */

public class CreateBubbleFragmentDialog extends DialogFragment implements View.OnClickListener {

    // Log Cat Identifier -----------------------------------------------------------------------------------------------------------------
    private static final String TAG = CreateBubbleFragmentDialog.class.getSimpleName();
    // Log Cat Identifier -----------------------------------------------------------------------------------------------------------------

    // Result -----------------------------------------------------------------------------------------------------------------------------
    /**
     * Boolean extra of the result: whether the bubble was created.
     */
    public static final String EXTRA_CREATE_BUBBLE = "createBubble";
    /**
     * String extra of the result: the created bubble ({@link com.ralvabex.mybubblz.models.Bubbles}) as JSON.
     */
    public static final String EXTRA_CREATED_BUBBLE = "createdBubble";
    /**
     * Result code handed to the target fragment, as the other create dialogs do.
     */
    public static final int RESULT_CREATE_BUBBLE = 10;
    // Result -----------------------------------------------------------------------------------------------------------------------------

    // Data storage -----------------------------------------------------------------------------------------------------------------------
    private static final String KIND_PRIVATE = "private";
    /**
     * Kind sent when the private checkbox is unchecked; KIND_PRIVATE is sent when it is checked.
     */
    private static final String KIND_COMMON = "common";
    /**
     * Zip code sent when the stored user has none or it is empty.
     */
    private static final String DEFAULT_ZIP_CODE = "00000";
    /**
     * Shared by reference with keywordsAdapter, so after adding to it the adapter only needs
     * notifyDataSetChanged to show the new entry.
     */
    private ArrayList<String> keywords = new ArrayList<>();
    // Data storage -----------------------------------------------------------------------------------------------------------------------

    // Passed in values -------------------------------------------------------------------------------------------------------------------
    private User user;
    // Passed in values -------------------------------------------------------------------------------------------------------------------

    // Widgets -----------------------------------------------------------------------------------------------------------------------------
    private Context context;
    private RelativeLayout mainCreateBubbleLayout;
    private EditText editTextEnterBubbleName;
    private EditText editTextEnterBubbleDescription;
    private EditText editTextEnterKeywords;
    private Button createBubbleAddKeywords;
    private RecyclerView createBubbleKeywordRecycler;
    private AddInterestAndWidgetAdapter keywordsAdapter;
    private CheckBox makePrivateBubble;
    private Button createBubble;
    // Widgets -----------------------------------------------------------------------------------------------------------------------------

    // Subscriptions -----------------------------------------------------------------------------------------------------------------------
    private Subscription createBubbleSubscription;
    // Subscriptions -----------------------------------------------------------------------------------------------------------------------

    // Networking -------------------------------------------------------------------------------------------------------------------------
    private RestInterface client;
    // Networking -------------------------------------------------------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Initialize networking
        client = new RestClient().getApiService();

        context = getActivity();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Gson returns null for a null string, so user is null when no "user" preference has been
        // saved.
        user = new Gson().fromJson(prefs.getString("user", null), User.class);

        // No Title
        try {
            // A window feature can only be requested before content is set, which is why it is
            // done here before the dialog is returned.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();

        if (window != null) {
            final FrameLayout dialogView = (FrameLayout) window.findViewById(android.R.id.content);
            dialogView.setMinimumWidth(13474477);

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Copying the current attributes first keeps every setting except the width and height
            // changed below.
            params.copyFrom(window.getAttributes());
            // Width fills the screen and height wraps the content.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_create_bubble, container, false);
        setCancelable(true);

        mainCreateBubbleLayout = (RelativeLayout) view.findViewById(R.id.mainCreateBubbleLayout);
        editTextEnterBubbleName = (EditText) view.findViewById(R.id.editTextEnterBubbleName);
        editTextEnterBubbleDescription = (EditText) view.findViewById(R.id.editTextEnterBubbleDescription);
        editTextEnterKeywords = (EditText) view.findViewById(R.id.enterKeywords);
        createBubbleAddKeywords = (Button) view.findViewById(R.id.createBubbleAddKeywords);
        createBubbleKeywordRecycler = (RecyclerView) view.findViewById(R.id.addKeywordsRecycleView);
        makePrivateBubble = (CheckBox) view.findViewById(R.id.makePrivateBubble);
        createBubble = (Button) view.findViewById(R.id.createBubbleButton);

        // The adapter wraps the keywords field itself rather than a copy.
        keywordsAdapter = new AddInterestAndWidgetAdapter(keywords);
        createBubbleKeywordRecycler.setHasFixedSize(false);
        createBubbleKeywordRecycler.setNestedScrollingEnabled(true);
        createBubbleKeywordRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        createBubbleKeywordRecycler.setAdapter(keywordsAdapter);

        createBubbleAddKeywords.setOnClickListener(this);
        createBubble.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.createBubbleAddKeywords:
                // Input is trimmed and blank text is ignored; the same keyword can still be added
                // more than once.
                String interest = editTextEnterKeywords.getText().toString().trim();
                if (!interest.isEmpty()) {
                    // Clearing the field also keeps the keyword from being counted again as a
                    // pending one when Create is pressed.
                    editTextEnterKeywords.setText("");
                    keywords.add(interest);
                    keywordsAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.createBubbleButton:
                // This will hide the keyboard
                IBinder iBinder = editTextEnterBubbleName.getWindowToken();
                // Both token lookups are needed because the keyboard may belong to either text
                // field.
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(iBinder, 0);
                iBinder = editTextEnterBubbleDescription.getWindowToken();
                inputMethodManager.hideSoftInputFromWindow(iBinder, 0);

                String bubbleName = editTextEnterBubbleName.getText().toString().trim();
                // Unlike the name, the description is not trimmed and may be empty.
                String bubbleDescription = editTextEnterBubbleDescription.getText().toString();
                String bubbleKind = makePrivateBubble.isChecked() ? KIND_PRIVATE : KIND_COMMON;

                // A keyword typed but not added yet goes with the others
                ArrayList<String> interests = new ArrayList<>(keywords);
                String pendingInterest = editTextEnterKeywords.getText().toString().trim();
                if (!pendingInterest.isEmpty() && !interests.contains(pendingInterest)) {
                    interests.add(pendingInterest);
                }

                // The user's zip code is used only when it is non-null and non-empty; a null user,
                // a null zip or "" all give "00000".
                String zipCode = user != null && user.getZipCode() != null && !user.getZipCode().isEmpty()
                        ? user.getZipCode() : DEFAULT_ZIP_CODE;

                // Only the name is required; an empty name shows a Snackbar and sends nothing.
                if (!bubbleName.isEmpty()) {
                    createBubble(bubbleName, bubbleDescription, bubbleKind, interests, zipCode);
                } else {
                    Snackbar.make(mainCreateBubbleLayout, context.getString(R.string.create_bubble_error_message),
                            Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Close Dialog
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Cancelling by back press or an outside touch closes the dialog without reporting a
        // result to the target.
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops the request callbacks from touching views and the target fragment
        // after the dialog is destroyed.
        if (createBubbleSubscription != null && !createBubbleSubscription.isUnsubscribed()) {
            createBubbleSubscription.unsubscribe();
        }
    }

    /**
     * Create bubble operation use a mutation attribute createBubble.
     * Add content in createBubble mutation with User credentials.
     *
     * @param name        bubble name.
     * @param description bubble description.
     * @param kind        bubble kind: "private" or "common".
     * @param interests   bubble interests (keywords).
     * @param zipCode     bubble zip code.
     */
    private void createBubble(String name, String description, String kind, ArrayList<String> interests, String zipCode) {
        // The createBubble string resource is filled with, in order, the name, description, kind,
        // interests and zip code. JSONObject.quote escapes each string and wraps it in double
        // quotes, and Gson writes the interests as a JSON array such as ["art","music"].
        String json = String.format(getActivity().getString(R.string.createBubble),
                JSONObject.quote(name),
                JSONObject.quote(description),
                JSONObject.quote(kind),
                new Gson().toJson(interests),
                JSONObject.quote(zipCode));
        System.out.println(json);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);

        // The button stays disabled while the request is pending so it cannot be sent twice; both
        // the result and error callbacks enable it again.
        createBubble.setEnabled(false);
        createBubbleSubscription = client.createBubble(user.getAccessToken(), user.getClientId(), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    System.out.println(new Gson().toJson(response.body()));
                    createBubble.setEnabled(true);
                    // Success requires all of these: an HTTP success code, a body, no errors list,
                    // and non-null data, createBubble and bubble objects.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null
                            && response.body().getData() != null && response.body().getData().getCreateBubble() != null
                            && response.body().getData().getCreateBubble().getBubble() != null) {
                        returnToFragment(true, new Gson().toJson(response.body().getData().getCreateBubble().getBubble()));
                        dismiss();
                    } else {
                        // Only the first server error is shown. A failed response with no errors
                        // list shows nothing and reports nothing to the target, leaving the dialog
                        // open with the button enabled.
                        if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainCreateBubbleLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            // The target gets false with null JSON, and the dialog stays open so
                            // the user can edit and retry.
                            returnToFragment(false, null);
                        }
                    }
                }, e -> {
                    e.printStackTrace();
                    createBubble.setEnabled(true);
                    // Only connection and timeout failures show a message; every other error is
                    // just printed.
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        // No connectivity
                        Snackbar.make(mainCreateBubbleLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Return to the fragment which opened this dialog ({@link BubblesListFragment}).
     */
    private void returnToFragment(boolean isCreate, String jsonString) {
        Fragment target = getTargetFragment();
        // Without a target fragment, set when the dialog was opened, no result is delivered.
        if (target == null) {
            return;
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_CREATE_BUBBLE, isCreate);
        returnIntent.putExtra(EXTRA_CREATED_BUBBLE, jsonString);
        // The target's onActivityResult is called directly with the request code it registered and
        // RESULT_CREATE_BUBBLE (10) as the result code.
        target.onActivityResult(getTargetRequestCode(), RESULT_CREATE_BUBBLE, returnIntent);
    }
}
