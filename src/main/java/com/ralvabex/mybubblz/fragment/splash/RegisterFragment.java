/*
 * Collects a new user's profile (username, first name, avatar, sex, birthday, language, zip code
 * and up to three interests), checks it, and sends it as a JSON request through RestInterface
 * together with the confirmation token from the fragment arguments. The avatar comes from a
 * gallery or camera pick chosen in a context menu. UCrop crops it, and onActivityResult keeps the
 * result as a Bitmap for validation and as a Base64 string for the request. Text watchers clear
 * error styling as the user types and enable the continue button only while some interest field
 * holds text. A successful response replaces this fragment with EnterPasswordFragment, passing on
 * the access token and client id, while failures are shown in a Snackbar.
 */
package com.ralvabex.mybubblz.fragment.splash;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.SpinnerAdapter;
import com.ralvabex.mybubblz.models.auth.CompleteUserRequest;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.attach.AttachPopupWindow;
import com.ralvabex.mybubblz.utils.imagepicker.ImageBase64;
import com.tangxiaolv.telegramgallery.GalleryActivity;
import com.tangxiaolv.telegramgallery.GalleryConfig;
import com.wang.avi.AVLoadingIndicatorView;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisterFragment extends Fragment implements View.OnClickListener {
    /**
     * Log tag, taken from the simple class name.
     */
    private static final String TAG = RegisterFragment.class.getSimpleName();

    /**
     * Item ids for the avatar context menu; onContextItemSelected switches on them, so they must
     * stay distinct.
     */
    private static final int MENU_FROM_GALLERY = 1;
    private static final int MENU_FROM_CAMERA = 2;
    private RestInterface client;
    /**
     * Handle to the pending setUserDetails call, kept so onDestroy can unsubscribe and stop the
     * callbacks from touching views of a destroyed fragment.
     */
    private Subscription setUserDetail;
    private Context context;
    private RelativeLayout registerRelativeLayout;
    private AVLoadingIndicatorView registerProgressBar;
    private RadioButton radioMale, radioFemale, radioOther;
    private RadioGroup sexRadioGroup;
    private DatePicker datePicker;
    private Button registerContinue;
    private CircleImageView avatarImage;
    private EditText editTextRegisterUsername, editTextRegisterFirstName;
    /**
     * Stays null until a cropped image is loaded in onActivityResult; onClick treats null as a
     * missing avatar and blocks registration.
     */
    private Bitmap avatarBitmap = null;
    private EditText editTextAddInterest, editTextAddInterest2, editTextAddInterest3, enterZipCode;

    /**
     * Read from the arguments in onCreate and put into the request body; stays null if no
     * arguments were set.
     */
    private String confirmation_token;
    /**
     * Default value that is sent when the spinner never moves past its first entry, because the
     * listener ignores position 0.
     */
    private String spinnerLanguage = "English";
    private String extension;
    /**
     * Base64 of the cropped avatar, filled in by onActivityResult for request code 444 and sent as
     * the avatar field.
     */
    private String avatarString;
    private String avatarName;
    private String phone;
    /**
     * Mirrors of the three interest fields, updated on every text change; they stay null until a
     * field is first edited, which checkEmptyFieldInterests allows for.
     */
    private String interest1;
    private String interest2;
    private String interest3;
    /**
     * Rebuilt from the interest fields on each continue click, then passed to the request body.
     */
    private List<String> interest = new ArrayList<>();

    /**
     * Created only when the camera item is chosen; onActivityResult reads its photo path for
     * request code 333, so that result depends on this having been set.
     */
    public AttachPopupWindow attachPopupWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Activity is kept for resources, for the Activity casts and for the Snackbar and
        // Toast calls made later.
        context = getActivity();
        RestClient restClient = new RestClient();
        client = restClient.getApiService();

        // The launching code is expected to pass confirmation_token and phone; without arguments
        // both stay null.
        if (getArguments() != null) {
            confirmation_token = getArguments().getString("confirmation_token");
            phone = getArguments().getString("phone");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        registerRelativeLayout = (RelativeLayout) view.findViewById(R.id.registerRelativeLayout);
        registerProgressBar = (AVLoadingIndicatorView) view.findViewById(R.id.splashProgressBar);
        editTextRegisterUsername = (EditText) view.findViewById(R.id.editTextRegisterUsername);
        editTextRegisterFirstName = (EditText) view.findViewById(R.id.editTextRegisterFirstName);
        avatarImage = (CircleImageView) view.findViewById(R.id.avatarImage);
        sexRadioGroup = (RadioGroup) view.findViewById(R.id.sexRadioGroup);
        radioMale = (RadioButton) view.findViewById(R.id.radio_male);
        radioFemale = (RadioButton) view.findViewById(R.id.radio_female);
        radioOther = (RadioButton) view.findViewById(R.id.radio_other);

        datePicker = (DatePicker) view.findViewById(R.id.datePickerBirthday);
        // The latest selectable birthday is 567648000000 ms (6570 days) before the current time,
        // so later dates cannot be picked.
        datePicker.setMaxDate(System.currentTimeMillis() - 567648000000L);

        editTextAddInterest = view.findViewById(R.id.enterInterest);
        editTextAddInterest2 = view.findViewById(R.id.enterInterest2);
        editTextAddInterest3 = view.findViewById(R.id.enterInterest3);
        enterZipCode = view.findViewById(R.id.enterZipCode);

        registerContinue = (Button) view.findViewById(R.id.registerContinue);
        // The button starts disabled and shows the disabled drawable;
        // setDisableRegistrationContinueButton turns it on once any interest field has text.
        registerContinue.setEnabled(false);
        registerContinue.setBackground(getActivity().getResources().getDrawable(R.drawable.custom_signup_button_disable));
        registerContinue.setOnClickListener(this);

        avatarImage.setOnClickListener(this);

        Spinner spinner = (Spinner) view.findViewById(R.id.spinnerLanguage);
        // The spinner lists the language string array, copied into a new ArrayList for the
        // adapter.
        SpinnerAdapter adapter = new SpinnerAdapter(getActivity(),
                new ArrayList<String>(Arrays.asList(getActivity().getResources().
                        getStringArray(R.array.language))));
        spinner.setAdapter(adapter);
        // The listener is a field defined at the end of the class and stores the chosen language.
        spinner.setOnItemSelectedListener(itemSelectedListener);

        new LinearLayoutManager(getActivity());
        registerProgressBar.hide();

        // Each of these watchers restores the normal background as soon as its field changes,
        // undoing the error drawable that onClick sets on empty fields.
        editTextRegisterUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editTextRegisterUsername.setBackground(context.getResources()
                        .getDrawable(R.drawable.custom_login_edittext));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editTextRegisterFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editTextRegisterFirstName.setBackground(context.getResources()
                        .getDrawable(R.drawable.custom_login_edittext));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        enterZipCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enterZipCode.setBackground(context.getResources()
                        .getDrawable(R.drawable.custom_login_edittext));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextAddInterest.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The interest watchers also copy the text and recheck whether the continue button
                // may be enabled, so clearing all three fields disables it again.
                interest1 = s.toString();
                editTextAddInterest.setBackground(context.getResources()
                        .getDrawable(R.drawable.custom_login_edittext));
                setDisableRegistrationContinueButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editTextAddInterest2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                interest2 = s.toString();
                editTextAddInterest2.setBackground(context.getResources()
                        .getDrawable(R.drawable.custom_login_edittext));
                setDisableRegistrationContinueButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editTextAddInterest3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                interest3 = s.toString();
                editTextAddInterest3.setBackground(context.getResources()
                        .getDrawable(R.drawable.custom_login_edittext));
                setDisableRegistrationContinueButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops focus from these fields each time the fragment resumes.
        editTextRegisterUsername.clearFocus();
        editTextRegisterFirstName.clearFocus();
        editTextAddInterest.clearFocus();
        enterZipCode.clearFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.registerContinue:
                // For the continue button, every field is read and the interest list is rebuilt.
                // Each missing item is then marked, and the request is either sent or the first
                // problem is explained.
                String editTextUsername = editTextRegisterUsername.getText().toString();
                String editTextFirstName = editTextRegisterFirstName.getText().toString();
                String editTextEnterZipCode = enterZipCode.getText().toString();
                String selectedSex = getValueFromSexRadioGroup().toLowerCase();
                String date = getDateFromDatePicker(datePicker);
                String enterInterest = "";
                // The interest fields are read from third to first, so the list holds them in
                // reverse and enterInterest ends as the first non-empty field. For example, "a",
                // "", "c" give the list ["c", "a"] and enterInterest "a".
                interest.clear();
                if (!editTextAddInterest3.getText().toString().isEmpty()) {
                    interest.add(editTextAddInterest3.getText().toString());
                    enterInterest = editTextAddInterest3.getText().toString();
                }
                if (!editTextAddInterest2.getText().toString().isEmpty()) {
                    interest.add(editTextAddInterest2.getText().toString());
                    enterInterest = editTextAddInterest2.getText().toString();
                }
                if (!editTextAddInterest.getText().toString().isEmpty()) {
                    interest.add(editTextAddInterest.getText().toString());
                    enterInterest = editTextAddInterest.getText().toString();
                }

                Log.d(TAG, editTextUsername + " " + editTextFirstName + " " + editTextEnterZipCode + " " + selectedSex + " " + date + " " +
                        spinnerLanguage);

                // Every check runs, so all empty fields get the error styling at once, not just
                // the first one.
                boolean allActiveFields = true;
                if (editTextUsername.isEmpty()) {
                    editTextRegisterUsername.setBackground(context.getResources()
                            .getDrawable(R.drawable.custom_login_edittext_error));
                    allActiveFields = false;
                }
                if (editTextFirstName.isEmpty()) {
                    editTextRegisterFirstName.setBackground(context.getResources()
                            .getDrawable(R.drawable.custom_login_edittext_error));
                    allActiveFields = false;
                }
                if (avatarBitmap == null) {
                    // A missing avatar is shown as a one-pixel red border; clicking the avatar
                    // resets the width to 0.
                    avatarImage.setBorderWidth(1);
                    avatarImage.setBorderColor(context.getResources().getColor(R.color.redDeleteButton));
                    allActiveFields = false;
                }
                if (editTextEnterZipCode.isEmpty()) {
                    enterZipCode.setBackground(context.getResources().getDrawable(R.drawable.custom_login_edittext_error));
                    allActiveFields = false;
                }

                // Both are empty only when all three interest fields are empty, since any
                // non-empty field both joins the list and sets enterInterest.
                if (interest.size() == 0 && enterInterest.isEmpty()) {
                    editTextAddInterest.setBackground(context.getResources()
                            .getDrawable(R.drawable.custom_login_edittext_error));
                    allActiveFields = false;
                }

                if (allActiveFields) {
                    // The progress indicator stays visible until one of the registerUser callbacks
                    // hides it.
                    registerProgressBar.show();
                    registerUser(editTextUsername, editTextFirstName, selectedSex,
                            editTextEnterZipCode, date, enterInterest);
                } else {
                    // Only one Snackbar is shown, for the first failing check in the order
                    // username, first name, avatar, zip code, interests.
                    if (editTextUsername.isEmpty())
                        Snackbar.make(registerRelativeLayout, context.getResources()
                                .getString(R.string.register_fill_username_error), Snackbar.LENGTH_LONG).show();
                    else if (editTextFirstName.isEmpty())
                        Snackbar.make(registerRelativeLayout, context.getResources()
                                .getString(R.string.register_fill_firstname_error), Snackbar.LENGTH_LONG).show();
                    else if (avatarBitmap == null)
                        Snackbar.make(registerRelativeLayout, context.getResources()
                                .getString(R.string.register_fill_avatar_error), Snackbar.LENGTH_LONG).show();
                    else if (editTextEnterZipCode.isEmpty())
                        Snackbar.make(registerRelativeLayout, context.getResources()
                                .getString(R.string.register_fill_zipcode_error), Snackbar.LENGTH_LONG).show();
                    else if (interest.size() == 0 && enterInterest.isEmpty())
                        Snackbar.make(registerRelativeLayout, context.getResources()
                                .getString(R.string.register_fill_interests_error), Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.avatarImage:
                // Clears any red error border, then registers and opens the context menu built in
                // onCreateContextMenu.
                avatarImage.setBorderWidth(0);
                registerForContextMenu(avatarImage);
                avatarImage.showContextMenu();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing drops a response that arrives after the fragment is gone; the null check
        // covers the case where registerUser never ran.
        if (setUserDetail != null && !setUserDetail.isUnsubscribed())
            setUserDetail.unsubscribe();
    }

    private String getDateFromDatePicker(DatePicker datePicker){
        // DatePicker months are zero-based, as Calendar months are, so they pass straight through
        // and the MM pattern later turns month index 0 into "01".
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();

        // Starting from the current instant, only the date fields are replaced; the time of day
        // left in the Calendar does not matter because the pattern prints only the date.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        // Formatted as yyyy-MM-dd; for example, month index 11 and day 3 give the MM-dd part
        // "12-03".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(calendar.getTime());
    }

    /**
     * Returns the text label of the checked male or female button, which onClick lowercases; with
     * nothing checked (id -1) it returns the empty string.
     */
    private String getValueFromSexRadioGroup(){
        String data = "";
        // get the id of the selected radio button
        int selectedId = sexRadioGroup.getCheckedRadioButtonId();
        if (selectedId == -1){
            // no radio buttons are checked
            return data;
        } else if (selectedId == R.id.radio_male){
            data = radioMale.getText().toString();
        } else if (selectedId == R.id.radio_female){
            data = radioFemale.getText().toString();
        }
        return data;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the avatar view gets a menu, with a header and the camera and gallery items added
        // in that order.
        if (v.getId() == R.id.avatarImage) {
            menu.setHeaderTitle(R.string.register_avatar_source);
            menu.add(0, MENU_FROM_CAMERA, 0, getActivity().getString(R.string.register_from_camera));
            menu.add(0, MENU_FROM_GALLERY, 0, getActivity().getString(R.string.register_from_gallery));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FROM_GALLERY:
                // Asks for a single still image: video is both switched off and filtered by MIME
                // type. The pick comes back to onActivityResult with request code 111 and a
                // "PHOTOS" list of paths.
                GalleryConfig config = new GalleryConfig.Build()
                        .singlePhoto(true)
                        .hintOfPick("this is pick hint")
                        .isVideo(false)
                        .filterMimeTypes(new String[] {"video/*"})
                        .build();
                GalleryActivity.openActivity(this, (Activity) context, 111, config);
                break;

            case MENU_FROM_CAMERA:
                // A new popup window is created on each pick; it records the photo path, and the
                // camera result arrives with request code 333.
                attachPopupWindow = new AttachPopupWindow(context);
                attachPopupWindow.startCamera(this, (Activity) context);
                break;
        }
        // Returns whatever the superclass returns, even after handling an item.
        return super.onContextItemSelected(item);
    }

    private String bodyCompleteUserDetails(String confirmation_token, String username, String firstName,
                                           String gender, String zipCode, String birthday, String enterInterest) {
        // Builds a CompleteUserRequest whose inner Detail holds every field; Detail is an inner
        // class, so it is created through the outer instance.
        CompleteUserRequest userDetailBody = new CompleteUserRequest();

        CompleteUserRequest.Detail detail = userDetailBody.new Detail();
        detail.setConfirmationToken(confirmation_token);
        detail.setUsername(username);
        detail.setFirstName(firstName);
        detail.setAvatarFilename(avatarName);
        detail.setAvatar(avatarString);
        detail.setGender(gender);
        detail.setBirthday(birthday);
        detail.setLanguage(spinnerLanguage);
        detail.setZipCode(zipCode);
        // Adds enterInterest only if the list lacks it, so a value already collected by onClick is
        // not sent twice. Either way, the shared interest list becomes the request's interests.
        if (!interest.contains(enterInterest)) {
            interest.add(enterInterest);
            detail.setInterests(interest);
        } else
            detail.setInterests(interest);

        userDetailBody.setDetail(detail);

        // The JSON is inserted into the setUserDetails string resource as its format argument, and
        // that formatted string becomes the request body.
        Gson gson = new Gson();
        String json = gson.toJson(userDetailBody);
        return getActivity().getString(R.string.setUserDetails, json);
    }

    private boolean checkEmptyFieldInterests() {
        // True when all three interest mirrors are null or empty; one non-empty field makes it
        // false.
        if ((interest1 == null || interest1.isEmpty()) && (interest2 == null || interest2.isEmpty())
                && (interest3 == null || interest3.isEmpty())){
            return true;
        } else
            return false;
    }

    /**
     * Changes the drawable and the enabled state together so the button's look matches whether it
     * can be pressed.
     */
    private void setDisableRegistrationContinueButton(){
        if (checkEmptyFieldInterests()) {
            registerContinue.setBackground(getActivity().getResources().getDrawable(R.drawable.custom_signup_button_disable));
            registerContinue.setEnabled(false);
        } else {
            registerContinue.setBackground(getActivity().getResources().getDrawable(R.drawable.custom_signup_button));
            registerContinue.setEnabled(true);
        }
    }

    /**
     * Passes the access token and client id from the response to EnterPasswordFragment as
     * arguments.
     */
    private void startEnterPassword(String access_token, String clientId) {
        Bundle bundle = new Bundle();
        bundle.putString("access_token", access_token);
        bundle.putString("clientId", clientId);

        Fragment fragment = new EnterPasswordFragment();
        fragment.setArguments(bundle);
        // Replaces the login frame in the activity's fragment manager. commitAllowingStateLoss
        // avoids an IllegalStateException when the response arrives after the activity has saved
        // its state.
        getActivity().getFragmentManager().beginTransaction()
                .replace(R.id.content_login_frame, fragment)
                .commitAllowingStateLoss();
    }

    private void registerUser(String username, String firstName, String gender, String zipCode,
                              String birthday, String enterInterest) {
        // The body is built now, so it uses avatarString, avatarName, spinnerLanguage and the
        // interest list as they are at click time.
        String body = bodyCompleteUserDetails(confirmation_token, username, firstName, gender, zipCode,
                birthday, enterInterest);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);
        // The call runs on the io scheduler and both callbacks run on the main thread, where they
        // can update views.
        setUserDetail = client.setUserDetails(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    registerProgressBar.hide();
                    System.out.println(response.message() + "\n" + response.raw() + "\n"
                            + response.headers() + "\n");
                    // Success needs an HTTP success code, a body and a null error list. The user's
                    // access token and client id are then read from the nested data and handed on.
                    if  (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Log.d(TAG, "client id: " + response.body().getData().getUserDetails().getUser().getClientId());

                        startEnterPassword(response.body().getData().getUserDetails().getUser().getAccessToken(),
                                response.body().getData().getUserDetails().getUser().getClientId());
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        // A body that carries a non-empty error list shows the message of its
                        // first error.
                        Log.d(TAG, response.body().getErrors().get(0).getMessage());

                        Snackbar.make(registerRelativeLayout, response.body().getErrors().get(0).getMessage(),
                                Snackbar.LENGTH_LONG).show();
                    } else {
                        // Any other outcome, such as an HTTP error with no parsed body, shows the
                        // status message and code.
                        String message = "User registration error! " + response.message() + ", code: " + response.code();
                        Log.d(TAG, message);
                        Snackbar.make(registerRelativeLayout, message, Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    // Every failure hides the progress indicator, but only connection and timeout
                    // errors show a message; other errors are just printed.
                    throwable.printStackTrace();
                    registerProgressBar.hide();
                    // Snackbar.make throws IllegalArgumentException when the view has no suitable
                    // parent, for example once the fragment's views are gone; in that case the
                    // Toast reports the problem instead.
                    try {
                        if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                            Snackbar.make(registerRelativeLayout, context.getString(R.string.error_send_message),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    } catch (IllegalArgumentException e){
                        e.printStackTrace();
                        Toast.makeText(context, "Error! Please check your Internet connection or try again later",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored. The request codes form a chain: a gallery (111)
        // or camera (333) result leads to cropping, which returns with 444.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 111) { // Attach Photo (GALLERY)
                try {
                    // The gallery returns a list of paths, and with singlePhoto set only the first
                    // is used. A failure anywhere here is printed and leaves the avatar unchanged.
                    ArrayList<String> pics = (ArrayList<String>) data.getSerializableExtra("PHOTOS");
                    File file = new File(pics.get(0));
                    // The file is wrapped in a content URI from the app's FileProvider authority
                    // before it is passed to UCrop.
                    Uri fileUri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);
                    startCropActivity(fileUri, this);
                } catch(Exception e){
                    e.printStackTrace();
                }
            } else
            if (requestCode == 333) {  //  TAKE PHOTO (CAMERA)
                try {
                    // Depends on attachPopupWindow, which is set when the camera item is picked.
                    File file = new File(attachPopupWindow.mCurrentPhotoPath);
                    Uri fileUri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);
                    startCropActivity(fileUri, this);

                } catch(Exception e) { e.printStackTrace(); }
            } else
            if (requestCode == 444) { // Cropped image
                try {
                    // UCrop's output points at the cache file named in startCropActivity; it is
                    // read back through the FileProvider into a Bitmap.
                    final Uri cropImageUri = UCrop.getOutput(data);
                    File file = new File(cropImageUri.getPath());
                    Uri fileUri = FileProvider.getUriForFile(context, "com.ralvabex.mybubblz.provider", file);
                    Bitmap bitmapCrooped = MediaStore.Images.Media.getBitmap(context.getContentResolver(), fileUri);
                    String path = fileUri.getLastPathSegment();

                    // avatarBitmap is assigned only after the bitmap loads, so if loading throws
                    // it stays null and validation keeps reporting the missing avatar.
                    avatarBitmap = bitmapCrooped;
                    avatarImage.setImageBitmap(bitmapCrooped);
                    // The extension is the text after the last dot of the file name. The crop
                    // target always ends in ".png", which gives "png", and ImageBase64 uses that
                    // when encoding.
                    String fileExtension = path.substring(path.lastIndexOf(".") + 1);
                    ImageBase64 imageBase64 = new ImageBase64(context, fileExtension, avatarBitmap);
                    avatarString = imageBase64.bitmapToBase64();

                } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }

    private void startCropActivity(Uri sourceUri, Fragment currentFragment) {
        Log.d(TAG, sourceUri.toString() + "\n" + sourceUri.getPath());
        // The target name is "MyBubblz", a yyyyMMdd_HHmmss stamp and ".png", so crops made in
        // different seconds get different cache files.
        String timeStamp = "MyBubblz" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date()) + ".png";

        // Cropped images are written to the app's cache directory.
        File mTempDir = context.getCacheDir();

        Uri fileDestinationUri = Uri.fromFile(new File(mTempDir, timeStamp));
        UCrop uCrop = UCrop.of(sourceUri, fileDestinationUri);
        uCrop = advancedConfig(uCrop);

        try {
            // The result goes to this fragment's onActivityResult with request code 444; if the
            // crop screen fails to start, the error is only printed.
            uCrop.start(context, currentFragment, 444);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private UCrop advancedConfig(UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();

        // PNG output matches the ".png" target name, and freestyle crop lets the user resize the
        // crop box freely.
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setFreeStyleCropEnabled(true);

        // Color palette
        options.setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimary));
        options.setActiveWidgetColor(ContextCompat.getColor(context, R.color.colorPrimary));

        return uCrop.withOptions(options);
    }

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            String selectedItemText = (String) adapterView.getItemAtPosition(position);

            // Position 0 is skipped, so choosing it keeps the previous language ("English" unless
            // changed); any other position stores that item's text.
            if (position > 0) {
                spinnerLanguage = selectedItemText;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
}
