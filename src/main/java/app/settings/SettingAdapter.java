/*
 * Supplies settings list rows from an in-memory list of SettingItem records, each with a label and
 * an optional secondary line. Callers clear and add items, then notify the adapter. getView reuses
 * a recycled row when one is given and hides the secondary text when an item has no meta, so a
 * recycled row never keeps a stale value. Item ids are just positions.
 */
package app.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolio.dvrsecuritysolutions2.R;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter
{
	private final Context context;
	private final ArrayList<SettingItem> items = new ArrayList<>();

	public SettingAdapter(Context context)
	{
		this.context = context;
	}

	public void add(SettingItem item)
	{
		items.add(item);
	}

	public void clear()
	{
		items.clear();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row already has the item_setting layout, so only a null convertView is
		// inflated.
		if(convertView == null)
		{
			convertView = View.inflate(context, R.layout.item_setting, null);
		}

		SettingItem item = (SettingItem)getItem(position);

		TextView labelText = (TextView)convertView.findViewById(R.id.label_text);
		labelText.setText(item.label);

		TextView metaText = (TextView)convertView.findViewById(R.id.meta_text);

		if(item.meta != null)
		{
			metaText.setText(item.meta);
			metaText.setVisibility(View.VISIBLE);
		}
		else
		{
			metaText.setVisibility(View.GONE);
		}

		return convertView;
	}

	public static class SettingItem
	{
		/**
		 * Type codes name the action a row triggers. Their values do not follow row order, because
		 * SettingFragment dispatches on type.
		 */
		public static final int ITEM_COLOR = 1;
		public static final int ITEM_POS = 2;
		public static final int ITEM_24HOUR_CALENDAR = 4;
		public static final int ITEM_VERSION = 0;
		public static final int ITEM_AUTO_BACKUP = 5;
		public static final int ITEM_FW_UPDATE_CHECK = 6;
		public static final int ITEM_NOTIFICATION = 7;
		public static final int ITEM_INSTALL = 8;
		public static final int ITEM_CONTROL_BUTTON = 3;

		public final int type;
		public String label;
		/**
		 * Left null for rows without secondary text.
		 */
		public String meta;

		public SettingItem(int type)
		{
			this.type = type;
		}
	}
}
