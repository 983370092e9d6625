/*
 * Shows one bubble's details in a fragment. onCreate runs before onCreateView in the fragment
 * lifecycle; it parses the bubble from the JSON string under the "bubble" argument and the user
 * from default shared preferences under "user". onCreateView then fills four text views from that
 * parsed bubble.
 */
package com.ralvabex.mybubblz.fragment.bubbles;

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
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;

public class ShowFullInfoBubbleFragment extends Fragment {

    /**
     * Stays null when the fragment has no arguments; onCreateView then leaves every text view at
     * its layout default.
     */
    private Bubbles bubbles;
    private Context context;
    private RestInterface client;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // When "user" is absent, getString returns null and Gson's fromJson returns null for a
        // null string, so user can be null.
        user = new Gson().fromJson(pref.getString("user", null), User.class);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            bubbles = new Gson().fromJson(bundle.getString("bubble"), Bubbles.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_full_info_bubble, container, false);
        TextView fullInfoName = rootView.findViewById(R.id.fullInfoName);
        TextView fullInfoZipCode = rootView.findViewById(R.id.fullInfoZipCode);
        TextView fullInfoDescription = rootView.findViewById(R.id.fullInfoDescription);
        TextView fullInfoInterests = rootView.findViewById(R.id.fullInfoInterests);
        if (bubbles != null) {
            // Null or empty fields skip setText, so the layout's own text stays in place instead
            // of being blanked.
            if (bubbles.getName() != null && !bubbles.getName().isEmpty()) {
                fullInfoName.setText(bubbles.getName());
            }
            if (bubbles.getZipCode() != null && !bubbles.getZipCode().isEmpty()) {
                fullInfoZipCode.setText(bubbles.getZipCode());
            }
            if (bubbles.getDescription() != null && !bubbles.getDescription().isEmpty()) {
                fullInfoDescription.setText(bubbles.getDescription());
            }
            // Interest names are joined with ", ". For edges named A, B and C the result is "A, B,
            // C". An empty edge list yields an empty string, which clears the view.
            if (bubbles.getInterests() != null) {
                StringBuilder builder = new StringBuilder();
                for(int i = 0; i < bubbles.getInterests().getEdges().size(); i++) {
                    // Only the last index gets no separator, which avoids a trailing ", ".
                    if (i == bubbles.getInterests().getEdges().size()-1) {
                        builder.append(bubbles.getInterests().getEdges().get(i).getResponse().getName());
                    } else {
                        builder.append(bubbles.getInterests().getEdges().get(i).getResponse().getName()).append(", ");
                    }
                }
                fullInfoInterests.setText(builder.toString());
            }
        }
        return rootView;
    }
}
