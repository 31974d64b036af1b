/*
 * Reloads config.yml and the language files without restarting the server and confirms it to the
 * sender. The plugin's reloadSettings does the work, so the new settings apply from the next
 * command or render on.
 */
package pl.telmelor.command.sub;

import org.bukkit.command.CommandSender;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.command.SubCommand;

/**
 * {@code /maptool reload} — re-reads the configuration and the translations.
 */
public final class ReloadCommand extends SubCommand {

	public ReloadCommand(ImageOnMapReborn plugin) {
		super(plugin, "reload");
	}

	@Override
	public boolean canUse(CommandSender sender) {
		return Perm.ADMINISTRATIVE.has(sender);
	}

	@Override
	public void execute(CommandSender sender, String label, String[] args) {
		plugin.reloadSettings();
		// Sent after the reload, so it already comes in the newly configured language.
		messages().send(sender, "command.reload.success");
	}
}
