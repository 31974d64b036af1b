/*
 * Opens the map gallery GUI for the sender's own maps or, when a name is given, for another
 * player's maps. Only players can run it. Both the entry check and the check for other owners pass
 * with either the explore or the list permission. Another owner is found through a PlayerLookup
 * callback, and its result is only acted on while the sender is still online.
 */
package pl.telmelor.command.sub;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.command.ArgParser;
import pl.telmelor.command.PlayerLookup;
import pl.telmelor.command.SubCommand;
import pl.telmelor.gui.MapListGui;

/**
 * {@code /maptool explore [player]} opens the map gallery.
 *
 * <p>Usable by anyone with {@code explore} <em>or</em> {@code list}.
 */
public final class ExploreCommand extends SubCommand {

	public ExploreCommand(ImageOnMapReborn plugin) {
		super(plugin, "explore");
	}

	@Override
	public boolean canUse(CommandSender sender) {
		return Perm.EXPLORE.has(sender) || Perm.LIST.has(sender);
	}

	/** Whether the sender may browse maps they do not own. */
	private static boolean canSeeOthers(CommandSender sender) {
		return Perm.EXPLORE_OTHER.has(sender) || Perm.LIST_OTHER.has(sender);
	}

	@Override
	public void execute(CommandSender sender, String label, String[] args) {
		Player player = requirePlayer(sender);
		if (player == null) return;

		ArgParser.Parsed parsed = ArgParser.parse(args);
		if (parsed.size() > 1) {
			usage(sender);
			return;
		}

		// Naming yourself, compared without case, is treated like giving no argument, so it needs
		// no permission for other owners.
		if (parsed.size() == 0 || parsed.get(0).value().equalsIgnoreCase(player.getName())) {
			new MapListGui(plugin, player, player.getUniqueId(), player.getName()).open();
			return;
		}

		// The permission check comes before the lookup, so a sender without it never starts one.
		if (!canSeeOthers(player)) {
			messages().send(sender, "general.no-permission");
			return;
		}

		String name = parsed.get(0).value();
		PlayerLookup.find(plugin, name, target -> {
			if (target == null) {
				messages().send(sender, "general.player-not-found", name);
				return;
			}
			// The title name comes from nameOf, with the typed name as fallback. If the sender
			// went offline before the callback ran, no GUI opens.
			if (player.isOnline()) new MapListGui(plugin, player, target.getUniqueId(), PlayerLookup.nameOf(target, name)).open();
		});
	}

	@Override
	public List<String> complete(CommandSender sender, String[] args) {
		// Player names are only suggested to senders who may view other owners' maps.
		if (args.length == 1 && canSeeOthers(sender)) return onlinePlayers(args[0]);
		return Collections.emptyList();
	}
}
