/*
 * Robolectric tests that drive the bubble screens from end to end against a fake server whose
 * store each test fills first; each test then checks both what the views show and what the store
 * holds. Each test runs in the same order: add users and bubbles to server.store, sign a user in,
 * switch the drawer to a section, wait for a row's text, then tap through to BubbleActivity,
 * usually by way of openBubble. The private helpers share one pattern: find a row by the text it
 * shows, go up to its view holder or parent, click a control inside it, then act on the latest
 * dialog or popup menu that the click raised. Results of activities started for a result are
 * handed back by hand with receiveResult.
 */
package com.ralvabex.mybubblz;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * server, signedIn, drawer, await, findText, next, click, type and snackbar are not declared here,
 * so they come from AppTest.
 */
public class BubblesTest extends AppTest {

    @Test
    public void bubblesListShowsMineAndCreatesANamedOne() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        server.store.addBubble(ann, "Hikers", "common");
        MainActivity main = drawer(signedIn(ann), R.id.nav_bubbles);
        await(() -> findText(main.getWindow().getDecorView(), "Hikers"));

        click(main, R.id.addNewBubble);
        Dialog create = await(ShadowDialog::getLatestDialog);
        // The name field is still empty, so pressing create must show the error text and leave the
        // store at its single bubble.
        create.findViewById(R.id.createBubbleButton).performClick();
        await(() -> findText(create.getWindow().getDecorView(), main.getString(R.string.create_bubble_error_message)));
        assertEquals(1, server.store.bubbleCount());

