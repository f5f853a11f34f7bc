/*
 * Stand-in for the BelvaRo bridge API, over HTTPS on localhost with the self-signed certificate
 * localhost.p12: single-use link codes, signed-request checks, events printed as the linked Discord
 * channel would show them, and Discord messages posted from its console and polled with a cursor.
 * Console lines: code (a new link code), say <author> <text…> (a Discord message).
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ApiServer {
    public static final String BASE = "/api/minecraft/v1";
    private static final char[] PASSWORD = "birdchat".toCharArray();
    private static final long MAX_CLOCK_SKEW_SECONDS = 300L;

    private record Integration(String id, String email, String key, String serverId) {
    }

    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, Integration> integrations = new ConcurrentHashMap<>();
    private final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    private final String guildId = digits();
    private final String channelId = digits();
    private final HttpsServer server;

    public ApiServer(int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = ApiServer.class.getResourceAsStream("/localhost.p12")) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE + "/", this::serve);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("BelvaRo API stand-in on https://localhost:" + api.port() + BASE + " — link code: " + api.code());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].equals("code")) System.out.println("Link code: " + api.code());
            else if (words[0].equals("say") && words.length == 3) api.say(words[1], words[2]);
            else if (!words[0].isEmpty()) System.out.println("Console: code | say <author> <text…>");
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Issues a new single-use link code. */
    public String code() {
        String code = HexFormat.of().withUpperCase().formatHex(bytes(4));
        codes.add(code);
        return code;
    }

    /** Posts a message to the Discord channel, as the given author. */
    public void say(String author, String content) {
        messages.add(Map.of("id", String.valueOf(messages.size() + 1), "author", author,
                "author_id", String.valueOf(Math.abs((long) author.hashCode())), "content", content));
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath().substring(BASE.length());
        int status = 200;
        String answer;
        try {
            answer = switch (route) {
                case "POST /link" -> link(json(body));
                case "POST /unlink" -> unlink(verify(exchange, body));
                case "POST /test" -> test(verify(exchange, body), json(body));
                case "POST /events" -> event(verify(exchange, body), json(body));
                case "GET /messages" -> messages(verify(exchange, body), exchange.getRequestURI().getRawQuery());
                default -> throw new NoSuchElementException("No encontrado.");
            };
        } catch (SecurityException exception) {
            status = 401;
            answer = exception.getMessage();
        } catch (NoSuchElementException exception) {
            status = 404;
            answer = exception.getMessage();
        } catch (RuntimeException exception) {
            status = 400;
            answer = String.valueOf(exception.getMessage());
        }
        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private String link(JsonObject request) {
        if (!codes.remove(text(request, "code"))) throw new IllegalArgumentException("Código inválido o ya usado.");
        Integration integration = new Integration("int-" + HexFormat.of().formatHex(bytes(4)), "propietario@belvaro.test",
                HexFormat.of().formatHex(bytes(24)), text(request, "server_id"));
        integrations.put(integration.id(), integration);
        System.out.println("[BelvaRo] " + text(request, "server_name") + " vinculado como " + integration.id());
        return gson.toJson(Map.of("integration_id", integration.id(), "account_email", integration.email(),
                "integration_key", integration.key(), "guild_id", guildId, "channel_id", channelId,
                "message", "Servidor " + text(request, "server_name") + " vinculado con BelvaRo."));
    }

    private Integration verify(HttpExchange exchange, String body) {
        Headers headers = exchange.getRequestHeaders();
        Integration integration = integrations.get(String.valueOf(headers.getFirst("X-Bird-Integration")));
        if (integration == null || !integration.email().equals(headers.getFirst("X-Bird-Email"))
                || !guildId.equals(headers.getFirst("X-Bird-Guild")) || !integration.serverId().equals(headers.getFirst("X-Bird-Server"))) {
            throw new SecurityException("Integración desconocida o revocada.");
        }
        String timestamp = String.valueOf(headers.getFirst("X-Bird-Timestamp"));
        String nonce = String.valueOf(headers.getFirst("X-Bird-Nonce"));
        if (!timestamp.matches("\\d{1,12}") || Math.abs(System.currentTimeMillis() / 1000L - Long.parseLong(timestamp)) > MAX_CLOCK_SKEW_SECONDS) {
            throw new SecurityException("Marca de tiempo caducada.");
        }
        String path = exchange.getRequestURI().getRawPath() + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
        String signed = exchange.getRequestMethod() + "\n" + path + "\n" + timestamp + "\n" + nonce + "\n" + body;
        byte[] expected = hmac(integration.key(), signed).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected, String.valueOf(headers.getFirst("X-Bird-Signature")).getBytes(StandardCharsets.UTF_8))) {
            throw new SecurityException("Firma inválida.");
        }
        if (!nonces.add(nonce)) throw new SecurityException("Nonce repetido.");
        return integration;
    }

    private String unlink(Integration integration) {
        integrations.remove(integration.id());
        System.out.println("[BelvaRo] " + integration.id() + " revocada");
        return message("Integración " + integration.id() + " desvinculada de BelvaRo.");
    }

    private String test(Integration integration, JsonObject request) {
        return message("BelvaRo reconoce a " + text(request, "server_name") + " (" + integration.id() + ").");
    }

    private String event(Integration integration, JsonObject event) {
        String type = text(event, "type");
        switch (type) {
            case "chat" -> System.out.println("[Discord] " + text(event, "message"));
            case "join", "leave" -> System.out.println("[Discord] " + text(event, "message") + " (" + text(event, "online_players") + " en línea)");
            case "heartbeat" -> System.out.println("[Discord] heartbeat de " + text(event, "server_name") + ": " + text(event, "online_players")
                    + "/" + text(event, "max_players") + " jugadores, Minecraft " + text(event, "minecraft_version")
                    + ", BirdChat " + text(event, "plugin_version"));
            default -> throw new IllegalArgumentException("Tipo de evento desconocido: " + type);
        }
        return "{\"ok\":true}";
    }

    /** Answers the channel's messages after the cursor; an empty cursor starts from now. */
    private String messages(Integration integration, String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : String.valueOf(query).split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        if (!guildId.equals(params.get("guild_id")) || !channelId.equals(params.get("channel_id"))) {
            throw new SecurityException("Canal no vinculado a esta integración.");
        }
        List<Map<String, String>> all = List.copyOf(messages);
        String cursor = params.getOrDefault("cursor", "");
        int from = cursor.isEmpty() ? all.size() : Math.min(Integer.parseInt(cursor), all.size());
        return gson.toJson(Map.of("messages", all.subList(from, all.size()), "cursor", String.valueOf(all.size())));
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private String message(String text) {
        return gson.toJson(Map.of("message", text));
    }

    private static String hmac(String key, String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private String digits() {
        return String.valueOf(100000000000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000000000L);
    }
}
