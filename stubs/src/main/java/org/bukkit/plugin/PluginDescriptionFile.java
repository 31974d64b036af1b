/*
 * Stands in for the Minecraft server's API: what a plug-in's plugin.yml declares: name, version,
 * authors, main class, its commands and its permissions (each with its default and children).
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors = new ArrayList<>();
    private final List<PluginCommand> commands = new ArrayList<>();
    private final Map<String, Map<?, ?>> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream yaml) {
        Map<?, ?> root = new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml);
        name = required(root, "name");
        version = required(root, "version");
        main = required(root, "main");
        if (root.get("author") != null) {
            authors.add(String.valueOf(root.get("author")));
        }
        if (root.get("authors") instanceof List<?> list) {
            list.forEach(author -> authors.add(String.valueOf(author)));
        }
        if (root.get("commands") instanceof Map<?, ?> map) {
            map.forEach((command, entry) -> commands.add(
                    new PluginCommand(String.valueOf(command), entry instanceof Map<?, ?> m ? m : null)));
        }
        if (root.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((node, entry) -> permissions.put(String.valueOf(node),
                    entry instanceof Map<?, ?> m ? m : Map.of()));
        }
    }

    private static String required(Map<?, ?> root, String key) {
        // A missing key throws IllegalArgumentException here; Bukkit's constructor throws the
        // checked InvalidDescriptionException.
        if (root == null || root.get(key) == null) {
            throw new IllegalArgumentException("plugin.yml lacks " + key);
        }
        return String.valueOf(root.get(key));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getAuthors() {
        return authors;
    }

    /**
     * A list of PluginCommand here; Bukkit gives each command name mapped to its plugin.yml entry.
     */
    public List<PluginCommand> getCommands() {
        return commands;
    }

    /** Each declared permission node with its plugin.yml entry ("default", "children"). */
    public Map<String, Map<?, ?>> getPermissions() {
        // Bukkit gives a list of Permission objects, not the raw entries.
        return permissions;
    }
}
