package com.lanvolio.unixbased.view;

import android.app.Activity;

/**
 * Callbacks of a RenderView and its render modules. Every callback does nothing unless overridden.
 * The view clears owner when it is detached.
 */
public abstract class RenderListener {
    public Activity owner;

    public RenderListener(Activity owner) {
        this.owner = owner;
    }

    /** A single tap; channel is the current channel after the tap. */
    public void onChannelSelected(int x, int y, int channel) { }

    /** A double tap on the tile of channel. */
    public void onChannelTouch(int x, int y, int channel) { }

    /** The layout mode that the view has just applied. */
    public void onSortModeChanged(int mode) { }

    /** A swipe in the zoomed view: true for the next channel, false for the previous. */
    public void onPageChanged(boolean forward) { }

    /** Pinch-open in the page view: zoom the current channel. */
    public void onGestureBegin() { }

    /** Pinch-close in the zoomed view: back to the page view. */
    public void onGestureEnd() { }

    /** Bit i set for each channel i now shown; -1 for all channels. */
    public void onChannelMaskChanged(int mask) { }

    /** PTZ drag: direction bits 1 up, 2 down, 4 left, 8 right (0 inside the dead zone). */
    public void onPtzMove(int direction, float speed, int channel) { }

    /** PTZ touch released. */
    public void onPtzStop(int channel) { }

    /** PTZ pinch: 16 zoom in, 32 zoom out, 0 none. */
    public void onPtzZoom(int action, int channel) { }

    /** A drag reorder finished; order maps slots to channels. */
    public void onOrderChanged(byte[] order) { }
}
