/*
 * Shows an in-app manual with two tabs that share one ListView: page images, and a port-forwarding
 * index. The page images are decoded off the main thread. setupListView posts a worker message,
 * the worker decodes each drawable and posts each bitmap back to the main side, and there it is
 * appended to the pages adapter, so pages appear one at a time. The index is filled at once,
 * during setup. The active tab is recorded by which tab button is disabled, and the list click
 * handler reads that state to choose which adapter to toggle.
 */
package app.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import activity.BaseFragment;

import app.core.Localizer;

import app.ui.BitmapUtils;

import com.lanvolio.dvrsecuritysolutions2.R;

import java.util.Locale;

public class ManualFragment extends BaseFragment {

    private static final int[] MANUAL_IMAGES = new int[]{
            R.drawable.manual_01, R.drawable.manual_02, R.drawable.manual_03,
            R.drawable.manual_04, R.drawable.manual_05, R.drawable.manual_06,
            R.drawable.manual_07, R.drawable.manual_08, R.drawable.manual_09,
            R.drawable.manual_10, R.drawable.manual_11, R.drawable.manual_12,
            R.drawable.manual_13, R.drawable.manual_14, R.drawable.manual_15,
            R.drawable.manual_16, R.drawable.manual_17, R.drawable.manual_18,
    };

    private ListView listView;

    private ManualAdapter pagesAdapter;
    private ManualAdapter indexAdapter;

    private Button appManualButton;
    private Button portManualButton;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_manual;
    }

    @Override
    protected void initViews(ViewGroup parentView) {
        titleText.setText(Localizer.translate("l10n_contents_title_manual"));

        setupListView(parentView);
        setupTabButtons(parentView);

        // A currentTab of 0 opens the app tab and any other value opens the port tab; performClick
        // runs the same listener a tap would.
        if (ManualFragment.currentTab == 0)
            appManualButton.performClick();
        else
            portManualButton.performClick();
    }

    private void setupListView(ViewGroup parentView) {
        Context context = getContext();
        if (context == null)
            return;
        pagesAdapter = new ManualAdapter(context);
        indexAdapter = new ManualAdapter(context);

        listView = parentView.findViewById(R.id.listview);
        listView.setOnItemClickListener((adapterView, view, i, j) -> {
            onItemClick(adapterView, view, i, j);
        });

        initHandlers(true);

        // 42768: load the manual page bitmaps on the worker side
        sendWorkerMessage(42768);
        loadIndexEntries();
    }

    private void setupTabButtons(ViewGroup parentView) {
        ViewGroup tabLayer = parentView.findViewById(R.id.tab_layer);
        // The tab bar is hidden, so tabs switch only through performClick calls made in code.
        tabLayer.setVisibility(View.GONE);

        appManualButton = parentView.findViewById(R.id.app_manual_button);
        appManualButton.setText(Localizer.translate("l10n_manual_tab_app"));
        appManualButton.setOnClickListener(view -> {
            showAppTab(view);
        });

        portManualButton = parentView.findViewById(R.id.port_forward_manual_button);
        portManualButton.setText(Localizer.translate("l10n_manual_tab_port"));
        portManualButton.setOnClickListener(view -> {
            showPortTab(view);
        });
    }

    private void onItemClick(AdapterView adapterView, View view, int i, long j) {
        // An enabled app button means the port tab is showing, so the tap goes to the index
        // adapter; on the pages tab every row is a bitmap, so toggling there changes nothing
        // visible.
        if (appManualButton.isEnabled()) {
            indexAdapter.toggleItem(i);
            indexAdapter.notifyDataSetChanged();
            return;
        }
        pagesAdapter.toggleItem(i);
        pagesAdapter.notifyDataSetChanged();
    }

    private void showAppTab(View view) {
        // The active tab's button is disabled, and onItemClick depends on that state;
        // setSelectionAfterHeaderView returns the list to its first row.
        appManualButton.setEnabled(false);
        portManualButton.setEnabled(true);
        listView.setAdapter(pagesAdapter);
        listView.setSelectionAfterHeaderView();
    }

    private void showPortTab(View view) {
        appManualButton.setEnabled(true);
        portManualButton.setEnabled(false);
        listView.setAdapter(indexAdapter);
        listView.setSelectionAfterHeaderView();
    }

    private void handleBitmapMessage(Message msg) {
        // Bitmaps that arrive after the fragment is destroyed are dropped instead of being added
        // to the adapter.
        if (this.destroyed)
            return;

        Bitmap bitmap = null;
        // A message whose obj is not a Bitmap is logged and ignored, and a null bitmap adds no
        // row; the adapter is notified in either case.
        try {
            bitmap = (Bitmap)msg.obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap != null)
            pagesAdapter.addBitmapItem(bitmap);
        pagesAdapter.notifyDataSetChanged();
    }

    private void loadManualImages() {
        // Runs on the worker side: each of the 18 drawables is decoded and sent back under the
        // same what code, one message per page.
        for (int resourceId : MANUAL_IMAGES)
            sendMainMessage(42768, BitmapUtils.loadResource(resourceId));
    }

    private void loadIndexEntries() {
        // The index holds two images, each followed by a caption, then a NAT list heading, then 47
        // title and description pairs, 52 rows in all.
        indexAdapter.addResourceItem(R.drawable.ddns_setting);
        indexAdapter.addTextItem(Localizer.translate("l10n_manual_ddns_setting"));

        indexAdapter.addResourceItem(R.drawable.port_setting);
        indexAdapter.addTextItem(Localizer.translate("l10n_manual_port_forward"));
        indexAdapter.addTextItem(Localizer.translate("l10n_manual_nat_list"));
        for (int i = 1; i <= 47; i++) {
            // %02d pads the index, so i = 7 gives the keys l10n_port_07_s and l10n_port_07_d; the
            // title shows until the row is toggled to show the description.
            String title = String.format(Locale.getDefault(), "l10n_port_%02d_s", i);
            String desc = String.format(Locale.getDefault(), "l10n_port_%02d_d", i);
            indexAdapter.addTextPairItem(Localizer.translate(title), Localizer.translate(desc));
        }

        indexAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onMainMessage(Message msg) {
        switch (msg.what) {
            // The same what code is used on both queues; the main-side case receives the decoded
            // bitmaps.
            case 42768:
                handleBitmapMessage(msg);
                break;
        }
    }

    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            // The worker-side case does the decoding, away from the main thread.
            case 42768:
                loadManualImages();
                break;
        }
    }

    @Override
    public boolean detachChild(BaseFragment child) {
        // Both adapters are emptied and the page bitmaps recycled before the child is detached;
        // the index holds only resources and text, so nothing is recycled there.
        pagesAdapter.clearItems();
        indexAdapter.clearItems();
        return super.detachChild(child);
    }

    @Override
    public int getDefaultMode() {
        return 6;
    }

    /**
     * Being static, the chosen tab is shared by every instance; within this class it is only read,
     * in initViews.
     */
    public static int currentTab = 0;
}
