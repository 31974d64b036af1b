/*
 * Base for chest menus. Each instance belongs to one viewer, creates its own 54-slot inventory
 * with itself as holder, and maps slots to click callbacks. open() resets the callbacks, builds a
 * new inventory, lets the subclass fill it through build() and set(), shows it and registers it
 * with the plugin's GUI listener. refresh() repeats only the fill step on the same inventory, so
 * it must follow at least one open().
 */
package pl.telmelor.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.i18n.Messages;

/**
 * Base class for the 54-slot GUIs. Owns the standard chrome (layout constants,
 * item building, click routing); subclasses only fill in {@link #title()} and
 * {@link #build()}.
 */
public abstract class Gui implements InventoryHolder {

    /** Every menu here uses the full six-row chest. */
    protected static final int ROWS = 6;
    protected static final int SIZE = ROWS * 9;

    protected final ImageOnMapReborn plugin;
    protected final Player viewer;

    /**
     * The slot-to-callback table is rebuilt on every open and refresh, so callbacks from an
     * earlier build never fire.
     */
    private final Map<Integer, ClickAction> actions = new HashMap<>();
    /**
     * Null until open() runs; getInventory returns null before then, and refresh depends on it
     * having been set.
     */
    private Inventory inventory;

    protected Gui(final ImageOnMapReborn plugin, final Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
    }

    /** Inventory title, already language-resolved. */
    protected abstract String title();

    /** Fills the inventory through {@link #set(int, ItemStack, ClickAction)}. */
    protected abstract void build();

    /** Creates a fresh inventory, opens it and starts tracking it. */
    public final void open() {
        // Actions are cleared before build, so slots left empty in the new layout have no
        // callback.
        this.actions.clear();
        this.inventory = Bukkit.createInventory(this, SIZE, this.title());
        this.build();
        this.viewer.openInventory(this.inventory);
        this.plugin.guiListener().track(this.viewer, this);
    }

    /** Rebuilds the contents of the already open inventory. */
    protected final void refresh() {
        this.actions.clear();
        this.inventory.clear();
        this.build();
    }

    protected final void set(final int slot, final ItemStack item) {
        set(slot, item, null);
    }

    /**
     * Passing a null action removes any earlier callback for the slot, so replacing a button with
     * plain decoration also disables its click.
     */
    protected final void set(final int slot, final ItemStack item, final ClickAction action) {
        this.inventory.setItem(slot, item);
        if (action == null) {
            this.actions.remove(slot);
        } else {
            this.actions.put(slot, action);
        }
    }

    /** Runs the action bound to the slot; does nothing for slots without one. */
    final void handleClick(final int slot, final ClickType click) {
        // Slots with no bound action, including empty slots, are ignored.
        final ClickAction action = this.actions.get(slot);
        if (action != null) {
            action.onClick(click);
        }
    }

    @Override
    public Inventory getInventory() {
        return this.inventory;
    }

    // ----- shared helpers -----

    protected Messages messages() {
        return this.plugin.messages();
    }

    protected String text(final String key, final Object... args) {
        return this.messages().get(this.viewer, key, args);
    }

    protected List<String> lines(final String key, final Object... args) {
        return this.messages().lines(this.viewer, key, args);
    }

    /** Builds a named icon with all item flags hidden; null or empty lore sets no lore. */
    protected static ItemStack icon(final Material material, final String name, final List<String> lore) {
        final ItemStack item = new ItemStack(material);
        final ItemMeta meta = item.getItemMeta();
        // If the material yields no meta, the plain item is returned with no name or lore.
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(lore);
            }
            // Adding every ItemFlag hides attribute, enchantment and similar tooltip lines.
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
    }

    @FunctionalInterface
    public interface ClickAction {
        void onClick(ClickType clickType);
    }
}
