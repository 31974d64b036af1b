/*
 * Collects rows of three kinds (plain text, label/value pairs and separators) and turns them into
 * a framed panel of console lines. `render` makes two passes. The first finds the longest label
 * and the widest visible row, and the second pads every row to that width inside `|` borders.
 * `print` sends the rendered lines to the server console. Widths are measured after color codes
 * are stripped, so colored text still lines up.
 */
package pl.telmelor.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/** Builds ASCII panels for console output. */
public final class ConsoleBox {
    private static final String FRAME = ChatColor.DARK_GRAY.toString();
    private static final String LABEL = ChatColor.GRAY.toString();
    private static final String VALUE = ChatColor.WHITE.toString();
    private static final int MIN_WIDTH = 46;

    private final List<Row> rows = new ArrayList<>();

    public ConsoleBox line(String text) {
        rows.add(new Row(text == null ? "" : text, null));
        return this;
    }

    public ConsoleBox row(String label, String value) {
        rows.add(new Row(value == null ? "" : value, label));
        return this;
    }

    public ConsoleBox separator() {
        // A null text marks a separator, which `render` draws as another copy of the border line.
        rows.add(new Row(null, null));
        return this;
    }

    public List<String> render() {
        int labelWidth = 0;
        // Labels are padded to the longest label so that every value starts in the same column.
        for (Row row : rows) if (row.label != null) labelWidth = Math.max(labelWidth, row.label.length());
        List<String> contents = new ArrayList<>(rows.size());
        // The width starts at 46 and grows to fit the widest row. A row with 50 visible characters
        // gives a width of 50 and a border of 52 dashes.
        int width = MIN_WIDTH;
        for (Row row : rows) {
            String content = null;
            if (row.text != null) {
                content = row.label == null ? row.text : LABEL + pad(row.label, labelWidth) + "  " + VALUE + row.text;
                width = Math.max(width, visibleLength(content));
            }
            contents.add(content);
        }
        String border = FRAME + "+" + "-".repeat(width + 2) + "+";
        List<String> lines = new ArrayList<>(rows.size() + 2);
        lines.add(border);
        for (String content : contents) {
            if (content == null) {
                lines.add(border);
                continue;
            }
            // The padding uses the visible length because color codes take up no columns on
            // screen.
            String pad = " ".repeat(width - visibleLength(content));
            lines.add(FRAME + "| " + VALUE + content + pad + " " + FRAME + "|");
        }
        lines.add(border);
        return lines;
    }

    public void print() {
        CommandSender sender = Bukkit.getConsoleSender();
        for (String line : render()) sender.sendMessage(line);
    }

    static int visibleLength(String text) {
        // `stripColor` removes color codes so they don't count toward the width. Null input is
        // counted as zero.
        String stripped = ChatColor.stripColor(text);
        return stripped == null ? 0 : stripped.length();
    }

    private static String pad(String text, int width) {
        return text.length() >= width ? text : text + " ".repeat(width - text.length());
    }

    private record Row(String text, String label) {
    }
}
