/*
 * Backs a list whose rows show a label and up to three checkboxes, with the third box exclusive of
 * the first two: checking box one or two clears box three, and checking box three clears both
 * others. Each click handler finds its row from the position that getView stores in the checkbox
 * tag and updates that row's CheckItem. It then reports each column's all-checked state to the
 * listener and redraws, so boxes cleared in the model also clear on screen. setColumnChecked
 * applies the same exclusivity to a whole column.
 */
package com.lanvolio.unixbased.scene.device;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvolio.dvrsecuritysolutions2.R;

import java.util.ArrayList;

public class TripleCheckAdapter extends BaseAdapter {

	public static interface CheckChangeListener {
		public void onChecksChanged(boolean checked1, boolean checked2, boolean checked3);
	}

	public static class CheckItem {
		public String label = null;
		/**
		 * Index 0, 1 and 2 hold the first, second and third box; addItem stores its arguments as
		 * given, so only clicks and setColumnChecked apply the exclusivity.
		 */
		public final boolean[] checks = new boolean[] { false, false, false };
	}

	private final Context context;

	private final ArrayList<CheckItem> items;
	/**
	 * Number of visible boxes per row, counted from the first: 2 hides the third box, 0 or less
	 * hides all three.
	 */
	private int columnCount = 3;

	private CheckChangeListener listener = null;

	private final View.OnClickListener firstCheckListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the row position set in getView; a box without one is ignored.
			Integer index = (Integer) v.getTag();

			if (null == index)
				return;

			boolean checked = ((CheckBox) v).isChecked();
			items.get(index).checks[0] = checked;
			
			if (checked) {
				items.get(index).checks[2] = false;
			}

			notifyListener();
			// The redraw is needed because a cleared box stays checked on screen until getView
			// rebinds it from the model.
			notifyDataSetChanged();
		}
	};

	private final View.OnClickListener secondCheckListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer index = (Integer) v.getTag();

			if (null == index)
				return;

			boolean checked = ((CheckBox) v).isChecked();
			items.get(index).checks[1] = checked;
			
			if (checked) {
				items.get(index).checks[2] = false;
			}

			notifyListener();
			notifyDataSetChanged();
		}
	};
	
	private final View.OnClickListener thirdCheckListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer index = (Integer) v.getTag();

			if (null == index)
				return;

			boolean checked = ((CheckBox) v).isChecked();
			items.get(index).checks[2] = checked;
			
			if (checked) {
				items.get(index).checks[0] = false;
				items.get(index).checks[1] = false;
			}

			notifyListener();
			notifyDataSetChanged();
		}
	};

	public TripleCheckAdapter(Context context) {
		this.context = context;
		this.items = new ArrayList<CheckItem>();
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onChecksChanged(isColumnAllChecked(0), isColumnAllChecked(1), isColumnAllChecked(2));
		}
	}

	public void addItem(String label, boolean checked0, boolean checked1, boolean checked2) {
		CheckItem item = new CheckItem();
		item.label = label;
		item.checks[0] = checked0;
		item.checks[1] = checked1;
		item.checks[2] = checked2;

		items.add(item);
	}

	/**
	 * An empty list returns false; column must be 0 to 2. Example: rows with checks[0] true, true
	 * give true; true, false stops at the second row with false.
	 */
	public boolean isColumnAllChecked(int column) {
		for (CheckItem item : items) {
			if (!item.checks[column]) return false;
		}
		
		return (items.size() > 0);
	}

	public void setColumnChecked(int column, boolean checked) {
		for (CheckItem item : items) {
			item.checks[column] = checked;
			
			if (checked) {
				// Columns 0 and 1 clear column 2, and column 2 clears both others, matching the
				// click handlers; unchecking clears nothing else.
				if (column < 2) {
					item.checks[2] = false;
				} else {
					item.checks[0] = false;
					item.checks[1] = false;
				}
			}
		}

		notifyDataSetChanged();
		notifyListener();
	}

	public void setColumnCount(int count) {
		columnCount = count;
	}

	public void setListener(CheckChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return ((position < items.size()) ? items.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// Recycled rows keep old tags and listeners, so both are reset below on every bind.
		if (null == view) {
			view = View.inflate(context, R.layout.item_triple_check, null);
		}

		CheckItem item = (CheckItem) getItem(position);

		// Positions past the end yield a null item and the view is returned unbound.
		if (null == item)
			return view;

		TextView label = (TextView) view.findViewById(R.id.label_text);
		CheckBox check1 = (CheckBox) view.findViewById(R.id.first_check);
		CheckBox check2 = (CheckBox) view.findViewById(R.id.second_check);
		CheckBox check3 = (CheckBox) view.findViewById(R.id.third_check);

		label.setText(item.label);

		check1.setTag(position);
		check1.setOnClickListener(firstCheckListener);

		check2.setTag(position);
		check2.setOnClickListener(secondCheckListener);
		
		check3.setTag(position);
		check3.setOnClickListener(thirdCheckListener);

		// first
		if (columnCount > 0) {
			check1.setVisibility(View.VISIBLE);
			check1.setChecked(item.checks[0]);

		} else {
			check1.setVisibility(View.GONE);
		}

		// second
		if (columnCount > 1) {
			check2.setVisibility(View.VISIBLE);
			check2.setChecked(item.checks[1]);

		} else {
			check2.setVisibility(View.GONE);
		}
		
		// third
		if (columnCount > 2) {
			check3.setVisibility(View.VISIBLE);
			check3.setChecked(item.checks[2]);
			
		} else {
			check3.setVisibility(View.GONE);
		}

		return view;
	}
}
