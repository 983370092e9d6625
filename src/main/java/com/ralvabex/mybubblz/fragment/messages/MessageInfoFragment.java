/*
 * Shows the info screen of a one-to-one conversation as a fixed list of rows built by
 * MessageInfoAdapter. onCreate decodes the channel and the friend from JSON arguments.
 * onCreateView inflates the layout and wires the list, and onDestroy clears the adapter's tasks.
 */
package com.ralvabex.mybubblz.fragment.messages;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.messages.MessageInfoAdapter;
import com.ralvabex.mybubblz.models.Channel;
import com.ralvabex.mybubblz.models.User;

import java.util.ArrayList;
import java.util.Arrays;

public class MessageInfoFragment extends Fragment {

    public static final String ITEM_INFO_HEADER = "HEADER";
    public static final String ITEM_INFO_ITEM_GREY = "ITEM_GREY";
    public static final String ITEM_INFO_ITEM_MUTE = "ITEM_MUTE";
    public static final String ITEM_INFO_ITEM_GROP_SEPARATOR = "GROUP_SEPARATOR";
    /**
     * This row takes the place of the members row that the group screen shows.
     */
    public static final String ITEM_INFO_ITEM_BLOCK = "ITEM_BLOCK";
    public static final String ITEM_INFO_ITEM_DELETE = "ITEM_DELETE";
    private Context context;
    private Channel channel;
    private User friend;
    private RecyclerView messageInfoRecyclerView;
    private LinearLayout mainMessageInfoLayout;
    private MessageInfoAdapter messageInfoAdapter;
    /**
     * Row order shown on screen; the adapter receives this list as is.
     */
    private ArrayList<String> index = new ArrayList<>(Arrays.asList(ITEM_INFO_HEADER, ITEM_INFO_ITEM_GREY, ITEM_INFO_ITEM_MUTE,
            ITEM_INFO_ITEM_GROP_SEPARATOR, ITEM_INFO_ITEM_BLOCK, ITEM_INFO_ITEM_DELETE));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Without arguments both channel and friend stay null and reach the adapter that way.
        if (getArguments() != null) {
            String channelJson = getArguments().getString("channel");
            channel = new Gson().fromJson(channelJson, Channel.class);
            String json = getArguments().getString("friend");
            friend = new Gson().fromJson(json, User.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_info, container, false);
        mainMessageInfoLayout = (LinearLayout) view.findViewById(R.id.mainMessageInfoLayout);
        messageInfoRecyclerView = (RecyclerView) view.findViewById(R.id.messageInfoRecyclerView);
        setConversationInfo();
        return view;
    }

    private void setConversationInfo() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // The rows never resize the RecyclerView, so it skips remeasuring itself.
        messageInfoRecyclerView.setHasFixedSize(true);
        messageInfoRecyclerView.setLayoutManager(layoutManager);
        messageInfoAdapter = new MessageInfoAdapter(context, index, friend, channel, mainMessageInfoLayout);
        messageInfoRecyclerView.setAdapter(messageInfoAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only once onCreateView has run, hence the null check.
        if (messageInfoAdapter != null)
            messageInfoAdapter.clearTask();
    }
}
