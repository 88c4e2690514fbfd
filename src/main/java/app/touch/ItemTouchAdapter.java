package app.touch;

// Adapter side of a drag: moves a row from one position to another while it is dragged.
public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
}
