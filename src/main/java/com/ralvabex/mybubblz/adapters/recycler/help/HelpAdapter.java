/*
 * Shows help topics as a list built from two parallel string-array resources, and opens a detail
 * screen when a row is tapped. The constructor loads both arrays once, and binding puts only the
 * title into each row. The view holder's click handler reads the title and description at the
 * tapped position and passes them in a Bundle to a new HelpDetailFragment. That fragment replaces
 * the content frame and is added to the back stack.
 */
package com.ralvabex.mybubblz.adapters.recycler.help;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.help.HelpDetailFragment;

public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.HelpViewHolder> {
    private static final String TAG = HelpAdapter.class.getSimpleName();
    private Context context;
    private String[] helpTitle;
    private String[] helpDescription;

    /**
     * Rows come from the title array, and a tap reads the description at the same index, so the
     * description array needs at least as many entries as the title array.
     */
    public HelpAdapter(Context context) {
        this.context = context;
        helpTitle = context.getResources().getStringArray(R.array.help_title);
        helpDescription = context.getResources().getStringArray(R.array.help_description);

    }

    @Override
    public HelpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_help, parent,false);
        return new HelpViewHolder(view);

    }

    @Override
    public void onBindViewHolder(HelpViewHolder holder, int position) {
        holder.helpTitle.setText(helpTitle[position]);
    }

    @Override
    public int getItemCount() {
        // The row count is the title array's length, or 0 while it is null.
        return helpTitle == null ? 0 : helpTitle.length;
    }

    class HelpViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView helpTitle;

        HelpViewHolder(View itemView) {
            super(itemView);
            // The holder itself is the listener for the whole row, so a tap anywhere on the item
            // reaches onClick.
            itemView.setOnClickListener(this);
            this.helpTitle = (TextView) itemView.findViewById(R.id.helpTitle);
        }

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();

            // The HelpAdapter.this qualifier is needed because the holder's own helpTitle field
            // (the TextView) shadows the adapter's title array.
            bundle.putString("title", HelpAdapter.this.helpTitle[getAdapterPosition()]);
            bundle.putString("description", helpDescription[getAdapterPosition()]);

            // The context is cast to Activity, so the adapter must be built with an Activity
            // context. Adding the transaction to the back stack lets Back return to the list.
            HelpDetailFragment fragment = new HelpDetailFragment();
            fragment.setArguments(bundle);
            ((Activity) context).getFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.content_frame, fragment, "HelpID")
                    .commit();
        }
    }
}
