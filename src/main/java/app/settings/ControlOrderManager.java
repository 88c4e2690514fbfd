/*
 * Lets the user choose which controls are hidden on the live and playback control bars, shown as
 * one toggle Button per control id. The constructor reads each stored order and hide count from
 * the settings preferences, takes the leading ids of each order as hidden, and then builds the
 * buttons so that a selected button means a hidden control. A click flips both the button's
 * selected state and its id in the matching hidden list. save rebuilds both orders from the
 * buttons alone and writes them back with their counts. Callers place the buttons into containers
 * by index range, and reset empties all four lists.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvolio.dvrsecuritysolutions2.R;

import java.util.ArrayList;
import java.util.List;

import app.core.Localizer;
import app.core.SettingsPrefs;

import app.ui.DsConverter;

public class ControlOrderManager
{
	/**
	 * Ids marked hidden, seeded from preferences and changed by toggleLive; only isLiveHidden
	 * reads it, while buttons are built, because save takes the hidden set from the buttons'
	 * selected states instead.
	 */
	private final ArrayList<Integer> liveHidden = new ArrayList<>();
	private final ArrayList<Integer> playHidden = new ArrayList<>();
	/**
	 * Buttons in fixed display order, each tagged with its integer control id; addLiveButtons
	 * indexes into this order and save walks it.
	 */
	private final ArrayList<View> liveButtons = new ArrayList<>();
	private final ArrayList<View> playButtons = new ArrayList<>();

	public ControlOrderManager(Context context)
	{
		SharedPreferences sp = SettingsPrefs.getSettings(context);
		// A missing key reads as the empty string, which goes to DsConverter.parseIntList like any
		// stored value.
		List<Integer> liveOrder = getLiveOrder(sp);
		List<Integer> playOrder = getPlayOrder(sp);
		// A hide count larger than the stored order makes get(i) throw IndexOutOfBoundsException.
		// save writes both values together, which keeps them consistent.
		int liveHideCount = getLiveHideCount(sp);
		int playHideCount = getPlayHideCount(sp);

		// the first entries of each stored order are the hidden ones
		for (int i = 0; i < liveHideCount; i++)
			liveHidden.add(liveOrder.get(i));
		for (int i = 0; i < playHideCount; i++)
			playHidden.add(playOrder.get(i));

		// Buttons must be built after the hidden lists are filled, because each button's initial
		// selected state is looked up in them.
		buildLiveButtons(context);
		buildPlayButtons(context);
	}

	/**
	 * A missing key gives 0, so with no saved settings nothing is hidden; being static, it needs
	 * only the preferences and no instance.
	 */
	public static int getLiveHideCount(SharedPreferences sp)
	{
		return sp.getInt("liveOptionHideCount", 0);
	}

	/**
	 * The order is stored as a string and parsed by DsConverter.parseIntList; save writes it back
	 * through DsConverter.listToString.
	 */
	public static List<Integer> getLiveOrder(SharedPreferences sp)
	{
		String str = sp.getString("liveOptionOrder", "");
		return DsConverter.parseIntList(str);
	}

	public static int getPlayHideCount(SharedPreferences sp)
	{
		return sp.getInt("playOptionHideCount", 0);
	}

	public static List<Integer> getPlayOrder(SharedPreferences sp)
	{
		String str = sp.getString("playOptionOrder", "");
		return DsConverter.parseIntList(str);
	}

	/**
	 * Linear scan over the hidden ids, true on the first match.
	 */
	private boolean isLiveHidden(int id)
	{
		for (int i : liveHidden)
			if (i == id)
				return true;
		return false;
	}

	private boolean isPlayHidden(int id)
	{
		for (int i : playHidden)
			if (i == id)
				return true;
		return false;
	}

	/**
	 * A selected button is being unhidden, so every copy of its id is removed; otherwise the id is
	 * appended. The state flips last so the branch tests the state from before the click. Example:
	 * tag 5 selected with liveHidden [5, 9] leaves [9] and a deselected button.
	 */
	private void toggleLive(View view)
	{
		int id = (int)view.getTag();
		if (view.isSelected())
		{
			for (int i = 0; i < liveHidden.size(); i++)
			{
				// The Integer from get(i) is unboxed to compare with the int id, so values are
				// compared, not references.
				if (liveHidden.get(i) == id)
				{
					liveHidden.remove(i);
					// Stepping back rechecks the element shifted into slot i, so a duplicate right
					// after a match is removed too.
					i--;
				}
			}
		}
		else liveHidden.add(id);
		view.setSelected(!view.isSelected());
	}

	/**
	 * Same rule as toggleLive, applied to playHidden.
	 */
	private void togglePlay(View view)
	{
		int id = (int)view.getTag();
		if (view.isSelected())
		{
			for (int i = 0; i < playHidden.size(); i++)
			{
				if (playHidden.get(i) == id)
				{
					playHidden.remove(i);
					i--;
				}
			}
		}
		else playHidden.add(id);
		view.setSelected(!view.isSelected());
	}

	/**
	 * Builds twelve live buttons from one layout, each with an icon above a translated label. The
	 * integer tag is the id that save stores and that is matched against the hidden list, so
	 * changing a tag changes how stored settings map to buttons. The display order here is fixed
	 * and does not follow the stored order.
	 */
	private void buildLiveButtons(Context context)
	{
		// One listener serves every button; it reads the id from the clicked view's tag.
		final View.OnClickListener onClickListener = v -> toggleLive(v);
		Button btn;

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_ptz, 0, 0);
		btn.setText(Localizer.translate("l10n_ptz_control"));
		btn.setOnClickListener(onClickListener);
		// The tag is set before the next line reads it back, and the cast unboxes it.
		btn.setTag(2);
		btn.setSelected(isLiveHidden((int)btn.getTag()));
		liveButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_speaker, 0, 0);
		btn.setText(Localizer.translate("l10n_speaker"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(3);
		btn.setSelected(isLiveHidden((int)btn.getTag()));
		liveButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_talk, 0, 0);
		btn.setText(Localizer.translate("l10n_talk"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(4);
		btn.setSelected(isLiveHidden((int)btn.getTag()));
		liveButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_abc, 0, 0);
		btn.setText(Localizer.translate("l10n_abc"));
		btn.setOnClickListener(onClickListener);
		// Id 23 sits between 4 and 5 in the display order, so from here on position and id do not
		// line up.
		btn.setTag(23);
		btn.setSelected(isLiveHidden((int)btn.getTag()));
		liveButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_osd, 0, 0);
		btn.setText(Localizer.translate("l10n_osd"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(5);
		btn.setSelected(isLiveHidden((int)btn.getTag()));
		liveButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_capture, 0, 0);
		btn.setText(Localizer.translate("l10n_capture"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(6);
		btn.setSelected(isLiveHidden((int)btn.getTag()));
		liveButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_record, 0, 0);
		btn.setText(Localizer.translate("l10n_record"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(7);
		btn.setSelected(isLiveHidden((int)btn.getTag()));
		liveButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_iframe, 0, 0);
		btn.setText(Localizer.translate("l10n_iframe"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(8);
		btn.setSelected(isLiveHidden((int)btn.getTag()));
		liveButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_alert, 0, 0);
		btn.setText(Localizer.translate("l10n_alarm"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(9);
		btn.setSelected(isLiveHidden((int)btn.getTag()));
		liveButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_panic, 0, 0);
		btn.setText(Localizer.translate("l10n_panic"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(10);
		btn.setSelected(isLiveHidden((int)btn.getTag()));
		liveButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_scale, 0, 0);
		btn.setText(Localizer.translate("l10n_stretch"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(22);
		btn.setSelected(isLiveHidden((int)btn.getTag()));
		liveButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_pos, 0, 0);
		btn.setText(Localizer.translate("l10n_pos"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(11);
		btn.setSelected(isLiveHidden((int)btn.getTag()));
		liveButtons.add(btn);
	}

	/**
	 * Builds seven playback buttons whose ids are a subset of the live ones, lacking 2, 4, 23, 9
	 * and 10. They are checked against playHidden and wired to togglePlay.
	 */
	private void buildPlayButtons(Context context)
	{
		final View.OnClickListener onClickListener = v -> togglePlay(v);
		Button btn;

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_speaker, 0, 0);
		btn.setText(Localizer.translate("l10n_speaker"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(3);
		btn.setSelected(isPlayHidden((int)btn.getTag()));
		playButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_osd, 0, 0);
		btn.setText(Localizer.translate("l10n_osd"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(5);
		btn.setSelected(isPlayHidden((int)btn.getTag()));
		playButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_capture, 0, 0);
		btn.setText(Localizer.translate("l10n_capture"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(6);
		btn.setSelected(isPlayHidden((int)btn.getTag()));
		playButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_record, 0, 0);
		btn.setText(Localizer.translate("l10n_record"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(7);
		btn.setSelected(isPlayHidden((int)btn.getTag()));
		playButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_iframe, 0, 0);
		btn.setText(Localizer.translate("l10n_iframe"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(8);
		btn.setSelected(isPlayHidden((int)btn.getTag()));
		playButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_scale, 0, 0);
		btn.setText(Localizer.translate("l10n_stretch"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(22);
		btn.setSelected(isPlayHidden((int)btn.getTag()));
		playButtons.add(btn);

		btn = (Button)View.inflate(context, R.layout.item_setting_control_button, null);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.setting_control_pos, 0, 0);
		btn.setText(Localizer.translate("l10n_pos"));
		btn.setOnClickListener(onClickListener);
		btn.setTag(11);
		btn.setSelected(isPlayHidden((int)btn.getTag()));
		playButtons.add(btn);
	}

	/**
	 * After this, save writes empty orders with zero counts and the add methods add nothing;
	 * nothing in this class refills the lists.
	 */
	public void reset()
	{
		liveHidden.clear();
		playHidden.clear();
		liveButtons.clear();
		playButtons.clear();
	}

	/**
	 * A selected (hidden) button's id is inserted at the front and the others are appended, so
	 * hidden ids lead the list and the count tells the constructor how many to take. Front
	 * insertion reverses the hidden ids relative to display order. Example: buttons 2, 3, 4 with 3
	 * and 4 selected give [2], then [3, 2], then [4, 3, 2], with a hide count of 2.
	 */
	public void save(Context context)
	{
		// construct new layout preferences
		ArrayList<Integer> liveOptions = new ArrayList<>();
		ArrayList<Integer> playOptions = new ArrayList<>();
		int liveHide = 0;
		int playHide = 0;
		for (View view : liveButtons)
		{
			if (view.isSelected())
			{
				liveHide++;
				liveOptions.add(0, (int)view.getTag());
			}
			else liveOptions.add((int)view.getTag());
		}
		for (View view : playButtons)
		{
			if (view.isSelected())
			{
				playHide++;
				playOptions.add(0, (int)view.getTag());
			}
			else playOptions.add((int)view.getTag());
		}
		String liveOptstr = DsConverter.listToString(liveOptions);
		String playOptstr = DsConverter.listToString(playOptions);

		SharedPreferences sp = SettingsPrefs.getSettings(context);
		// All four keys go through one editor and one apply, so each order and its count are
		// stored together; apply updates memory at once and writes to disk in the background.
		sp.edit()
			.putInt("liveOptionHideCount", liveHide)
			.putInt("playOptionHideCount", playHide)
			.putString("liveOptionOrder", liveOptstr)
			.putString("playOptionOrder", playOptstr)
			.apply();
	}

	/**
	 * Adds positions index to endIndex minus 1 and skips those past the list, so an over-long
	 * range just adds fewer buttons; a button that already has a parent makes addView throw.
	 */
	public void addLiveButtons(ViewGroup container, int index, int endIndex)
	{
		for (int i = index; i < endIndex; i++)
			if (i < liveButtons.size())
				container.addView(liveButtons.get(i));
	}

	public void addPlayButtons(ViewGroup container, int index, int endIndex)
	{
		for (int i = index; i < endIndex; i++)
			if (i < playButtons.size())
				container.addView(playButtons.get(i));
	}
}
