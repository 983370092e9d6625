/*
 * Shows a horizontally paged list of photos and videos that snaps to one item at a time. The items
 * come in the fragment arguments, and a footer shows the visit, like, comment and rating counts of
 * the visible item, while the host activity's subtitle shows its place in the total. onCreate
 * decodes the arguments into the photo list and into the activity, comment or message that owns
 * them; onCreateView then builds the views and the adapter and fills the footer for the start
 * position. A tap on like, or a confirmed rating, sends a JSON body through RestInterface with
 * RxJava, writes the server's answer back into the photo list and its owning object, and posts the
 * updated owner on the app's own bus. The adapter's load-more callback pages further album photos
 * by cursor, and video playback states are saved to and restored from the instance state bundle,
 * with Toro unregistered in onPause and registered again in onResume.
 */
package com.ralvabex.mybubblz.fragment.photo;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvabex.mybubblz.BubbleActivity;
import com.ralvabex.mybubblz.FriendActivity;
import com.ralvabex.mybubblz.MainActivity;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.adapters.recycler.photo.PhotoListAdapter;
import com.ralvabex.mybubblz.event.EventShowPhoto;
import com.ralvabex.mybubblz.event.EventVisibilityBar;
import com.ralvabex.mybubblz.fragment.albums.AlbumsPhotoFragment;
import com.ralvabex.mybubblz.fragment.dashboard.FeedDetailFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Album;
import com.ralvabex.mybubblz.models.Comments;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Message;
import com.ralvabex.mybubblz.models.Note;
import com.ralvabex.mybubblz.models.Post;
import com.ralvabex.mybubblz.models.Rating;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.dashboard.bubbles.LikeResponse;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.ShortCount;
import com.ralvabex.mybubblz.utils.UnauthorizedError;
import com.ralvabex.mybubblz.utils.asymetric.SavedPlayback;
import com.ralvabex.mybubblz.utils.video.VideoUtil;

import im.ene.toro.PlaybackState;
import im.ene.toro.Toro;
import im.ene.toro.ToroPlayer;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as its own click listener, so one onClick serves the rating icon, the confirm button, the
 * like icon and the main layout, switching on the view id.
 */
public class PhotoListFragment extends Fragment implements View.OnClickListener {

    //region Fields

    private static final String TAG = PhotoListFragment.class.getSimpleName();

    /**
     * Bundle key under which onSaveInstanceState stores the current player's item JSON together
     * with its PlaybackState.
     */
    private static final String ARGS_PLAYBACK_LATEST = "toro:fb:playlist:playback:latest";
    /**
     * Bundle key for the adapter's whole list of PlaybackState objects; onViewStateRestored reads
     * it back and feeds each entry into the adapter.
     */
    private static final String ARGS_PLAYBACK_STATES = "toro:fb:playlist:playback:states";

    /**
     * Page size sent with each album request, and also the minimum list size for load-more to
     * fire: a list opened with 12 items never pages, while one with 30 or more does.
     */
    private static final int maxLoadSize = 30;

    /**
     * Paging cursor from the arguments, replaced by the last edge's cursor after every non-empty
     * page; a null or empty value stops further paging.
     */
    private String cursor = "";
    /**
     * Video position handed in by the caller; -1 means none was given, and then setPhotoRecycler
     * seeds no playback state.
     */
    private long playingPosition = 0;
    /**
     * Link of the video the caller was playing; together with playingPosition it keys the seeded
     * playback state.
     */
    private String playLink;
    private long playingDuration;
    /**
     * Items being paged through, replaced by the decoded arguments in onCreate and handed to the
     * adapter. Paging appends to it, and like, rating and bus updates replace entries at a given
     * index.
     */
    private ArrayList<Edge<Medium>> photo = new ArrayList<>();
    /**
     * Kept across onCreateView calls, so the same inflated tree, with its adapter and footer
     * state, is returned when the view is asked for again.
     */
    private View rootView;
    private Context context;
    /**
     * Page index used by requests and write-backs; it starts from the arguments and is then
     * refreshed from the adapter only at the start of onClick.
     */
    private int currentPosition = 0;
    /**
     * Last page index reported through setCurrentPosition.
     */
    private int positionOfPlayer;
    /**
     * Position of the source item in the caller's list; it is set as the app bus's update position
     * before each updated owner is posted.
     */
    private int globalPosition;
    /**
     * Total shown in the subtitle: the decoded list's size, or the mediaCount argument when no
     * list was decoded.
     */
    private int allImageCount = 0;
    /**
     * One-based index of the visible item for the subtitle, so page 0 shows as 1.
     */
    private int currentImageCount = 1;
    private int albumId;
    /**
     * Last value the rating seek bar reported, 0 until it reports one; setItemRating sends this
     * value.
     */
    private int currentRatingPosition;
    /**
     * True while the feed detail opened by startFeedDetail is showing; onEventShowPhoto clears it.
     */
    public boolean isOpen = false;

    /**
     * Parts of the owning activity, copied out in onCreate; updatePhotoInfo, onClick and the
     * server calls each pick whichever of them is non-null.
     */
    private Medium medium;
    private Album album;
    /**
     * Owning feed item decoded from the arguments; when it is set, counts and like or rating
     * targets come from its post, note or medium rather than from the photo itself.
     */
    public Activity activity;
    private Note note;
    private User user;
    /**
     * Owners decoded from the arguments when the photos belong to a message or comment; after a
     * like or rating, their matching media edge is updated and the owner is posted on the app bus.
     */
    private Message message;
    private Comments comment;
    private Post post;

    private PhotoListAdapter photoListAdapter;
    private RestInterface client;
    /**
     * Holds the Subscription of every server call so onDestroy can cancel them together; it is
     * created in onCreateView, so no call may start before the view exists.
     */
    private CompositeSubscription compositeSubscription;
    /**
     * Container in the host activity's layout, not in this fragment's view; it is hidden while the
     * feed detail is open and shown again on return.
     */
    private FrameLayout photoFrame;

    //endregion

    //region Bind Views

    private RelativeLayout photoListMainLayout;
    private RecyclerView photoListRecyclerView;
    private RelativeLayout footerRelative;

