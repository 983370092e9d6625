/*
 * The server stand-in's messages: private chats (two users, named wheel_chat_<lower id>_<higher id>) and group
 * chats, their messages (created, read, deleted), members, muting and a group's avatar; each message created,
 * read or deleted is sent as a Pusher event to the chat's channel where a Pusher stand-in runs.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class Messages {

    static void register(ApiServer server) {
        Store store = server.store;

        // the signed-in user with the count of the messages they haven't read in all their chats
        server.add("currentUser", request -> {
            JsonObject user = request.currentUser().deepCopy();
            int missed = 0;
            for (JsonObject chat : store.chats) {
                if (chat.getAsJsonArray("members").contains(user.get("id"))) {
                    missed += seenBy(store, chat, user, null).get("missed_messages_count").getAsInt();
                }
            }
            user.addProperty("missed_messages_from_all_wheel_chats_count", missed);
            return user;
        });

        // a video uploaded to S3 joins the message the user sent it with
        server.add("attachVideoToMessage", request -> {
            JsonObject user = request.currentUser();
            for (JsonObject message : store.chatMessages) {
                if (message.get("id").getAsInt() == request.variables.get("object_id").getAsInt() && message.get("author_id").equals(user.get("id"))) {
                    message.add("video_links", request.variables.get("video_links"));
                    return Auth.with("video_links", request.variables.get("video_links"));
                }
            }
            throw new ApiServer.Failure("Message not found");
        });

        // a user invited to a private channel joins it (approved from the notification)
        server.add("addUserToPrivateChannel", request -> {
            request.currentUser();
            for (JsonObject chat : store.chats) {
                if (chat.get("id").getAsInt() == request.variables.get("channel_id").getAsInt()
                        && !chat.getAsJsonArray("members").contains(request.variables.get("user_id"))) {
                    chat.getAsJsonArray("members").add(request.variables.get("user_id"));
                }
            }
            return Auth.status();
        });

        server.add("wheelChats", "currentUser", request -> chatList(store, request, null));
        server.add("wheelChatsFind", "currentUser", request -> chatList(store, request, request.string("chats_keyword")));

        // the people the user can start a chat or a group with: everyone else
        server.add("chatContacts", "currentUser", request -> {
            JsonObject user = request.currentUser();
            String keyword = request.string("keyword");
            JsonArray edges = new JsonArray();
            for (JsonObject other : store.users) {
                if (!other.get("id").equals(user.get("id")) && (keyword == null
                        || other.get("username").getAsString().toLowerCase(Locale.US).contains(keyword.toLowerCase(Locale.US)))) {
                    edges.add(Auth.edge(other.get("id").getAsString(), Feed.publicUser(other)));
                }
            }
            JsonObject answer = user.deepCopy();
            answer.add("contacts", Auth.with("edges", edges));
            return answer;
        });

        // a private chat by its channel name, with its messages before the cursor
        server.add("wheelchat", request -> {
            JsonObject user = request.currentUser();
            String name = request.string("channel_name");
            JsonObject chat = store.chat(name);
            if (chat == null) {
                // a chat two people start is there from their first look at it
                String[] ids = name.replace("wheel_chat_", "").split("_");
                JsonObject one = store.user(Integer.parseInt(ids[0]));
                JsonObject other = store.user(Integer.parseInt(ids[1]));
                if (one == null || other == null || (one != user && other != user)) {
                    throw new ApiServer.Failure("Chat not found");
                }
                chat = privateChat(store, one, other);
            }
            return seenBy(store, member(store, user, chat), user, request);
        });

        server.add("wheelGroupChat", request -> {
            JsonObject user = request.currentUser();
            return seenBy(store, member(store, user, groupChat(store, request)), user, request);
        });

        server.add("createWheelChatMessage", request -> {
            JsonObject user = request.currentUser();
            store.messagesCreated++;
            JsonObject chat = member(store, user, store.chat(request.string("channel_name")));
            JsonObject message = create(store, chat, user, request);
            trigger(server, chat, "new_message", message, user);
            return Auth.with("message", messageSeenBy(store, message, user));
        });

        server.add("createWheelChatGroupMessage", request -> {
            JsonObject user = request.currentUser();
            store.messagesCreated++;
            JsonObject chat = member(store, user, groupChat(store, request));
            JsonObject message = create(store, chat, user, request);
            trigger(server, chat, "new_group_message", message, user);
            return Auth.with("message", messageSeenBy(store, message, user));
        });

        server.add("readWheelChatMessage", request -> read(server, request));
        server.add("readWheelChatGroupMessage", request -> read(server, request));

        server.add("readAllWheelChatMessages", request -> {
            JsonObject user = request.currentUser();
            readAll(store, member(store, user, store.chat(request.string("channel_name"))), user);
            return Auth.status();
        });

        server.add("readAllWheelChatGroupChatMessages", request -> {
            JsonObject user = request.currentUser();
            readAll(store, member(store, user, groupChat(store, request)), user);
            return Auth.status();
        });

        server.add("destroyWheelChatMessage", request -> destroyMessage(server, request));
        server.add("destroyWheelChatGroupMessage", request -> destroyMessage(server, request));

        server.add("destroyWheelChat", request -> {
            JsonObject chat = member(store, request.currentUser(), store.chat(request.string("channel_name")));
            store.chats.remove(chat);
            store.chatMessages.removeIf(message -> message.get("chat_id").equals(chat.get("id")));
            return Auth.status();
        });

        server.add("muteWheelChatNotifications", request -> {
            JsonObject user = request.currentUser();
            return mute(member(store, user, store.chat(request.string("channel_name"))), user, request);
        });

        server.add("muteWheelGroupChatNotifications", request -> {
            JsonObject user = request.currentUser();
            return mute(member(store, user, groupChat(store, request)), user, request);
        });

        server.add("createWheelChatGroupChatMutation", request -> {
            JsonObject user = request.currentUser();
            JsonObject group = request.variables.getAsJsonObject("group");
            List<JsonObject> members = new ArrayList<>();
            for (JsonElement id : group.getAsJsonArray("members")) {
                JsonObject member = store.user(id.getAsInt());
                if (member == null) {
                    throw new ApiServer.Failure("User not found");
                }
                members.add(member);
            }
            JsonObject chat = groupChat(store, user, group.has("name") ? group.get("name").getAsString() : null,
                    members.toArray(new JsonObject[0]));
            if (group.has("avatar") && group.get("avatar").getAsString().startsWith("data:")) {
                chat.addProperty("avatar_url", server.url() + "media/" + store.keepPicture(group.get("avatar").getAsString()));
            }
            return Auth.with("chat", seenBy(store, chat, user, request));
        });

        server.add("addMemberToWheelChatGroupChatMutation", request -> {
            JsonObject user = request.currentUser();
            JsonObject chat = member(store, user, groupChat(store, request));
            for (JsonElement id : request.variables.getAsJsonArray("members")) {
                if (store.user(id.getAsInt()) == null) {
                    throw new ApiServer.Failure("User not found");
                }
                if (!chat.getAsJsonArray("members").contains(id)) {
                    chat.getAsJsonArray("members").add(id);
                }
            }
            return Auth.with("chat", seenBy(store, chat, user, request));
        });

        server.add("removeMemberFromWheelChatGroupChat", request -> {
            JsonObject user = request.currentUser();
            JsonObject chat = member(store, user, groupChat(store, request));
            JsonElement member = request.variables.get("member_id");
            if (!member.equals(user.get("id")) && !chat.get("owner_id").equals(user.get("id"))) {
                throw new ApiServer.Failure("Only the owner can remove members");
            }
            chat.getAsJsonArray("members").remove(member);
            return Auth.with("chat", seenBy(store, chat, user, request));
        });

        server.add("updateWheelChatGroupChatAvatar", request -> {
            JsonObject user = request.currentUser();
            JsonObject chat = member(store, user, groupChat(store, request));
            String avatar = request.string("avatar");
            chat.addProperty("avatar_url", avatar.startsWith("data:") ? server.url() + "media/" + store.keepPicture(avatar) : avatar);
            return Auth.with("chat", seenBy(store, chat, user, request));
        });
    }

    static JsonObject privateChat(Store store, JsonObject one, JsonObject other) {
        int low = Math.min(one.get("id").getAsInt(), other.get("id").getAsInt());
        int high = Math.max(one.get("id").getAsInt(), other.get("id").getAsInt());
        JsonObject chat = chat(store, "private");
        chat.addProperty("channel_name", "wheel_chat_" + low + "_" + high);
        chat.getAsJsonArray("members").add(low);
        chat.getAsJsonArray("members").add(high);
        return chat;
    }

    static JsonObject groupChat(Store store, JsonObject owner, String name, JsonObject... members) {
        JsonObject chat = chat(store, "group");
        chat.addProperty("channel_name", "group_chat_" + chat.get("id").getAsInt());
        if (name != null) {
            chat.addProperty("name", name);
        }
        chat.add("owner_id", owner.get("id"));
        chat.getAsJsonArray("members").add(owner.get("id"));
        for (JsonObject member : members) {
            if (!chat.getAsJsonArray("members").contains(member.get("id"))) {
                chat.getAsJsonArray("members").add(member.get("id"));
            }
        }
        return chat;
    }

    private static JsonObject chat(Store store, String type) {
        JsonObject chat = new JsonObject();
        chat.addProperty("id", store.nextId());
        chat.addProperty("chat_type", type);
        chat.add("members", new JsonArray());
        chat.add("muted", new JsonArray());
        chat.addProperty("created_at", Feed.now());
        store.chats.add(chat);
        return chat;
    }

    static JsonObject message(Store store, JsonObject chat, JsonObject author, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("id", store.nextId());
        message.add("chat_id", chat.get("id"));
        message.add("author_id", author.get("id"));
        message.addProperty("text", text);
        message.addProperty("created_at", Feed.now());
        message.add("read_by", new JsonArray());
        store.chatMessages.add(message);
        return message;
    }

    private static JsonObject create(Store store, JsonObject chat, JsonObject user, ApiServer.Request request) throws ApiServer.Failure {
        String text = request.string("text");
        boolean pictures = request.variables.has("picture_files") && request.variables.getAsJsonArray("picture_files").size() > 0;
        if ((text == null || text.trim().isEmpty()) && !pictures) {
            throw new ApiServer.Failure("Message can't be blank");
        }
        return message(store, chat, user, text == null ? "" : text);
    }

    private static JsonObject groupChat(Store store, ApiServer.Request request) throws ApiServer.Failure {
        JsonElement id = request.variables.get("chat_id");
        for (JsonObject chat : store.chats) {
            if (id != null && chat.get("id").equals(new JsonPrimitive(id.getAsInt())) && chat.get("chat_type").getAsString().equals("group")) {
                return chat;
            }
        }
        throw new ApiServer.Failure("Chat not found");
    }

    private static JsonObject member(Store store, JsonObject user, JsonObject chat) throws ApiServer.Failure {
        if (chat == null || !chat.getAsJsonArray("members").contains(user.get("id"))) {
            throw new ApiServer.Failure("Chat not found");
        }
        return chat;
    }

    // The user's chats, newest message first, and the other people of the private ones as "friends"
    private static JsonObject chatList(Store store, ApiServer.Request request, String keyword) throws ApiServer.Failure {
        JsonObject user = request.currentUser();
        List<JsonObject> chats = new ArrayList<>();
        for (JsonObject chat : store.chats) {
            if (chat.getAsJsonArray("members").contains(user.get("id"))) {
                chats.add(chat);
            }
        }
        chats.sort((a, b) -> Integer.compare(lastActivity(store, b), lastActivity(store, a)));
        JsonArray chatEdges = new JsonArray();
        JsonArray friendEdges = new JsonArray();
        String after = request.string("chats_after");
        int first = request.variables.has("chats_first") ? request.variables.get("chats_first").getAsInt() : chats.size();
        boolean started = after == null || after.isEmpty();
        for (JsonObject chat : chats) {
            JsonObject seen = seenBy(store, chat, user, null);
            if (!started) {
                started = chat.get("id").getAsString().equals(after);
                continue;
            }
            String name = seen.has("default_name") ? seen.get("default_name").getAsString() : "";
            if (chatEdges.size() < first && (keyword == null || keyword.isEmpty() || name.toLowerCase(Locale.US).contains(keyword.toLowerCase(Locale.US)))) {
                chatEdges.add(Auth.edge(chat.get("id").getAsString(), seen));
                if (seen.has("friend_id")) {
                    JsonObject friend = Feed.publicUser(store.user(seen.get("friend_id").getAsInt()));
                    friend.addProperty("is_online", false);
                    friend.addProperty("friendship_status", "approved");
                    friend.addProperty("last_active_at", Feed.now());
                    friendEdges.add(Auth.edge(friend.get("id").getAsString(), friend));
                }
            }
        }
        JsonObject answer = user.deepCopy();
        answer.add("chats", Auth.with("edges", chatEdges));
        answer.add("friends", Auth.with("edges", friendEdges));
        return answer;
    }

    private static int lastActivity(Store store, JsonObject chat) {
        int last = chat.get("id").getAsInt();
        for (JsonObject message : store.chatMessages) {
            if (message.get("chat_id").equals(chat.get("id"))) {
                last = Math.max(last, message.get("id").getAsInt());
            }
        }
        return last;
    }

    // A chat as the user sees it: its messages newest first (history_first of them before history_after, the
    // last one where the request asks for none), its members, the user's unread count and mute
    static JsonObject seenBy(Store store, JsonObject chat, JsonObject user, ApiServer.Request request) {
        JsonObject seen = new JsonObject();
        seen.add("id", chat.get("id"));
        seen.add("chat_type", chat.get("chat_type"));
        seen.add("type", chat.get("chat_type"));
        seen.add("channel_name", chat.get("channel_name"));
        seen.add("created_at", chat.get("created_at"));
        seen.addProperty("mute", chat.getAsJsonArray("muted").contains(user.get("id")));
        seen.addProperty("members_count", chat.getAsJsonArray("members").size());
        List<String> names = new ArrayList<>();
        JsonArray memberEdges = new JsonArray();
        String keyword = request == null ? null : request.string("keyword");
        for (JsonElement id : chat.getAsJsonArray("members")) {
            JsonObject member = store.user(id.getAsInt());
            if (!id.equals(user.get("id"))) {
                names.add(member.get("first_name").getAsString());
                if (chat.get("chat_type").getAsString().equals("private")) {
                    seen.add("friend_id", id);
                }
            }
            if (keyword == null || member.get("username").getAsString().toLowerCase(Locale.US).contains(keyword.toLowerCase(Locale.US))) {
                JsonObject node = Feed.publicUser(member);
                node.addProperty("user_role", chat.has("owner_id") && chat.get("owner_id").equals(id) ? "owner" : "member");
                memberEdges.add(Auth.edge(id.getAsString(), node));
            }
        }
        seen.add("members", Auth.with("edges", memberEdges));
        if (chat.get("chat_type").getAsString().equals("group")) {
            seen.addProperty("user_role", chat.get("owner_id").equals(user.get("id")) ? "owner" : "member");
            if (chat.has("name")) {
                seen.add("name", chat.get("name"));
            }
            if (chat.has("avatar_url")) {
                seen.add("avatar_url", chat.get("avatar_url"));
            }
        }
        seen.addProperty("default_name", chat.has("name") ? chat.get("name").getAsString() : String.join(", ", names));

        List<JsonObject> messages = new ArrayList<>();
        int missed = 0;
        for (JsonObject message : store.chatMessages) {
            if (message.get("chat_id").equals(chat.get("id"))) {
                messages.add(0, message);
                if (!message.get("author_id").equals(user.get("id")) && !message.getAsJsonArray("read_by").contains(user.get("id"))) {
                    missed++;
                }
            }
        }
        seen.addProperty("missed_messages_count", missed);
        int first = request != null && request.variables.has("history_first") ? request.variables.get("history_first").getAsInt() : 1;
        String after = request == null ? null : request.string("history_after");
        JsonArray history = new JsonArray();
        for (JsonObject message : messages) {
            if (history.size() < first && (after == null || after.isEmpty() || message.get("id").getAsInt() < Integer.parseInt(after))) {
                history.add(Auth.edge(message.get("id").getAsString(), messageSeenBy(store, message, user)));
            }
        }
        seen.add("history", Auth.with("edges", history));
        return seen;
    }

    // A message as the user sees it (null for a Pusher event, which all of the chat get): read_at where
    // someone else read it (read_by_anybody in a group)
    static JsonObject messageSeenBy(Store store, JsonObject message, JsonObject user) {
        JsonObject seen = new JsonObject();
        seen.add("id", message.get("id"));
        seen.add("chat_id", message.get("chat_id"));
        seen.add("channel_id", message.get("chat_id"));
        seen.add("text", message.get("text"));
        seen.add("created_at", message.get("created_at"));
        seen.addProperty("message_type", "text");
        seen.add("author", Feed.publicUser(store.user(message.get("author_id").getAsInt())));
        seen.addProperty("i_am_author", user != null && message.get("author_id").equals(user.get("id")));
        seen.add("media", Auth.with("edges", new JsonArray()));
        JsonArray readers = new JsonArray();
        for (JsonElement reader : message.getAsJsonArray("read_by")) {
            if (!reader.equals(message.get("author_id"))) {
                readers.add(reader);
            }
        }
        if (readers.size() > 0) {
            seen.add("read_at", message.get("created_at"));
            seen.addProperty("read_by_anybody", "true");
        }
        return seen;
    }

    private static JsonElement read(ApiServer server, ApiServer.Request request) throws ApiServer.Failure {
        Store store = server.store;
        JsonObject user = request.currentUser();
        JsonObject message = message(store, user, request);
        if (!message.getAsJsonArray("read_by").contains(user.get("id"))) {
            message.getAsJsonArray("read_by").add(user.get("id"));
        }
        JsonObject chat = chatOf(store, message);
        JsonObject answer = Auth.with("message", messageSeenBy(store, message, user));
        answer.add("missed_messages_count", seenBy(store, chat, user, null).get("missed_messages_count"));
        trigger(server, chat, "message_read", message, user);
        return answer;
    }

    private static void readAll(Store store, JsonObject chat, JsonObject user) {
        for (JsonObject message : store.chatMessages) {
            if (message.get("chat_id").equals(chat.get("id")) && !message.getAsJsonArray("read_by").contains(user.get("id"))) {
                message.getAsJsonArray("read_by").add(user.get("id"));
            }
        }
    }

    private static JsonElement destroyMessage(ApiServer server, ApiServer.Request request) throws ApiServer.Failure {
        Store store = server.store;
        JsonObject user = request.currentUser();
        JsonObject message = message(store, user, request);
        if (!message.get("author_id").equals(user.get("id"))) {
            throw new ApiServer.Failure("Only the author can delete a message");
        }
        store.chatMessages.remove(message);
        trigger(server, chatOf(store, message), "message_destroyed", message, user);
        return Auth.status();
    }

    private static JsonObject message(Store store, JsonObject user, ApiServer.Request request) throws ApiServer.Failure {
        int id = request.variables.get("message_id").getAsInt();
        for (JsonObject message : store.chatMessages) {
            if (message.get("id").getAsInt() == id) {
                member(store, user, chatOf(store, message));
                return message;
            }
        }
        throw new ApiServer.Failure("Message not found");
    }

    private static JsonObject chatOf(Store store, JsonObject message) {
        for (JsonObject chat : store.chats) {
            if (chat.get("id").equals(message.get("chat_id"))) {
                return chat;
            }
        }
        return null;
    }

    private static JsonObject mute(JsonObject chat, JsonObject user, ApiServer.Request request) {
        chat.getAsJsonArray("muted").remove(user.get("id"));
        if (request.variables.get("mute").getAsBoolean()) {
            chat.getAsJsonArray("muted").add(user.get("id"));
        }
        return Auth.status();
    }

    // The event about a message on its chat's Pusher channel (private-<channel name> or private-group-chat-<id>),
    // for the others than the user who caused it
    private static void trigger(ApiServer server, JsonObject chat, String event, JsonObject message, JsonObject user) {
        if (server.pusher == null || chat == null) {
            return;
        }
        String channel = chat.get("chat_type").getAsString().equals("private")
                ? "private-" + chat.get("channel_name").getAsString() : "private-group-chat-" + chat.get("id").getAsInt();
        JsonObject seen = messageSeenBy(server.store, message, null);
        seen.add("missed_messages_count", new JsonPrimitive(1));
        server.pusher.trigger(channel, event, Auth.with("message", seen), user.get("id").getAsInt());
    }

}
