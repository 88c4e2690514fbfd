package com.lanvolio.unixbased.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import app.ui.DisplayGlobals;
import app.ui.LogConfig;

/**
 * 24-hour timeline drawing record and event bars per channel, a time grid and a cursor. All times
 * are ms since midnight; listener callbacks get seconds. In zoom view (zoomView) the centre
 * line marks viewOffset; otherwise the cursor marks selectedTime.
 */
public class TimelineView extends View
{	private TimelineListener listener = null;
	private GestureDetector gestureDetector = null;
	public int visibleChannelMask;
	private int channelCount;
	public boolean interactive, zoomView;
	private long selectedTime, viewOffset, timeSpan;
	private final long[][] records, events;
	private boolean cursorGrabbed, pinching, stoppedFling, touching;
	private float velocity, flingDecay, pixelsPerMs, msPerPixel, lastPinchSpan;  
	private long suppressUntil; //milliSec-Time until which external time updates are ignored
	private int centerX, width, height; //set in 'onLayout' method 
	
	private static final int tapTolerance = (int) DisplayGlobals.dpToPx(40); //40 dp
	private static final float upperTrackOffset = DisplayGlobals.dpToPx(25); //25 dp
	private static final float trackSpacing = DisplayGlobals.dpToPx(20); //20 dp
	private static final long ONE_DAY_MS = 86400000L, ONE_HOUR_MS = 3600000L;
	
	private Paint cursorPaint, backgroundPaint, eventPaint, recordPaint, gridPaint, labelPaint;
	
	/** 
	 * Advances the fling motion by one frame 
	 */
	
	private void stepFling()
	{	viewOffset += (velocity * msPerPixel);
		velocity *= flingDecay;
		if (!zoomView || !touching)
		{	flingDecay -= .003f;
			if (flingDecay < 0f) flingDecay = 0f;
		}
		clampRange();
		// Once |velocity| is under 1 the fling ends. External time updates are then ignored for 3
		// s so they cannot jump the view back.
		if ((velocity < 1f) && (velocity > -1f))
		{	velocity = 0;
			suppressUntil = System.currentTimeMillis() + 3000;
			if ((listener != null) && (zoomView))
			{	if (!touching)
				{	long alignTime = viewOffset / 1000;
					listener.onTimeSelected((int) alignTime);
				}
				else listener.onTimeChanged((int) viewOffset / 1000);
			}
		}
		else if ((listener != null) && (zoomView))
			listener.onTimeChanged((int) viewOffset / 1000);
	}
	
