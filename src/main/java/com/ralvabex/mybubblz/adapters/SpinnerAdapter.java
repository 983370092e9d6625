/*
 * Feeds string items to a spinner and treats the first entry as a hint. The hint is drawn gray in
 * the dropdown and cannot be selected, while every other entry is black and enabled.
 */
package com.ralvabex.mybubblz.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, ArrayList<String> titleList) {
        super(context, R.layout.support_simple_spinner_dropdown_item, titleList);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View view = super.getDropDownView(position, convertView, parent);

        TextView tv = (TextView) view;
        // The black branch is needed because dropdown rows can be recycled, so a view last drawn
        // gray must be reset.
        if(position == 0){
            // Set the hint text color gray
            tv.setTextColor(Color.GRAY);
        }
        else {
            tv.setTextColor(Color.BLACK);
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position){
        // Returning false for position 0 stops the hint row from being picked.
        if(position == 0)
        {
            // Disable the first item from Spinner
            // First item will be use for hint
            return false;
        }
        else
        {
            return true;
        }
    }
}
