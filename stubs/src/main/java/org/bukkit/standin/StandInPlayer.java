/*
 * Stands in for a player connected to the Minecraft server. Besides what the plug-in calls, the
 * host sets the player's client state (locale, game mode, sneaking, facing, held slot) and acts
 * as the player: chatting, clicking and dragging in the open inventory screen, right-clicking and
 * hitting item frames, each through the events the game fires and with the game's outcome when
 * no listener cancels them.
 */
package org.bukkit.standin;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

public final class StandInPlayer extends StandInSender implements Player {

    private final UUID id;
    private final boolean playedBefore;
    private final StandInInventory.OfPlayer inventory = new StandInInventory.OfPlayer();
    private volatile String locale = "en_us";
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean sneaking;
    private volatile BlockFace facing = BlockFace.NORTH;
    private InventoryView openView;

    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            receive(plain(components));
        }

        @Override
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            receive((type == ChatMessageType.ACTION_BAR ? "[action bar] " : "") + plain(components));
        }
    };

    StandInPlayer(StandInServer server, String name, UUID id, boolean playedBefore) {
        super(server, name);
        this.id = id;
        this.playedBefore = playedBefore;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOp() {
        return server.isOp(id);
    }

    @Override
    Map<String, Boolean> grants() {
        return server.grants(id);
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) == this;
    }

    @Override
    public Location getLocation() {
        return new Location(server.world(), 0.5, 64, 0.5);
    }

    @Override
    public World getWorld() {
        return server.world();
    }

    @Override
    public BlockFace getFacing() {
        return facing;
    }

    public void setFacing(BlockFace facing) {
        this.facing = facing;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public StandInInventory.OfPlayer getInventory() {
        return inventory;
    }

    /** Selects the hotbar slot (0-8) the main hand holds. */
    public void hold(int slot) {
        inventory.setHeldItemSlot(slot);
    }

    @Override
    public void sendMap(MapView map) {
        ((StandInMapView) map).render(this);
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new InventoryView(inventory, this, ((StandInInventory) inventory).title);
        server.activity();
        return openView;
    }

    /** The open screen, or null when none is open. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Closes the open screen (InventoryCloseEvent); the item on the cursor goes back to the inventory. */
    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) {
            return;
        }
        openView = null;
        server.callEvent(new InventoryCloseEvent(view));
        if (view.getCursor() != null) {
            inventory.addItem(view.getCursor());
            view.setCursor(null);
        }
    }

    /** Sends a chat line: a command when it starts with "/", otherwise chat seen by everybody unless cancelled. */
    public void chat(String message) {
        if (message.startsWith("/")) {
            server.command(this, message);
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, message);
        Thread thread = new Thread(() -> server.callEvent(event), "Chat Thread - " + getName());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!event.isCancelled()) {
            server.broadcast("<" + getName() + "> " + message);
        }
    }

    private InventoryView view() {
        if (openView == null) {
            throw new IllegalStateException(getName() + " has no inventory open");
        }
        return openView;
    }

    /**
     * Clicks a raw slot of the open screen (InventoryClickEvent). Unless cancelled, a shift click
     * moves the stack to the other inventory, any other click swaps it with the cursor.
     */
    public void click(int rawSlot, ClickType click) {
        InventoryView view = view();
        if (rawSlot < 0 || rawSlot >= view.countSlots()) {
            throw new IllegalArgumentException("No slot " + rawSlot + " on the screen");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
        server.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        Inventory clicked = view.getInventory(rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack item = clicked.getItem(slot);
        if (!click.isShiftClick()) {
            clicked.setItem(slot, view.getCursor());
            view.setCursor(item);
        } else if (item != null) {
            Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            clicked.setItem(slot, other.addItem(item).get(0));
        }
    }

    /**
     * Drags the cursor stack over raw slots (InventoryDragEvent). Unless cancelled, the stack is
     * shared out evenly over those of the slots that are empty.
     */
    public void drag(int... rawSlots) {
        InventoryView view = view();
        ItemStack cursor = view.getCursor();
        if (cursor == null) {
            throw new IllegalStateException(getName() + " has nothing on the cursor");
        }
        Set<Integer> slots = IntStream.of(rawSlots).boxed().collect(Collectors.toCollection(LinkedHashSet::new));
        InventoryDragEvent event = new InventoryDragEvent(view);
        server.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        int each = Math.max(1, cursor.getAmount() / slots.size());
        for (int raw : slots) {
            Inventory target = view.getInventory(raw);
            if (cursor.getAmount() > 0 && target.getItem(view.convertSlot(raw)) == null) {
                ItemStack put = cursor.clone();
                put.setAmount(Math.min(each, cursor.getAmount()));
                target.setItem(view.convertSlot(raw), put);
                cursor.setAmount(cursor.getAmount() - put.getAmount());
            }
        }
        view.setCursor(cursor.getAmount() > 0 ? cursor : null);
    }

    /**
     * Right-clicks the frame with the main hand (PlayerInteractEntityEvent). Unless cancelled, an
     * empty frame takes one item from the hand (kept in creative mode), a filled one turns its item.
     */
    public void use(ItemFrame frame) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(this, frame, EquipmentSlot.HAND);
        server.callEvent(event);
        if (event.isCancelled() || frame.isFixed()) {
            return;
        }
        StandInFrame target = (StandInFrame) frame;
        ItemStack held = inventory.getItem(EquipmentSlot.HAND);
        if (!target.getItem().getType().isAir()) {
            target.setRotation(Rotation.values()[(target.getRotation().ordinal() + 1) % Rotation.values().length]);
        } else if (!held.getType().isAir()) {
            target.setItem(held, true);
            if (gameMode != GameMode.CREATIVE) {
                held.setAmount(held.getAmount() - 1);
                inventory.setItem(EquipmentSlot.HAND, held.getAmount() > 0 ? held : null);
            }
        }
    }

    /**
     * Hits the frame. A filled frame is damaged (EntityDamageByEntityEvent) and, unless cancelled,
     * drops its item; an empty one breaks (HangingBreakByEntityEvent). Outside creative mode the
     * player picks up what drops.
     */
    public void hit(ItemFrame frame) {
        StandInFrame target = (StandInFrame) frame;
        if (target.isFixed()) {
            return;
        }
        ItemStack drop;
        if (!target.getItem().getType().isAir()) {
            EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(this, frame, DamageCause.ENTITY_ATTACK, 1);
            server.callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            drop = target.getItem();
            target.setItem(null, true);
        } else {
            HangingBreakByEntityEvent event = new HangingBreakByEntityEvent(frame, this);
            server.callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            drop = new ItemStack(Material.ITEM_FRAME);
            server.world().remove(target);
        }
        if (gameMode != GameMode.CREATIVE) {
            inventory.addItem(drop);
        }
    }
}
