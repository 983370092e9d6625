/*
 * Robolectric tests that drive the app's friend, search, notification, people-near and
 * friends-activity screens against a fake server, and check both the screens and what the server's
 * store records. Each test seeds its users and data in the store first, signs ann in, and reaches
 * a screen through the drawer or by opening a profile. The list helpers hand back a RecyclerView
 * only once its adapter holds the expected rows and the first row has a bound holder, so the
 * clicks that follow find their views. Tests then poll with await until the store or the screen
 * reaches the expected state.
 */
package com.ralvabex.mybubblz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.PopupMenu;

import com.google.gson.JsonObject;
import com.ralvabex.mybubblz.fragment.notify.FriendNotificationFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fake server, sign-in, drawer, waiting and text-finding helpers used below come from AppTest.
 */
public class FriendsTest extends AppTest {

    /**
     * Store records of the two users every test seeds; users() sets them again at the start of
     * each test.
     */
    private JsonObject ann;
    private JsonObject bob;

    @Test
    public void friendsListOpensAFriendsFeedAlbumsAndBubbles() {
        users();
        server.store.addFriends(ann, bob);
        // The single photo goes into bob's "Summer" album, which gives the gallery its album and
        // the dashboard its media count of 1.
        server.store.addPhoto(bob, server.store.addUserAlbum(bob, "Summer"));
        server.store.addNote(bob, "bob's walk");
        server.store.addBubble(bob, "Climbers", "common");
        MainActivity main = signedIn(ann);
        FriendActivity friend = openFriendFromList(main, "bob");
        await(() -> findText(friend.getWindow().getDecorView(), "bob's walk"));
        // The dashboard formats the media count into its text, so one photo must read as the
        // string built with 1.
        await(() -> findText(friend.getWindow().getDecorView(), friend.getString(R.string.dashboard_friend_media, 1)));

        drawer(friend, R.id.nav_friends_gallery);
        await(() -> findText(friend.getWindow().getDecorView(), "Summer"));
        drawer(friend, R.id.nav_friend_bubbles);
        await(() -> findText(friend.getWindow().getDecorView(), "Climbers"));

        // the profile's drawer goes back to the dashboard
        drawer(friend, R.id.nav_friend_dashboard);
        // Robolectric does not hand a finished activity's result back by itself, so the result
        // friend set is given to main here; the wait below depends on main turning it into the
        // dashboard fragment.
        shadowOf(main).receiveResult(friend.getIntent(), shadowOf(friend).getResultCode(), shadowOf(friend).getResultIntent());
        await(() -> main.getFragmentManager().findFragmentByTag("DashboardID"));
    }

    @Test
    public void sendAFriendRequest() {
        users();
        MainActivity main = signedIn(ann);
        FriendActivity friend = openFromSearch(main, "bob");
        // visible() yields null for a missing or hidden button, so await keeps polling until the
        // profile shows it.
        View add = await(() -> visible(friend.findViewById(R.id.addToFriend)));
        add.performClick();
        // The request is stored as a pending friendship read from ann towards bob.
        await(() -> "pending".equals(server.store.friendship(ann, bob)));
        // Once the request is sent, the same button takes the request-sent title.
        await(() -> friend.getString(R.string.friends_send_request_fiend_title).contentEquals(((android.widget.Button) friend.findViewById(R.id.addToFriend)).getText()));
        // Sending the request also stores exactly one notification for bob.
        assertEquals(1, server.store.notificationsOf(bob).size());
    }

