/*
 * The server stand-in's friends operations: a user as another sees them, with their feed, albums and
 * bubbles; friendships (request, approve, decline, delete, block, unblock); notifications (list, touch,
 * delete, bubble invitations); search and people near you; the friends' activity feed, paged.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class Friends {

    static void register(ApiServer server) {
        Store store = server.store;

        // a user's profile as the signed-in user sees it, with their bubbles (paged where asked)
        server.add("user", request -> {
            JsonObject me = request.currentUser();
            JsonObject other = byUsername(store, request.string("username"));
            if (other == null) {
                return com.google.gson.JsonNull.INSTANCE;
            }
            JsonObject seen = seenBy(store, me, other);
            List<JsonObject> bubbles = new ArrayList<>();
            for (JsonObject bubble : store.bubbles) {
                if (store.isMember(other, bubble)) {
                    bubbles.add(bubble);
                }
            }
            seen.add("bubbles", page(bubbles, request));
            return seen;
        });

        server.add("user_feed", request -> {
            JsonObject me = request.currentUser();
            JsonObject other = byUsername(store, request.string("username"));
            List<JsonObject> activities = new ArrayList<>();
            for (int i = store.activities.size() - 1; i >= 0; i--) {
                JsonObject activity = store.activities.get(i);
                if (other != null && activity.getAsJsonObject("author").get("id").equals(other.get("id"))) {
                    activities.add(Feed.seenBy(store, me, activity));
                }
            }
            return page(activities, request);
        });

        server.add("userGalleryAlbums", request -> {
            request.currentUser();
            JsonObject other = byUsername(store, request.string("username"));
            List<JsonObject> albums = new ArrayList<>();
            for (JsonObject album : store.userAlbums) {
                if (other != null && album.get("user_id").equals(other.get("id"))) {
                    albums.add(album);
                }
            }
            return page(albums, request);
        });

        // the signed-in user with a page of their friends, under "currentUser" as the model reads it
        server.add("currentUserFriends", "currentUser", request -> {
            JsonObject me = request.currentUser();
            List<JsonObject> friends = new ArrayList<>();
            for (JsonObject user : store.users) {
                if ("approved".equals(store.friendships.get(me.get("id").getAsInt() + ":" + user.get("id").getAsInt()))) {
                    friends.add(seenBy(store, me, user));
                }
            }
            JsonObject answer = me.deepCopy();
            answer.add("friends", page(friends, request));
            return answer;
        });

        server.add("requestFriendship", request -> {
            request(store, request.currentUser(), other(store, request));
            return Auth.status();
        });

        server.add("approveFriendship", request -> {
            JsonObject me = request.currentUser();
            JsonObject other = other(store, request);
            if (!"pending".equals(store.friendships.get(key(other, me)))) {
                throw new ApiServer.Failure("There is no friend request to approve");
            }
            store.addFriends(me, other);
            removeNotification(store, me, request);
            return Auth.status();
        });

        server.add("declineFriendship", request -> {
            JsonObject me = request.currentUser();
            JsonObject other = other(store, request);
            store.friendships.remove(key(other, me));
            removeNotification(store, me, request);
            return Auth.status();
        });

        server.add("destroyFriendship", request -> {
            JsonObject me = request.currentUser();
            JsonObject other = other(store, request);
            store.friendships.remove(key(me, other));
            store.friendships.remove(key(other, me));
            return Auth.status();
        });

        // the one blocked sees "blocked"; the one who blocked may unblock
        server.add("blockFriendship", request -> {
            store.block(request.currentUser(), other(store, request));
            return Auth.status();
        });

        server.add("unblockFriendship", request -> {
            JsonObject me = request.currentUser();
            JsonObject other = other(store, request);
            if (!"blocked".equals(store.friendships.get(key(other, me)))) {
                throw new ApiServer.Failure("This user is not blocked");
            }
            store.friendships.remove(key(other, me));
            return Auth.status();
        });

        server.add("myActionNotifications", request -> {
            JsonObject me = request.currentUser();
            List<JsonObject> own = new ArrayList<>();
            int unread = 0;
            for (JsonObject notification : store.notificationsOf(me)) {
                JsonObject seen = notification.deepCopy();
                seen.add("initiator", seenBy(store, me, store.user(notification.get("initiator_id").getAsInt())));
                own.add(0, seen);
                if (notification.get("unread").getAsBoolean()) {
                    unread++;
                }
            }
            JsonObject answer = page(own, request);
            answer.addProperty("unread_notifications_count", unread);
            return answer;
        });

        server.add("touchNotification", request -> {
            own(store, request).addProperty("unread", false);
            return Auth.status();
        });

        server.add("touchAllNotifications", request -> {
            for (JsonObject notification : store.notificationsOf(request.currentUser())) {
                notification.addProperty("unread", false);
            }
            return Auth.status();
        });

        server.add("destroyNotification", request -> {
            store.notifications.remove(own(store, request));
            return Auth.status();
        });

        server.add("destroyAllNotifications", request -> {
            store.notifications.removeAll(store.notificationsOf(request.currentUser()));
            return Auth.status();
        });

        server.add("acceptBubbleInvitation", request -> invitation(store, request, true));
        server.add("cancelBubbleInvitation", request -> invitation(store, request, false));

        // users whose name starts with the word typed
        server.add("suggestUsers", request -> {
            JsonObject me = request.currentUser();
            String keyword = request.string("keyword").toLowerCase(Locale.US);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject user : store.users) {
                if (!user.get("id").equals(me.get("id")) && (name(user, "username").startsWith(keyword) || name(user, "first_name").startsWith(keyword))) {
                    found.add(seenBy(store, me, user));
                }
            }
            return page(found, request);
        });

        // users whose name holds one of the words searched ("keywords" is a string holding a JSON array)
        server.add("findUsers", request -> {
            JsonObject me = request.currentUser();
            JsonArray keywords = new JsonParser().parse(request.string("keywords")).getAsJsonArray();
            String zipCode = request.string("zip_code");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject user : store.users) {
                boolean matches = false;
                for (JsonElement keyword : keywords) {
                    String word = keyword.getAsString().toLowerCase(Locale.US);
                    matches |= !word.isEmpty() && (name(user, "username").contains(word) || name(user, "first_name").contains(word));
                }
                if (matches && !user.get("id").equals(me.get("id"))
                        && (zipCode == null || zipCode.isEmpty() || zipCode.equals(name(user, "zip_code")))) {
                    found.add(seenBy(store, me, user));
                }
            }
            return page(found, request);
        });

        // people near you: the other users of the signed-in user's zip code
        server.add("interesting_users", request -> {
            JsonObject me = request.currentUser();
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject user : store.users) {
                if (!user.get("id").equals(me.get("id")) && me.has("zip_code") && me.get("zip_code").equals(user.get("zip_code"))) {
                    near.add(seenBy(store, me, user));
                }
            }
            return page(near, request);
        });

        // the friends' activity (the home screen's friends' side too): the friends' activities, newest first, paged
        // by "first" and "after" (FriendsActivityFragment asks for the next page with the last cursor)
        server.add("dashboard_feed", request -> {
            JsonObject user = request.currentUser();
            List<JsonObject> activities = new ArrayList<>();
            for (int i = store.activities.size() - 1; i >= 0; i--) {
                JsonObject activity = store.activities.get(i);
                if ("approved".equals(store.friendship(user, activity.getAsJsonObject("author")))
                        && !store.hides(user, activity)) {
                    activities.add(Feed.seenBy(store, user, activity));
                }
            }
            JsonObject feed = page(activities, request);
            // the stand-in keeps no record of what each user has seen: none is unread
            feed.addProperty("unread_activities_count", 0);
            return feed;
        });
    }

    // A friend request: pending from the one who asks, and a notification (an invitation) to the other
    static JsonObject request(Store store, JsonObject from, JsonObject to) {
        store.friendships.put(key(from, to), "pending");
        return notify(store, to, from, 1, "wants to be your friend");
    }

    static JsonObject notify(Store store, JsonObject owner, JsonObject initiator, int code, String text) {
        JsonObject notification = new JsonObject();
        notification.addProperty("id", store.nextId());
        notification.add("user_id", owner.get("id"));
        notification.add("initiator_id", initiator.get("id"));
        notification.addProperty("code", code);
        notification.addProperty("unread", true);
        notification.addProperty("text", text);
        notification.addProperty("created_at", Feed.now());
        notification.add("last_bubble_posted_users", Auth.with("edges", new JsonArray()));
        store.notifications.add(notification);
        return notification;
    }

    // The user as the signed-in user sees them: their profile, friendship both ways, counts (the media of their albums)
    // and being online
    private static JsonObject seenBy(Store store, JsonObject me, JsonObject user) {
        JsonObject seen = Feed.publicUser(user);
        for (String field : new String[]{"zip_code", "gender", "birthday", "description", "language", "phone", "interests"}) {
            seen.add(field, user.get(field));
        }
        seen.addProperty("is_online", false);
        seen.addProperty("last_active_at", Feed.now());
        seen.addProperty("friendship_status", store.friendships.get(key(me, user)));
        seen.addProperty("inverse_friendship_status", store.friendships.get(key(user, me)));
        int bubbles = 0;
        for (JsonObject bubble : store.bubbles) {
            if (store.isMember(user, bubble)) {
                bubbles++;
            }
        }
        seen.addProperty("bubbles_count", bubbles);
        int media = 0;
        for (JsonObject album : store.userAlbums) {
            if (album.get("user_id").equals(user.get("id"))) {
                media += album.get("media_count").getAsInt();
            }
        }
        seen.addProperty("media_count", media);
        return seen;
    }

    // A page of nodes: "first" of them after the "after" cursor (a node's id)
    private static JsonObject page(List<JsonObject> nodes, ApiServer.Request request) {
        int first = request.variables.has("first") ? request.variables.get("first").getAsInt() : Integer.MAX_VALUE;
        String after = request.string("after");
        boolean started = after == null || after.isEmpty();
        JsonArray edges = new JsonArray();
        for (JsonObject node : nodes) {
            if (started && edges.size() < first) {
                edges.add(Auth.edge(node.get("id").getAsString(), node));
            }
            started |= node.get("id").getAsString().equals(after);
        }
        return Auth.with("edges", edges);
    }

    private static JsonObject invitation(Store store, ApiServer.Request request, boolean accept) throws ApiServer.Failure {
        JsonObject me = request.currentUser();
        String membership = store.memberTokens.remove(request.string("member_token"));
        if (membership == null || !membership.startsWith(me.get("id").getAsInt() + ":")) {
            throw new ApiServer.Failure("Invitation not found");
        }
        if (accept) {
            store.joinBubble(me, Bubbles.byId(store, Integer.parseInt(membership.substring(membership.indexOf(':') + 1))), "guest");
        }
        store.notifications.removeIf(notification -> notification.has("new_member_token")
                && notification.get("new_member_token").getAsString().equals(request.string("member_token")));
        return Auth.status();
    }

    private static JsonObject own(Store store, ApiServer.Request request) throws ApiServer.Failure {
        JsonObject me = request.currentUser();
        int id = request.variables.get("notification_id").getAsInt();
        for (JsonObject notification : store.notificationsOf(me)) {
            if (notification.get("id").getAsInt() == id) {
                return notification;
            }
        }
        throw new ApiServer.Failure("Notification not found");
    }

    private static void removeNotification(Store store, JsonObject me, ApiServer.Request request) {
        int id = request.variables.get("notification_id").getAsInt();
        store.notifications.removeIf(notification -> notification.get("id").getAsInt() == id && notification.get("user_id").equals(me.get("id")));
    }

    private static JsonObject other(Store store, ApiServer.Request request) throws ApiServer.Failure {
        JsonObject other = store.user(request.variables.get("user_id").getAsInt());
        if (other == null) {
            throw new ApiServer.Failure("User not found");
        }
        return other;
    }

    private static JsonObject byUsername(Store store, String username) {
        for (JsonObject user : store.users) {
            if (user.get("username").getAsString().equals(username)) {
                return user;
            }
        }
        return null;
    }

    private static String name(JsonObject user, String field) {
        return user.has(field) && !user.get(field).isJsonNull() ? user.get(field).getAsString().toLowerCase(Locale.US) : "";
    }

    private static String key(JsonObject from, JsonObject to) {
        return from.get("id").getAsInt() + ":" + to.get("id").getAsInt();
    }

}
