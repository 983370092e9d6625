/*
 * Binds a list of notification edges to a RecyclerView and turns taps on its rows into server
 * requests. Each row is one of three kinds: a null edge shows a loading spinner; an edge whose
 * latest-post group holds more than one poster shows a grouped row with up to five avatars; any
 * other edge shows a single row that may carry confirm and decline buttons. Binding a row marks it
 * read on the spot and reports that to the server. Hide, confirm and decline buttons send
 * requests, and a successful reply removes the row by finding it again in the shared list. Every
 * request's subscription goes into one CompositeSubscription, so clearTask can cancel them all
 * together.
 */
package com.ralvabex.mybubblz.adapters.recycler.notify;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.FriendActivity;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.dashboard.FeedDetailFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Notification;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;
import com.ralvabex.mybubblz.utils.UnauthorizedError;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Adapter for notifications RecyclerView
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = NotificationAdapter.class.getSimpleName();

    /**
     * Row kinds returned by getItemViewType and matched in onCreateViewHolder; the three values
     * only need to differ from one another.
     */
    private final int VIEW_TYPE_ITEM = 6;
    private final int VIEW_TYPE_LOADING = 7;
    private final int VIEW_TYPE_MULTIPLE = 8;
    /**
     * Codes compared with Notification.getCode(): they decide whether the invitation buttons show
     * and which request confirm and decline send. Every other code hides those buttons.
     */
    private final int GET_INVITATION = 1;
    private final int GET_CHANNEL_INVITATION = 15;

    private Context context;
    /**
     * Logged-in user, read once in the constructor; its access token and client id go with every
     * request this adapter sends.
     */
    private User user;
    /**
     * The constructor stores the caller's list reference rather than a copy, so entries removed
     * here vanish from the caller's list too. A null entry is drawn as the loading row.
     */
    private ArrayList<Edge<Notification>> notification = new ArrayList<>();
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Collects the subscription of every request so clearTask can cancel them in one call;
     * clearTask also sets this field to null.
     */
    private CompositeSubscription compositeSubscription;
    private RestInterface client;
    /**
     * Anchor view for every Snackbar error message shown by the request callbacks.
     */
    private RelativeLayout mainLayout;
    /**
     * Paging callback, null until setOnLoadMoreListener is called; while it is null, the scroll
     * listener's load-more signal is dropped.
     */
    private OnLoadMoreListener onLoadMoreListener = null;
    /**
     * Outside progress bar that getActivity hides when its request ends, whether it succeeds or
     * fails.
     */
    private ProgressBar progressBar;

    /**
     * The RecyclerView must already have a LinearLayoutManager, because it is cast here and handed
     * to the endless-scroll listener. The adapter registers that listener on the view itself, so
     * the owner does not add it separately.
     */
    public NotificationAdapter(final Context context, ArrayList<Edge<Notification>> notification,
                               RecyclerView recyclerView, RelativeLayout mainLayout, Fragment fragment,
                               ProgressBar progressBar) {
        this.notification = notification;
        this.context = context;
        linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.mainLayout = mainLayout;
        this.progressBar = progressBar;
        compositeSubscription = new CompositeSubscription();
        // Reads the user stored as JSON under the key "user". A user must be stored before the
        // adapter is built, because binding and every click read its token and client id.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        user = gson.fromJson(sp.getString("user", null), User.class);

        // One API service instance, shared by all request methods below.
        client = new RestClient().getApiService();

        //get phone width and height
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        //Load more listener for that list view
        recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore();
                }
            }
        };
        recyclerView.addOnScrollListener(recyclerViewScrollListener);
    }

    /**
     * The only public route to the scroll listener's resetState, for owners that need the
     * endless-scroll paging state cleared.
     */
    public void setNewNestedListener() {
        if (recyclerViewScrollListener != null) {
            recyclerViewScrollListener.resetState();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
            return new NotificationItemHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item_layout, parent, false);
            return new NotificationAdapter.LoadingViewHolder(v);
        } else if (viewType == VIEW_TYPE_MULTIPLE) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_multiple, parent, false);
            return new NotificationMultipleItemHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Single rows. The unread flag is cleared in memory before the request, so a later rebind
        // of the same row does not report it a second time.
        if (holder instanceof NotificationItemHolder) {
            if (notification.get(position).getResponse().getUnread()) {
                notification.get(position).getResponse().setUnread(false);
                touchNotification(notification.get(position).getResponse().getId(),
                        user.getAccessToken(),
                        user.getClientId());
            }
            final NotificationItemHolder notificationItemHolder = (NotificationItemHolder) holder;
            final Notification notify = notification.get(position).getResponse();
            // initiator may be null. In that case no avatar or online dot is set here, and the
            // text falls through to the branches without a name.
            final User initiator = notify.getInitiator();

            if (initiator != null) {

                // INVISIBLE rather than GONE keeps the dot's space, so the row layout does not
                // shift between online and offline users.
                if (notify.getInitiator().getIsOnline()) {
                    notificationItemHolder.online.setVisibility(View.VISIBLE);
                } else
                    notificationItemHolder.online.setVisibility(View.INVISIBLE);

                // Prefixing an empty string hands Picasso a String even when the URL is null. If
                // loading fails for any reason, the callback puts in the default avatar instead.
                Picasso.with(context).load("" + initiator.getAvatarUrl())
                        .into(notificationItemHolder.notificationAvatar, new Callback() {

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                notificationItemHolder.notificationAvatar.setImageResource
                                        (R.drawable.default_avatar);
                            }
                        });
            }

            // LinkMovementMethod lets the ClickableSpans built below respond to taps; without it
            // the names and text would draw but never react.
            notificationItemHolder.notificationName.setMovementMethod(LinkMovementMethod.getInstance());

            // Shown relative to now at minute granularity, for example "5 minutes ago" for a
            // createdAt five minutes back. An unparsable date converts to epoch 0, so it shows as
            // a date long past.
            notificationItemHolder.notificationDate.setText(DateUtils.getRelativeTimeSpanString(
                    convertTimeToUnix(notify.getCreatedAt()),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));

            // Text is chosen in priority order. Initiator plus bubble gives a clickable name, text
            // and bubble name. An initiator alone gives a clickable name and text. Text alone is
            // shown plain, unless it mentions video. No text at all shows a fixed fallback.
            if (initiator != null && notify.getBubble() != null && notify.getText() != null) {
                notificationItemHolder.notificationName.setText(
                        ifFeedHaveBubble(
                                notify.getBubble(),
                                notify.getText(),
                                initiator,
                                notification.get(position).getResponse()
                        )
                );
            } else if (initiator != null && notify.getText() != null) {
                notificationItemHolder.notificationName.setText(clickableInitiator(
                        initiator, notify.getText(), notification.get(position).getResponse()));
            } else if (notify.getText() != null && !notify.getText().isEmpty()) {
                // Text containing "video" swaps the avatar for a play icon. With a bubble,
                // videoFromBubble turns "uploaded a video" into "uploaded a video in bubble
                // <name>" with the bubble name clickable.
                if (notify.getText().contains("video")) {
                    notificationItemHolder.notificationAvatar.setImageResource(R.drawable.play_black);
                    if (notification.get(position).getResponse().getBubble() != null) {
                        notificationItemHolder.notificationName.setText(videoFromBubble(notification.get(position).getResponse().getBubble(), notify.getText()));
                    } else
                        notificationItemHolder.notificationName.setText(notify.getText());
                } else {
                    notificationItemHolder.notificationName.setText(notify.getText());
                }
            } else {
                notificationItemHolder.notificationName.setText("New notification");
            }


            // Only the two invitation codes can show the buttons. For GET_INVITATION they show
            // while the bubble has no user role, or failing that while there is no friendship
            // status with the initiator. Example: code 1 with a bubble whose role is set and an
            // initiator whose status is set hides them. Channel invitations always show them.
            if (notify.getCode() != GET_INVITATION && notify.getCode() != GET_CHANNEL_INVITATION) {
                notificationItemHolder.invitationLayout.setVisibility(View.GONE);
            } else if (notify.getCode() == GET_INVITATION) {
                if (notify.getBubble() != null && notify.getBubble().getUserRole() == null) {
                    notificationItemHolder.invitationLayout.setVisibility(View.VISIBLE);
                } else if (initiator != null && initiator.getFriendshipStatus() == null) {
                    notificationItemHolder.invitationLayout.setVisibility(View.VISIBLE);
                } else {
                    notificationItemHolder.invitationLayout.setVisibility(View.GONE);
                }
            } else {
                notificationItemHolder.invitationLayout.setVisibility(View.VISIBLE);
            }


            // Each listener captures this bind's position and notification. The request callbacks
            // find the row again by id or by edge, so a stale position does not remove the wrong
            // entry.
            notificationItemHolder.disableNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    destroyNotification(
                            position,
                            notify.getId(),
                            user.getAccessToken(),
                            user.getClientId()
                    );
                }
            });

            notificationItemHolder.declineInvitation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bubble invitations are cancelled using the member token. Friend requests are
                    // declined by initiator id, but only while there is no friendship status.
                    // Declining a channel invitation just deletes the notification.
                    if (notify.getCode() == GET_INVITATION) {
                        if (notify.getBubble() != null) {
                            cancelBubbleInvitation(
                                    position,
                                    notify.getMemberToken(),
                                    user.getAccessToken(),
                                    user.getClientId()
                            );
                        } else if (initiator != null && initiator.getFriendshipStatus() == null) {
                            declineFriendship(
                                    position,
                                    notify.getInitiator().getId(),
                                    notify.getId(),
                                    user.getAccessToken(),
                                    user.getClientId()
                            );
                        }
                    } else if (notify.getCode() == GET_CHANNEL_INVITATION) {
                        destroyNotification(
                                position,
                                notify.getId(),
                                user.getAccessToken(),
                                user.getClientId()
                        );
                    }


                }
            });

            notificationItemHolder.confirmInvitation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting a bubble invitation also passes the bubble's permalink, so the
                    // bubble can be fetched and opened after success. A channel invitation sends
                    // the channel id together with this user's own id.
                    if (notify.getCode() == GET_INVITATION) {
                        if (notify.getBubble() != null) {
                            acceptBubbleInvitation(
                                    position,
                                    notify.getMemberToken(),
                                    user.getAccessToken(),
                                    user.getClientId(),
                                    notify.getBubble().getPermalink()
                            );
                        } else if (notify.getInitiator().getFriendshipStatus() == null) {
                            approveFriendship(
                                    position,
                                    notify.getInitiator().getId(),
                                    notify.getId(),
                                    user.getAccessToken(),
                                    user.getClientId()
                            );
                        }
                    } else if (notify.getCode() == GET_CHANNEL_INVITATION) {
                        approvePrivateChannelInvitation(
                                position,
                                notify.getId(),
                                notify.getChannel().getId(),
                                user.getId(),
                                user.getAccessToken(),
                                user.getClientId()
                        );
                    }
                }
            });

        } else if (holder instanceof NotificationMultipleItemHolder) {
            // Grouped rows get the same read handling as single rows. The first poster in the
            // group serves as the initiator whose name is clickable.
            NotificationMultipleItemHolder multipleItemHolder = (NotificationMultipleItemHolder) holder;
            if (notification.get(position).getResponse().getUnread()) {
                notification.get(position).getResponse().setUnread(false);
                touchNotification(notification.get(position).getResponse().getId(),
                        user.getAccessToken(),
                        user.getClientId());
            }
            // Reads edge 0 without a size check; getItemViewType sends a row here only when the
            // group has more than one edge.
            Notification.LastBubblePostedNotification lastBubblePostedNotification
                    = notification.get(multipleItemHolder.getAdapterPosition()).getResponse().getLatestBubblePostNotification();
            Notification notify = notification.get(position).getResponse();
            User initiator = lastBubblePostedNotification.getEdges().get(0).getResponse();

            multipleItemHolder.notificationName.setMovementMethod(LinkMovementMethod.getInstance());

            multipleItemHolder.notificationDate.setText(DateUtils.getRelativeTimeSpanString(
                    convertTimeToUnix(notification.get(multipleItemHolder.getAdapterPosition()).getResponse().getCreatedAt()),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
            // With four posters this builds "<first name> + 3 others posted in bubble <bubble
            // name>", with the name and the bubble name clickable.
            multipleItemHolder.notificationName.setText(
                    ifFeedHaveBubble(
                            notify.getBubble(),
                            " + " + (lastBubblePostedNotification.getEdges().size() - 1) + " others posted in bubble ",
                            initiator,
                            notification.get(position).getResponse()
                    )
            );

            // Fills one avatar slot per poster, up to five, and hides the unused slots, since a
            // recycled holder may still show avatars from an earlier row. Three posters fill three
            // slots and hide the fourth and fifth. Six or more fall to default and show only the
            // first five.
            switch (lastBubblePostedNotification.getEdges().size()) {
                case 2:
                    multipleItemHolder.notificationAvatarFirst.setVisibility(View.VISIBLE);
                    multipleItemHolder.notificationAvatarSecond.setVisibility(View.VISIBLE);
                    setAvatar(lastBubblePostedNotification.getEdges().get(0).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarFirst);
                    setAvatar(lastBubblePostedNotification.getEdges().get(1).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarSecond);
                    multipleItemHolder.notificationAvatarThird.setVisibility(View.GONE);
                    multipleItemHolder.notificationAvatarFourth.setVisibility(View.GONE);
                    multipleItemHolder.notificationAvatarFifth.setVisibility(View.GONE);
                    break;
                case 3:
                    multipleItemHolder.notificationAvatarFirst.setVisibility(View.VISIBLE);
                    multipleItemHolder.notificationAvatarSecond.setVisibility(View.VISIBLE);
                    multipleItemHolder.notificationAvatarThird.setVisibility(View.VISIBLE);
                    setAvatar(lastBubblePostedNotification.getEdges().get(0).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarFirst);
                    setAvatar(lastBubblePostedNotification.getEdges().get(1).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarSecond);
                    setAvatar(lastBubblePostedNotification.getEdges().get(2).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarThird);
                    multipleItemHolder.notificationAvatarFourth.setVisibility(View.GONE);
                    multipleItemHolder.notificationAvatarFifth.setVisibility(View.GONE);
                    break;
                case 4:
                    multipleItemHolder.notificationAvatarFirst.setVisibility(View.VISIBLE);
                    multipleItemHolder.notificationAvatarSecond.setVisibility(View.VISIBLE);
                    multipleItemHolder.notificationAvatarThird.setVisibility(View.VISIBLE);
                    multipleItemHolder.notificationAvatarFourth.setVisibility(View.VISIBLE);
                    setAvatar(lastBubblePostedNotification.getEdges().get(0).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarFirst);
                    setAvatar(lastBubblePostedNotification.getEdges().get(1).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarSecond);
                    setAvatar(lastBubblePostedNotification.getEdges().get(2).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarThird);
                    setAvatar(lastBubblePostedNotification.getEdges().get(3).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarFourth);
                    multipleItemHolder.notificationAvatarFifth.setVisibility(View.GONE);
                    break;
                case 5:
                    multipleItemHolder.notificationAvatarFirst.setVisibility(View.VISIBLE);
                    multipleItemHolder.notificationAvatarSecond.setVisibility(View.VISIBLE);
                    multipleItemHolder.notificationAvatarThird.setVisibility(View.VISIBLE);
                    multipleItemHolder.notificationAvatarFourth.setVisibility(View.VISIBLE);
                    multipleItemHolder.notificationAvatarFifth.setVisibility(View.VISIBLE);
                    setAvatar(lastBubblePostedNotification.getEdges().get(0).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarFirst);
                    setAvatar(lastBubblePostedNotification.getEdges().get(1).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarSecond);
                    setAvatar(lastBubblePostedNotification.getEdges().get(2).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarThird);
                    setAvatar(lastBubblePostedNotification.getEdges().get(3).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarFourth);
                    setAvatar(lastBubblePostedNotification.getEdges().get(4).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarFifth);
                    break;
                default:
                    multipleItemHolder.notificationAvatarFirst.setVisibility(View.VISIBLE);
                    multipleItemHolder.notificationAvatarSecond.setVisibility(View.VISIBLE);
                    multipleItemHolder.notificationAvatarThird.setVisibility(View.VISIBLE);
                    multipleItemHolder.notificationAvatarFourth.setVisibility(View.VISIBLE);
                    multipleItemHolder.notificationAvatarFifth.setVisibility(View.VISIBLE);
                    setAvatar(lastBubblePostedNotification.getEdges().get(0).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarFirst);
                    setAvatar(lastBubblePostedNotification.getEdges().get(1).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarSecond);
                    setAvatar(lastBubblePostedNotification.getEdges().get(2).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarThird);
                    setAvatar(lastBubblePostedNotification.getEdges().get(3).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarFourth);
                    setAvatar(lastBubblePostedNotification.getEdges().get(4).getResponse().getAvatarUrl(), multipleItemHolder.notificationAvatarFifth);
                    break;
            }

            // Grouped rows offer only hiding; tapping the row itself opens the bubble in
            // NotificationMultipleItemHolder.onClick.
            multipleItemHolder.disableNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    destroyNotification(
                            position,
                            notify.getId(),
                            user.getAccessToken(),
                            user.getClientId()
                    );
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            ((NotificationAdapter.LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (null == notification ? 0 : notification.size());
    }

    @Override
    public int getItemViewType(int position) {
        // A null edge gives the loading row. More than one latest-post edge gives the grouped row.
        // Anything else, including a null edge list or a single edge, gives the single row. A
        // non-null item's latest-post object is read without a null check, so every item must
        // carry one.
        return notification.get(position) == null ? VIEW_TYPE_LOADING
                : notification.get(position).getResponse().getLatestBubblePostNotification().getEdges() != null
                && notification.get(position).getResponse().getLatestBubblePostNotification().getEdges().size() > 1 ?
                VIEW_TYPE_MULTIPLE : VIEW_TYPE_ITEM;
    }

    /**
     * Holder for the loading row. Binding only switches its progress bar to indeterminate.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.onLoadMoreProgressBar);
        }
    }

    /**
     * Holder for grouped rows: a text line, a date, a hide button and five fixed avatar slots. The
     * whole row is registered as its own click target.
     */
    class NotificationMultipleItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView notificationName;
        final TextView notificationDate;
        final ImageView disableNotification;
        final CircleImageView notificationAvatarFirst;
        final CircleImageView notificationAvatarSecond;
        final CircleImageView notificationAvatarThird;
        final CircleImageView notificationAvatarFourth;
        final CircleImageView notificationAvatarFifth;

        NotificationMultipleItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            notificationName = (TextView) itemView.findViewById(R.id.notificationName);
            notificationDate = (TextView) itemView.findViewById(R.id.notificationDate);
            disableNotification = (ImageView) itemView.findViewById(R.id.disableNotification);
            notificationAvatarFirst = (CircleImageView) itemView.findViewById(R.id.notificationAvatarFirst);
            notificationAvatarSecond = (CircleImageView) itemView.findViewById(R.id.notificationAvatarSecond);
            notificationAvatarThird = (CircleImageView) itemView.findViewById(R.id.notificationAvatarThird);
            notificationAvatarFourth = (CircleImageView) itemView.findViewById(R.id.notificationAvatarFourth);
            notificationAvatarFifth = (CircleImageView) itemView.findViewById(R.id.notificationAvatarFifth);
        }

        @Override
        public void onClick(View v) {
            // Opens the bubble of the tapped row when it has one; otherwise the tap does nothing.
            // The position is read at tap time, not at bind time.
            if (notification.get(getAdapterPosition()).getResponse().getBubble() != null)
                startBubbleActivity(notification.get(getAdapterPosition()).getResponse().getBubble());
        }
    }

    /**
     * Loads one avatar into a slot. The empty-string prefix gives Picasso a String even for a null
     * URL, and any load failure shows the default avatar.
     */
    private void setAvatar(String url, final CircleImageView imageView) {
        Picasso.with(context).load("" + url).into(imageView, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                imageView.setImageResource
                        (R.drawable.default_avatar);
            }
        });
    }


    /**
     * Holder for single rows: avatar, online dot, text, date, hide button and the confirm and
     * decline invitation pair inside invitationLayout. The whole row is its own click target.
     */
    class NotificationItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final RelativeLayout fieldNotification;
        final ImageView disableNotification;
        final LinearLayout invitationLayout;
        final ImageView confirmInvitation;
        final ImageView declineInvitation;
        final TextView notificationName;
        final TextView notificationDate;
        final CircleImageView notificationAvatar;
        final ImageView online;

        NotificationItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            fieldNotification = (RelativeLayout) itemView.findViewById(R.id.relativeNotification);
            disableNotification = (ImageView) itemView.findViewById(R.id.disableNotification);
            invitationLayout = (LinearLayout) itemView.findViewById(R.id.invitationLayout);
            confirmInvitation = (ImageView) itemView.findViewById(R.id.confirmInvitation);
            declineInvitation = (ImageView) itemView.findViewById(R.id.declineInvitation);
            notificationName = (TextView) itemView.findViewById(R.id.notificationName);
            notificationDate = (TextView) itemView.findViewById(R.id.notificationDate);
            notificationAvatar = (CircleImageView) itemView.findViewById(R.id.notificationAvatar);
            online = (ImageView) itemView.findViewById(R.id.isUserOnline);
        }

        @Override
        public void onClick(View v) {
            // Acts only when the tap's position still lies inside the list, and only for rows tied
            // to an activity, meaning an id above 0.
            if (getAdapterPosition() <= notification.size() - 1) {
                if (notification.get(getAdapterPosition()).getResponse().getActivityId() > 0) {
                    // The dialog is handed to getActivity, which dismisses it on both success and
                    // failure.
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getString(R.string.progress_dialog_fetch_title));
                    progressDialog.show();
                    getActivity(user.getAccessToken(),
                            user.getClientId(),
                            notification.get(getAdapterPosition()).getResponse().getActivityId(),
                            progressDialog);
                }
            }
        }
    }


    //Start FriendActivity when user click on Initiator`s Name
    private void startFriendActivity(User user) {
        // Passes the user as JSON under "user". The context must be an Activity, since it is cast
        // to call startActivityForResult.
        Intent moveIntent = new Intent(context, FriendActivity.class);
        moveIntent.putExtra("user", new Gson().toJson(user));
        ((Activity) context).startActivityForResult(moveIntent, 10);
    }

    //Start BubbleActivity when user on name bubble
    private void startBubbleActivity(Bubbles bubbles) {
        // Passes the bubble as JSON under "bubble". Like the friend screen, this needs the context
        // to be an Activity.
        Intent moveIntent = new Intent(context, BubbleActivity.class);
        moveIntent.putExtra("bubble", new Gson().toJson(bubbles));
        ((Activity) context).startActivityForResult(moveIntent, 1);
    }

    /**
     * Replaces whatever is in content_frame with the detail fragment and adds the transaction to
     * the back stack, so Back returns to this list. The activity travels as JSON in the arguments
     * under "activity".
     */
    private void startFeedDetail(com.ralvabex.mybubblz.models.Activity activity) {
        Fragment fragment = new FeedDetailFragment();
        Bundle args = new Bundle();
        args.putString("activity", new Gson().toJson(activity));
        fragment.setArguments(args);
        ((Activity) context).getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.content_frame, fragment, "FeedDetailID")
                .commit();
    }

    /**
     * The owner sets this to receive the scroll listener's load-more signal; null turns paging
     * off.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.onLoadMoreListener = loadMoreListener;
    }

    //Make user`s name clickable in feed list view
    private CharSequence clickableInitiator(final User initiator, String text,
                                            final Notification notify) {
        // Returns "<first name> <text>". The name comes from a formatted HTML string resource and
        // opens the friend screen; the text fetches and opens the activity detail. Neither link is
        // underlined.
        SpannableStringBuilder htmlSpannable = new SpannableStringBuilder(Html.fromHtml
                (String.format(context.getString
                                (R.string.notification_clickable_text),
                        initiator.getFirstName())));

        SpannableStringBuilder content_text = new SpannableStringBuilder(text);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startFriendActivity(initiator);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan activitySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (notify.getActivityId() > 0) {
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getString(R.string.progress_dialog_fetch_title));
                    progressDialog.show();
                    getActivity(user.getAccessToken(),
                            user.getClientId(),
                            notify.getActivityId(),
                            progressDialog);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        // If the text span cannot be set, the text is logged and returned without the activity
        // link; the name link is still added below.
        try {
            content_text.setSpan(activitySpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (IndexOutOfBoundsException e) {
            Log.d(TAG, text);
            e.printStackTrace();
        }

        // The name span starts at index 0 and runs for the first name's length within the
        // formatted HTML.
        htmlSpannable.setSpan(clickableSpan, 0,
                initiator.getFirstName().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return TextUtils.concat(htmlSpannable, " ", content_text);
    }

    //make bubble`s name clickable in feed list view if feed have bubble
    private CharSequence videoFromBubble(final Bubbles bubbles, String text) {
        // Returns "<text> in bubble <bubble name>". Only the bubble part is clickable, and it
        // opens BubbleActivity.
        SpannableStringBuilder htmlSpannable = new SpannableStringBuilder(Html.fromHtml
                (String.format(context.getString
                                (R.string.notification_clickable_text),
                        bubbles.getName())));

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startBubbleActivity(bubbles);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        // The span starts at 0 and covers the trimmed bubble name minus two characters; a trimmed
        // name of 8 characters gives a span over the first 6.
        htmlSpannable.setSpan(clickableSpan, 0,
                bubbles.getName().trim().length() - 2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return TextUtils.concat(text, " in bubble ", htmlSpannable);
    }

    /**
     * Joins three pieces separated by single spaces: the initiator's first name (opens the friend
     * screen), the text (opens the activity detail when the id is above 0) and the bubble name
     * (opens the bubble). Grouped rows call this with their " + N others posted in bubble " text.
     */
    private CharSequence ifFeedHaveBubble(final Bubbles bubbles, String text,
                                          final User initiator,
                                          final Notification notify) {
        //make user`s name clickable
        SpannableStringBuilder text_user_name = new SpannableStringBuilder(Html.fromHtml
                (String.format(context.getString
                                (R.string.notification_clickable_text),
                        initiator.getFirstName())));

        ClickableSpan clickableSpan_initiator = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startFriendActivity(initiator);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        //make bubble`s name clickable
        SpannableStringBuilder text_bubble_name = new SpannableStringBuilder(Html.fromHtml
                (String.format(context.getString
                                (R.string.notification_clickable_text),
                        bubbles.getName())));

        ClickableSpan clickableSpan_bubble = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startBubbleActivity(bubbles);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        SpannableStringBuilder content_text = new SpannableStringBuilder(text);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (notify.getActivityId() > 0) {
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage(context.getString(R.string.progress_dialog_fetch_title));
                    progressDialog.show();
                    getActivity(user.getAccessToken(),
                            user.getClientId(),
                            notify.getActivityId(),
                            progressDialog);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        // All three spans share one try block, so if one throws the later ones are skipped; a
        // failure on the bubble span leaves the name and text unlinked too. The text is logged
        // when that happens.
        try {
            // A null bubble name or first name just leaves that piece without a link.
            if (bubbles.getName() != null)
                text_bubble_name.setSpan(clickableSpan_bubble, 0,
                        bubbles.getName().trim().length() - 2,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (initiator.getFirstName() != null)
                text_user_name.setSpan(clickableSpan_initiator, 0,
                        initiator.getFirstName().trim().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The span runs from 0 for the trimmed length. For the grouped text " + 3 others
            // posted in bubble " that is 27 of 29 characters, so the last two stay unlinked.
            content_text.setSpan(clickableSpan, 0,
                    text.trim().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (IndexOutOfBoundsException e) {
            Log.d(TAG, text);
            e.printStackTrace();
        }

        // The surrounding spaces are plain strings, so they stay outside every link.
        return TextUtils.concat(text_user_name, " ", content_text,
                " ", text_bubble_name);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC into epoch milliseconds; for example, "1970-01-01
     * 00:01:00" gives 60000. A string that fails to parse is printed and yields 0. A new formatter
     * is built on each call.
     */
    private long convertTimeToUnix(String date) {
        long epoch = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date f = sdf.parse(date);
            epoch = f.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return epoch;
    }

    //Method to delete notification
    private void destroyNotification(final int position, int notificationId, String access, String client) {
        // Each request body here and below is a string resource filled in by String.format and
        // sent as JSON, so the order of the arguments must match the resource's placeholders.
        String params = String.format(context.getString(R.string.destroyNotification), notificationId);
        Log.d(TAG, params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), params);
        // The request runs on the io scheduler and its result arrives on the main thread, so the
        // callbacks can change views and the shared list.
        Subscription s = this.client.deleteNotification(access, client, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    // Success with no errors and a true status removes the row, found again by id
                    // because it may have moved since the click. A false status shows a generic
                    // error, and an error list shows its first message. Other outcomes, such as an
                    // HTTP failure with no body, show nothing.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getDestroyNotification().getStatus()) {
                            removeNotification(indexOfNotification(notificationId));
                        }else {
                            Snackbar.make(mainLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    // Only connection and timeout failures are shown to the user; any other
                    // exception is just printed.
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(
                                mainLayout,
                                context.getResources()
                                        .getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        // Added to the shared set so clearTask can cancel it while it is still running.
        compositeSubscription.add(s);
    }

    // Takes the notification out of the list where it is now; -1, one no longer listed, is left alone
    private void removeNotification(int index) {
        // Removing the row and then notifying the range from that index rebinds the rows after the
        // gap. This gives their click listeners the new, shifted positions.
        if (index >= 0) {
            notification.remove(index);
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, notification.size());
        }
    }

    /**
     * Linear scan that skips null loading entries and entries without a response, returning the
     * first index whose id matches. Returns -1 when no row matches, which removeNotification
     * ignores.
     */
    private int indexOfNotification(int notificationId) {
        for (int i = 0; i < notification.size(); i++) {
            Edge<Notification> edge = notification.get(i);
            if (edge != null && edge.getResponse() != null && edge.getResponse().getId() == notificationId)
                return i;
        }
        return -1;
    }

    //Method to get activity from notification adapter
    private void getActivity(final String access, final String client, int activityId, final ProgressDialog progressDialog) {
        // The activity id fills the first placeholder, then the same user-field fragment is passed
        // five more times.
        String userFields = context.getString(R.string.fragment_my_feed_mobile_user);
        String params = String.format(context.getString(R.string.activity),
                activityId,
                userFields,
                userFields,
                userFields,
                userFields,
                userFields);

        System.out.println(params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), params);

        Subscription s = this.client.activityNotification(access, client, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Both progress indicators are cleared before any branch runs, so they go away
                    // on every response, including errors.
                    progressBar.setVisibility(View.GONE);
                    progressDialog.dismiss();
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    System.out.println(new Gson().toJson(response.body()));
                    // A 401 sends the user back to login. The success check below still runs
                    // afterwards, but a 401 is not successful, so only the error-list branch can
                    // fire.
                    if (response.code() == 401) {
                        new UnauthorizedError((Activity) context).returnTOLogin();
                    }
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        // Opens the detail fragment with the fetched activity in place of the
                        // list.
                        startFeedDetail(response.body().getData().getActivity());
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        Snackbar.make(mainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    progressDialog.dismiss();
                    progressBar.setVisibility(View.GONE);
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(
                                mainLayout,
                                context.getResources()
                                        .getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                    throwable.printStackTrace();
                });
        compositeSubscription.add(s);
    }

    private void approveFriendship(final int position, int initiatorId, int notificationID, String access, String client) {
        // The resource receives the initiator id first, then the notification id. Success removes
        // the row by notification id.
        String params = String.format(context.getString(R.string.approveFriendship), initiatorId, notificationID);
        Log.d(TAG, params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), params);
        Subscription s = this.client.approveFriendship(access, client, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getApproveFriendship().getStatus()) {
                            removeNotification(indexOfNotification(notificationID));
                        } else {
                            Snackbar.make(mainLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(
                                mainLayout,
                                context.getResources()
                                        .getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(s);
    }

    private void declineFriendship(final int position, int initiatorId, int notificationId, String access, String client) {
        // Same order as approveFriendship: initiator id, then notification id. Only a true decline
        // status removes the row.
        String params = String.format(context.getString(R.string.declineFriendship), initiatorId, notificationId);
        Log.d(TAG, params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), params);
        Subscription s = this.client.declineFriendship(access, client, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getDeclineFriendship().getStatus()) {
                            removeNotification(indexOfNotification(notificationId));
                        } else {
                            Snackbar.make(mainLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(
                                mainLayout,
                                context.getResources()
                                        .getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(s);
    }


    private void acceptBubbleInvitation(final int position, String memberToken, String access, String client, String permalink) {
        // The edge is captured now and found again with indexOf when the reply arrives, so the
        // removal targets this notification even if rows have shifted meanwhile.
        final Edge<Notification> item = notification.get(position);
        String params = String.format(context.getString(R.string.acceptBubbleInvitation), memberToken);
        Log.d(TAG, params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), params);
        Subscription s = this.client.accepteBubbleInvitation(access, client, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getAcceptBubbleInvitation().getStatus()) {
                            // After removal the bubble is fetched by permalink and opened, so
                            // accepting leads straight into the bubble.
                            removeNotification(notification.indexOf(item));
                            getBubble(access, client, permalink);
                        } else {
                            Snackbar.make(mainLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(
                                mainLayout,
                                context.getResources()
                                        .getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(s);
    }


    private void cancelBubbleInvitation(final int position, String memberToken, String access, String client) {
        // Captures the edge the same way as acceptBubbleInvitation; cancelling only removes the
        // row and opens nothing.
        final Edge<Notification> item = notification.get(position);
        String params = String.format(context.getString(R.string.cancelBubbleInvitation), memberToken);
        Log.d(TAG, params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), params);
        Subscription s = this.client.cancelBubbleInvitation(access, client, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getCancelBubbleInvitation().getStatus()) {
                            removeNotification(notification.indexOf(item));
                        } else {
                            Snackbar.make(mainLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(
                                mainLayout,
                                context.getResources()
                                        .getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(s);
    }

    private void approvePrivateChannelInvitation(final int position, int notificationId, int channelId, int userId, String access, String client) {
        // The resource receives channel id, user id and notification id in that order, which
        // differs from the order of the method's parameters.
        String params = String.format(context.getString(R.string.approvePrivateChannelInvitation),
                channelId, userId, notificationId);
        Log.d(TAG, params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), params);
        Subscription s = this.client.approvePrivateChannel(access, client, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (response.body().getData().getAddUserToPrivateChannel().getStatus()) {
                            removeNotification(indexOfNotification(notificationId));
                        } else {
                            Snackbar.make(mainLayout, context.getString(R.string.hide_activity_error), Snackbar.LENGTH_LONG).show();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(
                                mainLayout,
                                context.getResources()
                                        .getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(s);

    }

    /**
     * Reports one notification as read. On success, if the host is MainActivity, its unread
     * counter is decremented only while above zero and the badge is redrawn; other hosts only get
     * the server call.
     */
    private void touchNotification(int notificationId, String access, String client) {
        String params = String.format(context.getString(R.string.touchNotification),
                notificationId);
        Log.d(TAG, params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), params);
        Subscription s = this.client.touchNotification(access, client, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        if (context instanceof MainActivity && ((MainActivity) context).unreadNotification > 0) {
                            ((MainActivity) context).unreadNotification--;
                            ((MainActivity) context).setUnreadCount();
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar.make(mainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(
                                mainLayout,
                                context.getResources()
                                        .getString(R.string.error_send_message),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
        compositeSubscription.add(s);
    }

    /**
     * Fetches a bubble by permalink and opens BubbleActivity with it, passed as JSON under
     * "bubble"; acceptBubbleInvitation uses this after a successful accept.
     */
    private void getBubble(final String access, final String client, String permalink) {
        String params = String.format(context.getString(R.string.getBubbles), permalink);
        System.out.println(params);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), params);
        Subscription s = this.client.bubble(access, client, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    // Like getActivity, a 401 returns the user to login before the success check
                    // runs.
                    if (response.code() == 401) {
                        new UnauthorizedError((Activity) context).returnTOLogin();
                    }
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        System.out.println(new Gson().toJson(response.body()));
                        Intent moveIntent = new Intent(context, BubbleActivity.class);
                        moveIntent.putExtra("bubble", new Gson().toJson(response.body().getData().getBubble()));
                        ((Activity) context).startActivityForResult(moveIntent, 1);
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        // Errors from this fetch are only logged; the user sees no message.
                        Log.d(TAG, response.body().getErrors().get(0).getMessage());
                    }
                }, throwable -> {
                    // No Snackbar here, even for connection failures.
                    throwable.printStackTrace();
                });
        compositeSubscription.add(s);
    }

    /**
     * Cancels every pending request at once, which drops callbacks that would otherwise touch
     * views after the screen is gone. Afterwards the field is null, and every request method adds
     * to it, so no request should start after this call.
     */
    public void clearTask() {
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }
    }
}
