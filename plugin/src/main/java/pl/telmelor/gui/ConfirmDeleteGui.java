/*
 * Shows a confirmation screen for deleting one image map, opened from the detail screen, which
 * passes itself as parent. The info icon sits in slot 13, and rows 3 to 5 hold four confirm panes
 * on the left and four cancel panes on the right, leaving column 4 empty. Confirming deletes the
 * map and moves on to the map list, while cancelling reopens the detail screen.
 */
package pl.telmelor.gui;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import pl.telmelor.ImageOnMapReborn;
import pl.telmelor.map.ImageMap;

/**
 * Delete confirmation: red panes on the left confirm, green panes on the
 * right cancel and return to the detail screen.
 */
public final class ConfirmDeleteGui extends Gui {

    private final ImageMap map;
    private final MapDetailGui parent;

    public ConfirmDeleteGui(final ImageOnMapReborn plugin, final Player viewer, final ImageMap map, final MapDetailGui parent) {
        super(plugin, viewer);
        this.map = map;
        this.parent = parent;
    }

    @Override
    protected String title() {
        return text("gui.delete.title", this.map.getName());
    }

    @Override
    protected void build() {
        set(13, icon(Material.FILLED_MAP, text("gui.delete.info.name"),
                lines("gui.delete.info.lore", this.map.getName(), this.map.getId(), this.map.getMapCount())));

        // The slot is row * 9 + column, so row 3 column 0 is slot 27 and row 5 column 8 is slot
        // 53.
        for (int row = 3; row < ROWS; row++) {
            for (int column = 0; column < 4; column++) {
                set(row * 9 + column, icon(Material.RED_STAINED_GLASS_PANE, text("gui.delete.confirm"),
                        lines("gui.delete.confirm-lore")), click -> delete());
            }
            for (int column = 5; column < 9; column++) {
                set(row * 9 + column, icon(Material.LIME_STAINED_GLASS_PANE, text("gui.delete.cancel"),
                        lines("gui.delete.cancel-lore")), click -> this.parent.open());
            }
        }
    }

    private void delete() {
        // Re-check: the viewer could have had delete rights revoked since this GUI opened.
        if (!this.parent.canDelete()) {
            this.messages().send(this.viewer, "general.no-longer-allowed");
            this.viewer.closeInventory();
            return;
        }
        // The existence check stops a second click, or a map already removed elsewhere, from
        // deleting twice or sending a false success message; the screen still navigates away in
        // either case.
        if (this.plugin.mapManager().exists(this.map)) {
            this.plugin.removeFromInventory(this.viewer, this.map);
            this.plugin.deleteImage(this.map);
            this.messages().send(this.viewer, "command.delete.success");
        }
        // Return to the map list if there is one, otherwise just close.
        if (this.parent.parent() != null) {
            this.parent.parent().open();
        } else {
            this.viewer.closeInventory();
        }
    }
}
