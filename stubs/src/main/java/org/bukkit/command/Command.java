// Stand-in for the Bukkit API: a command, handed to CommandExecutor.onCommand.
package org.bukkit.command;

public abstract class Command {
}
