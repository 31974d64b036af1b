/*
 * Stands in for the Minecraft server's API: a configuration read from and written to text; the
 * file and reader forms go through the text form of the subclass.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    /** Replaces the contents with those of the text. */
    public abstract void loadFromString(String text) throws IOException;

    public abstract String saveToString();

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        loadFromString(text.toString());
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
