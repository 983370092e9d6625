/*
 * Builds the media grid for one feed post, chat message or comment. The constructors copy up to
 * ten media entries, read the stored user and the screen width, then pick a row pattern that
 * inflates one-, two-, three- or four-cell layouts into the given container. Each row builder
 * fills its cells through shared helpers that advance a single position cursor, so media fill the
 * cells in list order. A cell loads its picture through Picasso or Ion, plays a lone feed video in
 * an ExoPlayer view, or, while its medium still has a recording job, polls the server every two
 * seconds on a Timer until the job ends. A finished job swaps in the new medium and rebuilds the
 * whole grid, a tap opens a photo list fragment, and cancelAllTimer stops all polling.
 */
package com.ralvabex.mybubblz.utils.asymetric;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.AnimateGifMode;
import com.koushikdutta.ion.builder.Builders;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.fragment.photo.PhotoListFragment;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Comments;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Message;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.wang.avi.AVLoadingIndicatorView;

import im.ene.toro.exoplayer2.ExoPlayerHelper;
import im.ene.toro.exoplayer2.ExoPlayerView;
import im.ene.toro.exoplayer2.PlayerCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * This class is responsible for display images on feeds, activity view, chat list and comments list
 */
public class CreateMultiImageView implements View.OnClickListener {
    private static final String TAG = CreateMultiImageView.class.getSimpleName();

    /**
     * These values are stored under the R.id.isAnimation tag of each GifImageView: IS_IMAGE once a
     * cell is set up, IS_ANIMATING when Ion's load callback starts the animation, and
     * IS_STOP_ANIMATING when the view reports that its animation stopped.
     */
    private static final int IS_STOP_ANIMATING = 2;
    private static final int IS_ANIMATING = 1;
    private static final int IS_IMAGE = -1;
    /**
     * media is the full list given by the caller and is what the photo fragment receives.
     * firstTenMedium holds the same Edge objects for at most the first ten, and only these are
     * drawn or polled.
     */
    private ArrayList<Edge<Medium>> media, firstTenMedium = new ArrayList<>();
    /**
     * Maps each drawn medium's id to its recording job id, which may be null;
     * getVideoUploadingProgress reads it to build the progress request body.
     */
    private HashMap<Integer, String> uploadVideo = new HashMap<>();
    private Activity activity;
    private LinearLayout main;
    private android.app.Activity context;
    private Picasso picasso;
    private Comments comments;
    /**
     * position is the cursor into firstTenMedium shared by every cell builder. Each built cell
     * moves it up by one, so it must be 0 before a full grid build. globalPosition is only passed
     * on to the photo fragment.
     */
    private int position = 0, globalPosition = 0;
    private RestInterface client;
    private User user;
    private int width;
    private Message message;
    /**
     * Holds only the most recent progress request; each poll replaces it.
     */
    private Subscription getUploadProgressSubscription;
    /**
     * Holds one Timer per medium id that has a recording job. The constructor's entries are never
     * scheduled; checkRecordingJob and getViewOne replace them and cancel whatever they replace.
     */
    private HashMap<Integer, Timer> timerForProgress = new HashMap<>();
    private View itemView;
    /**
     * Playback position handed to the player on resume; -1 means none is stored.
     */
    private long playingPosition=-1;
    /**
     * These are set only when getViewOne builds the inline player for a single feed video;
     * otherwise they stay null, so callers must check before use.
     */
    public ExoPlayerView exoPlayerView;
    public TextView vInfo;
    public ImageView thumbnail;

