/*
 * Robolectric tests that drive writing, editing and deleting notes and blog posts through the
 * app's screens. Each test seeds users, bubbles, notes or posts through server.store, signs in to
 * get a MainActivity, and triggers actions by clicking views and menu items. Robolectric only
 * records the activities the app starts, so the tests build each editor or picker from the
 * recorded intent and pass its result back to the caller by hand. They then await changes in the
 * feed, because results arrive from the server asynchronously.
 */
package com.ralvabex.mybubblz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedNoteHolder;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedPostHolder;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.google.gson.JsonObject;
import com.ralvabex.mybubblz.aws.Constants;
import com.tangxiaolv.telegramgallery.GalleryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import server.S3Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests depend on signedIn, type, await, findText and server from AppTest. await is used both
 * to wait for a condition and to get back a non-null value.
 */
public class NotesTest extends AppTest {

    @Test
    public void writeANoteAndItShowsInTheFeed() {
        MainActivity main = signedIn(server.store.addUser("ann", "ann@example.com", "secret1"));
        main.findViewById(R.id.addNewPost).performClick();
        Intent write = shadowOf(main).getNextStartedActivityForResult().intent;
        NewNoteActivity note = Robolectric.buildActivity(NewNoteActivity.class, write).setup().get();
        // With an empty body the done action starts disabled, and typing text is what enables it.
        assertFalse(done(note).isEnabled());

        type(note, R.id.newPost, "hello bubbles");
        assertTrue(done(note).isEnabled());
        done(main, write, note);
        RecyclerView feed = main.findViewById(R.id.userPostRecyclerView);
        // A count of 3 is taken as the sign that the new note has reached the feed. Position 2 is
        // where this test looks for it, so it scrolls there to make the holder bind.
        await(() -> feed.getAdapter().getItemCount() == 3);
        feed.scrollToPosition(2);
        await(() -> findText(feed, "hello bubbles"));
    }

    @Test
    public void writeANoteWithAnImage() throws IOException {
        MainActivity main = signedIn(server.store.addUser("ann", "ann@example.com", "secret1"));
        main.findViewById(R.id.addNewPost).performClick();
        Intent write = shadowOf(main).getNextStartedActivityForResult().intent;
        NewNoteActivity note = Robolectric.buildActivity(NewNoteActivity.class, write).setup().get();

        // The picture is a 4x4 PNG written to the app's own pictures directory, so the gallery
        // picker has a file to list.
        File picture = new File(note.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "view.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(note).clickMenuItem(R.id.attach_file_menu);
        // The attach menu opens a popup window, not a PopupMenu, so the gallery button is found in
        // the latest popup window's content view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.attachGallery).performClick();
        Intent gallery = shadowOf(note).getNextStartedActivityForResult().intent;
        GalleryActivity picker = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        // Taps the first entry in the picker's list, and the picker's result is then handed to the
        // editor as if it had returned.
        shadowOf(picker.getListView()).performItemClick(0);
        shadowOf(note).receiveResult(gallery, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertTrue(done(note).isEnabled());

        done(main, write, note);
        RecyclerView feed = main.findViewById(R.id.userPostRecyclerView);
        await(() -> feed.getAdapter().getItemCount() == 3);
        feed.scrollToPosition(2);
        CategoryUserFeedNoteHolder shown = (CategoryUserFeedNoteHolder) await(() -> feed.findViewHolderForAdapterPosition(2));
        // A grid with at least one child shows that the attached image was rendered in the feed
        // item.
        assertTrue(((android.view.ViewGroup) shown.itemView.findViewById(R.id.gridViewCustom)).getChildCount() > 0);
    }

    @Test
    public void writeANoteWithAVideoUploadedToS3() throws Exception {
        S3Server s3 = new S3Server(0);
        // The stub S3 server's URL is set as a system property before the app is driven.
        System.setProperty("mybubblz.s3_url", s3.url());
        MainActivity main = signedIn(server.store.addUser("ann", "ann@example.com", "secret1"));
        main.findViewById(R.id.addNewPost).performClick();
        Intent write = shadowOf(main).getNextStartedActivityForResult().intent;
        NewNoteActivity note = Robolectric.buildActivity(NewNoteActivity.class, write).setup().get();

        File video = new File(note.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "clip.mp4");
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[1500000]);
        }
        shadowOf(note).clickMenuItem(R.id.attach_file_menu);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.attachVideo).performClick();
        Intent gallery = shadowOf(note).getNextStartedActivityForResult().intent;
        GalleryActivity picker = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        shadowOf(picker.getListView()).performItemClick(0);
        shadowOf(note).receiveResult(gallery, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // the S3 transfer utility's service uploads it
        Intent upload = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Robolectric only records started services, so the transfer service is created from the
        // recorded intent and started by hand, with flags 0 and start id 1.
        Robolectric.buildService(TransferService.class, upload).create().startCommand(0, 1);
        // The upload counts as done once the stub holds an object under the bucket-prefixed path
        // of the file name.
        await(() -> s3.objects.containsKey("/" + Constants.BUCKET_NAME + "/clip.mp4"));
        s3.stop();
    }

