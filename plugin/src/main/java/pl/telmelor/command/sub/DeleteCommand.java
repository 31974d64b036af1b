/*
 * Deletes an image map in two passes: without the confirm flag it only sends a prompt, and with it
 * the map is removed. The prompt carries a command that reruns the same deletion with the flag, as
 * a clickable button for players and as plain text for the console. The map words go through
 * mapRef and resolveMap, which passes the resolved map and its owner to a callback. DELETE_OTHER
 * is passed so that maps of other players can also be resolved. The existence check sits inside
 * the callback, so a map already gone by confirmation time gets a not-found message.
 */
package pl.telmelor.command.sub;

import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.command.ArgParser;
import pl.telmelor.command.PlayerLookup;
import pl.telmelor.command.SubCommand;
import pl.telmelor.map.ImageMap;
import pl.telmelor.util.Text;

/**
 * {@code /maptool delete <map> --confirm} — destructive, hence confirmed. A player running it also has the
 * map removed from their inventory.
 */
public final class DeleteCommand extends SubCommand {

	public DeleteCommand(ImageOnMapReborn plugin) {
		super(plugin, "delete");
	}

	@Override
	public boolean canUse(CommandSender sender) {
		return Perm.DELETE.has(sender);
	}

	@Override
	public void execute(CommandSender sender, String label, String[] args) {
		ArgParser.Parsed parsed = ArgParser.parse(args);
		// With no map words there is nothing to resolve, so the command only prints usage.
		if (parsed.size() == 0) {
			usage(sender);
			return;
		}

		boolean confirmed = parsed.hasFlag("confirm");
		// The whole word range, from index 0 to size, makes up the map reference.
		var ref = mapRef(parsed, 0, parsed.size());
		resolveMap(sender, ref, Perm.DELETE_OTHER, (map, owner) -> {
			if (!plugin.mapManager().exists(map)) {
				messages().send(sender, "general.map-not-found");
				return;
			}
			if (!confirmed) {
				askConfirmation(sender, map, owner);
				return;
			}

			// Only a player sender has the map taken out of their inventory, and this happens
			// before the map itself is deleted.
			if (sender instanceof Player player) plugin.removeFromInventory(player, map);
			plugin.deleteImage(map);
			messages().send(sender, "command.delete.success");
		});
	}

	private void askConfirmation(CommandSender sender, ImageMap map, OfflinePlayer owner) {
		// mine is true only for a player who owns the map. Everyone else, the console included,
		// gets the owner-qualified form owner:id, with the owner's UUID string passed to nameOf as
		// the fallback. Example: the console confirming Alex's map sunset builds /maptool delete
		// Alex:<quoted id> --confirm.
		boolean mine = sender instanceof Player player && player.getUniqueId().equals(map.getOwner());
		String command = "/maptool delete "
				+ (mine ? "" : PlayerLookup.nameOf(owner, map.getOwner().toString()) + ":")
				+ Text.quote(map.getId()) + " --confirm";

		// Players get a button that runs the built command. The prompt and the button text are
		// each parsed from legacy colour codes and are joined by a space.
		if (sender instanceof Player player) {
			TextComponent text = new TextComponent(
					TextComponent.fromLegacyText(messages().get(sender, "command.delete.confirm-prompt", map.getId(), map.getName())));
			TextComponent button = new TextComponent(
					TextComponent.fromLegacyText(messages().get(sender, "command.delete.confirm-button")));
			button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
			button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
					new Content[]{new net.md_5.bungee.api.chat.hover.content.Text(
							TextComponent.fromLegacyText(messages().get(sender, "command.delete.confirm-hover")))}));
			text.addExtra(" ");
			text.addExtra(button);
			player.spigot().sendMessage(text);
		} else {
			// The console cannot click, so it gets the command as text, with substring(1) dropping
			// the leading slash.
			messages().send(sender, "command.delete.confirm-console", map.getId(), command.substring(1));
		}
	}

	@Override
	public List<String> complete(CommandSender sender, String[] args) {
		// The first word completes map names and the second offers the confirm flag. Later words
		// get nothing.
		if (args.length == 1) return completeMaps(sender, args[0], Perm.DELETE_OTHER);
		if (args.length == 2) return filter(List.of("--confirm"), args[1]);
		return Collections.emptyList();
	}
}
