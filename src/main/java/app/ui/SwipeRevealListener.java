/*
 * Drags a row view sideways to uncover the views passed in, whose widths plus horizontal margins
 * set how far the row can travel. A down records the start, moves past the touch slop translate
 * the row within its range, and a release animates it fully open or back to 0; a GestureDetector
 * fed every event forwards long presses and single taps to the callback. Static fields are shared
 * by every instance: one lock ignores all touches, one swallows them, and activeView remembers the
 * last dragged row so that dragging another closes it.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class SwipeRevealListener implements View.OnTouchListener
{
    public static boolean globallyLocked = false;
    public static boolean touchBlocked = false;
    @SuppressLint("StaticFieldLeak")
    public static View activeView = null;
    public interface SwipeRevealCallback
    {
        void onLongPress();
        void onSingleTap(View view);
        void onSettled(View view);
        void onTouchEnd(View view, boolean hasMoved);
    }

    private boolean hasMoved = false;
    private boolean rightToLeft = true;
    private float touchSlop = 0;
    private float downX = 0;
    private float startTranslation = 0;

    private SwipeRevealCallback callback = null;
    private GestureDetector gestureDetector = null;
    private View[] views = null;
    private View currentView = null;

    public SwipeRevealListener(View... v) {
        this(true, v);
    }

    public SwipeRevealListener(boolean rightLeft, View... v) {
        if (v != null && v.length > 0) {
            // setViews only builds a detector when none exists, so at most one is created per
            // listener.
            this.gestureDetector = new GestureDetector(v[0].getContext(), new LongPressForwarder());
            this.gestureDetector.setOnDoubleTapListener(new TapConfirmListener());
        }
        setViews(v);
        setRightToLeft(rightLeft);
    }

    private class TapConfirmListener implements GestureDetector.OnDoubleTapListener
    {
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            // Taps are reported only when the row sat at translation 0 when the touch began.
            if (callback != null && startTranslation == 0) {
                callback.onSingleTap(currentView);
            }
            return false;
        }

        public boolean onDoubleTap(MotionEvent ev) { return false; }
        public boolean onDoubleTapEvent(MotionEvent ev) { return false; }
    }

    private class LongPressForwarder implements GestureDetector.OnGestureListener
    {
        public void onLongPress(MotionEvent ev) {
            if (callback != null) {
                callback.onLongPress();
            }
        }

        public boolean onDown(MotionEvent ev) { return false; }
        public boolean onFling(MotionEvent ev1, MotionEvent ev2, float vx, float vy) { return false; }
        public void onShowPress(MotionEvent ev) { }
        public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float dx, float dy) { return false; }
        public boolean onSingleTapUp(MotionEvent ev) { return false; }
    }

    private void settle(View view)
    {
        // Trace with 300 px total, right to left: a drag from 0 to -150 passes the 100 px
        // threshold and opens to -300, a drag to -60 snaps back to 0, and dragging an open row
        // right by under 100 leaves it open.
        int threshold = getTotalWidth() / 3;
        float diff = view.getTranslationX() - startTranslation;
        float absDiff = Math.abs(diff);
        if (absDiff > threshold) {
            animateView(view, diff < 0);
        } else {
            animateView(view, diff > 0);
        }
    }

    private boolean isInRange(View v, float x)
    {
        int w = v.getWidth();
        // x is in the view's own coordinates, so touches on either edge or beyond it fall outside.
        if (x <= 0 || x >= w) {
            return false;
        }

        return true;
    }

    private int getTotalWidth()
    {
        if (views == null) { return 0; }

        int w = 0;
        for (View view : views) {
            // Each view's layout params must be MarginLayoutParams or the cast throws; widths read
            // 0 before layout.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            w += view.getWidth() + params.leftMargin + params.rightMargin;
        }

        return w;
    }

    public void animateView(View view, boolean drawerOpen)
    {
        float transl = 0.0f;
        final int totalWidth = getTotalWidth();
        // Right to left, drawerOpen true targets -totalWidth and false targets 0; left to right,
        // false targets +totalWidth and true targets 0, so passing !rightToLeft always lands on 0.
        if ((rightToLeft && drawerOpen) || (!rightToLeft && !drawerOpen)) {
            transl = totalWidth;
            if (rightToLeft) transl = -transl;
        }
        // Duration in ms equals the distance in dp: 300 px at density 2 lasts 150 ms.
        long time = (long)(Math.abs(transl - view.getTranslationX()) / DisplayGlobals.getDensity());
        view.animate().translationX(transl).setInterpolator(new DecelerateInterpolator()).setDuration(time).start();
        // onSettled fires as the animation starts, not when it ends.
        if (callback != null) {
            callback.onSettled(view);
        }
    }

    public void setViews(View... v)
    {
        if (v != null && v.length >= 1) {
            views = v;
        } else {
            views = null;
        }

        if (v != null && v.length > 0) {
            if (gestureDetector == null) {
                this.gestureDetector = new GestureDetector(v[0].getContext(), new LongPressForwarder());
                this.gestureDetector.setOnDoubleTapListener(new TapConfirmListener());
            }
        }

        if (views != null && views.length > 0) {
            touchSlop = ViewConfiguration.get(views[0].getContext()).getScaledTouchSlop();
        }
    }

    public void setCallback(SwipeRevealCallback callback)
    {
        this.callback = callback;
    }

    public void setRightToLeft(boolean rightLeft)
    {
        this.rightToLeft = rightLeft;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (views == null || globallyLocked) {
            return false;
        }
        if (gestureDetector != null) {
            // The detector sees every event before the range and block checks, so taps and long
            // presses register even for touches this method then ignores.
            gestureDetector.onTouchEvent(event);
        }
        int action = event.getAction();
        boolean isRelease = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_OUTSIDE;
        // Releases skip the range check so a row whose edge moved away from the finger still
        // settles.
        if (!isRelease && !isInRange(v, event.getX())) {
            return false;
        }
        currentView = v;
        // Blocked events are consumed without moving anything, but currentView is still updated
        // for the tap callback.
        if (touchBlocked) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startTranslation = v.getTranslationX();
                downX = event.getRawX();
                hasMoved = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP: {
                if (!hasMoved) {
                    // A touch that never passed the slop returns the row to translation 0.
                    animateView(v, !rightToLeft);
                } else {
                    // settle
                    settle(v);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float diff = (event.getRawX() - downX);
                if (Math.abs(diff) > touchSlop) {
                    hasMoved = true;
                    // Starting a drag on another row closes the previously dragged one, keeping
                    // one row out at a time.
                    if (activeView != null && activeView != v) {
                        animateView(activeView, !rightToLeft);
                    }
                    activeView = v;
                    int totalWidth = getTotalWidth();
                    // Clamped to the travel range: right to left with 300 px total and a start of
                    // 0, diff -400 gives -300 and diff +50 gives 0.
                    float newTrans = startTranslation + diff;
                    if (rightToLeft) {
                        if (newTrans > 0) newTrans = 0;
                        if (newTrans < -totalWidth) newTrans = -totalWidth;
                    } else {
                        if (newTrans < 0) newTrans = 0;
                        if (newTrans > totalWidth) newTrans = totalWidth;
                    }
                    v.setTranslationX(newTrans);
                }
                break;
            }
            default: break;
        }

        // Runs after every handled event, not only on release. hasMoved says whether this
        // touch has passed the slop.
        if (callback != null) {
            callback.onTouchEnd(v, hasMoved);
        }

        // Consuming every in-range event keeps the following moves and release coming to this
        // listener.
        return true;
    }
}
