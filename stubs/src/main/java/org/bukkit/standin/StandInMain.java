/*
 * The example stand-in Minecraft server: java -jar stand-in-server.jar <plug-in jar> <server folder>.
 * It enables the plug-in, runs 20 ticks a second on the main thread and carries out the lines of
 * standard input there, each once the server is idle (or after ten seconds):
 *   /command args                 the console runs it
 *   Name: /command args           player Name runs it (joining first if need be)
 *   Name: text                    Name chats
 *   op Name | perm Name node true|false
 *   Name: click <slot> [left|right|shift_left|shift_right] | Name: hold <hotbar slot>
 *   Name: drag <slot> <slot>...   drags the cursor stack (else the held one) over those slots of the open menu
 *   Name: inventory               the open menu's slots, if any, then the player's own (with lore)
 *   Name: tab <command line>      the completions for its last word (trailing spaces count)
 *   Name: locale <tag> | Name: gamemode <mode> | Name: face <direction> | Name: quit
 *   Name: grindstone <slot> [<slot>]  the grindstone's result for those inventory slots' items
 *   frame <x> <y> <z> <facing>    an empty item frame appears in that block
 *   frames                        each item frame and its item
 *   Name: use <x> <y> <z> [facing] | Name: hit <x> <y> <z> [sneaking] | explode <x> <y> <z>
 *   map <id> <file.png>           writes what the map last showed
 *   stop, or the end of input     waits until idle (ten seconds at most), disables the plug-in, ends
 * Lines starting with # are skipped.
 */
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.GameMode;
import org.bukkit.block.BlockFace;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public final class StandInMain {

    private static final String END = new String("end of input");
    private static final Pattern PLAYER = Pattern.compile("(\\w{1,16}): (.*)");
    private static final Pattern CLICK = Pattern.compile("click (\\d+)(?: (left|right|shift_left|shift_right))?");
    private static final Pattern BLOCK = Pattern.compile("(use|hit) (-?\\d+) (-?\\d+) (-?\\d+)(?: (\\w+))?");
    private static final Pattern GRINDSTONE = Pattern.compile("grindstone (\\d+)(?: (\\d+))?");

    private StandInMain() {
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length != 2) {
            System.err.println("Usage: java -jar stand-in-server.jar <plug-in jar> <server folder>");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(new File(args[1]), new File(args[0]));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    input.add(line);
                }
            } catch (IOException e) {
                System.err.println("Cannot read standard input: " + e.getMessage());
            }
            input.add(END);
        }, "Input");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        long waitUntil = System.currentTimeMillis() + 10_000;
        boolean stopping = false;
        while (!stopping || !server.isIdle() && System.currentTimeMillis() < waitUntil) {
            String line = input.peek();
            if (!stopping && line != null && (server.isIdle() || System.currentTimeMillis() > waitUntil)) {
                input.remove();
                stopping = line == END || line.trim().equals("stop");
                if (!stopping) {
                    run(server, line.stripLeading());
                }
                waitUntil = System.currentTimeMillis() + 10_000;
            }
            server.tick();
            next += 50_000_000L;
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
        }
        server.stop();
        System.exit(0);
    }

    /** Carries out a line; trailing spaces are kept for a player's {@code tab}. */
    private static void run(StandInServer server, String line) {
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        server.print("> " + line);
        try {
            String[] words = line.trim().split(" ");
            Matcher player = PLAYER.matcher(line);
            if (line.startsWith("/")) {
                server.command(server.console(), line.trim());
            } else if (words[0].equals("op") && words.length == 2) {
                server.op(words[1], true);
            } else if (words[0].equals("perm") && words.length == 4) {
                server.permission(words[1], words[2], Boolean.parseBoolean(words[3]));
            } else if (words[0].equals("frame") && words.length == 5) {
                server.world().placeFrame(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                        Integer.parseInt(words[3]), BlockFace.valueOf(words[4].toUpperCase(Locale.ROOT)));
            } else if (words[0].equals("map") && words.length == 3) {
                MapView view = server.getMap(Integer.parseInt(words[1]));
                if (view == null || !((StandInMapView) view).writePng(null, new File(words[2]))) {
                    server.print("Map " + words[1] + " has not been rendered");
                }
            } else if (words[0].equals("frames") && words.length == 1) {
                for (StandInFrame frame : server.world().frames()) {
                    print(server, frame + ", rotation " + frame.getRotation() + (frame.isVisible() ? "" : ", invisible"),
                            frame.getItem().getType().isAir() ? null : frame.getItem());
                }
            } else if (words[0].equals("explode") && words.length == 4) {
                StandInFrame frame = server.world().frameAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                        Integer.parseInt(words[3]), null);
                if (frame == null) {
                    server.print("No item frame at " + words[1] + " " + words[2] + " " + words[3]);
                } else {
                    frame.explode();
                }
            } else if (player.matches()) {
                act(server, server.join(player.group(1)), player.group(2));
            } else {
                server.print("Unknown input: " + line);
            }
        } catch (RuntimeException | IOException e) {
            server.print("Error: " + e);
        }
    }

    private static void act(StandInServer server, StandInPlayer player, String action) {
        if (action.startsWith("tab ")) {
            List<String> completions = server.complete(player, action.substring(4));
            server.print("  completions: " + (completions.isEmpty() ? "none" : String.join(" ", completions)));
            return;
        }
        action = action.trim();
        String[] words = action.split(" ");
        Matcher click = CLICK.matcher(action);
        Matcher block = BLOCK.matcher(action);
        Matcher grindstone = GRINDSTONE.matcher(action);
        if (click.matches()) {
            player.click(Integer.parseInt(click.group(1)),
                    ClickType.valueOf((click.group(2) == null ? "left" : click.group(2)).toUpperCase(Locale.ROOT)));
        } else if (action.matches("hold \\d")) {
            player.hold(action.charAt(5) - '0');
        } else if (action.matches("drag( \\d+)+")) {
            // The plug-in's menus let no click pick a stack up, so the held one goes on an empty cursor.
            InventoryView view = player.getOpenInventory();
            int held = player.getInventory().getHeldItemSlot();
            if (view != null && view.getCursor() == null) {
                view.setCursor(player.getInventory().getItem(held));
                player.getInventory().setItem(held, null);
            }
            player.drag(Arrays.stream(words, 1, words.length).mapToInt(Integer::parseInt).toArray());
        } else if (action.equals("quit")) {
            server.quit(player);
        } else if (words.length == 2 && words[0].equals("locale")) {
            player.setLocale(words[1]);
        } else if (words.length == 2 && words[0].equals("gamemode")) {
            player.setGameMode(GameMode.valueOf(words[1].toUpperCase(Locale.ROOT)));
        } else if (words.length == 2 && words[0].equals("face")) {
            player.setFacing(BlockFace.valueOf(words[1].toUpperCase(Locale.ROOT)));
        } else if (grindstone.matches()) {
            ItemStack result = server.grindstone(player.getInventory().getItem(Integer.parseInt(grindstone.group(1))),
                    grindstone.group(2) == null ? null : player.getInventory().getItem(Integer.parseInt(grindstone.group(2))));
            print(server, "grindstone result", result);
        } else if (action.equals("inventory")) {
            // An open menu is listed first, so its slots can be read before they are clicked.
            if (player.getOpenInventory() != null) {
                server.print(" open: " + player.getOpenInventory().getTitle());
                print(server, player.getOpenInventory().getTopInventory().getContents());
                if (player.getOpenInventory().getCursor() != null) {
                    print(server, "cursor", player.getOpenInventory().getCursor());
                }
                server.print(" own inventory:");
            }
            print(server, player.getInventory().getContents());
        } else if (block.matches()) {
            int x = Integer.parseInt(block.group(2));
            int y = Integer.parseInt(block.group(3));
            int z = Integer.parseInt(block.group(4));
            boolean use = block.group(1).equals("use");
            String extra = block.group(5);
            StandInFrame frame = server.world().frameAt(x, y, z,
                    use && extra != null ? BlockFace.valueOf(extra.toUpperCase(Locale.ROOT)) : null);
            if (frame == null) {
                server.print("No item frame at " + x + " " + y + " " + z);
            } else if (use) {
                player.use(frame);
            } else {
                boolean sneaking = player.isSneaking();
                player.setSneaking("sneaking".equals(extra));
                player.hit(frame);
                player.setSneaking(sneaking);
            }
        } else {
            player.chat(action);
        }
    }

    /** Each filled slot. */
    private static void print(StandInServer server, ItemStack[] contents) {
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                print(server, "slot " + slot, contents[slot]);
            }
        }
    }

    /** The item's material, amount, name and map id, then its lore lines; "none" for null. */
    private static void print(StandInServer server, String label, ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        server.print("  " + label + ": " + (item == null ? "none" : item)
                + (meta != null && meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "")
                + (meta instanceof MapMeta map && map.hasMapId() ? " map #" + map.getMapId() : ""));
        if (meta != null && meta.hasLore()) {
            meta.getLore().forEach(lore -> server.print("      " + lore));
        }
    }
}
