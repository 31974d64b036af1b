/*
 * Moves a player's pending map items from the queue into their inventory and reports one of four
 * outcomes: nothing queued, no room at all, some still left, or all delivered. The queue is keyed
 * by the player's UUID, and its size is read both before and after giveAll.
 */
package pl.telmelor.command.sub;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.command.SubCommand;

/**
 * {@code /maptool getremaining} — hands out the map items still pending for the player, as far as the
 * inventory has room.
 *
 * <p>Needs no map argument because the queue remembers the items. No tab completion either: there
 * is nothing to name.
 */
public final class GetRemainingCommand extends SubCommand {

	public GetRemainingCommand(ImageOnMapReborn plugin) {
		super(plugin, "getremaining", "getrest");
	}

	@Override
	public boolean canUse(CommandSender sender) {
		// Either the NEW or the GET permission is enough to collect pending items.
		return Perm.NEW.has(sender) || Perm.GET.has(sender);
	}

	@Override
	public void execute(CommandSender sender, String label, String[] args) {
		Player player = requirePlayer(sender);
		if (player == null) return;

		var queue = plugin.pendingItems();
		if (queue.size(player.getUniqueId()) == 0) {
			messages().send(sender, "command.getremaining.none");
			return;
		}

		// giveAll returns how many items it handed out. Zero with a non-empty queue means the
		// inventory had no room.
		int gave = queue.giveAll(player);
		if (gave == 0) {
			messages().send(sender, "command.getremaining.inventory-full");
			return;
		}

		// Reading the size again after giveAll tells whether anything is still waiting. Any
		// leftover count is sent through the plural message.
		int left = queue.size(player.getUniqueId());
		if (left > 0) messages().sendPlural(sender, "command.getremaining.remaining", left);
		else messages().send(sender, "command.getremaining.done");
	}
}
