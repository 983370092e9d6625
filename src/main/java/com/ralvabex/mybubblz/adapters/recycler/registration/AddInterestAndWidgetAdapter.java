/*
 * Shows a list of interest strings, each in a row with a title and a delete button. Pressing
 * delete removes the string from the caller's own list, because the adapter keeps that list's
 * reference, and then notifies the RecyclerView.
 */
package com.ralvabex.mybubblz.adapters.recycler.registration;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;

import java.util.ArrayList;

public class AddInterestAndWidgetAdapter extends RecyclerView.Adapter<AddInterestAndWidgetAdapter.CategoryViewHolder> {

    private ArrayList<String> interest = new ArrayList<>();

    public AddInterestAndWidgetAdapter(ArrayList<String> interest) {
        this.interest = interest;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_add_interest_recycler, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder viewHolder, final int position) {

        viewHolder.interestTitle.setText(interest.get(position));

    }

    @Override
    public int getItemCount() {
        return interest.size();
    }

    /**
     * An inner, non-static class so the click handler can reach the adapter's list and its notify
     * methods.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final Button deleteInterest;
        final TextView interestTitle;

        CategoryViewHolder(View itemView) {
            super(itemView);
            interestTitle = itemView.findViewById(R.id.interestTitle);
            deleteInterest = itemView.findViewById(R.id.deleteInterest);
            deleteInterest.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            int position = getAdapterPosition();
            // NO_POSITION is reported while the row is being removed or not yet laid out, and the
            // click is then ignored.
            if (position != RecyclerView.NO_POSITION) {
                removeAt(position);
            }
        }

        public void removeAt(int position) {
            interest.remove(position);
            notifyItemRemoved(position);
            // Marks rows from the removed position onward as changed so they rebind with current
            // positions; for example, removing index 1 of 4 leaves 3, so 3 items starting at
            // position 1 are notified.
            notifyItemRangeChanged(position, interest.size());
        }
    }


}