    @Test
    public void approveAFriendRequestFromTheNotifications() {
        users();
        // bob asks ann, so ann's notifications hold the one invitation to confirm.
        server.store.requestFriendship(bob, ann);
        MainActivity main = signedIn(ann);
        RecyclerView list = notifications(main, 1);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.confirmInvitation).performClick();
        await(() -> list.getAdapter().getItemCount() == 0);
        // Approval is checked in both directions of the pair.
        assertEquals("approved", server.store.friendship(ann, bob));
        assertEquals("approved", server.store.friendship(bob, ann));
    }

    @Test
    public void declineAFriendRequestFromTheNotifications() {
        users();
        server.store.requestFriendship(bob, ann);
        MainActivity main = signedIn(ann);
        RecyclerView list = notifications(main, 1);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.declineInvitation).performClick();
        await(() -> list.getAdapter().getItemCount() == 0);
        // Declining leaves no friendship in either direction.
        assertNull(server.store.friendship(bob, ann));
        assertNull(server.store.friendship(ann, bob));
    }

    @Test
    public void deleteAFriendFromTheirProfile() {
        users();
        server.store.addFriends(ann, bob);
        MainActivity main = signedIn(ann);
        FriendActivity friend = openFriendFromList(main, "bob");
        View remove = await(() -> visible(friend.findViewById(R.id.removeFromFriend)));
        remove.performClick();
        // Removing asks for confirmation first; the latest dialog is that confirmation.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.deleteFriend).performClick();
        await(() -> server.store.friendship(ann, bob) == null);
        await(() -> visible(friend.findViewById(R.id.addToFriend)));
        assertNull(server.store.friendship(bob, ann));
    }

    @Test
    public void banAFriendFromTheListThenUnbanThem() {
        users();
        server.store.addFriends(ann, bob);
        MainActivity main = signedIn(ann);
        RecyclerView list = friendsList(main);
        // A long click on the only friend's row opens its popup menu.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric does not draw popups, so the menu's listener is called with the ban item as
        // a tap would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.banFriendItem));
        ShadowDialog.getLatestDialog().findViewById(R.id.banFriend).performClick();
        await(() -> list.getAdapter().getItemCount() == 0);
        // The ban is stored as blocked for the pair read as (bob, ann), and bob leaves ann's
        // friend list.
        assertEquals("blocked", server.store.friendship(bob, ann));

        FriendActivity friend = openFromSearch(main, "bob");
        // While bob is banned, the add-friend button doubles as the unblock button, so the wait
        // needs its unblock title as well as its visibility.
        android.widget.Button unblock = await(() -> {
            android.widget.Button button = friend.findViewById(R.id.addToFriend);
            return button != null && button.getVisibility() == View.VISIBLE
                    && friend.getString(R.string.friends_unblocked_title).contentEquals(button.getText()) ? button : null;
        });
        unblock.performClick();
        await(() -> server.store.friendship(bob, ann) == null);
        // Unblocking clears the relation, and the button goes back to the add-friend title.
        await(() -> friend.getString(R.string.friends_add_fiend_title).contentEquals(((android.widget.Button) friend.findViewById(R.id.addToFriend)).getText()));
    }

    @Test
    public void notificationsAreListedMarkedReadAndDeleted() {
        users();
        // Two notifications from bob to ann with the same kind number and different texts.
        server.store.addNotification(ann, bob, 3, "liked your note");
        server.store.addNotification(ann, bob, 3, "commented on your note");
        MainActivity main = signedIn(ann);
        RecyclerView list = notifications(main, 2);
        // shows() matches substrings anywhere below the list, so the order of the two rows does
        // not matter.
        assertTrue(shows(list, "commented on your note") && shows(list, "liked your note"));
        // shown is read
        await(() -> server.store.notificationsOf(ann).stream().noneMatch(n -> n.get("unread").getAsBoolean()));

        // Disabling a notification removes it from the list and from the store.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.disableNotification).performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, server.store.notificationsOf(ann).size());
    }

    @Test
    public void acceptABubbleInvitationFromTheNotifications() {
        users();
        JsonObject bubble = server.store.addBubble(bob, "Climbers", "private");
        // The invitation to bob's private bubble becomes ann's only notification.
        server.store.inviteToBubble(ann, bob, bubble);
        MainActivity main = signedIn(ann);
        RecyclerView list = notifications(main, 1);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.confirmInvitation).performClick();
        await(() -> list.getAdapter().getItemCount() == 0);
        // Confirming the invitation makes ann a member of the bubble.
        assertTrue(server.store.isMember(ann, bubble));
    }

    @Test
    public void friendsActivityShowsAndLoadsTheNextPage() {
        users();
        server.store.addFriends(ann, bob);
        // notes of a user who is no friend and of one ann banned, which would make the second page longer
        server.store.addNote(server.store.addUser("carol", "carol@example.com", "secret1"), "carol's note");
        JsonObject dave = server.store.addUser("dave", "dave@example.com", "secret1");
        server.store.block(ann, dave);
        server.store.addNote(dave, "dave's note");
        // Thirty notes by bob, more than fit in the first page.
        for (int i = 1; i <= 30; i++) {
            server.store.addNote(bob, "bob's note " + i);
        }
        MainActivity main = signedIn(ann);
        drawer(main, R.id.nav_friends_activity);
        await(() -> findText(main.getWindow().getDecorView(), "bob's note 30"));
        RecyclerView list = main.findViewById(R.id.friendActivityRecyclerView);
        int first = list.getAdapter().getItemCount();
        // Scrolling far past the end of the list asks for the next page.
        list.scrollBy(0, 100000);
        // Exactly five more rows must arrive, which leaves only bob's notes in the second page;
        // carol's or dave's notes there would make it longer.
        await(() -> list.getAdapter().getItemCount() == first + 5);
    }

    @Test
    public void hidingTheOnlyPostOfFriendsActivityCountsIt() {
        users();
        server.store.addFriends(ann, bob);
        server.store.addNote(bob, "bob's walk");
        MainActivity main = signedIn(ann);
        drawer(main, R.id.nav_friends_activity);
        RecyclerView list = await(() -> main.findViewById(R.id.friendActivityRecyclerView));
        // The post's own menu hides it; choose() opens that menu on the row showing the text.
        choose(list, await(() -> findText(list, "bob's walk")), R.id.hide_post);
        // With the only post hidden, the list shows the one-hidden count in its place.
        await(() -> findText(list, main.getString(R.string.one_count_hidden)));
    }

    @Test
    public void hideABubbleFromAFriendsProfile() {
        users();
        server.store.addFriends(ann, bob);
        JsonObject climbers = server.store.addBubble(bob, "Climbers", "common");
        // The note is posted in the Climbers bubble, so its menu offers to hide the bubble.
        server.store.addNote(bob, "bob's climb", climbers);
        FriendActivity friend = openFriendFromList(signedIn(ann), "bob");
        RecyclerView list = await(() -> friend.findViewById(R.id.userPostRecyclerView));
        choose(list, await(() -> findText(list, "bob's climb")), R.id.hide_bubble);
        // Hiding the bubble is stored as a block of that bubble for ann.
        await(() -> server.store.isBlocked(ann, climbers));
    }

    // Picks an item of the menu of the feed's item that shows the text
    private void choose(RecyclerView list, View text, int item) {
        ((com.ralvabex.mybubblz.adapters.holders.CategoryUserFeedNoteHolder) list.findContainingViewHolder(text)).relativeContextMenu.performClick();
        // The popup opened by the click above; its listener is called directly because Robolectric
        // does not draw it.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void searchFindsUsersByTheTypedWord() {
        users();
        // bobby also contains the word "bob" and carol does not, so the search must list two
        // users.
        server.store.addUser("bobby", "bobby@example.com", "secret1");
        server.store.addUser("carol", "carol@example.com", "secret1");
        MainActivity main = signedIn(ann);
        RecyclerView list = search(main, "bob", 2);
        // Usernames are shown with an "@" before them.
        assertTrue(findText(list, "@bob") != null && findText(list, "@bobby") != null);
        assertNull(findText(list, "@carol"));
    }

    @Test
    public void peopleNearYouListsTheUsersNearby() {
        users();
        JsonObject carol = server.store.addUser("carol", "carol@example.com", "secret1");
        // ann and bob share a zip code and carol's differs.
        server.store.setZipCode(ann, "10001");
        server.store.setZipCode(bob, "10001");
        server.store.setZipCode(carol, "90210");
        MainActivity main = signedIn(ann);
        drawer(main, R.id.nav_people_near);
        RecyclerView list = await(() -> {
            RecyclerView found = main.findViewById(R.id.peopleNearYouRecyclerView);
            // Exactly one row, bob's, shows that neither carol nor ann herself is listed.
            return found != null && found.getAdapter() != null && found.getAdapter().getItemCount() == 1 ? found : null;
        });
        assertTrue(findText(list, "@bob") != null);
    }

    @Test
    public void aPushMessageShowsANotificationThatOpensItsScreen() {
        users();
        server.store.addFriends(ann, bob);
        MainActivity main = signedIn(ann);
        FriendActivity friend = openFriendFromList(main, "bob");
        // A local broadcast with this action stands for a push message, with its title, body and
        // notification JSON as extras.
        Intent push = new Intent("mybubblz_pusher_notification");
        push.putExtra("title", "bob");
        push.putExtra("body", "bob liked your note");
        push.putExtra("notification", "{\"id\":7,\"text\":\"bob liked your note\"}");
        LocalBroadcastManager.getInstance(friend).sendBroadcast(push);
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so the looper is
        // run to let the receiver show its dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) await(ShadowDialog::getLatestDialog);
        assertTrue(dialog.isShowing());
        // The positive button opens MainActivity from the friend screen; running the looper lets
        // that start happen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity opened = next(friend, MainActivity.class);
        // The opened activity must show the friend notification fragment under its tag.
        assertTrue(opened.getFragmentManager().findFragmentByTag("NotificationID") instanceof FriendNotificationFragment);
    }

    /**
     * Adds ann and bob as new users before each test seeds anything else.
     */
    private void users() {
        ann = server.store.addUser("ann", "ann@example.com", "secret1");
        bob = server.store.addUser("bob", "bob@example.com", "secret1");
    }


    /**
     * Opens the friend list from the drawer and waits for at least one bound row; with no friends
     * the lambda keeps returning null.
     */
    private RecyclerView friendsList(MainActivity main) {
        drawer(main, R.id.nav_friends);
        return await(() -> {
            RecyclerView list = main.findViewById(R.id.friendsRecyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                    && list.findViewHolderForAdapterPosition(0) != null ? list : null;
        });
    }

    private FriendActivity openFriendFromList(MainActivity main, String username) {
        RecyclerView list = friendsList(main);
        // findText finds the row's username text, and the row holding it is clicked to open that
        // profile.
        list.findContainingViewHolder(findText(list, "@" + username)).itemView.performClick();
        return next(main, FriendActivity.class);
    }

    // The search screen's list once it shows the count of users found for the word
    private RecyclerView search(MainActivity main, String word, int count) {
        drawer(main, R.id.nav_search);
        // Rebuilding the options menu and running the looper puts the search action in the toolbar
        // before it is looked up.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        SearchView searchView = (SearchView) ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Submitting the query, not only typing it, starts the search.
        searchView.setQuery(word, true);
        return await(() -> {
            // Search results reuse the friend list's RecyclerView id.
            RecyclerView list = main.findViewById(R.id.friendsRecyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count
                    && list.findViewHolderForAdapterPosition(0) != null ? list : null;
        });
    }

    private FriendActivity openFromSearch(MainActivity main, String username) {
        // Opening a profile from search expects the word to match exactly one user.
        RecyclerView list = search(main, username, 1);
        list.findContainingViewHolder(findText(list, "@" + username)).itemView.performClick();
        return next(main, FriendActivity.class);
    }

    /**
     * Opens notifications from the drawer and waits for exactly count rows with the first one
     * bound.
     */
    private RecyclerView notifications(MainActivity main, int count) {
        drawer(main, R.id.nav_notifications);
        return await(() -> {
            RecyclerView list = main.findViewById(R.id.friendsNotificationRecyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count
                    && list.findViewHolderForAdapterPosition(0) != null ? list : null;
        });
    }

    // Whether a text on screen holds the words
    private static boolean shows(View root, String words) {
        // Searches the view tree depth-first and returns true on the first TextView whose text
        // contains the words.
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().contains(words)) {
            return true;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) root).getChildAt(i), words)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the view only when it exists and is visible, else null, so await keeps polling for
     * it.
     */
    private static View visible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE ? view : null;
    }
}
