/*
 * The server stand-in's bubble chat and management operations: a bubble's chat widget with its channels
 * and their messages, sending a message to a channel; managing a bubble (its owner, or a moderator for
 * its members): its info, its widgets (add one, disable one), its members' roles, kicking, banning and
 * unbanning members.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

class BubbleChat {

    static void register(ApiServer server) {
        Store store = server.store;

        // the chat widget with a page of its global channels and one of its private channels
        server.add("chat_widget", request -> {
            JsonObject user = request.currentUser();
            JsonObject bubble = byChat(store, request.variables.get("chat_widget_id").getAsInt());
            if (bubble == null || store.roleIn(user, bubble) == null) {
                throw new ApiServer.Failure("Chat not found");
            }
            JsonObject chat = new JsonObject();
            chat.add("id", bubble.get("chat_widget_id"));
            chat.addProperty("kind", "bubble");
            chat.addProperty("enabled", true);
            chat.add("channels", channels(store, user, bubble, "global",
                    request.variables.get("channels_first").getAsInt(), request.string("channels_after")));
            chat.add("private_channels", channels(store, user, bubble, "private",
                    request.variables.get("private_channels_first").getAsInt(), request.string("private_channels_after")));
            return chat;
        });

        // a channel with a page of its messages, newest first
        server.add("chat_widget_channel", request -> {
            JsonObject user = request.currentUser();
            JsonObject channel = channel(store, request.variables.get("channel_id").getAsInt());
            if (channel == null || store.roleIn(user, byChat(store, channel.get("chat_id").getAsInt())) == null) {
                throw new ApiServer.Failure("Channel not found");
            }
            JsonObject answer = new JsonObject();
            answer.add("id", channel.get("id"));
            answer.add("history", history(store, user, channel, request.variables.get("first").getAsInt(), request.string("after")));
            return answer;
        });

        server.add("createChatMessage", request -> {
            JsonObject user = request.currentUser();
            JsonObject channel = channel(store, request.variables.get("channel_id").getAsInt());
            if (channel == null || store.roleIn(user, byChat(store, channel.get("chat_id").getAsInt())) == null) {
                throw new ApiServer.Failure("Channel not found");
            }
            String text = request.string("text");
            if (text == null || text.trim().isEmpty()) {
                throw new ApiServer.Failure("Text can't be blank");
            }
            JsonObject message = seenBy(store, user, addMessage(store, channel, user, text));
            // the bubble's other members see it arrive
            if (server.pusher != null) {
                server.pusher.trigger("private-chat-widget-" + channel.get("chat_id").getAsInt(), "chat_message_created",
                        Auth.with("message", message), user.get("id").getAsInt());
            }
            return Auth.with("message", message);
        });

        // the owner deletes the bubble
        server.add("destroyBubble", request -> {
            JsonObject bubble = managed(store, request.currentUser(), request.variables.get("bubble_id").getAsInt(), false);
            store.bubbles.remove(bubble);
            return Auth.status();
        });

        // the videos of the bubble's gallery widget: its media in the feed that have video links
        server.add("mediaFromGallery", request -> {
            int galleryWidgetId = request.variables.get("gallery_widget_id").getAsInt();
            JsonArray edges = new JsonArray();
            for (JsonObject activity : store.activities) {
                if (activity.has("o_medium") && activity.has("bubble") && activity.getAsJsonObject("bubble").has("gallery_widget_id")
                        && activity.getAsJsonObject("bubble").get("gallery_widget_id").getAsInt() == galleryWidgetId
                        && activity.getAsJsonObject("o_medium").has("video_links")) {
                    JsonObject edge = Auth.with("node", activity.getAsJsonObject("o_medium"));
                    edge.add("cursor", activity.getAsJsonObject("o_medium").get("id"));
                    edges.add(edge);
                }
            }
            return Auth.with("edges", edges);
        });

        server.add("updateBubble", request -> {
            JsonObject user = request.currentUser();
            JsonObject bubble = managed(store, user, request.variables.get("id").getAsInt(), false);
            String name = request.string("name");
            if (name == null || name.trim().isEmpty()) {
                throw new ApiServer.Failure("Name can't be blank");
            }
            bubble.addProperty("name", name.trim());
            for (String field : new String[]{"description", "kind", "zip_code", "avatar_url", "cover_image_url"}) {
                if (request.string(field) != null) {
                    bubble.addProperty(field, request.string(field));
                }
            }
            if (request.variables.has("interests")) {
                JsonArray interests = new JsonArray();
                for (JsonElement interest : request.variables.getAsJsonArray("interests")) {
                    if (!interest.getAsString().isEmpty()) {
                        interests.add(Auth.with("node", Auth.with("name", interest.getAsString())));
                    }
                }
                bubble.add("interests", Auth.with("edges", interests));
            }
            return Auth.with("bubble", Bubbles.seenBy(store, user, bubble));
        });

        // widgets by their names as the app shows them: Blog, Chat, Gallery, Events, Files
        server.add("addWidget", request -> {
            JsonObject bubble = managed(store, request.currentUser(), request.variables.get("bubble_id").getAsInt(), false);
            String field = widgetField(request.string("widget_name"));
            if (bubble.has(field)) {
                throw new ApiServer.Failure("The widget is already enabled");
            }
            bubble.addProperty(field, store.nextId());
            return Auth.status();
        });

        server.add("disableWidget", request -> {
            JsonObject bubble = managed(store, request.currentUser(), request.variables.get("bubble_id").getAsInt(), false);
            String field = widgetField(request.string("widget_name"));
            if (!bubble.has(field)) {
                throw new ApiServer.Failure("The widget is not enabled");
            }
            bubble.remove(field);
            return Auth.status();
        });

        server.add("kickMemberFromBubble", request -> {
            JsonObject bubble = managed(store, request.currentUser(), request.variables.get("bubble_id").getAsInt(), true);
            memberRoles(store, bubble, request).remove(request.string("member_id"));
            return Auth.status();
        });

        // the role template shares the kick's data key (ChangeMemberRoleResponse), not its operation
        server.add("changeMemberRoleInBubble", "kickMemberFromBubble", request -> {
            JsonObject bubble = managed(store, request.currentUser(), request.variables.get("bubble_id").getAsInt(), true);
            String role = request.string("role");
            if (!"guest".equals(role) && !"moderator".equals(role)) {
                throw new ApiServer.Failure("Role is not valid");
            }
            memberRoles(store, bubble, request).addProperty(request.string("member_id"), role);
            return Auth.status();
        });

        server.add("banMemberFromBubble", request -> {
            JsonObject bubble = managed(store, request.currentUser(), request.variables.get("bubble_id").getAsInt(), true);
            memberRoles(store, bubble, request);
            ban(store, bubble, request.variables.get("member_id").getAsInt());
            return Auth.status();
        });

        server.add("unbanMemberFromBubble", request -> {
            JsonObject bubble = managed(store, request.currentUser(), request.variables.get("bubble_id").getAsInt(), true);
            if (!store.bannedMembers.remove(bubble.get("id").getAsInt() + ":" + request.variables.get("member_id").getAsInt())) {
                throw new ApiServer.Failure("The user is not banned");
            }
            return Auth.status();
        });
    }

    // A member of a bubble as its members list shows them: with their role, birthday and zip code
    static JsonObject member(JsonObject user, JsonElement role) {
        JsonObject member = Feed.publicUser(user);
        member.add("user_role_in_bubble", role);
        for (String field : new String[]{"birthday", "zip_code"}) {
            if (user.has(field)) {
                member.add(field, user.get(field));
            }
        }
        return member;
    }

    // The bubble's banned users, as its "banned_users"
    static JsonObject banned(Store store, JsonObject bubble) {
        JsonArray edges = new JsonArray();
        for (JsonObject user : store.users) {
            if (store.isBanned(user, bubble)) {
                edges.add(Auth.edge(user.get("id").getAsString(), member(user, new com.google.gson.JsonPrimitive("guest"))));
            }
        }
        return Auth.with("edges", edges);
    }

    static void ban(Store store, JsonObject bubble, int userId) {
        JsonObject members = store.bubbleMembers.get(bubble.get("id").getAsInt());
        if (members != null) {
            members.remove(String.valueOf(userId));
        }
        store.bannedMembers.add(bubble.get("id").getAsInt() + ":" + userId);
    }

    static JsonObject addChannel(Store store, JsonObject bubble, String name, String kind) {
        if (!bubble.has("chat_widget_id")) {
            bubble.addProperty("chat_widget_id", store.nextId());
        }
        JsonObject channel = new JsonObject();
        channel.addProperty("id", store.nextId());
        channel.add("chat_id", bubble.get("chat_widget_id"));
        channel.addProperty("name", name);
        channel.addProperty("kind", kind);
        store.chatChannels.add(channel);
        return channel;
    }

    static JsonObject addMessage(Store store, JsonObject channel, JsonObject author, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("id", store.nextId());
        message.add("chat_id", channel.get("chat_id"));
        message.add("channel_id", channel.get("id"));
        message.add("author_id", author.get("id"));
        message.addProperty("text", text);
        message.addProperty("created_at", Feed.now());
        store.widgetMessages.add(message);
        return message;
    }

    // The bubble the user manages: its owner's, or for members also a moderator's
    private static JsonObject managed(Store store, JsonObject user, int bubbleId, boolean moderator) throws ApiServer.Failure {
        JsonObject bubble = Bubbles.byId(store, bubbleId);
        String role = bubble == null ? null : store.roleIn(user, bubble);
        if (!"owner".equals(role) && !(moderator && "moderator".equals(role))) {
            throw new ApiServer.Failure("You are not allowed to manage this bubble");
        }
        return bubble;
    }

    // The bubble's members' roles, where "member_id" is one of them and not its owner
    private static JsonObject memberRoles(Store store, JsonObject bubble, ApiServer.Request request) throws ApiServer.Failure {
        JsonObject roles = store.bubbleMembers.get(bubble.get("id").getAsInt());
        String id = request.string("member_id");
        if (!roles.has(id)) {
            throw new ApiServer.Failure("The user is not a member of this bubble");
        }
        if ("owner".equals(roles.get(id).getAsString())) {
            throw new ApiServer.Failure("The owner can't be changed");
        }
        return roles;
    }

    private static String widgetField(String name) throws ApiServer.Failure {
        String field = name == null ? "" : name.toLowerCase(Locale.US);
        if (!field.matches("blog|chat|gallery|events|files")) {
            throw new ApiServer.Failure("Unknown widget " + name);
        }
        return field + "_widget_id";
    }

    private static JsonObject channels(Store store, JsonObject user, JsonObject bubble, String kind, int first, String after) {
        JsonArray edges = new JsonArray();
        for (JsonObject channel : store.chatChannels) {
            int id = channel.get("id").getAsInt();
            if (edges.size() < first && channel.get("chat_id").equals(bubble.get("chat_widget_id"))
                    && kind.equals(channel.get("kind").getAsString())
                    && (after == null || after.isEmpty() || id > Integer.parseInt(after))) {
                JsonObject node = channel.deepCopy();
                node.addProperty("type", "channel");
                node.add("history", history(store, user, channel, 1, null));
                edges.add(Auth.edge(String.valueOf(id), node));
            }
        }
        return Auth.with("edges", edges);
    }

    private static JsonObject history(Store store, JsonObject user, JsonObject channel, int first, String after) {
        JsonArray edges = new JsonArray();
        for (int i = store.widgetMessages.size() - 1; i >= 0 && edges.size() < first; i--) {
            JsonObject message = store.widgetMessages.get(i);
            int id = message.get("id").getAsInt();
            if (message.get("channel_id").equals(channel.get("id"))
                    && (after == null || after.isEmpty() || id < Integer.parseInt(after))) {
                edges.add(Auth.edge(String.valueOf(id), seenBy(store, user, message)));
            }
        }
        return Auth.with("edges", edges);
    }

    private static JsonObject seenBy(Store store, JsonObject user, JsonObject message) {
        JsonObject seen = new JsonObject();
        for (String field : new String[]{"id", "chat_id", "channel_id", "text", "created_at"}) {
            seen.add(field, message.get(field));
        }
        seen.add("author", Feed.publicUser(store.user(message.get("author_id").getAsInt())));
        seen.addProperty("i_am_author", message.get("author_id").equals(user.get("id")));
        seen.add("media", Auth.with("edges", new JsonArray()));
        return seen;
    }

    private static JsonObject byChat(Store store, int chatId) {
        for (JsonObject bubble : store.bubbles) {
            if (bubble.has("chat_widget_id") && bubble.get("chat_widget_id").getAsInt() == chatId) {
                return bubble;
            }
        }
        return null;
    }

    private static JsonObject channel(Store store, int id) {
        for (JsonObject channel : store.chatChannels) {
            if (channel.get("id").getAsInt() == id) {
                return channel;
            }
        }
        return null;
    }

}
