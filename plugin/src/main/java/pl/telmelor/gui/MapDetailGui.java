/*
 * Shows one image map and lets the viewer take parts, rename it or open the delete confirmation,
 * with each action gated by the own or other variant of a permission. build() puts the controls in
 * the bottom row: back at 45, rename at 47, delete at 48, get-all at 49 and navigation arrows at
 * 50 to 53. The 45 slots above hold the map itself: a single tile, a scrollable 9x5 window onto
 * the poster grid, or a paged flat list when the poster has no column data. Permissions and map
 * existence are checked again at click time.
 */
package pl.telmelor.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.Perm;
import pl.telmelor.map.ImageMap;
import pl.telmelor.map.MapManager;
import pl.telmelor.map.PosterMap;
import pl.telmelor.map.SingleMap;

/**
 * Map detail screen: renders the poster as a clickable tile grid where every
 * tile is a real part item. Large posters are scrolled through a 9x5 viewport
 * with SHIFT-click paging; posters without column data fall back to a flat
 * paginated list of part items.
 */
public final class MapDetailGui extends Gui {

    private static final int VIEW_COLUMNS = 9;
    private static final int VIEW_ROWS = 5;
    /** All slots above the bottom control row. */
    private static final int PAGE_SIZE = SIZE - 9;

    private final ImageMap map;
    private final MapListGui parent;

    /**
     * These hold the top-left poster column and row shown in the grid window, and the current list
     * page. open() does not reset them, so returning from the delete confirmation keeps the same
     * view; each build clamps them again.
     */
    private int offsetX;
    private int offsetY;
    private int page;

    public MapDetailGui(final ImageOnMapReborn plugin, final Player viewer, final ImageMap map, final MapListGui parent) {
        super(plugin, viewer);
        this.map = map;
        this.parent = parent;
    }

    MapListGui parent() {
        return this.parent;
    }

    private boolean isOwn() {
        // Compares the map owner with the viewer's unique id; the result chooses between the own
        // and other permission in each can method.
        return this.map.getOwner().equals(this.viewer.getUniqueId());
    }

    private boolean canGet() {
        return this.isOwn() ? Perm.GET.has(this.viewer) : Perm.GET_OTHER.has(this.viewer);
    }

    private boolean canRename() {
        return this.isOwn() ? Perm.RENAME.has(this.viewer) : Perm.RENAME_OTHER.has(this.viewer);
    }

    boolean canDelete() {
        return this.isOwn() ? Perm.DELETE.has(this.viewer) : Perm.DELETE_OTHER.has(this.viewer);
    }

    @Override
    protected String title() {
        return this.isOwn()
                ? this.text("gui.detail.title.own", this.map.getName())
                : this.text("gui.detail.title.other", this.map.getName(), this.parent == null ? "?" : this.parent.ownerName());
    }

    @Override
    protected void build() {
        set(SIZE - 9, icon(Material.EMERALD, text("gui.detail.back.name"), lines("gui.detail.back.lore")),
                c -> this.back());

        // When the map no longer exists, only the back button and a barrier in centre slot 22 are
        // shown, with no action buttons.
        if (!this.plugin.mapManager().exists(this.map)) {
            this.set(22, icon(Material.BARRIER, this.text("general.map-not-found"), null));
            return;
        }

        if (this.map instanceof PosterMap poster) {
            if (poster.hasColumnData()) {
                this.buildGrid(poster);
            } else {
                this.buildList(poster);
            }
        } else {
            // A non-poster map is shown as one tile in centre slot 22.
            this.set(22, this.partIcon(Material.MAP, null, null, null), c -> this.giveSingle());
        }

        if (this.canRename()) {
            set(SIZE - 7, icon(Material.WRITABLE_BOOK, text("gui.detail.rename.name"), lines("gui.detail.rename.lore")),
                    c -> this.rename());
        }
        if (this.canDelete()) {
            set(SIZE - 6, icon(Material.BARRIER, text("gui.detail.delete.name"), lines("gui.detail.delete.lore")),
                    c -> new ConfirmDeleteGui(this.plugin, this.viewer, this.map, this).open());
        }
        if (this.canGet()) {
            set(SIZE - 5, icon(Material.FILLED_MAP, text("gui.detail.get-all.name"), lines("gui.detail.get-all.lore")),
                    c -> this.giveAll());
        }
    }

