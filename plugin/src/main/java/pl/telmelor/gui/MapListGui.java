/*
 * Shows one owner's maps to whoever opens the list, as a paged inventory grid with navigation
 * arrows and a quota summary. build() reads the owner's maps from the map manager and clamps the
 * stored page index. It then fills slots 0 to 44 with map icons, puts the previous and next arrows
 * in slots 45 and 53, and puts the statistics book in slot 49. The page field is the only state
 * kept between redraws: arrow clicks change it and then call refresh(). A click on a map first
 * checks that the map still exists, then opens its details on right click or gives a copy on left
 * click if the viewer is allowed.
 */
package pl.telmelor.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.map.ImageMap;
import pl.telmelor.map.LimitContext;
import pl.telmelor.map.MapManager;
import pl.telmelor.map.PosterMap;
import pl.telmelor.map.Quota;

/**
 * The paged list of a player's maps, shown either to the owner or to another viewer.
 * Left-clicking a map gives a copy of it, right-clicking opens its details.
 */
public final class MapListGui extends Gui {

    /**
     * Maps per page; slots 0 to 44 hold maps, so the row from slot 45 on stays free for navigation
     * and the statistics icon.
     */
    private static final int PAGE_SIZE = 45;

    private final UUID owner;
    private final String ownerName;
    /**
     * Zero-based index of the page shown, kept across refreshes and clamped into range on every
     * build.
     */
    private int page;

    public MapListGui(ImageOnMapReborn plugin, Player viewer, UUID owner, String ownerName) {
        super(plugin, viewer);
        this.owner = owner;
        this.ownerName = ownerName;
    }

    boolean isOwn() {
        return owner.equals(viewer.getUniqueId());
    }

    String ownerName() {
        return ownerName;
    }

    @Override
    protected String title() {
        // The count is read on every call, so the title reflects the current number of images.
        final int count = plugin.mapManager().getImageCount(owner);
        return isOwn()
                ? text("gui.list.title.own", count)
                : text("gui.list.title.other", count, ownerName);
    }

