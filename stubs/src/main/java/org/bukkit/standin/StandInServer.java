/*
 * Stands in for the Minecraft server itself: it loads and enables one plug-in, backs the static
 * Bukkit calls, runs ticks on its main thread and lets a host (a test or StandInMain) play the
 * players, the console and the world around the plug-in.
 */
package org.bukkit.standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.MapInitializeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server and its host side.
 *
 * <p>Threads: the thread that calls {@code start} is the server's main thread. Only it may call
 * {@link #tick()}, and sync tasks scheduled by the plug-in queue until the next tick runs there.
 * Asynchronous tasks run on a pool; the plug-in's own threads come back with runTask. A test
 * therefore drives the server itself: {@code tick()}, {@code tick(n)}, or
 * {@code await(condition, timeout)}, which ticks (about one a millisecond) until the condition holds.
 * A tick runs the due tasks, then renders for each online player the maps in their hands and in
 * item frames.
 *
 * <p>Host API ({@code org.bukkit.standin}):
 * <ul>
 * <li>{@code StandInServer.start(File serverFolder, File pluginJar)}: loads the plug-in from its jar
 *     (a class loader over the stand-in API) and enables it, data folder
 *     {@code serverFolder/plugins/<name>}.</li>
 * <li>{@code StandInServer.start(File serverFolder, Class<? extends JavaPlugin> pluginClass)}: the
 *     same with plugin.yml and resources from the class path, for tests.</li>
 * <li>{@code plugin()}, {@code world()}, {@code console()}, {@code stop()} (disables the plug-in,
 *     drops its listeners and tasks, stops the scheduler).</li>
 * <li>{@code tick()}, {@code tick(int n)}, {@code await(BooleanSupplier, long timeoutMillis)}
 *     (false on timeout), {@code isIdle()} (no task that runs once waiting, no asynchronous task
 *     running, no message, event or busy thread for half a second).</li>
 * <li>{@code join(String name)} (UUID from the name, as in offline mode) and {@code quit(Player)},
 *     {@code player(String name)}; {@code op(String name, boolean)},
 *     {@code permission(String name, String node, boolean value)}.</li>
 * <li>{@code command(CommandSender, String line)}, {@code complete(CommandSender, String line)}
 *     (the completer's list, e.g. for "maptool ge").</li>
 * <li>{@code grindstone(ItemStack first, ItemStack second)}: the result after
 *     PrepareGrindstoneEvent (null if a listener cleared it).</li>
 * <li>{@link StandInSender}: {@code messages()}: what was sent, one plain line each (colour codes
 *     stripped; chat components flattened, a clickable part followed by " [/its command]"; action
 *     bar lines prefixed "[action bar] "; for the console, log lines too); {@code clearMessages()}.</li>
 * <li>{@link StandInPlayer}: {@code setLocale("pl_pl")}, {@code setGameMode}, {@code setSneaking},
 *     {@code setFacing}, {@code hold(hotbarSlot)}, {@code getInventory().setItem(slot, item)},
 *     {@code chat(text)} (AsyncPlayerChatEvent on a thread of its own), {@code getOpenInventory()}
 *     (title, top inventory, cursor), {@code click(rawSlot, ClickType)}, {@code drag(rawSlots...)},
 *     {@code closeInventory()}, {@code use(frame)}, {@code hit(frame)}.</li>
 * <li>{@link StandInWorld}: {@code placeFrame(x, y, z, BlockFace)},
 *     {@code frameAt(x, y, z, BlockFace or null)}; {@link StandInFrame}: {@code explode()},
 *     {@code getRotation()}, {@code isVisible()}, {@code setFixed(boolean)}.</li>
 * <li>{@link StandInMapView} (from {@code Bukkit.getMap(id)}):
 *     {@code writePng(Player or null for the last render, File)}.</li>
 * </ul>
 */
public final class StandInServer implements Server, PluginManager {

    private static volatile StandInServer current;

    /** The server's own logger, held so that its console handler stays. */
    private final Logger logger = Logger.getLogger("StandIn");

    private final Thread mainThread = Thread.currentThread();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInWorld world = new StandInWorld(this);
    private final StandInSender console = new StandInSender(this, "CONSOLE");
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    /** Names of the players who have joined, by id. */
    private final Map<UUID, String> known = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> grants = new ConcurrentHashMap<>();
    private final Map<Integer, StandInMapView> maps = new ConcurrentHashMap<>();
    private final File mapCountFile;
    private int mapCount;
    private JavaPlugin plugin;
    private long tick;
    private volatile long lastActivity = System.nanoTime();
    private long cpuWindowStart = System.nanoTime();
    private long cpuAtWindowStart;

    private StandInServer(File folder) throws IOException {
        this.mapCountFile = new File(folder, "world/map-count.txt");
        if (mapCountFile.isFile()) {
            mapCount = Integer.parseInt(Files.readString(mapCountFile.toPath()).trim());
        }
    }

    /** The running server. */
    public static StandInServer current() {
        if (current == null) {
            throw new IllegalStateException("No stand-in server is running");
        }
        return current;
    }

    public static StandInServer start(File serverFolder, File pluginJar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {pluginJar.toURI().toURL()},
                    StandInServer.class.getClassLoader());
            return start(serverFolder, loader, null);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open " + pluginJar, e);
        }
    }

    public static StandInServer start(File serverFolder, Class<? extends JavaPlugin> pluginClass) {
        return start(serverFolder, pluginClass.getClassLoader(), pluginClass);
    }

    private static StandInServer start(File folder, ClassLoader loader, Class<? extends JavaPlugin> type) {
        try {
            StandInServer server = new StandInServer(folder);
            current = server;
            server.plugin = JavaPluginLoader.load(loader, type, new File(folder, "plugins"), server);
            Handler handler = server.new ConsoleHandler();
            for (Logger logger : List.of(server.logger, server.plugin.getLogger())) {
                logger.setUseParentHandlers(false);
                Arrays.stream(logger.getHandlers()).forEach(logger::removeHandler);
                logger.addHandler(handler);
            }
            server.plugin.getLogger().info("Enabling " + server.plugin.getName() + " v"
                    + server.plugin.getDescription().getVersion());
            try {
                JavaPluginLoader.setEnabled(server.plugin, true);
            } catch (Throwable e) {
                server.plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + server.plugin.getName(), e);
                server.disablePlugin(server.plugin);
            }
            return server;
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Cannot load the plug-in", e);
        }
    }

    /** Writes log records to the console as "[LEVEL] [logger] message". */
    private final class ConsoleHandler extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            StringBuilder line = new StringBuilder("[" + record.getLevel() + "] [" + record.getLoggerName() + "] ");
            line.append(formatter.formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line.append('\n').append(trace.toString().stripTrailing());
            }
            console.sendMessage(line.toString());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /** Shows a line on the console (standard output), without colour codes. */
    void print(String line) {
        activity();
        synchronized (System.out) {
            System.out.println(ChatColor.stripColor(line));
        }
    }

    /** Marks that something happened, for isIdle. */
    void activity() {
        lastActivity = System.nanoTime();
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public StandInWorld world() {
        return world;
    }

    public StandInSender console() {
        return console;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    // ---------------------------------------------------------------- ticks

    /** Runs one tick on the main thread: the due tasks, then the maps players see. */
    public void tick() {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Ticks run on the server's main thread");
        }
        if (scheduler.runDue(++tick)) {
            activity();
        }
        for (StandInPlayer player : online) {
            Set<Integer> seen = new HashSet<>();
            List<ItemStack> items = new ArrayList<>(List.of(player.getInventory().getItemInMainHand(),
                    player.getInventory().getItemInOffHand()));
            world.frames().forEach(frame -> items.add(frame.getItem()));
            for (ItemStack item : items) {
                ItemMeta meta = item.getItemMeta();
                if (item.getType() == Material.FILLED_MAP && meta instanceof MapMeta map && map.hasMapId()
                        && seen.add(map.getMapId()) && getMap(map.getMapId()) instanceof StandInMapView view) {
                    try {
                        view.render(player);
                    } catch (RuntimeException e) {
                        logger.log(Level.WARNING, "Rendering map #" + view.getId() + " failed", e);
                    }
                }
            }
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** Ticks until the condition holds (true) or the time is up (false). */
    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            tick();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the server has been quiet for half a second: no task that runs once waiting, no
     * asynchronous task running, nothing printed, and no other thread busy (over 5 ms of CPU in a
     * tenth of a second).
     */
    public boolean isIdle() {
        long now = System.nanoTime();
        if (now - cpuWindowStart >= 100_000_000L) {
            ThreadMXBean threads = ManagementFactory.getThreadMXBean();
            long cpu = Arrays.stream(threads.getAllThreadIds()).filter(id -> id != mainThread.getId())
                    .map(threads::getThreadCpuTime).filter(time -> time > 0).sum();
            if (cpu - cpuAtWindowStart > 5_000_000L) {
                activity();
            }
            cpuWindowStart = now;
            cpuAtWindowStart = cpu;
        }
        if (scheduler.busy()) {
            activity();
        }
        return now - lastActivity >= 500_000_000L;
    }

    // ---------------------------------------------------------------- plug-in manager

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        if (!owner.isEnabled()) {
            throw new IllegalPluginAccessException(owner.getName() + " tried to register a listener while disabled");
        }
        HandlerList.register(listener, owner);
    }

    /** Only the chat event may come from another thread than the main one, as on a real server. */
    @Override
    public void callEvent(Event event) {
        if (!isPrimaryThread() && !(event instanceof AsyncPlayerChatEvent)) {
            throw new IllegalStateException(event.getClass().getSimpleName() + " may only be called on the main thread");
        }
        activity();
        HandlerList.call(event);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugin != null && plugin.getName().equals(name) ? plugin : null;
    }

    @Override
    public void disablePlugin(Plugin owner) {
        if (owner == plugin && plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                JavaPluginLoader.setEnabled(plugin, false);
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
            }
            scheduler.cancelTasks(plugin);
            HandlerList.unregisterAll(plugin);
        }
    }

    Map<String, Map<?, ?>> declaredPermissions() {
        return plugin == null ? Map.of() : plugin.getDescription().getPermissions();
    }

    /** Disables the plug-in and stops the scheduler. */
    public void stop() {
        disablePlugin(plugin);
        scheduler.shutdown();
        if (current == this) {
            current = null;
        }
    }

    // ---------------------------------------------------------------- players

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The player joins (PlayerJoinEvent) unless already online; the id derives from the name. */
    public StandInPlayer join(String name) {
        StandInPlayer player = player(name);
        if (player != null) {
            return player;
        }
        UUID id = offlineId(name);
        player = new StandInPlayer(this, name, id, known.containsKey(id));
        online.add(player);
        known.put(id, name);
        print(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The player leaves: the open screen closes, then PlayerQuitEvent. */
    public void quit(Player player) {
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        print(player.getName() + " left the game");
    }

    /** The online player of that name (any case), or null. */
    public StandInPlayer player(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    public Player getPlayer(UUID id) {
        return online.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The player by id, or else by name (any case, then the offline-mode id); online if so. */
    public OfflinePlayer getOfflinePlayer(UUID id, String name) {
        if (id == null) {
            id = known.entrySet().stream().filter(entry -> entry.getValue().equalsIgnoreCase(name))
                    .map(Map.Entry::getKey).findFirst().orElse(offlineId(name));
        }
        Player player = getPlayer(id);
        if (player != null) {
            return player;
        }
        String knownName = known.get(id);
        return new Offline(id, knownName != null ? knownName : name, knownName != null);
    }

    private record Offline(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return false;
        }
    }

    private UUID idOf(String name) {
        StandInPlayer player = player(name);
        return player != null ? player.getUniqueId() : offlineId(name);
    }

    public void op(String name, boolean op) {
        if (op) {
            ops.add(idOf(name));
        } else {
            ops.remove(idOf(name));
        }
    }

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    /** Sets a permission node of the player to a value, over the plug-in's defaults. */
    public void permission(String name, String node, boolean value) {
        grants.computeIfAbsent(idOf(name), id -> new ConcurrentHashMap<>()).put(node, value);
    }

    Map<String, Boolean> grants(UUID id) {
        return grants.getOrDefault(id, Map.of());
    }

    /** Sends the line to every player and the console. */
    void broadcast(String line) {
        online.forEach(player -> player.sendMessage(line));
        console.sendMessage(line);
    }

    // ---------------------------------------------------------------- commands

    private PluginCommand command(String label) {
        return plugin == null || !plugin.isEnabled() ? null
                : plugin.getDescription().getCommands().stream().filter(command -> command.matches(label))
                .findFirst().orElse(null);
    }

    /** Runs the command line (with or without "/") as the sender. */
    public void command(CommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        if (sender instanceof Player) {
            logger.info(sender.getName() + " issued server command: /" + String.join(" ", words));
        }
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing /" + line, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** The completions for the last word of a command line being typed. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        PluginCommand command = command(words[0]);
        if (command == null || words.length == 1) {
            return List.of();
        }
        List<String> result = command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        if (result != null) {
            return result;
        }
        String last = words[words.length - 1].toLowerCase();
        return online.stream().map(Player::getName).filter(name -> name.toLowerCase().startsWith(last)).toList();
    }

    /** The entities an @a, @e, @p, @r or @s selector (optionally with empty brackets) picks for the sender. */
    public List<Entity> selectEntities(CommandSender sender, String selector) {
        List<Entity> players = new ArrayList<>(online);
        Location origin = sender instanceof Entity entity ? entity.getLocation() : new Location(world, 0, 64, 0);
        return switch (selector.endsWith("[]") ? selector.substring(0, selector.length() - 2) : selector) {
            case "@a" -> players;
            case "@e" -> world.entities();
            case "@s" -> sender instanceof Entity entity ? List.of(entity) : List.of();
            case "@r" -> players.isEmpty() ? List.of()
                    : List.of(players.get(ThreadLocalRandom.current().nextInt(players.size())));
            case "@p" -> players.stream().min(Comparator.comparingDouble(player -> distance(player.getLocation(), origin)))
                    .map(List::of).orElse(List.of());
            default -> throw new IllegalArgumentException("Invalid entity selector: " + selector);
        };
    }

    private static double distance(Location a, Location b) {
        return Math.hypot(Math.hypot(a.getX() - b.getX(), a.getY() - b.getY()), a.getZ() - b.getZ());
    }

    // ---------------------------------------------------------------- maps and inventories

    /** A new map with the next id (MapInitializeEvent); the count of maps made is kept in the world folder. */
    public synchronized MapView createMap() {
        StandInMapView view = new StandInMapView(mapCount++);
        try {
            Files.createDirectories(mapCountFile.getParentFile().toPath());
            Files.writeString(mapCountFile.toPath(), String.valueOf(mapCount));
        } catch (IOException e) {
            logger.log(Level.WARNING, "Cannot save " + mapCountFile, e);
        }
        maps.put(view.getId(), view);
        callEvent(new MapInitializeEvent(view));
        return view;
    }

    /** The map with that id, loaded on first use (MapInitializeEvent); null if none was ever made. */
    public synchronized MapView getMap(int id) {
        if (id < 0 || id >= mapCount) {
            return null;
        }
        StandInMapView view = maps.get(id);
        if (view == null) {
            view = new StandInMapView(id);
            maps.put(id, view);
            callEvent(new MapInitializeEvent(view));
        }
        return view;
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new StandInInventory(size, size, title);
    }

    /** Puts the items in a grindstone; the game's result (the first without enchantments) after PrepareGrindstoneEvent. */
    public ItemStack grindstone(ItemStack first, ItemStack second) {
        StandInInventory.Grindstone grindstone = new StandInInventory.Grindstone();
        grindstone.setItem(0, first);
        grindstone.setItem(1, second);
        ItemStack result = null;
        ItemStack input = first != null ? first : second;
        if (input != null) {
            result = input.clone();
            ItemMeta meta = result.getItemMeta();
            meta.getEnchants().keySet().forEach(meta::removeEnchant);
            result.setItemMeta(meta);
        }
        PrepareGrindstoneEvent event = new PrepareGrindstoneEvent(grindstone, result);
        callEvent(event);
        grindstone.setItem(2, event.getResult());
        return event.getResult();
    }
}