    /**
     * Feed and comment constructor. All the work happens here, so the container receives its rows
     * as soon as the object exists. The user comes from the JSON under the "user" key of the
     * default shared preferences; when that key is absent, Gson returns null for the user.
     */
    public CreateMultiImageView(android.app.Activity context, Activity activity, ArrayList<Edge<Medium>> media, LinearLayout main, int globalPosition, Comments comments, View itemView) {
        this.media = media;
        this.activity = activity;
        this.context = context;
        this.main = main;
        this.comments = comments;
        this.globalPosition = globalPosition;
        this.itemView = itemView;
        picasso = Picasso.with(context);
        client = new RestClient().getApiService();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("user", null);
        user = gson.fromJson(json, User.class);

        // Caps the drawn media at ten. A list of 14 gives entries 0 to 9, and the rest can only be
        // reached through the photo fragment.
        if (media.size() > 10) {
            for (int i = 0; i < 10; i++) {
                firstTenMedium.add(media.get(i));
            }
        } else {
            firstTenMedium.addAll(media);
        }
        // Records each medium's job id and reserves a Timer for those whose job id is non-empty,
        // before any cell is built.
        for (Edge<Medium> medium : firstTenMedium) {
            uploadVideo.put(medium.getResponse().getId(), medium.getResponse().getRecodingJobId());
            if (medium.getResponse().getRecodingJobId() != null && !medium.getResponse().getRecodingJobId().isEmpty()) {
                timerForProgress.put(medium.getResponse().getId(), new Timer());
            }
        }


        // The screen width in pixels sizes every cell, so it must be read before the rows are
        // built below.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;

        // Must stay last, because the rows read firstTenMedium, width and the timer map, all
        // filled above.
        getImageDependsOnSize(firstTenMedium.size());
    }

    /**
     * Same setup as the first constructor plus a playback position. The position is stored before
     * the grid is built so that getViewOne can resume a single feed video there.
     */
    public CreateMultiImageView(android.app.Activity context, Activity activity, ArrayList<Edge<Medium>> media, LinearLayout main, int globalPosition, Comments comments, View itemView ,long playingPosition) {
        this.media = media;
        this.activity = activity;
        this.context = context;
        this.main = main;
        this.comments = comments;
        this.globalPosition = globalPosition;
        this.itemView = itemView;
        this.playingPosition = playingPosition;
        client = new RestClient().getApiService();
        picasso = Picasso.with(context);


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("user", null);
        user = gson.fromJson(json, User.class);
        Log.d(TAG,"playing position "+playingPosition);
        if (media.size() > 10) {
            for (int i = 0; i < 10; i++) {
                firstTenMedium.add(media.get(i));
            }
        } else {
            firstTenMedium.addAll(media);
        }
        for (Edge<Medium> medium : firstTenMedium) {
            uploadVideo.put(medium.getResponse().getId(), medium.getResponse().getRecodingJobId());
            if (medium.getResponse().getRecodingJobId() != null && !medium.getResponse().getRecodingJobId().isEmpty()) {
                timerForProgress.put(medium.getResponse().getId(), new Timer());
            }
        }


        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;

        getImageDependsOnSize(firstTenMedium.size());
    }

