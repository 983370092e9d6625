/*
 * Robolectric tests of a note's comment screen, run against the test server whose store each test
 * fills. Each test starts with openNote, which seeds the users, their friendship, a note and its
 * comments, signs Ann in and opens the note from her feed. The test then drives the screen by
 * clicking views and waits for the adapter or a text to change. Popup-menu actions go through
 * choose, and an edit is carried through UpdateCommentActivity by hand.
 */
package com.ralvabex.mybubblz;

import android.support.v7.widget.RecyclerView;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupMenu;

import com.google.gson.JsonObject;
import com.ralvabex.mybubblz.adapters.holders.CommentHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class CommentsTest extends AppTest {

    /**
     * Set by openNote on each call, so they hold the users and note of the current test.
     */
    private JsonObject bob;
    private JsonObject ann;
    private JsonObject note;

    @Test
    public void openANoteShowsItsTextAndComments() {
        // openNote has already waited for the comment "lovely" to show, so only the note's own
        // text is left to check.
        MainActivity main = openNote("a walk in the woods", "lovely");
        assertNotNull(findText(main.getWindow().getDecorView(), "a walk in the woods"));
    }

    @Test
    public void addACommentAndAnEmptyOneIsNotSent() {
        MainActivity main = openNote("my note", "first");
        // Whitespace-only text counts as empty. It must bring up the error snackbar and add
        // nothing, so the count checked below is 2: Bob's comment plus "second".
        type(main, R.id.enterComment, "  ");
        click(main, R.id.sendMessage);
        assertEquals(main.getString(R.string.error_empty_comment), snackbar(main));
        type(main, R.id.enterComment, "second");
        click(main, R.id.sendMessage);
        RecyclerView comments = main.findViewById(R.id.commentRecyclerView);
        // The new comment goes through the server before its row appears, so the adapter count is
        // polled rather than read at once.
        await(() -> comments.getAdapter().getItemCount() == 2);
        assertNotNull(findText(comments, "second"));
    }

    @Test
    public void likeAComment() {
        MainActivity main = openNote("my note", "like this");
        CommentHolder comment = commentAt(main, 0);
        // The holder is fetched once and its counter is polled, since the view updates only after
        // the like reaches the server.
        comment.likeCommentIcon.performClick();
        await(() -> "1".contentEquals(comment.commentsLikeCount.getText()));
    }

    @Test
    public void replyToAComment() {
        MainActivity main = openNote("my note", "question?");
        // The reply button must open the fragment tagged "FeedReplyID"; the answer is typed only
        // once that fragment is found.
        commentAt(main, 0).itemView.findViewById(R.id.replyComment).performClick();
        await(() -> main.getFragmentManager().findFragmentByTag("FeedReplyID"));
        type(main, R.id.enterComment, "answer!");
        click(main, R.id.sendMessage);
        await(() -> findText(main.getWindow().getDecorView(), "answer!"));
    }

    @Test
    public void editThenDeleteOnesOwnComment() {
        MainActivity main = openNote("my note", "bob's");
        // Ann's comment is added after Bob's, so it sits at adapter position 1, where the edit and
        // delete menus are opened below.
        type(main, R.id.enterComment, "ann's");
        click(main, R.id.sendMessage);
        RecyclerView comments = main.findViewById(R.id.commentRecyclerView);
        await(() -> comments.getAdapter().getItemCount() == 2);

        choose(commentAt(main, 1), R.id.edit_comment);
        // The edit item starts UpdateCommentActivity for a result. The test takes the recorded
        // intent, builds that activity from it, saves the edit and hands the result back to main
        // with receiveResult.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        UpdateCommentActivity update = Robolectric.buildActivity(UpdateCommentActivity.class, edit).setup().get();
        type(update, R.id.newPost, "ann's, edited");
        shadowOf(update).clickMenuItem(R.id.complete_create_post_menu);
        // The result intent is read only once the activity is finishing, after the save has set
        // it.
        await(update::isFinishing);
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, shadowOf(update).getResultIntent());
        await(() -> findText(comments, "ann's, edited"));

        // Deleting Ann's comment leaves only Bob's, hence a count of 1.
        choose(commentAt(main, 1), R.id.delete_comment);
        await(() -> comments.getAdapter().getItemCount() == 1);
    }

    @Test
    public void moreCommentsLoad() {
        // Twenty-five comments: more than the ten shown at first and more than the twenty after
        // one "show more", so both page sizes are checked.
        String[] many = new String[25];
        for (int i = 0; i < 25; i++) {
            many[i] = "comment " + (i + 1);
        }
        MainActivity main = openNote("popular", many);
        RecyclerView comments = main.findViewById(R.id.commentRecyclerView);
        // No wait is needed here, because openNote already waited for "comment 25", the last
        // comment added.
        assertEquals(10, comments.getAdapter().getItemCount());
        click(main, R.id.showMoreComment);
        await(() -> comments.getAdapter().getItemCount() == 20);
    }

    /**
     * Returns the holder of the comment row at an adapter position. RecyclerView returns null for
     * a row that is not laid out, so callers only use rows already on screen.
     */
    private CommentHolder commentAt(MainActivity main, int position) {
        RecyclerView comments = main.findViewById(R.id.commentRecyclerView);
        return (CommentHolder) comments.findViewHolderForAdapterPosition(position);
    }

    private void choose(CommentHolder comment, int item) {
        // Opens the comment's popup menu, then calls its item listener directly with the chosen
        // item, as a tap on that item would.
        comment.itemView.findViewById(R.id.relativeContextMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    // Ann opens her friend Bob's note, which has comments of Bob's, from her feed
    private MainActivity openNote(String text, String... comments) {
        // Every call adds users named bob and ann, so it is made once per test.
        bob = server.store.addUser("bob", "bob@example.com", "secret1");
        ann = server.store.addUser("ann", "ann@example.com", "secret1");
        server.store.addFriends(ann, bob);
        note = server.store.addNote(bob, text);
        for (String comment : comments) {
            server.store.addComment(bob, note, comment);
        }
        MainActivity main = signedIn(ann);
        await(() -> findText(main.getWindow().getDecorView(), text));
        RecyclerView feed = main.findViewById(R.id.userPostRecyclerView);
        // Position 2 holds Bob's note, because the feed's first two adapter rows are not notes
        // (FeedTest counts 2 + 20 items).
        feed.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Waits for the last comment passed in. At least one comment is needed: with none, index
        // -1 throws ArrayIndexOutOfBoundsException.
        await(() -> findText(main.getWindow().getDecorView(), comments[comments.length - 1]));
        return main;
    }
}
