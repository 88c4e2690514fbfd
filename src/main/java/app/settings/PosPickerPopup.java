/*
 * Lets the user pick a colour, a brightness and a size for the values stored under the viewerPos
 * keys, and shows a tinted, scaled preview. The constructor inflates the layout and loads the
 * stored values, which also finds the preview views. It then wires the bars and paints the
 * preview; loading must come first because the bars' starting positions and gradient come from the
 * loaded fields. Touches on the colour image and both bars update the shared fields and redraw the
 * preview, and savePreferences stores them with the computed colour.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvolio.dvrsecuritysolutions2.R;

import app.core.Localizer;
import app.core.SettingsPrefs;

public class PosPickerPopup
{
	private final View root;
	private ImageView previewImage;
	private SeekBar brightnessBar;
	private TextView sizeText;
	/**
	 * color is the opaque picked colour before brightness is applied; brightness is the bar
	 * progress minus 100, where 0 leaves the colour unchanged; size is the slider progress plus
	 * 30, used as a percentage scale.
	 */
	private int color, brightness, size;

	public PosPickerPopup(Context context)
	{
		root = View.inflate(context, R.layout.popup_pos_picker, null);
		loadPreferences(context);
		setupBars();
		setupSizeSlider();
		updatePreview();
	}

	public View getRoot()
	{
		return root;
	}

	/**
	 * Stores the computed colour together with the raw inputs that loadPreferences reads back to
	 * restore the controls.
	 */
	public void savePreferences(Context context)
	{
		SharedPreferences sp = SettingsPrefs.getSettings(context);
		int posColor = computeColor(color, brightness);
		sp.edit()
			.putInt("viewerPosColor", posColor)
			.putInt("viewerPosPicker", color)
			.putInt("viewerPosBright", brightness)
			.putInt("viewerPosSize", size)
			.apply();
	}

	private void setupBars()
	{
		// color picker
		ImageView pickerView = root.findViewById(R.id.color_picker);
		pickerView.setOnTouchListener(new ColorPickTouchListener());

		// brightness bar
		brightnessBar = root.findViewById(R.id.brightness_bar);
		// Progress is brightness plus 100, the inverse of BrightnessSeekListener, and the default
		// of 100 starts the bar at 200; the listener is attached afterwards, so this call does not
		// redraw.
		brightnessBar.setProgress(brightness + 100);
		brightnessBar.setOnSeekBarChangeListener(new BrightnessSeekListener());

		// color gradient from black/color/white
		int[] grad = { 0xFF000000, color, 0xFFFFFFFF };
		GradientDrawable dr = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, grad);
		brightnessBar.setProgressDrawable(dr);
	}

	private void loadPreferences(Context context)
	{
		SharedPreferences sp = SettingsPrefs.getSettings(context);
		int bg = sp.getInt("viewerBackgroundColor", 0xFFE7F2FE);
		int posColor = sp.getInt("viewerPosColor", 0xFFFFFFFF);
		int posPicker = sp.getInt("viewerPosPicker", 0xFF808080);
		int posBright = sp.getInt("viewerPosBright", 100);
		int posSize = sp.getInt("viewerPosSize", 70);

		View bgColorView = root.findViewById(R.id.preview_bg_color);
		previewImage = root.findViewById(R.id.preview_text_color);
		// OR-ing in 0xFF000000 makes a stored colour without alpha show as opaque.
		bgColorView.setBackgroundColor(0xFF000000 | bg);
		// The constructor's updatePreview then replaces this filter with one computed from the
		// loaded inputs.
		previewImage.setColorFilter(0xFF000000 | posColor, PorterDuff.Mode.MULTIPLY);
		color = posPicker;
		brightness = posBright;
		size = posSize;
	}

	private void setupSizeSlider()
	{
		SeekBar slider = root.findViewById(R.id.size_slider);
		// Slider zero is size 30, so the default of 70 gives progress 40.
		slider.setProgress(size - 30);
		slider.setOnSeekBarChangeListener(new SizeSeekListener());

		String posSize = Localizer.translateFormat("l10n_setting_pos_size", size);
		sizeText = root.findViewById(R.id.size_text);
		sizeText.setText(posSize);
	}

	private void updateBrightnessGradient()
	{
		int[] grad = { 0xFF000000, color, 0xFFFFFFFF };
		// Recolours the drawable that setupBars installed, so setupBars must have run first.
		GradientDrawable d = (GradientDrawable)brightnessBar.getProgressDrawable();
		d.setColors(grad);
		brightnessBar.setProgressDrawable(d);
	}

	@SuppressLint("ClickableViewAccessibility")
	private class ColorPickTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			// The cast requires a BitmapDrawable. Touch coordinates index the bitmap directly,
			// with no scaling from view to bitmap.
			Bitmap bitmap = ((BitmapDrawable)((ImageView)view).getDrawable()).getBitmap();
			if (bitmap == null) return false;
			int x = (int)motionEvent.getX();
			int y = (int)motionEvent.getY();
			if (x >= 0 && x < bitmap.getWidth() && y >= 0 && y < bitmap.getHeight())
			{
				int pixel = bitmap.getPixel(x, y);
				if ((pixel & 0xFF000000) == 0) return true; // transparent pixel
				// -1 is opaque white. It becomes grey at full brightness, which computeColor turns
				// back to white: 128 plus 127 times 1.0 gives 255 per channel.
				if (pixel == -1) // hit white
				{
					color = 0xFF808080; // grey
					brightnessBar.setProgress(200); // 100%
				}
				else
				{
					color = 0xFF000000 | pixel; // force opaque
					// Setting progress 100 fires BrightnessSeekListener, which sets brightness to
					// 0 so the picked colour is used unchanged.
					brightnessBar.setProgress(100); // neutral brightness
				}
				updateBrightnessGradient();
				updatePreview();
				return true;
			}
			return false;
		}
	}

	private class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			brightness = progress - 100;
			updatePreview();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}

	private class SizeSeekListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			size = progress + 30;
			sizeText.setText(Localizer.translateFormat("l10n_setting_pos_size", size));
			updatePreview();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}

	/**
	 * Positive brightness moves each channel toward 255 by that percent, and negative brightness
	 * scales it toward 0. Example: a channel of 64 at +50 gives 64 + (int)(191 * 0.5) = 159, and
	 * at -50 gives (int)(64 * 0.5) = 32. Alpha is forced opaque.
	 */
	private int computeColor(int pickerColor, int pickerBrightness)
	{
		int r = (pickerColor & 0x00FF0000) >> 16;
		int g = (pickerColor & 0x0000FF00) >> 8;
		int b = (pickerColor & 0x000000FF);
		int rDiff = 0xFF - r;
		int gDiff = 0xFF - g;
		int bDiff = 0xFF - b;

		float wb = pickerBrightness * 0.01f;
		if (wb > 0) // lighter
		{
			r += (int)(rDiff * wb);
			g += (int)(gDiff * wb);
			b += (int)(bDiff * wb);
		}
		else if (wb < 0) // darker
		{
			wb = 1f + wb; // darkening factor
			r = (int)(r * wb);
			g = (int)(g * wb);
			b = (int)(b * wb);
		}

		return 0xFF000000 | b | (g << 8) | (r << 16);
	}

	private void updatePreview()
	{
		int posColor = computeColor(color, brightness);
		// A multiply filter tints the preview image, and size is applied as a percent, so 70 gives
		// a scale of 0.7.
		previewImage.setColorFilter(posColor, PorterDuff.Mode.MULTIPLY);
		previewImage.setScaleX(size * 0.01f);
		previewImage.setScaleY(size * 0.01f);
	}
}
