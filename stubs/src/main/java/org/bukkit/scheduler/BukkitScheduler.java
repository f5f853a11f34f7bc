// Stand-in for the Bukkit API: one main thread runs tasks in order; async tasks run off it.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Each method ignores its plugin argument, which Bukkit checks, rejecting a null or disabled
 * plugin.
 */
public final class BukkitScheduler {
    private final ExecutorService main = Executors.newSingleThreadExecutor(task -> daemon(task, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(task -> daemon(task, "Scheduler async"));

    public void runTask(JavaPlugin plugin, Runnable task) {
        main.execute(task);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        async.execute(task);
    }

    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
        return main.submit(task);
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }
}
