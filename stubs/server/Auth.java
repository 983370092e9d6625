/*
 * The server stand-in's sign-up, sign-in, confirmation, password-reset and sign-out operations.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

class Auth {

    static final String LINK = "https://app.example/";

    static void register(ApiServer server) {
        Store store = server.store;

        server.add("sendConfirmationEmail", request -> {
            String email = request.string("email");
            if (store.userByLogin(email) != null) {
                throw new ApiServer.Failure("Email has already been taken");
            }
            JsonObject signUp = new JsonObject();
            signUp.addProperty("email", email);
            String token = store.token();
            store.signUps.put(token, signUp);
            store.send(email, LINK + "complete_registration?confirmation_token=" + token);
            return with("email", email);
        });

        server.add("sendVerificationCode", request -> {
            String phone = request.string("phone");
            String token = request.string("confirmation_token");
            if (token == null && store.userByLogin(phone) != null) {
                throw new ApiServer.Failure("Phone has already been taken");
            }
            if (token != null) {
                store.phoneSignUps.put(phone, token);
            }
            String code = store.code();
            store.phoneCodes.put(phone, code);
            store.send(phone, "Your MyBubblz code: " + code);
            return with("phone", phone);
        });

        server.add("verifyPhoneNumber", request -> {
            String phone = request.string("phone");
            if (!request.string("code").equals(store.phoneCodes.get(phone))) {
                throw new ApiServer.Failure("Invalid verification code");
            }
            store.phoneCodes.remove(phone);
            // a phone added to an email sign-up joins it; else it starts one
            String token = store.phoneSignUps.containsKey(phone) ? store.phoneSignUps.remove(phone) : store.token();
            if (!store.signUps.containsKey(token)) {
                store.signUps.put(token, new JsonObject());
            }
            store.signUps.get(token).addProperty("phone", phone);
            return with("confirmation_token", token);
        });

        server.add("checkConfirmationToken", request ->
                new JsonPrimitive(store.signUps.containsKey(request.string("token")) ? "Ok" : "Invalid"));

        server.add("createBasicUser", request -> {
            String token = store.token();
            JsonObject signUp = new JsonObject();
            signUp.addProperty("new_member_token", request.string("new_member_token"));
            store.signUps.put(token, signUp);
            return with("confirmation_token", token);
        });

        server.add("setUserDetails", request -> {
            JsonObject detail = request.variables.getAsJsonObject("detail");
            JsonObject signUp = store.signUps.get(detail.get("confirmation_token").getAsString());
            if (signUp == null) {
                throw new ApiServer.Failure("Confirmation token is invalid");
            }
            String username = detail.get("username").getAsString();
            if (store.userByLogin(username) != null) {
                throw new ApiServer.Failure("Username has already been taken");
            }
            store.signUps.values().remove(signUp);
            JsonObject user = new JsonObject();
            user.addProperty("id", store.nextId());
            for (String field : new String[]{"username", "first_name", "gender", "birthday", "language", "zip_code"}) {
                user.add(field, detail.has(field) ? detail.get(field) : JsonNull.INSTANCE);
            }
            user.add("email", signUp.get("email"));
            user.add("phone", signUp.get("phone"));
            user.addProperty("avatar_url", detail.has("avatar") ? detail.get("avatar").getAsString() : null);
            JsonArray interests = new JsonArray();
            if (detail.has("interests")) {
                for (JsonElement name : detail.getAsJsonArray("interests")) {
                    interests.add(with("node", with("name", name.getAsString())));
                }
            }
            user.add("interests", with("edges", interests));
            user.addProperty("access_token", store.token());
            user.addProperty("client_id", store.token());
            store.users.add(user);
            return with("user", user);
        });

        server.add("completeAccount", request -> {
            JsonObject user = request.currentUser();
            store.passwords.put(user.get("id").getAsInt(), newPassword(request));
            return with("user", user);
        });

        server.add("signInUser", request -> {
            JsonObject user = store.userByLogin(request.string("login"));
            if (user == null || !request.string("password").equals(store.passwords.get(user.get("id").getAsInt()))) {
                throw new ApiServer.Failure("Invalid login or password", with("user", JsonNull.INSTANCE));
            }
            if (user.has("deleted_at") && !user.get("deleted_at").isJsonNull()) {
                throw new ApiServer.Failure("Your account was deleted. Restore it?", with("user", user));
            }
            return with("user", user);
        });

        server.add("restoreUser", request -> {
            JsonObject user = store.userByLogin(request.string("login"));
            if (user == null || !request.string("password").equals(store.passwords.get(user.get("id").getAsInt()))) {
                throw new ApiServer.Failure("Invalid login or password");
            }
            user.add("deleted_at", JsonNull.INSTANCE);
            return with("user", user);
        });

        server.add("resetPasswordRequest", request -> {
            String login = request.string("login");
            JsonObject user = store.userByLogin(login);
            if (user == null) {
                throw new ApiServer.Failure("User not found");
            }
            String code = store.code();
            String token = store.token();
            store.resetCodes.put(code, token);
            store.resetTokens.put(token, user.get("id").getAsInt());
            String to = user.get("email").isJsonNull() ? user.get("phone").getAsString() : user.get("email").getAsString();
            store.send(to, "Your MyBubblz reset code: " + code + " or " + LINK + "reset_password?reset_password_token=" + token);
            return with("login", login);
        });

        server.add("checkResetPasswordCode", request -> {
            String token = store.resetCodes.remove(request.string("code"));
            if (token == null) {
                throw new ApiServer.Failure("Invalid code");
            }
            return new JsonPrimitive(token);
        });

        server.add("resetPasswordByToken", request -> {
            Integer id = store.resetTokens.remove(request.string("reset_password_token"));
            if (id == null) {
                throw new ApiServer.Failure("Reset password token is invalid");
            }
            store.passwords.put(id, newPassword(request));
            return with("user", store.user(id));
        });

        server.add("signOutUser", request -> {
            JsonObject user = request.currentUser();
            user.addProperty("access_token", store.token());
            return with("user", user);
        });
    }

    private static String newPassword(ApiServer.Request request) throws ApiServer.Failure {
        String password = request.string("password");
        if (!password.equals(request.string("password_confirmation"))) {
            throw new ApiServer.Failure("Password confirmation doesn't match Password");
        }
        return password;
    }

    // The answer {"status": true} of an operation that did what it was asked
    static JsonObject status() {
        JsonObject status = new JsonObject();
        status.addProperty("status", true);
        return status;
    }

    static JsonObject with(String name, Object value) {
        JsonObject object = new JsonObject();
        if (value instanceof JsonElement) {
            object.add(name, (JsonElement) value);
        } else {
            object.addProperty(name, (String) value);
        }
        return object;
    }

    // An edge of a paged list: the node and its cursor
    static JsonObject edge(String cursor, JsonObject node) {
        JsonObject edge = new JsonObject();
        edge.addProperty("cursor", cursor);
        edge.add("node", node);
        return edge;
    }
}
