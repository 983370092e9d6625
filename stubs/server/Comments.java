/*
 * The server stand-in's comments: on notes, posts and media, with replies, edits, deletions and likes.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class Comments {

    static void register(ApiServer server) {
        Store store = server.store;

        // an activity with the last comments of its object, before a cursor where one is given
        server.add("activity", request -> {
            JsonObject user = request.currentUser();
            JsonObject activity = Feed.seenBy(store, user, store.activity(request.variables.get("id").getAsInt()));
            for (String field : new String[]{"o_note", "o_post", "o_medium"}) {
                if (activity.has(field)) {
                    JsonObject object = activity.getAsJsonObject(field);
                    object.add("comments", page(store, user, field.substring(2) + ":" + object.get("id").getAsInt(), 0, request));
                }
            }
            return activity;
        });

        // a comment with its replies
        server.add("comment", request -> {
            JsonObject user = request.currentUser();
            JsonObject comment = seenBy(store, user, store.comment(request.variables.get("id").getAsInt()));
            comment.add("comments", page(store, user, comment.get("object").getAsString(), comment.get("id").getAsInt(), request));
            return comment;
        });

        server.add("createComment", request -> {
            JsonObject user = request.currentUser();
            String text = request.string("text");
            if (text == null || text.trim().isEmpty()) {
                throw new ApiServer.Failure("Text can't be blank");
            }
            JsonObject comment = new JsonObject();
            comment.addProperty("id", store.nextId());
            comment.addProperty("object", request.string("object_type").toLowerCase(java.util.Locale.US) + ":" + request.variables.get("object_id").getAsInt());
            comment.addProperty("parent_id", request.variables.has("parent_id") ? Math.max(0, request.variables.get("parent_id").getAsInt()) : 0);
            comment.add("author", Feed.publicUser(user));
            comment.addProperty("text", text);
            comment.addProperty("body", text);
            comment.addProperty("created_at", Feed.now());
            comment.add("likes", new JsonArray());
            store.comments.add(comment);
            return Auth.with("comment", seenBy(store, user, comment));
        });

        server.add("updateComment", request -> {
            JsonObject user = request.currentUser();
            JsonObject comment = ownComment(store, user, request);
            comment.add("text", request.variables.get("text"));
            comment.add("body", request.variables.get("text"));
            return Auth.with("comment", seenBy(store, user, comment));
        });

        server.add("destroyComment", request -> {
            JsonObject comment = ownComment(store, request.currentUser(), request);
            store.comments.removeIf(other -> other == comment || other.get("parent_id").equals(comment.get("id")));
            return Auth.status();
        });
    }

    private static JsonObject ownComment(Store store, JsonObject user, ApiServer.Request request) throws ApiServer.Failure {
        JsonObject comment = store.comment(request.variables.get("id").getAsInt());
        if (comment == null || !comment.getAsJsonObject("author").get("id").equals(user.get("id"))) {
            throw new ApiServer.Failure("Comment not found");
        }
        return comment;
    }

    // The comments on an object (or the replies to a comment), oldest first: the last "first" of them before
    // the cursor "before" (the app sends it in quotes), each with its cursor, its id
    private static JsonObject page(Store store, JsonObject user, String object, int parentId, ApiServer.Request request) {
        String before = request.string("before");
        int beforeId = before == null || before.replace("\"", "").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(before.replace("\"", ""));
        int first = request.variables.has("first") ? request.variables.get("first").getAsInt() : Integer.MAX_VALUE;
        java.util.LinkedList<JsonObject> newestFirst = new java.util.LinkedList<>();
        for (int i = store.comments.size() - 1; i >= 0 && newestFirst.size() < first; i--) {
            JsonObject comment = store.comments.get(i);
            if (comment.get("object").getAsString().equals(object) && comment.get("parent_id").getAsInt() == parentId
                    && comment.get("id").getAsInt() < beforeId) {
                newestFirst.addFirst(Auth.edge(comment.get("id").getAsString(), seenBy(store, user, comment)));
            }
        }
        JsonArray edges = new JsonArray();
        newestFirst.forEach(edges::add);
        return Auth.with("edges", edges);
    }

    // The comment as the user sees it: counts of its likes and replies, and the user's like
    static JsonObject seenBy(Store store, JsonObject user, JsonObject comment) {
        JsonObject seen = comment.deepCopy();
        JsonArray likes = comment.getAsJsonArray("likes");
        seen.addProperty("liked", likes.contains(user.get("id")));
        seen.addProperty("likes_count", likes.size());
        seen.addProperty("comments_count", store.replies(comment).size());
        return seen;
    }
}
