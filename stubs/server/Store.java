/*
 * The server stand-in's memory: users (as the app reads them), their passwords, pending sign-ups and
 * password resets, and the outbox of mail and text messages the server sends.
 */
package server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.HashSet;
import java.util.Set;

public class Store {

    // A mail or a text message the server sent: to an email address or a phone number
    public static class Message {
        public final String to;
        public final String text;

        Message(String to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    public final List<Message> outbox = new ArrayList<>();
    final List<JsonObject> users = new ArrayList<>();
    final Map<Integer, String> passwords = new HashMap<>();
    // sign-ups on their way: confirmation token -> what is known of the new user (email or phone)
    final Map<String, JsonObject> signUps = new HashMap<>();
    // codes sent by text message: phone -> code
    final Map<String, String> phoneCodes = new HashMap<>();
    // phones added to an email sign-up: phone -> its confirmation token
    final Map<String, String> phoneSignUps = new HashMap<>();
    // password resets: code -> reset token, reset token -> user id
    final Map<String, String> resetCodes = new HashMap<>();
    final Map<String, Integer> resetTokens = new HashMap<>();
    // the feed: activities, the hidden ones ("userId:activityId") and complaints
    final List<JsonObject> activities = new ArrayList<>();
    final Set<String> hidden = new HashSet<>();
    final List<JsonObject> complaints = new ArrayList<>();
    final List<JsonObject> bubbles = new ArrayList<>();
    // comments: "object" is "note:12" (what they are on), "parent_id" the comment they answer, 0 for none
    final List<JsonObject> comments = new ArrayList<>();
    // pictures sent as data URIs: their bytes and type, by id
    final Map<String, byte[]> pictures = new HashMap<>();
    final Map<String, String> pictureTypes = new HashMap<>();
    // the app's rating records: user id -> launches counted, last answer, when asked
    final JsonObject applicationRatings = new JsonObject();
    private final SecureRandom random = new SecureRandom();
    private int lastId = 0;

    int nextId() {
        return ++lastId;
    }

    String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    String code() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    void send(String to, String text) {
        outbox.add(new Message(to, text));
    }

    public synchronized Message lastMessageTo(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).to.equals(to)) {
                return outbox.get(i);
            }
        }
        return null;
    }

    // A user who has signed up already, as the tests and a start begin with
    public synchronized JsonObject addUser(String username, String email, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("id", nextId());
        user.addProperty("username", username);
        user.addProperty("first_name", username);
        user.addProperty("email", email);
        user.addProperty("access_token", token());
        user.addProperty("client_id", token());
        users.add(user);
        passwords.put(user.get("id").getAsInt(), password);
        return user;
    }

    // A note the user wrote, in the feed
    public synchronized JsonObject addNote(JsonObject user, String text) {
        return Feed.addNote(this, user, text, null);
    }

    // A note the user wrote in a bubble
    public synchronized JsonObject addNote(JsonObject user, String text, JsonObject bubble) {
        return Feed.addNote(this, user, text, bubble);
    }

    // The user's rating record as the server keeps it: launches counted, last asked days ago
    public synchronized JsonObject applicationRating(JsonObject user, int count, int daysAgo) {
        JsonObject rating = Feed.applicationRating(this, user);
        rating.addProperty("count", count);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        String asked = format.format(new java.util.Date(System.currentTimeMillis() - daysAgo * 86400000L));
        rating.addProperty("created_at", asked);
        rating.addProperty("updated_at", asked);
        return rating;
    }

    // A comment the user wrote on a note (an activity that addNote made)
    public synchronized JsonObject addComment(JsonObject user, JsonObject noteActivity, String text) {
        JsonObject comment = new JsonObject();
        comment.addProperty("id", nextId());
        comment.addProperty("object", "note:" + noteActivity.getAsJsonObject("o_note").get("id").getAsInt());
        comment.addProperty("parent_id", 0);
        comment.add("author", Feed.publicUser(user));
        comment.addProperty("text", text);
        comment.addProperty("body", text);
        comment.addProperty("created_at", Feed.now());
        comment.add("likes", new com.google.gson.JsonArray());
        comments.add(comment);
        return comment;
    }

    // A bubble of the owner's: "common" (public) or "private"
    public synchronized JsonObject addBubble(JsonObject owner, String name, String kind) {
        JsonObject bubble = new JsonObject();
        bubble.addProperty("id", nextId());
        bubble.addProperty("name", name);
        bubble.addProperty("kind", kind);
        bubble.addProperty("permalink", name.toLowerCase(java.util.Locale.US).replace(' ', '-'));
        bubble.addProperty("blog_widget_id", nextId());
        bubble.addProperty("gallery_widget_id", nextId());
        bubbles.add(bubble);
        joinBubble(owner, bubble, "owner");
        return bubble;
    }

    // Keeps a picture sent as a data URI ("data:image/png;base64,...") and gives its id
    String keepPicture(String dataUri) {
        String id = token();
        pictureTypes.put(id, dataUri.substring(5, dataUri.indexOf(';')));
        pictures.put(id, java.util.Base64.getDecoder().decode(dataUri.substring(dataUri.indexOf(',') + 1)));
        return id;
    }

    // A post the user wrote in a bubble's blog
    public synchronized JsonObject addPost(JsonObject user, String text, JsonObject bubble) {
        return Feed.addItem(this, user, "Post", text, new com.google.gson.JsonArray(), bubble);
    }

    JsonObject userByToken(String accessToken, String clientId) {
        for (JsonObject user : users) {
            if (user.get("access_token").getAsString().equals(accessToken) && user.get("client_id").getAsString().equals(clientId)) {
                return user;
            }
        }
        return null;
    }

    // A login is a username, an email or a phone number
    JsonObject userByLogin(String login) {
        for (JsonObject user : users) {
            for (String field : new String[]{"username", "email", "phone"}) {
                if (user.has(field) && !user.get(field).isJsonNull() && user.get(field).getAsString().equalsIgnoreCase(login)) {
                    return user;
                }
            }
        }
        return null;
    }

    JsonObject activity(int id) {
        for (JsonObject activity : activities) {
            if (activity.get("id").getAsInt() == id) {
                return activity;
            }
        }
        return null;
    }

    JsonObject comment(int id) {
        for (JsonObject comment : comments) {
            if (comment.get("id").getAsInt() == id) {
                return comment;
            }
        }
        return null;
    }

    List<JsonObject> replies(JsonObject comment) {
        List<JsonObject> replies = new ArrayList<>();
        for (JsonObject other : comments) {
            if (other.get("parent_id").equals(comment.get("id"))) {
                replies.add(other);
            }
        }
        return replies;
    }

    // How many comments there are on an object ("note:12")
    int commentsCount(String object) {
        int count = 0;
        for (JsonObject comment : comments) {
            if (comment.get("object").getAsString().equals(object) && comment.get("parent_id").getAsInt() == 0) {
                count++;
            }
        }
        return count;
    }

    // A note, post, medium or comment by its type ("Note", "Post", "Medium", "Comment") and id
    JsonObject object(String type, int id) {
        if (type.equalsIgnoreCase("Comment")) {
            return comment(id);
        }
        String field = "o_" + type.toLowerCase(java.util.Locale.US);
        for (JsonObject activity : activities) {
            if (activity.has(field) && activity.getAsJsonObject(field).get("id").getAsInt() == id) {
                return activity.getAsJsonObject(field);
            }
        }
        return null;
    }

    JsonObject user(int id) {
        for (JsonObject user : users) {
            if (user.get("id").getAsInt() == id) {
                return user;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- friends
    // (what the friends part of the stand-in keeps, and its seeding methods for tests)
    // friendships: "fromId:toId" -> "approved", "pending" (from asked to) or "blocked" (to blocked from)
    final Map<String, String> friendships = new HashMap<>();
    // notifications, each with its owner's "user_id"
    final List<JsonObject> notifications = new ArrayList<>();
    // bubble invitations (member token -> "userId:bubbleId"), albums
    final Map<String, String> memberTokens = new HashMap<>();
    final List<JsonObject> userAlbums = new ArrayList<>();

    // Two users who are friends
    public synchronized void addFriends(JsonObject one, JsonObject other) {
        friendships.put(one.get("id").getAsInt() + ":" + other.get("id").getAsInt(), "approved");
        friendships.put(other.get("id").getAsInt() + ":" + one.get("id").getAsInt(), "approved");
    }

    // A friend request from one user to another, with its notification
    public synchronized JsonObject requestFriendship(JsonObject from, JsonObject to) {
        return Friends.request(this, from, to);
    }

    public synchronized String friendship(JsonObject from, JsonObject to) {
        return friendships.get(from.get("id").getAsInt() + ":" + to.get("id").getAsInt());
    }

    // The user bans the other: the other sees "blocked"
    public synchronized void block(JsonObject user, JsonObject other) {
        friendships.remove(user.get("id").getAsInt() + ":" + other.get("id").getAsInt());
        friendships.put(other.get("id").getAsInt() + ":" + user.get("id").getAsInt(), "blocked");
    }

    // A notification to the user (code 1 is an invitation) from the initiator
    public synchronized JsonObject addNotification(JsonObject owner, JsonObject initiator, int code, String text) {
        return Friends.notify(this, owner, initiator, code, text);
    }

    // An invitation to the bubble from the inviter, as a notification to the user
    public synchronized JsonObject inviteToBubble(JsonObject user, JsonObject inviter, JsonObject bubble) {
        JsonObject notification = Friends.notify(this, user, inviter, 1, "invited you to the bubble");
        String token = token();
        memberTokens.put(token, user.get("id").getAsInt() + ":" + bubble.get("id").getAsInt());
        notification.addProperty("new_member_token", token);
        notification.add("bubble", bubble);
        return notification;
    }

    public synchronized boolean isMember(JsonObject user, JsonObject bubble) {
        return roleIn(user, bubble) != null;
    }

    public synchronized List<JsonObject> notificationsOf(JsonObject user) {
        List<JsonObject> own = new ArrayList<>();
        for (JsonObject notification : notifications) {
            if (notification.get("user_id").equals(user.get("id"))) {
                own.add(notification);
            }
        }
        return own;
    }

    // An album of the user's gallery
    public synchronized JsonObject addUserAlbum(JsonObject user, String name) {
        JsonObject album = new JsonObject();
        album.addProperty("id", nextId());
        album.add("user_id", user.get("id"));
        album.addProperty("name", name);
        album.addProperty("description", "");
        album.addProperty("media_count", 0);
        album.addProperty("created_at", Feed.now());
        album.addProperty("updated_at", Feed.now());
        userAlbums.add(album);
        return album;
    }

    // Where the user lives: people near you are those of the same zip code
    public synchronized void setZipCode(JsonObject user, String zipCode) {
        user.addProperty("zip_code", zipCode);
    }



    // ---------------------------------------------------------------- messages
    // (what the messages part of the stand-in keeps, and its seeding methods for tests)

    // chats: "chat_type" private or group, "channel_name", "members" (user ids), "muted" (user ids who muted
    // it), a group's "name", "avatar_url" and "owner_id"; messages: "chat_id", "author_id", "text",
    // "created_at", "read_by" (user ids who read it)
    final List<JsonObject> chats = new ArrayList<>();
    final List<JsonObject> chatMessages = new ArrayList<>();
    // how many messages the users tried to create, sent or not
    public int messagesCreated = 0;

    // The private chat of two users
    public synchronized JsonObject addPrivateChat(JsonObject one, JsonObject other) {
        return Messages.privateChat(this, one, other);
    }

    // A group chat of the owner's with the members
    public synchronized JsonObject addGroupChat(JsonObject owner, String name, JsonObject... members) {
        return Messages.groupChat(this, owner, name, members);
    }

    // A message the author sent in a chat, read by the readers
    public synchronized JsonObject addChatMessage(JsonObject chat, JsonObject author, String text, JsonObject... readers) {
        JsonObject message = Messages.message(this, chat, author, text);
        for (JsonObject reader : readers) {
            message.getAsJsonArray("read_by").add(reader.get("id"));
        }
        return message;
    }

    public synchronized JsonObject chatMessage(String text) {
        for (JsonObject message : chatMessages) {
            if (text.equals(message.get("text").getAsString())) {
                return message;
            }
        }
        return null;
    }

    public synchronized List<Integer> members(JsonObject chat) {
        List<Integer> ids = new ArrayList<>();
        chat.getAsJsonArray("members").forEach(id -> ids.add(id.getAsInt()));
        return ids;
    }

    public synchronized boolean muted(JsonObject chat, JsonObject user) {
        return chat.getAsJsonArray("muted").contains(user.get("id"));
    }

    public synchronized JsonObject chat(String channelName) {
        for (JsonObject chat : chats) {
            if (chat.get("channel_name").getAsString().equals(channelName)) {
                return chat;
            }
        }
        return null;
    }




    // ---------------------------------------------------------------- bubbles
    // (what the bubbles part of the stand-in keeps, and its seeding methods for tests)
    // members: bubble id -> {user id: role ("owner", "moderator", "guest")}
    final Map<Integer, JsonObject> bubbleMembers = new HashMap<>();
    // bubbles muted and bubbles hidden from the feed: "userId:bubbleId"
    final Set<String> mutedBubbles = new HashSet<>();
    final Set<String> blockedBubbles = new HashSet<>();
    // albums of the bubbles' galleries, with "gallery_widget_id"
    final List<JsonObject> bubbleAlbums = new ArrayList<>();
    // invitations sent: "bubble_id", "login", "from"
    public final List<JsonObject> bubbleInvitations = new ArrayList<>();

    // A bubble by its name
    public synchronized JsonObject bubble(String name) {
        for (JsonObject bubble : bubbles) {
            if (bubble.get("name").getAsString().equals(name)) {
                return bubble;
            }
        }
        return null;
    }

    public synchronized int bubbleCount() {
        return bubbles.size();
    }

    public synchronized int bubbleAlbumCount() {
        return bubbleAlbums.size();
    }

    // The user joins the bubble with a role: "owner", "moderator" or "guest"
    public synchronized void joinBubble(JsonObject user, JsonObject bubble, String role) {
        bubbleMembers.computeIfAbsent(bubble.get("id").getAsInt(), id -> new JsonObject())
                .addProperty(user.get("id").getAsString(), role);
    }

    // The user's role in the bubble, or null
    public synchronized String roleIn(JsonObject user, JsonObject bubble) {
        JsonObject members = bubbleMembers.get(bubble.get("id").getAsInt());
        return members == null || !members.has(user.get("id").getAsString()) ? null : members.get(user.get("id").getAsString()).getAsString();
    }

    public synchronized boolean isMuted(JsonObject user, JsonObject bubble) {
        return mutedBubbles.contains(user.get("id").getAsInt() + ":" + bubble.get("id").getAsInt());
    }

    // The user has hidden the bubble from the feed
    public synchronized void blockBubble(JsonObject user, JsonObject bubble) {
        blockedBubbles.add(user.get("id").getAsInt() + ":" + bubble.get("id").getAsInt());
    }

    public synchronized boolean isBlocked(JsonObject user, JsonObject bubble) {
        return blockedBubbles.contains(user.get("id").getAsInt() + ":" + bubble.get("id").getAsInt());
    }

    // The user's feeds leave the activity out: hidden by itself, or in a bubble the user hid from the feed
    synchronized boolean hides(JsonObject user, JsonObject activity) {
        return hidden.contains(user.get("id").getAsInt() + ":" + activity.get("id").getAsInt())
                || activity.has("bubble") && isBlocked(user, activity.getAsJsonObject("bubble"));
    }

    // An album in the bubble's gallery
    public synchronized JsonObject addBubbleAlbum(JsonObject bubble, String name) {
        return Bubbles.addAlbum(this, bubble, name, "");
    }

    // members banned from a bubble: "bubbleId:userId"
    final Set<String> bannedMembers = new HashSet<>();
    // the channels of the bubbles' chat widgets ("chat_id", "name", "kind") and their messages
    // ("chat_id", "channel_id", "author_id", "text"), oldest first
    final List<JsonObject> chatChannels = new ArrayList<>();
    final List<JsonObject> widgetMessages = new ArrayList<>();

    public synchronized boolean isBanned(JsonObject user, JsonObject bubble) {
        return bannedMembers.contains(bubble.get("id").getAsInt() + ":" + user.get("id").getAsInt());
    }

    // A channel ("global" or "private") in the bubble's chat widget, which the bubble gets where it has none
    public synchronized JsonObject addChannel(JsonObject bubble, String name, String kind) {
        return BubbleChat.addChannel(this, bubble, name, kind);
    }

    // A message the author wrote in the channel
    public synchronized JsonObject addWidgetMessage(JsonObject channel, JsonObject author, String text) {
        return BubbleChat.addMessage(this, channel, author, text);
    }

    // The messages of the channel, oldest first: their texts
    public synchronized List<String> chatTexts(JsonObject channel) {
        List<String> texts = new ArrayList<>();
        for (JsonObject message : widgetMessages) {
            if (message.get("channel_id").equals(channel.get("id"))) {
                texts.add(message.get("text").getAsString());
            }
        }
        return texts;
    }

    // The user's birthday as sign-up keeps it ("yyyy-MM-dd")
    public synchronized void setBirthday(JsonObject user, String birthday) {
        user.addProperty("birthday", birthday);
    }



    // ---------------------------------------------------------------- albums
    // (what the albums part of the stand-in keeps, and its seeding methods for tests)

    // the ids of each album's media, oldest first, by album id (the albums are the user's, userAlbums, or
    // a bubble's, bubbleAlbums); each medium is an activity "Medium" whose o_medium is the medium
    final Map<Integer, com.google.gson.JsonArray> albumMedia = new HashMap<>();
    // where the pictures kept are served: the server's media/
    String mediaUrl;

    // A photo in the album (addUserAlbum's or addBubbleAlbum's) by its owner: a small PNG the server keeps
    // and serves under media/
    public synchronized JsonObject addPhoto(JsonObject owner, JsonObject album) {
        return Albums.addMedium(this, owner, album, Albums.PNG);
    }

    // The user likes the photo
    public synchronized void likePhoto(JsonObject user, JsonObject photo) {
        object("Medium", photo.get("id").getAsInt()).getAsJsonArray("likes").add(user.get("id"));
    }

    // A comment the user wrote on the photo
    public synchronized JsonObject addPhotoComment(JsonObject user, JsonObject photo, String text) {
        JsonObject comment = new JsonObject();
        comment.addProperty("id", nextId());
        comment.addProperty("object", "medium:" + photo.get("id").getAsInt());
        comment.addProperty("parent_id", 0);
        comment.add("author", Feed.publicUser(user));
        comment.addProperty("text", text);
        comment.addProperty("body", text);
        comment.addProperty("created_at", Feed.now());
        comment.add("likes", new com.google.gson.JsonArray());
        comments.add(comment);
        return comment;
    }


    // ---------------------------------------------------------------- account
    // (what the account part of the stand-in keeps, and its seeding methods for tests)

    // codes sent to confirm an account's deletion: user id -> code
    final Map<Integer, String> deleteCodes = new HashMap<>();
    // feedback sent to api/v1/feedback, with the sender's "user_id"
    final List<JsonObject> feedback = new ArrayList<>();

    // The feedback the server has been sent last, or null
    public synchronized JsonObject lastFeedback() {
        return feedback.isEmpty() ? null : feedback.get(feedback.size() - 1);
    }

    // A user with a profile as the server keeps it: a description, a language and interests
    public synchronized JsonObject addProfile(String username, String email, String password, String... interests) {
        JsonObject user = addUser(username, email, password);
        user.addProperty("description", "");
        user.addProperty("language", "English");
        com.google.gson.JsonArray edges = new com.google.gson.JsonArray();
        for (String interest : interests) {
            edges.add(Auth.with("node", Auth.with("name", interest)));
        }
        user.add("interests", Auth.with("edges", edges));
        return user;
    }


}