	public TimelineView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		cursorGrabbed = pinching = stoppedFling = touching = false;
		selectedTime = 0; channelCount = 0; centerX = width = height = 0;
		velocity = 0f; flingDecay = 1f; pixelsPerMs = msPerPixel = 1f; lastPinchSpan =  0f;
		viewOffset = 0; timeSpan = ONE_DAY_MS; suppressUntil = 0;
		cursorPaint = backgroundPaint = eventPaint = recordPaint = gridPaint = labelPaint = null;
		records = new long[32][]; events = new long[32][];
		visibleChannelMask = 0; interactive = true; zoomView = false;
		init();
	}
	
	private void init()
	{	setFocusable(false); gestureDetector = new GestureDetector(getContext(), new GestureListener());
		initPaints();
	}
	
	/** 
	 * Converts a timePos in millis into the right pixel value on screen 
	 */
	
	private float timeToX(long millis)
	{	return ((millis - viewOffset) * pixelsPerMs);
	}
	
	/** 
	 * Converts a pixelPos on the timeline into millis 
	 */
	
	private long xToTime(float xPixel)
	{	return (long) (viewOffset + (xPixel * msPerPixel));
	}
	
	/** 
	 * Widens or shortens timeline based on the pinchDiff 
	 */
	
	private void pinchZoom(long spanChange, float inPixels)
	{	long newTimeSpan = timeSpan + spanChange;
		applyZoom(newTimeSpan, inPixels);
	}
	
	/** 
	 * Widens or shortens timeline based on the newTimeSpan 
	 */
	
	private void applyZoom(long newTimeSpan, float inPixels)
	{	if (width == 0) return;
		if (newTimeSpan < ONE_HOUR_MS) newTimeSpan = ONE_HOUR_MS;
		else if (newTimeSpan > ONE_DAY_MS) newTimeSpan = ONE_DAY_MS;
		float pinchRatio = (inPixels / width);
		// The span removed, in ms. Moving viewOffset by it times pinchRatio keeps the time
		// under inPixels fixed. Example: 24h to 12h at half width shifts the offset by 6h.
		float spanRemoved = timeSpan - newTimeSpan;
		viewOffset += (spanRemoved * pinchRatio);
		timeSpan = newTimeSpan;
		updateScale(); clampRange();
	}
	
	/** 
	 * Allocates screen-drawing objects 
	 */
	
	private void initPaints()
	{	backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(false);
		backgroundPaint.setDither(false);
		backgroundPaint.setFilterBitmap(false);
		backgroundPaint.setARGB(76, 0, 0, 0);
		backgroundPaint.setStyle(Style.FILL);
		
		cursorPaint = new Paint();
		cursorPaint.setAntiAlias(false);
		cursorPaint.setDither(false);
		cursorPaint.setFilterBitmap(false);
		cursorPaint.setARGB(255, 50, 255, 50);
		cursorPaint.setStrokeCap(Cap.SQUARE);
		cursorPaint.setStrokeWidth(DisplayGlobals.dpToPx(2));
		cursorPaint.setStyle(Style.STROKE);
		
		recordPaint = new Paint();
		recordPaint.setAntiAlias(false);
		recordPaint.setDither(false);
		recordPaint.setFilterBitmap(false);
		recordPaint.setARGB(255, 50, 50, 255);
		recordPaint.setStrokeCap(Cap.BUTT);
		recordPaint.setStrokeWidth(DisplayGlobals.dpToPx(1));
		recordPaint.setStyle(Style.STROKE);
		
		eventPaint = new Paint();
		eventPaint.setAntiAlias(false);
		eventPaint.setDither(false);
		eventPaint.setFilterBitmap(false);
		eventPaint.setARGB(255, 255, 50, 50);
		eventPaint.setStrokeCap(Cap.BUTT);
		eventPaint.setStrokeWidth(DisplayGlobals.dpToPx(1));
		eventPaint.setStyle(Style.STROKE);
		
		gridPaint = new Paint();
		gridPaint.setAntiAlias(false);
		gridPaint.setDither(false);
		gridPaint.setFilterBitmap(false);
		gridPaint.setARGB(255, 200, 200, 200);
		gridPaint.setStrokeCap(Cap.SQUARE);
		gridPaint.setStrokeWidth(1);
		gridPaint.setStyle(Style.STROKE);
		
		labelPaint = new Paint();		
		labelPaint.setAntiAlias(true);
		labelPaint.setDither(true);
		labelPaint.setARGB(255, 200, 200, 200);
		labelPaint.setTextAlign(Align.CENTER);
		labelPaint.setTextSize(DisplayGlobals.dpToPx(10));
	}
	
	/** 
	 * Zooms the timeline by a 'pinch' (two-finger-touch) gesture 
	 */
	
	private void handlePinch(MotionEvent e)
	{	float xCenter = (e.getX(0) + e.getX(1)) * .5f;
		float xDiff = e.getX(0) - e.getX(1); 
		float yDiff = e.getY(0) - e.getY(1);
		float distance = (float) Math.sqrt((xDiff * xDiff) + (yDiff * yDiff));
		// Example: width 1080 gives 80000 ms per pixel, so fingers closing by 10 px widen the span
		// by 800000 ms.
		long dayMsPerPixel = ONE_DAY_MS / width; //preCalculate the additional millis per screenPixel value
		if (lastPinchSpan != 0f)
		{	long msPerPinch = (long) (lastPinchSpan - distance) * dayMsPerPixel;
			// Zoom view anchors the zoom at x 0. Its drawing adds centerX, so the centre time
			// stays put.
			if (zoomView) pinchZoom(msPerPinch, 0f);
			else pinchZoom(msPerPinch, xCenter);
		}
		lastPinchSpan = distance;
	}
	
	/** 
	 * Refreshes pixelsPerMs and msPerPixel members 
	 */
	
	private void updateScale()
	{	if (width != 0) 
		{	pixelsPerMs = width / (float) timeSpan;
			msPerPixel = timeSpan / (float) width;
		}
	}
	
	/** 
	 * Checks whether the x-coordinate is near the cursor position on screen 
	 */
	
	private boolean isNearCursor(float x)
	{	if (zoomView) return false; //never consider for zoom view
		float cursorX = timeToX(selectedTime); long timeValOfX = xToTime(x);
		if ((selectedTime <= ONE_DAY_MS) || (timeValOfX <= ONE_DAY_MS))
			return (x > (cursorX - tapTolerance)) && (x < (cursorX + tapTolerance));
		else return true;
	}
	
	/** 
	 * Limits the track to view trackViews only within 24h window 
	 */
	
	private void clampRange()
	{	if (timeSpan < ONE_HOUR_MS)
			timeSpan = ONE_HOUR_MS;
		else if (timeSpan > ONE_DAY_MS)
			timeSpan = ONE_DAY_MS;
		// In zoom view viewOffset is the centre time, so it may reach the day's end. Otherwise the
		// visible window must end by midnight. Either clamp also stops a fling.
		if (viewOffset < 0)
		{	viewOffset = 0; velocity = 0;
		}
		else if (zoomView)
		{	if (viewOffset > ONE_DAY_MS)
			{	viewOffset = ONE_DAY_MS; velocity = 0;
			}
		}
		else if (viewOffset > (ONE_DAY_MS - timeSpan))
		{	viewOffset = (ONE_DAY_MS - timeSpan);
			velocity = 0;
		}
	}
	
	/** 
	 * Draws the cursor for fast-forward and play mode,
	 * and a center marker in zoom view
	 */
	
	private void drawCursor(Canvas canvas)
	{	if (zoomView)  //draw fixed center cursor
			canvas.drawLine(centerX, 0, centerX, height, cursorPaint);
		else
		{	//only draw when within the day
			if (selectedTime < ONE_DAY_MS)
			{	float xPos = timeToX(selectedTime);
				canvas.drawLine(xPos, 0, xPos, height, cursorPaint);
			}
		}
	}
	
	/** 
	 * Renders time spanning bars for every visible trackChannel into the view window 
	 */
	
	private void drawChannelBars(Canvas canvas, long[][] data, Paint paint, float vPos)
	{	float xOffset = zoomView ? centerX : 0;
		for (int ch = 0; ch < channelCount; ch++) 
		{	long[] channelData = data[ch];
			if ((channelData == null) || (channelData.length == 0)) continue;
			if ((visibleChannelMask & (1 << ch)) == 0) continue;
			// Data holds from,to pairs in ms; a trailing odd value is ignored. Bit ch of
			// visibleChannelMask must be set for the channel to draw.
			for (int i = 0; i < channelData.length - 1; i += 2)
			{	long fromTimePos = channelData[i];
				long toTimePos = channelData[i + 1];
				if (fromTimePos == toTimePos) toTimePos = fromTimePos + Math.max(60, (long) msPerPixel); //show it atleast as minimum record 
				float screenPosStart = timeToX(fromTimePos) + xOffset;
				float screenPosStop = timeToX(toTimePos) + xOffset;
				if ((screenPosStart < width) || (screenPosStop > 0))
					canvas.drawLine(screenPosStart, vPos, screenPosStop, vPos, paint);
			}
		}
	}
	
	/** 
	 * Draws horizontal time-axis values and their corresponding labels into the underlying component 
	 */
	
	private void drawTimeScale(Canvas canvas)
	{	float textY = DisplayGlobals.dpToPx(12), timeY = DisplayGlobals.dpToPx(15);
		float xOffset = zoomView ? centerX : 0;
		// Grid density by span: over 12h labels every 3rd hour; over 8h odd hours; over 6h every
		// hour. Over 3h, half-hour lines with hour labels; below that, 10-minute lines labelled
		// every 30 min.
		if (timeSpan > (ONE_HOUR_MS * 12))  //values depend on size of visible time range
		{	for (int i = 1; i < 24; i++)
			{	float x = timeToX(i * ONE_HOUR_MS) + xOffset;
				if ((x > 0) && (x < width)) 
				{	canvas.drawLine(x, timeY, x, height, gridPaint);
					if (i % 3 == 0) 
						canvas.drawText(String.format(Locale.getDefault(), "%02d:00", i), x, textY, labelPaint);
				}
			}
		}
		else if (timeSpan > (ONE_HOUR_MS * 8))
		{	for (int i = 1; i < 24; i++)
			{	float x = timeToX(i * ONE_HOUR_MS) + xOffset;
				if ((x > 0) && (x < width))
				{	canvas.drawLine(x, timeY, x, height, gridPaint);
					if (i % 2 != 0) 
						canvas.drawText(String.format(Locale.getDefault(), "%02d:00", i), x, textY, labelPaint);
				}
			}
		}
		else if (timeSpan > (ONE_HOUR_MS * 6))
		{	for (int i = 1; i < 24; i++)
			{	float x = timeToX(i * ONE_HOUR_MS) + xOffset;
				if ((x > 0) && (x < width))
				{	canvas.drawLine(x, timeY, x, height, gridPaint);
					canvas.drawText(String.format(Locale.getDefault(), "%02d:00", i), x, textY, labelPaint);
				}
			}
		}
		else if (timeSpan > (ONE_HOUR_MS * 3))
		{	for (int i = 1; i < 48; i++)
			{	float x = timeToX(i * (ONE_HOUR_MS/2)) + xOffset;
				if ((x > 0) && (x < width))
				{	canvas.drawLine(x, timeY, x, height, gridPaint);
					if (i % 2 == 0) 
						canvas.drawText(String.format(Locale.getDefault(), "%02d:00", i / 2), x, textY, labelPaint);
				}
			}
		}
		else
		{	for (int i = 1; i < 144; i++)
			{	float x = timeToX(i * (ONE_HOUR_MS / 6)) + xOffset;
				if ((x > 0) && (x < width))
				{	canvas.drawLine(x, timeY, x, height, gridPaint);
					if (i % 3 == 0) 
						canvas.drawText(String.format(Locale.getDefault(), "%02d:%d0", i / 6, i % 6), x, textY, labelPaint);
				}
			}
		}
	}
	
	public void setEvents(int channel, long... data)
	{	if ((channel >= 0) && (channel < channelCount))
			events[channel] = data;
		else if (LogConfig.verbose) Log.w("DS_TimelineView", "Invalid event data: ch." + channel);
	}
	
	public void setTime(int hour, int minute, int second)
	{	long newTime = (hour * ONE_HOUR_MS) + (minute * 60000L) + (second * 1000L);
		if (zoomView) 
			viewOffset = newTime;
		else 
			selectedTime = newTime;
		updateScale(); clampRange();
	}
	
	public void updateTime(int hour, int minute, int second)
	{	//don't update on suppressed state
		// The suppress window is set for 3 s after touch release, tap or fling end.
		if (System.currentTimeMillis() < suppressUntil) return;
		long newTime = (hour * ONE_HOUR_MS) + (minute * 60000L) + (second * 1000L);
		if (zoomView)
		{	if ((velocity == 0f) && (!touching))
				viewOffset = newTime;
			else return;
		}
		else
		{	if (cursorGrabbed) return; //don't update when user dragging
			else 
			{	viewOffset += (newTime - selectedTime);
				selectedTime = newTime;
			}
		}
		updateScale(); clampRange();
	}
	
	public void setRecords(int channel, long...data)
	{	if ((channel >= 0) && (channel < channelCount))
			records[channel] = data;
		else if (LogConfig.verbose) Log.w("DS_TimelineView", "Invalid record data: ch." + channel);
	}
	
	protected void onAttachedToWindow()
	{	super.onAttachedToWindow();
		if (gestureDetector == null) gestureDetector = new GestureDetector(getContext(), new GestureListener());
	}
	
	protected void onDetachedFromWindow()
	{	super.onDetachedFromWindow();
		listener = null; gestureDetector = null;
		reset();
	}
	
	protected void onDraw(Canvas canvas)
	{	super.onDraw(canvas);
		// The backing store is cleared first because backgroundPaint is only 76/255 opaque and
		// would otherwise pile up frame over frame.
		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR); //fully transparent
		canvas.drawRect(0, 0, width, height, backgroundPaint);
		if (velocity != 0f) stepFling();
		if (channelCount > 0)
		{	drawChannelBars(canvas, events, eventPaint, upperTrackOffset);
			drawChannelBars(canvas, records, recordPaint, upperTrackOffset + trackSpacing);
			drawTimeScale(canvas); drawCursor(canvas); //draw these items to top
		}
		// Redrawing while touched or moving drives stepFling frame by frame.
		if ((touching) || (velocity != 0f)) //refresh when moving track
			invalidate();
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom); 
		centerX = (right - left) / 2; width = (right - left); height = (bottom - top);
		updateScale();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent e)
	{	if (!interactive) 
		{	if (listener != null) listener.onRawTouch(e);
			return true;
		}
		gestureDetector.onTouchEvent(e);
		switch (e.getActionMasked())
		{	case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			{	if (listener != null) listener.onTouchStateChanged(true);
				if (e.getPointerCount() > 1)
				{	cursorGrabbed = false; pinching = true;
					lastPinchSpan = 0f; velocity = 0f;
				}
				else pinching = false;
				touching = true;
			} break; 
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_POINTER_UP:
			{	suppressUntil = System.currentTimeMillis() + 3000;
				if (pinching) lastPinchSpan = 0f;
				else if (cursorGrabbed) 
				{	if (listener != null)
						listener.onTimeSelected((int) (selectedTime / 1000));
				}
				if ((listener != null) && (e.getPointerCount() < 2)) 
					listener.onTouchStateChanged(false);
				cursorGrabbed = touching = false;
				if ((listener != null) && (velocity == 0f) && (zoomView)) 
					listener.onTimeSelected((int) (viewOffset / 1000)); 
			} break;
			case MotionEvent.ACTION_MOVE:
			{	if (e.getPointerCount() > 1)
				{	pinching = true; 
					handlePinch(e);
				}
			} break;
		}
		invalidate(); return true;
	}
	
	/** 
	 * Sets the amount of channels that are to be displayed on the timeline 
	 */
	
	public void setChannelCount(int count)
	{	if (count > 32)
		{	Log.w("DS_TimelineView", count + " channels not support");
			count = 32;
		}
		float trackThickness = trackSpacing;
		channelCount = count;
		if (count > 0)
		{	recordPaint.setStrokeWidth(trackThickness);
			eventPaint.setStrokeWidth(trackThickness);
		}
	}
	
	/** 
	 * Switches the zoom view (fixed center cursor, four hour span) on or off 
	 */
	
	public void setZoomView(boolean zoomView)
	{	this.zoomView = zoomView;
		// Zoom view always starts at a four-hour span.
		if (zoomView) timeSpan = ONE_HOUR_MS * 4;
	}
	
	/** 
	 * Registers an TimelineListener object 
	 */
	
	public void setOnTimelineListener(TimelineListener listener)
	{
		this.listener = listener;
	}
	
	/** 
	 * Clears all channel data and resets the scroll state 
	 */
	
	public void reset()
	{	clearData(); velocity = 0f;
		viewOffset = 0; cursorGrabbed = pinching = false;
	}
	
	/** 
	 * Clears cached channel data arrays 
	 */
	
	public void clearData()
	{	for (int i = 0; i < 32; i++) 
		{	records[i] = null; events[i] = null;
		}
	}
	
	/** 
	 * Writes the current time as hour, minute and second into out[3], out[4] and out[5] 
	 */
	
	public void getTimeFields(int[] out)
	{	long newTime = zoomView ? viewOffset : selectedTime;
		// Example: 3723000 ms gives 1 h, 2 min, 3 s. out needs at least 6 slots.
		long h = newTime / ONE_HOUR_MS, rem1 = newTime - (h * ONE_HOUR_MS);
		long m = rem1 / 60000, rem2 = rem1 - (m * 60000);
		long s = rem2 / 1000;
		out[3] = (int) h; out[4] = (int) m; out[5] = (int) s;
	}
	
	private class GestureListener implements GestureDetector.OnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e) 
		{	if (velocity != 0f)
			{	stoppedFling = true;
				velocity = 0f;
			}
			else if (!pinching)
			{	stoppedFling = false;
				cursorGrabbed = isNearCursor(e.getX());
			}
			return false;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{	if ((pinching) || ((zoomView) && (cursorGrabbed))) return false;
			//dismiss fling behaviour on pinch or cursor grabbage
			velocity = -velocityX * .01f; return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{	if (pinching) velocity = 0f;
			else if (cursorGrabbed)
			{	selectedTime = xToTime(e2.getX());
				// Kept within the day, 0 to ONE_DAY_MS - 1, before being reported.
				if (selectedTime < 0) selectedTime = 0;
				else if (selectedTime >= ONE_DAY_MS) selectedTime = ONE_DAY_MS - 1;
				if (listener != null) listener.onTimeChanged((int) (selectedTime / 1000));
			}
			else 
			{	if (zoomView)
				{	float dragPow = distanceX > 0f ? .05f : -.05f;
					// Averaged with the previous velocity and damped by .33. Zoom view adds a
					// quadratic term: distanceX 10 contributes 10 + 100 * .05 = 15.
					velocity = (velocity + distanceX + (distanceX*distanceX*dragPow)) * .33f;
					flingDecay = 1f; //reset dynamic friction factor
				}
				else 
				{	velocity = (velocity + distanceX + distanceX) * .33f;
					flingDecay = 1f; //reset dynamic friction factor
				}
			}
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {}
		@Override
		public boolean onSingleTapUp(MotionEvent e) 
		{	if (!stoppedFling)
			{	suppressUntil = System.currentTimeMillis() + 3000;
				if (zoomView)
				{	viewOffset = xToTime(e.getX() - centerX); clampRange();
					if (listener != null) 
						listener.onTimeSelected((int) (viewOffset / 1000));
				}
				else
				{	selectedTime = xToTime(e.getX());
					if (listener != null) 
						listener.onTimeSelected((int) (selectedTime / 1000));
				}
				invalidate();
			}
			return false;
		}
	}
	
	/** 
	 * Callback used to send updates to an external listener 
	 */
	
	public interface TimelineListener
	{
		void onTimeChanged(int seconds);
		void onRawTouch(MotionEvent e);
		void onTouchStateChanged(boolean touching);
		void onTimeSelected(int seconds);
	}
}
