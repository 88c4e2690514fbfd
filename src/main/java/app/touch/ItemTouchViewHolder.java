package app.touch;

// Row side of a drag: told when the dragged row is dropped.
public interface ItemTouchViewHolder {
    void onItemMoveFinished();
}
