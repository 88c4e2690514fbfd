/*
 * A FrameLayout overlay that fans two groups of buttons out from an anchor view and folds them
 * back. expand pads the layout to the anchor's on-screen position. It spreads the upper buttons
 * into columns that rise above the anchor and stacks the lower buttons below it, then fades the
 * overlay in. collapse moves every button back to translationY 0 and fades the overlay out. The
 * one listener on the overlay's own animator hides it after a fade-out and reports the state. A
 * button click or a touch release on the overlay collapses it. Without an anchor, expand and
 * collapse do nothing.
 */
package com.lanvolio.unixbased.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;

import app.ui.DisplayGlobals;

public class OverlayButton extends FrameLayout
{	private Button[] upperButtons, lowerButtons;
	private OverlayListener overlayListener;	
	private View anchor = null;
	private ButtonClickListener clickListener;
	/**
	 * Read by AnimationEndListener when a fade ends, to decide whether to hide the overlay.
	 */
	private boolean expanded = false;
	private int indentOffset = 0;
	private int buttonOffset = 0;
	
	public OverlayButton(Context context, AttributeSet attrs)
	{	super(context, attrs);
		init();
	}
	
	/** 
	 * Shifts views horizontally, starting with the last one;
	 * the offset grows by 'xStep' after every 'rowCapacity' views 
	 */
	
	private void spreadViewsX(int rowCapacity, float xStep, View...view)
	{	if (view == null) return;
		// Example: with rowCapacity 10 and 12 views, views 11 down to 2 get offset 0, and views 1
		// and 0 get xStep.
		int colCount = 0; float xOffset = 0f;
		for (int i = view.length; i > 0; i--)
		{	view[i - 1].setTranslationX(xOffset);
			colCount++;
			if (colCount >= rowCapacity)
			{	colCount = 0;
				xOffset += xStep;
			}
		}
	}
	
	/** 
	 * Moves lower buttons to the last 'collapsed' point (along y-Axis) 
	 */
	
	private void animateLowerButtons(Interpolator interpolator) 
	{	if (lowerButtons == null || (lowerButtons.length < 1)) return;
		for (Button button : lowerButtons)
			button.animate().setInterpolator(interpolator).setDuration(200).translationY(0f).start();
	}
	
	/** 
	 * Moves upper buttons to the last 'collapsed' point (along y-Axis) 
	 */
	
	private void animateUpperButtons(Interpolator interpolator) 
	{	if (upperButtons == null || (upperButtons.length < 1)) return;
		for (Button button : upperButtons)
			button.animate().setInterpolator(interpolator).setDuration(200).translationY(0f).start();
	}
	 
	/** 
	 * Inits local members, the animation listener and the touch handling 
	 */
	
	private void init()
	{	setClipToPadding(false); clickListener = new ButtonClickListener();
		// This listener serves every animation started through this view's animate(), so it fires
		// after both the expand fade-in and the collapse fade-out.
		animate().setListener(new AnimationEndListener()).setDuration(200);
		setOnTouchListener((OnTouchListener) (View v, MotionEvent event) ->
		{	return handleTouch(v,event);
		});
	}
	
	private boolean handleTouch(View v, MotionEvent event)
	{
		// Returning true consumes the whole gesture, so touches never reach views under the
		// overlay while it is shown.
		if (event.getAction() == MotionEvent.ACTION_UP) collapse();
		return true;
	}
	
	/** 
	 * Positions lower buttons (along y-Axis) 
	 */
	
	private void positionLowerButtons(Interpolator interpolator)
	{	if (lowerButtons == null || (lowerButtons.length < 1)) return;
		// Starting farY at the anchor's height puts the first lower button just under the anchor,
		// because expand already pads the top to the anchor's top edge.
		int w = getResources().getDisplayMetrics().widthPixels, h = getResources().getDisplayMetrics().heightPixels, farY = anchor.getHeight();
		for (Button button: lowerButtons)
		{	button.setTranslationY(0f); //reset position
			button.animate().setInterpolator(interpolator).setDuration(200).translationY(farY).start();
			button.measure(w, h); farY += button.getMeasuredHeight()+buttonOffset;
		}
	}
	
	/** 
	 * Arranges the upper buttons in rows and columns (spread along y-Axis)
	 */
	