    private TextView visitItemCount;
    private TextView commentItemCount;
    private ImageView commentItem;
    private ImageView ratingItem;
    private ImageView likeItem;
    private TextView ratingItemCount;
    private TextView likeItemCount;
    /**
     * The counts row and the seek-bar row swap places: the rating tap shows the seek bar, and the
     * confirm tap brings the row back.
     */
    private LinearLayout linearHideWhenShowSeekbar;
    private TextView confirmRating;
    private DiscreteSeekBar ratingSeekBar;
    private LinearLayout seekBarRelative;
    private View divideContent;
    private View divideContentBack;

    //endregion

    //region LifeCycle Method

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity serves as Context for the whole fragment, including string lookups in
        // callbacks and the cast to android.app.Activity for fragment transactions.
        context = getActivity();
        client = new RestClient().getApiService();

        // At most one of the three host references is set; every subtitle update checks them in
        // the order main, bubble, friend and does nothing for any other host.
        if (context instanceof MainActivity)
            mainActivity = (MainActivity) context;
        else if (context instanceof BubbleActivity)
            bubbleActivity = (BubbleActivity) context;
        else if (context instanceof FriendActivity)
            friendActivity = (FriendActivity) context;

        // Looked up in the host's view tree, so the host layout must contain content_frame_photo;
        // onResume is the only caller that tolerates its absence.
        photoFrame = (FrameLayout) getActivity().findViewById(R.id.content_frame_photo);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The signed-in user is stored as JSON under the "user" preference; its access token and
        // client id go with every request.
        user = new Gson().fromJson(sharedPref.getString("user", null), User.class);

        //region GetBundle
        if (getArguments() != null) {
            // A missing position falls back to 0; the other values arrive as JSON strings and are
            // decoded with Gson.
            currentPosition = getArguments().getInt("position", 0);
            globalPosition = getArguments().getInt("global");

            // The TypeToken keeps the generic element type, so each element decodes as an Edge of
            // Medium rather than as a plain map.
            photo = new Gson().fromJson(getArguments().getString("media"),
                    new TypeToken<ArrayList<Edge<Medium>>>() {
                    }.getType());

            cursor = getArguments().getString("cursor");
            albumId = getArguments().getInt("albumId");
            // mediaCount is used only when no media list was decoded.
            int count = getArguments().getInt("mediaCount");

            // Any of these three may be absent, and Gson returns null for a null string; the null
            // checks further down rely on that.
            activity = new Gson().fromJson(getArguments().getString("activity"), Activity.class);
            comment = new Gson().fromJson(getArguments().getString("comment"), Comments.class);
            message = new Gson().fromJson(getArguments().getString("message"), Message.class);

            // The -1 defaults mean that no playback is to be resumed.
            playingPosition = getArguments().getLong("playingPosition", -1);
            playingDuration = getArguments().getLong("playingDuration", -1);
            playLink = getArguments().getString("playingLink");

            // The activity's parts are copied into fields; after a like or rating they are set
            // back into the activity before it is posted.
            if (activity != null) {
                post = activity.getPost();
                note = activity.getNote();
                medium = activity.getMedium();
                album = activity.getAlbum();
            }

            // A decoded list of 8 items gives a total of 8, whatever mediaCount says.
            if (photo != null)
                allImageCount = photo.size();
            else
                allImageCount = count;

            // Position 4 gives 5, the one-based number shown in the subtitle.
            currentImageCount = currentPosition + 1;
        }
        //endregion
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView ");

