/*
 * Stands in for the Minecraft server's API: a configuration kept as YAML, parsed and written by
 * SnakeYAML in block style.
 */
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    @Override
    public void loadFromString(String text) throws IOException {
        Object root;
        // Bad YAML and a top level that is not a map both raise IOException in this stub, where
        // Bukkit's loadFromString raises InvalidConfigurationException.
        try {
            root = yaml().load(text);
        } catch (YAMLException e) {
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new IOException("The YAML top level is not a map");
        }
        getKeys(false).forEach(key -> set(key, null));
        if (root != null) {
            ((Map<?, ?>) root).forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    @Override
    public String saveToString() {
        Map<String, Object> map = toMap();
        return map.isEmpty() ? "" : yaml().dump(map);
    }

    /** The configuration in the reader; an empty one when it cannot be read. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException e) {
            Logger.getLogger("StandIn").warning("Cannot load configuration: " + e.getMessage());
        }
        return config;
    }
}
