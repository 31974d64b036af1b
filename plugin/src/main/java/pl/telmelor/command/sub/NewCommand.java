/*
 * Turns a picture into new image maps for the player who runs it; /tomap runs it directly. The
 * first word is the picture, a link or a file: reference. An optional mode word may follow, with
 * the grid size in maps after it, and dither words or flags may stand anywhere after the picture.
 * The parsed request goes to RenderService.create, which does the checks and the rendering.
 */
package pl.telmelor.command.sub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.command.ArgParser;
import pl.telmelor.command.SubCommand;
import pl.telmelor.image.Dithering;
import pl.telmelor.image.ScalingMode;

/**
 * {@code /maptool new <link or file:name> [resize|resize-stretched|resize-covered [<columns> <rows>]]
 * [--dither|--nodither]} — creates an image.
 *
 * <p>Without a mode word the picture keeps its own size; a mode word without numbers makes one map.
 */
public final class NewCommand extends SubCommand {

	/** The mode words offered by tab completion; ScalingMode.parse accepts a few more spellings. */
	static final List<String> MODES = List.of("resize", "resize-stretched", "resize-covered");
	static final List<String> DITHER_FLAGS = List.of("--dither", "--nodither");

	public NewCommand(ImageOnMapReborn plugin) {
		super(plugin, "new");
	}

	@Override
	public boolean canUse(CommandSender sender) {
		return Perm.NEW.has(sender);
	}

	@Override
	public void execute(CommandSender sender, String label, String[] args) {
		Player player = requirePlayer(sender);
		if (player == null) return;

		ArgParser.Parsed parsed = ArgParser.parseWithImageSources(args);
		if (parsed.size() == 0 || !ArgParser.isImageSource(parsed.get(0).value())) {
			usage(sender);
			return;
		}

		// Dither words are taken out wherever they stand; what remains must read
		// [mode [columns rows]].
		Boolean dither = ditherFlag(parsed);
		List<String> words = new ArrayList<>();
		for (int i = 1; i < parsed.size(); i++) {
			String word = parsed.get(i).value();
			Boolean requested = Dithering.parseCommandWord(word);
			if (requested != null) dither = requested;
			else words.add(word);
		}

		ScalingMode mode = ScalingMode.NONE;
		int columns = 1;
		int rows = 1;
		if (!words.isEmpty()) {
			Optional<ScalingMode> scaling = ScalingMode.parse(words.get(0));
			if (scaling.isEmpty() || (words.size() != 1 && words.size() != 3)) {
				usage(sender);
				return;
			}
			mode = scaling.get();
			if (words.size() == 3) {
				columns = mapCount(words.get(1));
				rows = mapCount(words.get(2));
				if (columns < 1 || rows < 1) {
					usage(sender);
					return;
				}
			}
		}

		plugin.renderService().create(player, parsed.get(0).value(), mode, columns, rows, dither);
	}

	/**
	 * A grid side of one to four digits, or -1. The cap keeps RenderService's pixel arithmetic
	 * from overflowing; grids anywhere near it already fail its poster-too-big check.
	 */
	private static int mapCount(String word) {
		boolean digits = !word.isEmpty() && word.length() <= 4 && word.chars().allMatch(c -> c >= '0' && c <= '9');
		return digits ? Integer.parseInt(word) : -1;
	}

	/** The request of the --dither and --nodither flags (any spelling Dithering knows), or null. */
	static Boolean ditherFlag(ArgParser.Parsed parsed) {
		Boolean requested = null;
		for (String flag : parsed.flags()) {
			Boolean word = Dithering.parseCommandWord(flag);
			if (word != null) requested = word;
		}
		return requested;
	}

	@Override
	public List<String> complete(CommandSender sender, String[] args) {
		// The upload folder is only offered to those who may use it; links cannot be completed.
		if (args.length == 1) {
			return Perm.LOCAL_FILES.has(sender)
					? filter(plugin.localImages().suggestions(), args[0]) : Collections.emptyList();
		}
		// The mode word belongs right after the picture; the dither flags fit anywhere.
		List<String> options = new ArrayList<>(DITHER_FLAGS);
		if (args.length == 2) options.addAll(0, MODES);
		return filter(options, args[args.length - 1]);
	}
}
