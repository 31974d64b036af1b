/*
 * Reports plugin status. Players get a series of translated chat lines, and the console gets the
 * plugin's printed summary built with the update checker's description. Map and store counts come
 * from the map manager, the upload count from the local image names, and the update line from a
 * single snapshot of the update checker.
 */
package pl.telmelor.command.sub;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.command.SubCommand;
import pl.telmelor.update.UpdateChecker;

/**
 * {@code /maptool info} — plugin status: version, map counts, limits, language and update state.
 * The console gets the plugin summary instead.
 */
public final class InfoCommand extends SubCommand {

	public InfoCommand(ImageOnMapReborn plugin) {
		super(plugin, "info", "version");
	}

	@Override
	public boolean canUse(CommandSender sender) {
		return Perm.ADMINISTRATIVE.has(sender);
	}

	@Override
	public void execute(CommandSender sender, String label, String[] args) {
		var updates = plugin.updateChecker();
		// Any non-player sender, such as the console, gets the summary instead of the chat lines
		// and never reaches the map counts below.
		if (!(sender instanceof Player)) {
			plugin.summary(updates.describe()).print();
			return;
		}

		var maps = maps();

		messages().send(sender, "command.info.header", plugin.getDescription().getVersion());
		messages().send(sender, "command.info.author", String.join(", ", plugin.getDescription().getAuthors()));
		messages().send(sender, "command.info.images", maps.getTotalImageCount(), maps.getTotalMapCount(), maps.getStores().size());
		messages().send(sender, "command.info.uploads", plugin.localImages().names().size());

		var config = plugin.settings();
		messages().send(sender, "command.info.limits",
				limit(sender, config.mapPlayerLimit()), limit(sender, config.mapGlobalLimit()));
		messages().send(sender, "command.info.language", messages().serverLocale());
		messages().send(sender, "command.info.server", ImageOnMapReborn.serverName());

		// A single snapshot is taken, so the status and the versions it carries come from the same
		// state. A newer build reports latest(), while an available update reports newer() with
		// its version and url.
		UpdateChecker.Snapshot now = updates.snapshot();
		switch (now.status()) {
			case OFF -> messages().send(sender, "command.info.update-off");
			case UNKNOWN -> messages().send(sender, "command.info.update-unknown");
			case LATEST -> messages().send(sender, "command.info.update-latest");
			case NEWER_BUILD -> messages().send(sender, "command.info.update-newer", now.latest().version());
			case UPDATE -> messages().send(sender, "command.info.update-available",
					now.newer().version(), now.newer().url());
			// Any other status prints no update line.
			default -> {
			}
		}
	}

	/**
	 * Zero or negative limits show as the translated unlimited text. Example: 10 shows "10", and 0
	 * shows the unlimited label.
	 */
	private String limit(CommandSender sender, int value) {
		return value > 0 ? String.valueOf(value) : messages().get(sender, "gui.stats.unlimited");
	}
}
