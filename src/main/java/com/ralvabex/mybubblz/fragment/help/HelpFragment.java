/*
 * Shows a vertical help list inside the fragment_help layout. onCreate stores the host activity as
 * the context, then onCreateView inflates the layout and passes its RecyclerView to
 * setContactRecycler, which configures it and attaches a HelpAdapter built from that context.
 */
package com.ralvabex.mybubblz.fragment.help;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.help.HelpAdapter;

public class HelpFragment extends Fragment {
    private static final String TAG = HelpFragment.class.getSimpleName();

    /*CONTEXT*/

    private Context context;

    /*HELP VIEWS*/

    private RecyclerView helpRecyclerView;

    /*HELP ADAPTER*/

    private HelpAdapter helpAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because setContactRecycler builds both the layout manager and the adapter
        // from this field.
        context = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_help, container, false);

        /*BIND THE VIEW*/

        helpRecyclerView = (RecyclerView) v.findViewById(R.id.helpRecyclerView);

        setContactRecycler(helpRecyclerView);

        return v;
    }

    /**
     * Runs on each view creation, so every new view gets its own fresh HelpAdapter.
     */
    private void setContactRecycler(RecyclerView recyclerView){
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);
        // Keeps up to 20 off-screen item views ready for reuse without rebinding them.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        /*INIT ADAPTER*/

        helpAdapter = new HelpAdapter(context);
        recyclerView.setAdapter(helpAdapter);
    }
}
