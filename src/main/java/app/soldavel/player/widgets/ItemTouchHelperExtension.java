package app.soldavel.player.widgets;

import androidx.recyclerview.widget.ItemTouchHelper;

/**
 * Drag to reorder for the download box lists. Rows are dragged by their handle (startDrag); the
 * nested Callback is ItemTouchHelper's.
 */
public class ItemTouchHelperExtension extends ItemTouchHelper {

    public ItemTouchHelperExtension(ItemTouchHelper.Callback callback) {
        super(callback);
    }

    /**
     * Closes a row left swiped open. ItemTouchHelperCallback allows no swipe, so no row is ever
     * open and there is nothing to close.
     */
    public void closeOpened() {
    }
}
