/*
 * Builds a popup for choosing two colors, the viewer background and the OSD text, each kept as a
 * base color picked from an image plus a brightness offset from -100 to 100. The constructor
 * inflates the layout, wires the two radio buttons, loads saved values into fields, then hooks up
 * the picker image and the brightness bar. The checked radio button decides which pair of fields
 * touches and bar moves change, and previewColors redraws both previews from all four fields.
 * saveColors writes the blended colors and also the raw picker values, so a later panel can
 * restore its state.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.lanvolio.dvrsecuritysolutions2.R;

import app.core.Localizer;
import app.core.SettingsPrefs;

import app.ui.LogConfig;

public class ColorPickerPanel
{
	private final View rootView;
	private SeekBar brightnessBar;
	private View backgroundPreview;
	private ImageView textPreview;
	private RadioButton backgroundRadio;
	/**
	 * With osdColor and osdBright, holds a picked base color and its brightness offset; the bar's
	 * progress is the offset plus 100, so progress 0, 100 and 200 mean offsets -100, 0 and +100.
	 */
	private int backgroundColor;
	private int backgroundBright;
	private int osdColor;
	private int osdBright;

	public ColorPickerPanel(Context context)
	{
		rootView = View.inflate(context, R.layout.popup_color_picker, null);
		// The radio buttons must exist before setupViews, which reads backgroundRadio. loadColors
		// must also run before it, so the bar starts at the stored offset.
		setupCheckboxes();
		loadColors(context);
		setupViews();
	}

	private void setupViews()
	{
		ImageView colorPicker = (ImageView)rootView.findViewById(R.id.color_picker);
		colorPicker.setOnTouchListener(new ColorTouchListener());

		brightnessBar = (SeekBar)rootView.findViewById(R.id.brightness_bar);

		if(backgroundRadio.isChecked())
		{
			brightnessBar.setProgress(backgroundBright + 100);
		}
		else
		{
			brightnessBar.setProgress(osdBright + 100);
		}

		brightnessBar.setOnSeekBarChangeListener(new BrightnessChangeListener());

		// The black, base color, white stops mirror blendColor: progress 0 gives black, 100 the
		// base color and 200 white.
		int[] colors = {Color.BLACK, backgroundColor, Color.WHITE};

		GradientDrawable gradientDrawable = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, colors);
		brightnessBar.setProgressDrawable(gradientDrawable);
	}

	private void loadColors(Context context)
	{
		SharedPreferences settings = SettingsPrefs.getSettings(context);
		// Each default applies only to a key never saved. The Color keys hold blended results,
		// while the Picker and Bright keys hold the pieces this panel edits.
		int backgroundColor = settings.getInt("viewerBackgroundColor", 0xFFE7F2FE);
		int osdColor = settings.getInt("viewerOsdColor", 0xFFFFFFFF);
		int backgroundPicker = settings.getInt("viewerBackgroundPicker", 0xFF0080FF);
		int backgroundBright = settings.getInt("viewerBackgroundBright", 90);
		int osdPicker = settings.getInt("viewerOsdPicker", 0xFF808080);
		int osdBright = settings.getInt("viewerOsdBright", 100);

		backgroundPreview = rootView.findViewById(R.id.preview_bg_color);
		textPreview = (ImageView)rootView.findViewById(R.id.preview_text_color);

		// Until the first edit, the previews show the stored blended colors with alpha forced
		// opaque, not a fresh blend of the picker values.
		backgroundPreview.setBackgroundColor(0xFF000000 | backgroundColor);
		textPreview.setColorFilter(0xFF000000 | osdColor, PorterDuff.Mode.MULTIPLY);

		// The fields take the picker base and offset, so editing resumes from the last saved
		// choice.
		this.backgroundColor = backgroundPicker;
		this.backgroundBright = backgroundBright;
		this.osdColor = osdPicker;
		this.osdBright = osdBright;
	}

	private void setupCheckboxes()
	{
		final ColorPickerPanel panel = this;
		CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> panel.onCheckChanged(buttonView, isChecked);

		backgroundRadio = (RadioButton)rootView.findViewById(R.id.bg_color_check);
		final RadioButton osdRadio = (RadioButton)rootView.findViewById(R.id.osd_color_check);

		backgroundRadio.setText(Localizer.translate("l10n_setting_bg_color"));
		backgroundRadio.setOnCheckedChangeListener(listener);

		osdRadio.setText(Localizer.translate("l10n_setting_osd_color"));
		osdRadio.setOnCheckedChangeListener(listener);
	}

	/**
	 * Runs for each radio button whose checked state changes and reads backgroundRadio directly,
	 * so repeated calls give the same result. Moving the bar fires onProgressChanged, which writes
	 * the newly selected target's own offset back to it before the gradient is recolored.
	 */
	private void onCheckChanged(CompoundButton buttonView, boolean isChecked)
	{
		if(backgroundRadio.isChecked())
		{
			brightnessBar.setProgress(backgroundBright + 100);
		}
		else
		{
			brightnessBar.setProgress(osdBright + 100);
		}

		updateGradient();
	}

	/**
	 * Recolors the bar's existing drawable in place, relying on setupViews having installed a
	 * GradientDrawable for the cast.
	 */
	private void updateGradient()
	{
		int[] colors = {Color.BLACK, backgroundRadio.isChecked() ? backgroundColor : osdColor, Color.WHITE};
		GradientDrawable gradientDrawable = (GradientDrawable)brightnessBar.getProgressDrawable();
		gradientDrawable.setColors(colors);
		brightnessBar.setProgressDrawable(gradientDrawable);
	}

	/**
	 * Both previews are redrawn on each call, replacing the stored colors shown by loadColors with
	 * fresh blends.
	 */
	private void previewColors()
	{
		int previewBgColor = blendColor(backgroundColor, backgroundBright);
		int previewTxtColor = blendColor(osdColor, osdBright);
		backgroundPreview.setBackgroundColor(previewBgColor);
		textPreview.setColorFilter(previewTxtColor, PorterDuff.Mode.MULTIPLY);
	}

	public View getView()
	{
		return rootView;
	}

	/**
	 * Blends each base color with its offset again, so the stored result matches what the preview
	 * showed.
	 */
	public void saveColors(Context context)
	{
		SharedPreferences settings = SettingsPrefs.getSettings(context);
		final int bgColor = blendColor(backgroundColor, backgroundBright);
		final int txtColor = blendColor(osdColor, osdBright);

		if(LogConfig.verbose)
		{
			Log.i("3R_Setting", "Save colors");
			Log.v("3R_Setting", "Background color: " + bgColor);
			Log.v("3R_Setting", "Background picker: " + backgroundColor);
			Log.v("3R_Setting", "Background bright: " + backgroundBright);
			Log.v("3R_Setting", "OSD color: " + txtColor);
			Log.v("3R_Setting", "OSD picker: " + osdColor);
			Log.v("3R_Setting", "OSD bright: " + osdBright);
		}

		// All six keys go in one edit so they are applied together; apply() updates memory at once
		// and writes to disk asynchronously.
		settings.edit()
			.putInt("viewerBackgroundColor", bgColor)
			.putInt("viewerBackgroundPicker", backgroundColor)
			.putInt("viewerBackgroundBright", backgroundBright)
			.putInt("viewerOsdColor", txtColor)
			.putInt("viewerOsdPicker", osdColor)
			.putInt("viewerOsdBright", osdBright)
			.apply();
	}

	// positive brightness blends toward white, negative toward black
	private int blendColor(int color, int bright)
	{
		// Channels come from the low 24 bits, so the input alpha is ignored and the result is
		// always opaque.
		final int r = (0x00FF0000 & color) >> 16;
		final int g = (0x0000FF00 & color) >> 8;
		final int b = 0x000000FF & color;

		final int rDiff = 0xFF - r;
		final int gDiff = 0xFF - g;
		final int bDiff = 0xFF - b;

		// Offsets are percentages. With base 0xFF0080FF and bright 90, the rate is 0.9: red
		// becomes 0+255*0.9=229, green 128+127*0.9=242 and blue stays 255, giving 0xFFE5F2FF. With
		// bright -50, green becomes 128*0.5=64. The int casts truncate toward zero.
		final float rate = bright * 0.01f;

		int ro = r, go = g, bo = b;

		if(rate > 0)
		{
			ro = (int)(r + rDiff * rate);
			go = (int)(g + gDiff * rate);
			bo = (int)(b + bDiff * rate);
		}
		else if(rate < 0)
		{
			ro = (int)(r * (1 + rate));
			go = (int)(g * (1 + rate));
			bo = (int)(b * (1 + rate));
		}

		return 0xFF000000 | (ro << 16) | (go << 8) | bo;
	}

	private class ColorTouchListener implements View.OnTouchListener
	{
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View view, MotionEvent event)
		{
			// Assumes the picker image holds a BitmapDrawable. Touch coordinates, in view pixels,
			// index the bitmap directly.
			BitmapDrawable drawable = (BitmapDrawable)((ImageView)view).getDrawable();
			Bitmap bitmap = drawable.getBitmap();

			if(bitmap == null)
			{
				return false;
			}

			int x = (int)event.getX();
			int y = (int)event.getY();

			// Touches outside the bitmap return false. Inside it the listener returns true, so
			// move events keep arriving and the user can drag across the image.
			if(x >= 0 && x < bitmap.getWidth() && y >= 0 && y < bitmap.getHeight())
			{
				int color = bitmap.getPixel(x, y);

				// ignore transparent pixels
				if((color & 0xFF000000) == 0)
				{
					return true;
				}

				// Pure white is stored as mid gray with offset +100, which blendColor turns back
				// to white (128+127=255) while the bar can still darken it. Other colors reset the
				// bar to 100, zero offset. setProgress calls onProgressChanged, which updates the
				// selected target's offset whenever the value changes.
				if(color == Color.WHITE)
				{
					color = 0xFF808080;
					brightnessBar.setProgress(200);
				}
				else
				{
					color = 0xFF000000 | color;
					brightnessBar.setProgress(100);
				}

				if(backgroundRadio.isChecked())
				{
					backgroundColor = color;
				}
				else
				{
					osdColor = color;
				}

				// The gradient follows the new base color and the previews redraw with it.
				updateGradient();
				previewColors();
				return true;
			}

			return false;
		}
	}

	private class BrightnessChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// fromUser is not checked, so setProgress calls from the radio and touch handlers also
			// update the checked target's offset.
			if(backgroundRadio.isChecked())
			{
				backgroundBright = progress - 100;
			}
			else
			{
				osdBright = progress - 100;
			}

			previewColors();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{}
	}
}
