/*
 * Backs a list of manual rows, each showing either an image (a drawable resource or a bitmap) or
 * text. Callers append rows with the add methods and then call notifyDataSetChanged themselves,
 * because none of the add, toggle or clear methods notifies the list. getView picks what a row
 * shows from the item's fields. toggleItem flips a flag that swaps a text pair's first string for
 * its second.
 */
package app.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolio.dvrsecuritysolutions2.R;

import java.util.ArrayList;

public class ManualAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ManualItem> items;

    public ManualAdapter(Context context) {
        this.context = context;
        items = new ArrayList<ManualItem>();
    }

    public void addResourceItem(int resourceId) {
        ManualItem item = new ManualItem();
        item.resourceId = resourceId;
        items.add(item);
    }

    public void addBitmapItem(Bitmap bitmap) {
        ManualItem item = new ManualItem();
        item.bitmap = bitmap;
        items.add(item);
    }

    public void addTextItem(String text) {
        ManualItem item = new ManualItem();
        item.text = text;
        items.add(item);
    }

    public void addTextPairItem(String text, String text2) {
        ManualItem item = new ManualItem();
        item.text = text;
        item.alternateText = text2;
        items.add(item);
    }

    /**
     * Flipping expanded changes the display only for text-pair items; image rows and single-text
     * rows ignore the flag.
     */
    public void toggleItem(int position) {
        ManualItem atIndex = (ManualItem)getItem(position);
        if (atIndex != null)
            atIndex.expanded = !atIndex.expanded;
    }

    /**
     * Bitmaps are recycled before the list is emptied, so they must not be drawn again afterwards;
     * resource images need no release.
     */
    public void clearItems() {
        for (ManualItem value : items)
            if (value.bitmap != null)
                value.bitmap.recycle();
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null, which toggleItem and getView both treat as
        // nothing to do.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different row once the list is cleared
        // and refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; every branch below sets both views' visibility, so
        // nothing from the row's previous item shows through.
        if (convertView == null)
            convertView = View.inflate(context, R.layout.item_manual, null);

        ImageView imageView = (ImageView)convertView.findViewById(R.id.image);
        TextView textView = (TextView)convertView.findViewById(R.id.text);


        ManualItem atIndex = (ManualItem)getItem(position);
        if (atIndex == null)
            return convertView;

        // A positive resourceId wins, then a bitmap, then the second string when expanded and
        // present, otherwise the first string; for example, a collapsed pair with text A and
        // alternate B shows A, and after one toggle shows B.
        if (atIndex.resourceId > 0) {
            imageView.setImageResource(atIndex.resourceId);
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        } else if (atIndex.bitmap != null) {
            imageView.setImageBitmap(atIndex.bitmap);
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        } else if (atIndex.expanded && atIndex.alternateText != null) {
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(atIndex.alternateText);
        } else {
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(atIndex.text);
        }
        return convertView;
    }

    private static class ManualItem {
        private boolean expanded = false;
        /**
         * Zero means no resource, which matches the positive check in getView.
         */
        private int resourceId = 0;
        private Bitmap bitmap = null;
        private String text = null;
        private String alternateText = null;
    }
}
