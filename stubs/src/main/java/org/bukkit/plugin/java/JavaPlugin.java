/*
 * Stands in for the Minecraft server's API: the base of a plug-in's main class. It serves the
 * plug-in's resources from its jar, its data folder (plugins/<name>), its config.yml with the jar's
 * copy as defaults, its logger and its plugin.yml commands. JavaPluginLoader sets it up and
 * switches it on and off.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    PluginDescriptionFile description;
    File dataFolder;
    ClassLoader loader;
    Server server;
    Logger logger;
    boolean enabled;
    private FileConfiguration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /** The resource from the plug-in's jar, or null when it has none. */
    public final InputStream getResource(String path) {
        try {
            URL url = loader.getResource(path);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a resource of the jar to the same path in the data folder. */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The plug-in has no resource " + path);
            }
            if (target.exists() && !replace) {
                return;
            }
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + path + " to " + target, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder again, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        YamlConfiguration fresh = new YamlConfiguration();
        File file = new File(dataFolder, "config.yml");
        if (file.isFile()) {
            try {
                fresh.load(file);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            fresh.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        config = fresh;
    }

    /** The plugin.yml command of that name or alias, or null. */
    public PluginCommand getCommand(String name) {
        return description.getCommands().stream().filter(command -> command.matches(name)).findFirst().orElse(null);
    }
}