    /**
     * Chat message constructor. activity and comments are left null and message is set, so
     * getViewOne never takes its inline player branch, which requires activity to be set and
     * message to be null.
     */
    public CreateMultiImageView(android.app.Activity context, ArrayList<Edge<Medium>> media, int globalPosition, LinearLayout main, Message message, View itemView) {
        this.media = media;
        this.context = context;
        this.main = main;
        this.globalPosition = globalPosition;
        this.message = message;
        this.itemView = itemView;

        client = new RestClient().getApiService();
        picasso = Picasso.with(context);


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = sharedPreferences.getString("user", null);
        user = gson.fromJson(json, User.class);

        if (media.size() > 10) {
            for (int i = 0; i < 10; i++) {
                firstTenMedium.add(media.get(i));
            }
        } else {
            firstTenMedium.addAll(media);
        }
        for (Edge<Medium> medium : firstTenMedium) {
            uploadVideo.put(medium.getResponse().getId(), medium.getResponse().getRecodingJobId());
            if (medium.getResponse().getRecodingJobId() != null && !medium.getResponse().getRecodingJobId().isEmpty()) {
                timerForProgress.put(medium.getResponse().getId(), new Timer());
            }
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;

        getImageDependsOnSize(firstTenMedium.size());
    }

    /**
     * itemView supplies the context and handler for the video media source. A new value therefore
     * only affects cells built after this call, such as the rebuild after a finished upload.
     */
    public void setItemView(View itemView) {
        this.itemView = itemView;
    }

    @Override
    public void onClick(View v) {
        // Reads the index that the cell builders stored under R.id.position and opens the photo
        // list at that medium.
        int position = (int) v.getTag(R.id.position);
        startViewPhoto(position);
    }

    /*
     * start the view photo fragment
     * */
    private void startViewPhoto(int position) {

        // Passes the full media list as JSON, not just the first ten, together with the post and
        // comment objects. A null activity or comments is written by Gson as the text null.
        Fragment viewPhotoFragment = new PhotoListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putInt("global", globalPosition);
        bundle.putString("media", new Gson().toJson(media));
        bundle.putString("activity", new Gson().toJson(activity));
        bundle.putString("comment", new Gson().toJson(comments));
        viewPhotoFragment.setArguments(bundle);
        // The fragment is added on top of R.id.content_frame_photo and put on the back stack, so
        // Back removes it and shows what was beneath.
        context.getFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .add(R.id.content_frame_photo, viewPhotoFragment, "ViewPhotoID")
                .commit();
    }

    /**
     * Called before a rebuild; without it, a rebuilt grid would be appended below the old one.
     */
    public void clearMainView() {
        if (main != null) {
            main.removeAllViews();
        }
    }

    /*
     * Implement the logic for displaying the image
     * @param count number of image/video to display
     * @param gifImageView image view where th image display
     * */
    private void handleDisplayingImageLogic(GifImageView gifImageView, int count) {
        // createdAt stays 0 when the date is missing or doesn't match the pattern. That makes
        // elapsed equal to the whole current time, which is far more than a day.
        long createdAt = 0;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssz");
            Date parsedDate = simpleDateFormat.parse(firstTenMedium.get(position).getResponse().getCreatedAt());
            createdAt = parsedDate.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: a medium created 30 hours ago gives an elapsed time of 108,000,000 ms, above
        // DAY_IN_MILLIS of 86,400,000, so its thumbnail is loaded. A null date always takes the
        // full picture.
        long elapsed = System.currentTimeMillis() - createdAt;
        // media older than a day is shown from its thumbnail
        if (firstTenMedium.get(position).getResponse().getCreatedAt() != null && elapsed >= DateUtils.DAY_IN_MILLIS) {
            imageResizeLogic(count, gifImageView, "" + firstTenMedium.get(position).getResponse().getThumbUrl());
        } else {
            // Prefixing with an empty string turns a null URL into the text null instead of
            // passing null to Picasso.
            imageResizeLogic(count, gifImageView, "" + firstTenMedium.get(position).getResponse().getPictureUrl());
        }
    }

    /*
     * set image with certain size
     * @count number of image need to display
     * @param imageView imageView where image display
     * @param url link of image
     * */
    private void imageResizeLogic(int count, ImageView imageView, String url) {
        // A lone image keeps its natural size. In a row of count cells, each image is decoded as a
        // square of width/count and center-cropped; for example, a 1080 px screen with three cells
        // gives 360 by 360.
        if (count <= 1) {
            picasso
                    .load(url)
                    .into(imageView);
        } else {
            RequestCreator requestCreator = picasso
                    .load(url);
            requestCreator.resize(width / count, width / count);
            requestCreator.centerCrop().into(imageView);
        }
    }

    /**
     * Handle the display logic of images according to media type
     *
     * @param count Number of images
     */
    private void checkRecordingJob(GifImageView gifImageView, ImageView isVideo, AVLoadingIndicatorView videoInProgress, int count) {
        // Fills one grid cell from the medium at the cursor, then advances the cursor whichever
        // branch runs.
        if (firstTenMedium.get(position).getResponse().getRecodingJobId() != null && !firstTenMedium.get(position).getResponse().getRecodingJobId().isEmpty()) {
            // A medium that is still being recorded shows only the spinner. Its picture and video
            // marker stay hidden, and no click handler or tags are set until the rebuild after the
            // job finishes.
            videoInProgress.show();
            gifImageView.setVisibility(View.INVISIBLE);
            isVideo.setVisibility(View.INVISIBLE);
            int mediumId = firstTenMedium.get(position).getResponse().getId();

            // The Handler is bound to the thread that builds the cell. The Timer thread posts each
            // poll to it, so the request and its view updates start on that thread.
            final Handler handler = new Handler();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(() -> {
                        try {
                            getVideoUploadingProgress(user.getAccessToken(), user.getClientId(), mediumId, videoInProgress, gifImageView, isVideo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            };
            // Replacing the map entry and cancelling the old Timer keeps a single poller per
            // medium, even when the same medium is built again. Polling starts at once and repeats
            // every 2000 ms until getVideoUploadingProgress sees a final state or cancelAllTimer
            // runs.
            Timer oldTimer = timerForProgress.put(mediumId, new Timer());
            if (oldTimer != null) {
                oldTimer.cancel();
            }
            timerForProgress.get(mediumId).schedule(timerTask, 0, 2000);
        } else {
            // For a ready medium, the spinner stays until a load callback hides it, and the play
            // marker is shown only when the medium has at least one video link.
            videoInProgress.show();
            gifImageView.setVisibility(View.VISIBLE);
            if (firstTenMedium.get(position).getResponse().getVideoLinks() != null &&
                    firstTenMedium.get(position).getResponse().getVideoLinks().size() > 0) {
                isVideo.setVisibility(View.VISIBLE);
            } else {
                isVideo.setVisibility(View.INVISIBLE);
            }
            String shortUrl = firstTenMedium.get(position).getResponse().getPictureUrl();
            // Takes the text from the last dot onward, so a URL ending in a.gif yields .gif. Any
            // extension containing gif is loaded through Ion so it can animate, sized to the cell
            // square.
            String string = shortUrl.substring(shortUrl.lastIndexOf('.'));
            Log.d("GIF", string);
            if (string.contains("gif")) {
                ((Builders.IV.F) ((Builders.IV.F) ((Builders.IV.F) Ion.with(gifImageView)
                        .animateGif(AnimateGifMode.ANIMATE))
                        .resize(width / count, width / count)).centerCrop()).load("" + firstTenMedium.get(position).getResponse().getPictureUrl())
                        .setCallback(IonFutureCallback(gifImageView, videoInProgress));
            } else {
                // Other pictures go through Picasso, using the thumbnail-or-picture choice and
                // square sizing of handleDisplayingImageLogic.
                handleDisplayingImageLogic(gifImageView, count);
            }
            gifImageView.setClickable(true);
            gifImageView.setOnClickListener(this);
            // The picture and its video marker carry the same index, so tapping either opens the
            // photo list at this medium.
            gifImageView.setTag(R.id.position, position);
            isVideo.setTag(R.id.position, position);
            gifImageView.setTag(R.id.isAnimation, IS_IMAGE);
        }
        position++;
    }

    /**
     * Logic imitation for single image
     */
    public View getViewOne() {
        // Builds a full-width single cell. The branches, in order: a lone ready video in a feed
        // post plays inline; a medium with a recording job polls; a lone picture is sized to 90
        // percent of the screen width; otherwise the picture is loaded as a width-by-width square.
        View view = context.getLayoutInflater().inflate(R.layout.layout_one_image, null);
        GifImageView gifImageView = view.findViewById(R.id.a11);
        ImageView isVideo = view.findViewById(R.id.isVideoA11);
        AVLoadingIndicatorView videoInProgress = view.findViewById(R.id.videoInProgress);
        // The view is inflated with a null parent, so it stays detached until
        // getImageDependsOnSize adds it to the container.
        isVideo.setOnClickListener(this);


        ArrayList<String> videoLinks = firstTenMedium.get(position).getResponse().getVideoLinks();
        String recodingJobId = firstTenMedium.get(position).getResponse().getRecodingJobId();
        // Only a single medium with video links and no job id can reach the inline player. A grid
        // whose first cell is a video falls through to the picture branches below.
        if (firstTenMedium.size() == 1 && videoLinks != null && videoLinks.size() > 0 && recodingJobId == null) {
            // Inline playback needs a feed post with no message or comments attached; the other
            // owners get a picture with a play marker instead.
            if (activity != null && message == null && comments == null) {
                videoInProgress.show();
                gifImageView.setVisibility(View.GONE);
                isVideo.setVisibility(View.GONE);
                RelativeLayout layout = view.findViewById(R.id.videoRelative);
                vInfo = view.findViewById(R.id.info);
                thumbnail = view.findViewById(R.id.thumbnail);
                layout.setVisibility(View.VISIBLE);
                exoPlayerView = view.findViewById(R.id.v11);
                exoPlayerView.setPlayerCallback(playerCallback);
                vInfo.setVisibility(View.GONE);
                exoPlayerView.setVolume(1f);

                // The stream is built from the first video link only, using the row view's context
                // and handler, with the app name in the user agent.
                MediaSource mediaSource = ExoPlayerHelper.buildMediaSource(itemView.getContext(),
                        Uri.parse(videoLinks.get(0)),
                        new DefaultDataSourceFactory(context, Util.getUserAgent(context, "MyBubblz")),
                        itemView.getHandler(),
                        null);

                try {
                    // A stored playback position is applied before the media source is attached,
                    // so the player continues from there instead of starting at zero.
                    if(playingPosition!=-1) {
                        exoPlayerView.setResumePosition(playingPosition);
                    }
                    exoPlayerView.setMediaSource(mediaSource, true);
                } catch (ParserException e) {
                    // A ParserException from attaching the source is only printed, and the cell
                    // keeps the layout set above.
                    e.printStackTrace();
                }

            } else if (message != null && firstTenMedium.get(position).getResponse().getRecodingJobId() != null) {
                videoInProgress.show();
                gifImageView.setVisibility(View.GONE);
                isVideo.setVisibility(View.GONE);
            } else {
                // A single video outside a feed post loads its picture through Ion with CENTER
                // scaling, and the play marker stays visible so a tap opens the photo list.
                videoInProgress.show();
                isVideo.setVisibility(View.VISIBLE);
                gifImageView.setScaleType(ImageView.ScaleType.CENTER);
                // When the GIF stops playing, the tag moves to IS_STOP_ANIMATING. This listener
                // can fire after the tags set at the end of this method, and its value then wins.
                gifImageView.setOnAnimationStop(new GifImageView.OnAnimationStop() {
                    @Override
                    public void onAnimationStop() {
                        Log.d(TAG, "onStop callback");
                        gifImageView.setTag(R.id.isAnimation, IS_STOP_ANIMATING);
                    }
                });
                Ion
                        .with(gifImageView)
                        .load("" + firstTenMedium.get(position).getResponse().getPictureUrl())
                        .setCallback(IonFutureCallback(gifImageView, videoInProgress));
            }
        } else if (firstTenMedium.get(position).getResponse().getRecodingJobId() != null && !firstTenMedium.get(position).getResponse().getRecodingJobId().isEmpty()) {
            // Same polling setup as in checkRecordingJob, applied to the single cell.
            videoInProgress.show();
            gifImageView.setVisibility(View.INVISIBLE);
            isVideo.setVisibility(View.INVISIBLE);
            int mediumId = firstTenMedium.get(position).getResponse().getId();
            final Handler handler = new Handler();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(() -> {
                        try {
                            getVideoUploadingProgress(user.getAccessToken(), user.getClientId(), mediumId, videoInProgress, gifImageView, isVideo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            };
            Timer oldTimer = timerForProgress.put(mediumId, new Timer());
            if (oldTimer != null) {
                oldTimer.cancel();
            }
            timerForProgress.get(mediumId).schedule(timerTask, 0, 2000);
        } else if (firstTenMedium.size() == 1) {
            // A lone picture is a square of 90 percent of the screen width, for example 972 by 972
            // on a 1080 px screen, center-cropped.
            gifImageView.getLayoutParams().width = (int) (width * 0.9);
            gifImageView.getLayoutParams().height = (int) (width * 0.9);
            gifImageView.requestLayout();
            gifImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            gifImageView.setOnAnimationStop(() -> {
                Log.d(TAG, "onStop callback");
                gifImageView.setTag(R.id.isAnimation, IS_STOP_ANIMATING);
            });
            String shortUrl = firstTenMedium.get(position).getResponse().getPictureUrl();
            // A null picture URL leaves the cell empty; only the tags and click handler below are
            // set.
            if (shortUrl != null) {
                String string = shortUrl.substring(shortUrl.lastIndexOf('.'));
                Log.d("GIF", string);

                if (string.contains("gif")) {
                    ((Builders.IV.F) Ion.with(gifImageView)
                            .animateGif(AnimateGifMode.ANIMATE))
                            .load("" + firstTenMedium.get(position).getResponse().getPictureUrl())
                            .setCallback(IonFutureCallback(gifImageView, videoInProgress));
                } else {
                    handleDisplayingImageLogic(gifImageView, 1);
                }
            }

        } else {
            // Reached for the first cell of a multi-medium grid, as in the layout for three. The
            // picture is decoded as a full-width square and the video marker is hidden.
            gifImageView.setVisibility(View.VISIBLE);
            isVideo.setVisibility(View.GONE);
            gifImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Same age test as handleDisplayingImageLogic, but Ion loads the chosen URL so that
            // GIFs animate.
            long createdAt = 0;
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssz");
                Date parsedDate = simpleDateFormat.parse(firstTenMedium.get(position).getResponse().getCreatedAt());
                createdAt = parsedDate.getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            long elapsed = System.currentTimeMillis() - createdAt;

            // media older than a day is shown from its thumbnail
            if (firstTenMedium.get(position).getResponse().getCreatedAt() != null && elapsed >= DateUtils.DAY_IN_MILLIS) {
                ((Builders.IV.F) ((Builders.IV.F) ((Builders.IV.F) Ion.with(gifImageView)
                        .animateGif(AnimateGifMode.ANIMATE))
                        .resize(width, width))
                        .centerCrop())
                        .load("" + firstTenMedium.get(position).getResponse().getThumbUrl())
                        .setCallback(IonFutureCallback(gifImageView, videoInProgress));
            } else {
                ((Builders.IV.F) ((Builders.IV.F) ((Builders.IV.F) Ion.with(gifImageView)
                        .animateGif(AnimateGifMode.ANIMATE))
                        .resize(width, width))
                        .centerCrop())
                        .load("" + firstTenMedium.get(position).getResponse().getPictureUrl())
                        .setCallback(IonFutureCallback(gifImageView, videoInProgress));
            }
        }

        // Runs for every branch, including the player and polling ones, and moves the cursor past
        // this medium.
        gifImageView.setClickable(true);
        gifImageView.setOnClickListener(this);
        gifImageView.setTag(R.id.position, position);
        isVideo.setTag(R.id.position, position);
        gifImageView.setTag(R.id.isAnimation, IS_IMAGE);
        position++;
        return view;
    }

    /**
     * Field initializers run before any constructor body, so this callback already exists when a
     * constructor builds the player. It only logs state changes, and onPlayerError returns false.
     */
    private PlayerCallback playerCallback = new PlayerCallback() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d(TAG, "onPlayerStateChanged() called with: playWhenReady = [" + playWhenReady + "], playbackState = [" + playbackState + "]");
        }

        @Override
        public boolean onPlayerError(Exception e) {
            return false;
        }
    };

    /**
     * Logic imitation for double images
     */
    public View getViewTwo() {
        // Each checkRecordingJob call takes the next medium from the cursor, so the left cell gets
        // the earlier one. Every cell is decoded at half the screen width.
        View view = context.getLayoutInflater().inflate(R.layout.layout_two_image, null);

        GifImageView gifImageView1 = view.findViewById(R.id.a21);
        GifImageView gifImageView2 = view.findViewById(R.id.a22);

        ImageView isVideoA21 = view.findViewById(R.id.isVideoA21);
        ImageView isVideoA22 = view.findViewById(R.id.isVideoA22);
        isVideoA21.setOnClickListener(this);
        isVideoA22.setOnClickListener(this);

        AVLoadingIndicatorView videoInProgress21 = view.findViewById(R.id.videoInProgress21);
        AVLoadingIndicatorView videoInProgress22 = view.findViewById(R.id.videoInProgress22);
        checkRecordingJob(gifImageView1, isVideoA21, videoInProgress21, 2);
        checkRecordingJob(gifImageView2, isVideoA22, videoInProgress22, 2);
        return view;
    }

    /**
     * Logic imitation for three images
     */
    public View getViewThree() {
        // Three cells in list order, each a square of a third of the screen width.
        View view = context.getLayoutInflater().inflate(R.layout.layout_three_image, null);

        GifImageView gifImageView1 = view.findViewById(R.id.a31);
        GifImageView gifImageView2 = view.findViewById(R.id.a32);
        GifImageView gifImageView3 = view.findViewById(R.id.a33);

        ImageView isVideoA31 = view.findViewById(R.id.isVideoA31);
        ImageView isVideoA32 = view.findViewById(R.id.isVideoA32);
        ImageView isVideoA33 = view.findViewById(R.id.isVideoA33);
        isVideoA31.setOnClickListener(this);
        isVideoA32.setOnClickListener(this);
        isVideoA33.setOnClickListener(this);

        AVLoadingIndicatorView videoInProgress31 = view.findViewById(R.id.videoInProgress31);
        AVLoadingIndicatorView videoInProgress32 = view.findViewById(R.id.videoInProgress32);
        AVLoadingIndicatorView videoInProgress33 = view.findViewById(R.id.videoInProgress33);
        checkRecordingJob(gifImageView1, isVideoA31, videoInProgress31, 3);
        checkRecordingJob(gifImageView2, isVideoA32, videoInProgress32, 3);
        checkRecordingJob(gifImageView3, isVideoA33, videoInProgress33, 3);
        return view;
    }

    /**
     * Logic imitation for four images
     */
    public View getViewFour() {
        // Four cells in list order, each a square of a quarter of the screen width. The video
        // markers of this row get no click listener, so taps here go through the picture views.
        View view = context.getLayoutInflater().inflate(R.layout.layout_four_image, null);

        GifImageView gifImageView1 = view.findViewById(R.id.a41);
        GifImageView gifImageView2 = view.findViewById(R.id.a42);
        GifImageView gifImageView3 = view.findViewById(R.id.a43);
        GifImageView gifImageView4 = view.findViewById(R.id.a44);

        ImageView isVideoA41 = view.findViewById(R.id.isVideoA41);
        ImageView isVideoA42 = view.findViewById(R.id.isVideoA42);
        ImageView isVideoA43 = view.findViewById(R.id.isVideoA43);
        ImageView isVideoA44 = view.findViewById(R.id.isVideoA44);
        AVLoadingIndicatorView videoInProgress41 = view.findViewById(R.id.videoInProgress41);
        AVLoadingIndicatorView videoInProgress42 = view.findViewById(R.id.videoInProgress42);
        AVLoadingIndicatorView videoInProgress43 = view.findViewById(R.id.videoInProgress43);
        AVLoadingIndicatorView videoInProgress44 = view.findViewById(R.id.videoInProgress44);
        checkRecordingJob(gifImageView1, isVideoA41, videoInProgress41, 4);
        checkRecordingJob(gifImageView2, isVideoA42, videoInProgress42, 4);
        checkRecordingJob(gifImageView3, isVideoA43, videoInProgress43, 4);
        checkRecordingJob(gifImageView4, isVideoA44, videoInProgress44, 4);
        return view;
    }

    /**
     * Logic imitation according to number of images
     *
     * @param count number of images
     */
    private void getImageDependsOnSize(int count) {
        // Splits the count into rows whose cell counts add up to it: 7 becomes rows of 2, 2 and 3,
        // and 10 becomes 2, 4 and 4. Each cell takes one medium, so the sum must equal the count.
        // For three, a full-width single is followed by a pair.
        if (count == 1) {
            main.addView(getViewOne());
        } else if (count == 2) {
            main.addView(getViewTwo());
        } else if (count == 3) {
            main.addView(getViewOne());
            main.addView(getViewTwo());
        } else if (count == 4) {
            main.addView(getViewTwo());
            main.addView(getViewTwo());
        } else if (count == 5) {
            main.addView(getViewTwo());
            main.addView(getViewThree());
        } else if (count == 6) {
            main.addView(getViewThree());
            main.addView(getViewThree());
        } else if (count == 7) {
            main.addView(getViewTwo());
            main.addView(getViewTwo());
            main.addView(getViewThree());
        } else if (count == 8) {
            main.addView(getViewTwo());
            main.addView(getViewThree());
            main.addView(getViewThree());
        } else if (count == 9) {
            main.addView(getViewTwo());
            main.addView(getViewThree());
            main.addView(getViewFour());
        } else if (count == 10) {
            main.addView(getViewTwo());
            main.addView(getViewFour());
            main.addView(getViewFour());
        } else {
            // Fallback for counts not listed above: rows of three, plus one extra row when the
            // count isn't a multiple of three. A count of 0 gives 0 rows, so an empty list adds
            // nothing.
            int checkLastImages = 0;
            if (count % 3 == 0) {
                checkLastImages = 0;
            } else {
                checkLastImages = 1;
            }
            for (int i = 0; i < ((count / 3) + checkLastImages); i++) {
                main.addView(getViewThree());
            }
        }
    }

    /*
     * Callback for ion library
     * @param gifImageView view where image display
     * @param videoInProgress animation during image loading
     * */
    private FutureCallback<ImageView> IonFutureCallback(GifImageView gifImageView, AVLoadingIndicatorView videoInProgress) {
        // The error argument is ignored, so a failed load still hides the spinner and starts the
        // animation, and the tag ends up as IS_ANIMATING either way.
        return (e, result) -> {
            videoInProgress.hide();
            gifImageView.setTag(R.id.isAnimation, IS_ANIMATING);
            gifImageView.startAnimation();
            if (gifImageView.isAnimating()) {
                gifImageView.setTag(R.id.isAnimation, IS_ANIMATING);
            }
        };
    }

    /*
     *  get video upload status from server
     * @param accessToken user access token
     * @param clientId user client id
     * @param mediumId medium id
     * @param videoInProgress animation while the video is processing
     * @param gifImageView image view to load thumbnail
     * @param isVideo image display if video medium exist
     * */
    private void getVideoUploadingProgress(String accessToken, String clientId, int mediumId, AVLoadingIndicatorView videoInProgress, GifImageView gifImageView, ImageView isVideo) {
        // The request body comes from a string resource formatted with this medium's recording job
        // id and then its id. It is sent as JSON along with the user's token and client id.
        String json = String.format(context.getResources().getString(R.string.videoUploadingProgress), uploadVideo.get(mediumId), mediumId);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        // Stores the subscription so cancelAllTimer can stop it. A failed request only prints its
        // stack trace, and the Timer tries again on its next tick.
        getUploadProgressSubscription = client.videoUploadingProgress(accessToken, clientId, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Log.d("TAG", new Gson().toJson(response.body()));
                        String state = response.body().getData().getUploadVideoProgress().getState();
                        // Finished, failed and cancelled are the final states. Each one stops the
                        // spinner and this medium's Timer, while any other state leaves the next
                        // tick to poll again.
                        if (state.equals(context.getString(R.string.video_progress_state_finished)) || state.equals(context.getString(R.string.video_progress_state_failed)) || state.equals(context.getString(R.string.video_progress_state_cancelled))) {
                            videoInProgress.hide();
                            timerForProgress.get(mediumId).cancel();
                            if (state.equals(context.getString(R.string.video_progress_state_finished))) {
                                // Only a finished job brings a new medium. It replaces the
                                // matching entry in both lists, which can hold the same Edge
                                // object, so the rebuild and the photo fragment both see it.
                                for (int j = 0; j < media.size(); j++) {
                                    if (media.get(j).getResponse().getId() == mediumId) {
                                        media.get(j).setResponse(response.body().getData().getUploadVideoProgress().getMedium());
                                        break;
                                    }
                                }
                                for (int j = 0; j < firstTenMedium.size(); j++) {
                                    if (firstTenMedium.get(j).getResponse().getId() == mediumId) {
                                        firstTenMedium.get(j).setResponse(response.body().getData().getUploadVideoProgress().getMedium());
                                        this.position = j;
                                        break;
                                    }
                                }
                                // The grid is rebuilt from scratch: the old rows are removed and
                                // the cursor restarts at the first medium, so every cell is filled
                                // again in list order.
                                clearMainView();
                                position = 0;
                                getImageDependsOnSize(firstTenMedium.size());
                                // Unsubscribes only after a finished job; a failed or cancelled
                                // result leaves the subscription as it is.
                                getUploadProgressSubscription.unsubscribe();
                            }
                        }
                    } else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
                        // An error reply prints only the first error's message, and the Timer
                        // keeps polling.
                        System.out.println(response.body().getErrors().get(0).getMessage());
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Stops polling for this object. It refreshes the job id map, cancels the Timer of each drawn
     * medium that still has a non-empty job id, empties the timer map, and unsubscribes the last
     * progress request. A second call finds an empty map and an already unsubscribed request.
     */
    public void cancelAllTimer() {
        for (Edge<Medium> medium : firstTenMedium) {
            uploadVideo.put(medium.getResponse().getId(), medium.getResponse().getRecodingJobId());
            if (medium.getResponse().getRecodingJobId() != null && !medium.getResponse().getRecodingJobId().isEmpty()) {
                if (timerForProgress != null && timerForProgress.get(medium.getResponse().getId()) != null) {
                    timerForProgress.get(medium.getResponse().getId()).cancel();
                }

            }
        }
        if (timerForProgress != null) {
            timerForProgress.clear();
        }
        if (getUploadProgressSubscription != null && !getUploadProgressSubscription.isUnsubscribed()) {
            getUploadProgressSubscription.unsubscribe();
        }
    }
}
