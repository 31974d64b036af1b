/*
 * Renames an image map: the sender's own, or with RENAME_OTHER another owner's. The first word,
 * or the first two when the first is an owner: qualifier, names the map and the rest is the new
 * name. The name is cleaned by MapManager.sanitizeName before the map manager renames the map,
 * which may also give the map a new id.
 */
package pl.telmelor.command.sub;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.command.ArgParser;
import pl.telmelor.command.SubCommand;
import pl.telmelor.map.MapManager;

/**
 * {@code /maptool rename [owner:]<map> <new name>} — renames a map.
 *
 * <p>A map id with spaces is quoted ({@code "my map"}); the new name needs no quotes.
 */
public final class RenameCommand extends SubCommand {

	public RenameCommand(ImageOnMapReborn plugin) {
		super(plugin, "rename");
	}

	@Override
	public boolean canUse(CommandSender sender) {
		return Perm.RENAME.has(sender);
	}

	@Override
	public void execute(CommandSender sender, String label, String[] args) {
		ArgParser.Parsed parsed = ArgParser.parse(args);
		// An owner qualifier makes the map reference two words long.
		int nameStart = parsed.size() > 0 && parsed.get(0).qualifier() ? 2 : 1;
		if (parsed.size() <= nameStart) {
			usage(sender);
			return;
		}

		// A name made only of colour codes, quotes or spaces is empty once cleaned.
		String name = MapManager.sanitizeName(parsed.joinFrom(nameStart));
		if (name.isEmpty()) {
			messages().send(sender, "command.rename.invalid-name");
			return;
		}

		var ref = mapRef(parsed, 0, nameStart);
		resolveMap(sender, ref, Perm.RENAME_OTHER, (map, owner) -> {
			maps().rename(map, name);
			messages().send(sender, "command.rename.success", map.getName(), map.getId());
		});
	}

	@Override
	public List<String> complete(CommandSender sender, String[] args) {
		// Only the map is completed; the new name is free text.
		return args.length == 1 ? completeMaps(sender, args[0], Perm.RENAME_OTHER) : Collections.emptyList();
	}
}
