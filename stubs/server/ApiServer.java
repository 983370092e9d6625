/*
 * Stand-in for the MyBubblz server, which can't be had here: a small HTTP server on 127.0.0.1 that takes
 * the app's POSTs to /graphql ({"operationName": ..., "variables": {...}} as the app's request templates
 * write them), and answers {"data": {operation: ...}} (with "errors" where the operation fails) from the
 * request's own values and from what earlier requests stored in memory (Store). Mail and text messages
 * that the real server would send (confirmation links, codes) go to Store.outbox.
 * Each part of the app registers its operations from its own class (Auth, ...).
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ApiServer {

    public interface Operation {
        JsonElement run(Request request) throws Failure;
    }

    public static class Request {
        public final JsonObject variables;
        public final JsonObject user;

        Request(JsonObject variables, JsonObject user) {
            this.variables = variables;
            this.user = user;
        }

        public String string(String name) {
            JsonElement value = variables.get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        public JsonObject currentUser() throws Failure {
            if (user == null) {
                throw new Failure("You need to sign in or sign up before continuing.");
            }
            return user;
        }
    }

    // An operation that fails: its message goes to "errors", its data (JSON null where none) to "data"
    public static class Failure extends Exception {
        final JsonElement data;

        public Failure(String message) {
            this(message, JsonNull.INSTANCE);
        }

        public Failure(String message, JsonElement data) {
            super(message);
            this.data = data;
        }
    }

    public final Store store = new Store();
    private final Map<String, Operation> operations = new HashMap<>();
    // operations whose answer goes under another key of "data" than their name
    private final Map<String, String> dataKeys = new HashMap<>();
    // the Pusher stand-in that the server's events go to, where one runs
    public PusherServer pusher;
    private final HttpServer http;

    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/graphql", this::graphql);
        http.createContext("/media/", this::media);
        http.createContext("/pusher/auth", this::pusherAuth);
        http.setExecutor(Executors.newCachedThreadPool());
        Auth.register(this);
        Feed.register(this);
        Comments.register(this);
        Friends.register(this);
        Messages.register(this);
        Bubbles.register(this);
        BubbleChat.register(this);
        Albums.register(this);
        Account.register(this);
        http.start();
    }

    public void add(String name, Operation operation) {
        operations.put(name, operation);
    }

    // The operation registered under the name, for one that answers some of its requests itself
    Operation operation(String name) {
        return operations.get(name);
    }

    // A plain JSON endpoint beside /graphql (such as api/v1/feedback)
    public void addPath(String path, com.sun.net.httpserver.HttpHandler handler) {
        http.createContext(path, handler);
    }

    // An operation answered under the data key its response model reads
    public void add(String name, String dataKey, Operation operation) {
        operations.put(name, operation);
        dataKeys.put(name, dataKey);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void graphql(HttpExchange exchange) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        reader.setLenient(true);
        JsonObject body = new JsonParser().parse(reader).getAsJsonObject();
        String name = body.get("operationName").getAsString();
        JsonObject variables = body.has("variables") ? body.getAsJsonObject("variables") : new JsonObject();
        JsonObject answer = new JsonObject();
        JsonObject data = new JsonObject();
        answer.add("data", data);
        Operation operation = operations.get(name);
        String key = dataKeys.getOrDefault(name, name);
        synchronized (store) {
            JsonObject user = store.userByToken(exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("Client-ID"));
            try {
                if (operation == null) {
                    throw new Failure("Unknown operation " + name);
                }
                data.add(key, operation.run(new Request(variables, user)));
            } catch (Failure failure) {
                data.add(key, failure.data);
                JsonObject error = new JsonObject();
                error.addProperty("message", failure.getMessage());
                com.google.gson.JsonArray errors = new com.google.gson.JsonArray();
                errors.add(error);
                answer.add("errors", errors);
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Pusher's channel authorization: a signed-in user's subscription to a private channel
    // (form socket_id, channel_name), signed for the Pusher stand-in
    private void pusherAuth(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(java.net.URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? java.net.URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        JsonObject user;
        synchronized (store) {
            user = store.userByToken(exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("Client-ID"));
        }
        if (user == null) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        if (pusher != null) {
            pusher.authorized(fields.get("socket_id"), user.get("id").getAsInt());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("auth", PusherServer.sign(fields.get("socket_id"), fields.get("channel_name")));
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // A picture kept from a note or a message
    private void media(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/media/".length());
        byte[] bytes;
        synchronized (store) {
            bytes = store.pictures.get(id);
            if (bytes != null) {
                exchange.getResponseHeaders().set("Content-Type", store.pictureTypes.get(id));
            }
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The start command's server: java server.ApiServer [port], port 3000 where none is given
    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        System.out.println("MyBubblz server stand-in on " + server.url());
    }
}
