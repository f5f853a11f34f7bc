/*
 * Integration tests that boot the built plugin from target/classes inside the stub server, drive
 * it with command-like lines through Server.handle and check what it prints. Standard output for
 * the whole class goes into one shared buffer. Each test records where its own part begins (start)
 * and keeps a moving cursor, and expect waits for each text after the previous match, so a test's
 * expectations also check the order of output. The API stub is started once, and the plugin finds
 * it through the birdchat.api system property, which is set before any boot. Each test gets a
 * fresh temporary plugins folder and stops the server at the end.
 */
package com.belvaro.birdchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ApiServer;
import stubs.Server;

/** Each test boots the plugin as the server stand-in loads it, against the API stand-in. */
class BirdChatPluginTest {
    /**
     * Collects everything printed by every test and is never cleared, so each test reads only from
     * its own start offset onward.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    /**
     * The real standard output, kept so stopApi can restore it.
     */
    private static final PrintStream CONSOLE = System.out;
    private static ApiServer api;

    @TempDir
    File plugins;
    private File folder;
    private int start;
    private int cursor;

    @BeforeAll
    static void startApi() throws Exception {
        // UTF-8 keeps accents and » comparable to the Java string literals, and autoflush pushes
        // each printed line into OUT.
        System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
        api = new ApiServer(0);
        // This must be set before any boot so the plugin reads the stub's HTTPS address, with BASE
        // as the API path.
        System.setProperty("birdchat.api", "https://localhost:" + api.port() + ApiServer.BASE);
    }

    @AfterAll
    static void stopApi() {
        api.stop();
        System.setOut(CONSOLE);
    }

    @BeforeEach
    void mark() {
        folder = new File(plugins, "BirdChat");
        // Output from earlier tests stays in OUT, so both offsets start at its current length.
        start = cursor = output().length();
    }

    @AfterEach
    void stopServer() throws Exception {
        // Stopping after each test lets the next boot load the plugin fresh, and it stops the
        // plugin's IO thread along with it.
        Server.stop();
    }

    @Test
    void startWritesDefaultConfigAndReportsWhyTheBridgeIsOff() throws Exception {
        // A null config writes no file, so this test checks that the plugin creates its default
        // config.yml.
        boot(null);
        assertTrue(new File(folder, "config.yml").isFile());
        expect("Este servidor todavía no está vinculado. Usa /birdchat link <código>.");
        expect("BirdChat 1.1.0 cargado.");
        run("birdchat");
        expect("[CONSOLE] BirdChat • sin vincular");
    }

