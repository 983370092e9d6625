/*
 * Lets the signed-in user edit their profile. onCreate reads the user stored as JSON under the
 * "user" key in the default SharedPreferences and fills the form, the interest list and the
 * language spinner from it. The verify button asks the server to send a code to the typed phone; a
 * successful reply reveals the code field and keeps the phone the server returned. The toolbar
 * save item compares the form with the stored user and either just closes, or builds an UpdateUser
 * JSON and posts it, storing the returned user and closing on success. Both requests run on the io
 * scheduler and deliver their results on the main thread, where they touch the views.
 */
package com.ralvabex.mybubblz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.adapters.SpinnerAdapter;
import com.ralvabex.mybubblz.adapters.recycler.registration.AddInterestAndWidgetAdapter;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Interest;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.dashboard.user.UpdateUser;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Const;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Handles clicks for two buttons: adding an interest and requesting a phone verification code.
 */
public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Kept so onDestroy can cancel a profile update that is still running; each save replaces it.
     */
    private Subscription updateUserSubscription;
    /**
     * Holds the latest verification-code request; each tap on the verify button replaces it.
     */
    private Subscription verifySubscription;
    private Button verify;
    private EditText confirmationCode;
    private CircleImageView editUserAvatar;
    private EditText editFirstName;
    private EditText editUsername;
    private EditText editDescription;
    private EditText editZipCode;
    private EditText editPhone;
    private DatePicker editBirthday;
    private RadioButton radioMale;
    private RadioButton radioFemale;
    private RadioButton radioNone;
    private EditText enterInterest;
    private AddInterestAndWidgetAdapter interestAdapter;
    private Button addInterestButton;
    /**
     * Sent on save and compared with the stored language; it starts as "English" and changes only
     * when the spinner reports a position above 0.
     */
    private String spinnerLanguage = "English";
    /**
     * Backing list for interestAdapter, which is built on this same list, so any change here needs
     * a notify call on the adapter to show up.
     */
    private ArrayList<String> interest = new ArrayList<>();
    /**
     * Phone text captured when saving, "" when the field is empty, so it can be compared with
     * currentPhone.
     */
    private String userPhone;
    /**
     * Phone returned by a successful verification request; while it is non-empty it replaces the
     * phone field's text in the update payload.
     */
    private String verifiedPhone = "";
    /**
     * Stored phone at load time, or "" when the user has none, so an untouched empty field
     * compares equal on save.
     */
    private String currentPhone;
    private LinearLayout mainEditLayout;
    private User user;
    private RestInterface client;

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String item = (String) parent.getItemAtPosition(position);
            // Position 0 never changes spinnerLanguage, so it keeps "English" or the last choice
            // above 0.
            if (position > 0) {
                spinnerLanguage = item;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        client = new RestClient().getApiService();
        // Gson returns null for a null string, so with no "user" key stored the user is null and
        // the else branch below shows an error.
        user = new Gson().fromJson(sp.getString("user", null), User.class);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.edit_profile_toolbar_title));
        }

        mainEditLayout = (LinearLayout) findViewById(R.id.mainEditLayout);
        editUserAvatar = (CircleImageView) findViewById(R.id.editUserAvatar);
        editFirstName = (EditText) findViewById(R.id.editFirstName);
        editUsername = (EditText) findViewById(R.id.editUsername);
        radioFemale = (RadioButton) findViewById(R.id.radioFemale);
        radioMale = (RadioButton) findViewById(R.id.radioMale);
        radioNone = (RadioButton) findViewById(R.id.radioNone);
        editDescription = (EditText) findViewById(R.id.editDescription);
        editZipCode = (EditText) findViewById(R.id.editZipCode);
        editPhone = (EditText) findViewById(R.id.editPhone);
        confirmationCode = (EditText) findViewById(R.id.confirmationCode);
        editBirthday = (DatePicker) findViewById(R.id.editBirthday);
        enterInterest = (EditText) findViewById(R.id.enterInterest);
        addInterestButton = (Button) findViewById(R.id.addInterestButton);
        verify = (Button) findViewById(R.id.confirmPhoneNumber);
        addInterestButton.setOnClickListener(this);
        verify.setOnClickListener(this);
        // Kept hidden until a verification request succeeds; its text, empty if never filled, is
        // still sent on every save.
        confirmationCode.setVisibility(View.INVISIBLE);


        //users must be 18 or older
        editBirthday.setMaxDate(System.currentTimeMillis() - 567648000000L);

        final Spinner spinner = (Spinner) findViewById(R.id.editLanguage);
        RecyclerView addInterestRecycleView = (RecyclerView) findViewById(R.id.addInterestRecycleView);
        // Spinner items come from the language string array; the same adapter is used below to
        // find the stored language's position.
        SpinnerAdapter adapter = new SpinnerAdapter(this, new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.language))));
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(itemSelectedListener);

        if (user != null) {
            if (user.getAvatarUrl() != null) {
                // Concatenating "" passes the URL to Picasso as a String; on a load error the
                // default avatar is shown instead.
                Picasso.with(this)
                        .load(user.getAvatarUrl() + "")
                        .into(editUserAvatar, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                editUserAvatar.setImageResource(R.drawable.default_avatar);
                            }
                        });
            }
            // Each text field is set to "" when the stored value is null or empty, so later
            // getText() calls never see leftover text.
            if (user.getFirstName() != null && !user.getFirstName().isEmpty())
                editFirstName.setText(user.getFirstName());
            else
                editFirstName.setText("");
            if (user.getUsername() != null && !user.getUsername().isEmpty())
                editUsername.setText(user.getUsername());
            else
                editUsername.setText("");
            // Only the exact lower-case values "male" and "female" check those buttons; null or
            // anything else checks radioNone.
            if (user.getGender() != null && user.getGender().equals("male"))
                radioMale.setChecked(true);
            else if (user.getGender() != null && user.getGender().equals("female"))
                radioFemale.setChecked(true);
            else
                radioNone.setChecked(true);
            if (user.getDescription() != null && !user.getDescription().isEmpty())
                editDescription.setText(user.getDescription().trim());
            else
                editDescription.setText("");
            if (user.getZipCode() != null && !user.getZipCode().isEmpty())
                editZipCode.setText(user.getZipCode());
            else
                editZipCode.setText("");
            // When the user has no phone the field is left as laid out and currentPhone becomes
            // "".
            if (user.getPhone() != null && !user.getPhone().isEmpty()) {
                editPhone.setText(user.getPhone());
                currentPhone = user.getPhone();
            } else
                currentPhone = "";
            // Only interest names are kept; their count is later compared with this edge count to
            // decide whether anything changed.
            if (user.getInterest() != null && user.getInterest().getEdges().size() > 0) {
                for (Edge<Interest> edge : user.getInterest().getEdges()) {
                    interest.add(edge.getResponse().getName());
                }
            }
            if (user.getBirthday() != null && !user.getBirthday().isEmpty()) {
                // The stored birthday is parsed as yyyy-MM-dd; updateDate takes the zero-based
                // month the Calendar returns.
                Calendar calendar = convertToCalendar(user.getBirthday());
                editBirthday.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }
            if (user.getLanguage() != null && !user.getLanguage().isEmpty()) {
                // The spinner listener then copies the selected item into spinnerLanguage when its
                // position is above 0.
                spinner.setSelection(adapter.getPosition(user.getLanguage()));
            }
        } else {
            Snackbar.make(mainEditLayout, getString(R.string.global_error_user_null), Snackbar.LENGTH_LONG).show();
        }
        final LinearLayoutManager llm = new LinearLayoutManager(this);
        // The adapter shares the interest list built above, so later additions appear after
        // notifyDataSetChanged.
        interestAdapter = new AddInterestAndWidgetAdapter(interest);
        addInterestRecycleView.setHasFixedSize(false);
        addInterestRecycleView.setNestedScrollingEnabled(true);
        addInterestRecycleView.setLayoutManager(llm);
        addInterestRecycleView.setAdapter(interestAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the soft keyboard from whichever view holds focus when the screen returns.
        View view = getCurrentFocus();
        if (view != null)
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Const.hideKeyboard(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending update so its callback cannot finish this activity or show a Snackbar
        // after destruction.
        if (updateUserSubscription != null && !updateUserSubscription.isUnsubscribed())
            updateUserSubscription.unsubscribe();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addInterestButton:
                // Empty text is ignored; there is no duplicate check, so the same name can be
                // added more than once.
                String interests = enterInterest.getText().toString();
                if (!interests.isEmpty()) {
                    enterInterest.setText("");
                    interestAdapter.notifyDataSetChanged();
                    interest.add(interests);
                    interestAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.confirmPhoneNumber:
                String phone = editPhone.getText().toString();
                // Checks run in order: empty phone, missing user, phone equal to the stored one;
                // only when all pass is a code requested.
                if (phone.isEmpty()) {
                    Snackbar.make(mainEditLayout, getResources().getString(R.string.error_empty_phone), Snackbar.LENGTH_LONG).show();
                } else if (user == null) {
                    Snackbar.make(mainEditLayout, getString(R.string.global_error_user_null), Snackbar.LENGTH_LONG).show();
                } else if (user.getPhone() != null && !user.getPhone().isEmpty() && user.getPhone().equals(phone)) {
                    Snackbar.make(mainEditLayout, getResources().getString(R.string.error_phone_verified), Snackbar.LENGTH_LONG).show();
                } else {
                    verifyPhoneNumber(user.getAccessToken(), user.getClientId(), phone);
                }
                break;
        }
    }

    /**
     * Parses a yyyy-MM-dd string, for example "1990-03-05", into a Calendar.
     */
    private Calendar convertToCalendar(String stringDate) {
        Calendar dateOfBirth = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            dateOfBirth.setTime(format.parse(stringDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateOfBirth;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow closes the screen without saving.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.complete_create_post_menu) {
            try {
                Const.hideKeyboard(this);
                // An empty field maps to "", matching currentPhone for users without a phone.
                if (editPhone.getText().toString().isEmpty()) {
                    userPhone = "";
                } else {
                    userPhone = editPhone.getText().toString();
                }
                // Text fields, gender and language compare case-insensitively, description
                // exactly; interests count as unchanged when the list size equals the stored edge
                // count.
                if (editFirstName.getText().toString().equalsIgnoreCase(user.getFirstName())
                        && editUsername.getText().toString().equalsIgnoreCase(user.getUsername())
                        && getValueFromSexRadioGroup().equalsIgnoreCase(user.getGender())
                        && editDescription.getText().toString().equals(user.getDescription())
                        && editZipCode.getText().toString().equalsIgnoreCase(user.getZipCode())
                        && userPhone.equals(currentPhone)
                        && spinnerLanguage.equalsIgnoreCase(user.getLanguage())
                        && getDateFromDatePicker(editBirthday).equalsIgnoreCase(user.getBirthday())
                        && interest.size() == user.getInterest().getEdges().size()) {
                    // Nothing differs, so the screen closes without a network request.
                    finish();
                } else {
                    // Tokens come from the stored user; the payload is built from the current
                    // form.
                    updateCurrentUserInfo(user.getAccessToken(), user.getClientId(), newUserDataJson());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String newUserDataJson() {
        // This local UpdateUser shadows the user field; only form values go into it.
        UpdateUser user = new UpdateUser();
        user.setBirthday(getDateFromDatePicker(editBirthday));
        user.setDescription(editDescription.getText().toString().trim());
        user.setFirstName(editFirstName.getText().toString());
        user.setUsername(editUsername.getText().toString());
        // The chosen button's label is lower-cased, so a label reading Male is sent as male;
        // radioNone yields "".
        user.setGender(getValueFromSexRadioGroup().toLowerCase());
        user.setVerificationCode(confirmationCode.getText().toString());
        // An empty interest list gets one "" entry so the payload never carries an empty array;
        // this also adds the entry to the list shown by the adapter.
        if (interest.size() == 0)
            interest.add("");
        user.setInterest(interest);
        user.setLanguage(spinnerLanguage);
        // A phone confirmed by the verification request takes priority over whatever is in the
        // phone field.
        if (!verifiedPhone.isEmpty()) {
            user.setPhone(verifiedPhone);
        } else {
            user.setPhone(editPhone.getText().toString());
        }
        user.setZipCode(editZipCode.getText().toString());
        return new Gson().toJson(user);
    }

    private String getValueFromSexRadioGroup() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.genderRadioGroup);
        int selectedId = radioGroup.getCheckedRadioButtonId();
        // -1 means no button in the group is checked.
        if (selectedId == -1)
            return "";
        else if (selectedId == R.id.radioMale) {
            return radioMale.getText().toString();
        } else if (selectedId == R.id.radioFemale) {
            return radioFemale.getText().toString();
        }
        // radioNone, or any other checked id, gives "", the same as nothing checked.
        return "";
    }

    private String getDateFromDatePicker(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        // DatePicker and Calendar both use zero-based months, so the value passes through
        // unchanged: 5 March 1990 gives month 2 and formats as "1990-03-05".
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        Calendar calendar = Calendar.getInstance();
        // set() leaves the current time of day in place, but only the date part is formatted.
        calendar.set(year, month, day);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(calendar.getTime());
    }

    private void updateCurrentUserInfo(String token, String clientId, String body) {
        // The JSON body is inserted into the updateUser string resource's format placeholder to
        // form the request text.
        String rawBody = String.format(getString(R.string.updateUser), body);
        RequestBody typedBody = RequestBody.create(MediaType.parse("application/json"), rawBody);
        updateUserSubscription = client.updateUser(token, clientId, typedBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            // Success requires an HTTP success, a body, and a null error list in
                            // that body.
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                User mUpdateUser = response.body().getData().getUpdateUser().getUser();
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Overwrites the same "user" key read in onCreate, so the next
                                // visit starts from the updated profile.
                                editor.putString("user", new Gson().toJson(mUpdateUser));
                                editor.apply();
                                finish();
                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                Snackbar.make(mainEditLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        },
                        throwable -> {
                            // Only connection and timeout failures show a Snackbar; other failures
                            // are just printed.
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainEditLayout, getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                            throwable.printStackTrace();
                        }
                );
    }

    private void verifyPhoneNumber(String token, String clientId, String phoneNumber) {
        // The phone number is inserted into the sendVerificationCode string resource's format
        // placeholder.
        String rawBody = String.format(getString(R.string.sendVerificationCode), phoneNumber);
        RequestBody typedBody = RequestBody.create(MediaType.parse("application/json"), rawBody);
        verifySubscription = client.sendVerificationCode(token, clientId, typedBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                            if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                                // Reveals the code field and hides the verify button, so another
                                // request cannot be sent from this screen instance.
                                confirmationCode.setVisibility(View.VISIBLE);
                                verify.setVisibility(View.INVISIBLE);
                                // The phone echoed by the server is kept and later sent in the
                                // update payload instead of the field's text.
                                verifiedPhone = response.body().getData().getSendVerificationCode().getPhone();
                                Snackbar.make(mainEditLayout, getResources().getString(R.string.phone_verify_send_message_success), Snackbar.LENGTH_LONG).show();
                            } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainEditLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            // As with the update request, only connection and timeout failures are
                            // reported to the user.
                            if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                                Snackbar.make(mainEditLayout, getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                            }
                        }
                );
    }
}
