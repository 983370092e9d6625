/*
 * An activity screen that lets the user edit the text of an existing comment and send the change
 * to the server. onCreate reads the comment (as JSON) and its list position from the launching
 * Intent, and the stored user from default shared preferences, then fills the editor. A
 * TextWatcher enables the menu's complete action only while the text is non-empty. Choosing
 * complete builds an UpdateCommentRequest and, only if the text changed, sends it through an Rx
 * subscription on the io scheduler, handling the reply on the main thread. The home button,
 * unchanged text and a successful reply all end in returnToFragmentAfterUpdate, which sets the
 * result extras and finishes.
 */
package com.ralvabex.mybubblz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.models.Comments;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.dashboard.comment.UpdateCommentRequest;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Const;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UpdateCommentActivity extends AppCompatActivity {
    private CoordinatorLayout newPostMainLayout;
    private MenuItem completeItem;
    private EditText updateComment;
    private ProgressBar progressBarCreateNewPost;

    private Comments comments;

    /**
     * Stays empty when the Intent carries no parsable comment, so the editor then starts blank.
     */
    private String updateCommentText = "";
    /**
     * Only read from the Intent and echoed back in the result so the caller can locate the edited
     * item; defaults to 0.
     */
    private int position;

    private RestInterface client;
    private User user;

    /**
     * Kept so onDestroy can cancel a request still in flight, stopping its callbacks from touching
     * views of a finished activity.
     */
    private Subscription updateCommentSubscription;

    private final static String TAG = UpdateCommentActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_comment);
        if (getIntent() != null) {
            // Gson returns null for a null string, so a missing "comment" extra leaves comments
            // null and skips the position and text reads.
            comments = new Gson().fromJson(getIntent().getStringExtra("comment"), Comments.class);
            if (comments != null) {
                position = getIntent().getIntExtra("position", 0);
                updateCommentText = comments.getText();
            }
        }
        client = new RestClient().getApiService();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The "user" preference holds the user as JSON; its access token and client id authorise
        // the update call.
        user = new Gson().fromJson(pref.getString("user", null), User.class);
        updateComment = (EditText) findViewById(R.id.newPost);
        newPostMainLayout = (CoordinatorLayout) findViewById(R.id.newPostMainLayout);
        progressBarCreateNewPost = (ProgressBar) findViewById(R.id.progressBarCreateNewPost);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.update_comment_title));
        }

        updateComment.setText(updateCommentText);
        // Attached after setText, so filling in the original text does not run the watcher.
        updateComment.addTextChangedListener(newPostEnterListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (updateCommentSubscription != null && !updateCommentSubscription.isUnsubscribed()) {
            updateCommentSubscription.unsubscribe();
            updateCommentSubscription = null;
        }
    }

    private TextWatcher newPostEnterListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // the complete action is only available for non-empty text
            if (sequence.length() == 0) {
                // completeItem is null until onCreateOptionsMenu runs, so the toggle is skipped
                // for edits made before the menu exists; alpha 130 dims the icon, 255 restores
                // full opacity.
                if (completeItem != null) {
                    completeItem.setEnabled(false);
                    completeItem.getIcon().setAlpha(130);
                }
            } else {
                if (completeItem != null) {
                    completeItem.setEnabled(true);
                    completeItem.getIcon().setAlpha(255);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_post_menu, menu);
        // Stored so the text watcher and the complete handler can enable, disable and dim this
        // item.
        completeItem = menu.findItem(R.id.complete_create_post_menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {

            // Up navigation returns RESULT_CANCELED with the updateComment flag false and no
            // comment JSON.
            returnToFragmentAfterUpdate(false, null, RESULT_CANCELED);
            return true;
        } else if (id == R.id.complete_create_post_menu) {
            Const.hideKeyboard(this);
            // Disabled and dimmed before the call so another tap cannot start a second request
            // while one is pending.
            completeItem.setEnabled(false);
            completeItem.getIcon().setAlpha(130);
            progressBarCreateNewPost.setVisibility(View.VISIBLE);
            updateCommentText = updateComment.getText().toString();

            // The request copies the original id and any link preview fields, so only the text
            // differs from the stored comment.
            UpdateCommentRequest c = new UpdateCommentRequest();
            c.setId(comments.getId());
            if (comments.getLinkPreview() != null) {
                c.setLinkDescription(comments.getLinkPreview().getDescription());
                c.setLinkTitle(comments.getLinkPreview().getTitle());
                c.setLinkUrl(comments.getLinkPreview().getUrl());
                c.setPictureUrl(comments.getLinkPreview().getPictureUrl());
            }
            c.setText(updateCommentText);

            // Unchanged text skips the network and finishes with RESULT_OK, the updateComment flag
            // false and a null comment.
            if (!updateCommentText.equals(comments.getText())) {
                updateUserComment(user.getAccessToken(), user.getClientId(), new Gson().toJson(c));
            } else {
                returnToFragmentAfterUpdate(false, null, RESULT_OK);
            }
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void updateUserComment(String accessToken, String clientId, String content) {
        String userFields = getString(R.string.fragment_my_feed_mobile_user);
        // The comment template is filled with the user field string twice, plus 1 and an empty
        // string; the update template then embeds that form and the request JSON, sent as an
        // application/json body.
        String form = String.format(getString(R.string.fragment_comments), userFields, 1, "", userFields);
        String query = String.format(getString(R.string.updateComment), form, content);
        Log.d(TAG, query);
        RequestBody queryContent = RequestBody.create(MediaType.parse("application/json"), query);
        updateCommentSubscription = client.updateComment(accessToken, clientId, queryContent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseCommentResponse -> {
                    progressBarCreateNewPost.setVisibility(View.GONE);
                    System.out.println(responseCommentResponse.message() + "\n" + responseCommentResponse.raw() + "\n" + responseCommentResponse.headers() + "\n");
                    Log.d(TAG, new Gson().toJson(responseCommentResponse.body()));
                    // Success needs an HTTP success code, a body and a null errors list; the
                    // updated comment is then serialised back to JSON for the caller.
                    if (responseCommentResponse.isSuccessful() && responseCommentResponse.body() != null
                            && responseCommentResponse.body().getErrors() == null) {

                        returnToFragmentAfterUpdate(true, new Gson().toJson(responseCommentResponse.body().getData().getUpdateComment().getComment()), RESULT_OK);
                    } else {
                        // Only the first error message is shown; a failed reply with no body or an
                        // empty errors list just hides the progress bar.
                        if (responseCommentResponse.body() != null && responseCommentResponse.body().getErrors() != null &&
                                responseCommentResponse.body().getErrors().size() > 0) {
                            System.out.println(responseCommentResponse.body().getErrors().get(0).getMessage());
                            Snackbar.make(newPostMainLayout, responseCommentResponse.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    }

                }, throwable -> {
                    progressBarCreateNewPost.setVisibility(View.GONE);
                    throwable.printStackTrace();
                    // Only connection and timeout failures show a message to the user; other
                    // throwables are just printed.
                    if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
                        Snackbar.make(newPostMainLayout, getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The caller receives whether the comment changed, the updated comment as JSON (or null) and
     * the original position, under the given result code.
     */
    private void returnToFragmentAfterUpdate(boolean isUpdateComment, String result, int resultCode) {
        Intent i = new Intent();
        i.putExtra("updateComment", isUpdateComment);
        i.putExtra("updatedComment", result);
        i.putExtra("position", position);
        setResult(resultCode, i);
        finish();
    }
}
