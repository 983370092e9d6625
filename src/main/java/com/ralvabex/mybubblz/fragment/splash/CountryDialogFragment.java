package com.ralvabex.mybubblz.fragment.splash;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.registration.CountryAdapter;
import com.ralvabex.mybubblz.models.Country;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryDialogFragment extends DialogFragment {

    private CountryAdapter mAdapter;
    private EditText mSelectCountry;
    private RecyclerView mListCountries;
    protected String codeCountry;
    protected List<Country> countries = new ArrayList<>();
    private Timer timer;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        try {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }catch(NullPointerException e) {
            e.printStackTrace();
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            FrameLayout parent = (FrameLayout) window.findViewById(android.R.id.content);
            parent.setMinimumWidth(13474477);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_selecter_dialog_layout, container, false);

        setCancelable(true);

        mSelectCountry = (EditText) view.findViewById(R.id.etSelectCountry);
        mSelectCountry.setText("");
        mListCountries = (RecyclerView) view.findViewById(R.id.listCountries);
        mListCountries.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSelectCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String text = s.toString();
                if (!text.isEmpty()) {
                    timer = new Timer();
                    timer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            findCountries(text);
                        }
                    }, 500);
                } else if (timer != null) {
                    countries.clear();
                    parseJSON();
                    mAdapter.notifyDataSetChanged();
                    timer.cancel();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSelectCountry.setText("");
        countries.clear();
        parseJSON();
        mAdapter = new CountryAdapter(countries);
        mListCountries.setAdapter(mAdapter);
    }

    private void findCountries(String text) {
        if (text.length() == 1) {
           text = String.valueOf(text.charAt(0)).toUpperCase();
        }
        if (text.length() > 1) {
            text = String.valueOf(text.charAt(0)).toUpperCase() + text.substring(1);
        }
        new FindCountriesTask().execute(text);
    }

    private void parseJSON() {
        try {
            JSONObject phoneCountries = new JSONObject(getActivity().getResources().getString(R.string.country));
            JSONObject phoneNumberCode = new JSONObject(getActivity().getResources().getString(R.string.number_code));
            String curCountry = getSystemCountry();
            Iterator<?> keys = phoneCountries.keys();
            while( keys.hasNext() ) {
                String key = (String) keys.next();
                Country country = new Country(phoneCountries.getString(key), key, phoneNumberCode.getString(key));
                countries.add(country);
            }

            sortCountries();
            Country defaultCountry = null;
            for (Country country :
                    countries) {
                if (country.getCountryLetter().equals(curCountry)) {
                    codeCountry = country.getCodeNumber();
                }
                if (country.getCountryLetter().equals("US")) {
                    defaultCountry = country;
                }
            }
            countries.remove(defaultCountry);
            countries.add(0, defaultCountry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sortCountries() {
        int n = countries.size();
        for (int i = n; i >= 0; i--){
            for (int j = 0; j < i - 1; j++){
                if (countries.get(j).getCountry().compareTo(countries.get(j + 1).getCountry()) > 0) {
                    Country tmp = countries.get(j + 1);
                    countries.set(j + 1, countries.get(j));
                    countries.set(j, tmp);
                }
            }
        }
    }

    private String getSystemCountry() {
        try {
            final TelephonyManager tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                // SIM country code is available
                return simCountry.toUpperCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // Fall back to the network country unless the phone is CDMA
                String countryId = tm.getNetworkCountryIso();
                if (countryId != null && countryId.length() == 2) {
                    return countryId.toUpperCase(Locale.US);
                }
            }
        }catch(Exception ignored){}

        return "US";
    }

    class FindCountriesTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            countries.clear();
            parseJSON();
            for (int i = countries.size() - 1; i >= 0; i--) {
                if (!countries.get(i).getCountry().contains(strings[0])) {
                    countries.remove(i);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mAdapter.notifyDataSetChanged();
        }
    }


}
