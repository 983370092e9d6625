/*
 * Lists contacts, each row showing a circular avatar loaded by Picasso and the contact's name. The
 * constructor reads a JSON-serialized User from default SharedPreferences and creates a REST
 * client. readMessage uses that client to post a formatted JSON body to readWheelChatMessage on an
 * IO thread. It handles the reply on the main thread and shows server or network errors in a
 * Snackbar anchored to the given layout.
 */
package com.ralvabex.mybubblz.adapters.recycler.invite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.models.Contacts;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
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

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactsViewHolder>  {
    private static final String TAG = ContactsAdapter.class.getSimpleName();

    /**
     * The constructor replaces this empty list with the caller's list by reference, so the
     * caller's later changes to that list show up here.
     */
    private ArrayList<Contacts> contacts = new ArrayList<>();
    private Context context;
    private RestInterface client;
    /**
     * This is the anchor view that every Snackbar in readMessage is attached to.
     */
    private RelativeLayout mainRelative;
    /**
     * Each readMessage call overwrites this with its new subscription.
     */
    private Subscription readWheelChat;
    private User user;

    public ContactsAdapter(Context context, ArrayList<Contacts> contacts, RelativeLayout mainRelative) {
        this.contacts = contacts;
        this.context = context;
        this.mainRelative = mainRelative;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // If no "user" key is stored, getString returns null and Gson then yields a null user.
        this.user = new Gson().fromJson(pref.getString("user", null), User.class);

        this.client = new RestClient().getApiService();
    }

    @Override
    public ContactsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        return new ContactsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactsViewHolder holder, int position) {

        // When the image fails to load, default_avatar is shown in its place.
        Picasso.with(context)
                .load(contacts.get(position).getContactImage())
                .error(R.drawable.default_avatar)
                .into(holder.contactAvatar);

        holder.contactsName.setText(contacts.get(position).getContactName());
    }

    @Override
    public int getItemCount() {
        return contacts == null ? 0 : contacts.size();
    }

    class ContactsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView contactsName;
        final CircleImageView contactAvatar;

        ContactsViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            this.contactAvatar = (CircleImageView) itemView.findViewById(R.id.contactsAvatar);
            this.contactsName = (TextView) itemView.findViewById(R.id.contactName);
        }

        @Override
        public void onClick(View v) {

        }
    }

    private void readMessage(int messageId, String accessToken, String clientId) {
        // The string resource is a format string, and its placeholder receives messageId to build
        // the JSON request body.
        String body = String.format(context.getString(R.string.readWheelChatMessage), messageId);

        Log.d(TAG, body);
        RequestBody reqBody = RequestBody.create(MediaType.parse("application/json"), body);
        // The request runs on an IO thread and results come back on the main thread, which the
        // Snackbar calls require.
        this.readWheelChat = this.client.readWheelChatMessage(accessToken, clientId, reqBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));

                    // Both branches apply the same test. A Snackbar with the first error's message
                    // appears only when the body is non-null and carries a non-empty error list. A
                    // null body or an empty list shows nothing.
                    if (!response.isSuccessful()) {
                        if (response.body() == null || response.body().getErrors() != null) {
                            if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainRelative, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (response.body() == null || response.body().getErrors() != null) {
                            if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                                System.out.println(response.body().getErrors().get(0).getMessage());
                                Snackbar.make(mainRelative, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                }, error -> {
                    error.printStackTrace();

                    // Only connection failures and timeouts show the error_send_message Snackbar.
                    // Any other error only prints its stack trace.
                    if (error instanceof ConnectException || error instanceof SocketTimeoutException) {
                        Snackbar.make(mainRelative, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }
}
