/*
 * Drags one target view along a single axis between translation 0, counted as open, and maxOffset,
 * counted as closed, whose sign sets the direction. Touches go through a GestureDetector: the down
 * records the base translation, scrolls past the slop move and clamp the view while logging recent
 * positions, and a fling settles by the direction of those positions. When the detector leaves a
 * release unhandled, onTouch settles by position instead, choosing the nearer end. Nothing moves
 * until setTarget supplies a view.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;

public class SwipeTouchListener implements View.OnTouchListener
{
    public interface SwipeCallback
    {
        void onPress();
        void onTap(final boolean isOpened);
    }

    private boolean horizontal;
    private float touchSlop;
    private float baseTranslation;
    private float downPosition;
    private int maxOffset;
    private final GestureDetector gestureDetector;
    private final ArrayList<Float> velocitySamples;
    private View target;
    private SwipeCallback listener;

    public SwipeTouchListener(Context context) {
        this.horizontal = false;
        // -1 makes any movement exceed the slop until setTarget reads the real value.
        this.touchSlop = -1;
        this.baseTranslation = 0.0f;
        this.downPosition = 0.0f;
        this.maxOffset = 0;
        this.velocitySamples = new ArrayList<>();
        this.target = null;
        this.listener = null;

        this.gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (target == null) return true;
                if (listener != null) {
                    listener.onPress();
                }

                // With horizontal set the Y axis is tracked; otherwise X.
                if (horizontal) {
                    baseTranslation = target.getTranslationY();
                    downPosition = e.getRawY();
                } else {
                    baseTranslation = target.getTranslationX();
                    downPosition = e.getRawX();
                }
                clearSamples();
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {}

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) {
                    listener.onTap(isOpen());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (target == null) return true;
                float diff = (horizontal ? e2.getRawY() : e2.getRawX()) - downPosition;
                // Inside the slop the view is held at its base and the samples are dropped, so a
                // small jitter can't count as a fling.
                if (Math.abs(diff) > touchSlop) {
                    float newTrans = baseTranslation + diff;
                    // A negative maxOffset confines travel to [maxOffset, 0], a positive one to
                    // [0, maxOffset].
                    if (maxOffset < 0) {
                        if (newTrans > 0) newTrans = 0;
                        if (newTrans < maxOffset) newTrans = maxOffset;
                    } else {
                        if (newTrans < 0) newTrans = 0;
                        if (newTrans > maxOffset) newTrans = maxOffset;
                    }

                    addSample(newTrans);
                    if (horizontal) {
                        target.setTranslationY(newTrans);
                    } else {
                        target.setTranslationX(newTrans);
                    }
                } else {
                    clearSamples(); // not swiping
                    if (horizontal) {
                        target.setTranslationY(baseTranslation);
                    } else {
                        target.setTranslationX(baseTranslation);
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {}

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float velocity = computeVelocity();
                // Returning false leaves the release unhandled, so onTouch settles by position.
                if (velocity == 0) return false;

                // Movement toward 0 opens: with maxOffset 200, positions falling from 180 to 120
                // give -60 and open.
                boolean shouldOpen = (maxOffset > 0 && velocity < 0) || (maxOffset < 0 && velocity > 0);
                settle(shouldOpen);
                return true;
            }
        });
    }

    private void addSample(float value) {
        // Drops the oldest before adding once more than five are held, so at most six positions
        // are kept.
        if (velocitySamples.size() > 5) velocitySamples.remove(0);
        velocitySamples.add(value);
    }

    /**
     * The summed differences reduce to last minus first, the net change over the kept positions
     * with no time factor; fewer than two samples give 0.
     */
    private float computeVelocity() {
        float first = Float.MAX_VALUE;
        float velocity = 0;
        for (float sample : velocitySamples) {
            if (first == Float.MAX_VALUE) {
                first = sample;
                continue;
            }
            velocity += sample - first;
            first = sample;
        }
        return velocity;
    }

    private void clearSamples() {
        velocitySamples.clear();
    }

    public boolean isOpen() {
        if (target == null) return false;
        float trans = horizontal ? target.getTranslationY() : target.getTranslationX();
        // Open means nearer 0 than maxOffset: with maxOffset -200 the midpoint is -100, so -60
        // counts as open and -150 does not.
        float offs = 0.5f * maxOffset;

        if ((offs < 0 && offs < trans) ||
                (offs > 0 && offs > trans)) return true;
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (target == null) return false;
        // When the detector reports an event unhandled, such as a release after a scroll with no
        // fling, the view settles at the nearer end: maxOffset 200 with translation 80 opens to 0,
        // with 150 closes to 200.
        if (!gestureDetector.onTouchEvent(event)) {
            if (event.getAction() == MotionEvent.ACTION_UP ||
                event.getAction() == MotionEvent.ACTION_CANCEL) {
                float trans = horizontal ? target.getTranslationY() : target.getTranslationX();
                float offs = 0.5f * maxOffset;
                boolean shouldOpen = (maxOffset > 0 && trans - offs < 0) || (maxOffset < 0 && trans - offs > 0);
                settle(shouldOpen);
            }
        }
        return true;
    }

    public void setListener(SwipeCallback listener) {
        this.listener = listener;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public void setTarget(View target) {
        this.target = target;
        if (target != null) {
            // Passing null leaves the previous slop in place.
            this.touchSlop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();
        }
    }

    public void setMaxOffset(int maxOffset) {
        this.maxOffset = maxOffset;
    }

    public void settle(boolean open) {
        if (target == null) return;
        // Opening animates to 0 and closing to maxOffset; the duration in ms equals the distance
        // in dp.
        float targetTransl = open ? 0.0f : maxOffset;
        long time = (long)(Math.abs(targetTransl - (horizontal ? target.getTranslationY() : target.getTranslationX())) / DisplayGlobals.getDensity());
        ViewPropertyAnimator animator = target.animate().setDuration(time);
        if (horizontal) {
            animator.translationY(targetTransl);
        } else {
            animator.translationX(targetTransl);
        }
        animator.start();
    }
}
