/*
 * The server stand-in's albums operations: the user's albums, creating and deleting one, an album's media,
 * uploading pictures into it (data URIs the server keeps and serves under media/) and deleting a medium.
 * Each medium is also an activity "Medium" in the feed, so likes, ratings and comments reach it as they
 * reach notes.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
            for (int i = store.albums.size() - 1; i >= 0 && edges.size() < first; i--) {
                JsonObject album = store.albums.get(i);
                int id = album.get("id").getAsInt();
                if (album.get("owner_id").equals(user.get("id")) && album.get("bubble_id").getAsInt() == 0
                        && (after == null || after.isEmpty() || id < Integer.parseInt(after))) {
                    JsonObject edge = new JsonObject();
                    edge.addProperty("cursor", String.valueOf(id));
                    edge.add("node", served(store, album));
                    edges.add(edge);
                }
            }
            return Auth.with("edges", edges);
        });

        server.add("createAlbum", request -> {
            JsonObject user = request.currentUser();
            String title = request.string("title");
            if (title == null || title.trim().isEmpty()) {
                throw new ApiServer.Failure("Name can't be blank");
            }
            int bubbleId = request.variables.has("bubble_id") ? Math.max(0, request.variables.get("bubble_id").getAsInt()) : 0;
            JsonObject album = addAlbum(store, user, title, request.string("description"), bubbleId);
            album.add("privacy", request.variables.get("privacy"));
            return Auth.with("album", served(store, album));
        });

        server.add("destroyAlbum", request -> {
            JsonObject album = ownAlbum(store, request.currentUser(), request.variables.get("album_id").getAsInt());
            for (JsonElement id : album.getAsJsonArray("media_ids")) {
                removeMedium(store, id.getAsInt());
            }
            store.albums.remove(album);
            return status();
        });

        // an album with its media, newest first, after the cursor (a medium's id) where one is given
        server.add("myGalleryAllMedia", request -> {
            JsonObject user = request.currentUser();
            JsonObject album = album(store, request.variables.get("album_id").getAsInt());
            String after = request.string("after");
            int first = request.variables.get("first").getAsInt();
            JsonArray edges = new JsonArray();
            JsonArray ids = album.getAsJsonArray("media_ids");
            for (int i = ids.size() - 1; i >= 0 && edges.size() < first; i--) {
                int id = ids.get(i).getAsInt();
                if (after == null || after.isEmpty() || id < Integer.parseInt(after)) {
                    JsonObject edge = new JsonObject();
                    edge.addProperty("cursor", String.valueOf(id));
                    edge.add("node", medium(store, user, id));
                    edges.add(edge);
                }
            }
            JsonObject served = served(store, album);
            served.add("media", Auth.with("edges", edges));
            return Auth.with("album", served);
        });

        // pictures (data URIs) into one of the user's albums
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
            return status();
        });
    }

    static JsonObject addAlbum(Store store, JsonObject owner, String name, String description, int bubbleId) {
        JsonObject album = new JsonObject();
        album.addProperty("id", store.nextId());
        album.addProperty("name", name);
        album.addProperty("description", description);
        album.addProperty("privacy", "private");
        album.addProperty("created_at", Feed.now());
        album.addProperty("updated_at", Feed.now());
        album.add("owner_id", owner.get("id"));
        album.addProperty("bubble_id", bubbleId);
        album.add("media_ids", new JsonArray());
        store.albums.add(album);
        return album;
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
        album.getAsJsonArray("media_ids").add(medium.get("id"));
        return medium;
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
        for (JsonObject album : store.albums) {
            album.getAsJsonArray("media_ids").remove(new com.google.gson.JsonPrimitive(id));
        }
    }

    private static JsonObject album(Store store, int id) throws ApiServer.Failure {
        for (JsonObject album : store.albums) {
            if (album.get("id").getAsInt() == id) {
                return album;
            }
        }
        throw new ApiServer.Failure("Album not found");
    }

    private static JsonObject ownAlbum(Store store, JsonObject user, int id) throws ApiServer.Failure {
        JsonObject album = album(store, id);
        if (!album.get("owner_id").equals(user.get("id"))) {
            throw new ApiServer.Failure("Album not found");
        }
        return album;
    }

    // The album as the app reads it: its media counted, its newest picture as its cover
    private static JsonObject served(Store store, JsonObject album) {
        JsonObject served = album.deepCopy();
        served.remove("owner_id");
        served.remove("bubble_id");
        JsonArray ids = (JsonArray) served.remove("media_ids");
        served.addProperty("media_count", ids.size());
        if (ids.size() > 0) {
            served.add("avatar_url", store.object("Medium", ids.get(ids.size() - 1).getAsInt()).get("thumb_url"));
        }
        return served;
    }

    private static JsonObject status() {
        JsonObject status = new JsonObject();
        status.addProperty("status", true);
        return status;
    }
}