    @Override
    protected void build() {
        final List<ImageMap> maps = plugin.mapManager().getMaps(owner);
        // Ceiling division with a floor of one page: 45 maps give 1 page, 46 give (46+44)/45 = 2,
        // and 0 maps still give 1 so the clamp below has a valid range.
        final int pages = Math.max(1, (maps.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps a page left over from an earlier build, e.g. page 1 becomes page 0 once the owner
        // is down to 30 maps.
        page = Math.max(0, Math.min(page, pages - 1));

        // Slot 22 lies in the middle of the map area, which is otherwise empty in this case.
        if (maps.isEmpty()) {
            set(22, emptyIcon());
        }

        final int start = page * PAGE_SIZE;
        // Stops at the page size or at the end of the list, so the last page of 48 maps fills
        // slots 0 to 2 only.
        for (int i = 0; i < PAGE_SIZE && start + i < maps.size(); i++) {
            // Each slot captures its own map, so the click handler acts on the map shown at build
            // time rather than on an index that may have shifted.
            final ImageMap map = maps.get(start + i);
            set(i, mapIcon(map), click -> onMapClick(map, click));
        }

        // Arrow lore uses 1-based numbers: on page index 1 (shown as page 2) the previous arrow
        // reads page 1 of the total and the next arrow reads page + 2 = 3.
        if (page > 0) {
            set(45, icon(Material.ARROW, text("gui.nav.previous"),
                    List.of(text("gui.nav.page", page, pages))), click -> {
                page--;
                refresh();
            });
        }

        if (page < pages - 1) {
            set(53, icon(Material.ARROW, text("gui.nav.next"),
                    List.of(text("gui.nav.page", page + 2, pages))), click -> {
                page++;
                refresh();
            });
        }

        set(49, statsIcon());
    }

    /** Whether the viewer may take a copy of a listed map: their own with GET, another's with GET_OTHER. */
    private boolean canGet() {
        return isOwn() ? Perm.GET.has(viewer) : Perm.GET_OTHER.has(viewer);
    }

    private ItemStack mapIcon(ImageMap map) {
        final String description;
        // Posters with column data show their grid size; other posters show only their number of
        // parts.
        if (map instanceof PosterMap poster) {
            description = poster.hasColumnData()
                    ? text("gui.list.item.poster", poster.getColumns(), poster.getRows())
                    : text("gui.list.item.poster-parts", poster.getMapCount());
        } else {
            description = text("gui.list.item.single");
        }

        final List<String> lore = new ArrayList<>();
        lore.add(description);
        lore.add("");
        lore.add(text("gui.list.item.id", map.getId()));
        lore.add("");
        // The left-click hint is listed only when canGet() would let that click succeed.
        if (canGet()) {
            lore.add(text("gui.list.item.left-click"));
        }
        lore.add(text("gui.list.item.right-click"));

        final ItemStack item = icon(Material.FILLED_MAP, text("gui.list.item.name", map.getName()), lore);
        // The icon is tinted only when its meta is a MapMeta; otherwise the plain icon is
        // returned.
        if (item.getItemMeta() instanceof MapMeta meta) {
            meta.setColor(Color.GREEN);
            item.setItemMeta(meta);
        }
        return item;
    }

    private void onMapClick(ImageMap map, ClickType click) {
        // Icons come from the snapshot taken at build time, so a map deleted since then is not
        // acted on and the list is redrawn instead.
        if (!plugin.mapManager().exists(map)) {
            refresh(); // the map no longer exists
            return;
        }

        if (click.isRightClick()) {
            new MapDetailGui(plugin, viewer, map, this).open();
            return;
        }

        if (click.isLeftClick()) {
            if (!canGet()) {
                messages().send(viewer, "general.no-permission");
                return;
            }
            // A true result from give() is reported to the viewer as an inventory overflow.
            if (plugin.mapItems().give(viewer, map)) {
                messages().send(viewer, "general.inventory-overflow");
            }
        }
    }

    private ItemStack emptyIcon() {
        // Owners get a hint that depends on the NEW permission; other viewers see only the owner's
        // name and no lore.
        if (isOwn()) {
            final List<String> lore = Perm.NEW.has(viewer)
                    ? lines("gui.list.empty.own-hint")
                    : lines("gui.list.empty.own-no-permission");
            return icon(Material.BARRIER, text("gui.list.empty.own"), lore);
        }
        return icon(Material.BARRIER, text("gui.list.empty.other", ownerName), null);
    }

    /** The quota the owner is measured against: limits of the online player, configuration only otherwise. */
    private Quota quota() {
        final Player online = Bukkit.getPlayer(owner);
        return Quota.of(plugin.settings(), online != null ? LimitContext.of(online) : LimitContext.CONFIG_ONLY);
    }

    /** A book-style summary: how much they have, and how much room is left. */
    private ItemStack statsIcon() {
        final MapManager maps = plugin.mapManager();
        final int images = maps.getImageCount(owner);
        final int used = maps.getMapCount(owner);
        // Read once so every line below uses the same limits.
        final Quota quota = quota();

        final List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(messages().plural(viewer, "gui.stats.images", images));
        lore.add(messages().plural(viewer, "gui.stats.maps", used));

        if (quota.hasLimits()) {
            lore.add("");
            lore.add(text("gui.stats.limits-title"));
            lore.add("");
            // A server map limit of zero or below is shown as unlimited.
            lore.add(text("gui.stats.server-limit", limitText(quota.serverMaps() > 0
                    ? OptionalInt.of(quota.serverMaps())
                    : OptionalInt.empty())));
            lore.add(text("gui.stats.player-map-limit", limitText(quota.playerMapLimit())));
            if (quota.permissionImages().isPresent()) {
                lore.add(text("gui.stats.player-image-limit", quota.permissionImages().getAsInt()));
            }

            // Maps left are computed from the owner's used count and the total across all owners;
            // an empty result hides the usage lines.
            final OptionalInt left = quota.mapsLeft(used, maps.getTotalMapCount());
            if (left.isPresent()) {
                final int free = left.getAsInt();
                // Share of the owner's allowance in use: 30 used and 10 free gives
                // round(100*30/40) = 75; with nothing used and nothing free the division is
                // skipped and 100 is shown.
                final int percent = used + free == 0 ? 100 : (int) Math.round(100.0 * used / (used + free));
                lore.add("");
                lore.add(text("gui.stats.quota-used", percent));
                lore.add(messages().plural(viewer, "gui.stats.maps-left", free));
            }
        }

        return icon(Material.ENCHANTED_BOOK, text("gui.stats.title"), lore);
    }

    /**
     * An empty limit is shown as the translated unlimited text instead of a number.
     */
    private String limitText(OptionalInt limit) {
        return limit.isPresent() ? String.valueOf(limit.getAsInt()) : text("gui.stats.unlimited");
    }
}
