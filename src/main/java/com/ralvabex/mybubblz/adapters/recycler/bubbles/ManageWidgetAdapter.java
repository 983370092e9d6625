/*
 * Shows a bubble's widgets as rows of icon and name, each with a delete icon that opens a
 * confirmation dialog and then asks the server to disable that widget. The resource and name lists
 * are parallel by index and are the caller's own lists, which this adapter shrinks in place
 * together once the server confirms. After that it tells the fragment which name was disabled and
 * notifies the RecyclerView. The user read once from default shared preferences supplies the token
 * and client id for each request, and failures are reported through a Snackbar on the given
 * layout.
 */
package com.ralvabex.mybubblz.adapters.recycler.bubbles;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.bubbles.manage.BubbleManageWidgetFragment;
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

public class ManageWidgetAdapter extends RecyclerView.Adapter<ManageWidgetAdapter.CategoryViewHolder> {
    private static final String TAG = ManageWidgetAdapter.class.getSimpleName();
    private Context context;
    private BubbleManageWidgetFragment fragment;
    /**
     * Icon resource ids; entry i belongs with name i, and the row count is taken from this list.
     */
    private ArrayList<Integer> resource = new ArrayList<>();
    private ArrayList<String> name = new ArrayList<>();
    private RecyclerView recyclerView;
    private RelativeLayout mainRelative;
    private RestInterface client;
    /**
     * Kept in a field so the error handler can unsubscribe and clear it.
     */
    private Subscription disableWidgetSubscription;
    /**
     * Holds the most recently shown confirmation dialog so the success handler can dismiss it
     * after the request returns.
     */
    private AlertDialog dialog;
    private Bubbles bubble;
    private User user;

    public ManageWidgetAdapter(Context context, BubbleManageWidgetFragment fragment, Bubbles bubble, ArrayList<Integer> resource, ArrayList<String> name, RecyclerView recyclerView, RelativeLayout mainRelative) {
        this.context = context;
        this.resource = resource;
        this.name = name;
        this.mainRelative = mainRelative;
        this.recyclerView = recyclerView;
        this.bubble = bubble;
        this.fragment = fragment;
        this.client = new RestClient().getApiService();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Parsed once here from the JSON stored under "user", so later changes to that preference
        // are not seen by this adapter.
        user = new Gson().fromJson(preferences.getString("user", null), User.class);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_widget_icon, parent, false);

        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, final int position) {

        holder.widgetIcon.setImageResource(resource.get(position));
        holder.widgetName.setText(name.get(position));
        holder.deleteWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound position, the bubble id and the user's credentials travel through the
                // dialog into the disable request.
                showAlertDialog(position, bubble.getId(), user.getAccessToken(), user.getClientId());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows; the name list is assumed to be at least as long.
        return resource == null ? 0 : resource.size();
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView widgetIcon;
        final ImageView deleteWidget;
        final TextView widgetName;

        CategoryViewHolder(View itemView) {
            super(itemView);
            widgetIcon = (ImageView) itemView.findViewById(R.id.widgetImage);
            deleteWidget = (ImageView) itemView.findViewById(R.id.deleteWidget);
            widgetName = (TextView) itemView.findViewById(R.id.widgetName);
            // Taps on the row itself reach the empty handler below; only the delete icon triggers
            // any action.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }

    }

    private void showAlertDialog(final int adapterPosition, final int id, final String token, final String clientId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.custom_alert_dialog_bubble, null);
        String title = context.getString(R.string.bubble_widget_delete_title);
        // Inserts the widget's name into the localized format string of the confirmation message.
        String message = String.format(context.getString(R.string.bubble_widget_delete_message), name.get(adapterPosition));

        builder.setView(v);
        final TextView alertTitle = (TextView) v.findViewById(R.id.alertBubbleTitle);
        final TextView alertMessage = (TextView) v.findViewById(R.id.alertBubbleMessage);
        final Button cancelDelete = (Button) v.findViewById(R.id.cancelDeleteLeaveBubble);
        final Button deleteWidget = (Button) v.findViewById(R.id.doDeleteLeaveBubble);

        alertTitle.setText(title);
        alertMessage.setText(message);
        deleteWidget.setText(context.getString(R.string.bubble_delete));

        // Created before the listeners are attached so the cancel handler can dismiss it through
        // the field.
        dialog = builder.create();
        cancelDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        deleteWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open while the request runs; it is dismissed only when the
                // server confirms the change.
                disableWidget(adapterPosition, id, token, clientId);
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    private void disableWidget(final int adapterPosition, final int id, String token, String clientId) {

        // The JSON payload comes from a format string resource filled with the bubble id and the
        // widget name.
        String JSON = String.format(context.getString(R.string.disableWidget), id, name.get(adapterPosition));
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), JSON);
        // The request runs on the io scheduler and results arrive on the main thread, so the
        // handlers can update views and the adapter.
        disableWidgetSubscription = client.disableWidget(token, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d("TAG", new Gson().toJson(response.body()));
                    // Success requires an HTTP success code, a body, and no GraphQL-style error
                    // list.
                    if (response.isSuccessful() &&
                            response.body() != null &&
                            response.body().getErrors() == null) {
                        // A false status with no errors shows a generic delete failure message and
                        // keeps the row.
                        if (response.body().getData().getDisableWidget().getStatus()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // The name is read for the fragment before it is removed from the list
                            // below.
                            fragment.setDisableWidget(name.get(adapterPosition));
                            // Both lists are trimmed at the same index so icons and names stay
                            // aligned.
                            resource.remove(adapterPosition);
                            name.remove(adapterPosition);
                            notifyItemRemoved(adapterPosition);
                            // Rebinds the rows after the removed one so their click listeners
                            // capture the new positions; deleting index 1 of four rows makes the
                            // former rows 2 and 3 bind as 1 and 2.
                            notifyItemRangeChanged(adapterPosition, resource.size());
                        } else {
                            Snackbar toast = Snackbar.make(mainRelative, context.getString(R.string.bubble_error_delete_bubble), Snackbar.LENGTH_SHORT);
                            toast.show();

                        }
                    } else if (response.body() != null && response.body().getErrors() != null &&
                            response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar toast = Snackbar.make(mainRelative, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_SHORT);
                        toast.show();
                    }
                }, error -> {
                    error.printStackTrace();
                    // Only connection and timeout failures produce a Snackbar; any other error is
                    // just printed.
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar toast = Snackbar.make(mainRelative, context.getString(R.string.error_send_message), Snackbar.LENGTH_SHORT);
                        toast.show();
                    }
                    // The subscription is cleared only on error; after a successful response the
                    // field keeps it.
                    disableWidgetSubscription.unsubscribe();
                    disableWidgetSubscription = null;
                });

    }
}
