/*
 * Shows a user's profile details as read-only text. The user is parsed from the "user" JSON
 * argument when arguments are present, otherwise from the stored "user" preference. Each TextView
 * is filled only when its field is non-null and non-empty, and interest names are joined with ",
 * ".
 */
package com.ralvabex.mybubblz.fragment.profile;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Interest;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;

public class ShowFullInformationFragment extends Fragment {
    private Context context;
    private RestInterface client;

    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        client = new RestClient().getApiService();

        // With no arguments, the fragment shows the stored user's own profile; arguments let a
        // caller pass another user's JSON.
        if (getArguments() == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            user = new Gson().fromJson(prefs.getString("user", null), User.class);
        } else {
            user = new Gson().fromJson(getArguments().getString("user"), User.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.show_full_info_fragment, container, false);

        TextView fullInfoFirstname = (TextView) rootView.findViewById(R.id.fullInfoFirstname);
        TextView fullInfoUsername = (TextView) rootView.findViewById(R.id.fullInfoUsername);
        TextView fullInfoBirthday = (TextView) rootView.findViewById(R.id.fullInfoBirthday);
        TextView fullInfoGender = (TextView) rootView.findViewById(R.id.fullInfoGender);
        TextView fullInfoZipCode = (TextView) rootView.findViewById(R.id.fullInfoZipCode);
        TextView fullInfoPhone = (TextView) rootView.findViewById(R.id.fullInfoPhone);
        TextView fullInfoDesctiption = (TextView) rootView.findViewById(R.id.fullInfoDescription);
        TextView fullInfoLanguage = (TextView) rootView.findViewById(R.id.fullInfoLanguage);
        TextView fullInfoInterests = (TextView) rootView.findViewById(R.id.fullInfoInterests);

        // user is null when no JSON was available, because Gson returns null for null input; in
        // that case every view keeps its layout text.
        if (user != null) {
            // Fields that are missing or empty leave the view's text from the layout unchanged.
            if (user.getFirstName() != null && !user.getFirstName().isEmpty())
                fullInfoFirstname.setText(user.getFirstName());
            if (user.getUsername() != null && !user.getUsername().isEmpty())
                fullInfoUsername.setText(user.getUsername());
            if (user.getBirthday() != null && !user.getBirthday().isEmpty())
                fullInfoBirthday.setText(user.getBirthday());
            if (user.getGender() != null && !user.getGender().isEmpty())
                fullInfoGender.setText(user.getGender());
            if (user.getZipCode() != null && !user.getZipCode().isEmpty())
                fullInfoZipCode.setText(user.getZipCode());
            if (user.getPhone() != null && !user.getPhone().isEmpty())
                fullInfoPhone.setText(user.getPhone());
            if (user.getDescription() != null && !user.getDescription().isEmpty())
                fullInfoDesctiption.setText(user.getDescription());
            if (user.getLanguage() != null && !user.getLanguage().isEmpty())
                fullInfoLanguage.setText(user.getLanguage());
            // The separator is added after every edge except the last: interests A, B and C give
            // "A, B, C", while zero edges give an empty string that clears the view.
            if (user.getInterest() != null) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int k = 0; k < user.getInterest().getEdges().size(); k++) {
                    if (k != user.getInterest().getEdges().size() - 1) {
                        stringBuilder.append(user.getInterest().getEdges().get(k).getResponse().getName());
                        stringBuilder.append(", ");
                    } else {
                        stringBuilder.append(user.getInterest().getEdges().get(k).getResponse().getName());
                    }
                }
                fullInfoInterests.setText(stringBuilder.toString());
            }
        }
        return rootView;
    }
}