        ((android.widget.TextView) create.findViewById(R.id.editTextEnterBubbleName)).setText("Climbers");
        create.findViewById(R.id.createBubbleButton).performClick();
        // A successful create opens the new bubble's page at once, titled with the typed name.
        BubbleActivity bubble = next(main, BubbleActivity.class);
        assertEquals("Climbers", bubble.getTitle().toString());
        RecyclerView list = main.findViewById(R.id.bubblesRecyclerView);
        // MeasureSpec 0 is UNSPECIFIED with size 0; the layout into a 1000 by 2000 box then makes
        // the RecyclerView bind rows, so that findText can reach the new row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        await(() -> findText(list, "Climbers"));
    }

    @Test
    public void openABubbleItsBlogMembersAndAlbums() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        JsonObject bob = server.store.addUser("bob", "bob@example.com", "secret1");
        JsonObject hikers = server.store.addBubble(ann, "Hikers", "common");
        // The guest joins so that the members list has someone besides the owner, and that guest's
        // note appears in the bubble feed.
        server.store.joinBubble(bob, hikers, "guest");
        server.store.addNote(bob, "trail note", hikers);
        server.store.addPost(ann, "blog hello", hikers);
        // One album exists beforehand, so creating one more must bring the store's album count to
        // 2.
        server.store.addBubbleAlbum(hikers, "Autumn");
        MainActivity main = drawer(signedIn(ann), R.id.nav_bubbles);
        BubbleActivity bubble = openBubble(main, "Hikers");
        await(() -> findText(bubble.getWindow().getDecorView(), "trail note"));

        // The members count opens the members list, where the guest's name must show; back then
        // returns before the drawer is used.
        click(bubble, R.id.membersTitleCount);
        await(() -> findText(bubble.getWindow().getDecorView(), "bob"));
        bubble.onBackPressed();

        drawer(bubble, R.id.nav_bubble_blog);
        await(() -> findText(bubble.getWindow().getDecorView(), "blog hello"));
        drawer(bubble, R.id.nav_bubble_info);
        assertEquals("Hikers", ((android.widget.TextView) bubble.findViewById(R.id.fullInfoName)).getText().toString());
        drawer(bubble, R.id.nav_bubbles_feed);

        // The media count view may not exist until the feed is back, so the test first waits for
        // the view and then clicks it.
        await(() -> bubble.<android.view.View>findViewById(R.id.mediaTitleCount)).performClick();
        await(() -> bubble.findViewById(R.id.albumsRecyclerView) != null
                && findText(bubble.findViewById(R.id.albumsRecyclerView), "Autumn") != null);
        await(() -> bubble.<android.view.View>findViewById(R.id.addNewAlbum)).performClick();
        Dialog create = await(ShadowDialog::getLatestDialog);
        ((android.widget.TextView) create.findViewById(R.id.editTextEnterAlbumName)).setText("Summer");
        create.findViewById(R.id.createAlbumButton).performClick();
        await(() -> findText(bubble.getWindow().getDecorView(), "Summer"));
        assertEquals(2, server.store.bubbleAlbumCount());

        // back with the drawer open only closes the drawer
        ((DrawerLayout) bubble.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The back stack depth is noted while the drawer is open, so that after back it can be
        // compared unchanged.
        int shown = bubble.getFragmentManager().getBackStackEntryCount();
        bubble.onBackPressed();
        // Pending main-looper tasks run here, so that any fragment pop caused by back would
        // already be done before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, bubble.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void deleteABubbleFromItsPageAndItLeavesTheList() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        server.store.addBubble(ann, "Hikers", "common");
        server.store.addBubble(ann, "Climbers", "common");
        MainActivity main = drawer(signedIn(ann), R.id.nav_bubbles);
        BubbleActivity bubble = openBubble(main, "Hikers");
        // The delete menu item raises a confirm dialog, and its button carries out the delete.
        shadowOf(bubble).clickMenuItem(R.id.delete_bubble);
        ShadowDialog.getLatestDialog().findViewById(R.id.doDeleteLeaveBubble).performClick();
        await(bubble::isFinishing);
        // The finished page's result code and intent are passed to main by hand; the list check
        // below relies on main getting that result.
        shadowOf(main).receiveResult(bubble.getIntent(), shadowOf(bubble).getResultCode(), shadowOf(bubble).getResultIntent());
        RecyclerView list = main.findViewById(R.id.bubblesRecyclerView);
        // Two bubbles minus Hikers leaves one row, and that row must not be Hikers.
        await(() -> list.getAdapter().getItemCount() == 1 && findText(list, "Hikers") == null);
        assertEquals(1, server.store.bubbleCount());
    }

    @Test
    public void joinThenLeaveABubbleAndMuteOne() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        JsonObject bob = server.store.addUser("bob", "bob@example.com", "secret1");
        // Hikers belongs to bob, so ann reaches it only through the near-you list and must join
        // it.
        JsonObject hikers = server.store.addBubble(bob, "Hikers", "common");
        server.store.addBubble(ann, "Climbers", "common");
        MainActivity main = drawer(signedIn(ann), R.id.nav_bubbles_near);
        android.widget.TextView shown = await(() -> findText(main.getWindow().getDecorView(), "Hikers"));
        RecyclerView near = main.findViewById(R.id.bubbleNearYouRecyclerView);
        // The text view leads to its view holder, and the whole row is tapped to open the bubble.
        near.findContainingViewHolder(shown).itemView.performClick();
        BubbleActivity bubble = next(main, BubbleActivity.class);

        await(() -> bubble.<android.view.View>findViewById(R.id.joinToBubble)).performClick();
        // Joining gives ann the guest role in the store, after which the leave button must become
        // visible.
        await(() -> "guest".equals(server.store.roleIn(ann, hikers)));
        await(() -> bubble.findViewById(R.id.leaveBubble).isShown());
        click(bubble, R.id.leaveBubble);
        Dialog leave = await(ShadowDialog::getLatestDialog);
        leave.findViewById(R.id.doDeleteLeaveBubble).performClick();
        // Leaving removes ann's role, so roleIn returns null.
        await(() -> server.store.roleIn(ann, hikers) == null);

        drawer(main, R.id.nav_bubbles);
        android.widget.TextView mine = await(() -> findText(main.getWindow().getDecorView(), "Climbers"));
        RecyclerView list = main.findViewById(R.id.bubblesRecyclerView);
        // The notification control inside ann's own Climbers row is tapped, and the store must
        // then mark that bubble muted for her.
        list.findContainingViewHolder(mine).itemView.findViewById(R.id.bubbleNotification).performClick();
        await(() -> server.store.isMuted(ann, server.store.bubble("Climbers")));
    }

    @Test
    public void inviteAFriendAndAContact() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        server.store.addUser("bob", "bob@example.com", "secret1");
        server.store.addBubble(ann, "Hikers", "common");
        MainActivity main = drawer(signedIn(ann), R.id.nav_bubbles);
        BubbleActivity bubble = openBubble(main, "Hikers");

        // The test waits until the invite button both exists and is shown before it clicks it.
        await(() -> bubble.findViewById(R.id.inviteToBubble) != null && bubble.findViewById(R.id.inviteToBubble).isShown());
        click(bubble, R.id.inviteToBubble);
        android.widget.TextView bob = await(() -> findText(bubble.getWindow().getDecorView(), "bob"));
        RecyclerView users = bubble.findViewById(R.id.userRecyclerView);
        clickInvite(users.findContainingViewHolder(bob).itemView);
        // Confirming in the dialog records exactly one bubble invitation in the store.
        await(() -> server.store.bubbleInvitations.size() == 1);

        // Invite by e-mail: the test types an address and confirms; the fake server must record a
        // message to it, and a snackbar must report success.
        shadowOf(bubble).clickMenuItem(R.id.menu_invite);
        android.app.AlertDialog mail = (android.app.AlertDialog) await(ShadowDialog::getLatestDialog);
        ((android.widget.TextView) mail.findViewById(R.id.email)).setText("carol@example.com");
        mail.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> server.store.lastMessageTo("carol@example.com"));
        assertEquals(bubble.getString(R.string.send_invite_success), await(() -> snackbar(bubble)));

        // a phone contact, picked from the contacts the app may read: refused when asked, then granted
        String contactsPermission = android.Manifest.permission.READ_CONTACTS;
        shadowOf(bubble).clickMenuItem(R.id.menu_invite_contact);
        // The first request comes back cancelled with no data, which must produce the not-granted
        // snackbar.
        shadowOf(bubble).receiveResult(shadowOf(bubble).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        await(() -> bubble.getString(R.string.not_granted_contacts_permission).equals(snackbar(bubble)));
        shadowOf(bubble).clickMenuItem(R.id.menu_invite_contact);
        // The permission is granted and the fake contacts provider installed before the second
        // request's result arrives, so that the later contact lookup reaches that provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(contactsPermission);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, contacts("+15550002"));
        // The permission outcome is delivered as an activity result whose extras pair the
        // requested names with their results, here one name and one PERMISSION_GRANTED.
        shadowOf(bubble).receiveResult(shadowOf(bubble).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{contactsPermission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED}));
        // Once the permission is granted, the app must start a contact picker with ACTION_PICK.
        Intent pick = shadowOf(bubble).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Contact id 1 is picked; the provider returns its single number for any URI, and an
        // invite must then go to that number.
        shadowOf(bubble).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        await(() -> server.store.lastMessageTo("+15550002"));
    }

    // The phone's contacts provider, with one contact and their number
    private static ContentProvider contacts(String number) {
        // Every query, whatever its URI, projection or selection, returns a new one-row cursor
        // with only the Phone.NUMBER column; insert, update and delete change nothing and report
        // null or 0.
        return new ContentProvider() {
            public boolean onCreate() {
                // Returning true reports that the provider loaded.
                return true;
            }

            public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                cursor.addRow(new Object[]{number});
                return cursor;
            }

            public String getType(android.net.Uri uri) {
                return null;
            }

            public android.net.Uri insert(android.net.Uri uri, ContentValues values) {
                return null;
            }

            public int delete(android.net.Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(android.net.Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
    }

    @Test
    public void bubblesNearYouAndTheBlockedOnes() throws InterruptedException {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        JsonObject bob = server.store.addUser("bob", "bob@example.com", "secret1");
        server.store.addBubble(bob, "Hikers", "common");
        JsonObject loud = server.store.addBubble(bob, "Loud", "common");
        // Ann blocks three bubbles, while Hikers stays unblocked and so must still show in the
        // near-you list.
        server.store.blockBubble(ann, loud);
        JsonObject noisy = server.store.addBubble(bob, "Noisy", "common");
        server.store.blockBubble(ann, noisy);
        server.store.blockBubble(ann, server.store.addBubble(bob, "Quiet", "common"));
        MainActivity main = drawer(signedIn(ann), R.id.nav_bubbles_near);
        await(() -> findText(main.findViewById(R.id.bubbleNearYouRecyclerView), "Hikers"));

        openBlocked(main);
        // the second tapped once the first's answer is in, before the app has handled it
        clickUnblock(await(() -> findText(main.getWindow().getDecorView(), "Loud")));
        // isIdle becomes false once a task is queued, so the loop ends with the first unblock's
        // answer queued but not yet handled, sleeping 10 ms between checks.
        while (shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10);
        }
        // The second tap is made at once, without waiting, so that it overlaps the handling of the
        // first.
        clickUnblock(findText(main.getWindow().getDecorView(), "Noisy"));
        // Both unblocks must reach the store and Noisy's row must go, while Quiet, never tapped,
        // must stay listed.
        await(() -> !server.store.isBlocked(ann, noisy) && findText(main.getWindow().getDecorView(), "Noisy") == null);
        assertFalse(server.store.isBlocked(ann, loud));
        assertNotNull(findText(main.getWindow().getDecorView(), "Quiet"));
    }

    // Taps the user to invite, and says yes
    private void clickInvite(android.view.View user) {
        user.performClick();
        // The tap raises a question dialog, the latest one shown, and its positive button agrees
        // to the invite.
        android.app.AlertDialog ask = (android.app.AlertDialog) await(ShadowDialog::getLatestDialog);
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // Home's link to the bubbles hidden from the feed
    private void openBlocked(MainActivity main) {
        drawer(main, R.id.nav_home);
        // tvShow only exists once the home screen is shown, so the click waits for it.
        await(() -> main.<android.view.View>findViewById(R.id.tvShow)).performClick();
    }

    // The unlock button beside the blocked bubble's name
    private void clickUnblock(android.widget.TextView name) {
        ((android.view.View) name.getParent()).findViewById(R.id.tvBubbleUnlock).performClick();
    }

    @Test
    public void searchFindsBubblesByTheTypedWord() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        server.store.addBubble(ann, "Hikers", "common");
        server.store.addBubble(ann, "Climbers", "common");
        MainActivity main = drawer(signedIn(ann), R.id.nav_bubbles);
        RecyclerView list = await(() -> main.findViewById(R.id.bubblesRecyclerView));
        // Both bubbles are listed first, so a later drop to one row shows that the search filtered
        // the list.
        await(() -> list.getAdapter().getItemCount() == 2);
        // The options menu is rebuilt and the looper run, so that the toolbar's search item and
        // its action view exist before the query is set.
        main.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.support.v7.widget.SearchView) ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView()).setQuery("Clim", true);
        // Submitting the query Clim must leave only Climbers.
        await(() -> list.getAdapter().getItemCount() == 1 && findText(list, "Climbers") != null);
    }

    @Test
    public void writeABlogPostInABubbleThenHideIt() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        server.store.addBubble(ann, "Hikers", "common");
        BubbleActivity bubble = openBubble(drawer(signedIn(ann), R.id.nav_bubbles), "Hikers");
        drawer(bubble, R.id.nav_bubble_blog);
        await(() -> bubble.<android.view.View>findViewById(R.id.addNewPost)).performClick();
        // The add tap only records an intent started for a result; the editor is then built by
        // hand from that intent.
        Intent write = shadowOf(bubble).getNextStartedActivityForResult().intent;
        NewPostActivity post = Robolectric.buildActivity(NewPostActivity.class, write).setup().get();
        type(post, R.id.newPost, "first blog post");
        // Completing from the menu finishes the editor, and its result code and intent are then
        // passed back to the bubble.
        shadowOf(post).clickMenuItem(R.id.complete_create_post_menu);
        await(post::isFinishing);
        shadowOf(bubble).receiveResult(write, shadowOf(post).getResultCode(),
                shadowOf(post).getResultIntent());
        android.widget.TextView shown = await(() -> findText(bubble.getWindow().getDecorView(), "first blog post"));

        // then hides it from the blog
        RecyclerView blog = bubble.findViewById(R.id.blogFeedRecyclerView);
        // The new post is hidden through its row's menu and must then leave the blog list.
        choose(blog, shown, R.id.hide_post);
        await(() -> findText(blog, "first blog post") == null);
    }

    @Test
    public void editOnesOwnNoteInABubble() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        server.store.addNote(ann, "my trail", server.store.addBubble(ann, "Hikers", "common"));
        BubbleActivity bubble = openBubble(drawer(signedIn(ann), R.id.nav_bubbles), "Hikers");
        RecyclerView feed = await(() -> bubble.findViewById(R.id.userPostRecyclerView));
        choose(feed, await(() -> findText(feed, "my trail")), R.id.edit_post);
        // The edit item must open the note editor with the note's text already in the field.
        NewNoteActivity editor = next(bubble, NewNoteActivity.class);
        assertEquals("my trail", ((android.widget.TextView) editor.findViewById(R.id.newPost)).getText().toString());
    }

    @Test
    public void deleteTwoOfOnesBlogPosts() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        JsonObject hikers = server.store.addBubble(ann, "Hikers", "common");
        server.store.addPost(ann, "third", hikers);
        server.store.addPost(ann, "second", hikers);
        server.store.addPost(ann, "first", hikers);
        BubbleActivity bubble = openBubble(drawer(signedIn(ann), R.id.nav_bubbles), "Hikers");
        drawer(bubble, R.id.nav_bubble_blog);
        RecyclerView feed = await(() -> bubble.findViewById(R.id.blogFeedRecyclerView));
        // Each removal waits until its row is gone before the next pick, so the second choice acts
        // on the refreshed list, and third must remain.
        choose(feed, await(() -> findText(feed, "first")), R.id.remove_post);
        await(() -> findText(feed, "first") == null);
        choose(feed, findText(feed, "second"), R.id.remove_post);
        await(() -> findText(feed, "second") == null);
        assertNotNull(findText(feed, "third"));
    }

    // Picks an item of the menu of the feed's row that shows the text
    private void choose(RecyclerView feed, android.view.View text, int item) {
        // The row's context menu is opened, then the popup's listener is called directly with the
        // wanted item instead of clicking a shown entry.
        feed.findContainingViewHolder(text).itemView.findViewById(R.id.relativeContextMenu).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    // Taps the bubble in the list, and its page opens
    private BubbleActivity openBubble(MainActivity main, String name) {
        // The name is looked for in the whole window, but it must sit in the bubbles list, since
        // findContainingViewHolder returns null for views outside it.
        android.widget.TextView shown = await(() -> findText(main.getWindow().getDecorView(), name));
        RecyclerView list = main.findViewById(R.id.bubblesRecyclerView);
        list.findContainingViewHolder(shown).itemView.performClick();
        return next(main, BubbleActivity.class);
    }

}
