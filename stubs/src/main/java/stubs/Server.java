/*
 * Stand-in for a Bukkit/Paper server, not a Minecraft server: it loads plugins/*.jar as a server
 * does (plugin.yml, the main class in its own class loader, the data folder plugins/<name>/, the
 * declared commands, onEnable), runs console lines on the main thread and calls onDisable on stop.
 * Console lines: <command> <args…> as the console, join <name>, quit <name>, chat <name> <text…>,
 * as <name> <command> <args…>, stop. What a sender receives is printed without colour codes,
 * after the receiver's name.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    public static final Map<String, Player> PLAYERS = new ConcurrentHashMap<>();
    public static final Map<String, PluginCommand> COMMANDS = new ConcurrentHashMap<>();
    public static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("CONSOLE", message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private static final List<JavaPlugin> PLUGINS = new ArrayList<>();

    static {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private Server() {
    }

    public static void main(String[] args) throws Exception {
        File folder = new File("plugins");
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        // A Bukkit server loads every plugin and calls onLoad before enabling any, ordering them
        // by depend and softdepend; here each jar is enabled as soon as it loads, in listFiles
        // order, with no onLoad.
        for (File jar : jars == null ? new File[0] : jars) load(jar, folder);
        System.out.println("Done. Console: <command> <args…> | join <name> | quit <name> | chat <name> <text…> | as <name> <command> <args…> | stop");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equalsIgnoreCase("stop")) {
            try {
                handle(line);
            } catch (Exception exception) {
                System.out.println("Error: " + (exception.getCause() == null ? exception : exception.getCause()));
            }
        }
        stop();
        System.exit(0);
    }

    /** Loads and enables one plugin from a jar or a classes folder; its data folder lies in pluginsFolder. */
    public static JavaPlugin load(File source, File pluginsFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] { source.toURI().toURL() }, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        if (description.get("commands") instanceof Map<?, ?> commands) {
            for (Object command : commands.keySet()) COMMANDS.put(command.toString().toLowerCase(), new PluginCommand());
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name), loader);
        return sync(() -> {
            PLUGINS.add(plugin);
            plugin.onEnable();
            return plugin;
        });
    }

    /** Runs one console line on the main thread and waits for it. */
    public static void handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) return;
        sync(() -> {
            Player player = words.length > 1 ? PLAYERS.get(words[1]) : null;
            switch (words[0].toLowerCase()) {
                case "join" -> {
                    Player joined = new Player(words[1]);
                    PLAYERS.put(words[1], joined);
                    Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(joined));
                }
                case "quit" -> {
                    Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(online(player)));
                    PLAYERS.remove(words[1]);
                }
                case "chat" -> {
                    AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(online(player), String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                    Bukkit.getScheduler().runTaskAsynchronously(null, () -> {
                        Bukkit.getPluginManager().callEvent(event);
                        // Bukkit builds this line from the event's format and the display name and
                        // sends it only to the event's recipients; this stub always uses <name>
                        // and broadcasts.
                        if (!event.isCancelled()) Bukkit.broadcastMessage("<" + player.getName() + "> " + event.getMessage());
                    });
                }
                case "as" -> dispatch(online(player), Arrays.copyOfRange(words, 2, words.length));
                default -> dispatch(CONSOLE, words);
            }
            return null;
        });
    }

    /** Disables every plugin and forgets its commands, listeners and the online players. */
    public static void stop() throws Exception {
        sync(() -> {
            // Bukkit disables plugins in reverse load order; this stub disables them in load
            // order.
            for (JavaPlugin plugin : PLUGINS) plugin.onDisable();
            PLUGINS.clear();
            COMMANDS.clear();
            PLAYERS.clear();
            Bukkit.getPluginManager().clearPlugins();
            return null;
        });
    }

    public static void print(String receiver, String message) {
        System.out.println("[" + receiver + "] " + ChatColor.stripColor(message));
    }

    private static void dispatch(CommandSender sender, String[] words) {
        String label = words[0].replaceFirst("^/", "").toLowerCase();
        PluginCommand command = COMMANDS.get(label);
        if (command == null) sender.sendMessage("Unknown command. Type \"/help\" for help.");
        else command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
    }

    private static Player online(Player player) {
        if (player == null) throw new IllegalArgumentException("no such player online");
        return player;
    }

    private static <T> T sync(Callable<T> task) throws Exception {
        return Bukkit.getScheduler().callSyncMethod(null, task).get();
    }
}