    @Test
    void legacyConfigMovesCredentialsAndKeys() throws Exception {
        // Old layout: the expectations show the dash dropped from guild-id and the id "Lobby 1"
        // shown as lobby-1 in status, while config.yml keeps "Lobby 1".
        boot("belvaro:\n  enabled: false\n  server-id: Lobby 1\n  server-name: Lobby\n  account-email: old@example.test\n"
                + "  integration-key: 0123456789abcdef\n  guild-id: '123-456'\n  discord-channel-id: '789 012'\n"
                + "network:\n  timeout: 5\nsecurity:\n  x: 1\nformats:\n  chat: x\n");
        expect("Credenciales antiguas migradas a .birdchat-auth.yml.");
        YamlConfiguration auth = YamlConfiguration.loadConfiguration(new File(folder, ".birdchat-auth.yml"));
        assertEquals("old@example.test", auth.getString("account-email", ""));
        assertEquals("123456", auth.getString("guild-id", ""));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(folder, "config.yml"));
        assertFalse(config.getBoolean("bridge.enabled", true));
        assertEquals("Lobby 1", config.getString("server.id", ""));
        assertEquals("Lobby", config.getString("server.name", ""));
        for (String section : new String[] { "belvaro", "network", "security", "formats" }) assertFalse(config.contains(section), section);
        run("birdchat status");
        expect("BirdChat • vinculado");
        expect("Servidor: Lobby (lobby-1)");
        expect("Puente: desactivado");
    }

    @Test
    void statusShowsTheLinkMaskedIdsAndLastSuccess() throws Exception {
        boot(null);
        link();
        String guild = YamlConfiguration.loadConfiguration(new File(folder, ".birdchat-auth.yml")).getString("guild-id", "");
        statusUntil("API: OK hace");
        expect("[CONSOLE] BirdChat • vinculado");
        expect("Servidor: Minecraft (survival)");
        expect("Discord: …" + guild.substring(guild.length() - 6) + " / …");
        expect("Puente: activo");
        expect("API: OK hace");
        assertFalse(since().contains(guild));
    }

    @Test
    void linkReportsTheApiReasonAndIsRefusedWhileLinked() throws Exception {
        boot(null);
        run("birdchat link");
        expect("Uso: /birdchat link <código>");
        run("birdchat link NOPE");
        expect("No se pudo vincular: Código inválido o ya usado.");
        link();
        assertTrue(new File(folder, ".birdchat-auth.yml").isFile());
        run("birdchat link " + api.code());
        expect("Este servidor ya está vinculado. Usa /birdchat unlink antes de cambiar la conexión.");
    }

    @Test
    void unlinkRevokesRemotelyAndUnlinkLocalOnlyClears() throws Exception {
        boot(null);
        link();
        File auth = new File(folder, ".birdchat-auth.yml");
        byte[] saved = Files.readAllBytes(auth.toPath());
        run("birdchat unlink");
        expect("desvinculada de BelvaRo.");
        assertFalse(auth.exists());
        // Restoring the file after a remote unlink leaves valid-looking local credentials that the
        // API now refuses with HTTP 401.
        Files.write(auth.toPath(), saved);
        run("birdchat reload");
        run("birdchat test");
        expect("Falló: HTTP 401");
        run("birdchat unlink local");
        expect("Credenciales locales eliminadas.");
        assertFalse(auth.exists());
        run("birdchat unlink");
        expect("Este servidor no está vinculado.");
    }

    @Test
    void testCommandNeedsARunningBridge() throws Exception {
        boot(null);
        run("birdchat test");
        expect("El puente no está iniciado. Revisa /birdchat status.");
        link();
        run("birdchat test");
        expect("Conexión correcta: BelvaRo reconoce a Minecraft (int-");
    }

    @Test
    void reloadReadsTheConfigAndReportsWhyTheBridgeStopped() throws Exception {
        boot(null);
        link();
        File config = new File(folder, "config.yml");
        // These plain text replacements require the default config to contain "enabled: true" and
        // "name: Minecraft" literally.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("enabled: true", "enabled: false").replace("name: Minecraft", "name: Creativo"));
        run("birdchat reload");
        expect("BirdChat recargado.");
        expect("El puente está desactivado en config.yml.");
        run("birdchat status");
        expect("Servidor: Creativo (survival)");
        expect("Puente: desactivado");
        run("birdchat test");
        expect("El puente no está iniciado.");
    }

    @Test
    void playersWithoutPermissionAreRefusedAndUnknownSubcommandsGetHelp() throws Exception {
        boot(null);
        // Steve has no permissions in the stub, so he is refused for link but still allowed to run
        // status.
        run("join Steve");
        run("as Steve birdchat link ABC");
        expect("[Steve] No tienes permiso para usar este comando.");
        run("as Steve birdchat status");
        expect("[Steve] BirdChat • sin vincular");
        run("birdchat foo");
        expect("[CONSOLE] /birdchat status | /birdchat link <código> | /birdchat test | /birdchat reload");
    }

    @Test
    void chatGoesToDiscordFormattedStrippedAndCut() throws Exception {
        boot("chat:\n  max-message-length: 40\n");
        link();
        run("join Steve");
        // The §c colour code must be stripped, and the whole line, including the "**Steve** » "
        // prefix, cut to the configured 40 characters.
        run("chat Steve \u00a7chola mundo 0123456789012345678901234567890");
        expect("[Discord] " + "**Steve** » hola mundo 0123456789012345678901234567890".substring(0, 40) + System.lineSeparator());
        assertFalse(since().contains("entró a"), "join-leave is off by default");
    }

    @Test
    void joinAndLeaveGoToDiscordWhenEnabled() throws Exception {
        boot("bridge:\n  join-leave: true\n");
        link();
        run("join Alex");
        expect("[Discord] Alex entró a Minecraft. (1 en línea)");
        run("join Steve");
        run("quit Alex");
        expect("[Discord] Alex salió de Minecraft. (1 en línea)");
    }

    @Test
    void discordMessagesAfterTheCursorAreBroadcastInOrder() throws Exception {
        boot("connection:\n  poll-interval-seconds: 1\n");
        api.say("Old", "antes del enlace");
        link();
        statusUntil("API: OK hace");
        api.say("Ana", "hola");
        api.say("Ana", "   ");
        api.say("Bob", "&cadiós");
        expect("[CONSOLE] [Discord] Ana » hola");
        expect("[CONSOLE] [Discord] Bob » adiós");
        // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one equals the
        // number of matches.
        assertEquals(2, since().split("\\[CONSOLE\\] \\[Discord\\]", -1).length - 1);
    }

    @Test
    void heartbeatArrives() throws Exception {
        boot(null);
        link();
        // These values come from the stubs: no players, a fixed maximum of 20 and the fixed
        // version string.
        expect("[Discord] heartbeat de Minecraft: 0/20 jugadores, Minecraft stand-in (MC: 1.21.1), BirdChat 1.1.0");
    }

    @Test
    void stopEndsTheIoThread() throws Exception {
        boot(null);
        link();
        assertTrue(ioThreadAlive());
        Server.stop();
        // There is no wait before this check, so the thread must already be gone when Server.stop
        // returns.
        assertFalse(ioThreadAlive());
    }

    @Test
    void aWrongKeyIsRefusedAndShownAsLastError() throws Exception {
        boot(null);
        link();
        File auth = new File(folder, ".birdchat-auth.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(auth);
        yaml.set("integration-key", "0000000000000000");
        yaml.save(auth);
        run("birdchat reload");
        statusUntil("Último error:");
        expect("Último error: Discord→MC · ApiException: Firma inválida.");
    }

    private void boot(String config) throws Exception {
        if (config != null) {
            folder.mkdirs();
            Files.writeString(new File(folder, "config.yml").toPath(), config);
        }
        // Loads from target/classes, so the plugin must be compiled before these tests run.
        Server.load(new File("target/classes"), plugins);
    }

    private void link() throws Exception {
        run("birdchat link " + api.code());
        // Waiting for the reply makes sure linking has finished before the test goes on.
        expect("vinculado con BelvaRo.");
    }

    private static void run(String line) throws Exception {
        Server.handle(line);
    }

    /** Runs status until its answer holds the text, for at most 5 seconds. */
    private void statusUntil(String text) throws Exception {
        // Polls 50 times at 100 ms intervals. It does not fail on timeout itself; the following
        // expect reports the failure.
        for (int i = 0; i < 50 && !since().contains(text); i++) {
            run("birdchat status");
            Thread.sleep(100);
        }
    }

    /** Waits, at most 10 seconds, for the text after what the last expect found. */
    private void expect(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        int at;
        // The search starts at the cursor, so a text already matched must appear again to satisfy
        // a later expect.
        while ((at = output().indexOf(text, cursor)) < 0) {
            if (System.currentTimeMillis() > deadline) fail("No \"" + text + "\" in:\n" + since());
            Thread.sleep(50);
        }
        cursor = at + text.length();
    }

    private String since() {
        // Starts from the test's start offset, not the cursor, so it covers all of this test's
        // output.
        return output().substring(start);
    }

    private static String output() {
        return OUT.toString(StandardCharsets.UTF_8);
    }

    private static boolean ioThreadAlive() {
        // Finds the thread by name alone, wherever it was started.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("BirdChat-IO"));
    }
}
