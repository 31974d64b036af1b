/*
 * Lists a player's maps in chat: the sender's own, or with LIST_OTHER another player's, found
 * through a callback lookup. The console gets one text line per map. Players get a single line of
 * comma-separated ids, each with a hover showing name, id and size and a click that runs the get
 * command for that map. show builds both forms, and size formats each map's dimensions for them.
 */
package pl.telmelor.command.sub;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.command.ArgParser;
import pl.telmelor.command.PlayerLookup;
import pl.telmelor.command.SubCommand;
import pl.telmelor.map.ImageMap;
import pl.telmelor.map.PosterMap;
import pl.telmelor.util.Text;

/**
 * {@code /maptool list [player]} — the chat-based map list.
 *
 * <p>For players each id is a separate clickable component, so a click runs {@code /maptool get} for
 * exactly that map.
 */
public final class ListCommand extends SubCommand {

	public ListCommand(ImageOnMapReborn plugin) {
		super(plugin, "list");
	}

	@Override
	public boolean canUse(CommandSender sender) {
		return Perm.LIST.has(sender);
	}

	@Override
	public void execute(CommandSender sender, String label, String[] args) {
		ArgParser.Parsed parsed = ArgParser.parse(args);
		if (parsed.size() > 1) {
			usage(sender);
			return;
		}

		// self is null for any non-player sender. Such a sender must name a player, because it has
		// no own list to show.
		Player self = sender instanceof Player player ? player : null;

		// Naming yourself, ignoring case, counts as listing your own maps. A non-player sender
		// with no argument gets usage instead.
		if (parsed.size() == 0 || (self != null && parsed.get(0).value().equalsIgnoreCase(self.getName()))) {
			if (self == null) {
				usage(sender);
				return;
			}
			show(sender, self.getUniqueId(), self.getName(), true);
			return;
		}

		// Only players are checked for LIST_OTHER here. The console may list anyone.
		if (self != null && !Perm.LIST_OTHER.has(self)) {
			messages().send(sender, "general.no-permission");
			return;
		}

		String name = parsed.get(0).value();
		PlayerLookup.find(plugin, name, target -> {
			if (target == null) {
				messages().send(sender, "general.player-not-found", name);
				return;
			}
			// The found player's name, or the typed name as fallback, becomes the owner prefix in
			// the click commands.
			show(sender, target.getUniqueId(), PlayerLookup.nameOf(target, name), false);
		});
	}

	private void show(CommandSender sender, UUID owner, String ownerName, boolean own) {
		List<ImageMap> maps = maps().getMaps(owner);
		if (maps.isEmpty()) {
			messages().send(sender, "command.list.none");
			return;
		}

		// The header is made plural according to the map count before any entries follow.
		messages().sendPlural(sender, "command.list.header", maps.size());

		if (!(sender instanceof Player player)) {
			for (ImageMap map : maps) {
				messages().send(sender, "command.list.console-entry", map.getId(), map.getName(), size(sender, map));
			}
			return;
		}

		// All ids go into one parent component so the list arrives as a single chat message. Grey
		// commas go between ids, never before the first.
		TextComponent line = new TextComponent();
		for (int i = 0; i < maps.size(); i++) {
			ImageMap map = maps.get(i);
			if (i > 0) {
				TextComponent comma = new TextComponent(", ");
				comma.setColor(ChatColor.GRAY);
				line.addExtra(comma);
			}

			TextComponent id = new TextComponent(map.getId());
			id.setColor(ChatColor.WHITE);
			// Other players' maps are addressed as owner:id.
			String command = "/maptool get " + (own ? "" : ownerName + ":") + Text.quote(map.getId());
			// Example: in Alex's list, map sunset clicks to /maptool get Alex:<quoted id>. The
			// sender's own list leaves out the owner prefix.
			id.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
			// The hover text is translated for each sender and parsed from legacy colour codes.
			var hover = TextComponent.fromLegacyText(
					messages().get(sender, "command.list.hover", map.getName(), map.getId(), size(sender, map)));
			id.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
					new Content[]{new net.md_5.bungee.api.chat.hover.content.Text(hover)}));
			line.addExtra(id);
		}
		player.spigot().sendMessage(line);
	}

	/** A map's size as {@code columns × rows}, or its part count when no grid shape is known. */
	private String size(CommandSender sender, ImageMap map) {
		// Poster maps report columns × rows when column data exists, so 3 columns and 2 rows give
		// "3 × 2". Any map that is not a poster counts as a single 1 × 1 map.
		if (map instanceof PosterMap poster) {
			if (poster.hasColumnData()) return poster.getColumns() + " \u00d7 " + poster.getRows();
			// Without column data only the number of parts is known.
			return messages().get(sender, "command.list.parts", poster.getMapCount());
		}
		return "1 \u00d7 1";
	}

	@Override
	public List<String> complete(CommandSender sender, String[] args) {
		// Names are suggested only to senders holding LIST_OTHER, the permission a player needs to
		// list someone else.
		if (args.length == 1 && Perm.LIST_OTHER.has(sender)) return onlinePlayers(args[0]);
		return Collections.emptyList();
	}
}
