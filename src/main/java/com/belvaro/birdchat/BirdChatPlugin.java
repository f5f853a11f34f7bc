/*
 * Bridges Minecraft chat, joins and quits to a remote HTTP API and broadcasts messages fetched
 * from that API back into server chat. reloadBridge rebuilds all state: it stops the single IO
 * executor, loads the stored auth state, builds a fresh config and API client, and restarts
 * scheduled polling and heartbeat only when validation passes. Event handlers copy the volatile
 * cfg, api and io fields into locals, format text on the calling thread and hand each network call
 * to the executor. Poll results return to the main thread for broadcasting. Every network outcome
 * goes through success or fail, whose timestamp and last error are shown by the status command.
 */
package com.belvaro.birdchat;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as plugin, event listener and command executor, and onEnable registers it
 * for both roles.
 */
public final class BirdChatPlugin extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * These fields are replaced under the synchronized reloadBridge but read without a lock from
     * chat, scheduler and IO threads, so readers copy them into locals once and use only those
     * copies.
     */
    private volatile BridgeConfig cfg;
    private volatile BirdApiClient api;
    private volatile ScheduledExecutorService io;
    /**
     * Opaque position passed to poll and replaced by whatever cursor the server returns; every
     * reload resets it to empty.
     */
    private volatile String cursor = "";
    /**
     * Stops poll runs from overlapping: compareAndSet lets one pass in, and the finally block
     * always releases it, even after a failure.
     */
    private final AtomicBoolean pollBusy = new AtomicBoolean(false);
    private volatile String lastError = "";
    /**
     * Epoch milliseconds of the last successful call; zero means none yet and shows as an
     * unconfirmed connection.
     */
    private volatile long lastApiSuccessAt = 0L;
    /**
     * Must exist before migrateLegacyConfig and reloadBridge run, because both read from it.
     */
    private AuthStore authStore;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        authStore = new AuthStore(getDataFolder());
        // Migration runs before the first reload so that migrated credentials and rewritten keys
        // are already present when the config snapshot is built.
        migrateLegacyConfig();
        reloadBridge(false);
        Bukkit.getPluginManager().registerEvents(this, this);
        // getCommand returns null when the command is not declared for the plugin, so the guard
        // avoids a NullPointerException.
        if (getCommand("birdchat") != null) getCommand("birdchat").setExecutor(this);
        getLogger().info("BirdChat 1.1.0 cargado.");
    }

    @Override
    public void onDisable() {
        stopNetwork();
    }

    private synchronized void reloadBridge(boolean reloadFromDisk) {
        // Networking stops first, so no scheduled task can run with the old client while the
        // fields are being swapped.
        stopNetwork();
        if (reloadFromDisk) reloadConfig();

        final AuthState state = authStore.load();
        cfg = BridgeConfig.load(getConfig(), state);
        api = new BirdApiClient(cfg);
        cursor = "";
        lastError = "";

        final String validationError = cfg.validationError();
        // On a validation error, reloadBridge returns before startNetwork, so io stays null and
        // every handler and the test command treat the bridge as stopped.
        if (validationError != null) {
            getLogger().info("BirdChat: " + validationError);
            return;
        }
        startNetwork();
    }

    private synchronized void startNetwork() {
        // One daemon thread runs all sends, polls and heartbeats in submission order, and a
        // leftover thread cannot keep the JVM alive.
        io = Executors.newSingleThreadScheduledExecutor(task -> {
            final Thread thread = new Thread(task, "BirdChat-IO");
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay, the next poll starts pollIntervalSeconds after the previous one
        // finishes, so slow responses never stack up; the first poll runs after 1 second and the
        // first heartbeat after 2.
        if (cfg.discordToMinecraft)
            io.scheduleWithFixedDelay(this::pollDiscordSafely, 1L, cfg.pollIntervalSeconds, TimeUnit.SECONDS);
        if (cfg.sendHeartbeat)
            io.scheduleWithFixedDelay(this::heartbeatSafely, 2L, cfg.heartbeatIntervalSeconds, TimeUnit.SECONDS);
    }

    private synchronized void stopNetwork() {
        final ScheduledExecutorService local = io;
        // io is cleared before shutdown, so handlers that read it afterwards see null and submit
        // nothing to a dying executor.
        io = null;
        if (local != null) {
            // shutdownNow interrupts the running call and drops queued sends; the wait is capped
            // at one second so disable or reload is never held up longer.
            local.shutdownNow();
            try {
                local.awaitTermination(1L, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag that awaitTermination consumed.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * MONITOR priority runs after other listeners have edited the message, and ignoreCancelled
     * keeps cancelled chat from being relayed.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        final BridgeConfig current = cfg;
        final BirdApiClient currentApi = api;
        final ScheduledExecutorService executor = io;
        if (current == null || !current.enabled || !current.minecraftToDiscord || executor == null) return;

        final Player player = event.getPlayer();
        String message = event.getMessage();
        if (current.stripMinecraftColors) message = ChatColor.stripColor(message);
        // For example, the default template with player Steve and message hi yields "**Steve** »
        // hi".
        final String finalMessage = format(
            current.minecraftToDiscordFormat,
            "%player%", player.getName(),
            "%displayname%", cleanDisplay(player.getDisplayName()),
            "%server%", current.serverName,
            "%message%", message
        );
        // The player count is read on the chat thread before the handoff, so it reflects the
        // moment the message was sent.
        final int online = onlineCount();
        executor.execute(() -> {
            try {
                currentApi.sendChat(player.getUniqueId().toString(), player.getName(), cleanDisplay(player.getDisplayName()), finalMessage, online);
                success();
            } catch (Exception exception) {
                fail("chat MC→Discord", exception);
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        final BridgeConfig current = cfg;
        final ScheduledExecutorService executor = io;
        final BirdApiClient currentApi = api;
        if (current == null || !current.enabled || !current.sendJoinLeave || executor == null) return;
        final Player player = event.getPlayer();
        final String text = format(current.joinFormat,
            "%player%", player.getName(),
            "%displayname%", cleanDisplay(player.getDisplayName()),
            "%server%", current.serverName);
        executor.execute(() -> {
            try {
                // Unlike chat, the player count here is read when the task runs on the IO thread.
                currentApi.sendPresence("join", player.getUniqueId().toString(), player.getName(), text, onlineCount());
                success();
            } catch (Exception exception) { fail("join", exception); }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        final BridgeConfig current = cfg;
        final ScheduledExecutorService executor = io;
        final BirdApiClient currentApi = api;
        if (current == null || !current.enabled || !current.sendJoinLeave || executor == null) return;
        final Player player = event.getPlayer();
        final String text = format(current.leaveFormat,
            "%player%", player.getName(),
            "%displayname%", cleanDisplay(player.getDisplayName()),
            "%server%", current.serverName);
        // The count is read here, while the departing player is still online, and one is
        // subtracted for them, with a floor at zero; for example, 3 becomes 2 and 0 stays 0.
        final int online = Math.max(0, onlineCount() - 1);
        executor.execute(() -> {
            try {
                currentApi.sendPresence("leave", player.getUniqueId().toString(), player.getName(), text, online);
                success();
            } catch (Exception exception) { fail("leave", exception); }
        });
    }

    private void pollDiscordSafely() {
        if (!pollBusy.compareAndSet(false, true)) return;
        try {
            final BirdApiClient.PollResult result = api.poll(cursor);
            // A null cursor in the response keeps the previous one, so the position never resets
            // mid-run.
            cursor = result.cursor == null ? cursor : result.cursor;
            if (!result.messages.isEmpty()) {
                // The config is read once per batch, so every message in the batch uses the same
                // format and server name.
                final BridgeConfig current = cfg;
                for (final BridgeMessage discordMessage : result.messages) {
                    if (discordMessage.content.trim().isEmpty()) continue;
                    // Broadcasting must happen on the main thread, so each message is scheduled as
                    // its own task, in order.
                    Bukkit.getScheduler().runTask(this, () -> {
                        final String broadcast = format(current.discordToMinecraftFormat,
                            "%discord_name%", discordMessage.author,
                            "%discord_id%", discordMessage.authorId,
                            "%server%", current.serverName,
                            "%message%", discordMessage.content);
                        // Colour codes are translated after substitution, so & codes typed inside
                        // the Discord content are also turned into colours.
                        Bukkit.broadcastMessage(color(broadcast));
                    });
                }
            }
            // Counts as a success even when no messages arrived.
            success();
        } catch (Exception exception) {
            fail("Discord→MC", exception);
        } finally { pollBusy.set(false); }
    }

    private void heartbeatSafely() {
        try {
            api.sendHeartbeat(onlineCount(), Bukkit.getMaxPlayers(), Bukkit.getVersion());
            success();
        } catch (Exception exception) { fail("heartbeat", exception); }
    }

    /**
     * Called from async threads as well; any Throwable becomes 0 so a count failure never aborts a
     * send.
     */
    private int onlineCount() {
        try {
            final Collection<? extends Player> players = Bukkit.getOnlinePlayers();
            return players == null ? 0 : players.size();
        } catch (Throwable ignored) { return 0; }
    }

    /**
     * A success clears the last error, so status only shows errors that have not been followed by
     * a success.
     */
    private void success() { lastApiSuccessAt = System.currentTimeMillis(); lastError = ""; }

    private void fail(String context, Exception exception) {
        // For example, context heartbeat with a SocketTimeoutException saying Read timed out is
        // stored as "heartbeat · SocketTimeoutException: Read timed out"; a null message is
        // replaced by the fixed "sin detalle" text.
        final String detail = exception.getClass().getSimpleName() + ": " + (exception.getMessage() == null ? "sin detalle" : exception.getMessage());
        lastError = context + " · " + detail;
        getLogger().log(Level.WARNING, "BirdChat " + lastError);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments, or "status", shows the status; this is the only subcommand that needs no
        // admin permission.
        if (args.length == 0 || "status".equalsIgnoreCase(args[0])) { showStatus(sender); return true; }
        if ("reload".equalsIgnoreCase(args[0])) {
            // admin already sends the refusal message, so the command just returns.
            if (!admin(sender)) return true;
            reloadBridge(true);
            sender.sendMessage(color("&aBirdChat recargado."));
            // Reports the validation reason of the freshly loaded config, telling the sender why
            // the bridge may not have started.
            final String validationError = cfg == null ? "Configuración no disponible." : cfg.validationError();
            if (validationError != null) sender.sendMessage(color("&e" + validationError));
            return true;
        }
        if ("link".equalsIgnoreCase(args[0])) {
            if (!admin(sender)) return true;
            if (args.length < 2) { sender.sendMessage(color("&eUso: /birdchat link <código>")); return true; }
            // Refuses to relink while credentials exist; the sender must unlink first.
            if (cfg != null && cfg.auth.isLinked()) {
                sender.sendMessage(color("&eEste servidor ya está vinculado. Usa /birdchat unlink antes de cambiar la conexión."));
                return true;
            }
            link(sender, args[1]);
            return true;
        }
        if ("unlink".equalsIgnoreCase(args[0])) {
            if (!admin(sender)) return true;
            // A second argument of "local" selects the local-only unlink.
            unlink(sender, args.length >= 2 && "local".equalsIgnoreCase(args[1]));
            return true;
        }
        if ("test".equalsIgnoreCase(args[0])) {
            if (!admin(sender)) return true;
            test(sender);
            return true;
        }
        sender.sendMessage(color("&e/birdchat status &8| &e/birdchat link <código> &8| &e/birdchat test &8| &e/birdchat reload"));
        return true;
    }

    private void showStatus(CommandSender sender) {
        final BridgeConfig current = cfg;
        final boolean linked = current != null && current.auth.isLinked();
        sender.sendMessage(color("&6BirdChat &8• &f" + (linked ? "vinculado" : "sin vincular")));
        sender.sendMessage(color("&7Servidor: &f" + (current == null ? "?" : current.serverName) + " &8(&f" + (current == null ? "?" : current.serverId) + "&8)"));
        // Guild and channel ids are masked, so only their last six characters appear.
        if (linked) sender.sendMessage(color("&7Discord: &f" + mask(current.auth.guildId) + " &8/ &f" + mask(current.auth.discordChannelId)));
        sender.sendMessage(color("&7Puente: &f" + (current != null && current.enabled ? "activo" : "desactivado")));
        // Shows the whole seconds elapsed since the last successful call.
        sender.sendMessage(color("&7API: &f" + (lastApiSuccessAt > 0 ? "OK hace " + ((System.currentTimeMillis() - lastApiSuccessAt) / 1000L) + "s" : "sin conexión confirmada")));
        if (!lastError.isEmpty()) sender.sendMessage(color("&cÚltimo error: &f" + lastError));
        if (!linked) sender.sendMessage(color("&eGenera un código en BelvaRo y usa /birdchat link <código>."));
    }

    private void link(CommandSender sender, String code) {
        final BridgeConfig current = cfg;
        if (current == null) return;
        // Uses a separate client built from the current config, because linking usually happens
        // while unlinked, when validation fails and io is null.
        final BirdApiClient client = new BirdApiClient(current);
        sender.sendMessage(color("&eVinculando BirdChat con BelvaRo..."));
        runIo(() -> {
            try {
                final BirdApiClient.LinkResult result = client.link(code, Bukkit.getVersion());
                // Credentials are saved before the reload is scheduled, so reloadBridge's
                // authStore.load sees the new link.
                authStore.save(result.auth);
                // The reload and the replies run on the main thread.
                Bukkit.getScheduler().runTask(this, () -> {
                    reloadBridge(false);
                    sender.sendMessage(color("&a" + result.message));
                    sender.sendMessage(color("&7Servidor vinculado al canal configurado en BelvaRo."));
                });
            } catch (Exception exception) {
                fail("link", exception);
                Bukkit.getScheduler().runTask(this, () -> sender.sendMessage(color("&cNo se pudo vincular: &f" + safeMessage(exception))));
            }
        });
    }

    private void unlink(CommandSender sender, boolean localOnly) {
        final BridgeConfig current = cfg;
        if (current == null || !current.auth.isLinked()) {
            sender.sendMessage(color("&eEste servidor no está vinculado."));
            return;
        }
        // Local unlink only deletes the stored credentials, with no remote call, for when the
        // remote integration is already revoked.
        if (localOnly) {
            try {
                authStore.clear();
                reloadBridge(false);
                sender.sendMessage(color("&aCredenciales locales eliminadas."));
            } catch (IOException exception) {
                sender.sendMessage(color("&cNo se pudo limpiar la vinculación local: &f" + exception.getMessage()));
            }
            return;
        }
        sender.sendMessage(color("&eDesvinculando BirdChat..."));
        // api is captured before the task runs, because the reload inside it replaces the field.
        final BirdApiClient currentApi = api;
        runIo(() -> {
            try {
                final String message = currentApi.unlink();
                // Credentials are cleared only after the remote unlink succeeds; on failure they
                // stay and the sender is pointed to the local option.
                authStore.clear();
                Bukkit.getScheduler().runTask(this, () -> {
                    reloadBridge(false);
                    sender.sendMessage(color("&a" + message));
                });
            } catch (Exception exception) {
                fail("unlink", exception);
                Bukkit.getScheduler().runTask(this, () -> {
                    sender.sendMessage(color("&cNo se pudo desvincular desde BelvaRo: &f" + safeMessage(exception)));
                    sender.sendMessage(color("&7Si la integración ya fue revocada, usa /birdchat unlink local."));
                });
            }
        });
    }

    private void test(CommandSender sender) {
        // Needs a running bridge; when validation failed, io is null and the test is refused.
        final ScheduledExecutorService executor = io;
        if (executor == null) {
            sender.sendMessage(color("&cEl puente no está iniciado. Revisa /birdchat status."));
            return;
        }
        sender.sendMessage(color("&eProbando conexión con BelvaRo..."));
        executor.execute(() -> {
            try {
                // Reads the api field when the task runs, not when the command was issued.
                final String result = api.testConnection();
                success();
                Bukkit.getScheduler().runTask(this, () -> sender.sendMessage(color("&aConexión correcta: &f" + result)));
            } catch (Exception exception) {
                fail("test", exception);
                Bukkit.getScheduler().runTask(this, () -> sender.sendMessage(color("&cFalló: &f" + safeMessage(exception))));
            }
        });
    }

    /**
     * Without a running executor, for example while unlinked, the task falls back to a Bukkit
     * async task so link and unlink still work.
     */
    private void runIo(Runnable task) {
        final ScheduledExecutorService executor = io;
        if (executor != null) executor.execute(task);
        else Bukkit.getScheduler().runTaskAsynchronously(this, task);
    }

    private boolean admin(CommandSender sender) {
        if (sender.hasPermission("birdchat.admin")) return true;
        sender.sendMessage(color("&cNo tienes permiso para usar este comando."));
        return false;
    }

    private void migrateLegacyConfig() {
        final String email = trim(getConfig().getString("belvaro.account-email", ""));
        final String secret = trim(getConfig().getString("belvaro.integration-key", ""));
        final String guild = digits(getConfig().getString("belvaro.guild-id", ""));
        final String channel = digits(getConfig().getString("belvaro.discord-channel-id", ""));
        // Migration happens only when nothing is linked yet, email is non-empty, the key has at
        // least 16 characters, and both ids keep some digits after non-digits are removed, for
        // example "123-456" becomes "123456".
        if (!authStore.load().isLinked() && !email.isEmpty() && secret.length() >= 16 && !guild.isEmpty() && !channel.isEmpty()) {
            try {
                authStore.save(new AuthState("legacy", email, secret, guild, channel, System.currentTimeMillis()));
                getLogger().info("Credenciales antiguas migradas a .birdchat-auth.yml.");
            } catch (IOException exception) {
                getLogger().warning("No se pudieron migrar las credenciales antiguas: " + exception.getMessage());
                // A failed save returns before the old keys are removed, so they stay on disk and
                // migration is tried again on the next start.
                return;
            }
        }
        boolean changed = false;
        // Copies the old keys to their new names before the old sections are deleted below.
        if (getConfig().contains("belvaro.enabled")) {
            getConfig().set("bridge.enabled", getConfig().getBoolean("belvaro.enabled", true));
            changed = true;
        }
        if (getConfig().contains("belvaro.server-id")) {
            getConfig().set("server.id", getConfig().getString("belvaro.server-id", "survival"));
            changed = true;
        }
        if (getConfig().contains("belvaro.server-name")) {
            getConfig().set("server.name", getConfig().getString("belvaro.server-name", "Minecraft"));
            changed = true;
        }
        // Removes the whole old sections, including the copied credential keys, once their values
        // have been moved.
        for (String section : new String[] { "belvaro", "network", "security", "formats" }) {
            if (getConfig().contains(section)) {
                getConfig().set(section, null);
                changed = true;
            }
        }
        // The file is written only when something changed, so a clean config is never rewritten.
        if (changed) saveConfig();
    }

    private static String cleanDisplay(String value) {
        final String cleaned = ChatColor.stripColor(value == null ? "" : value);
        // Strips colour codes, and a null or blank result becomes "Player".
        return cleaned == null || cleaned.trim().isEmpty() ? "Player" : cleaned;
    }

    private static String color(String value) {
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }

    private static String mask(String value) {
        // For example, "123456789012" becomes "…789012"; values shorter than six characters, or
        // null, are returned unchanged.
        return value != null && value.length() >= 6 ? "…" + value.substring(value.length() - 6) : value;
    }

    private static String safeMessage(Exception exception) {
        final String message = exception.getMessage();
        return message == null || message.trim().isEmpty() ? exception.getClass().getSimpleName() : message;
    }

    private static String trim(String value) { return value == null ? "" : value.trim(); }

    /**
     * Keeps only ASCII digits, so an id pasted with spaces or dashes still becomes numeric.
     */
    private static String digits(String value) { return trim(value).replaceAll("[^0-9]", ""); }

    /**
     * Takes placeholder/value pairs and ignores a trailing unpaired key; pairs are applied in
     * order, so later pairs also act on text inserted by earlier ones, and null values become
     * empty.
     */
    private static String format(String template, String... replacements) {
        String result = template == null ? "" : template;
        for (int index = 0; index + 1 < replacements.length; index += 2)
            result = result.replace(replacements[index], replacements[index + 1] == null ? "" : replacements[index + 1]);
        return result;
    }
}
