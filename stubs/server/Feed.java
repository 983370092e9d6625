/*
 * The server stand-in's feed: activities (notes, posts, media) with their likes, ratings, shares, hidden
 * ones and complaints, answered as each user sees them.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

class Feed {

    static void register(ApiServer server) {
        Store store = server.store;

        // the home feed: the user's own activities and their friends' (not those of users they banned or who banned them),
        // leaving out what the user hid and the posts of bubbles the user hid from the feed
        server.add("my_feed", request -> {
            JsonObject user = request.currentUser();
            String after = request.string("after");
            int first = request.variables.get("first").getAsInt();
            JsonArray edges = new JsonArray();
            // newest first; the cursor is the activity's id
            for (int i = store.activities.size() - 1; i >= 0 && edges.size() < first; i--) {
                JsonObject activity = store.activities.get(i);
                int id = activity.get("id").getAsInt();
                JsonObject author = activity.getAsJsonObject("author");
                if ((after == null || after.isEmpty() || id < Integer.parseInt(after)) && !store.hides(user, activity)
                        && (author.get("id").equals(user.get("id")) || "approved".equals(store.friendship(user, author)))) {
                    edges.add(Auth.edge(String.valueOf(id), seenBy(store, user, activity)));
                }
            }
            return Auth.with("edges", edges);
        });

        // when the app last asked the user for a rating, and how often it was launched since
        server.add("myApplicationRating", request -> applicationRating(store, request.currentUser()));

        server.add("updateApplicationRating", request -> {
            JsonObject rating = applicationRating(store, request.currentUser());
            rating.add("last_state", request.variables.get("last_state"));
            rating.add("count", request.variables.get("count"));
            rating.addProperty("updated_at", now());
            if (request.variables.get("changed").getAsBoolean()) {
                rating.addProperty("demonstrated_at", now());
            }
            return Auth.with("application_rating", rating);
        });

        server.add("hideActivity", request -> {
            JsonObject user = request.currentUser();
            if (request.variables.has("undo")) {
                store.hidden.removeIf(hidden -> hidden.startsWith(user.get("id").getAsInt() + ":"));
            } else {
                store.hidden.add(key(user, request.variables.get("activity_id").getAsInt()));
            }
            return Auth.status();
        });

        server.add("hidden_posts_count", request -> {
            String prefix = request.currentUser().get("id").getAsInt() + ":";
            int count = 0;
            for (String hidden : store.hidden) {
                if (hidden.startsWith(prefix)) {
                    count++;
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("count", count);
            return answer;
        });

        // a note with its pictures (data URIs the server keeps and serves under media/)
        server.add("createNote", request -> {
            JsonObject user = request.currentUser();
            JsonArray media = new JsonArray();
            if (request.variables.has("picture_files")) {
                for (JsonElement picture : request.variables.getAsJsonArray("picture_files")) {
                    JsonObject medium = new JsonObject();
                    medium.addProperty("id", store.nextId());
                    medium.addProperty("picture_url", server.url() + "media/" + store.keepPicture(picture.getAsString()));
                    medium.add("thumb_url", medium.get("picture_url"));
                    medium.add("author", publicUser(user));
                    medium.addProperty("created_at", now() + "UTC");
                    media.add(Auth.with("node", medium));
                }
            }
            String text = request.string("text");
            if ((text == null || text.trim().isEmpty()) && media.size() == 0) {
                throw new ApiServer.Failure("Text can't be blank");
            }
            JsonObject activity = addItem(store, user, "Note", text, media, null);
            return Auth.with("activity", seenBy(store, user, activity));
        });

        server.add("updateNote", request -> {
            JsonObject user = request.currentUser();
            JsonObject note = own(store, user, "Note", request);
            note.add("text", request.variables.get("text"));
            return Auth.with("note", note);
        });

        server.add("destroyNote", request -> destroy(store, request, "Note"));

        server.add("createBlogPost", request -> {
            JsonObject user = request.currentUser();
            JsonObject bubble = null;
            for (JsonObject other : store.bubbles) {
                if (other.has("blog_widget_id") && other.get("blog_widget_id").equals(request.variables.get("blog_widget_id"))) {
                    bubble = other;
                }
            }
            JsonObject activity = addItem(store, user, "Post", request.string("text"), new JsonArray(), bubble);
            return Auth.with("activity", seenBy(store, user, activity));
        });

        server.add("updateBlogPost", request -> {
            JsonObject post = own(store, request.currentUser(), "Post", request);
            post.add("text", request.variables.get("text"));
            return Auth.with("post", post);
        });

        server.add("destroyBlogPost", request -> destroy(store, request, "Post"));

        server.add("hideAnnouncement", request -> {
            store.hidden.add(request.currentUser().get("id").getAsInt() + ":announcement:" + request.variables.get("announcement_id").getAsInt());
            return Auth.status();
        });

        // the stand-in transcodes nothing: an uploaded video is ready at once
        server.add("videoUploadingProgress", request -> {
            JsonObject progress = new JsonObject();
            progress.addProperty("progress", 100);
            progress.addProperty("state", "finished");
            progress.add("medium", store.object("Medium", request.variables.get("medium_id").getAsInt()));
            return progress;
        });

        // the page behind a link: its title, description and first image, read from its HTML where it can be had
        server.add("linkPreviewData", request -> {
            String url = request.string("url");
            JsonObject preview = new JsonObject();
            preview.addProperty("url", url);
            try {
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url.startsWith("http") ? url : "http://" + url).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                String html = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                preview.addProperty("title", match(html, "<title[^>]*>([^<]*)</title>"));
                preview.addProperty("description", match(html, "<meta[^>]+name=\"description\"[^>]+content=\"([^\"]*)\""));
                preview.addProperty("picture_url", match(html, "<meta[^>]+property=\"og:image\"[^>]+content=\"([^\"]*)\""));
            } catch (java.io.IOException | java.util.NoSuchElementException e) {
                // a page that can't be had has only its link
            }
            return preview;
        });

        server.add("createLike", request -> like(store, request, true));
        server.add("destroyLike", request -> like(store, request, false));

        server.add("rateObject", request -> {
            JsonObject user = request.currentUser();
            JsonObject object = store.object(request.string("object_type"), request.variables.get("object_id").getAsInt());
            object.getAsJsonObject("ratings").addProperty(user.get("id").getAsString(), request.variables.get("rating").getAsInt());
            return Auth.with("object", rating(object, user));
        });

        server.add("shareActivity", request -> {
            JsonObject user = request.currentUser();
            JsonObject original = store.activity(request.variables.get("activity_id").getAsInt());
            JsonObject shared = original.deepCopy();
            shared.addProperty("id", store.nextId());
            shared.add("originalAuthor", original.get("author"));
            shared.add("author", publicUser(user));
            shared.addProperty("shared", true);
            shared.addProperty("created_at", now());
            store.activities.add(shared);
            return Auth.status();
        });

        server.add("destroySharedActivity", request -> {
            JsonObject user = request.currentUser();
            int id = request.variables.get("activity_id").getAsInt();
            store.activities.removeIf(activity -> activity.get("id").getAsInt() == id && activity.has("shared")
                    && activity.getAsJsonObject("author").get("id").equals(user.get("id")));
            return Auth.status();
        });

        server.add("createComplaint", request -> {
            JsonObject complaint = request.variables.deepCopy();
            complaint.add("user_id", request.currentUser().get("id"));
            store.complaints.add(complaint);
            return Auth.status();
        });
    }

    // A note by the user, in a bubble where one is given, as the feed shows it
    static JsonObject addNote(Store store, JsonObject user, String text, JsonObject bubble) {
        return addItem(store, user, "Note", text, new JsonArray(), bubble);
    }

    // A note or a (blog) post with its media, as the feed shows it
    static JsonObject addItem(Store store, JsonObject user, String type, String text, JsonArray media, JsonObject bubble) {
        JsonObject item = new JsonObject();
        item.addProperty("id", store.nextId());
        item.addProperty("text", text);
        item.add("author", publicUser(user));
        item.addProperty("created_at", now());
        item.addProperty("comments_count", 0);
        item.addProperty("visits_count", 0);
        item.add("media", Auth.with("edges", media));
        item.add("likes", new JsonArray());
        item.add("ratings", new JsonObject());
        JsonObject activity = new JsonObject();
        activity.addProperty("id", store.nextId());
        activity.addProperty("object_type", type);
        activity.addProperty("privacy", "public");
        activity.addProperty("user_friendly_name", "added a " + type.toLowerCase(Locale.US));
        activity.add("author", publicUser(user));
        activity.addProperty("created_at", item.get("created_at").getAsString());
        activity.add("o_" + type.toLowerCase(Locale.US), item);
        if (bubble != null) {
            activity.add("bubble", bubble);
        }
        store.activities.add(activity);
        return activity;
    }

    // The user's own note or post by the request's "id"
    private static JsonObject own(Store store, JsonObject user, String type, ApiServer.Request request) throws ApiServer.Failure {
        JsonObject object = store.object(type, request.variables.get("id").getAsInt());
        if (object == null || !object.getAsJsonObject("author").get("id").equals(user.get("id"))) {
            throw new ApiServer.Failure(type + " not found");
        }
        return object;
    }

    private static JsonObject destroy(Store store, ApiServer.Request request, String type) throws ApiServer.Failure {
        JsonObject object = own(store, request.currentUser(), type, request);
        store.activities.removeIf(activity -> activity.get("o_" + type.toLowerCase(Locale.US)) == object);
        return Auth.status();
    }

    static JsonObject applicationRating(Store store, JsonObject user) {
        String id = user.get("id").getAsString();
        if (!store.applicationRatings.has(id)) {
            JsonObject rating = new JsonObject();
            rating.addProperty("id", id);
            rating.add("user_id", user.get("id"));
            rating.addProperty("last_state", false);
            rating.addProperty("count", 0);
            rating.addProperty("created_at", now());
            rating.addProperty("updated_at", now());
            store.applicationRatings.add(id, rating);
        }
        return store.applicationRatings.getAsJsonObject(id);
    }

    private static JsonElement like(Store store, ApiServer.Request request, boolean liked) throws ApiServer.Failure {
        JsonObject user = request.currentUser();
        JsonObject object = store.object(request.string("object_type"), request.variables.get("object_id").getAsInt());
        JsonArray likes = object.getAsJsonArray("likes");
        likes.remove(user.get("id"));
        if (liked) {
            likes.add(user.get("id"));
        }
        JsonObject like = new JsonObject();
        like.addProperty("liked", liked);
        like.addProperty("likes_count", likes.size());
        return Auth.with("object", like);
    }

    // The activity as the user sees it: their like and rating of its object
    static JsonObject seenBy(Store store, JsonObject user, JsonObject activity) {
        JsonObject seen = activity.deepCopy();
        for (String field : new String[]{"o_note", "o_post", "o_medium"}) {
            if (seen.has(field)) {
                JsonObject object = seen.getAsJsonObject(field);
                JsonArray likes = object.getAsJsonArray("likes");
                object.addProperty("liked", likes.contains(user.get("id")));
                object.addProperty("likes_count", likes.size());
                object.addProperty("comments_count", store.commentsCount(field.substring(2) + ":" + object.get("id").getAsInt()));
                JsonObject rating = rating(object, user);
                for (String name : rating.keySet()) {
                    object.add(name, rating.get(name));
                }
            }
        }
        return seen;
    }

    private static JsonObject rating(JsonObject object, JsonObject user) {
        JsonObject ratings = object.getAsJsonObject("ratings");
        float sum = 0;
        for (String rater : ratings.keySet()) {
            sum += ratings.get(rater).getAsInt();
        }
        JsonObject rating = new JsonObject();
        rating.addProperty("raters_count", ratings.size());
        rating.addProperty("rating", ratings.size() == 0 ? 0 : sum / ratings.size());
        rating.addProperty("user_rating", ratings.has(user.get("id").getAsString()) ? ratings.get(user.get("id").getAsString()).getAsInt() : 0);
        return rating;
    }

    private static String match(String html, String pattern) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(pattern, java.util.regex.Pattern.CASE_INSENSITIVE).matcher(html);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private static String key(JsonObject user, int activityId) {
        return user.get("id").getAsInt() + ":" + activityId;
    }


    static JsonObject publicUser(JsonObject user) {
        JsonObject author = new JsonObject();
        for (String field : new String[]{"id", "username", "first_name", "avatar_url"}) {
            author.add(field, user.get(field));
        }
        return author;
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