        // A later call reuses the existing tree. It must first be detached from its old parent,
        // because a view that already has a parent cannot be added to another, and Toro is
        // registered again. Listeners, the adapter and the footer are not rebuilt on this path.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            Toro.register(photoListRecyclerView);
            return rootView;
        }

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_photo_list, container, false);
        photoListMainLayout = (RelativeLayout) rootView.findViewById(R.id.photoListMainLayout);
        footerRelative = (RelativeLayout) rootView.findViewById(R.id.footerRelative);
        divideContent = rootView.findViewById(R.id.divideContent);
        divideContentBack = rootView.findViewById(R.id.divideContentBack);
        photoListRecyclerView = (RecyclerView) rootView.findViewById(R.id.photoListRecyclerView);
        linearHideWhenShowSeekbar = (LinearLayout) rootView.findViewById(R.id.linearHideWhenShowSeekbar);
        seekBarRelative = (LinearLayout) rootView.findViewById(R.id.seekBarRelative);
        ratingItem = (ImageView) rootView.findViewById(R.id.ratingItem);
        ratingItemCount = (TextView) rootView.findViewById(R.id.ratingItemCount);
        visitItemCount = (TextView) rootView.findViewById(R.id.visitItemCount);
        likeItem = (ImageView) rootView.findViewById(R.id.likeItem);
        likeItemCount = (TextView) rootView.findViewById(R.id.likeItemCount);
        commentItem = (ImageView) rootView.findViewById(R.id.commentItem);
        commentItemCount = (TextView) rootView.findViewById(R.id.commentItemCount);
        confirmRating = (TextView) rootView.findViewById(R.id.confirmRatingButton);
        ratingSeekBar = (DiscreteSeekBar) rootView.findViewById(R.id.ratingSeekBar);

        // Makes the horizontal list stop on exactly one item per swipe, like a pager.
        new PagerSnapHelper().attachToRecyclerView(photoListRecyclerView);

        // The subtitle gets the one-based index and the total, for example 5 and 12 when opened on
        // position 4 of 12 items.
        if (mainActivity != null) {
            mainActivity.setActionBarSubtitle(String.format(context.getString(R.string.photo_view_subtitle), currentImageCount, allImageCount));
        } else if (bubbleActivity != null && bubbleActivity.getSupportActionBar() != null) {
            bubbleActivity.getSupportActionBar().setSubtitle(String.format(context.getString(R.string.photo_view_subtitle), currentImageCount, allImageCount));
        } else if (friendActivity != null && friendActivity.getSupportActionBar() != null) {
            friendActivity.getSupportActionBar().setSubtitle(String.format(context.getString(R.string.photo_view_subtitle), currentImageCount, allImageCount));
        }

        // Must exist before any click handler can start a server call.
        compositeSubscription = new CompositeSubscription();

        confirmRating.setOnClickListener(this);
        ratingItem.setOnClickListener(this);
        likeItem.setOnClickListener(this);

        // The comment icon gets no click listener and is disabled, so it only displays the comment
        // count.
        commentItem.setClickable(false);
        commentItem.setEnabled(false);

        // Its id matches no case in onClick, so a tap here only refreshes currentPosition from the
        // adapter.
        photoListMainLayout.setOnClickListener(this);
        // The adapter must exist before the bus subscriber below, which notifies it, and before
        // updatePhotoInfo fills the footer.
        setPhotoRecycler(photoListRecyclerView);

        updateObjectObservable();
        updatePhotoInfo(currentPosition);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In MainActivity the menu must already hold at least two items, since getItem throws on a
        // shorter menu; the first two are hidden while photos show.
        if (mainActivity != null) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started. The isRegistered check keeps EventBus from throwing on a
        // second registration, and the unregister in onStop stops events from reaching a stopped
        // fragment.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEventShowPhoto(EventShowPhoto event) {
        // Undoes startFeedDetail: the detail is no longer marked open and the photo container is
        // visible again.
        isOpen = false;
        photoFrame.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onEventVisibleBar(EventVisibilityBar event) {
        // The footer's own visibility decides the toggle and both dividers follow it, so the three
        // views always switch together.
        if (footerRelative.getVisibility() == View.VISIBLE) {
            footerRelative.setVisibility(View.GONE);
            divideContent.setVisibility(View.GONE);
            divideContentBack.setVisibility(View.GONE);

        } else {
            footerRelative.setVisibility(View.VISIBLE);
            divideContent.setVisibility(View.VISIBLE);
            divideContentBack.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d(TAG, "onSaveInstanceState ");

        // The adapter is null if onCreateView never ran, and then nothing is saved.
        if (photoListAdapter != null) {
            final ToroPlayer player = photoListAdapter.getPlayer();
            if (player != null) {
                // The live player's position is stored first so that the states list written below
                // includes it. savePlaybackState takes position before duration, while the
                // PlaybackState constructor takes duration before position.
                photoListAdapter.savePlaybackState(player.getMediaId(),
                        player.getCurrentPosition(), player.getDuration());
                // The current item's JSON, found through the player's play order, is bundled with
                // its PlaybackState.
                outState.putParcelable(ARGS_PLAYBACK_LATEST,
                        new SavedPlayback(new Gson().toJson(photoListAdapter.getItem(player.getPlayOrder())), new PlaybackState(player.getMediaId(),
                                player.getDuration(), player.getCurrentPosition()),
                                1));
            }

            outState.putParcelableArrayList(ARGS_PLAYBACK_STATES,
                    photoListAdapter.getPlaybackStates());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Log.d(TAG, "onViewStateRestored ");

        // Restore the Saved Playback.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARGS_PLAYBACK_STATES)) {
            // onViewStateRestored runs after onCreateView, so the adapter exists here; each saved
            // state is fed back, keyed by its media id.
            ArrayList<PlaybackState> states =
                    savedInstanceState.getParcelableArrayList(ARGS_PLAYBACK_STATES);
            if (states != null) {
                for (PlaybackState state : states) {
                    photoListAdapter.savePlaybackState(state.getMediaId(), state.getPosition(),
                            state.getDuration());
                }
            }
        }

    }

    //endregion

    //region Adapter

    private void setPhotoRecycler(RecyclerView recyclerView) {
        RecyclerView.ItemAnimator animator;
        // Horizontal and not reversed, so a swipe to the left moves to the next item.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        // Keeps up to 50 off-screen item views bound, so swiping back to them does not rebind
        // them.
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setDrawingCacheEnabled(true);
        animator = recyclerView.getItemAnimator();
        // Change animations are turned off, so notifyItemChanged from the bus subscriber redraws
        // the item in place instead of cross-fading it.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // The adapter gets the list, the recycler, the main layout and this fragment itself.
        photoListAdapter = new PhotoListAdapter(context, photo, photoListRecyclerView, photoListMainLayout,
                PhotoListFragment.this, globalPosition);

        // The load-more listener is a field initialized when the fragment is constructed, so it
        // already exists here.
        photoListAdapter.setOnLoadMoreListener(loadMorePhotoListener);
        // Stable ids must be enabled before setAdapter, because RecyclerView refuses the change
        // once the adapter has observers.
        photoListAdapter.setHasStableIds(true);

        photoListAdapter.setPlayingPosition(playingPosition);
        recyclerView.setAdapter(photoListAdapter);

        Toro.register(recyclerView);
        // Opens on the item the caller tapped.
        recyclerView.scrollToPosition(currentPosition);
        // When both a video position and a link came from the caller, a state is seeded under the
        // id VideoUtil derives from the link, so playback resumes at that position.
        if (playingPosition != -1 && playLink != null && !playLink.isEmpty()) {
            photoListAdapter.savePlaybackState(VideoUtil.genVideoId(playLink, 0), playingPosition, playingDuration);
        }
    }

    /**
     * Public hook for reporting the visible page. It refreshes the footer and the subtitle for
     * that page, so position 2 shows as 3 of allImageCount. It leaves currentPosition alone;
     * onClick reads that from the adapter instead.
     */
    public void setCurrentPosition(int position) {
        positionOfPlayer = position;

        currentImageCount = position;
        currentImageCount = positionOfPlayer + 1;
        updatePhotoInfo(position);

        if (mainActivity != null) {
            mainActivity.setActionBarSubtitle(String.format(context.getString(R.string.photo_view_subtitle), currentImageCount, allImageCount));
        } else if (bubbleActivity != null && bubbleActivity.getSupportActionBar() != null) {
            bubbleActivity.getSupportActionBar().setSubtitle(String.format(context.getString(R.string.photo_view_subtitle), currentImageCount, allImageCount));
        } else if (friendActivity != null && friendActivity.getSupportActionBar() != null) {
            friendActivity.getSupportActionBar().setSubtitle(String.format(context.getString(R.string.photo_view_subtitle), currentImageCount, allImageCount));
        }
    }

    @Override
    public void onClick(View v) {
        // The visible page is read first, so every case below acts on the item on screen rather
        // than the one from the arguments.
        currentPosition = photoListAdapter.getCurrentPosition();
        switch (v.getId()) {
            case R.id.ratingItem:

                // Hides the counts row and shows the seek bar; the listener it gets records the
                // chosen value and recolors the rating icon.
                linearHideWhenShowSeekbar.setVisibility(View.GONE);
                seekBarRelative.setVisibility(View.VISIBLE);
                setOnSeekBarListener(ratingSeekBar, ratingItem);
                break;

            case R.id.confirmRatingButton:
                // Confirm brings the counts row back and sends currentRatingPosition for the
                // current photo's Medium.
                linearHideWhenShowSeekbar.setVisibility(View.VISIBLE);
                seekBarRelative.setVisibility(View.GONE);
                if (activity != null) {
                    setItemRating(ratingItem, ratingItemCount, user.getAccessToken(),
                            user.getClientId(), photo.get(currentPosition).getResponse(), activity);
                } else {
                    // Without an owning activity the list is the only target, so an empty list
                    // sends nothing.
                    if (photo != null) {
                        if (photo.size() > 0) {
                            setItemRating(ratingItem, ratingItemCount, user.getAccessToken(),
                                    user.getClientId(), photo.get(currentPosition).getResponse(), activity);
                        }
                    }
                }
                break;

            case R.id.likeItem:
                // The like target is chosen in the order post, note, the activity's own medium,
                // then the photo itself. Whatever is already liked gets the destroy body, anything
                // else gets the like body, and every case passes the current photo's Medium for
                // write-back.
                if (activity != null && post != null) {
                    if (post.getLiked()) {
                        // The string resource is a template, filled here with the target's id and
                        // type to form the JSON request body.
                        String like = String.format(context.getString(R.string.destroyLikeObject),
                                post.getId(), activity.getObjectType());

                        setLikeDislike(likeItemCount, likeItem, like, user.getAccessToken(),
                                user.getClientId(), photo.get(currentPosition).getResponse(), activity);
                    } else {
                        String like = String.format(context.getString(R.string.likeObject),
                                post.getId(), activity.getObjectType());

                        setLikeDislike(likeItemCount, likeItem, like, user.getAccessToken(),
                                user.getClientId(), photo.get(currentPosition).getResponse(), activity);
                    }
                } else if (activity != null && note != null) {
                    if (note.getLiked()) {
                        String like = String.format(context.getString(R.string.destroyLikeObject),
                                note.getId(), activity.getObjectType());

                        setLikeDislike(likeItemCount, likeItem, like, user.getAccessToken(),
                                user.getClientId(), photo.get(currentPosition).getResponse(), activity);
                    } else {
                        String like = String.format(context.getString(R.string.likeObject),
                                note.getId(), activity.getObjectType());

                        setLikeDislike(likeItemCount, likeItem, like, user.getAccessToken(),
                                user.getClientId(), photo.get(currentPosition).getResponse(), activity);
                    }
                } else if (activity != null && medium != null) {
                    if (medium.getLiked()) {
                        String like = String.format(context.getString(R.string.destroyLikeObject),
                                medium.getId(), activity.getObjectType());

                        setLikeDislike(likeItemCount, likeItem, like, user.getAccessToken(),
                                user.getClientId(), photo.get(currentPosition).getResponse(), activity);
                    } else {
                        String like = String.format(context.getString(R.string.likeObject),
                                medium.getId(), activity.getObjectType());

                        setLikeDislike(likeItemCount, likeItem, like, user.getAccessToken(),
                                user.getClientId(), photo.get(currentPosition).getResponse(), activity);
                    }
                } else {
                    // With no owning activity, the photo's own liked flag decides, and "Medium" is
                    // sent as its type.
                    if (photo.get(currentPosition).getResponse().getLiked()) {
                        String like = String.format(context.getString(R.string.destroyLikeObject),
                                photo.get(currentPosition).getResponse().getId(), "Medium");

                        setLikeDislike(likeItemCount, likeItem, like, user.getAccessToken(),
                                user.getClientId(), photo.get(currentPosition).getResponse(), activity);
                    } else {
                        String like = String.format(context.getString(R.string.likeObject),
                                photo.get(currentPosition).getResponse().getId(), "Medium");

                        setLikeDislike(likeItemCount, likeItem, like, user.getAccessToken(),
                                user.getClientId(), photo.get(currentPosition).getResponse(), activity);
                    }
                }

                break;
            case R.id.commentItem:
                // An IllegalArgumentException raised while opening the detail is printed, and the
                // photo screen stays.
                try {
                    startFeedDetail();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    //endregion

    //region Object Observable

    private void updateObjectObservable() {
        // Kept in a field so onDestroy can unsubscribe it.
        eventSubscriber = new Subscriber<Medium>() {
            @Override
            public void onCompleted() {
            }

            // Errors from the stream are dropped.
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Medium object) {
                // The index comes from the app bus singleton, so the sender must set the update
                // position before posting the Medium; that entry is replaced and only its row is
                // redrawn.
                photo.get(com.ralvabex.mybubblz.bus.EventBus.getInstance().getUpdatePosition()).setResponse(object);
                photoListAdapter.notifyItemChanged(com.ralvabex.mybubblz.bus.EventBus.getInstance().getUpdatePosition());
            }
        };
        com.ralvabex.mybubblz.bus.EventBus.getInstance().getFragmentMediumObservable()
                .subscribe(eventSubscriber);
    }

    //endregion

    //region Helpers Methods

    public void updatePhotoInfo(int currentPosition) {
        // In the activity case the counts are turned into text through shortCount.format; the list
        // case below prints them with plain %d.
        ShortCount shortCount = new ShortCount();
        if (activity != null) {
            if (post != null) {
                // Ratings are rounded to the nearest whole number: 2.4 shows 2 with the matching
                // rating icon, while -0.4 rounds to 0 and shows "0" with the default icon.
                if (Math.round(post.getRating()) == 0) {
                    ratingItemCount.setText("0");
                } else {
                    ratingItemCount.setText(String.format(Locale.getDefault(), "%d",   Math.round(post.getRating())));
                }

                visitItemCount.setText(shortCount.format(post.getVisitsCount()));
                likeItemCount.setText(shortCount.format(post.getLikesCount()));
                commentItemCount.setText(shortCount.format(post.getCommentsCount()));

                if (post.getLiked()) {
                    likeItem.setImageResource(R.drawable.like_icon_click);
                } else {
                    likeItem.setImageResource(R.drawable.like_icon);
                }

                if (Math.round(post.getRating()) == 0) {
                    ratingItem.setImageResource(R.drawable.rating_default);
                } else {
                    setCorrectRatingIcon(Math.round(post.getRating()), ratingItem);
                }

                // The seek bar starts at the user's own earlier rating.
                ratingSeekBar.setProgress(post.getUserRating());
            }
            if (note != null) {
                if (Math.round(note.getRating()) == 0) {
                    ratingItemCount.setText("0");
                } else {
                    ratingItemCount.setText(String.format(Locale.getDefault(), "%d", Math.round(note.getRating())));
                }

                visitItemCount.setText(shortCount.format(note.getVisitsCount()));
                likeItemCount.setText(shortCount.format(note.getLikesCount()));
                commentItemCount.setText(shortCount.format(note.getCommentsCount()));

                if (note.getLiked()) {
                    likeItem.setImageResource(R.drawable.like_icon_click);
                } else {
                    likeItem.setImageResource(R.drawable.like_icon);
                }

                if (Math.round(note.getRating()) == 0) {
                    ratingItem.setImageResource(R.drawable.rating_default);
                } else {
                    setCorrectRatingIcon(Math.round(note.getRating()), ratingItem);
                }

                ratingSeekBar.setProgress(note.getUserRating());
            }
            if (medium != null) {
                if (Math.round(medium.getRating()) == 0) {
                    ratingItemCount.setText("0");
                } else {
                    ratingItemCount.setText(String.format(Locale.getDefault(), "%d",   Math.round(medium.getRating())));
                }

                visitItemCount.setText(shortCount.format((medium.getVisitsCount())));
                likeItemCount.setText(shortCount.format(medium.getLikesCount()));
                commentItemCount.setText(shortCount.format(medium.getCommentsCount()));

                if (medium.getLiked()) {
                    likeItem.setImageResource(R.drawable.like_icon_click);
                } else {
                    likeItem.setImageResource(R.drawable.like_icon);
                }

                if (Math.round(medium.getRating()) == 0) {
                    ratingItem.setImageResource(R.drawable.rating_default);
                } else {
                    setCorrectRatingIcon(Math.round(medium.getRating()), ratingItem);
                }

                ratingSeekBar.setProgress(medium.getUserRating());
            }
        } else if (photo != null) {
            // An empty list shows "0" and returns, leaving the visit, like and comment counts and
            // both icons untouched; otherwise the rating text is the rounded value, as above.
            if (photo.size() > 0 && Math.round(photo.get(currentPosition).getResponse().getRating()) == 0) {
                ratingItemCount.setText("0");
            } else if (photo.size() > 0){
                ratingItemCount.setText(String.format(Locale.getDefault(), "%d", Math.round(photo.get(currentPosition).getResponse().getRating())));
            } else {
                ratingItemCount.setText("0");
                return;
            }
            // Counts here use plain %d, so 1234 prints as 1234.
            visitItemCount.setText(String.format(Locale.getDefault(), "%d", photo.get(currentPosition).getResponse().getVisitsCount()));
            likeItemCount.setText(String.format(Locale.getDefault(), "%d", photo.get(currentPosition).getResponse().getLikesCount()));
            commentItemCount.setText(String.format(Locale.getDefault(), "%d", photo.get(currentPosition).getResponse().getCommentsCount()));
            if (photo.get(currentPosition).getResponse().getLiked()) {
                likeItem.setImageResource(R.drawable.like_icon_click);
            } else {
                likeItem.setImageResource(R.drawable.like_icon);
            }

            if (Math.round(photo.get(currentPosition).getResponse().getRating()) == 0) {
                ratingItem.setImageResource(R.drawable.rating_default);
            } else {
                setCorrectRatingIcon(Math.round(photo.get(currentPosition).getResponse().getRating()), ratingItem);
            }

            ratingSeekBar.setProgress(photo.get(currentPosition).getResponse().getUserRating());
        }
    }

    private void startFeedDetail() {
        // Set before the transaction; onEventShowPhoto clears it again.
        isOpen = true;

        if (mainActivity != null) {
            mainActivity.setActionBarSubtitle("");
        } else if (bubbleActivity != null && bubbleActivity.getSupportActionBar() != null) {
            bubbleActivity.getSupportActionBar().setSubtitle(null);
        } else if (friendActivity != null && friendActivity.getSupportActionBar() != null) {
            friendActivity.getSupportActionBar().setSubtitle(null);
        }

        Fragment newFragment = new FeedDetailFragment();

        Bundle bundle = new Bundle();
        // The detail gets the owning activity (serialized as null when absent), the page index and
        // the current photo's Medium.
        bundle.putString("activity", new Gson().toJson(activity));
        bundle.putInt("position", currentPosition);

        // The bubble key is always filled with Gson's serialization of null.
        bundle.putString("bubble", new Gson().toJson(null));
        if (photo != null) {
            bundle.putString("medium", new Gson().toJson(photo.get(currentPosition).getResponse()));
        }
        newFragment.setArguments(bundle);

        // Replaces the host's content_frame and goes on the back stack, so Back returns here; the
        // detail is tagged FeedDetailID.
        android.app.FragmentTransaction transaction = ((android.app.Activity) context).getFragmentManager().beginTransaction();
        transaction.addToBackStack(null).replace(R.id.content_frame, newFragment, "FeedDetailID").commit();

        // The photo container is outside content_frame, so it is hidden by hand; onResume and
        // onEventShowPhoto show it again.
        photoFrame.setVisibility(View.GONE);
    }

    private void setOnSeekBarListener(DiscreteSeekBar ratingSeekBar, final ImageView rating) {
        ratingSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // The value is kept for the confirm tap. From -10 to -3 the icon turns red, from
                // -2 to 2 orange, and any other value gives the rated icon; for example -5 is red,
                // 0 orange and 6 rated.
                currentRatingPosition = value;
                if (value >= -10 &&
                        value < -2) {
                    rating.setImageResource(R.drawable.seek_bar_rating_red);
                } else if (value >= -2 &&
                        value <= 2) {
                    rating.setImageResource(R.drawable.seek_bar_rating_orange);
                } else {
                    rating.setImageResource(R.drawable.have_rating);
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
    }

    //endregion

    //region Server Calls

    private void setLikeDislike(final TextView countLikeView, final ImageView likeObjectView, String like, String accessToken, String clientId,
                                final Medium medium, final Activity activity) {
        // The formatted template is sent unchanged as a JSON body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), like);

        // The request runs on the io scheduler and the result is handled on the main thread,
        // because the handler touches views.
        Subscription subscription = client.likeDislike(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));

                    // Success means an HTTP success, a body and no errors list; a body that
                    // carries errors only has its first message printed.
                    if (response.isSuccessful() &&
                            response.body() != null &&
                            response.body().getErrors() == null) {

                        // The response carries either a create result or a destroy result.
                        LikeResponse.CreateLike createLike = response.body().getData().getCreateLike();
                        LikeResponse.DestroyLike destroyLike = response.body().getData().getDestroyLike();

                        if (createLike != null) {
                            // The count and the icon come from the server's answer, not from
                            // flipping the local state.
                            countLikeView.setText(String.format(Locale.getDefault(), "%d",createLike.getLike().getLikesCount()));
                            if (createLike.getLike().getLiked()) {
                                likeObjectView.setImageResource(R.drawable.like_icon_click);
                            } else {
                                likeObjectView.setImageResource(R.drawable.like_icon);
                            }

                            // Inside these lambdas, medium and activity are the parameters (the
                            // current photo's Medium and the activity passed in), while
                            // this.medium and this.activity are the fragment's fields.
                            if (medium != null) {
                                medium.setLiked(createLike.getLike().getLiked());
                                medium.setLikesCount(createLike.getLike().getLikesCount());

                                // The list entry at currentPosition is replaced; currentPosition
                                // is read when the response arrives and changes only in onClick.
                                photo.get(currentPosition).setResponse(medium);

                                if (activity != null) {
                                    // Each owner's media edge at currentPosition gets the Medium,
                                    // and the owner takes the new liked flag and count.
                                    if (note != null) {
                                        note.getMedia().getEdges().get(currentPosition).setResponse(medium);
                                        note.setLiked(createLike.getLike().getLiked());
                                        note.setLikesCount(createLike.getLike().getLikesCount());
                                        activity.setNote(note);
                                    }

                                    if (post != null) {
                                        post.getMedia().getEdges().get(currentPosition).setResponse(medium);
                                        post.setLiked(createLike.getLike().getLiked());
                                        post.setLikesCount(createLike.getLike().getLikesCount());

                                        activity.setPost(post);
                                    }

                                    if (this.medium != null) {
                                        activity.setMedium(medium);
                                    }

                                    if (album != null) {
                                        album.getMedia().getEdges().get(currentPosition).setResponse(medium);
                                        album.setLiked(createLike.getLike().getLiked());
                                        album.setLikesCount(createLike.getLike().getLikesCount());

                                        activity.setAlbum(album);
                                    }

                                    // The owner is stored back into the field and posted on the
                                    // app bus, with globalPosition as the update position.
                                    this.activity = activity;
                                    com.ralvabex.mybubblz.bus.EventBus.getInstance().setUpdatePosition(globalPosition);
                                    com.ralvabex.mybubblz.bus.EventBus.getInstance().postFragmentActivity(this.activity);

                                } else if (message != null) {
                                    // Message and comment owners only get the Medium in their edge
                                    // updated; then the whole owner is posted.
                                    message.getMedia().getEdges().get(currentPosition).getResponse().setLiked(createLike.getLike().getLiked());
                                    message.getMedia().getEdges().get(currentPosition).getResponse().setLikesCount(createLike.getLike().getLikesCount());
                                    com.ralvabex.mybubblz.bus.EventBus.getInstance().setUpdatePosition(globalPosition);
                                    com.ralvabex.mybubblz.bus.EventBus.getInstance().postFragmentMessage(this.message);
                                } else if (comment != null) {
                                    comment.getMedia().getEdges().get(currentPosition).getResponse().setLiked(createLike.getLike().getLiked());
                                    comment.getMedia().getEdges().get(currentPosition).getResponse().setLikesCount(createLike.getLike().getLikesCount());
                                    com.ralvabex.mybubblz.bus.EventBus.getInstance().setUpdatePosition(globalPosition);
                                    com.ralvabex.mybubblz.bus.EventBus.getInstance().postFragmentComments(this.comment);
                                } else {
                                    // With no owner, the album photos fragment tagged
                                    // ViewPhotoListID, if it exists, gets the updated Medium for
                                    // this page.
                                    AlbumsPhotoFragment albumsPhotoFragment = (AlbumsPhotoFragment) (((android.app.Activity) context).getFragmentManager()
                                            .findFragmentByTag("ViewPhotoListID"));

                                    if (albumsPhotoFragment != null) {
                                        albumsPhotoFragment.updateImage(medium, currentPosition);
                                    }
                                }
                            }

                        } else if (destroyLike != null) {
                            countLikeView.setText(String.format(Locale.getDefault(), "%d", destroyLike.getLike().getLikesCount()));
                            if (destroyLike.getLike().getLiked()) {
                                likeObjectView.setImageResource(R.drawable.like_icon_click);
                            } else {
                                likeObjectView.setImageResource(R.drawable.like_icon);
                            }

                            if (medium != null) {
                                medium.setLiked(destroyLike.getLike().getLiked());
                                medium.setLikesCount(destroyLike.getLike().getLikesCount());

                                photo.get(currentPosition).setResponse(medium);
                            }

                            // Unlike the create branch, the owner write-back below is not nested
                            // inside the medium check.
                            if (activity != null) {
                                if (note != null) {
                                    note.getMedia().getEdges().get(currentPosition).setResponse(medium);
                                    note.setLiked(destroyLike.getLike().getLiked());
                                    note.setLikesCount(destroyLike.getLike().getLikesCount());
                                    this.activity.setNote(note);
                                }

                                if (post != null) {
                                    post.getMedia().getEdges().get(currentPosition).setResponse(medium);
                                    post.setLiked(destroyLike.getLike().getLiked());
                                    post.setLikesCount(destroyLike.getLike().getLikesCount());
                                    this.activity.setPost(post);
                                }

                                if (this.medium != null) {
                                    this.activity.setMedium(medium);
                                }

                                if (album != null) {
                                    album.getMedia().getEdges().get(currentPosition).setResponse(medium);
                                    album.setLiked(destroyLike.getLike().getLiked());
                                    album.setLikesCount(destroyLike.getLike().getLikesCount());

                                    this.activity.setAlbum(album);
                                }

                                com.ralvabex.mybubblz.bus.EventBus.getInstance().setUpdatePosition(globalPosition);
                                com.ralvabex.mybubblz.bus.EventBus.getInstance().postFragmentActivity(this.activity);

                            } else if (message != null) {
                                message.getMedia().getEdges().get(currentPosition).getResponse().setLiked(destroyLike.getLike().getLiked());
                                message.getMedia().getEdges().get(currentPosition).getResponse().setLikesCount(destroyLike.getLike().getLikesCount());
                                com.ralvabex.mybubblz.bus.EventBus.getInstance().setUpdatePosition(globalPosition);
                                com.ralvabex.mybubblz.bus.EventBus.getInstance().postFragmentMessage(this.message);
                            } else if (comment != null) {
                                comment.getMedia().getEdges().get(currentPosition).getResponse().setLiked(destroyLike.getLike().getLiked());
                                comment.getMedia().getEdges().get(currentPosition).getResponse().setLikesCount(destroyLike.getLike().getLikesCount());
                                com.ralvabex.mybubblz.bus.EventBus.getInstance().setUpdatePosition(globalPosition);
                                com.ralvabex.mybubblz.bus.EventBus.getInstance().postFragmentComments(this.comment);
                            } else {
                                AlbumsPhotoFragment albumsPhotoFragment = (AlbumsPhotoFragment) (((android.app.Activity) context).getFragmentManager()
                                        .findFragmentByTag("ViewPhotoListID"));

                                if (albumsPhotoFragment != null) {
                                    albumsPhotoFragment.updateImage(medium, currentPosition);
                                }
                            }
                        }

                    } else if (response.body() != null &&
                            response.body().getErrors() != null &&
                            response.body().getErrors().size() > 0) {

                        // Body errors are only printed here; no snackbar is shown.
                        System.out.println(response.body().getErrors().get(0).getMessage());
                    }

                    // The like icon is enabled again after every handled response.
                    likeObjectView.setEnabled(true);

                }, throwable -> {
                    likeObjectView.setEnabled(true);

                    throwable.printStackTrace();

                    // Only connection and timeout failures show the generic error snackbar; other
                    // failures are just printed.
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar updateMessageError = Snackbar.make(photoListMainLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG);
                        updateMessageError.show();
                    }
                });

        // Added so that onDestroy cancels the call and no callback touches views afterwards.
        compositeSubscription.add(subscription);
    }

    private void setItemRating(final ImageView rating, final TextView ratingCount, String accessToken, String clientId,
                               final Medium medium, final Activity activity) {

        String item;
        // Target order here is note, post, the activity's own medium (the field, not the
        // parameter), and then the photo's Medium with type "Medium". With no activity, the
        // photo's Medium is always used, and the template gets the id, the type and
        // currentRatingPosition.
        if (activity != null) {
            if (note != null) {
                item = String.format(context.getString(R.string.ratingObject), note.getId(), activity.getObjectType(), currentRatingPosition);
            } else if (post != null) {
                item = String.format(context.getString(R.string.ratingObject), post.getId(), activity.getObjectType(), currentRatingPosition);
            } else if (this.medium != null) {
                item = String.format(context.getString(R.string.ratingObject), this.medium.getId(), activity.getObjectType(), currentRatingPosition);
            } else {
                item = String.format(context.getString(R.string.ratingObject), medium.getId(), "Medium", currentRatingPosition);
            }
        } else {
            item = String.format(context.getString(R.string.ratingObject), medium.getId(), "Medium", currentRatingPosition);
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), item);

        Subscription subscription = client.rateObject(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(response.body()));
                    if (response.isSuccessful() &&
                            response.body() != null &&
                            response.body().getErrors() == null) {

                        Rating rate = response.body().getData().getRateObject().getRating();

                        if (rate != null) {
                            // The icon follows the user's own rating, and the count shows the
                            // rounded average, so 3.5 shows 4.
                            setCorrectRatingIcon(rate.getUserRating(), rating);
                            ratingCount.setText(String.format(Locale.getDefault(), "%d", Math.round(rate.getRating())));

                            // The values go into the Medium and back into the list, then into
                            // whichever owner exists, in the same way as in setLikeDislike.
                            if (medium != null) {
                                medium.setRating(rate.getRating());
                                medium.setUserRating(rate.getUserRating());
                                photo.get(currentPosition).setResponse(medium);
                            }

                            if (activity != null) {
                                if (note != null) {
                                    note.getMedia().getEdges().get(currentPosition).setResponse(medium);
                                    note.setRating(rate.getRating());
                                    note.setUserRating(rate.getUserRating());
                                    activity.setNote(note);
                                }

                                if (post != null) {
                                    post.getMedia().getEdges().get(currentPosition).setResponse(medium);
                                    post.setRating(rate.getRating());
                                    post.setUserRating(rate.getUserRating());
                                    activity.setPost(post);
                                }

                                if (this.medium != null) {
                                    activity.setMedium(medium);
                                }

                                if (album != null) {
                                    album.getMedia().getEdges().get(currentPosition).setResponse(medium);
                                    album.setRating(rate.getRating());
                                    album.setUserRating(rate.getUserRating());
                                    activity.setAlbum(album);
                                }

                                // The field takes the updated activity, which is then posted with
                                // globalPosition as the update position.
                                this.activity = activity;
                                com.ralvabex.mybubblz.bus.EventBus.getInstance().setUpdatePosition(globalPosition);
                                com.ralvabex.mybubblz.bus.EventBus.getInstance().postFragmentActivity(activity);

                            } else if (message != null) {
                                message.getMedia().getEdges().get(currentPosition).getResponse().setRating(rate.getRating());
                                message.getMedia().getEdges().get(currentPosition).getResponse().setUserRating(rate.getUserRating());
                                com.ralvabex.mybubblz.bus.EventBus.getInstance().setUpdatePosition(globalPosition);
                                com.ralvabex.mybubblz.bus.EventBus.getInstance().postFragmentMessage(this.message);
                            } else if (comment != null) {
                                comment.getMedia().getEdges().get(currentPosition).getResponse().setRating(rate.getRating());
                                comment.getMedia().getEdges().get(currentPosition).getResponse().setUserRating(rate.getUserRating());
                                com.ralvabex.mybubblz.bus.EventBus.getInstance().setUpdatePosition(globalPosition);
                                com.ralvabex.mybubblz.bus.EventBus.getInstance().postFragmentComments(this.comment);
                            } else {
                                AlbumsPhotoFragment albumsPhotoFragment = (AlbumsPhotoFragment) (((android.app.Activity) context).getFragmentManager()
                                        .findFragmentByTag("ViewPhotoListID"));

                                if (albumsPhotoFragment != null) {
                                    albumsPhotoFragment.updateImage(medium, currentPosition);
                                }
                            }
                        }

                    } else if (response.body() != null &&
                            response.body().getErrors() != null &&
                            response.body().getErrors().size() > 0) {

                        System.out.println(response.body().getErrors().get(0).getMessage());
                        // Unlike likes, a body error is shown to the user in a snackbar with its
                        // first message.
                        Snackbar snackbarError = Snackbar.make(photoListMainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG);
                        snackbarError.show();
                    }

                    // The rating icon is enabled again after every handled response.
                    rating.setEnabled(true);
                }, throwable -> {
                    rating.setEnabled(true);

                    throwable.printStackTrace();

                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar updateMessageError = Snackbar.make(photoListMainLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG);
                        updateMessageError.show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * A two-way choice: values from -10 to -1 get the red icon and anything else the rated icon,
     * so -4 is red while 0 and 3 look the same. Callers that want the default icon for 0 check for
     * it first.
     */
    private void setCorrectRatingIcon(int integer, ImageView ratingImage) {
        if (integer >= -10 && integer <= -1) {
            ratingImage.setImageResource(R.drawable.seek_bar_rating_red);
        } else {
            ratingImage.setImageResource(R.drawable.have_rating);
        }
    }

    /**
     * Fetches the next maxLoadSize photos of album albumId after the given cursor and appends
     * them. The parameter hides the field, so this.cursor in the callback is the field.
     */
    private void getMyGalleryAlbumsPhoto(String accessToken, String clientId, final String cursor, int albumId) {

        // For example, album 7, a page size of 30 and the last cursor fill the query template.
        String item = String.format(getString(R.string.getUserAlbumPhoto), albumId, maxLoadSize, cursor);
        Log.d(TAG, item);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), item);

        Subscription subscription = client.myGalleryAllMedia(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {

                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");

                    // A 401 sends the user back to login. The rest of the handler still runs, but
                    // a 401 is not a success, so nothing is appended.
                    if (response.code() == 401) {
                        new UnauthorizedError((android.app.Activity) context).returnTOLogin();
                    }

                    if (response.isSuccessful() &&
                            response.body() != null &&
                            response.body().getErrors() == null) {

                        Log.d(TAG, new Gson().toJson(response.body()));

                        // An empty page leaves both the cursor and the list unchanged, so a later
                        // load-more sends the same cursor again.
                        if (response.body().getData().getMyGalleryAllMedia().getAlbum().getMedia().getEdges().size() > 0) {
                            // The next cursor is the cursor of the last edge on this page.
                            this.cursor = response.body().getData().getMyGalleryAllMedia().getAlbum().getMedia().getEdges()
                                    .get(response.body().getData().getMyGalleryAllMedia().getAlbum().getMedia().getEdges().size() - 1).getCursor();

                            photo.addAll(response.body().getData().getMyGalleryAllMedia().getAlbum().getMedia().getEdges());

                            // The whole list is redrawn after items are appended at the end.
                            photoListAdapter.notifyDataSetChanged();
                        }

                    } else if (response.body() != null &&
                            response.body().getErrors() != null &&
                            response.body().getErrors().size() > 0) {

                        System.out.println(response.body().getErrors().get(0).getMessage());
                        Snackbar snackbarError = Snackbar.make(photoListMainLayout, response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG);
                        snackbarError.show();
                    }
                }, throwable -> {

                    throwable.printStackTrace();

                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar updateMessageError = Snackbar.make(photoListMainLayout, context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG);
                        updateMessageError.show();
                    }
                });
        compositeSubscription.add(subscription);
    }

    //endregion

    //region Load More

    private OnLoadMoreListener loadMorePhotoListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            Log.e(TAG, "Load More");

            // Pages only with a usable cursor and at least maxLoadSize items: 12 items from the
            // caller never page, 30 do, and each appended page keeps the size above that bar.
            if (cursor != null && !cursor.isEmpty() && photo.size() >= maxLoadSize)
                getMyGalleryAlbumsPhoto(user.getAccessToken(), user.getClientId(), cursor, albumId);
        }
    };

    //endregion

    //region Global Servers Variables

    private Subscriber eventSubscriber;
    /**
     * Host references filled in onCreate; only the one matching the host's type is non-null.
     */
    private MainActivity mainActivity;
    private FriendActivity friendActivity;
    private BubbleActivity bubbleActivity;

    //endregion

    //region Lifecycle Override Methods

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the subtitle this screen set.
        if (mainActivity != null) {
            mainActivity.setActionBarSubtitle("");
        } else if (bubbleActivity != null && bubbleActivity.getSupportActionBar() != null) {
            bubbleActivity.getSupportActionBar().setSubtitle(null);
        } else if (friendActivity != null && friendActivity.getSupportActionBar() != null) {
            friendActivity.getSupportActionBar().setSubtitle(null);
        }

        // Cancels pending server calls and drops the reference.
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }

        // Stops the bus subscriber, so later Medium updates no longer reach this fragment's list.
        if (eventSubscriber != null && !eventSubscriber.isUnsubscribed())
            eventSubscriber.unsubscribe();

        if (photoListAdapter != null)
            photoListAdapter.clearTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Video handling stops while paused and is registered again in onResume.
        Toro.unregister(photoListRecyclerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        Toro.register(photoListRecyclerView);
        // Shows the photo container again, for example after returning from the feed detail that
        // hid it; it is null only if the host layout lacks the container.
        if (photoFrame != null)
            photoFrame.setVisibility(View.VISIBLE);
    }

    //endregion

}