    private void buildGrid(final PosterMap poster) {
        final int columns = poster.getColumns();
        final int rows = poster.getRows();
        // Offsets are clamped so the window never starts past the last full view. With 12 columns,
        // an offsetX of 9 becomes min(9, 3) = 3. A poster narrower than 9 gives a negative limit
        // and clamps to 0.
        this.offsetX = Math.max(0, Math.min(this.offsetX, columns - VIEW_COLUMNS));
        this.offsetY = Math.max(0, Math.min(this.offsetY, rows - VIEW_ROWS));

        for (int r = 0; r < VIEW_ROWS; r++) {
            for (int c = 0; c < VIEW_COLUMNS; c++) {
                final int column = this.offsetX + c;
                final int row = this.offsetY + r;
                // Window cells beyond a small poster's edge are skipped and their slots stay
                // empty.
                if (column >= columns || row >= rows) {
                    continue;
                }
                // Parts are indexed row by row: on a 12-column poster, row 2 column 3 is part 2 *
                // 12 + 3 = 27.
                final int index = row * columns + column;
                // diagonal checkerboard shading makes the tile grid easy to read in-game
                final Material material = (column + row) % 2 == 0 ? Material.MAP : Material.PAPER;
                set(r * VIEW_COLUMNS + c, this.partIcon(material, row + 1, column + 1, null),
                        click -> this.givePart(poster, index));
            }
        }

        if (this.offsetX > 0) {
            set(SIZE - 4, icon(Material.ARROW, text("gui.nav.left"), lines("gui.nav.shift-hint")),
                    click -> this.scroll(click, -1, 0));
        }
        if (this.offsetY > 0) {
            set(SIZE - 3, icon(Material.ARROW, text("gui.nav.up"), lines("gui.nav.shift-hint")),
                    click -> this.scroll(click, 0, -1));
        }
        if (this.offsetY + VIEW_ROWS < rows) {
            set(SIZE - 2, icon(Material.ARROW, text("gui.nav.down"), lines("gui.nav.shift-hint")),
                    click -> this.scroll(click, 0, 1));
        }
        if (this.offsetX + VIEW_COLUMNS < columns) {
            set(SIZE - 1, icon(Material.ARROW, text("gui.nav.right"), lines("gui.nav.shift-hint")),
                    click -> this.scroll(click, 1, 0));
        }
    }

    private void scroll(final ClickType click, final int dx, final int dy) {
        final boolean fullScreen = click.isShiftClick();
        // A shift-click moves a whole window (9 columns or 5 rows), and a plain click moves one
        // tile. Any overshoot is corrected by the clamp in buildGrid: from offsetX 3 on a
        // 12-column poster, shift-right gives 12, which the next build pulls back to 3.
        this.offsetX += dx * (fullScreen ? VIEW_COLUMNS : 1);
        this.offsetY += dy * (fullScreen ? VIEW_ROWS : 1);
        this.refresh();
    }

    private void buildList(final PosterMap poster) {
        final int count = poster.getMapCount();
        // Ceiling division over 45 items per page: 100 parts give (100 + 44) / 45 = 3 pages. Zero
        // parts still give one empty page, so the clamp below stays in range.
        final int pages = Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
        this.page = Math.max(0, Math.min(this.page, pages - 1));
        final int start = this.page * PAGE_SIZE;

        for (int i = 0; i < PAGE_SIZE && start + i < count; i++) {
            final int index = start + i;
            final Material material = index % 2 == 0 ? Material.MAP : Material.PAPER;
            this.set(i, this.partIcon(material, null, null, index + 1), click -> this.givePart(poster, index));
        }

        if (this.page > 0) {
            // page is zero-based, so the previous arrow's lore shows this.page as the one-based
            // number of the page it leads to, and the next arrow shows page + 2.
            this.set(SIZE - 2, icon(Material.ARROW, this.text("gui.nav.previous"),
                    List.of(this.text("gui.nav.page", this.page, pages))), click -> {
                this.page--;
                this.refresh();
            });
        }
        if (this.page < pages - 1) {
            this.set(SIZE - 1, icon(Material.ARROW, this.text("gui.nav.next"),
                    List.of(this.text("gui.nav.page", this.page + 2, pages))), click -> {
                this.page++;
                this.refresh();
            });
        }
    }

