/*
 * Stand-in for the Pusher service, which can't be had here: a websocket server on 127.0.0.1 (the served
 * org.java-websocket, as pusher-java-client ships it) speaking the part of Pusher's protocol the app uses:
 * the connection, subscriptions to public channels and to private ones with the auth that the server
 * stand-in signs (ApiServer's pusher/auth), client events relayed to the channel's other subscribers,
 * ping and pong, and the events the server stand-in triggers on a channel.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PusherServer extends WebSocketServer {

    // the app's key (the setting pusher_key) and the secret the server stand-in signs with
    static final String KEY = "mybubblz";
    private static final String SECRET = "stand-in secret";

    private final AtomicInteger lastSocket = new AtomicInteger();
    private final Map<WebSocket, String> sockets = new ConcurrentHashMap<>();
    // socket id -> the user the server stand-in authorized it for
    private final Map<String, Integer> users = new ConcurrentHashMap<>();
    // channel -> its subscribers
    private final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();

    public PusherServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    // Starts a Pusher stand-in on a free port and waits until it takes connections
    public static PusherServer start(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        PusherServer server = new PusherServer(port);
        server.start();
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return server;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }

    // The auth of a socket's subscription to a private channel: the key and the signature of "socket_id:channel"
    static String sign(String socketId, String channel) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((socketId + ":" + channel).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return KEY + ":" + hex;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The server stand-in authorized the socket's subscriptions for the user
    void authorized(String socketId, int userId) {
        users.put(socketId, userId);
    }

    // Sends an event to the channel's subscribers; data is the event's JSON
    public void trigger(String channel, String event, JsonObject data) {
        trigger(channel, event, data, 0);
    }

    // Sends an event to the channel's subscribers but those of the user who caused it (0 for none)
    public void trigger(String channel, String event, JsonObject data, int exceptUserId) {
        for (WebSocket socket : channels.getOrDefault(channel, new HashSet<>())) {
            Integer user = users.get(sockets.get(socket));
            if (user == null || user != exceptUserId) {
                send(socket, event, channel, data.toString());
            }
        }
    }

    public boolean subscribed(String channel) {
        return !channels.getOrDefault(channel, new HashSet<>()).isEmpty();
    }

    public void shutdown() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void send(WebSocket socket, String event, String channel, String data) {
        JsonObject message = new JsonObject();
        message.addProperty("event", event);
        if (channel != null) {
            message.addProperty("channel", channel);
        }
        message.addProperty("data", data);
        if (socket.isOpen()) {
            socket.send(message.toString());
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        String id = lastSocket.incrementAndGet() + "." + (1000 + lastSocket.get());
        sockets.put(socket, id);
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", id);
        data.addProperty("activity_timeout", 120);
        send(socket, "pusher:connection_established", null, data.toString());
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        sockets.remove(socket);
        for (Set<WebSocket> subscribers : channels.values()) {
            subscribers.remove(socket);
        }
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        JsonObject message = new JsonParser().parse(text).getAsJsonObject();
        String event = message.get("event").getAsString();
        if (event.equals("pusher:ping")) {
            send(socket, "pusher:pong", null, "{}");
        } else if (event.equals("pusher:subscribe")) {
            JsonObject data = message.get("data").isJsonObject() ? message.getAsJsonObject("data")
                    : new JsonParser().parse(message.get("data").getAsString()).getAsJsonObject();
            String channel = data.get("channel").getAsString();
            if (channel.startsWith("private-") && (!data.has("auth")
                    || !data.get("auth").getAsString().equals(sign(sockets.get(socket), channel)))) {
                JsonObject error = new JsonObject();
                error.addProperty("message", "Invalid signature for " + channel);
                error.addProperty("code", 4009);
                send(socket, "pusher:error", null, error.toString());
                return;
            }
            channels.computeIfAbsent(channel, name -> ConcurrentHashMap.newKeySet()).add(socket);
            send(socket, "pusher_internal:subscription_succeeded", channel, "{}");
        } else if (event.equals("pusher:unsubscribe")) {
            JsonObject data = message.get("data").isJsonObject() ? message.getAsJsonObject("data")
                    : new JsonParser().parse(message.get("data").getAsString()).getAsJsonObject();
            Set<WebSocket> subscribers = channels.get(data.get("channel").getAsString());
            if (subscribers != null) {
                subscribers.remove(socket);
            }
        } else if (event.startsWith("client-") && message.has("channel")) {
            String channel = message.get("channel").getAsString();
            Set<WebSocket> subscribers = channels.getOrDefault(channel, new HashSet<>());
            if (subscribers.contains(socket)) {
                String data = message.get("data").isJsonPrimitive() ? message.get("data").getAsString() : message.get("data").toString();
                for (WebSocket other : subscribers) {
                    if (other != socket) {
                        send(other, event, channel, data);
                    }
                }
            }
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }
}
