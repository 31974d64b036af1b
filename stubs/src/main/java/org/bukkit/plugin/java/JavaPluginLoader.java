/*
 * Stands in for the Minecraft server's plug-in loading: makes a plug-in's main class from what its
 * plugin.yml says, gives it its description, data folder, resources and logger, and enables and
 * disables it.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    /**
     * Loads the plug-in whose plugin.yml and resources the class loader serves; its main class is
     * {@code main}, or the one plugin.yml names when that is null.
     */
    public static JavaPlugin load(ClassLoader loader, Class<? extends JavaPlugin> main, File pluginsFolder,
            Server server) throws ReflectiveOperationException, IOException {
        PluginDescriptionFile description;
        try (InputStream yaml = loader.getResourceAsStream("plugin.yml")) {
            if (yaml == null) {
                throw new IOException("No plugin.yml found");
            }
            description = new PluginDescriptionFile(yaml);
        }
        Class<?> type = main != null ? main : Class.forName(description.getMain(), true, loader);
        JavaPlugin plugin = (JavaPlugin) type.getDeclaredConstructor().newInstance();
        plugin.description = description;
        plugin.dataFolder = new File(pluginsFolder, description.getName());
        plugin.loader = loader;
        plugin.server = server;
        plugin.logger = Logger.getLogger(description.getName());
        return plugin;
    }

    /** Switches the plug-in on (then onEnable) or off (then onDisable). */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        if (plugin.enabled != enabled) {
            plugin.enabled = enabled;
            if (enabled) {
                plugin.onEnable();
            } else {
                plugin.onDisable();
            }
        }
    }
}
