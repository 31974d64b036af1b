/*
 * Handles the plugin's image maps in item frames. onInteract puts a held map into an empty frame,
 * either as a whole poster through the poster placement or as a single frame copy, and then takes
 * one item from the player. onDamage either takes a whole poster off the wall or titles the
 * frame's item as it comes out. With protectItemFrames set, onDamage and onHangingBreak shield
 * image frames from causes other than players. onGrindstone gives no grindstone result for
 * enchanted plugin maps, and events flagged by the protection's isCheck are passed through
 * untouched.
 */
package pl.telmelor.listener;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.item.MapItems;
import pl.telmelor.map.ImageMap;
import pl.telmelor.map.PosterMap;
import pl.telmelor.placement.PosterPlacement;

public final class FrameListener implements Listener {

    private final ImageOnMapReborn plugin;

    public FrameListener(ImageOnMapReborn plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null when the frame holds no plugin map, which is how the handlers below skip
     * ordinary frames.
     */
    private ImageMap imageIn(ItemFrame frame) {
        return plugin.mapItems().getImage(frame.getItem());
    }

    // ---------------------------------------------------------- placing

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent event) {
        // The handler runs at HIGHEST with ignoreCancelled, so it acts only on clicks that other
        // listeners have let through.
        if (!(event.getRightClicked() instanceof ItemFrame frame)) {
            return;
        }
        if (plugin.posterPlacement().protection().isCheck(event)) {
            return;
        }
        Player player = event.getPlayer();
        EquipmentSlot hand = event.getHand();
        // The item is read from the hand that clicked, so main-hand and off-hand clicks both work.
        ItemStack held = player.getInventory().getItem(hand);

        MapItems mapItems = plugin.mapItems();
        ImageMap image = mapItems.getImage(held);
        // Only plugin maps put into empty frames are handled here.
        if (image == null || !PosterPlacement.isEmpty(frame)) {
            return;
        }

        // A splatter item spreads the whole poster over neighbouring frames. The event is
        // cancelled first, so that even a refused or failed placement never puts the item into the
        // frame the vanilla way.
        if (image instanceof PosterMap poster && mapItems.isSplatter(held)) {
            event.setCancelled(true);
            if (!Perm.PLACE_SPLATTER.has(player)) {
                plugin.messages().send(player, "splatter.no-permission");
                return;
            }
            boolean invisible = Perm.PLACE_INVISIBLE_SPLATTER.has(player);
            // Only a PLACED result costs an item. NOT_ENOUGH_SPACE reports the poster's columns
            // and rows, and any other result is silent.
            switch (plugin.posterPlacement().place(player, frame, hand, poster, invisible)) {
                case PLACED -> consumeOne(player, hand, held);
                case NOT_ENOUGH_SPACE -> plugin.messages().actionBar(player,
                        "splatter.not-enough-space", poster.getColumns(), poster.getRows());
                case PROTECTED -> plugin.messages().actionBar(player, "splatter.protected");
                default -> { }
            }
            return;
        }

        // Ordinary image: a frame copy of the held map goes into the frame.
        event.setCancelled(true);
        // setItem is called with false here and below so the frame plays no sound of its own; the
        // add sound is played once, just below.
        frame.setItem(mapItems.frameCopy(held), false);
        BlockFace facing = frame.getFacing();
        // On floors and ceilings the map is turned toward the player through rotationFor; on walls
        // it is always set to Rotation.NONE.
        frame.setRotation(facing == BlockFace.UP || facing == BlockFace.DOWN
                ? PosterPlacement.rotationFor(frame, player) : Rotation.NONE);
        frame.getWorld().playSound(frame.getLocation(), Sound.ENTITY_ITEM_FRAME_ADD_ITEM,
                SoundCategory.BLOCKS, 1f, 1f);
        // The renderer is asked to ensure the held map's id once the copy is in the frame.
        plugin.rendererManager().ensure(MapItems.getMapId(held));
        consumeOne(player, hand, held);
    }

