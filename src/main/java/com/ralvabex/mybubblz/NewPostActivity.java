/*
 * Lets the user write a new blog post for a bubble or edit an existing one, and sends it to the
 * server as a JSON payload. onCreate reads the signed-in user from the default shared preferences
 * and the bubble, post, update flag and list position from the intent, each parsed with Gson. The
 * toolbar's complete item is enabled only while the trimmed text is non-empty, and a TextWatcher
 * keeps it in step. Choosing complete quotes the text, fills one of two string-resource templates
 * and hands it to createPost or updatePost, which run on the io scheduler and answer on the main
 * thread. On success the result intent carries the new activity or the changed post back to the
 * caller and the screen closes; on failure showError makes the item usable again.
 */
package com.ralvabex.mybubblz;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.models.Bubbles;
import com.ralvabex.mybubblz.models.Post;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Const;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

// A bubble's blog post: written new for the bubble in the extra "bubble", or the extra "post" edited ("isUpdate")
public class NewPostActivity extends AppCompatActivity {

    private RestInterface client;
    private User user;
    private Bubbles bubble;
    private Post post;
    /**
     * True routes the send to updatePost, which reads post's id; false routes it to createPost,
     * which reads bubble's blog widget id.
     */
    private boolean isUpdate;
    /**
     * Index of the edited row in the caller's list, handed back unchanged with the update result;
     * 0 when the extra is absent.
     */
    private int position;
    private EditText newPost;
    private CoordinatorLayout newPostMainLayout;
    private ProgressBar progressBarCreateNewPost;
    /**
     * Null until onCreateOptionsMenu runs, which is why the TextWatcher checks it before use.
     */
    private MenuItem completeItem;
    /**
     * The single request in flight; onDestroy unsubscribes it so its callbacks no longer reach a
     * finished activity.
     */
    private Subscription postSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);

        client = new RestClient().getApiService();
        Gson gson = new Gson();
        // Gson returns null for a null string, so with no stored user this is null; each request
        // reads its access token and client id.
        user = gson.fromJson(PreferenceManager.getDefaultSharedPreferences(this).getString("user", null), User.class);
        bubble = gson.fromJson(getIntent().getStringExtra("bubble"), Bubbles.class);
        // An absent extra leaves post null, so the editor starts empty.
        post = gson.fromJson(getIntent().getStringExtra("post"), Post.class);
        isUpdate = getIntent().getBooleanExtra("isUpdate", false);
        position = getIntent().getIntExtra("position", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        newPost = (EditText) findViewById(R.id.newPost);
        newPostMainLayout = (CoordinatorLayout) findViewById(R.id.newPostMainLayout);
        progressBarCreateNewPost = (ProgressBar) findViewById(R.id.progressBarCreateNewPost);
        progressBarCreateNewPost.setVisibility(View.GONE);
        if (post != null) {
            newPost.setText(post.getText());
        }
        newPost.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (completeItem != null) {
                    // Whitespace-only text keeps the item disabled, e.g. "   " trims to length 0.
                    completeItem.setEnabled(s.toString().trim().length() > 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_post_menu, menu);
        menu.findItem(R.id.attach_file_menu).setVisible(false);
        completeItem = menu.findItem(R.id.complete_create_post_menu);
        // Sets the starting state from the prefilled text, because the watcher was added after
        // setText in onCreate and completeItem was still null then.
        completeItem.setEnabled(newPost.getText().toString().trim().length() > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back returns RESULT_CANCELED with no data, so the caller leaves its list
                // untouched.
                Const.hideKeyboard(this);
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.complete_create_post_menu:
                Const.hideKeyboard(this);
                // Disabled while the request runs so a second tap can't send the post twice;
                // showError enables it again.
                completeItem.setEnabled(false);
                progressBarCreateNewPost.setVisibility(View.VISIBLE);
                // JSONObject.quote wraps the text in double quotes and escapes quotes, backslashes
                // and control characters, so it drops into the template as a JSON string literal;
                // e.g. He said "hi" becomes "He said \"hi\"".
                String text = JSONObject.quote(newPost.getText().toString());
                if (isUpdate) {
                    // The update template takes the post id and then the quoted text.
                    updatePost(String.format(getString(R.string.updateBlogPost), post.getId(), text));
                } else {
                    // The create template takes the bubble's blog widget id and then the quoted
                    // text.
                    createPost(String.format(getString(R.string.createBlogPost), bubble.getBlogWidgetId(), text));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // A friend picked from the tag list: the word before the cursor becomes their @username
    public void setTagUser(User friend) {
        // Replaces the part of the current word before the cursor and keeps the text after it;
        // e.g. text "hi jo" with the cursor at 5 and username john: beforeCursor is "hi jo", the
        // last space is at 2, wordStart is 3, and the result is "hi @john".
        String text = newPost.getText().toString();
        int cursor = newPost.getSelectionStart();
        String beforeCursor = text.substring(0, cursor);
        // With no space before the cursor lastIndexOf gives -1, so wordStart is 0 and the whole
        // text up to the cursor is replaced.
        int wordStart = beforeCursor.lastIndexOf(' ') + 1;
        newPost.setText(beforeCursor.substring(0, wordStart) + "@" + friend.getUsername() + text.substring(cursor));
        // Puts the cursor at the end of the whole text, not right after the inserted name.
        newPost.setSelection(newPost.getText().length());
    }

    private void createPost(String json) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        postSubscription = client.createBlogPost(user.getAccessToken(), user.getClientId(), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    progressBarCreateNewPost.setVisibility(View.GONE);
                    // Success needs a successful HTTP status, a parsed body and no errors list in
                    // it; anything else goes to showError.
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Intent intent = new Intent();
                        intent.putExtra("createPost", true);
                        // The created activity is sent back as JSON; the caller looks for the
                        // createPost flag and reads createdPost.
                        intent.putExtra("createdPost", new Gson().toJson(response.body().getData().getCreateBlogPost().getActivity()));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // Shows the server's first error message when the body carries errors,
                        // otherwise the generic send error, e.g. for a failed status with no
                        // parsed body.
                        showError(response.body() != null && response.body().getErrors() != null
                                ? response.body().getErrors().get(0).getMessage() : getString(R.string.error_send_message));
                    }
                }, throwable -> showError(getString(R.string.error_send_message)));
    }

    private void updatePost(String json) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        postSubscription = client.updateBlogPost(user.getAccessToken(), user.getClientId(), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    progressBarCreateNewPost.setVisibility(View.GONE);
                    if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
                        Intent intent = new Intent();
                        intent.putExtra("updatePost", true);
                        intent.putExtra("updatedPost", new Gson().toJson(response.body().getData().getUpdateBlogPost().getPost()));
                        // position is echoed so the caller can replace the row at that index.
                        intent.putExtra("position", position);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        showError(response.body() != null && response.body().getErrors() != null
                                ? response.body().getErrors().get(0).getMessage() : getString(R.string.error_send_message));
                    }
                }, throwable -> showError(getString(R.string.error_send_message)));
    }

    private void showError(String message) {
        progressBarCreateNewPost.setVisibility(View.GONE);
        // Enables complete again so the user can retry with the same text.
        completeItem.setEnabled(true);
        Snackbar.make(newPostMainLayout, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a subscription that is still live is cancelled.
        if (postSubscription != null && !postSubscription.isUnsubscribed()) {
            postSubscription.unsubscribe();
        }
    }
}
