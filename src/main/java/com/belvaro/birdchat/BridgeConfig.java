/*
 * Builds an immutable snapshot of the bridge settings from the plugin config, clamping numbers to
 * fixed ranges, supplying defaults, and pairing the settings with the stored auth state. The API
 * base URL comes first from a JVM system property, then from an environment variable, then from
 * the built-in constant. validationError decides whether the plugin starts networking at all.
 */
package com.belvaro.birdchat;

import org.bukkit.configuration.file.FileConfiguration;

final class BridgeConfig {
    static final String OFFICIAL_API = "https://bridge.example/api/minecraft/v1";

    final boolean enabled;
    final String apiUrl;
    final AuthState auth;
    final String serverId;
    final String serverName;
    final boolean minecraftToDiscord;
    final boolean discordToMinecraft;
    final boolean sendJoinLeave;
    final boolean sendHeartbeat;
    final int pollIntervalSeconds;
    final int heartbeatIntervalSeconds;
    final int connectTimeoutMs;
    final int readTimeoutMs;
    final int maxMessageLength;
    final boolean stripMinecraftColors;
    final String minecraftToDiscordFormat;
    final String discordToMinecraftFormat;
    final String joinFormat;
    final String leaveFormat;

    private BridgeConfig(FileConfiguration cfg, AuthState auth) {
        // A null auth becomes AuthState.EMPTY, so isLinked calls never hit null.
        this.auth = auth == null ? AuthState.EMPTY : auth;
        this.enabled = cfg.getBoolean("bridge.enabled", true);
        this.apiUrl = resolveApiUrl();
        this.serverId = safeId(cfg.getString("server.id", "survival"));
        // A blank or whitespace-only name falls back to "Minecraft".
        this.serverName = fallback(trim(cfg.getString("server.name", "Minecraft")), "Minecraft");
        this.minecraftToDiscord = cfg.getBoolean("bridge.minecraft-to-discord", true);
        this.discordToMinecraft = cfg.getBoolean("bridge.discord-to-minecraft", true);
        this.sendJoinLeave = cfg.getBoolean("bridge.join-leave", false);
        this.sendHeartbeat = cfg.getBoolean("connection.heartbeat", true);
        // Out-of-range values are pulled to the nearest bound, for example a poll interval of 0
        // becomes 1 and 120 becomes 60.
        this.pollIntervalSeconds = clamp(cfg.getInt("connection.poll-interval-seconds", 2), 1, 60);
        this.heartbeatIntervalSeconds = clamp(cfg.getInt("connection.heartbeat-interval-seconds", 30), 5, 600);
        this.connectTimeoutMs = clamp(cfg.getInt("connection.connect-timeout-ms", 5000), 1000, 30000);
        this.readTimeoutMs = clamp(cfg.getInt("connection.read-timeout-ms", 7000), 1000, 60000);
        this.maxMessageLength = clamp(cfg.getInt("chat.max-message-length", 500), 32, 1900);
        this.stripMinecraftColors = cfg.getBoolean("chat.strip-colors", true);
        this.minecraftToDiscordFormat = cfg.getString("chat.minecraft-to-discord", "**%player%** » %message%");
        this.discordToMinecraftFormat = cfg.getString("chat.discord-to-minecraft", "&9[Discord] &b%discord_name% &8» &f%message%");
        this.joinFormat = cfg.getString("chat.join", "%player% entró a %server%.");
        this.leaveFormat = cfg.getString("chat.leave", "%player% salió de %server%.");
    }

    static BridgeConfig load(FileConfiguration cfg, AuthState auth) { return new BridgeConfig(cfg, auth); }

    boolean credentialsReady() { return auth.isLinked(); }

    /**
     * Checks run in a fixed order and the first failing reason is returned; null means networking
     * may start.
     */
    String validationError() {
        if (!enabled) return "El puente está desactivado en config.yml.";
        if (!auth.isLinked()) return "Este servidor todavía no está vinculado. Usa /birdchat link <código>.";
        if (!apiUrl.toLowerCase().startsWith("https://")) return "La API configurada debe usar HTTPS.";
        return null;
    }

    private static String resolveApiUrl() {
        String value = trim(System.getProperty("birdchat.api", ""));
        if (value.isEmpty()) value = trim(System.getenv("BIRDCHAT_API_URL"));
        if (value.isEmpty()) value = OFFICIAL_API;
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static String trim(String value) { return value == null ? "" : value.trim(); }
    private static String fallback(String value, String defaultValue) { return value.isEmpty() ? defaultValue : value; }

    private static String safeId(String value) {
        // For example, " My Server! " becomes "my-server-"; the result is cut to 64 characters,
        // and an empty result becomes "survival".
        final String safe = trim(value).toLowerCase().replaceAll("[^a-z0-9._-]", "-");
        return safe.isEmpty() ? "survival" : safe.substring(0, Math.min(64, safe.length()));
    }
}