	private void positionUpperButtons(Interpolator interpolator, int rowCapacity)
	{	if (upperButtons == null || (upperButtons.length < 1)) return;
		int w = getResources().getDisplayMetrics().widthPixels, h = getResources().getDisplayMetrics().heightPixels, colCount = 0;
		int farY = 0; float xOff = DisplayGlobals.dpToPx(50);
		for (Button button: upperButtons)
		{	button.measure(w, h); farY -= button.getMeasuredHeight();
			// This adds to the X that spreadViewsX set just before, so each column is pulled left
			// by the button's width and the indent and pushed right by 50 dp.
			button.setTranslationX(button.getTranslationX() - button.getMeasuredWidth() - indentOffset + xOff);
			button.setTranslationY(0f); //reset position
			button.animate().setInterpolator(interpolator).setDuration(200).translationY(farY).start();
			colCount++; farY -= buttonOffset;
			// After rowCapacity buttons, farY restarts at 0, and the next group stacks upward
			// again in the column that spreadViewsX shifted.
			if (colCount >= rowCapacity) { colCount = 0; farY = 0; }
		}
	}
	
	public void collapse()
	{	if (anchor == null) return;
		expanded = false;
		AnticipateInterpolator interpolator = new AnticipateInterpolator(2f);
		animateUpperButtons(interpolator); animateLowerButtons(interpolator);
		animate().setInterpolator(interpolator).alpha(0f).start();
	}
	
	public void setButtonSelected(int id, boolean selected)
	{	if (upperButtons == null) return;
		for (Button button: upperButtons)
		{	if (((Integer) button.getTag()).intValue() == id)
				button.setSelected(selected);
		}
	}
	
	public void expand()
	{	if (anchor == null) return;
		int[] anchorPosition = new int[2]; anchor.getLocationOnScreen(anchorPosition);
		int[] myPosition = new int[2]; getLocationOnScreen(myPosition);
		// The padding moves the children's origin to the anchor's top-left corner, relative to
		// this layout, plus the indent.
		int leftPadding = anchorPosition[0] - myPosition[0] + indentOffset,
		topPadding = anchorPosition[1] - myPosition[1];
		setPadding(leftPadding, topPadding, 0, 0);
		// This must run before positionUpperButtons, which adds to the translationX set here;
		// otherwise offsets would pile up on each expand.
		spreadViewsX(10, DisplayGlobals.dpToPx(160), upperButtons);
		OvershootInterpolator interpolator = new OvershootInterpolator(2f);
		// expanded is set before the fade starts, so the end listener does not hide the overlay
		// again.
		expanded = true; positionUpperButtons(interpolator,10);
		// Alpha is zeroed before the view is made visible, so it never flashes at full opacity.
		positionLowerButtons(interpolator); setAlpha(0f); setVisibility(View.VISIBLE);
		animate().setInterpolator(interpolator).alpha(1f).start();
	}
	
	public int getButtonCount()
	{	int count = 0;
		if (upperButtons != null) count += upperButtons.length;
		if (lowerButtons != null) count += lowerButtons.length;
		return count;
	}
	
	public void setAnchor(View anchor)
	{
		this.anchor = anchor;
	}
	
	public void setButtonOffsetDp(int offset)
	{
		buttonOffset = (int) DisplayGlobals.dpToPx(offset);
	}
	
	public void setIndentOffsetDp(int offset)
	{
		indentOffset = (int) DisplayGlobals.dpToPx(offset);
	}
	
	public void setLowerButtons(Button...buttons)
	{	this.lowerButtons = buttons;
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		for (Button button: buttons)
		{	addView(button, params);
			button.setOnClickListener(clickListener);
		}
	}
	
	public void setOnOverlayListener(OverlayListener listener)
	{	this.overlayListener = listener;
	}
	
	public void setUpperButtons(Button... buttons)
	{	this.upperButtons = buttons;
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		for (Button button: buttons)
		{	addView(button, params);
			button.setOnClickListener(clickListener);
		}
	}
	
	private class ButtonClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{	if (overlayListener != null) overlayListener.onButtonClick(v);
			collapse();
		}
	}
	
	private class AnimationEndListener implements Animator.AnimatorListener
	{
		@Override
		public void onAnimationStart(Animator animation) { }
		@Override
		public void onAnimationRepeat(Animator animation) { }
		@Override
		public void onAnimationCancel(Animator animation) { }
		@Override
		public void onAnimationStart(Animator animation, boolean isReverse) { }
		@Override
		public void onAnimationEnd(Animator animation, boolean isReverse) { }
		@Override
		public void onAnimationEnd(Animator animation) 
		{	if (!expanded) setVisibility(View.INVISIBLE);
			if (overlayListener != null) overlayListener.onOverlayStateChanged(expanded);
		}
	}
	
	public interface OverlayListener
	{
		void onOverlayStateChanged(boolean expanded);
		void onButtonClick(View clickedButton);
	}
}
