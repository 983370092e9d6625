/*
 * A RecyclerView row holder for a friend's profile that shows three radio tabs and forwards tab
 * choices to the FriendFragment, which loads feeds, gallery or bubbles. bindView must run before
 * clicks work: it stores the bubble, context and fragment, checks a tab and attaches the shared
 * listener. The fragment's currentCheckedTabs field is shared state that both the listener and
 * bindView update before calling the matching loader. The holder's own onClick opens
 * BubbleActivity for the stored bubble.
 */
package com.ralvabex.mybubblz.adapters.holders.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.friends.FriendFragment;
import com.ralvabex.mybubblz.models.Bubbles;

import im.ene.toro.ToroAdapter;

public class UserTabsHolder extends ToroAdapter.ViewHolder implements View.OnClickListener {
    private RadioGroup radioGroupUser;
    private RadioButton radioButtonFeeds, radioButtonGallery, radioButtonBubbles;
    private Context context;
    private Bubbles bubble;
    private FriendFragment fragment;


    /**
     * Until bindView sets fragment, clicks do nothing because each branch checks for null.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()){
                case R.id.radioButtonFeedsFriend:
                        // Comparing with currentCheckedTabs means a click on the tab already shown
                        // does not reload it.
                        if(fragment != null && fragment.currentCheckedTabs != R.id.radioButtonFeedsFriend){
                            fragment.currentCheckedTabs = R.id.radioButtonFeedsFriend;
                            fragment.initFeeds();
                        }

                    break;
                case R.id.radioButtonGallery:
                    if(fragment != null && fragment.currentCheckedTabs != R.id.radioButtonGallery){
                        fragment.currentCheckedTabs = R.id.radioButtonGallery;
                        fragment.initGallery();
                    }
                    break;
                case R.id.radioButtonBubbles:
                    if(fragment != null && fragment.currentCheckedTabs != R.id.radioButtonBubbles){
                        fragment.currentCheckedTabs = R.id.radioButtonBubbles;
                        fragment.initBubbles();
                    }
                    break;
            }
        }
    };

    /**
     * The context passed here is replaced by the one given to bindView.
     */
    public UserTabsHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        radioGroupUser = itemView.findViewById(R.id.radioGroupUser);
        radioButtonFeeds = itemView.findViewById(R.id.radioButtonFeedsFriend);
        radioButtonGallery = itemView.findViewById(R.id.radioButtonGallery);
        radioButtonBubbles = itemView.findViewById(R.id.radioButtonBubbles);


    }




    @Override
    public void bind(RecyclerView.Adapter adapter, Object data) {

    }

    @Override
    public void onAttachedToWindow() {

    }

    @Override
    public void onDetachedFromWindow() {

    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder has no adapter
        // position.
        startBubbleActivity(bubble, getAdapterPosition());

    }

    /**
     * The bubble travels as a Gson JSON string under "bubble", and request code 1 routes the
     * result back to the host activity; the cast needs context to be an Activity.
     */
    private void startBubbleActivity(Bubbles bubble, int position) {

        Intent i = new Intent(context, BubbleActivity.class);
        i.putExtra("bubble", new Gson().toJson(bubble));
        i.putExtra("position", position);
        ((Activity) context).startActivityForResult(i, 1);

    }


    /**
     * position is a radio button view id, not an adapter index; passing R.id.radioButtonGallery
     * checks the gallery tab.
     */
    public void bindView(Bubbles bubble, Context context, FriendFragment fragment, int position) {
        this.context = context;
        this.bubble = bubble;
        this.fragment = fragment;
        radioGroupUser.check(position);

        // Content is reloaded here only when isDeleteUser is set, and the flag is cleared so later
        // rebinds do not reload again; fragment must not be null.
        if(position == R.id.radioButtonFeedsFriend && fragment.isDeleteUser){
            fragment.currentCheckedTabs = R.id.radioButtonFeedsFriend;
            fragment.initFeeds();
            fragment.isDeleteUser = false;
        }else if(position == R.id.radioButtonGallery && fragment.isDeleteUser){
            fragment.currentCheckedTabs = R.id.radioButtonGallery;
            fragment.initGallery();
            fragment.isDeleteUser = false;
        }else if(position == R.id.radioButtonBubbles && fragment.isDeleteUser){
            fragment.currentCheckedTabs = R.id.radioButtonBubbles;
            fragment.initBubbles();
            fragment.isDeleteUser = false;
        }


        // setOnClickListener replaces any earlier listener, so rebinding never stacks duplicate
        // listeners.
        radioButtonFeeds.setOnClickListener(onClickListener);
        radioButtonGallery.setOnClickListener(onClickListener);
        radioButtonBubbles.setOnClickListener(onClickListener);

    }
}
