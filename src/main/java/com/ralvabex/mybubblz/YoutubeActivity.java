/*
 * Plays one YouTube video full screen, starting from a second given by the launching Intent or
 * restored from saved state, and hands the playback position back to the caller. The player
 * listener keeps second and isPlay current while the video runs. onSaveInstanceState writes them
 * out across recreation, and sendStateVideo packs them into the activity result. Both the back
 * button and leaving full screen set that result and then finish, so exiting full screen closes
 * the screen.
 */
package com.ralvabex.mybubblz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.ralvabex.mybubblz.utils.video.FullScreenHelper;
import com.ralvabex.mybubblz.utils.video.YouTubeDataEndpoint;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class YoutubeActivity extends AppCompatActivity {

    /**
     * The same keys name the launching Intent extras, the saved-state bundle entries and the
     * result extras, so callers read the result with these constants.
     */
    public static final String CODE_VIDEO = "CODE_VIDEO";
    public static final String SECOND = "SECOND";
    public static final String IS_PLAY = "IS_PLAY";
    public static final String POSITION = "POSITION";

    float second;
    boolean isPlay;
    String code;
    private int position;

    YouTubePlayerView youTubePlayerView;

    private FullScreenHelper fullScreenHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);
        youTubePlayerView = (YouTubePlayerView) findViewById(R.id.video);
        fullScreenHelper = new FullScreenHelper(this);


        // On a fresh launch the defaults are 0 seconds and position -1, and isPlay stays false. On
        // recreation every value comes from the bundle instead.
        if (savedInstanceState == null) {
            code = getIntent().getStringExtra(CODE_VIDEO);
            second = getIntent().getFloatExtra(SECOND, 0f);
            position = getIntent().getIntExtra(POSITION, -1);
        } else {
            code = savedInstanceState.getString(CODE_VIDEO);
            second = savedInstanceState.getFloat(SECOND);
            isPlay = savedInstanceState.getBoolean(IS_PLAY);
            position = savedInstanceState.getInt(POSITION);
        }


        youTubePlayerView.initialize(player -> {
            player.addListener(new AbstractYouTubePlayerListener() {
                @Override
                public void onReady() {
                    // A start of 0 only cues the video, so nothing plays until the user taps. Any
                    // other value, for example 42.5, loads the video and starts it at 42.5
                    // seconds.
                    if (second == 0) {
                        player.cueVideo(code, 0f);
                    } else {
                        player.loadVideo(code, second);
                    }
                    setVideoTitle(youTubePlayerView.getPlayerUIController(), code);
                }

                @Override
                public void onCurrentSecond(float sec) {
                    super.onCurrentSecond(sec);
                    // Tracking every reported second lets a saved or returned state resume where
                    // playback actually stopped.
                    second = sec;
                }

                @Override
                public void onStateChange(PlayerConstants.PlayerState state) {
                    super.onStateChange(state);
                    // Paused, buffering, ended and every other non-PLAYING state all count as not
                    // playing.
                    if (state == PlayerConstants.PlayerState.PLAYING) {
                        isPlay = true;
                    } else {
                        isPlay = false;
                    }
                }
            });
            addFullScreenListenerToPlayer(player);

        }, true);
        // The activity opens straight into full screen. Leaving it triggers the exit listener,
        // which ends the activity.
        youTubePlayerView.enterFullScreen();
    }

    @Override
    public void onBackPressed() {
        sendStateVideo();
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(POSITION, position);
        outState.putBoolean(IS_PLAY, isPlay);
        outState.putFloat(SECOND, second);
        outState.putString(CODE_VIDEO, getIntent().getStringExtra(CODE_VIDEO));
    }

    /**
     * Fetches the info of the given video and shows its title in the player UI; failures are only logged.
     *
     * @param controller the YouTubePlayer UI controller.
     * @param videoId    a YouTube video id.
     */
    final void setVideoTitle(final PlayerUIController controller, String videoId) {

        // The request runs on the io scheduler, and the result is delivered on the main thread
        // because the controller updates views.
        YouTubeDataEndpoint.getVideoInfoFromYouTubeDataAPIs(videoId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        videoInfo -> controller.setVideoTitle(videoInfo.getVideoTitle()),
                        (error) -> Log.e(getClass().getSimpleName(), "Can't retrieve video title, are you connected to the internet?")
                );

    }

    /**
     * Exiting full screen is handled the same way as a back press, so the caller still receives
     * the playback state.
     */
    private void addFullScreenListenerToPlayer(YouTubePlayer player) {
        youTubePlayerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
                sendStateVideo();
                finish();
            }
        });
    }

    /**
     * POSITION is copied from the launching Intent (-1 if absent), not from the restored field.
     * setResult must run before finish for the caller to receive it.
     */
    private void sendStateVideo() {
        Intent newIntent = new Intent();
        newIntent.putExtra(SECOND, second);
        newIntent.putExtra(IS_PLAY, isPlay);
        newIntent.putExtra(POSITION, getIntent().getIntExtra(POSITION, -1));
        setResult(RESULT_OK, newIntent);
    }


}
