/*
 * Each test seeds users, a bubble, memberships, channels or messages in the test server's store,
 * signs in as the bubble's owner and opens the bubble through openBubble. It then drives the
 * bubble's drawer, menu items and lists, and checks the store's record of roles, bans, names or
 * widgets, along with the views that reflect them. One test also starts a local push server,
 * points the app at it through system properties and starts the app's push client, so a message
 * posted by another member shows in the open chat without a reload. memberMenu finds a member's
 * row, opens its context popup and invokes the chosen item through the popup's listener.
 */
package com.ralvabex.mybubblz;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import server.PusherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

// A bubble's chat widget and its management by its owner
public class BubbleManageTest extends AppTest {

    @Test
    public void channelListShowsTheChatAndAMessageIsSent() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        JsonObject bob = server.store.addUser("bob", "bob@example.com", "secret1");
        JsonObject hikers = server.store.addBubble(ann, "Hikers", "common");
        // The second user joins as a guest, so the bubble has a member other than its owner.
        server.store.joinBubble(bob, hikers, "guest");
        JsonObject general = server.store.addChannel(hikers, "general", "global");
        // The seeded message is written by the second user, so it comes from another member.
        server.store.addWidgetMessage(general, bob, "meet at the lake");
        BubbleActivity bubble = openBubble(signedIn(ann), "Hikers");

        drawer(bubble, R.id.nav_bubbles_chat);
        TextView channel = await(() -> findText(bubble.getWindow().getDecorView(), "general"));
        await(() -> findText(bubble.getWindow().getDecorView(), "meet at the lake"));
        // With a channel present, the no-channel title must stay hidden.
        assertFalse(bubble.findViewById(R.id.noChannelTitle).isShown());
        RecyclerView channels = bubble.findViewById(R.id.allChannelRecyclerView);
        channels.findContainingViewHolder(channel).itemView.performClick();

