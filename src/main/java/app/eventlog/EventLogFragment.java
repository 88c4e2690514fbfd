/*
 * Lists stored event log entries from DeviceDatabase2 in pages of twenty, with pull-to-refresh and
 * scroll-driven paging. initViews builds the adapter, list and refresh layer, then loads page
 * zero. The adapter's loading row calls back into loadMoreEvents to append later pages. Tapping an
 * entry checks that its device is known and its event time is present before showing the scene.
 */
package app.eventlog;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanvolio.dvrsecuritysolutions2.R;

import app.connection.PushMessage;
import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.ui.LogConfig;

import activity.BaseFragment;

import java.util.List;

public class EventLogFragment extends BaseFragment {

    private EventLogAdapter eventAdapter;
    private SwipeRefreshLayout refreshLayout;

    public EventLogFragment() {
    }

    private void setupViews(ViewGroup viewGroup) {
        Context context = this.getContext();
        if(context == null) {
            return;
        }

        EventLogAdapter adapter = new EventLogAdapter(context);
        this.eventAdapter = adapter;
        adapter.setLoadMoreListener(this::loadMoreEvents);

        ListView listEvent = (ListView)viewGroup.findViewById(R.id.listview);
        listEvent.setAdapter(eventAdapter);
        listEvent.setOnItemClickListener(this::onEventClicked);

        SwipeRefreshLayout refreshLayer = viewGroup.findViewById(R.id.swipe_refresh_layer);
        this.refreshLayout = refreshLayer;
        // All four indicator colours are 0, the colour int for fully transparent.
        refreshLayer.setColorSchemeColors(0, 0, 0, 0);
        refreshLayer.setOnRefreshListener(this::reloadEvents);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_event_log;
    }

    @Override
    protected void initViews(ViewGroup viewGroup) {
        this.titleText.setText(Localizer.translate("l10n_contents_title_event"));
        // Setup must run before the reload, since reloadEvents uses the adapter and refresh layout
        // assigned here.
        this.setupViews(viewGroup);
        this.reloadEvents();
    }

    private void loadMoreEvents() {
        // getCount includes the loading row. With 20 items plus that row it returns 21, and 21/20
        // gives page 1; with 40 items it gives 41/20 = 2. The page size 20 must match
        // reloadEvents.
        int page = this.eventAdapter.getCount() / 20;
        List<PushMessage> eventList = DeviceDatabase2.getEvents(page, 20);
        if(eventList != null) {
            this.eventAdapter.addItems(eventList);
            // A full page of 20 means more may exist, while a shorter page drops the loading row.
            // A null result leaves hasMore set, so the row can ask again on its next bind.
            this.eventAdapter.setHasMore(eventList.size() == 20);
            this.eventAdapter.notifyDataSetChanged();
        }
    }

    private void onEventClicked(AdapterView parent, View view, int position, long id) {
        PushMessage msg = (PushMessage) eventAdapter.getItem(position);
        // The loading row yields null here and is only logged.
        if(msg == null) {
            if(LogConfig.verbose) {
                Log.e("3R_Fragment", "Invalid event");
            }
        } else {
            // The event's device id must match an entry in PlaylistStore and the event time must
            // be non-empty before the scene opens. Otherwise a localized toast names which check
            // failed.
            if(PlaylistStore.findByPath(msg.deviceId) != null) {
                if(msg.eventTime != null && !msg.eventTime.isEmpty()) {
                    this.showScene(msg);
                } else {
                    if(LogConfig.verbose) {
                        Log.w("3R_Fragment", "Event time missed");
                    }
                    this.showToast(Localizer.translate("l10n_event_info_invalid"), Toast.LENGTH_SHORT);
                }
            } else {
                if(LogConfig.verbose) {
                    Log.w("3R_Fragment", "Device not found");
                }
                this.showToast(Localizer.translate("l10n_event_device_not_found"), Toast.LENGTH_SHORT);
            }
        }
    }

    private void reloadEvents() {
        // The spinner stops at once because the reload below runs synchronously on this thread.
        this.refreshLayout.setRefreshing(false);
        this.eventAdapter.clearItems();
        // The list restarts at page 0. A null result leaves the list empty with hasMore unchanged.
        List<PushMessage> eventList = DeviceDatabase2.getEvents(0, 20);
        if(eventList != null) {
            this.eventAdapter.addItems(eventList);
            this.eventAdapter.setHasMore(eventList.size() == 20);
        }
        // Unlike loadMoreEvents, this notifies even on a null result, so the cleared list is
        // redrawn.
        this.eventAdapter.notifyDataSetChanged();
    }

    public int getDefaultMode() {
        return 3;
    }
}
