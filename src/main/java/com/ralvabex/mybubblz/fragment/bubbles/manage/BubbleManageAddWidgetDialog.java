/*
 * Shows a dialog that lists the widget kinds a bubble does not have yet and adds the selected one
 * through a REST call. The bubble comes from the "bubble" argument as JSON and the user from JSON
 * in default shared preferences, both parsed in onCreateDialog, which the dialog framework runs
 * before onCreateView reads them. setCheckWidget stores a label and list index from outside, and
 * the add button does nothing until a non-empty label is set. On success the entry is removed, the
 * widget fragment is told, and the target fragment gets addWidget true; cancelling sends false.
 */
package com.ralvabex.mybubblz.fragment.bubbles.manage;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.bubbles.ManageAddWidgetAdapter;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BubbleManageAddWidgetDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = BubbleManageAddWidgetDialog.class.getSimpleName();
    private ManageAddWidgetAdapter manageWidgetAdapter;
    private RecyclerView widgetRecyclerView;

    /**
     * resource and name are parallel lists, so index i in both describes the same widget and every
     * add or remove must touch both at the same index.
     */
    private ArrayList<Integer> resource = new ArrayList<>();
    private ArrayList<String> name = new ArrayList<>();
    private Button addWidgetButton;
    private RelativeLayout mainRelativeLayout;

    private Context context;
    private RestInterface client;
    private User user;
    private Bubbles bubble;

    /**
     * Kept so onStop can cancel an add request that is still running.
     */
    private Subscription widgetSubscription;
    /**
     * Set only by setCheckWidget; onClick treats null or empty as nothing selected, and position
     * indexes into name and resource.
     */
    private String checkWidget;
    private int position;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        context = getActivity();
        client = new RestClient().getApiService();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        user = new Gson().fromJson(preferences.getString("user", null), User.class);
        // Without arguments bubble is left unset here.
        if (getArguments() != null)
            bubble = new Gson().fromJson(getArguments().getString("bubble"), Bubbles.class);

        try {
            // requestFeature must run before the dialog's content is added, which is why it is
            // done here and not in onStart; a missing window is caught and only logged.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing happens once the window exists; the current attributes are copied so only width
        // (match parent) and height (wrap content) change.
        Window window = getDialog().getWindow();
        if (window != null) {
            FrameLayout frameLayout = (FrameLayout) window.findViewById(android.R.id.content);
            frameLayout.setMinimumWidth(0xcd9aad);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_add_widget, container, false);
        setCancelable(true);
        mainRelativeLayout = (RelativeLayout) view.findViewById(R.id.mainRelativeLayout);
        widgetRecyclerView = (RecyclerView) view.findViewById(R.id.widgetRecyclerView);
        addWidgetButton = (Button) view.findViewById(R.id.addWidgetButton);
        addWidgetButton.setOnClickListener(this);
        // A widget kind is offered only when its id on the bubble is zero or less. For example,
        // gallery id 7 and the other ids 0 give three entries, blog, events and files, at indices
        // 0 to 2.
        if (bubble.getBlogWidgetId() <= 0) {
            resource.add(R.drawable.widget_blog);
            name.add(context.getString(R.string.bubble_widget_name_blog));
        }
        if (bubble.getGalleryWidgetId() <= 0) {
            resource.add(R.drawable.widget_gallery);
            name.add(context.getString(R.string.bubble_widget_name_gallery));
        }
        if (bubble.getEventsWidgetId() <= 0) {
            resource.add(R.drawable.widget_events);
            name.add(context.getString(R.string.bubble_widget_name_events));
        }
        if (bubble.getFilesWidgetId() <= 0) {
            resource.add(R.drawable.widget_filles);
            name.add(context.getString(R.string.bubble_widget_name_files));
        }
        setWidgetRecycler(widgetRecyclerView);
        return view;
    }

    private void setWidgetRecycler(RecyclerView recyclerView) {
        // The grid has three columns.
        GridLayoutManager manager = new GridLayoutManager(context, 3);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(manager);
        manageWidgetAdapter = new ManageAddWidgetAdapter(this, resource, name);
        recyclerView.setAdapter(manageWidgetAdapter);
    }

    /**
     * Result code 100 is sent on both paths; only the boolean extra tells the target whether a
     * widget was added. The target's onActivityResult is called directly before the dialog closes.
     */
    private void returnToFragment(boolean addWidget) {
        Intent intent = new Intent();
        intent.putExtra("addWidget", addWidget);
        getTargetFragment().onActivityResult(getTargetRequestCode(), 100, intent);
        dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addWidgetButton:
                // Without a selection the click is ignored.
                if (checkWidget != null && !checkWidget.isEmpty())
                    addWidget(position, bubble.getId(), user.getAccessToken(), user.getClientId());
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Because setCancelable(true) is set, a back press or outside touch lands here and reports
        // no widget added.
        returnToFragment(false);
    }

    public void setCheckWidget(String chekWidget, int position) {
        this.checkWidget = chekWidget;
        this.position = position;
    }

    private void addWidget(final int position, int bubble, String accessToken, String clientId) {
        // The body is the addWidget string resource formatted with the bubble id and the display
        // name at position, so that label is what the server receives; with the list above,
        // position 1 sends the events label.
        String query = String.format(context.getString(R.string.addWidget), bubble, name.get(position));
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), query);
        widgetSubscription = client.addWidget(accessToken, clientId, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(addWidgetResponse -> {
                    System.out.println(addWidgetResponse.message() + "\n" + addWidgetResponse.raw() + "\n"
                            + addWidgetResponse.headers() + "\n");
                    Log.d("TAG", new Gson().toJson(addWidgetResponse.body()));
                    // Success needs an HTTP success, a body and no errors list; the status flag
                    // then decides between removing the entry and showing a message.
                    if (addWidgetResponse.isSuccessful() && addWidgetResponse.body() != null
                            && addWidgetResponse.body().getErrors() == null) {
                        if (addWidgetResponse.body().getData().getAddWidget().getStatus() == true) {
                            // Both lists lose the same index so they stay aligned; the adapter is
                            // then told of the removal and rebinds the rows that shifted from
                            // position onward.
                            resource.remove(position);
                            name.remove(position);
                            manageWidgetAdapter.notifyItemRemoved(position);
                            manageWidgetAdapter.notifyItemRangeChanged(position, resource.size());
                            // The widget fragment is looked up by the tag "BubbleManageWidgetID"
                            // and, if found, given the chosen label.
                            BubbleManageWidgetFragment manageWidgetFragment = (BubbleManageWidgetFragment)
                                    getActivity().getFragmentManager().findFragmentByTag("BubbleManageWidgetID");
                            if (manageWidgetFragment != null)
                                manageWidgetFragment.setWidget(checkWidget);

                            returnToFragment(true);
                        } else
                            Snackbar.make(mainRelativeLayout, context.getString(R.string.bubble_error_delete_bubble),
                                    Snackbar.LENGTH_LONG).show();
                    } else if ((addWidgetResponse.body() != null && addWidgetResponse.body().getErrors() != null)
                            && (addWidgetResponse.body().getErrors().size() > 0)) {
                        // Only the first error message is shown; a failed response without a body
                        // shows nothing.
                        System.out.println(addWidgetResponse.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainRelativeLayout, addWidgetResponse.body().getErrors().get(0).getMessage(),
                                Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    // Only connection and timeout failures show a message; other errors are just
                    // printed.
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException)
                        Snackbar.make(mainRelativeLayout, context.getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unsubscribing drops the callbacks, so a late response can no longer touch this dialog's
        // views after it stops.
        if (widgetSubscription != null && !widgetSubscription.isUnsubscribed()) {
            widgetSubscription.unsubscribe();
        }
    }
}