        // The messages list exists only after the channel opens, so it is checked for null before
        // searching it.
        await(() -> bubble.findViewById(R.id.messagesRecyclerView) != null
                && findText(bubble.findViewById(R.id.messagesRecyclerView), "meet at the lake") != null);
        type(bubble, R.id.enterMessage, "on my way");
        click(bubble, R.id.sendMessage);
        // The sent text must reach the store and then also appear in the message list.
        await(() -> server.store.chatTexts(general).contains("on my way"));
        await(() -> findText(bubble.findViewById(R.id.messagesRecyclerView), "on my way"));
    }

    @Test
    public void anotherMembersMessageArrivesWithoutAReload() throws Exception {
        // Port 0 is passed, and the port actually used is read back and handed to the app through
        // system properties.
        server.pusher = PusherServer.start(0);
        System.setProperty("mybubblz.pusher_host", "127.0.0.1");
        System.setProperty("mybubblz.pusher_port", String.valueOf(server.pusher.getPort()));
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        JsonObject bob = server.store.addUser("bob", "bob@example.com", "secret1");
        JsonObject hikers = server.store.addBubble(ann, "Hikers", "common");
        server.store.joinBubble(bob, hikers, "guest");
        JsonObject general = server.store.addChannel(hikers, "general", "global");
        server.store.addWidgetMessage(general, bob, "meet at the lake");
        MainActivity main = signedIn(ann);
        // The app's push client is started after sign-in and before the bubble is opened.
        Application.instance.startPusher();
        BubbleActivity bubble = openBubble(main, "Hikers");
        drawer(bubble, R.id.nav_bubbles_chat);
        TextView channel = await(() -> findText(bubble.getWindow().getDecorView(), "general"));
        ((RecyclerView) bubble.findViewById(R.id.allChannelRecyclerView)).findContainingViewHolder(channel).itemView.performClick();
        await(() -> bubble.findViewById(R.id.messagesRecyclerView) != null
                && findText(bubble.findViewById(R.id.messagesRecyclerView), "meet at the lake") != null);

        // The test waits until the app has subscribed to the bubble's chat widget channel; a
        // message sent before that could be missed.
        await(() -> server.pusher.subscribed("private-chat-widget-" + hikers.get("chat_widget_id").getAsInt()));
        // The second user posts through the server with the createChatMessage operation, not
        // through the app.
        send(bob, "{\"operationName\":\"createChatMessage\",\"variables\":{\"channel_id\":" + general.get("id").getAsInt()
                + ",\"text\":\"here already\"}}");
        await(() -> findText(bubble.findViewById(R.id.messagesRecyclerView), "here already"));
        // The push client and server are stopped so the next test starts without them.
        Application.getPusher().disconnect();
        server.pusher.stop();
    }

    @Test
    public void manageInfoChangesNameAndDescriptionAndKeepsItPrivate() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        // The bubble is seeded private, and the update below must keep that kind.
        server.store.addBubble(ann, "Hikers", "private");
        BubbleActivity bubble = openBubble(signedIn(ann), "Hikers");

        shadowOf(bubble).clickMenuItem(R.id.manage_bubble_info);
        // The update form exists only once the manage screen has loaded.
        await(() -> bubble.findViewById(R.id.updateBubbleName));
        type(bubble, R.id.updateBubbleName, "Hill walkers");
        type(bubble, R.id.updateBubbleDescription, "Slow walks on Sundays");
        click(bubble, R.id.updateBubble);

        // The bubble is looked up under its new name, so the rename reached the store.
        await(() -> server.store.bubble("Hill walkers"));
        assertEquals("Slow walks on Sundays", server.store.bubble("Hill walkers").get("description").getAsString());
        assertEquals("private", server.store.bubble("Hill walkers").get("kind").getAsString());
        // The activity title follows the new name.
        await(() -> "Hill walkers".equals(bubble.getTitle().toString()));
    }

    @Test
    public void manageMembersRoleKickBanAndUnban() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        server.store.setBirthday(ann, "1988-03-12");
        JsonObject hikers = server.store.addBubble(ann, "Hikers", "common");
        JsonObject[] members = new JsonObject[3];
        String[] names = {"bob", "carol", "dave"};
        for (int i = 0; i < names.length; i++) {
            members[i] = server.store.addUser(names[i], names[i] + "@example.com", "secret1");
            // Each member gets a different day of birth, 1 to 3, from the loop index.
            server.store.setBirthday(members[i], "1990-05-0" + (i + 1));
            server.store.joinBubble(members[i], hikers, "guest");
        }
        BubbleActivity bubble = openBubble(signedIn(ann), "Hikers");

        // This menu item opens the member list used by memberMenu.
        shadowOf(bubble).clickMenuItem(R.id.manage_user);
        memberMenu(bubble, "bob", R.id.manage_make_admin);
        await(() -> "moderator".equals(server.store.roleIn(members[0], hikers)));
        // A moderator's row shows the name and the moderator label on two lines of the same text.
        await(() -> findText(bubble.findViewById(R.id.friendsRecyclerView), "bob\n" + bubble.getString(R.string.bubble_user_moderator)));
        memberMenu(bubble, "carol", R.id.manage_remove_user);
        // Removing the member leaves them with no role in the bubble.
        await(() -> server.store.roleIn(members[1], hikers) == null);
        memberMenu(bubble, "dave", R.id.manage_ban_user);
        await(() -> server.store.isBanned(members[2], hikers));
        // A banned member also loses their role.
        assertEquals(null, server.store.roleIn(members[2], hikers));

        // The ban menu item shows the banned members, where the unban item is offered.
        shadowOf(bubble).clickMenuItem(R.id.manage_ban_user);
        memberMenu(bubble, "dave", R.id.manage_unban_user);
        await(() -> !server.store.isBanned(members[2], hikers));
    }

    @Test
    public void manageWidgetsAddsOneAndDisablesOne() {
        JsonObject ann = server.store.addUser("ann", "ann@example.com", "secret1");
        JsonObject hikers = server.store.addBubble(ann, "Hikers", "common");
        BubbleActivity bubble = openBubble(signedIn(ann), "Hikers");

        shadowOf(bubble).clickMenuItem(R.id.manage_widgets);
        await(() -> bubble.findViewById(R.id.widgetRecyclerView) != null
                && findText(bubble.findViewById(R.id.widgetRecyclerView), "Gallery") != null);
        click(bubble, R.id.addWidgetButton);
        Dialog add = await(ShadowDialog::getLatestDialog);
        // The add dialog lists the widgets that can be added, Events among them.
        TextView events = await(() -> findText(add.getWindow().getDecorView(), "Events"));
        ((RecyclerView) add.findViewById(R.id.widgetRecyclerView)).findContainingViewHolder(events).itemView.performClick();
        add.findViewById(R.id.addWidgetButton).performClick();
        // Adding Events gives the stored bubble an events widget id.
        await(() -> server.store.bubble("Hikers").has("events_widget_id"));
        await(() -> findText(bubble.findViewById(R.id.widgetRecyclerView), "Events"));

        RecyclerView widgets = bubble.findViewById(R.id.widgetRecyclerView);
        TextView gallery = findText(widgets, "Gallery");
        widgets.findContainingViewHolder(gallery).itemView.findViewById(R.id.deleteWidget).performClick();
        // The disable dialog is taken only when it differs from the add dialog still held.
        Dialog disable = await(() -> ShadowDialog.getLatestDialog() != add ? ShadowDialog.getLatestDialog() : null);
        disable.findViewById(R.id.doDeleteLeaveBubble).performClick();
        // Disabling removes the gallery widget id from the stored bubble, and the list drops its
        // row.
        await(() -> !server.store.bubble("Hikers").has("gallery_widget_id"));
        await(() -> findText(bubble.findViewById(R.id.widgetRecyclerView), "Gallery") == null);
        assertFalse(hikers.has("gallery_widget_id"));
    }

    // Taps the member's menu in the list shown, and the item in it
    private void memberMenu(BubbleActivity bubble, String name, int item) {
        // The member list may not exist yet, so null is returned until it does.
        TextView shown = await(() -> bubble.findViewById(R.id.friendsRecyclerView) == null ? null
                : findText(bubble.findViewById(R.id.friendsRecyclerView), name));
        RecyclerView list = bubble.findViewById(R.id.friendsRecyclerView);
        View row = list.findContainingViewHolder(shown).itemView;
        row.findViewById(R.id.relativeContextMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the item found by id, as a tap on that item
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    // Opens the bubbles list from the drawer, taps the bubble, and its page opens
    private BubbleActivity openBubble(MainActivity main, String name) {
        drawer(main, R.id.nav_bubbles);
        TextView shown = await(() -> findText(main.getWindow().getDecorView(), name));
        RecyclerView list = main.findViewById(R.id.bubblesRecyclerView);
        list.findContainingViewHolder(shown).itemView.performClick();
        // The activity the tap starts is returned as the bubble page.
        return next(main, BubbleActivity.class);
    }
}
