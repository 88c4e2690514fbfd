/*
 * Backs an adapter view with an in-memory list of SelectorItem rows, each shown as an icon, a
 * title and a description inflated from item_selector_list. Items appear in the order they were
 * added. getItemId returns each item's own id rather than its position.
 */
package selector;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolio.dvrsecuritysolutions2.R;

import java.util.ArrayList;

public class SelectorListAdapter extends BaseAdapter {
    private final ArrayList<SelectorItem> items = new ArrayList<>();
    private final Context context;

    public SelectorListAdapter(Context context) {
        this.context = context;
    }

    /**
     * addItem and clear do not call notifyDataSetChanged, so a view already bound to this adapter
     * needs that call to show the change.
     */
    public void addItem(SelectorItem item) {
        this.items.add(item);
    }

    public void clear() {
        this.items.clear();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused as is, and only a null one is inflated. All three
        // fields are rewritten each time, so no values from a previous row remain.
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.item_selector_list, null);
        }
        SelectorItem item = (SelectorItem) getItem(position);
        ImageView iconImageView = (ImageView) convertView.findViewById(R.id.icon_image);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.name_text);
        TextView descTextView = (TextView) convertView.findViewById(R.id.desc_text);
        iconImageView.setImageResource(item.iconResId);
        nameTextView.setText(item.title);
        descTextView.setText(item.description);
        return convertView;
    }

    public static class SelectorItem {
        public int iconResId;
        public String title;
        public String description;
        private final int id;

        public SelectorItem(int id) {
            this.id = id;
        }
    }
}
