/*
 * The server stand-in's bubbles operations: the user's bubbles (listed and found), create and update one,
 * a bubble with its members, feed, blog, counters and gallery albums, join, leave, mute, invitations,
 * bubbles near you (those the user is not in), and bubbles hidden from the feed (blocked) with unblocking.
 * Its chat and its management (members' roles, bans, widgets, info) are BubbleChat's.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class Bubbles {

    static void register(ApiServer server) {
        Store store = server.store;

        // the bubbles list's currentUser: the user with their bubbles, those whose name has "name" where given
        server.add("currentUserBubbles", "currentUser", request -> {
            JsonObject user = request.currentUser();
            String name = request.string("name");
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject bubble : store.bubbles) {
                if (store.roleIn(user, bubble) != null && (name == null
                        || bubble.get("name").getAsString().toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US)))) {
                    mine.add(bubble);
                }
            }
            JsonObject answer = user.deepCopy();
            answer.add("bubbles", page(store, user, mine, request));
            return answer;
        });

        server.add("createBubble", request -> {
            JsonObject user = request.currentUser();
            String name = request.string("name");
            if (name == null || name.trim().isEmpty()) {
                throw new ApiServer.Failure("Name can't be blank");
            }
            JsonObject bubble = store.addBubble(user, name.trim(), request.string("kind"));
            bubble.add("description", request.variables.get("description"));
            bubble.add("zip_code", request.variables.get("zip_code"));
            return Auth.with("bubble", seenBy(store, user, bubble));
        });

        // a bubble by its permalink, as the user sees it, with a page of its members
        server.add("bubble", request -> {
            JsonObject user = request.currentUser();
            JsonObject bubble = byPermalink(store, request.string("permalink"));
            if (bubble == null) {
                return JsonNull.INSTANCE;
            }
            JsonObject seen = seenBy(store, user, bubble);
            List<JsonObject> members = new ArrayList<>();
            JsonObject roles = store.bubbleMembers.get(bubble.get("id").getAsInt());
            for (String id : roles.keySet()) {
                members.add(BubbleChat.member(store.user(Integer.parseInt(id)), roles.get(id)));
            }
            JsonArray edges = new JsonArray();
            String after = request.string("after");
            for (JsonObject member : members) {
                if (after == null || after.isEmpty() || member.get("id").getAsInt() > Integer.parseInt(after)) {
                    edges.add(Auth.edge(member.get("id").getAsString(), member));
                }
            }
            seen.add("members", Auth.with("edges", edges));
            seen.add("banned_users", BubbleChat.banned(store, bubble));
            return seen;
        });

        // what is unread in the bubble's blog, feed, chat and gallery: the stand-in keeps no record of what
        // each user has seen, so none is
        server.add("bubbleCounters", request -> {
            request.currentUser();
            JsonObject counters = new JsonObject();
            for (String name : new String[]{"blog", "feed", "chat", "gallery"}) {
                counters.addProperty(name + "_unread_items_count", 0);
            }
            return counters;
        });

        // the bubble's notes, newest first
        server.add("bubbleFeed", request -> {
            JsonObject user = request.currentUser();
            JsonObject bubble = byPermalink(store, request.string("permalink"));
            return activities(store, user, request, activity -> activity.has("bubble")
                    && activity.getAsJsonObject("bubble").get("id").equals(bubble.get("id"))
                    && !"Post".equals(activity.get("object_type").getAsString()));
        });

        // the posts of a bubble's blog
        server.add("postsFromBlog", request -> {
            JsonObject user = request.currentUser();
            JsonElement blog = request.variables.get("blog_widget_id");
            JsonObject posts = activities(store, user, request, activity -> activity.has("bubble")
                    && blog.equals(activity.getAsJsonObject("bubble").get("blog_widget_id"))
                    && "Post".equals(activity.get("object_type").getAsString()));
            posts.addProperty("unread_activities_count", 0);
            return posts;
        });

        server.add("galleryWidgetAlbums", request -> {
            request.currentUser();
            JsonArray edges = new JsonArray();
            for (JsonObject album : store.bubbleAlbums) {
                if (album.get("gallery_widget_id").equals(request.variables.get("gallery_widget_id"))) {
                    edges.add(Auth.edge(album.get("id").getAsString(), album));
                }
            }
            return Auth.with("edges", edges);
        });

        // an album in a bubble's gallery (bubble_id of the bubble; the user's own albums are the albums part's)
        server.add("createAlbum", request -> {
            JsonObject user = request.currentUser();
            JsonObject bubble = byId(store, request.variables.get("bubble_id").getAsInt());
            if (bubble == null || store.roleIn(user, bubble) == null) {
                throw new ApiServer.Failure("Bubble not found");
            }
            String title = request.string("title");
            if (title == null || title.trim().isEmpty()) {
                throw new ApiServer.Failure("Name can't be blank");
            }
            return Auth.with("album", addAlbum(store, bubble, title, request.string("description")));
        });

        server.add("joinMeToBubble", request -> {
            JsonObject user = request.currentUser();
            JsonObject bubble = byId(store, request.variables.get("bubble_id").getAsInt());
            if (bubble == null) {
                throw new ApiServer.Failure("Bubble not found");
            }
            if (store.isBanned(user, bubble)) {
                throw new ApiServer.Failure("You are banned from this bubble");
            }
            if (store.roleIn(user, bubble) == null) {
                store.joinBubble(user, bubble, "guest");
            }
            return Auth.with("bubble", seenBy(store, user, bubble));
        });

        server.add("disjoinMeFromBubble", request -> {
            JsonObject user = request.currentUser();
            JsonObject bubble = byId(store, request.variables.get("bubble_id").getAsInt());
            if (bubble == null || store.roleIn(user, bubble) == null) {
                throw new ApiServer.Failure("You are not a member of this bubble");
            }
            if ("owner".equals(store.roleIn(user, bubble))) {
                throw new ApiServer.Failure("The owner can't leave the bubble");
            }
            store.bubbleMembers.get(bubble.get("id").getAsInt()).remove(user.get("id").getAsString());
            return Auth.with("bubble", seenBy(store, user, bubble));
        });

        server.add("muteBubble", request -> {
            String key = request.currentUser().get("id").getAsInt() + ":" + request.variables.get("bubble_id").getAsInt();
            if (request.variables.get("mute").getAsBoolean()) {
                store.mutedBubbles.add(key);
            } else {
                store.mutedBubbles.remove(key);
            }
            return Auth.status();
        });

        // users who may be invited: not members yet, whose username or name has the keyword
        server.add("bubbleInvitableUsers", request -> {
            JsonObject user = request.currentUser();
            JsonObject bubble = byId(store, request.variables.get("bubble_id").getAsInt());
            String keyword = request.string("keyword") == null ? "" : request.string("keyword").toLowerCase(Locale.US);
            String after = request.string("after");
            JsonArray edges = new JsonArray();
            for (JsonObject other : store.users) {
                if (store.roleIn(other, bubble) == null && !other.get("id").equals(user.get("id"))
                        && (after == null || after.isEmpty() || other.get("id").getAsInt() > Integer.parseInt(after))
                        && (other.get("username").getAsString().toLowerCase(Locale.US).contains(keyword)
                        || other.get("first_name").getAsString().toLowerCase(Locale.US).contains(keyword))) {
                    edges.add(Auth.edge(other.get("id").getAsString(), Feed.publicUser(other)));
                }
            }
            return Auth.with("edges", edges);
        });

        // an invitation to a user (by username) or to a contact (by email or phone), who gets a message
        server.add("sendBubbleInvitation", request -> {
            JsonObject user = request.currentUser();
            JsonObject bubble = byId(store, request.variables.get("bubble_id").getAsInt());
            String login = request.string("login");
            if (bubble == null || login == null || login.trim().isEmpty()) {
                throw new ApiServer.Failure("Login can't be blank");
            }
            JsonObject invitation = new JsonObject();
            invitation.add("bubble_id", bubble.get("id"));
            invitation.addProperty("login", login);
            invitation.add("from", user.get("id"));
            store.bubbleInvitations.add(invitation);
            JsonObject invited = store.userByLogin(login);
            if (invited == null) {
                store.send(login, user.get("username").getAsString() + " invites you to the bubble " + bubble.get("name").getAsString());
            }
            return Auth.status();
        });

        // bubbles near you: the public bubbles the user is not in (the home screen's side too)
        server.add("interesting_bubbles", request -> {
            JsonObject user = request.currentUser();
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject bubble : store.bubbles) {
                if (store.roleIn(user, bubble) == null && "common".equals(bubble.get("kind").getAsString())) {
                    near.add(bubble);
                }
            }
            return page(store, user, near, request);
        });

        server.add("userBlockedBubbles", request -> {
            JsonObject user = request.currentUser();
            JsonArray edges = new JsonArray();
            for (JsonObject bubble : store.bubbles) {
                if (store.isBlocked(user, bubble)) {
                    JsonObject blocked = new JsonObject();
                    blocked.add("id", bubble.get("id"));
                    blocked.add("name", bubble.get("name"));
                    edges.add(Auth.edge(bubble.get("id").getAsString(), blocked));
                }
            }
            return Auth.with("edges", edges);
        });

        server.add("hideBubbleFromFeed", request -> {
            JsonObject user = request.currentUser();
            String key = user.get("id").getAsInt() + ":" + request.variables.get("bubble_id").getAsInt();
            if (request.variables.get("hide").getAsBoolean()) {
                store.blockedBubbles.add(key);
            } else {
                store.blockedBubbles.remove(key);
            }
            return Auth.status();
        });
    }

    static JsonObject addAlbum(Store store, JsonObject bubble, String name, String description) {
        JsonObject album = new JsonObject();
        album.addProperty("id", store.nextId());
        album.addProperty("name", name);
        album.addProperty("description", description);
        album.addProperty("created_at", Feed.now());
        album.addProperty("updated_at", Feed.now());
        album.addProperty("media_count", 0);
        album.add("media", Auth.with("edges", new JsonArray()));
        album.add("gallery_widget_id", bubble.get("gallery_widget_id"));
        store.bubbleAlbums.add(album);
        return album;
    }

    // The bubble as the user sees it: their role, whether they muted it, its counts
    static JsonObject seenBy(Store store, JsonObject user, JsonObject bubble) {
        JsonObject seen = bubble.deepCopy();
        String role = store.roleIn(user, bubble);
        if (role != null) {
            seen.addProperty("user_role", role);
        }
        seen.addProperty("mute", store.isMuted(user, bubble));
        JsonObject members = store.bubbleMembers.get(bubble.get("id").getAsInt());
        seen.addProperty("members_count", members == null ? 0 : members.size());
        if (!seen.has("interests")) {
            seen.add("interests", Auth.with("edges", new JsonArray()));
        }
        return seen;
    }

    // A page of bubbles ("first" after the cursor "after", their ids) as the user sees them
    private static JsonObject page(Store store, JsonObject user, List<JsonObject> bubbles, ApiServer.Request request) {
        String after = request.string("after");
        int first = request.variables.has("first") ? request.variables.get("first").getAsInt() : 20;
        JsonArray edges = new JsonArray();
        for (JsonObject bubble : bubbles) {
            if (edges.size() < first && (after == null || after.isEmpty() || bubble.get("id").getAsInt() > Integer.parseInt(after))) {
                edges.add(Auth.edge(bubble.get("id").getAsString(), seenBy(store, user, bubble)));
            }
        }
        return Auth.with("edges", edges);
    }

    private static JsonObject activities(Store store, JsonObject user, ApiServer.Request request,
                                         java.util.function.Predicate<JsonObject> which) {
        String after = request.string("after");
        int first = request.variables.get("first").getAsInt();
        JsonArray edges = new JsonArray();
        for (int i = store.activities.size() - 1; i >= 0 && edges.size() < first; i--) {
            JsonObject activity = store.activities.get(i);
            int id = activity.get("id").getAsInt();
            if ((after == null || after.isEmpty() || id < Integer.parseInt(after)) && which.test(activity)) {
                edges.add(Auth.edge(String.valueOf(id), Feed.seenBy(store, user, activity)));
            }
        }
        return Auth.with("edges", edges);
    }

    static JsonObject byPermalink(Store store, String permalink) {
        for (JsonObject bubble : store.bubbles) {
            if (bubble.get("permalink").getAsString().equals(permalink)) {
                return bubble;
            }
        }
        return null;
    }

    static JsonObject byId(Store store, int id) {
        for (JsonObject bubble : store.bubbles) {
            if (bubble.get("id").getAsInt() == id) {
                return bubble;
            }
        }
        return null;
    }

}
