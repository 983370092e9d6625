/*
 * Robolectric tests of the main feed, the home screen and the dashboard; each one fills the fake
 * server's store, signs a user in and acts on note rows in userPostRecyclerView or
 * userHomeRecyclerView. Rows are reached as CategoryUserFeedNoteHolder, either by adapter position
 * through noteAt or from a shown text through findContainingViewHolder, and their popup menu items
 * are fired by choose. Several tests start from feedWithBobsNote, which creates two friends and
 * one note, then waits until the note's text is shown.
 */
package com.ralvabex.mybubblz;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedNoteHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends AppTest {

    @Test
    public void feedShowsNotesAndLoadsTheNextPage() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        // notes of a user who is no friend and of one ann banned, which would make the second page longer
        server.store.addNote(server.store.addUser("carol", "carol@example.com", "secret1"), "carol's note");
        JsonObject dave = server.store.addUser("dave", "dave@example.com", "secret1");
        server.store.block(ann, dave);
        server.store.addNote(dave, "dave's note");
        // Ann writes 25 notes of her own, more than the first page holds.
        for (int i = 1; i <= 25; i++) {
            server.store.addNote(ann, "note " + i);
        }
        MainActivity main = signedIn(ann);
        await(() -> findText(main.getWindow().getDecorView(), "note 25"));
        RecyclerView list = main.findViewById(R.id.userPostRecyclerView);
        // Two rows that are not notes come before the first page of 20 notes, and neither carol's
        // nor dave's note is among them.
        assertEquals(2 + 20, list.getAdapter().getItemCount());

        // Scrolling far past the end must load the next page, adding the remaining 5 notes for 2 +
        // 25 rows.
        list.scrollBy(0, 100000);
        await(() -> list.getAdapter().getItemCount() == 2 + 25);
    }

    @Test
    public void likeThenUnlikeAFriendsNote() {
        MainActivity main = feedWithBobsNote("like me");
        // Position 2 is the first note, after the two leading rows.
        CategoryUserFeedNoteHolder note = noteAt(main, 2);
        note.likeItem.performClick();
        // Across two taps the like count text must go from 1 back to 0.
        await(() -> "1".contentEquals(note.likeItemCount.getText()));
        note.likeItem.performClick();
        await(() -> "0".contentEquals(note.likeItemCount.getText()));
    }

    @Test
    public void hiddenPostLeavesTheFeedAndIsCounted() {
        MainActivity main = feedWithBobsNote("hide me");
        // After hiding, the hidden-count text must appear and the note's own text must be gone.
        choose(noteAt(main, 2), R.id.hide_post);
        await(() -> findText(main.getWindow().getDecorView(), main.getString(R.string.one_count_hidden)));
        assertNull(findText(main.getWindow().getDecorView(), "hide me"));
    }

    @Test
    public void complainedPostLeavesTheFeed() {
        MainActivity main = feedWithBobsNote("complain about me");
        choose(noteAt(main, 2), R.id.complaint_post);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerReason)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.complaintPost).performClick();
        await(() -> findText(main.getWindow().getDecorView(), "complain about me") == null);
    }

    @Test
    public void shareAFriendsNoteFromHomeThenHideItsBubble() {
        JsonObject bob = server.store.addUser("bob", "bob@example.com", "secret1");
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        server.store.addFriends(ann, bob);
        // The first of bob's notes belongs to no bubble, while the second is posted in Hikers.
        server.store.addNote(bob, "outside any bubble");
        server.store.addNote(bob, "share me", server.store.addBubble(bob, "Hikers", "common"));
        MainActivity main = signedIn(ann);
        drawer(main, R.id.nav_home);
        TextView text = await(() -> findText(main.getWindow().getDecorView(), "share me"));
        RecyclerView list = main.findViewById(R.id.userHomeRecyclerView);
        // Sharing from the home list must raise the shared-successfully snackbar.
        choose((CategoryUserFeedNoteHolder) list.findContainingViewHolder(text), R.id.share_post);
        assertEquals(main.getString(R.string.shared_successfully), await(() -> snackbar(main)));

        // the bubble's posts leave the home screen; the note outside it stays
        choose((CategoryUserFeedNoteHolder) list.findContainingViewHolder(text), R.id.hide_bubble);
        await(() -> findText(main.getWindow().getDecorView(), "share me") == null);
        await(() -> findText(main.getWindow().getDecorView(), "outside any bubble"));
    }

    @Test
    public void removeOnesShareOfAFriendsNote() {
        JsonObject bob = server.store.addUser("bob", "bob@example.com", "secret1");
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        server.store.addFriends(ann, bob);
        server.store.addNote(bob, "share me", server.store.addBubble(bob, "Hikers", "common"));
        MainActivity main = drawer(signedIn(ann), R.id.nav_home);
        TextView text = await(() -> findText(main.findViewById(R.id.userHomeRecyclerView), "share me"));
        choose((CategoryUserFeedNoteHolder) ((RecyclerView) main.findViewById(R.id.userHomeRecyclerView)).findContainingViewHolder(text), R.id.share_post);
        assertEquals(main.getString(R.string.shared_successfully), await(() -> snackbar(main)));

        // After the share, the dashboard list must hold more than three rows.
        drawer(main, R.id.nav_dashboard);
        RecyclerView list = await(() -> main.findViewById(R.id.userPostRecyclerView));
        // the share, newest, above bob's note
        await(() -> list.getAdapter().getItemCount() > 3);
        // The scroll makes sure position 2 is bound, and the test then waits until that row shows
        // the shared text.
        list.scrollBy(0, 10000);
        await(() -> noteAt(main, 2) != null && findText(noteAt(main, 2).itemView, "share me") != null);
        // The count is kept so that removing the share must lower it by exactly one.
        int count = list.getAdapter().getItemCount();
        choose(noteAt(main, 2), R.id.destroy_share_post);
        await(() -> list.getAdapter().getItemCount() == count - 1);
    }

    @Test
    public void youTubeLinkOpensTheVideoFullScreen() {
        MainActivity main = feedWithBobsNote("Look https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        // The link in the note gives the row an embedded player; entering full screen must start
        // YoutubeActivity with the id taken after v= in its CODE_VIDEO extra.
        YouTubePlayerView player = noteAt(main, 2).itemView.findViewById(R.id.linkPreviewVideo);
        player.enterFullScreen();
        YoutubeActivity video = next(main, YoutubeActivity.class);
        assertEquals("dQw4w9WgXcQ", video.getIntent().getStringExtra(YoutubeActivity.CODE_VIDEO));
    }

    @Test
    public void rateAppDialogRecordsTheAnswer() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        ann.addProperty("bubbles_count", 3);
        server.store.applicationRating(ann, 9, 30);
        MainActivity main = signedIn(ann);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
        // The launch counter in the default preferences must reach 10 before the session start is
        // moved back by 30000 ms.
        await(() -> preferences.getInt("COUNT_LAUNCHED_APP", 0) == 10);
        // the session has lasted half a minute
        preferences.edit().putLong("CURRENT_SESSION", System.currentTimeMillis() - 30000).apply();

        drawer(main, R.id.nav_home);
        Dialog rate = await(ShadowDialog::getLatestDialog);
        // Choosing later must set LAST_UPDATE to less than one day before now and LAST_STATE to
        // false.
        rate.findViewById(R.id.rate_later).performClick();
        await(() -> System.currentTimeMillis() - preferences.getLong("LAST_UPDATE", 0) < android.text.format.DateUtils.DAY_IN_MILLIS);
        assertEquals(false, preferences.getBoolean("LAST_STATE", true));
    }

    @Test
    public void aRecreatedScreenStaysWhereItWas() {
        // signedIn is given the user's JSON text here; the first activity is launched, and the
        // MainActivity it starts is built from its recorded intent.
        signedIn(server.store.addUser("ann", "ann@example.com", "secret1").toString());
        android.app.Activity splash = launch();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                await(() -> shadowOf(splash).getNextStartedActivity())).setup();
        drawer(main.get(), R.id.nav_home);
        await(() -> main.get().getFragmentManager().findFragmentByTag("HomeID"));
        // After recreation and an idle looper, the fragment tagged HomeID must be back and
        // DashboardID must be absent.
        main.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(main.get().getFragmentManager().findFragmentByTag("HomeID"));
        assertNull(main.get().getFragmentManager().findFragmentByTag("DashboardID"));
    }

    private MainActivity feedWithBobsNote(String text) {
        // Names and e-mails are built from the note text's hash code, so different texts give
        // different accounts.
        JsonObject bob = server.store.addUser("bob" + text.hashCode(), text.hashCode() + "@example.com", "secret1");
        JsonObject ann = server.store.addUser("ann" + text.hashCode(), "ann" + text.hashCode() + "@example.com", "secret1");
        server.store.addFriends(ann, bob);
        server.store.addNote(bob, text);
        MainActivity main = signedIn(ann);
        await(() -> findText(main.getWindow().getDecorView(), text));
        return main;
    }

    private CategoryUserFeedNoteHolder noteAt(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.userPostRecyclerView);
        // Returns null when no row is bound at that position, and the cast fails if the row there
        // uses another holder type.
        return (CategoryUserFeedNoteHolder) list.findViewHolderForAdapterPosition(position);
    }

    // Picks an item of the note's menu
    private void choose(CategoryUserFeedNoteHolder note, int item) {
        // The note's menu is opened, then the item is passed straight to the popup's listener.
        note.relativeContextMenu.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
