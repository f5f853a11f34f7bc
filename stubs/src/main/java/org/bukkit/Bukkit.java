// Stand-in for the Bukkit API: the static server entry points that BirdChat calls, served by stubs.Server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import stubs.Server;

public final class Bukkit {
    private static final BukkitScheduler SCHEDULER = new BukkitScheduler();
    private static final PluginManager PLUGIN_MANAGER = new PluginManager();

    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return SCHEDULER;
    }

    public static PluginManager getPluginManager() {
        return PLUGIN_MANAGER;
    }

    public static int broadcastMessage(String message) {
        Server.CONSOLE.sendMessage(message);
        for (Player player : Server.PLAYERS.values()) {
            player.sendMessage(message);
        }
        return Server.PLAYERS.size() + 1;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return Server.PLAYERS.values();
    }

    /**
     * This stub always returns 20, unlike Bukkit, which returns the server's configured player
     * limit.
     */
    public static int getMaxPlayers() {
        return 20;
    }

    public static String getVersion() {
        return "stand-in (MC: 1.21.1)";
    }
}
