/*
 * Runs the legacy importer on demand and reports its counters. The source is the importer's
 * default folder unless a single folder name is given, which is resolved in the parent directory
 * of this plugin's data folder. Only after a run that found its source does the renderer manager
 * rescan, so the imported maps are picked up.
 */
package pl.telmelor.command.sub;

import java.io.File;

import org.bukkit.command.CommandSender;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.command.SubCommand;
import pl.telmelor.storage.LegacyImporter;

/**
 * Imports an older installation's data into this one by hand.
 *
 * <p>An optional argument names the source folder inside the plugins directory; without it the
 * importer's default source is used.
 */
public final class ImportCommand extends SubCommand {

	public ImportCommand(ImageOnMapReborn plugin) {
		super(plugin, "import", "migrate");
	}

	@Override
	public boolean canUse(CommandSender sender) {
		return Perm.ADMINISTRATIVE.has(sender);
	}

	@Override
	public void execute(CommandSender sender, String label, String[] args) {
		LegacyImporter importer = plugin.legacyImporter();
		File source = importer.sourceFolder();

		// An optional override, always under plugins/ and always exactly one level — nothing that can
		// escape the plugins directory by name.
		if (args.length > 0) {
			String folder = args[0];
			// Example: OldMaps becomes OldMaps inside the data folder's parent directory, while
			// ../x or sub/dir only prints usage.
			if (folder.contains("..") || folder.contains("/") || folder.contains("\\")) {
				usage(sender);
				return;
			}
			source = new File(plugin.getDataFolder().getParentFile(), folder);
		}

		messages().send(sender, "command.import.start", source.getPath());

		// run returns its result directly, so the counters are complete before any message below
		// is sent.
		LegacyImporter.Result result = importer.run(source, false);

		// A missing source ends the command before the rescan, so nothing is rescanned when the
		// lookup fails.
		if (!result.sourceFound()) {
			messages().send(sender, "command.import.not-found", source.getPath());
			return;
		}

		// Let the renderers pick up the imported maps.
		plugin.rendererManager().rescan(true);

		messages().send(sender, "command.import.result",
				result.storesRead(), result.imagesImported(), result.mapsImported(),
				result.imagesSkipped(), result.filesCopied(), result.errors());
	}
}