    /**
     * Takes one item from the used hand, unless the player is in creative mode.
     */
    private static void consumeOne(Player player, EquipmentSlot hand, ItemStack held) {
        // Creative players keep their item.
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        // With one item left the slot is emptied. With five, the stack drops to four and is
        // written back into the slot.
        if (held.getAmount() <= 1) {
            player.getInventory().setItem(hand, new ItemStack(Material.AIR));
        } else {
            held.setAmount(held.getAmount() - 1);
            player.getInventory().setItem(hand, held);
        }
    }

    // --------------------------------------------------------- removing

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof ItemFrame frame)) {
            return;
        }
        if (plugin.posterPlacement().protection().isCheck(event)) {
            return;
        }
        ImageMap image = imageIn(frame);
        if (image == null) {
            return;
        }

        // Only damage whose direct damager is a player counts. A projectile's damager is the
        // projectile itself, so projectile hits fall into the no-player branch.
        Player attacker = event instanceof EntityDamageByEntityEvent damage
                && damage.getDamager() instanceof Player player ? player : null;

        if (attacker == null) {
            // No player behind the damage: protect the image if configured.
            if (plugin.settings().protectItemFrames()) {
                event.setCancelled(true);
            }
            return;
        }

        // Sneaking with the permission takes the whole poster down at once.
        if (attacker.isSneaking() && image instanceof PosterMap poster
                && poster.hasColumnData() && Perm.REMOVE_SPLATTER.has(attacker)) {
            // The event is cancelled so no single frame drops its own piece; all parts are then
            // cleared together.
            event.setCancelled(true);
            List<ItemFrame> frames = plugin.posterPlacement().collectPosterFrames(frame, poster);
            // If mayTakeOut refuses, no frame is touched.
            if (!plugin.posterPlacement().protection().mayTakeOut(attacker, frames, frame)) {
                plugin.messages().actionBar(attacker, "splatter.protected");
                return;
            }
            for (ItemFrame part : frames) {
                // Each part loses its item without a drop and is made visible again, including
                // frames the placement made invisible.
                part.setItem(null, false);
                part.setVisible(true);
            }
            frame.getWorld().playSound(frame.getLocation(), Sound.ENTITY_ITEM_FRAME_REMOVE_ITEM,
                    SoundCategory.BLOCKS, 1f, 1f);
            // Creative players who already carry this poster get no further copy.
            if (attacker.getGameMode() != GameMode.CREATIVE || !plugin.mapItems().hasSplatter(attacker, poster)) {
                if (plugin.mapItems().give(attacker, poster)) {
                    plugin.messages().send(attacker, "general.inventory-overflow");
                }
            }
            return;
        }

        // The frame becomes visible again and its item gets the image title.
        frame.setVisible(true);
        frame.setItem(plugin.mapItems().withTitle(frame.getItem(), image, attacker), false);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent event) {
        if (!plugin.settings().protectItemFrames()) {
            return;
        }
        if (!(event.getEntity() instanceof ItemFrame frame)) {
            return;
        }
        if (imageIn(frame) == null) {
            return;
        }
        // HangingBreakByEntityEvent is a subclass of HangingBreakEvent, so it is tested first. A
        // non-player remover, such as a mob, is refused. Of the other causes, only explosions are
        // cancelled.
        if (event instanceof HangingBreakByEntityEvent byEntity) {
            // Only players may break a frame that holds an image.
            Entity remover = byEntity.getRemover();
            if (!(remover instanceof Player)) {
                event.setCancelled(true);
            }
        } else if (event.getCause() == HangingBreakEvent.RemoveCause.EXPLOSION) {
            event.setCancelled(true);
        }
    }

    /**
     * A plugin map with enchantments gets no grindstone result.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onGrindstone(PrepareGrindstoneEvent event) {
        GrindstoneInventory inventory = event.getInventory();
        // Slots 0 and 1 are the grindstone's two input slots. One enchanted plugin map in either
        // of them clears the result.
        for (int slot = 0; slot < 2; ++slot) {
            ItemStack item = inventory.getItem(slot);
            if (plugin.mapItems().getImage(item) == null) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasEnchants()) {
                event.setResult(null);
                return;
            }
        }
    }
}
