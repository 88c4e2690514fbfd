/*
 * ItemTouchHelper asks getMovementFlags for the allowed directions and calls onMove each time the
 * dragged row passes another. It calls clearView once the row settles. This callback passes the
 * two adapter positions to the adapter, whose return value tells the helper whether the move
 * happened. Afterwards it tells the row that the drag finished, if the row implements
 * ItemTouchViewHolder.
 */
package touch;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.touch.ItemTouchAdapter;
import app.touch.ItemTouchViewHolder;

// Vertical drag of rows, started from a handle through ItemTouchHelper.startDrag; swiping is left to
// SwipeRevealListener.
public class DragCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;

    public DragCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The swipe flags are 0, so the helper never swipes a row through this callback.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Adapter positions are read at the time of the move, so they reflect every earlier move
        // in the same drag.
        return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The helper's own cleanup of the row runs first, before the row is told.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder)
            ((ItemTouchViewHolder) viewHolder).onItemMoveFinished();
    }
}
