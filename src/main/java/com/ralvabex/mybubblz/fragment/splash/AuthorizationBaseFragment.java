package com.ralvabex.mybubblz.fragment.splash;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.models.Country;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationBaseFragment extends Fragment {

    protected List<Country> countries = new ArrayList<Country>();
    protected String codeCountry;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parseJSON();
    }

    private void parseJSON() {
        try {
            JSONObject arrayCountries = new JSONObject(getActivity().getResources().getString(R.string.country));
            JSONObject arrayNumbers = new JSONObject(getActivity().getResources().getString(R.string.number_code));
            String currentCountry = getSystemCountry();
            Iterator iterator = arrayCountries.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                countries.add(new Country(arrayCountries.getString(key), key, arrayNumbers.getString(key)));
            }
            sortCountries();
            Country usa = null;
            for (Country country : countries) {
                if (country.getCountryLetter().equals(currentCountry)) {
                    codeCountry = country.getCodeNumber();
                }
                if (country.getCountryLetter().equals("US")) {
                    usa = country;
                }
            }
            countries.remove(usa);
            countries.add(0, usa);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void sortCountries() {
        for (int i = countries.size(); i >= 0; i--) {
            for (int j = 0; j < i - 1; j++) {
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
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toUpperCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return "US";
    }

}
