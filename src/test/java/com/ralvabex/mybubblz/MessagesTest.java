/*
 * Robolectric tests of the chat screens, from the channel list through a chat, its info page and
 * group membership, run against the fake server and a local Pusher server that carries live
 * messages to the app. Before each test the Pusher server starts, the fake server is linked to it,
 * system properties point at its host and port, and ann, bob and cat are added in that order.
 * After each test the app's Pusher client, if one was started, disconnects before the server shuts
 * down. openMessages signs a user in, starts Pusher and opens the channel list, and openChat then
 * opens the first channel and waits for its last message.
 */
package com.ralvabex.mybubblz;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupMenu;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import server.PusherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTest {

    /**
     * The local Pusher server of the running test, started in startPusher and shut down in
     * stopPusher.
     */
    private PusherServer pusher;
    private JsonObject ann;
    private JsonObject bob;
    private JsonObject cat;

    @Before
    public void startPusher() throws Exception {
        // Port 0 asks for any free port, so getPort() is read back for the properties below.
        pusher = PusherServer.start(0);
        // Linked so the fake server can publish events the app's Pusher client receives.
        server.pusher = pusher;
        // Set before any test signs in, so they are in place when Application.startPusher
        // connects.
        System.setProperty("mybubblz.pusher_host", "127.0.0.1");
        System.setProperty("mybubblz.pusher_port", String.valueOf(pusher.getPort()));
        ann = server.store.addUser("ann", "ann@example.com", "secret1");
        bob = server.store.addUser("bob", "bob@example.com", "secret1");
        // cat is added last; the group chat test expects the next new id to be cat's id plus one.
        cat = server.store.addUser("cat", "cat@example.com", "secret1");
    }

    @After
    public void stopPusher() {
        // Only tests that go through openMessages start the app's Pusher client, so it may be null
        // here.
        if (Application.getPusher() != null) {
            Application.getPusher().disconnect();
        }
        pusher.shutdown();
    }

    @Test
    public void theChannelListShowsTheChatsWithUnreadCounts() {
        // The last argument marks ann as having read cat's message, so cat's row shows no unread
        // mark while bob's does.
        JsonObject withCat = server.store.addPrivateChat(ann, cat);
        server.store.addChatMessage(withCat, cat, "hello", ann);
        JsonObject withBob = server.store.addPrivateChat(ann, bob);
        server.store.addChatMessage(withBob, bob, "are you there?");
        MainActivity main = openMessages(ann);
        RecyclerView channels = main.findViewById(R.id.allChannelRecyclerView);
        await(() -> channels.getAdapter().getItemCount() == 2 && findText(channels, "cat") != null);
        // The chat with bob, added later, is expected in the first row.
        View first = channels.findViewHolderForAdapterPosition(0).itemView;
        View second = channels.findViewHolderForAdapterPosition(1).itemView;
        assertNotNull(findText(first, "bob"));
        assertNotNull(findText(first, "are you there?"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.unreadMessage).getVisibility());
        assertNotNull(findText(second, "cat"));
        assertEquals(View.GONE, second.findViewById(R.id.unreadMessage).getVisibility());
    }

    @Test
    public void sendAMessageAndTheOtherSidesArrivesWithoutAReload() throws Exception {
        server.store.addChatMessage(server.store.addPrivateChat(ann, bob), bob, "hi ann");
        MainActivity main = openMessages(ann);
        // the channel list listens to the chat's channel, which the chat screen then listens to
        await(() -> pusher.subscribed("private-" + channelName(ann, bob)));
        openChat(main, "hi ann");
        RecyclerView messages = main.findViewById(R.id.messagesRecyclerView);
        type(main, R.id.enterMessage, "hi bob");
        click(main, R.id.sendMessage);
        // The message must reach both the store and the chat list.
        await(() -> server.store.chatMessage("hi bob") != null && findText(messages, "hi bob") != null);

        // Bob answers from his phone
        send(bob, "{\"operationName\":\"createWheelChatMessage\",\"variables\":{\"channel_name\":\"" + channelName(ann, bob) + "\",\"text\":\"hello from bob\"}}");
        await(() -> findText(messages, "hello from bob"));
        // Three rows: bob's seeded message, ann's reply and bob's answer.
        assertEquals(3, messages.getAdapter().getItemCount());
    }

    @Test
    public void aMessageTheServerRefusesShowsWhy() {
        JsonObject chat = server.store.addPrivateChat(ann, bob);
        server.store.addChatMessage(chat, bob, "hi ann");
        MainActivity main = openChat(ann, "hi ann");
        // meanwhile the chat has gone
        chat.getAsJsonArray("members").remove(ann.get("id"));
        type(main, R.id.enterMessage, "hi bob");
        click(main, R.id.sendMessage);
        // The server's error text is shown in a snackbar.
        assertEquals("Chat not found", await(() -> snackbar(main)));
    }

    @Test
    public void changeAGroupsAvatar() throws Exception {
        JsonObject group = server.store.addGroupChat(ann, "hikers", bob);
        server.store.addChatMessage(group, bob, "new picture?");
        MainActivity main = openChat(ann, "new picture?");
        // The chat menu's info item opens the info list; its first row carries the group's icon.
        shadowOf(main).clickMenuItem(R.id.message_info);
        RecyclerView info = await(() -> {
            RecyclerView list = main.findViewById(R.id.messageInfoRecyclerView);
            return list != null && list.findViewHolderForAdapterPosition(0) != null ? list : null;
        });
        info.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.channelIcon).performClick();
        chooseAvatarFromGallery(main);
        // Choosing a picture from the gallery stores it as the group's avatar_url.
        await(() -> group.has("avatar_url"));
    }

    @Test
    public void theDrawerCountsUnreadMessages() {
        server.store.addChatMessage(server.store.addPrivateChat(ann, bob), bob, "are you there?");
        MainActivity main = signedIn(ann);
        MenuItem messages = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_messages);
        // One unread message makes the drawer's messages title end in " (1)".
        await(() -> (main.getString(R.string.nav_messages) + " (1)").contentEquals(messages.getTitle()));
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        server.store.addChatMessage(server.store.addPrivateChat(ann, bob), bob, "hi ann");
        MainActivity main = openChat(ann, "hi ann");
        RecyclerView messages = main.findViewById(R.id.messagesRecyclerView);
        // Only spaces count as empty, so nothing may be sent.
        type(main, R.id.enterMessage, "   ");
        click(main, R.id.sendMessage);
        shadowOf(Looper.getMainLooper()).idle();
        // messagesCreated counts messages created through the server; it must stay 0.
        assertEquals(0, server.store.messagesCreated);
        assertEquals(1, messages.getAdapter().getItemCount());
    }

    @Test
    public void deleteAMessageThenTheWholeChat() {
        JsonObject chat = server.store.addPrivateChat(ann, bob);
        server.store.addChatMessage(chat, bob, "hi ann");
        server.store.addChatMessage(chat, ann, "oops");
        MainActivity main = openChat(ann, "oops");
        RecyclerView messages = main.findViewById(R.id.messagesRecyclerView);
        type(main, R.id.enterMessage, "one more");
        click(main, R.id.sendMessage);
        await(() -> findText(messages, "one more"));
        // Clicking the message's own row opens its popup menu, whose listener is then called with
        // the delete item.
        messages.findContainingViewHolder(findText(messages, "oops")).itemView.findViewById(R.id.relativeUserMessage).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete_message));
        // Three rows before the delete, two after.
        await(() -> messages.getAdapter().getItemCount() == 2);
        assertNull(server.store.chatMessage("oops"));

        RecyclerView info = openInfo(main);
        // In a private chat's info, the sixth row is the one that asks to delete the chat.
        info.findViewHolderForAdapterPosition(5).itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.deleteChannel).performClick();
        await(() -> server.store.chat(channelName(ann, bob)) == null);
        RecyclerView channels = await(() -> main.findViewById(R.id.allChannelRecyclerView));
        // After the delete the channel list is shown again, now empty.
        await(() -> channels.isShown() && channels.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aMessageShowsWhetherTheFriendReadIt() {
        JsonObject chat = server.store.addPrivateChat(ann, bob);
        // bob has read the first message and not the second.
        server.store.addChatMessage(chat, ann, "seen this?", bob);
        server.store.addChatMessage(chat, ann, "and this?");
        MainActivity main = openChat(ann, "and this?");
        RecyclerView messages = main.findViewById(R.id.messagesRecyclerView);
        // Position 0 holds the newer message, so the last one sent is read from row 0.
        View last = messages.findViewHolderForAdapterPosition(0).itemView;
        View earlier = messages.findViewHolderForAdapterPosition(1).itemView;
        assertNotNull(findText(earlier, main.getString(R.string.message_status_read)));
        assertNotNull(findText(last, main.getString(R.string.message_status_delivered)));
    }

    @Test
    public void muteAChat() {
        server.store.addChatMessage(server.store.addPrivateChat(ann, bob), bob, "hi ann");
        MainActivity main = openChat(ann, "hi ann");
        RecyclerView info = openInfo(main);
        // The third info row holds the mute switch, off at first.
        CompoundButton mute = info.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.itemEnable);
        assertTrue(!mute.isChecked());
        mute.performClick();
        await(() -> server.store.muted(server.store.chat(channelName(ann, bob)), ann));
    }

    @Test
    public void createAGroupChatMuteItThenDeleteIt() {
        MainActivity main = openMessages(ann);
        // Opens the invite dialog for a new conversation.
        click(main, R.id.addNewConversationTemp);
        RecyclerView contacts = await(() -> {
            // The invite dialog sits under an empty tag in the messages fragment's child manager;
            // until it and its dialog exist, the lambda yields null.
            android.app.DialogFragment invite = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("MessageID").getChildFragmentManager().findFragmentByTag("");
            RecyclerView list = invite == null || invite.getDialog() == null ? null : invite.getDialog().findViewById(R.id.inviteFriendRecycler);
            // Two contacts, bob and cat, both bound before either is checked.
            return list != null && list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null ? list : null;
        });
        ((CompoundButton) contacts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.inviteCheck)).setChecked(true);
        ((CompoundButton) contacts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.inviteCheck)).setChecked(true);
        // The dialog's create-group button lies outside the list, so it is found from the list's
        // root view.
        contacts.getRootView().findViewById(R.id.inviteGroup).performClick();
        await(() -> main.getFragmentManager().findFragmentByTag("GroupMessageHistoryID"));
        // The new group is named after the next id: were ann, bob and cat ids 1 to 3, it would be
        // group_chat_4.
        JsonObject group = await(() -> server.store.chat("group_chat_" + (cat.get("id").getAsInt() + 1)));
        // ann and the two checked contacts.
        assertEquals(3, server.store.members(group).size());

        shadowOf(main).clickMenuItem(R.id.message_info);
        RecyclerView info = await(() -> {
            RecyclerView list = main.findViewById(R.id.messageInfoRecyclerView);
            return list != null && list.findViewHolderForAdapterPosition(2) != null ? list : null;
        });
        info.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.itemEnable).performClick();
        await(() -> server.store.muted(group, ann));

        // its owner deletes it, for all its members
        int delete = info.getAdapter().getItemCount() - 1;
        // Scrolling binds the last row so its holder can be fetched.
        info.scrollToPosition(delete);
        await(() -> info.findViewHolderForAdapterPosition(delete)).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteChannel).performClick();
        await(() -> server.store.chat(group.get("channel_name").getAsString()) == null);
    }

    @Test
    public void addAndRemoveAGroupMemberFromItsInfoAndAllMembers() {
        JsonObject group = server.store.addGroupChat(ann, "hikers", bob);
        server.store.addChatMessage(group, bob, "who's in?");
        MainActivity main = openChat(ann, "who's in?");

        shadowOf(main).clickMenuItem(R.id.message_add_members);
        // The add-members dialog lists two contacts; checking the second one adds cat at once.
        RecyclerView contacts = dialogList(2);
        ((CompoundButton) contacts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.inviteCheck)).setChecked(true);
        await(() -> server.store.members(group).contains(cat.get("id").getAsInt()));
        // Closed before the info screen opens the members dialog, which dialogList then finds as
        // the latest.
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(main).clickMenuItem(R.id.message_info);
        RecyclerView info = await(() -> {
            RecyclerView list = main.findViewById(R.id.messageInfoRecyclerView);
            return list != null && list.findViewHolderForAdapterPosition(4) != null ? list : null;
        });
        // The fifth info row opens the list of all members.
        info.findViewHolderForAdapterPosition(4).itemView.performClick();
        // ann, bob and cat after cat was added.
        RecyclerView members = dialogList(3);
        assertNotNull(findText(members, "cat"));
        View bobsRow = rowOf(members, "@bob");
        ((CompoundButton) bobsRow.findViewById(R.id.inviteCheck)).setChecked(false);
        await(() -> !server.store.members(group).contains(bob.get("id").getAsInt()));
    }

    // The list of the dialog shown last, once it shows its rows
    private RecyclerView dialogList(int rows) {
        // Polls the latest dialog until its invite list holds exactly rows items and the last one
        // is bound.
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            RecyclerView list = dialog == null ? null : dialog.findViewById(R.id.inviteFriendRecycler);
            return list != null && list.getAdapter().getItemCount() == rows && list.findViewHolderForAdapterPosition(rows - 1) != null ? list : null;
        });
    }

    private View rowOf(RecyclerView list, String text) {
        // Returns the first row whose views show the text, or null when none does.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (findText(row, text) != null) {
                return row;
            }
        }
        return null;
    }

    // The chat info from the chat's menu
    private RecyclerView openInfo(MainActivity main) {
        // Opens chat info from the chat menu and waits for a bound first row.
        shadowOf(main).clickMenuItem(R.id.message_info);
        return await(() -> {
            RecyclerView info = main.findViewById(R.id.messageInfoRecyclerView);
            return info != null && info.getAdapter().getItemCount() > 0 && info.findViewHolderForAdapterPosition(0) != null ? info : null;
        });
    }

    private String channelName(JsonObject one, JsonObject other) {
        // The lower id goes first, so ids 2 and 1 give wheel_chat_1_2 whichever user is passed
        // first.
        return "wheel_chat_" + Math.min(one.get("id").getAsInt(), other.get("id").getAsInt())
                + "_" + Math.max(one.get("id").getAsInt(), other.get("id").getAsInt());
    }

    // The user signs in and opens messages from the drawer
    private MainActivity openMessages(JsonObject user) {
        MainActivity main = signedIn(user);
        // what the app does on signing in: connect to Pusher as the signed-in user
        Application.instance.startPusher();
        drawer(main, R.id.nav_messages);
        // The channel list's RecyclerView only exists once the messages screen is shown.
        await(() -> main.findViewById(R.id.allChannelRecyclerView));
        return main;
    }

    // The user opens the first chat of the channel list, whose last message is shown
    private MainActivity openChat(JsonObject user, String lastMessage) {
        return openChat(openMessages(user), lastMessage);
    }

    private MainActivity openChat(MainActivity main, String lastMessage) {
        RecyclerView channels = main.findViewById(R.id.allChannelRecyclerView);
        // Waits for a bound first row before clicking it.
        await(() -> channels.getAdapter().getItemCount() > 0 && channels.findViewHolderForAdapterPosition(0) != null);
        channels.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The chat has opened once its messages list shows the expected last message.
        await(() -> {
            RecyclerView messages = main.findViewById(R.id.messagesRecyclerView);
            return messages != null && findText(messages, lastMessage) != null;
        });
        return main;
    }
}
