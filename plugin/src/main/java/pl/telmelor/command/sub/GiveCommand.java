/*
 * Gives a map's items to one or more online players, named by the first word as a player name or
 * an entity selector. The remaining words form the map reference. An unqualified input of three or
 * more words is split into owner and map only when the sender owns no map matching the whole text.
 * resolveMap gets no extra permission. Each recipient still online when the callback runs is given
 * the items, and the sender gets one success line per recipient.
 */
package pl.telmelor.command.sub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.command.ArgParser;
import pl.telmelor.command.SubCommand;

/**
 * {@code /maptool give <player> <map>} hands a map — yours, or anyone's — to other players.
 *
 * <p>The recipient may be a name or an entity selector. The map may be owner-qualified; otherwise, with
 * three or more words that do not name one of the sender's own maps, the second word is read as the
 * map's owner.
 */
public final class GiveCommand extends SubCommand {

	public GiveCommand(ImageOnMapReborn plugin) {
		super(plugin, "give");
	}

	@Override
	public boolean canUse(CommandSender sender) {
		return Perm.GIVE.has(sender);
	}

	@Override
	public void execute(CommandSender sender, String label, String[] args) {
		ArgParser.Parsed parsed = ArgParser.parse(args);
		// Fewer than two words leaves out either the recipient or the map. A qualifier on the
		// first word is rejected because that word names recipients, not an owner.
		if (parsed.size() < 2 || parsed.get(0).qualifier()) {
			usage(sender);
			return;
		}

		// Recipients are resolved before the map, so an empty result ends the command with a
		// not-online message.
		List<Player> recipients = targets(sender, parsed.get(0).value());
		if (recipients.isEmpty()) {
			messages().send(sender, "general.player-not-online", parsed.get(0).value());
			return;
		}

		SubCommand.MapRef map;
		// A qualified second word names the owner directly, and the rest is the map. Example: give
		// Steve Alex sunset sky, where the sender owns no map matching "Alex sunset sky", reads
		// owner Alex and map "sunset sky". If the sender does own such a map, the whole text from
		// word two is the map.
		if (parsed.get(1).qualifier()) {
			map = new SubCommand.MapRef(parsed.get(1).value(), parsed.joinFrom(2));
		} else if (parsed.size() >= 3 && !ownMapExists(sender, parsed.joinFrom(1))) {
			map = new SubCommand.MapRef(parsed.get(1).value(), parsed.joinFrom(2));
		} else {
			// No owner is given here, so everything from the second word on is the map text.
			map = new SubCommand.MapRef(null, parsed.joinFrom(1));
		}

		resolveMap(sender, map, null, (resolved, owner) -> {
			for (Player recipient : recipients) {
				if (!recipient.isOnline()) continue;
				// Each recipient is checked again for being online because the callback may run
				// later. The success line is sent to the sender even when that recipient's
				// inventory overflowed.
				if (plugin.mapItems().give(recipient, resolved)) messages().send(recipient, "general.inventory-overflow");
				messages().send(sender, "command.give.success", resolved.getName(), recipient.getName());
			}
		});
	}

	/** Whether the sender owns a map matching {@code query} — decides how ambiguous input is read. */
	private boolean ownMapExists(CommandSender sender, String query) {
		// For the console this is always false, so a console input of three or more unqualified
		// words is always split into owner and map.
		return sender instanceof Player player && maps().findMap(player.getUniqueId(), query) != null;
	}

	/**
	 * Resolves a recipient spec — a plain name or an entity selector starting with {@code @} — to
	 * online players. An invalid selector or a name no one online carries yields an empty list.
	 */
	private static List<Player> targets(CommandSender sender, String spec) {
		List<Player> result = new ArrayList<>();
		// Selectors go through Bukkit.selectEntities. Non-player entities are dropped, and an
		// invalid selector's IllegalArgumentException leaves the list empty.
		if (spec.startsWith("@")) {
			try {
				for (Entity entity : Bukkit.selectEntities(sender, spec)) {
					if (entity instanceof Player player) result.add(player);
				}
			} catch (IllegalArgumentException ignored) { // invalid selector
			}
			return result;
		}

		// An exact name match is tried first, then a case-insensitive scan of online players. A
		// plain name therefore yields at most one player.
		Player player = Bukkit.getPlayerExact(spec);
		if (player == null) {
			for (Player online : Bukkit.getOnlinePlayers()) {
				if (online.getName().equalsIgnoreCase(spec)) { player = online; break; }
			}
		}
		if (player != null) result.add(player);
		return result;
	}

	@Override
	public List<String> complete(CommandSender sender, String[] args) {
		if (args.length == 1) return onlinePlayers(args[0]);
		// The second word completes map names without a permission filter, matching the null
		// permission passed to resolveMap.
		if (args.length == 2) return completeMaps(sender, args[1], null);
		return Collections.emptyList();
	}
}
