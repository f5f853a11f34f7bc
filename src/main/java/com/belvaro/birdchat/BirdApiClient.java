/*
 * Talks to the integration HTTP API, allowing HTTPS only, sending JSON and parsing replies with
 * MiniJson. link is the one anonymous call, and it returns a fresh AuthState built from the reply.
 * Every other call reads cfg.auth, requires it to be linked, and signs the request with an HMAC
 * over method, path, timestamp, nonce and body. Event, unlink and test bodies share the fields
 * built by base, and poll takes a cursor and returns the next one so later polls can continue from
 * it. Any non-2xx reply becomes an ApiException carrying the status.
 */
package com.belvaro.birdchat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class BirdApiClient {
    private static final String USER_AGENT = "BirdChat-Paper/1.1.0";
    private final BridgeConfig cfg;
    /**
     * One generator is shared by every nonce this client creates.
     */
    private final SecureRandom random = new SecureRandom();

    BirdApiClient(BridgeConfig cfg) {
        this.cfg = cfg;
    }

    LinkResult link(String code, String minecraftVersion) throws Exception {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // The code is trimmed and upper-cased, so " ab12 " is sent as "AB12"; null sends an empty
        // code.
        body.put("code", code == null ? "" : code.trim().toUpperCase());
        body.put("server_id", cfg.serverId);
        body.put("server_name", cfg.serverName);
        body.put("minecraft_version", minecraftVersion == null ? "" : minecraftVersion);
        body.put("plugin_version", "1.1.0");

        // Anonymous because no key exists before linking; request still enforces HTTPS and throws
        // on any non-2xx status.
        Response response = requestAnonymous("POST", "/link", MiniJson.stringify(body));
        Map<String, Object> root = MiniJson.asObject(MiniJson.parse(response.body));
        // The reply's channel_id fills discordChannelId, and linkedAt comes from the local clock,
        // not from the reply.
        AuthState auth = new AuthState(
                MiniJson.asString(root.get("integration_id"), ""),
                MiniJson.asString(root.get("account_email"), ""),
                MiniJson.asString(root.get("integration_key"), ""),
                MiniJson.asString(root.get("guild_id"), ""),
                MiniJson.asString(root.get("channel_id"), ""),
                System.currentTimeMillis()
        );
        // A 2xx reply that lacks an email, a key of 16+ characters, a guild or a channel is still
        // treated as a failure and reports the reply's status.
        if (!auth.isLinked()) {
            throw new ApiException(response.status, "BelvaRo no devolvió una integración válida.");
        }
        return new LinkResult(auth, MiniJson.asString(root.get("message"), "Servidor vinculado con BelvaRo."));
    }

    String unlink() throws Exception {
        Response response = post("/unlink", base("unlink", 0));
        // An empty 2xx body is accepted as success and returns the default text.
        if (response.body.trim().isEmpty()) {
            return "Integración desvinculada.";
        }
        Map<String, Object> root = MiniJson.asObject(MiniJson.parse(response.body));
        return MiniJson.asString(root.get("message"), "Integración desvinculada.");
    }

    void sendChat(String uuid, String name, String displayName, String message, int online) throws Exception {
        // Only the message is truncated to maxMessageLength; uuid and names are sent as given.
        Map<String, Object> body = base("chat", online);
        body.put("player_uuid", uuid);
        body.put("player_name", name);
        body.put("display_name", displayName);
        body.put("message", trimMessage(message));
        post("/events", body);
    }

    void sendPresence(String type, String uuid, String name, String message, int online) throws Exception {
        // The caller's type becomes the event type; unlike chat, no display name is sent.
        Map<String, Object> body = base(type, online);
        body.put("player_uuid", uuid);
        body.put("player_name", name);
        body.put("message", trimMessage(message));
        post("/events", body);
    }

    void sendHeartbeat(int online, int max, String version) throws Exception {
        Map<String, Object> body = base("heartbeat", online);
        body.put("max_players", max);
        body.put("minecraft_version", version);
        body.put("plugin_version", "1.1.0");
        post("/events", body);
    }

    String testConnection() throws Exception {
        // Returns the reply's message, or "API respondió HTTP <status>" when the reply has none.
        Response response = post("/test", base("test", 0));
        Map<String, Object> root = MiniJson.asObject(MiniJson.parse(response.body));
        return MiniJson.asString(root.get("message"), "API respondió HTTP " + response.status);
    }

    PollResult poll(String cursor) throws Exception {
        // Each value is URL-encoded and a null cursor is sent as empty; this query string becomes
        // part of the signed path.
        String query = "guild_id=" + enc(cfg.auth.guildId)
                + "&channel_id=" + enc(cfg.auth.discordChannelId)
                + "&server_id=" + enc(cfg.serverId)
                + "&cursor=" + enc(cursor == null ? "" : cursor);
        // A signed GET with an empty body, so the signature payload ends with an empty body line.
        Response response = requestAuthenticated("GET", "/messages?" + query, "");
        if (response.body.trim().isEmpty()) {
            // An empty reply keeps the caller's cursor unchanged, null included.
            return new PollResult(new ArrayList<BridgeMessage>(), cursor);
        }

        Map<String, Object> root = MiniJson.asObject(MiniJson.parse(response.body));
        ArrayList<BridgeMessage> messages = new ArrayList<BridgeMessage>();
        // Missing fields in a message item fall back to defaults, with a fixed author label when
        // the author is absent.
        for (Object value : MiniJson.asArray(root.get("messages"))) {
            Map<String, Object> item = MiniJson.asObject(value);
            messages.add(new BridgeMessage(
                    MiniJson.asString(item.get("id"), ""),
                    MiniJson.asString(item.get("author"), "Discord"),
                    MiniJson.asString(item.get("author_id"), ""),
                    MiniJson.asString(item.get("content"), "")
            ));
        }
        // If the reply has no cursor, the previous one is reused (empty if it was null), so the
        // next poll asks from the same point.
        return new PollResult(messages, MiniJson.asString(root.get("cursor"), cursor == null ? "" : cursor));
    }

    /**
     * These fields are common to every event-style body; sent_at is in epoch milliseconds, unlike
     * the signing timestamp, which is in seconds.
     */
    private LinkedHashMap<String, Object> base(String type, int online) {
        LinkedHashMap<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("type", type);
        body.put("guild_id", cfg.auth.guildId);
        body.put("channel_id", cfg.auth.discordChannelId);
        body.put("server_id", cfg.serverId);
        body.put("server_name", cfg.serverName);
        body.put("online_players", online);
        body.put("sent_at", System.currentTimeMillis());
        return body;
    }

    private String trimMessage(String message) {
        if (message == null) {
            return "";
        }
        // Cuts at maxMessageLength characters: with a limit of 5, "hello world" becomes "hello",
        // while shorter text passes through untouched.
        return message.length() <= cfg.maxMessageLength ? message : message.substring(0, cfg.maxMessageLength);
    }

    private Response post(String path, Map<String, Object> body) throws Exception {
        return requestAuthenticated("POST", path, MiniJson.stringify(body));
    }

    private Response requestAnonymous(String method, String endpoint, String json) throws Exception {
        return request(method, endpoint, json, false);
    }

    private Response requestAuthenticated(String method, String endpoint, String json) throws Exception {
        // Guard for every signed call, since without a linked state there is no key to sign with.
        if (!cfg.auth.isLinked()) {
            throw new IllegalStateException("BirdChat no está vinculado.");
        }
        return request(method, endpoint, json, true);
    }

    private Response request(String method, String endpoint, String json, boolean authenticated) throws Exception {
        String url = cfg.apiUrl + endpoint;
        URL parsed = new URL(url);
        // Checked before any connection opens, so a non-HTTPS apiUrl fails with no network
        // traffic.
        if (!"https".equalsIgnoreCase(parsed.getProtocol())) {
            throw new IllegalStateException("BirdChat solo permite conexiones HTTPS.");
        }
        HttpURLConnection conn = (HttpURLConnection) parsed.openConnection();
        conn.setConnectTimeout(cfg.connectTimeoutMs);
        conn.setReadTimeout(cfg.readTimeoutMs);
        conn.setRequestMethod(method);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", USER_AGENT);

        if (authenticated) {
            // Unix time in seconds.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            String nonce = nonce();
            // The signed path is the URL path plus its query, without scheme or host; for poll it
            // includes the encoded query exactly as sent.
            String path = parsed.getPath() + (parsed.getQuery() == null ? "" : "?" + parsed.getQuery());
            // Payload is method, path, timestamp, nonce and body joined by newlines; changing any
            // of these or the body after this line would make the signature no longer match what
            // is sent.
            String signature = hmac(method + "\n" + path + "\n" + timestamp + "\n" + nonce + "\n" + json);
            conn.setRequestProperty("X-Bird-Email", cfg.auth.accountEmail);
            conn.setRequestProperty("X-Bird-Guild", cfg.auth.guildId);
            conn.setRequestProperty("X-Bird-Server", cfg.serverId);
            conn.setRequestProperty("X-Bird-Timestamp", timestamp);
            conn.setRequestProperty("X-Bird-Nonce", nonce);
            conn.setRequestProperty("X-Bird-Signature", signature);
            // Sent only when present, because isLinked does not require an integration ID.
            if (!cfg.auth.integrationId.isEmpty()) {
                conn.setRequestProperty("X-Bird-Integration", cfg.auth.integrationId);
            }
        }

        // An empty json string, as poll passes, means no output stream is opened and no
        // Content-Type is sent.
        if (!json.isEmpty()) {
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The fixed length is the UTF-8 byte count, not the character count, so non-ASCII text
            // is declared correctly.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }

        int status = conn.getResponseCode();
        // Error replies are read from getErrorStream, which can be null; read then returns an
        // empty string.
        InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String body = read(stream);
        conn.disconnect();

        if (status < 200 || status >= 300) {
            // The error text is the trimmed body, or "HTTP <status>" when blank, cut to 500
            // characters; any status outside 200–299 throws, including 1xx and 3xx.
            String message = body.trim().isEmpty() ? "HTTP " + status : body.trim();
            if (message.length() > 500) {
                message = message.substring(0, 500);
            }
            throw new ApiException(status, message);
        }
        return new Response(status, body);
    }

    /**
     * Lowercase hex of HMAC-SHA256 keyed with the integration key's UTF-8 bytes; the 32-byte
     * digest gives 64 hex characters.
     */
    private String hmac(String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(cfg.auth.integrationKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] raw = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(raw.length * 2);
        for (byte value : raw) {
            sb.append(String.format("%02x", value & 0xff));
        }
        return sb.toString();
    }

    /**
     * 12 random bytes rendered as 24 lowercase hex characters, made fresh for each signed request.
     */
    private String nonce() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            sb.append(String.format("%02x", value & 0xff));
        }
        return sb.toString();
    }

    /**
     * A null body is stored as empty, so callers can trim and test it without null checks.
     */
    private static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body == null ? "" : body;
        }
    }

    static final class PollResult {
        final List<BridgeMessage> messages;
        final String cursor;

        PollResult(List<BridgeMessage> messages, String cursor) {
            this.messages = messages;
            this.cursor = cursor;
        }
    }

    static final class LinkResult {
        final AuthState auth;
        final String message;

        LinkResult(AuthState auth, String message) {
            this.auth = auth;
            this.message = message;
        }
    }

    static final class ApiException extends Exception {
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Reads line by line and appends '\n' after each line, so any non-empty result ends with a
     * newline and CRLF line endings become LF.
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        try {
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
            return out.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Form-style encoding, in which a space becomes "+".
     */
    private static String enc(String raw) throws Exception {
        return URLEncoder.encode(raw == null ? "" : raw, "UTF-8");
    }
}
