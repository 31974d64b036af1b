/*
 * Stands in for the Minecraft server's API: a command the server knows by name.
 */
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
