/*
 * The server stand-in's account operations: the user's profile (update, with a changed phone verified by
 * the code sendVerificationCode texted to it), deleting the account (a code sent to the user, then
 * confirmed with it; the account can be restored on sign-in, see Auth), and the feedback the app POSTs
 * as plain JSON to api/v1/feedback.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class Account {

    static void register(ApiServer server) {
        Store store = server.store;

        server.add("updateUser", request -> {
            JsonObject user = request.currentUser();
            String username = request.string("username");
            JsonObject other = username == null ? null : store.userByLogin(username);
            if (other != null && other != user) {
                throw new ApiServer.Failure("Username has already been taken");
            }
            // a new phone needs the code texted to it
            String phone = request.string("phone");
            String current = user.has("phone") && !user.get("phone").isJsonNull() ? user.get("phone").getAsString() : "";
            if (phone != null && !phone.isEmpty() && !phone.equals(current)) {
                String code = store.phoneCodes.get(phone);
                if (code == null || !code.equals(request.string("verification_code"))) {
                    throw new ApiServer.Failure("Invalid verification code");
                }
                store.phoneCodes.remove(phone);
            }
            for (String field : new String[]{"username", "first_name", "gender", "birthday", "description", "language", "zip_code", "phone"}) {
                if (request.variables.has(field)) {
                    user.add(field, request.variables.get(field));
                }
            }
            if (request.variables.has("interests")) {
                JsonArray interests = new JsonArray();
                for (JsonElement name : request.variables.getAsJsonArray("interests")) {
                    if (!name.getAsString().isEmpty()) {
                        interests.add(Auth.with("node", Auth.with("name", name.getAsString())));
                    }
                }
                user.add("interests", Auth.with("edges", interests));
            }
            return Auth.with("user", user);
        });

        // the code that confirms the deletion goes to the user's email, or phone where there is none
        server.add("deleteUser", request -> {
            JsonObject user = request.currentUser();
            String code = store.code();
            store.deleteCodes.put(user.get("id").getAsInt(), code);
            store.send(contact(user), "Your MyBubblz code to delete your account: " + code);
            return Auth.with("user", user);
        });

        server.add("confirmDeleteUser", request -> {
            JsonObject user = request.currentUser();
            String code = store.deleteCodes.get(user.get("id").getAsInt());
            if (code == null || !code.equals(request.string("code"))) {
                throw new ApiServer.Failure("Invalid code");
            }
            store.deleteCodes.remove(user.get("id").getAsInt());
            user.addProperty("deleted_at", Feed.now());
            // signed out everywhere
            user.addProperty("access_token", store.token());
            return Auth.with("user", user);
        });

        server.addPath("/api/v1/feedback", exchange -> feedback(store, exchange));
    }

    private static String contact(JsonObject user) {
        return user.has("email") && !user.get("email").isJsonNull() ? user.get("email").getAsString() : user.get("phone").getAsString();
    }

    // {"score", "content", "use_another_social", "use_another_social_period"} from a signed-in user
    private static void feedback(Store store, HttpExchange exchange) throws IOException {
        JsonObject feedback = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        int status;
        synchronized (store) {
            JsonObject user = store.userByToken(exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("Client-ID"));
            status = user == null ? 401 : 200;
            if (user != null) {
                feedback.add("user_id", user.get("id"));
                store.feedback.add(feedback);
            }
        }
        byte[] bytes = (status == 200 ? "{\"status\":true}" : "{\"errors\":[{\"message\":\"You need to sign in or sign up before continuing.\"}]}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
