package app.soldavel.player.widgets;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.soldavel.player.components.CourseAdapter;
import app.soldavel.player.components.SiteAdapter;

/**
 * Up and down drags move the row in its adapter. A drag starts from a row's handle only: a long
 * press on a row asks to delete it.
 */
public class ItemTouchHelperCallback extends ItemTouchHelperExtension.Callback {

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter instanceof SiteAdapter) {
            ((SiteAdapter) adapter).move(from, to);
        } else if (adapter instanceof CourseAdapter) {
            ((CourseAdapter) adapter).move(from, to);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }
}
