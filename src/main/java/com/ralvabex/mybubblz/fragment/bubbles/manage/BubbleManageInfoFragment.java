/*
 * Lets the user edit a bubble's name, description, interest keywords and privacy, then sends the
 * change to the server. onCreate reads the signed-in user from default shared preferences and the
 * bubble from the "bubble" argument, both as JSON through Gson, and onCreateView fills the form
 * from that bubble. Typed keywords are appended to a list that the recycler adapter also holds, so
 * each add only needs a notify. On submit, onClick builds a request from the form plus fields
 * copied from the stored bubble, serializes it and posts it through updateBubble, whose
 * subscription onStop cancels.
 */
package com.ralvabex.mybubblz.fragment.bubbles.manage;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.registration.AddInterestAndWidgetAdapter;
import com.ralvabex.mybubblz.fragment.bubbles.BubbleFragment;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.bubble.UpdateBubbleRequest;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Const;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BubbleManageInfoFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = BubbleManageInfoFragment.class.getSimpleName();
    private RestInterface client;
    private Subscription updateBubbleSubscription;
    /**
     * Captured in onCreate; used later for Snackbar strings and, inside the response callback, to
     * reach the activity's fragment manager and press back.
     */
    private Context context;
    private User user;
    /**
     * Parsed from the "bubble" argument and null when there are no arguments; replaced by the
     * server's copy after a successful update.
     */
    private Bubbles bubble;

    // Main Layout
    private RelativeLayout mainUpdateBubbleLayout;

    // Basic Info
    private EditText updateBubbleName;
    private EditText updateBubbleKeywords;
    private EditText updateBubbleDescription;
    private Button updateBubbleAddKeywords;
    private Button updateBubble;
    private CheckBox makePrivateBubble;
    private CircleImageView avatarUpdateBubble;
    private RecyclerView createBubbleKeywordRecycler;
    private AddInterestAndWidgetAdapter keywordsAdapter;
    /**
     * The same list object is handed to the adapter in onCreateView. It is pre-filled from the
     * bubble's interests, grows with each add, and is sent as the request's interest list.
     */
    private ArrayList<String> keywords = new ArrayList<>();
    private RelativeLayout addKeywordsRelative;

    private TextView warningBubble;

    private static final int MENU_BUBBLE_FROM_GALLERY = 3;
    private static final int MENU_BUBBLE_FROM_CAMERA = 4;
    private ProgressBar progressBarLoadAvatar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        String jsonString = sharedPreferences.getString("user", null);
        // The token and client id on this object are read only when an update is sent.
        user = gson.fromJson(jsonString, User.class);

        if (getArguments() != null) {
            Gson bubbleGson = new Gson();
            bubble = bubbleGson.fromJson(getArguments().getString("bubble"), Bubbles.class);

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_bubble_info, container, false);

        mainUpdateBubbleLayout = (RelativeLayout) view.findViewById(R.id.mainUpdateBubbleLayout);
        progressBarLoadAvatar = (ProgressBar) view.findViewById(R.id.progressBarLoadAvatar);
        avatarUpdateBubble = (CircleImageView) view.findViewById(R.id.avatarUpdateBubbleImage);
        updateBubbleName = (EditText) view.findViewById(R.id.updateBubbleName);
        updateBubbleDescription = (EditText) view.findViewById(R.id.updateBubbleDescription);
        addKeywordsRelative = (RelativeLayout) view.findViewById(R.id.relativeKeywordLayout);

        updateBubbleKeywords = (EditText) view.findViewById(R.id.enterKeywords);
        updateBubbleAddKeywords = (Button) view.findViewById(R.id.updateBubbleAddKeywords);
        updateBubble = (Button) view.findViewById(R.id.updateBubble);
        makePrivateBubble = (CheckBox) view.findViewById(R.id.makePrivateBubble);
        warningBubble = (TextView) view.findViewById(R.id.warning);


        avatarUpdateBubble.setOnClickListener(this);
        updateBubble.setOnClickListener(this);
        updateBubbleAddKeywords.setOnClickListener(this);
        createBubbleKeywordRecycler = (RecyclerView) view.findViewById(R.id.addKeywordsRecycleView);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        keywordsAdapter = new AddInterestAndWidgetAdapter(keywords);
        createBubbleKeywordRecycler.setHasFixedSize(false);
        createBubbleKeywordRecycler.setNestedScrollingEnabled(true);
        createBubbleKeywordRecycler.setLayoutManager(linearLayoutManager);
        createBubbleKeywordRecycler.setAdapter(keywordsAdapter);

        if (bubble != null) {

            // Only bubbles of kind "common" show the private checkbox and its warning; other kinds
            // keep their existing kind on submit.
            if(!(bubble.getKind().equals("common")))
            {
                makePrivateBubble.setVisibility(View.GONE);
                warningBubble.setVisibility(View.GONE);
            }
            if (bubble.getName() != null) {
                updateBubbleName.setText(bubble.getName());
            }
            if (bubble.getDescription() != null) {
                updateBubbleDescription.setText(bubble.getDescription());
            }

            // Each interest edge contributes its response name as one keyword row, and the adapter
            // is notified once after the loop.
            if (bubble.getInterests().getEdges().size() > 0) {
                for (int j = 0; j < bubble.getInterests().getEdges().size(); j++) {
                    keywords.add(bubble.getInterests().getEdges().get(j).getResponse().getName());
                }
                keywordsAdapter.notifyDataSetChanged();
            }

            // The empty-string prefix makes the load argument a String even when the URL is null.
            // A failed load falls back to the default avatar, and a successful one needs no extra
            // work.
            Picasso.with(context)
                    .load("" + bubble.getAvatarUrl())
                    .into(avatarUpdateBubble, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            avatarUpdateBubble.setImageResource(R.drawable.default_avatar);

                        }
                    });

            if (bubble.getKind().equals(getActivity().getString(R.string.bubble_kind_private))) {

            }
        }


        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen pauses, so it does not stay open over the
        // next screen.
        Const.hideKeyboard(getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.updateBubble:
                String name = updateBubbleName.getText().toString();
                String description = updateBubbleDescription.getText().toString();

                // Both fields must be non-empty; whitespace-only text still passes. If either is
                // empty, only a Snackbar is shown and no request is made.
                if (!(name.isEmpty()) && !(description.isEmpty())) {
                    UpdateBubbleRequest updateBubbleRequest = new UpdateBubbleRequest();
                    // Id, avatar and cover image are copied unchanged from the stored bubble; only
                    // name, description, interests and type come from the form.
                    updateBubbleRequest.setId(bubble.getId());
                    updateBubbleRequest.setAvatarUrl(bubble.getAvatarUrl());
                    updateBubbleRequest.setCoverImageUrl(bubble.getCoverImage());
                    updateBubbleRequest.setDescription(description);
                    // Ensures the interest list sent is never empty. The added empty entry stays
                    // in the list shared with the adapter.
                    if (keywords.size() == 0) {
                        keywords.add("");
                    }
                    // Examples: a common bubble with the box checked is sent as "private", and
                    // unchecked it stays "common". A non-common bubble has the box hidden, so it
                    // is unchecked and its current kind is sent unchanged.
                    if (makePrivateBubble.isChecked()) {
                        updateBubbleRequest.setType("private");
                    } else if (!(bubble.getKind().equals("common"))) {
                        updateBubbleRequest.setType(bubble.getKind());
                    } else {
                        updateBubbleRequest.setType("common");
                    }
                    updateBubbleRequest.setInterest(keywords);
                    updateBubbleRequest.setName(name);
                    // A fixed zip code value goes with every update.
                    updateBubbleRequest.setZipCode("00000");
                    updateBubble(user.getAccessToken(), user.getClientId(), new Gson().toJson(updateBubbleRequest));
                } else {
                    Snackbar.make(mainUpdateBubbleLayout, context.getString(R.string.update_fill_data_error), Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.updateBubbleAddKeywords:

                String interest = updateBubbleKeywords.getText().toString();
                // Empty input is ignored. Otherwise the field is cleared and the text is appended.
                // Duplicates are allowed.
                if (!(interest.isEmpty())) {
                    updateBubbleKeywords.setText("");
                    keywords.add(interest);
                    keywordsAdapter.notifyDataSetChanged();
                }
                break;
        }
    }


    private void updateBubble(String accessToken, String clientId, String request) {
        // The serialized request is inserted into the string resource's format, and the result is
        // sent as the JSON body text.
        String getString = String.format(getString(R.string.updateBubble), request);
        System.out.println(getString);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), getString);
        // The network call runs on the IO scheduler and the callbacks run on the main thread
        // because they touch views. The subscription is kept so onStop can cancel it.
        updateBubbleSubscription = client.updateBubble(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(generalObjectResponse -> {
                                   System.out.println(generalObjectResponse.message() + "\n" + generalObjectResponse.raw() + "\n" + generalObjectResponse.headers() + "\n");
                                   System.out.println(new Gson().toJson(generalObjectResponse.body()));
                                   // Success needs an HTTP success code, a body, and a null errors
                                   // list.
                                   if (generalObjectResponse.isSuccessful() && generalObjectResponse.body() != null && generalObjectResponse.body().getErrors() == null) {
                                       Bubbles bubbles = generalObjectResponse.body().getData().getUpdate().getBubbles();

                                       ((BubbleActivity )getActivity()).setBubble(bubbles);
                                       // The new bubble is pushed to the activity and to this
                                       // field before the screen closes.
                                       bubble = bubbles;
                                       FragmentManager fm = ((Activity) context).getFragmentManager();
                                       // The detail fragment tagged "BubbleDetailID" is refreshed
                                       // if it is attached. The back press that follows closes
                                       // this edit screen.
                                       BubbleFragment bubbleFragment = (BubbleFragment) fm.findFragmentByTag("BubbleDetailID");
                                       if (!(bubbleFragment == null)) {
                                           bubbleFragment.updateAllBubble();
                                       }

                                       ((Activity) context).onBackPressed();
                                   } else if (generalObjectResponse.body() != null && generalObjectResponse.body().getErrors() != null && generalObjectResponse.body().getErrors().size() > 0) {
                                       // Only the first server error message is shown. An HTTP
                                       // failure with no body shows nothing.
                                       Snackbar.make(mainUpdateBubbleLayout, generalObjectResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                                   }
                           }, error -> {
                                   // Only connection and timeout failures are reported to the
                                   // user; any other error is only printed.
                                   if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                                       Snackbar.make(mainUpdateBubbleLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                                   }
                                   error.printStackTrace();
                           }
                );
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unsubscribe from the updateBubbleSubscription response
        if (updateBubbleSubscription != null && !updateBubbleSubscription.isUnsubscribed()) {
            // Cancels a pending update so its callbacks cannot run against the views of a stopped
            // fragment.
            updateBubbleSubscription.unsubscribe();
        }
    }
}
