/*
 * List adapter for event log rows that adds a trailing loading row while more pages may exist.
 * Binding that row fires the load-more callback, so paging follows scrolling to the end. Callers
 * add or clear items, set the has-more flag and then call notifyDataSetChanged themselves.
 */
package app.eventlog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolio.dvrsecuritysolutions2.R;

import app.connection.PushMessage;
import app.core.Localizer;

import java.util.ArrayList;
import java.util.List;

public class EventLogAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<PushMessage> items = new ArrayList<PushMessage>();
    private LoadMoreListener loadMoreListener = null;
    private boolean hasMore = false;

    public EventLogAdapter(Context context) {
        this.context = context;
    }

    public void addItems(List<PushMessage> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        this.items.clear();
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * One extra position is reported while hasMore is set; for example, 20 items with hasMore give
     * 21 rows, the last being the loading row.
     */
    public int getCount() {
        return this.items.size() + (this.hasMore ? 1 : 0);
    }

    /**
     * Positions at or past the item count are the loading row and map to null. getView and the
     * fragment's click handler use that null to tell the loading row apart.
     */
    public Object getItem(int position) {
        return (position < this.items.size()) ? this.items.get(position) : null;
    }

    public long getItemId(int position) {
        return (long)position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so a reused view may be in either state. Both branches below
        // therefore set the visibility of every part.
        if(convertView == null) {
            convertView = View.inflate(this.context, R.layout.item_log_list, null);
        }

        PushMessage msg = (PushMessage) this.getItem(position);
        TextView logText = (TextView) convertView.findViewById(R.id.log_message_text);
        TextView dateText = (TextView) convertView.findViewById(R.id.log_date_text);
        TextView nowLoadText = (TextView) convertView.findViewById(R.id.now_loading_text);
        View loadMoreLayer = (View) convertView.findViewById(R.id.load_more_text_layer);

        if (msg == null) {
            // Visibility 8 is View.GONE and 0 is View.VISIBLE. The loading row hides both text
            // fields and shows the load-more layer.
            logText.setVisibility(8);
            dateText.setVisibility(8);
            loadMoreLayer.setVisibility(0);
            nowLoadText.setText(Localizer.translate("l10n_load_event"));
           // The listener fires each time this row is bound. A rebind before hasMore is cleared
           // can therefore request another page.
           if(loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
        } else {
            logText.setText(msg.title + " " + msg.body);
            dateText.setText(msg.eventTime);
            logText.setVisibility(0);
            dateText.setVisibility(0);
            loadMoreLayer.setVisibility(8);
        }

        return convertView;
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }
}
