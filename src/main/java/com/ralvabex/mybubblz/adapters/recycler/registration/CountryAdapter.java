/*
 * Shows a list of countries in a RecyclerView, one row per entry with its name and dial code, and
 * posts an EventBusSelectCountry carrying the tapped row's code on the default EventBus. The list
 * is kept by reference, so whoever changes it must notify the adapter afterwards.
 */
package com.ralvabex.mybubblz.adapters.recycler.registration;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.event.EventBusSelectCountry;
import com.ralvabex.mybubblz.models.Country;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

    /**
     * The same list the caller passed in, not a copy; getItemCount and both lookups by position
     * read it directly.
     */
    private List<Country> countries;

    public CountryAdapter(List<Country> countries) {
        this.countries = countries;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_country, parent, false);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder viewHolder, int position) {
        viewHolder.countryName.setText(countries.get(position).getCountry());
        viewHolder.countryCode.setText(countries.get(position).getCodeNumber());
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    class CountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView countryName;
        final TextView countryCode;

        CountryViewHolder(View itemView) {
            super(itemView);
            countryName = itemView.findViewById(R.id.countryName);
            countryCode = itemView.findViewById(R.id.countryCode);
            // The holder itself is the row's listener, so onClick looks up the country by the
            // holder's current adapter position rather than the position it was bound with.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new EventBusSelectCountry(countries.get(getAdapterPosition()).getCodeNumber()));
        }
    }
}
