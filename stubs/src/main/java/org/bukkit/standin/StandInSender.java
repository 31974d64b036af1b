/*
 * Stands in for the Minecraft server's command senders: the console, and the base of every player.
 * It keeps what it was sent as plain lines (colour codes stripped, chat components flattened with
 * the command behind a clickable part in brackets) and works out permissions: the plug-in's
 * plugin.yml defaults (true, false, op, not op, with children), then the host's grants; an
 * undeclared node is granted to operators.
 */
package org.bukkit.standin;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

public class StandInSender implements CommandSender {

    final StandInServer server;
    private final String name;
    private final List<String> received = new CopyOnWriteArrayList<>();

    StandInSender(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The console is an operator. */
    @Override
    public boolean isOp() {
        return true;
    }

    /** The nodes the host set for this sender. */
    Map<String, Boolean> grants() {
        return Map.of();
    }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n", -1)) {
            receive(line);
        }
    }

    /** Keeps the line without colour codes and shows it on the console. */
    void receive(String line) {
        String plain = ChatColor.stripColor(line);
        received.add(plain);
        server.print(this instanceof StandInPlayer ? "[to " + name + "] " + plain : plain);
    }

    /** The components as one plain line, each clickable part followed by its command in brackets. */
    static String plain(BaseComponent... components) {
        StringBuilder text = new StringBuilder();
        for (BaseComponent component : components) {
            append(text, component, null);
        }
        return text.toString();
    }

    private static void append(StringBuilder text, BaseComponent component, ClickEvent outer) {
        if (!(component instanceof TextComponent part)) {
            text.append(component.toPlainText());
            return;
        }
        text.append(part.getText());
        ClickEvent click = component.getClickEvent();
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                append(text, extra, click);
            }
        }
        if (click != null && click != outer) {
            text.append(" [").append(click.getValue()).append(']');
        }
    }

    /** What this sender was sent so far, one plain line each. */
    public List<String> messages() {
        return List.copyOf(received);
    }

    public void clearMessages() {
        received.clear();
    }

    private Map<String, Boolean> effective() {
        Map<String, Map<?, ?>> declared = server.declaredPermissions();
        Map<String, Boolean> result = new LinkedHashMap<>();
        declared.forEach((node, entry) -> {
            String def = String.valueOf(entry.containsKey("default") ? entry.get("default") : "op")
                    .toLowerCase(Locale.ROOT).replace(" ", "");
            if (def.equals("true") || def.equals("op") && isOp() || def.equals("notop") && !isOp()) {
                set(result, node, true, declared);
            }
        });
        grants().forEach((node, value) -> set(result, node, value, declared));
        return result;
    }

    /** Sets the node and its children: a child marked true follows the value, one marked false the opposite. */
    private static void set(Map<String, Boolean> result, String node, boolean value, Map<String, Map<?, ?>> declared) {
        result.put(node, value);
        if (declared.getOrDefault(node, Map.of()).get("children") instanceof Map<?, ?> children) {
            children.forEach((child, on) -> set(result, String.valueOf(child), Boolean.TRUE.equals(on) == value, declared));
        }
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean value = effective().get(node);
        return value != null ? value : !server.declaredPermissions().containsKey(node) && isOp();
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new HashSet<>();
        effective().forEach((node, value) -> result.add(new PermissionAttachmentInfo(node, value)));
        return result;
    }
}
