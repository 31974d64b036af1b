/*
 * Redraws an existing image map from a new picture, keeping its ids and layout, so the maps
 * already handed out and hung up change too. The words before the first link or file: reference
 * name the map and are resolved through mapRef and resolveMap, with UPDATE_OTHER for other
 * owners' maps; a mode word and dither words or flags may follow the picture. The console may
 * update any map it names with an owner.
 */
package pl.telmelor.command.sub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bukkit.command.CommandSender;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.command.ArgParser;
import pl.telmelor.command.SubCommand;
import pl.telmelor.image.Dithering;
import pl.telmelor.image.ScalingMode;

/**
 * {@code /maptool update [owner:]<map> <link or file:name> [mode] [--dither|--nodither]} — replaces
 * the picture of a map.
 *
 * <p>Without a mode word RenderService fits the picture inside the map's layout.
 */
public final class UpdateCommand extends SubCommand {

	public UpdateCommand(ImageOnMapReborn plugin) {
		super(plugin, "update");
	}

	@Override
	public boolean canUse(CommandSender sender) {
		return Perm.UPDATE.has(sender);
	}

	@Override
	public void execute(CommandSender sender, String label, String[] args) {
		ArgParser.Parsed parsed = ArgParser.parseWithImageSources(args);
		// Every token before the picture belongs to the map reference, so none before it means no
		// map and none at all means no picture.
		int source = 0;
		while (source < parsed.size() && !isPicture(parsed.get(source))) source++;
		if (source == 0 || source == parsed.size()) {
			usage(sender);
			return;
		}

		ScalingMode mode = null;
		Boolean dither = NewCommand.ditherFlag(parsed);
		for (int i = source + 1; i < parsed.size(); i++) {
			String word = parsed.get(i).value();
			Boolean requested = Dithering.parseCommandWord(word);
			Optional<ScalingMode> scaling = ScalingMode.parse(word);
			if (requested != null) {
				dither = requested;
			} else if (mode == null && scaling.isPresent()) {
				mode = scaling.get();
			} else {
				usage(sender);
				return;
			}
		}

		String url = parsed.get(source).value();
		ScalingMode scalingMode = mode;
		Boolean ditherRequest = dither;
		var ref = mapRef(parsed, 0, source);
		resolveMap(sender, ref, Perm.UPDATE_OTHER,
				(map, owner) -> plugin.renderService().update(sender, map, url, scalingMode, ditherRequest));
	}

	/** A link or file: reference; a quoted map id that looks like one stays part of the map. */
	private static boolean isPicture(ArgParser.Token token) {
		return !token.quoted() && ArgParser.isImageSource(token.value());
	}

	@Override
	public List<String> complete(CommandSender sender, String[] args) {
		// The map first, then the picture, then the mode word; the dither flags fit after the
		// picture anywhere.
		if (args.length == 1) return completeMaps(sender, args[0], Perm.UPDATE_OTHER);
		if (args.length == 2) {
			return Perm.LOCAL_FILES.has(sender)
					? filter(plugin.localImages().suggestions(), args[1]) : Collections.emptyList();
		}
		List<String> options = new ArrayList<>(NewCommand.DITHER_FLAGS);
		if (args.length == 3) options.addAll(0, NewCommand.MODES);
		return filter(options, args[args.length - 1]);
	}
}
