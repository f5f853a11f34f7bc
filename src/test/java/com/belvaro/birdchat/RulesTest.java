package com.belvaro.birdchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: settings, the link check and the JSON the API speaks. */
class RulesTest {
    private static final AuthState LINKED = new AuthState("int-1", "a@b.test", "0123456789abcdef", "1", "2", 0L);

    @Test
    void bridgeConfigClampsCleansAndFallsBack() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("connection.poll-interval-seconds", 0);
        yaml.set("connection.heartbeat-interval-seconds", 9999);
        yaml.set("chat.max-message-length", 10);
        yaml.set("server.id", " My Server! ");
        yaml.set("server.name", "   ");
        BridgeConfig cfg = BridgeConfig.load(yaml, null);
        assertEquals(1, cfg.pollIntervalSeconds);
        assertEquals(600, cfg.heartbeatIntervalSeconds);
        assertEquals(32, cfg.maxMessageLength);
        assertEquals("my-server-", cfg.serverId);
        assertEquals("Minecraft", cfg.serverName);
        assertFalse(cfg.credentialsReady());
        yaml.set("server.id", "  ");
        assertEquals("survival", BridgeConfig.load(yaml, null).serverId);
        yaml.set("server.id", "x".repeat(100));
        assertEquals(64, BridgeConfig.load(yaml, null).serverId.length());
    }

    @Test
    void validationErrorsComeInOrder() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("bridge.enabled", false);
        assertEquals("El puente está desactivado en config.yml.", BridgeConfig.load(yaml, LINKED).validationError());
        yaml.set("bridge.enabled", true);
        assertTrue(BridgeConfig.load(yaml, AuthState.EMPTY).validationError().contains("no está vinculado"));
        String before = System.getProperty("birdchat.api");
        try {
            System.setProperty("birdchat.api", "http://localhost:1/api/");
            assertEquals("La API configurada debe usar HTTPS.", BridgeConfig.load(yaml, LINKED).validationError());
            System.setProperty("birdchat.api", "https://localhost:1/api/");
            BridgeConfig cfg = BridgeConfig.load(yaml, LINKED);
            assertNull(cfg.validationError());
            assertEquals("https://localhost:1/api", cfg.apiUrl);
        } finally {
            if (before == null) System.clearProperty("birdchat.api");
            else System.setProperty("birdchat.api", before);
        }
    }

    @Test
    void linkedNeedsEmailKeyOfSixteenAndDigitIds() {
        assertTrue(LINKED.isLinked());
        assertFalse(new AuthState("i", "a@b.test", "0123456789abcde", "1", "2", 0L).isLinked());
        assertFalse(new AuthState("i", " ", "0123456789abcdef", "1", "2", 0L).isLinked());
        assertFalse(new AuthState("i", "a@b.test", "0123456789abcdef", "abc", "2", 0L).isLinked());
        assertEquals("123456", new AuthState("i", "a", "k", "12-34 56", "", 0L).guildId);
    }

    @Test
    void miniJsonParsesEscapesNumbersAndNesting() {
        Map<String, Object> root = MiniJson.asObject(MiniJson.parse(
                " {\"s\":\"q\\\" b\\\\ s\\/ n\\n \\u00e9\\ud83d\\ude00\",\"id\":1234567890123456789,\"big\":123456789012345678901,"
                + "\"d\":-1.5e2,\"t\":true,\"f\":false,\"z\":null,\"l\":[1,[\"x\",{}]]}\n"));
        assertEquals("q\" b\\ s/ n\n \u00e9\ud83d\ude00", root.get("s"));
        assertEquals(1234567890123456789L, root.get("id"));
        assertEquals(new BigInteger("123456789012345678901"), root.get("big"));
        assertEquals(-150.0, root.get("d"));
        assertEquals(Boolean.TRUE, root.get("t"));
        assertEquals(Boolean.FALSE, root.get("f"));
        assertTrue(root.containsKey("z") && root.get("z") == null);
        assertEquals(Arrays.asList(1L, Arrays.asList("x", new LinkedHashMap<String, Object>())), root.get("l"));
        assertEquals("1234567890123456789", MiniJson.asString(root.get("id"), ""));
        assertEquals("true", MiniJson.asString(root.get("t"), ""));
        assertEquals("-", MiniJson.asString(root.get("z"), "-"));
        assertEquals("-", MiniJson.asString(root.get("l"), "-"));
        assertTrue(MiniJson.asObject(root.get("l")).isEmpty());
        assertTrue(MiniJson.asArray(root.get("s")).isEmpty());
        for (String bad : new String[] { "", "{", "[1,]", "{\"a\" 1}", "\"abc", "01", "tru", "1 2", "\"\\x\"", "\"\\u12\"", "{\"a\":1,}" }) {
            assertThrows(IllegalArgumentException.class, () -> MiniJson.parse(bad), bad);
        }
    }

    @Test
    void miniJsonStringifyParsesBack() {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("text", "\"hola\" \\ \n\t\u0001 » é");
        body.put("online", 3);
        body.put("sent_at", 1797597061739L);
        body.put("ok", true);
        body.put("none", null);
        body.put("list", List.of(1, Map.of("k", "v")));
        String json = MiniJson.stringify(body);
        assertFalse(json.contains("\n"));
        Map<String, Object> back = MiniJson.asObject(MiniJson.parse(json));
        assertEquals(body.get("text"), back.get("text"));
        assertEquals(3L, back.get("online"));
        assertEquals(1797597061739L, back.get("sent_at"));
        assertEquals(true, back.get("ok"));
        assertTrue(back.containsKey("none") && back.get("none") == null);
        assertEquals(List.of(1L, Map.of("k", "v")), back.get("list"));
    }
}
