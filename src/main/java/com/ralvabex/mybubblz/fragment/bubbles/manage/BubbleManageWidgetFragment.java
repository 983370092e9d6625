/*
 * Shows the widgets enabled on one bubble as a three-column grid and lets the user add or disable
 * them. onCreate restores the signed-in user from shared preferences and the bubble from the
 * fragment arguments, both as JSON. onCreateView then builds two parallel lists, drawable ids and
 * display names, with one entry per widget whose id is positive, and passes them to
 * ManageWidgetAdapter. The add button opens BubbleManageAddWidgetDialog with this fragment as its
 * target. When the dialog reports success through onActivityResult, the bubble is fetched again
 * from the server. The public setWidget appends a tile, and setDisableWidget zeroes a widget id
 * and pushes the bubble to the fragment tagged "BubbleDetailID".
 */
package com.ralvabex.mybubblz.fragment.bubbles.manage;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.bubbles.ManageWidgetAdapter;
import com.ralvabex.mybubblz.fragment.bubbles.BubbleFragment;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.UnauthorizedError;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BubbleManageWidgetFragment extends Fragment {


    private static final String TAG = BubbleManageWidgetFragment.class.getSimpleName();
    private Context context;
    private ProgressBar progressBarGetWidget;
    private RelativeLayout mainRelativeLayout;
    private RestInterface client;
    /**
     * Kept as fields so onDestroyView can cancel a request still in flight.
     */
    private Subscription bubbleInfoSubscription, widgetSubscription;
    private User user;
    private Bubbles bubble;
    private Button addWidgetButton;
    private RecyclerView widgetRecyclerView;
    private ManageWidgetAdapter manageWidgetAdapter;
    /**
     * Request code given to the dialog through setTargetFragment; onActivityResult only reacts
     * when this code comes back.
     */
    public static final int START_ADD_WIDGET_DIALOG = 100;
    /**
     * resource and name are parallel: index i of each describes the same tile, so they are always
     * appended in pairs. For example, with blog and files enabled they hold [widget_blog,
     * widget_filles] and [blog name, files name].
     */
    private ArrayList<Integer> resource = new ArrayList<>();
    private ArrayList<String> name = new ArrayList<>();
    /**
     * Last widget name passed to setWidget, compared against the localized widget names.
     */
    private String addedWidget = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity, later cast to Activity to reach its FragmentManager.
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // If no "user" entry is stored, Gson returns null for the null string.
        user = new Gson().fromJson(sharedPreferences.getString("user", null), User.class);
        // bubble is only set when arguments exist, and onCreateView reads it directly, so the
        // fragment must be created with a "bubble" argument.
        if (getArguments() != null) {
            bubble = new Gson().fromJson(getArguments().getString("bubble"), Bubbles.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_widget, container, false);
        Log.d(TAG, "onCreateView");
        mainRelativeLayout = (RelativeLayout) view.findViewById(R.id.mainRelativeLayout);
        progressBarGetWidget = (ProgressBar) view.findViewById(R.id.progressBarGetWidget);
        widgetRecyclerView = (RecyclerView) view.findViewById(R.id.widgetRecyclerView);
        addWidgetButton = (Button) view.findViewById(R.id.addWidgetButton);
        addWidgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                BubbleManageAddWidgetDialog bubbleManageAddWidgetDialog = new BubbleManageAddWidgetDialog();
                // The dialog receives its own serialized copy of the bubble, not this instance.
                bundle.putString("bubble", new Gson().toJson(bubble));
                bubbleManageAddWidgetDialog.setArguments(bundle);
                // Targeting this fragment lets the dialog deliver its result to onActivityResult
                // below with START_ADD_WIDGET_DIALOG.
                bubbleManageAddWidgetDialog.setTargetFragment(BubbleManageWidgetFragment.this, START_ADD_WIDGET_DIALOG);
                bubbleManageAddWidgetDialog.setCancelable(true);
                bubbleManageAddWidgetDialog.show(((Activity) context).getFragmentManager(), "");
            }
        });

        // The lists live on the fragment and outlast its view, so they are cleared before
        // rebuilding; otherwise a recreated view would show every tile twice.
        resource.clear();
        name.clear();
        // An id above zero means the widget is enabled, and zero hides it. The order of these
        // checks fixes the grid order: blog, chat, gallery, events, files.
        if (bubble.getBlogWidgetId() > 0) {
            resource.add(R.drawable.widget_blog);
            name.add(context.getString(R.string.bubble_widget_name_blog));
        }
        if (bubble.getChatWidgetId() > 0) {
            resource.add(R.drawable.widget_chat);
            name.add(context.getString(R.string.bubble_widget_name_chat));
        }
        if (bubble.getGalleryWidgetId() > 0) {
            resource.add(R.drawable.widget_gallery);
            name.add(context.getString(R.string.bubble_widget_name_gallery));
        }
        if (bubble.getEventsWidgetId() > 0) {
            resource.add(R.drawable.widget_events);
            name.add(context.getString(R.string.bubble_widget_name_events));
        }
        if (bubble.getFilesWidgetId() > 0) {
            resource.add(R.drawable.widget_filles);
            name.add(context.getString(R.string.bubble_widget_name_files));
        }

        setWidgetRecycler(widgetRecyclerView);
        // The grid is built from the bubble already in memory with no network call, so the
        // progress bar is hidden at once.
        progressBarGetWidget.setVisibility(View.GONE);
        return view;
    }

    private void setWidgetRecycler(RecyclerView recycler) {
        // Three columns: five enabled widgets give one row of three and one of two.
        GridLayoutManager manager = new GridLayoutManager(context, 3);
        recycler.setHasFixedSize(false);
        recycler.setLayoutManager(manager);
        // The adapter receives the same list objects, so later appends in setWidget appear after
        // notifyDataSetChanged without creating a new adapter.
        manageWidgetAdapter = new ManageWidgetAdapter(context, BubbleManageWidgetFragment.this, bubble, resource, name, recycler, mainRelativeLayout);
        recycler.setAdapter(manageWidgetAdapter);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The request callbacks touch progressBarGetWidget and mainRelativeLayout, so they are
        // cancelled here before they can reach views that no longer exist.
        if (widgetSubscription != null && !widgetSubscription.isUnsubscribed()) {
            widgetSubscription.unsubscribe();
            widgetSubscription = null;
        }
        if (bubbleInfoSubscription != null && !bubbleInfoSubscription.isUnsubscribed()) {
            bubbleInfoSubscription.unsubscribe();
            bubbleInfoSubscription = null;
        }
    }

    /**
     * Matching is exact and case-sensitive against the localized names. An unknown name adds
     * nothing but still notifies the adapter. The bubble's ids are not changed here, and
     * manageWidgetAdapter must already exist, which means onCreateView must have run.
     */
    public void setWidget(String widget) {
        addedWidget = widget;
        if (addedWidget.equals(context.getString(R.string.bubble_widget_name_blog))) {
            resource.add(R.drawable.widget_blog);
            name.add(context.getString(R.string.bubble_widget_name_blog));
        }
        if (addedWidget.equals(context.getString(R.string.bubble_widget_name_chat))) {
            resource.add(R.drawable.widget_chat);
            name.add(context.getString(R.string.bubble_widget_name_chat));
        }
        if (addedWidget.equals(context.getString(R.string.bubble_widget_name_gallery))) {
            resource.add(R.drawable.widget_gallery);
            name.add(context.getString(R.string.bubble_widget_name_gallery));
        }
        if (addedWidget.equals(context.getString(R.string.bubble_widget_name_events))) {
            resource.add(R.drawable.widget_events);
            name.add(context.getString(R.string.bubble_widget_name_events));
        }
        if (addedWidget.equals(context.getString(R.string.bubble_widget_name_files))) {
            resource.add(R.drawable.widget_filles);
            name.add(context.getString(R.string.bubble_widget_name_files));
        }
        manageWidgetAdapter.notifyDataSetChanged();
    }

    /**
     * Unlike setWidget, matching here ignores case, and only the bubble's id is zeroed; the
     * resource and name lists are left as they are.
     */
    public void setDisableWidget(String widget) {
        if (widget.equalsIgnoreCase(context.getString(R.string.bubble_widget_name_blog))) {
            bubble.setBlogWidgetId(0);
        }

        if (widget.equalsIgnoreCase(context.getString(R.string.bubble_widget_name_chat))) {
            bubble.setChatWidgetId(0);
        }

        if (widget.equalsIgnoreCase(context.getString(R.string.bubble_widget_name_gallery))) {
            bubble.setGalleryWidgetId(0);
        }

        if (widget.equalsIgnoreCase(context.getString(R.string.bubble_widget_name_events))) {
            bubble.setEventsWidgetId(0);
        }

        if (widget.equalsIgnoreCase(context.getString(R.string.bubble_widget_name_files))) {
            bubble.setFilesWidgetId(0);
        }

        // If no fragment has the tag "BubbleDetailID", only this fragment's copy of the bubble
        // changes.
        BubbleFragment bubbleFragment = (BubbleFragment) ((Activity) context).getFragmentManager().findFragmentByTag("BubbleDetailID");
        if (bubbleFragment != null) {
            bubbleFragment.setBubbles(bubble);
        }
    }

    private void getBubbleInfo(String accessToken, String uid, String permalink) {
        // The string resource is a format template with the permalink inserted. The result is
        // posted as a JSON body.
        String query = String.format(getString(R.string.getBubbles), permalink);
        System.out.println(query);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
        // The call runs on the IO scheduler and its results arrive on the main thread, so both
        // callbacks may update views directly.
        bubbleInfoSubscription = client.bubble(accessToken, uid, body)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    progressBarGetWidget.setVisibility(View.GONE);
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    // A 401 sends the user back to login, but the checks below still run on the
                    // same response.
                    if (response.code() == 401) {
                        new UnauthorizedError(getActivity()).returnTOLogin();
                    }
                    // Success needs an HTTP success code, a body and a null error list. The
                    // fetched bubble replaces the field and is passed to BubbleActivity only while
                    // the fragment is attached. The grid lists are not rebuilt from it here.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        bubble = response.body().getData().getBubble();
                        if (getActivity() != null)
                            ((BubbleActivity) getActivity()).setBubble(bubble);


                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        // Only the first error message is shown.
                        Snackbar.make(mainRelativeLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, e -> {
                    // Only connection and timeout failures show a message; other errors are only
                    // printed. The progress bar is hidden in every failure case.
                    if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                        Snackbar.make(mainRelativeLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                    e.printStackTrace();
                    progressBarGetWidget.setVisibility(View.GONE);
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_ADD_WIDGET_DIALOG) {
            // A non-null Intent is read here; getBooleanExtra returns false when "addWidget" is
            // absent, so nothing is fetched.
            boolean result = data.getBooleanExtra("addWidget", false);
            if (result) {
                // Stays visible until either callback in getBubbleInfo hides it.
                progressBarGetWidget.setVisibility(View.VISIBLE);
                getBubbleInfo(user.getAccessToken(), user.getClientId(), bubble.getPermalink());
            }

        }
    }
}
