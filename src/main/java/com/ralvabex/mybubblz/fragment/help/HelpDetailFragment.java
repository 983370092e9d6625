/*
 * Shows one help entry. onCreate reads a title and a description from the fragment arguments, and
 * onCreateView inflates the detail layout and fills both text views. The title is rewritten so
 * each space-separated word starts upper-case with the rest lower-case, and a missing value leaves
 * its view untouched.
 */
package com.ralvabex.mybubblz.fragment.help;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;

public class HelpDetailFragment extends Fragment {
    private static final String TAG = HelpDetailFragment.class.getSimpleName();

    /*SET FIELDS*/

    private String title, description;

   /*DEFINE VIEWS*/

    private TextView helpDetail, helpDetailTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title");
            description = getArguments().getString("description");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_detail_help, container, false);

        /*BIND VIEW*/

        helpDetailTitle = (TextView) v.findViewById(R.id.helpTitleDetail);
        helpDetail = (TextView) v.findViewById(R.id.helpDetail);

        /*SET HELP TITLE*/

        if (title != null) {
            // Splitting on a single space keeps runs of spaces: "a  b" gives ["a", "", "b"], where
            // the empty middle word adds only its separator, so the result is "A  B".
            String[] words = title.split(" ");
            StringBuilder formatTitle = new StringBuilder();

            // A title that starts with a space has an empty first word, so nothing is appended and
            // the title view is set to an empty string.
            if (words[0].length() > 0) {
                // Upper-cases the first character and lower-cases the rest, so "HOW to PAY" ends
                // up as "How To Pay".
                formatTitle.append((Character.toUpperCase(words[0].charAt(0))) + words[0].subSequence(1, words[0].length()).toString().toLowerCase());

                for (int i = 1; i < words.length; i++) {
                    formatTitle.append(" ");
                    if (words[i].length() > 0) formatTitle.append((Character.toUpperCase(words[i].charAt(0))) + words[i].subSequence(1, words[i].length()).toString().toLowerCase());
                }
            }
            helpDetailTitle.setText(formatTitle.toString());
        }

        /*SET DESCRIPTION*/

        if (description != null) helpDetail.setText(description);

        return  v;
    }
}
