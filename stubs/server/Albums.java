/*
 * The server stand-in's albums operations: the user's albums, creating and deleting one, an album's media
 * (of the user's albums, Store.userAlbums, and of the bubbles' galleries, Store.bubbleAlbums), uploading
 * pictures into it (data URIs the server keeps and serves under media/) and deleting a medium. Each medium is
 * also an activity "Medium" in the feed, so likes, ratings and comments reach it as they reach notes.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

class Albums {

    // A 1x1 PNG, the picture of the photos tests begin with
    static final String PNG = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    static void register(ApiServer server) {
        Store store = server.store;
        store.mediaUrl = server.url() + "media/";

        // the user's own albums, newest first; the cursor is the album's id
        server.add("myGalleryAlbums", request -> {
            JsonObject user = request.currentUser();
            String after = request.string("after");
            int first = request.variables.get("first").getAsInt();
            JsonArray edges = new JsonArray();
            for (int i = store.userAlbums.size() - 1; i >= 0 && edges.size() < first; i--) {
                JsonObject album = store.userAlbums.get(i);
                int id = album.get("id").getAsInt();
                if (album.get("user_id").equals(user.get("id")) && (after == null || after.isEmpty() || id < Integer.parseInt(after))) {
                    edges.add(Auth.edge(String.valueOf(id), album));
                }
            }
            return Auth.with("edges", edges);
        });

        // with a bubble's id, an album in the bubble's gallery (the bubbles part's); with none (-1), one of the user's own
        ApiServer.Operation createBubbleAlbum = server.operation("createAlbum");
        server.add("createAlbum", request -> {
            if (request.variables.get("bubble_id").getAsInt() > 0) {
                return createBubbleAlbum.run(request);
            }
            JsonObject user = request.currentUser();
            String title = request.string("title");
            if (title == null || title.trim().isEmpty()) {
                throw new ApiServer.Failure("Name can't be blank");
            }
            JsonObject album = store.addUserAlbum(user, title);
            album.add("description", request.variables.get("description"));
            album.add("privacy", request.variables.get("privacy"));
            return Auth.with("album", album);
        });

        server.add("destroyAlbum", request -> {
            JsonObject album = ownAlbum(store, request.currentUser(), request.variables.get("album_id").getAsInt());
            for (JsonElement id : media(store, album)) {
                removeMedium(store, id.getAsInt());
            }
            store.userAlbums.remove(album);
            store.bubbleAlbums.remove(album);
            store.albumMedia.remove(album.get("id").getAsInt());
            return Auth.status();
        });

        // an album with its media, newest first, after the cursor (a medium's id) where one is given
        server.add("myGalleryAllMedia", request -> {
            JsonObject user = request.currentUser();
            JsonObject album = album(store, request.variables.get("album_id").getAsInt());
            String after = request.string("after");
            int first = request.variables.get("first").getAsInt();
            JsonArray edges = new JsonArray();
            JsonArray ids = media(store, album);
            for (int i = ids.size() - 1; i >= 0 && edges.size() < first; i--) {
                int id = ids.get(i).getAsInt();
                if (after == null || after.isEmpty() || id < Integer.parseInt(after)) {
                    edges.add(Auth.edge(String.valueOf(id), medium(store, user, id)));
                }
            }
            JsonObject served = album.deepCopy();
            served.add("media", Auth.with("edges", edges));
            return Auth.with("album", served);
        });

        // pictures (data URIs) into one of the user's albums (or of a bubble of theirs)
        server.add("uploadMediaToGallery", request -> {
            JsonObject user = request.currentUser();
            JsonObject album = ownAlbum(store, user, request.variables.get("album_id").getAsInt());
            JsonArray pictures = request.variables.has("pictures") && request.variables.get("pictures").isJsonArray()
                    ? request.variables.getAsJsonArray("pictures") : new JsonArray();
            if (pictures.size() == 0) {
                throw new ApiServer.Failure("Choose a picture to upload");
            }
            JsonArray media = new JsonArray();
            for (JsonElement picture : pictures) {
                JsonObject medium = addMedium(store, user, album, picture.getAsString());
                media.add(medium(store, user, medium.get("id").getAsInt()));
            }
            return Auth.with("media", media);
        });

        server.add("destroyMedium", request -> {
            JsonObject user = request.currentUser();
            int id = request.variables.get("medium_id").getAsInt();
            JsonObject medium = store.object("Medium", id);
            if (medium == null || !medium.getAsJsonObject("author").get("id").equals(user.get("id"))) {
                throw new ApiServer.Failure("Medium not found");
            }
            removeMedium(store, id);
            return Auth.status();
        });
    }

    // A picture (a data URI) the server keeps, in the album, and its activity in the feed
    static JsonObject addMedium(Store store, JsonObject user, JsonObject album, String picture) {
        JsonObject medium = new JsonObject();
        medium.addProperty("id", store.nextId());
        medium.addProperty("picture_url", store.mediaUrl + store.keepPicture(picture));
        medium.add("thumb_url", medium.get("picture_url"));
        medium.add("author", Feed.publicUser(user));
        medium.addProperty("created_at", Feed.now() + "UTC");
        medium.addProperty("comments_count", 0);
        medium.addProperty("visits_count", 0);
        medium.add("likes", new JsonArray());
        medium.add("ratings", new JsonObject());
        JsonObject activity = new JsonObject();
        activity.addProperty("id", store.nextId());
        activity.addProperty("object_type", "Medium");
        activity.addProperty("privacy", "public");
        activity.addProperty("user_friendly_name", "added a photo");
        activity.add("author", Feed.publicUser(user));
        activity.addProperty("created_at", Feed.now());
        activity.add("o_medium", medium);
        store.activities.add(activity);
        media(store, album).add(medium.get("id"));
        counted(store, album);
        return medium;
    }

    // The ids of the album's media, oldest first
    private static JsonArray media(Store store, JsonObject album) {
        return store.albumMedia.computeIfAbsent(album.get("id").getAsInt(), id -> new JsonArray());
    }

    // The album's count of media and its cover, its newest picture, as the app reads them wherever it's served
    private static void counted(Store store, JsonObject album) {
        JsonArray ids = media(store, album);
        album.addProperty("media_count", ids.size());
        album.remove("avatar_url");
        if (ids.size() > 0) {
            album.add("avatar_url", store.object("Medium", ids.get(ids.size() - 1).getAsInt()).get("thumb_url"));
        }
    }

    // The medium as the user sees it: their like and rating, its likes and comments counted
    private static JsonObject medium(Store store, JsonObject user, int id) {
        for (JsonObject activity : store.activities) {
            if (activity.has("o_medium") && activity.getAsJsonObject("o_medium").get("id").getAsInt() == id) {
                return Feed.seenBy(store, user, activity).getAsJsonObject("o_medium");
            }
        }
        return null;
    }

    private static void removeMedium(Store store, int id) {
        store.activities.removeIf(activity -> activity.has("o_medium") && activity.getAsJsonObject("o_medium").get("id").getAsInt() == id);
        for (List<JsonObject> albums : Arrays.asList(store.userAlbums, store.bubbleAlbums)) {
            for (JsonObject album : albums) {
                if (media(store, album).remove(new com.google.gson.JsonPrimitive(id))) {
                    counted(store, album);
                }
            }
        }
    }

    private static JsonObject album(Store store, int id) throws ApiServer.Failure {
        for (List<JsonObject> albums : Arrays.asList(store.userAlbums, store.bubbleAlbums)) {
            for (JsonObject album : albums) {
                if (album.get("id").getAsInt() == id) {
                    return album;
                }
            }
        }
        throw new ApiServer.Failure("Album not found");
    }

    // One of the user's albums, or an album of a bubble the user owns or moderates
    private static JsonObject ownAlbum(Store store, JsonObject user, int id) throws ApiServer.Failure {
        JsonObject album = album(store, id);
        if (album.has("user_id") ? album.get("user_id").equals(user.get("id")) : managesGalleryOf(store, user, album)) {
            return album;
        }
        throw new ApiServer.Failure("Album not found");
    }

    private static boolean managesGalleryOf(Store store, JsonObject user, JsonObject album) {
        for (JsonObject bubble : store.bubbles) {
            if (bubble.get("gallery_widget_id").equals(album.get("gallery_widget_id"))) {
                String role = store.roleIn(user, bubble);
                return "owner".equals(role) || "moderator".equals(role);
            }
        }
        return false;
    }

}
