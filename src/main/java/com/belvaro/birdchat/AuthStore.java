/*
 * Persists one AuthState as a YAML file in the plugin folder, with load, save and clear as its
 * only operations. load reads back the keys that save writes, and each missing key falls back to
 * an empty or zero value, which the AuthState constructor then normalizes.
 */
package com.belvaro.birdchat;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;

final class AuthStore {
    private final File file;

    AuthStore(File pluginFolder) {
        this.file = new File(pluginFolder, ".birdchat-auth.yml");
    }

    AuthState load() {
        // No file yet means not linked, because EMPTY fails isLinked.
        if (!file.isFile()) return AuthState.EMPTY;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        return new AuthState(
                yaml.getString("integration-id", ""),
                yaml.getString("account-email", ""),
                yaml.getString("integration-key", ""),
                yaml.getString("guild-id", ""),
                yaml.getString("discord-channel-id", ""),
                yaml.getLong("linked-at", 0L)
        );
    }

    void save(AuthState auth) throws IOException {
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
            throw new IOException("No se pudo crear la carpeta de BirdChat.");
        }
        YamlConfiguration yaml = new YamlConfiguration();
        // The format marker is written, but load never reads it.
        yaml.set("format", 1);
        yaml.set("integration-id", auth.integrationId);
        yaml.set("account-email", auth.accountEmail);
        yaml.set("integration-key", auth.integrationKey);
        yaml.set("guild-id", auth.guildId);
        yaml.set("discord-channel-id", auth.discordChannelId);
        yaml.set("linked-at", auth.linkedAt);
        yaml.save(file);
    }

    void clear() throws IOException {
        // A missing file counts as already cleared; only a failed delete throws.
        if (file.exists() && !file.delete()) {
            throw new IOException("No se pudo borrar " + file.getName());
        }
    }

    File getFile() {
        return file;
    }
}
