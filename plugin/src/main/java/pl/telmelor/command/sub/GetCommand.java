/*
 * Hands a player the items of one map, either their own or another owner's when GET_OTHER allows
 * it. The argument is resolved through mapRef and resolveMap, and the items are given inside the
 * resolve callback.
 */
package pl.telmelor.command.sub;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.command.ArgParser;
import pl.telmelor.command.SubCommand;

/**
 * {@code /maptool get <map>} — gives the player the items of a map.
 */
public final class GetCommand extends SubCommand {

	public GetCommand(ImageOnMapReborn plugin) {
		super(plugin, "get");
	}

	@Override
	public boolean canUse(CommandSender sender) {
		return Perm.GET.has(sender);
	}

	@Override
	public void execute(CommandSender sender, String label, String[] args) {
		Player player = requirePlayer(sender);
		if (player == null) return;

		ArgParser.Parsed parsed = ArgParser.parse(args);
		if (parsed.size() == 0) {
			usage(sender);
			return;
		}

		var ref = mapRef(parsed, 0, parsed.size());
		resolveMap(sender, ref, Perm.GET_OTHER, (map, owner) -> {
			// The callback checks the player again, so an offline player is given nothing.
			if (!player.isOnline()) return;
			// give returns true when the items did not all fit, and only then is the overflow
			// message sent.
			if (plugin.mapItems().give(player, map)) messages().send(player, "general.inventory-overflow");
		});
	}

	@Override
	public List<String> complete(CommandSender sender, String[] args) {
		// Only the first word is completed, with map names.
		return args.length == 1 ? completeMaps(sender, args[0], Perm.GET_OTHER) : Collections.emptyList();
	}
}