    /**
     * Row and column are passed together, and column is read only when row is non-null. The click
     * hint is added only for viewers who can take items, after a blank line when other lore comes
     * before it.
     */
    private ItemStack partIcon(final Material material, final Integer row, final Integer column, final Integer part) {
        final List<String> lore = new ArrayList<>();
        if (row != null) {
            lore.add(this.text("gui.detail.part.row", row));
            lore.add(this.text("gui.detail.part.column", column));
        }
        if (part != null) {
            lore.add(this.text("gui.detail.part.index", part));
        }
        if (this.canGet()) {
            if (!lore.isEmpty()) {
                lore.add("");
            }
            lore.add(this.text(this.map instanceof SingleMap ? "gui.detail.single.click" : "gui.detail.part.click"));
        }
        final String name = this.map instanceof SingleMap
                ? this.text("gui.list.item.name", this.map.getName())
                : this.text("gui.detail.part.name");
        return icon(material, name, lore);
    }

    private boolean checkGet() {
        // A vanished map triggers a rebuild, which shows the not-found barrier instead of giving
        // anything.
        if (!this.plugin.mapManager().exists(this.map)) {
            this.refresh();
            return false;
        }
        if (!this.canGet()) {
            this.messages().send(this.viewer, "general.no-permission");
            return false;
        }
        return true;
    }

    private void giveSingle() {
        if (this.checkGet() && this.map instanceof SingleMap single) {
            this.give(List.of(this.plugin.mapItems().singleItem(single, this.viewer)));
        }
    }

    private void givePart(final PosterMap poster, final int index) {
        if (this.checkGet()) {
            this.give(List.of(this.plugin.mapItems().partItem(poster, index, this.viewer)));
        }
    }

    private void giveAll() {
        if (this.checkGet()) {
            this.give(this.plugin.mapItems().itemsFor(this.map, this.viewer));
        }
    }

    private void give(final List<ItemStack> items) {
        // A true result from mapItems().give is reported to the viewer as inventory overflow.
        if (this.plugin.mapItems().give(this.viewer, items)) {
            this.messages().send(this.viewer, "general.inventory-overflow");
        }
    }

    private void rename() {
        if (!this.canRename()) {
            this.messages().send(this.viewer, "general.no-longer-allowed");
            this.refresh();
            return;
        }
        // The inventory is closed so the viewer can type the new name in chat; the answer arrives
        // later through the callback.
        this.viewer.closeInventory();
        this.messages().send(this.viewer, "command.rename.prompt", this.map.getName());
        this.plugin.chatPrompts().ask(this.viewer, answer -> {
            // Time passes before the answer arrives, so the viewer's presence, the rename
            // permission and the map's existence are all checked again.
            if (!this.viewer.isOnline()) {
                return;
            }
            if (!this.canRename()) {
                this.messages().send(this.viewer, "general.no-longer-allowed");
                return;
            }
            if (!this.plugin.mapManager().exists(this.map)) {
                this.messages().send(this.viewer, "general.map-not-found");
                return;
            }
            // An answer that sanitizes to an empty string is rejected without renaming; in both
            // outcomes the detail screen is reopened.
            final String name = MapManager.sanitizeName(answer);
            if (name.isEmpty()) {
                this.messages().send(this.viewer, "command.rename.invalid-name");
            } else {
                this.plugin.mapManager().rename(this.map, name);
                this.messages().send(this.viewer, "command.rename.success", this.map.getName(), this.map.getId());
            }
            this.open();
        }, () -> {
            // On cancel the message is always sent, but the screen reopens only if the viewer is
            // still online.
            this.messages().send(this.viewer, "command.rename.cancelled");
            if (this.viewer.isOnline()) {
                this.open();
            }
        });
    }

    /**
     * Goes back to the map list when this screen was opened from one, otherwise just closes the
     * inventory.
     */
    void back() {
        if (this.parent != null) {
            this.parent.open();
        } else {
            this.viewer.closeInventory();
        }
    }
}