    @Test
    public void editThenDeleteOnesOwnNote() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        server.store.addNote(ann, "first draft");
        MainActivity main = signedIn(ann);
        await(() -> findText(main.getWindow().getDecorView(), "first draft"));

        // choose acts on the item at adapter position 2, which here is the single seeded note.
        choose(main, R.id.edit_post);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        NewNoteActivity note = Robolectric.buildActivity(NewNoteActivity.class, edit).setup().get();
        type(note, R.id.newPost, "final text");
        done(main, edit, note);
        await(() -> findText(main.getWindow().getDecorView(), "final text"));

        choose(main, R.id.remove_post);
        await(() -> findText(main.getWindow().getDecorView(), "final text") == null);
    }

    @Test
    public void deleteThenEditOnesOwnBlogPosts() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        JsonObject hikers = server.store.addBubble(ann, "Hikers", "common");
        server.store.addPost(ann, "blog draft", hikers);
        server.store.addPost(ann, "old news", hikers);
        MainActivity main = signedIn(ann);
        await(() -> findText(main.getWindow().getDecorView(), "old news"));
        // With two posts seeded, the test expects "old news" at position 2. After it is removed,
        // "blog draft" moves into that position, so the edit below replaces the draft, and the
        // check at the end confirms the draft is gone.
        choose(main, R.id.remove_post);
        await(() -> findText(main.getWindow().getDecorView(), "old news") == null);

        choose(main, R.id.edit_post);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        // Editing a blog post opens NewPostActivity rather than the note editor.
        assertEquals(NewPostActivity.class.getName(), edit.getComponent().getClassName());
        NewPostActivity post = Robolectric.buildActivity(NewPostActivity.class, edit).setup().get();
        type(post, R.id.newPost, "blog, final");
        done(main, edit, post);
        await(() -> findText(main.getWindow().getDecorView(), "blog, final"));
        assertNull(findText(main.getWindow().getDecorView(), "blog draft"));
    }

    @Test
    public void deleteOnesOwnBlogPostFromItsPage() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        server.store.addPost(ann, "blog draft", server.store.addBubble(ann, "Hikers", "common"));
        MainActivity main = signedIn(ann);
        await(() -> findText(main.getWindow().getDecorView(), "blog draft"));

        ((RecyclerView) main.findViewById(R.id.userPostRecyclerView)).findViewHolderForAdapterPosition(2).itemView.performClick();
        android.app.Fragment page = await(() -> main.getFragmentManager().findFragmentByTag("FeedDetailID"));
        page.getView().findViewById(R.id.relativeContextMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.remove_post));
        await(() -> main.getFragmentManager().findFragmentByTag("FeedDetailID") == null);
    }

    // The editor's done action, in its toolbar
    private MenuItem done(Activity editor) {
        // Idling the main looper first runs queued work, so the toolbar menu and its enabled state
        // are current when they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().findItem(R.id.complete_create_post_menu);
    }

    // The done action, and its result back to the feed
    private void done(MainActivity main, Intent started, Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.complete_create_post_menu);
        // The editor may finish only after its server call completes. Reading the result code
        // before it finishes would give the default rather than the editor's result.
        await(editor::isFinishing);
        // The result is delivered to MainActivity's result handling, matched by the intent that
        // started the editor.
        shadowOf(main).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    // Picks an item of the menu of the feed's first item
    private void choose(MainActivity main, int item) {
        RecyclerView feed = main.findViewById(R.id.userPostRecyclerView);
        // Position 2 is the feed item the tests act on.
        RecyclerView.ViewHolder holder = feed.findViewHolderForAdapterPosition(2);
        (holder instanceof CategoryUserFeedNoteHolder ? ((CategoryUserFeedNoteHolder) holder).relativeContextMenu
                : ((CategoryUserFeedPostHolder) holder).relativeContextMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's registered listener directly with the item looked up by id. This is
        // the same listener a tap on the item would reach, and findItem returns null if the id is
        // not in the menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
