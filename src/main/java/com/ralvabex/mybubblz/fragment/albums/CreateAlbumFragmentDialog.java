package com.ralvabex.mybubblz.fragment.albums;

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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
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
 * This class is used to create a new album.
 *
 * @see {@link DialogFragment}
 */

public class CreateAlbumFragmentDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = CreateAlbumFragmentDialog.class.getSimpleName();

    private static final int maxLoadFeedSize = 30;
    /**
     * {@link RestInterface} is a retrofit interface to invoke API request.
     */
    private RestInterface client;
    /**
     * {@link User} is a model class to store User credentials.
     */
    private User user;
    /**
     * {@link Context} is used to instantiate the view information in the Java code.
     */
    private Context context;
    /**
     * {@link RelativeLayout} is a main parent layout of Create album fragment.
     */
    private RelativeLayout mainCreateAlbumLayout;
    /**
     * {@link EditText} is used to input Album name.
     */
    private EditText editTextEnterAlbumName;
    /**
     * {@link EditText} is used to input Album description.
     */
    private EditText editTextEnterAlbumDescription;
    /**
     * {@link Button} is used to create the album.
     */
    private Button createAlbum;
    /**
     * {@link Subscription} object is used to subscribe the event stream using observer methods.
     * After a subscription object has been subscribed to:
     * onNext(Object s) is used to emit the items from the source observable object.
     * onCompleted() is used to execute when the onNext(Object s) is done emitting the data.
     * onError(Throwable e) is used to execute when the observable encounters an error.
     */
    private Subscription createAlbumSubscription;

    /**
     * Creates the dialog without a title.
     *
     * @param savedInstanceState The last saved instance state of the Fragment,
     *                           or null if this is a freshly created Fragment.
     * @return The dialog to be shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature only works before the dialog's content is set, so it must run here and
        // not in onCreateView. The catch covers getWindow() returning null.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        client = (new RestClient()).getApiService();
        context = getActivity();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With no "user" entry stored, Gson returns null for the null string. A stored user is
        // therefore required before the create button is used.
        user = new Gson().fromJson(preferences.getString("user", null), User.class);
        try {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Initialize the contents of the fragment's standard and customized layout.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The attributes are applied after super.onStart(), when the dialog window exists.
        // copyFrom keeps the other window attributes, so only the width and height change.
        Window window = getDialog().getWindow();
        if (window != null) {
            FrameLayout dialogView = (FrameLayout) window.findViewById(android.R.id.content);
            dialogView.setMinimumWidth(13474477);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            // The dialog fills the screen width and only grows as tall as its content.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    /**
     * Inflate the layout if xml.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views
     *                           in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI should be
     *                           attached to. The fragment should not add the view itself, but this can be used to generate the
     *                           LayoutParams of the view.
     * @param savedInstanceState this fragment is being re-constructed from a previous
     *                           saved state as given here.
     * @return Returns the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View createAlbumView = inflater.inflate(R.layout.dialog_create_album, container, false);
        // Back or an outside touch cancels the dialog, which goes through onCancel.
        setCancelable(true);
        mainCreateAlbumLayout = createAlbumView.findViewById(R.id.mainCreateAlbumLayout);
        editTextEnterAlbumName = createAlbumView.findViewById(R.id.editTextEnterAlbumName);
        editTextEnterAlbumDescription = createAlbumView.findViewById(R.id.editTextEnterAlbumDescription);
        createAlbum = createAlbumView.findViewById(R.id.createAlbumButton);
        createAlbum.setOnClickListener(this);
        return createAlbumView;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The keyboard is hidden for both fields, whichever had focus, before the request
            // starts or the error Snackbar appears.
            case R.id.createAlbumButton:
                // This will hide the keyboard
                IBinder nameWindowToken = editTextEnterAlbumName.getWindowToken();
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(nameWindowToken, 0);
                IBinder descriptionWindowToken = editTextEnterAlbumDescription.getWindowToken();
                InputMethodManager descriptionInputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                descriptionInputMethodManager.hideSoftInputFromWindow(descriptionWindowToken, 0);
                String albumName = editTextEnterAlbumName.getText().toString();
                String albumDescription = editTextEnterAlbumDescription.getText().toString();
                // Only the name is required; a whitespace-only name still passes. An empty
                // description is sent as is, and this dialog always asks for "private" privacy.
                if (!albumName.isEmpty()) {
                    createAlbum(albumName, "private", albumDescription);
                } else {
                    Snackbar.make(mainCreateAlbumLayout, context.getString(R.string.create_album_error_message),
                            Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * The method called when the dialog is canceled.
     *
     * @param dialog The dialog that was canceled will be passed into the
     *               method.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling also dismisses the dialog.
        dismiss();
    }

    /**
     * onDestroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing drops a pending response so it does not touch the views or the target
        // fragment after destruction.
        if (createAlbumSubscription != null && !createAlbumSubscription.isUnsubscribed()) {
            createAlbumSubscription.unsubscribe();
        }
    }

    /**
     * Create album operation use a mutation attribute createAlbum.
     * Add content in createAlbum mutation with User credentials.
     *
     * @param name        album title.
     * @param privacy     album privacy.
     * @param description album description.
     */
    private void createAlbum(String name, String privacy, String description) {
        // The template resource takes four values in order: name, privacy, description and -1.
        String data = String.format(getActivity().getString(R.string.createAlbum), name, privacy, description, -1);
        System.out.println(data);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), data);

        // The request runs on the io scheduler and its callbacks run on the main thread, so the
        // Snackbar and the target fragment are used there. The subscription is kept so onDestroy
        // can cancel it.
        createAlbumSubscription = client.createAlbum(user.getAccessToken(), user.getClientId(), requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" +
                            response.headers() + "\n");
                    System.out.println(new Gson().toJson(response.body()));
                    String albumString;
                    // A 2xx response still fails when its body carries an errors list. Only the
                    // first error message is shown. A failure without an error list leaves the
                    // dialog open with no message and no result sent.
                    if (!response.isSuccessful() || response.body() == null ||
                            response.body().getErrors() != null) {

                        if (response.body() != null && response.body().getErrors() != null &&
                                response.body().getErrors().size() > 0) {
                            System.out.println(response.body().getErrors().get(0).getMessage());
                            Snackbar.make(mainCreateAlbumLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            albumString = null;
                            returnToFragment(false, albumString);
                        }
                    } else {
                        // On success the created album goes back as JSON. The target is called
                        // before dismiss(), while the dialog is still attached.
                        albumString = new Gson().toJson(response.body().getData().getCreateAlbum().getAlbum());
                        returnToFragment(true, albumString);
                        dismiss();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    // Only connection and timeout failures show a message; other errors are just
                    // logged.
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        // No connectivity
                        Snackbar.make(mainCreateAlbumLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Return to the fragment which called the created fragment.
     */
    private void returnToFragment(boolean createAlbum, String createdAlbum) {
        // The receiver reads "createAlbum" as a boolean and "createdAlbum" as album JSON or null.
        // The result code is always 10. The caller must have set a target fragment, because
        // getTargetFragment() is used without a check.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("createAlbum", createAlbum);
        returnIntent.putExtra("createdAlbum", createdAlbum);
        getTargetFragment().onActivityResult(getTargetRequestCode(), 10, returnIntent);
    }
}
