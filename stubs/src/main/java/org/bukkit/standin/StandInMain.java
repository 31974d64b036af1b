/*
 * The example stand-in Minecraft server: java -jar stand-in-server.jar <plug-in jar> <server folder>.
 * It enables the plug-in, runs 20 ticks a second on the main thread and carries out the lines of
 * standard input there, each once the server is idle (or after ten seconds):
 *   /command args                 the console runs it
 *   Name: /command args           player Name runs it (joining first if need be)
 *   Name: text                    Name chats
 *   op Name | perm Name node true|false
 *   Name: click <slot> [left|right|shift_left|shift_right] | Name: hold <hotbar slot>
 *   Name: inventory               the open menu's slots, if any, then the player's own
 *   frame <x> <y> <z> <facing>    an empty item frame appears in that block
 *   Name: use <x> <y> <z> [facing] | Name: hit <x> <y> <z> [sneaking]
 *   map <id> <file.png>           writes what the map last showed
 *   stop, or the end of input     waits until idle (ten seconds at most), disables the plug-in, ends
 * Lines starting with # are skipped.
 */
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.block.BlockFace;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public final class StandInMain {

    private static final String END = new String("end of input");
    private static final Pattern PLAYER = Pattern.compile("(\\w{1,16}): (.*)");
    private static final Pattern CLICK = Pattern.compile("click (\\d+)(?: (left|right|shift_left|shift_right))?");
    private static final Pattern BLOCK = Pattern.compile("(use|hit) (-?\\d+) (-?\\d+) (-?\\d+)(?: (\\w+))?");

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
                    run(server, line.trim());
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

    private static void run(StandInServer server, String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        server.print("> " + line);
        try {
            String[] words = line.split(" ");
            Matcher player = PLAYER.matcher(line);
            if (line.startsWith("/")) {
                server.command(server.console(), line);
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
        Matcher click = CLICK.matcher(action);
        Matcher block = BLOCK.matcher(action);
        if (click.matches()) {
            player.click(Integer.parseInt(click.group(1)),
                    ClickType.valueOf((click.group(2) == null ? "left" : click.group(2)).toUpperCase(Locale.ROOT)));
        } else if (action.matches("hold \\d")) {
            player.hold(action.charAt(5) - '0');
        } else if (action.equals("inventory")) {
            // An open menu is listed first, so its slots can be read before they are clicked.
            if (player.getOpenInventory() != null) {
                server.print(" open: " + player.getOpenInventory().getTitle());
                print(server, player.getOpenInventory().getTopInventory().getContents());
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

    /** Each filled slot: material, amount, name and map id. */
    private static void print(StandInServer server, ItemStack[] contents) {
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                ItemMeta meta = contents[slot].getItemMeta();
                server.print("  slot " + slot + ": " + contents[slot]
                        + (meta != null && meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "")
                        + (meta instanceof MapMeta map && map.hasMapId() ? " map #" + map.getMapId() : ""));
            }
        }
    }
}
