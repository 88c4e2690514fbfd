/*
 * Shows the stored device list in a RecyclerView and lets the user open a device in the player,
 * edit it, add one by hand or by QR scan, import, export selected devices to a share sheet,
 * delete, reorder by drag and sort by name. The fragment moves between normal, selection (export
 * or delete) and drag modes: each change sets adapter flags, toggles the header buttons, then
 * calls updateViewState to set the search and select bars and the view-type icon. Deletions are
 * queued in pendingDevices on the UI side, processed on the worker thread under message 0x4700,
 * and finished on the main thread, which reloads the store and refreshes the list. initViews must
 * run before any other handler, because it creates the repository, the adapter and the bound views
 * that they use. Export first passes a permission or folder-access step, then performExport writes
 * JSON and opens a chooser.
 */
package app.devicelist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.dra.DraConnectionManager;
import com.lanvolio.unixbased.scene.device.EditDevice;
import com.lanvolio.unixbased.scene.device.ImportDevice;
import com.lanvolio.unixbased.scene.device.QRScanner;
import com.lanvolio.unixbased.scene.player.PlayerFragment;

import activity.BaseFragment;
import activity.DeviceCodec;
import activity.StorageHelper;

import app.connection.ConnectionConfig;
import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;
import app.ui.DisplayGlobals;
import app.ui.FileUtils;
import app.ui.InputUtils;
import app.ui.LogConfig;
import app.ui.UiCompat;

import touch.DragCallback;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceManagerFragment extends BaseFragment {

    /**
     * Container of the search field; updateViewState shows it only outside drag mode and only when
     * the list holds at least 20 devices.
     */
    private ViewGroup		searchLayer;
    /**
     * Holds the export filename field and the select-all box; visible only in selection mode and
     * never in drag mode.
     */
    private ViewGroup		selectLayer;
    private EditText		searchInput;
    /**
     * Base name of the export file: performExport sanitizes it, falls back to "export" when empty
     * and always appends ".pion".
     */
    private EditText		filenameInput;
    private CheckBox		selectAllCheckbox;
    private ImageButton		viewTypeButton;
    private ImageButton		cancelButton;
    private ImageButton		exportButton;
    private ImageButton		deleteButton;

    private RecyclerView	recyclerView;
    private DeviceListAdapter deviceListAdapter;
    private ItemTouchHelper touchHelper;
    /**
     * Set in initViews from DraConnectionManager.getInstance; its background process is restarted
     * after refreshes, edits and push-token removal.
     */
    private DraConnectionManager deviceRepository;
    /**
     * Filled on the UI thread by the delete confirmations and drained on the worker thread in
     * onWorkerMessage; the items are added before sendWorkerMessage is called, so the worker finds
     * them in place.
     */
    private final ArrayList<ConnectionConfig> pendingDevices = new ArrayList<>();
    //state flags
    private boolean selectionMode = false;
    /**
     * Set in initViews when the "selectedIndex" argument equals 2. It picks the playback title and
     * makes onDeviceSelected pass isPlayback to the player.
     */
    private boolean playbackMode = false;
    /**
     * true means user taps on the select-all box are acted on. It is false only while
     * onAllSelectedChanged mirrors the adapter's state, so that programmatic setChecked does not
     * reselect every row.
     */
    private boolean handleSelectAllEvents = true;
    /**
     * Replaced in initViews by the barcode detector's operational state; when false the QR menu
     * entry is disabled and addQrDevice returns at once.
     */
    private boolean cameraAvailable = true;

    /**
     * Registered in onResume only while the fragment is active. It persists each device the
     * repository reports, and on updates it also redraws the whole list.
     */
    private final DraConnectionManager.DeviceEventListener repositoryListener = new DraConnectionManager.DeviceEventListener()
    {
        @Override
        public void onDeviceLoaded(ConnectionConfig device)
        {
            DeviceDatabase2.saveDevice(device, false);
        }

        @Override
        @SuppressLint("NotifyDataSetChanged")
        public void onDeviceUpdated(ConnectionConfig device)
        {
            DeviceDatabase2.saveDevice(device, false);
            deviceListAdapter.notifyDataSetChanged();
        }
    };

    //start export
    private void startExport()
    {
        // The export needs at least one checked row. Below Android Q it asks for
        // WRITE_EXTERNAL_STORAGE, whose answer comes back through onResult; from Q on it exports
        // directly if the storage folder is usable, otherwise it asks for folder access first.
        if (deviceListAdapter.getSelectedItems().isEmpty())
        {
            showToast(Localizer.translate("l10n_no_selected_device"), Toast.LENGTH_SHORT);
            return;
        }

        Context context = getContext();
        if (context == null)
            return;

        StorageHelper storage = PlaylistStore.getThumbnailCache(context);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            showConfirmDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE, Localizer.translate("l10n_permission_desc_export"), "permissionStorage");
        } else if (storage.isWorkingDirectoryValid()) {
            performExport();
        } else
            showStoragePermissionDialog();
    }

    /**
     * Writes the selected devices as JSON into the thumbnail-cache storage, confirms that the file
     * exists, then shares it as a stream through the system chooser.
     */
    private void performExport()
    {
        Context context = getContext();
        if (context == null)
            return;

        List<ConnectionConfig> device_list = deviceListAdapter.getSelectedItems();

        // Devices whose details were never loaded are filled in first, so the JSON carries their
        // full data and not only the list fields.
        for (ConnectionConfig profile : device_list)
            if (!profile.detailsLoaded)
                DeviceDatabase2.fillDeviceDetails(profile);

        String default_name = filenameInput.getText().toString();
        default_name = FileUtils.sanitizeFileName(default_name);

        // A field that is blank after sanitizing gives "export.pion"; "office" gives "office.pion"
        // if the sanitizer leaves it unchanged.
        String filename = (default_name.isEmpty() ? "export" : default_name) + ".pion";
        StorageHelper storage = PlaylistStore.getThumbnailCache(context);

        storage.saveText(context, DeviceCodec.toJson(device_list), filename);

        // The file is looked up again to confirm the save; if it is missing the export stops, and
        // the only trace is a log entry in verbose mode.
        DocumentFile file = storage.findFile(filename);

        if ((file == null) || !file.exists()) {
            if (LogConfig.verbose)
                Log.e("3R_MngDevice", "Failed to save export list file");

            return;
        }

        Uri URI = file.getUri();

        // A file-scheme URI is replaced by a FileProvider content URI using the authority
        // packageName + ".provider", because recent Android versions reject file URIs passed to
        // other apps in an intent.
        if (URI.toString().startsWith("file"))
        {
            String path = URI.toString();
            File localFile = StorageHelper.getFileFromPath(path);

            if (localFile == null) {
                DisplayGlobals.showToast(context, Localizer.translate("l10n_error"), Toast.LENGTH_SHORT);
                Log.e("3R_MngDevice", "Failed to get export list file");
                return;
            }

            URI = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", localFile);
        }

        Intent share_intent = new Intent(Intent.ACTION_SEND);
        share_intent.setType("application/octet-stream");
        share_intent.putExtra(Intent.EXTRA_STREAM, URI);
        launchIntent(Intent.createChooser(share_intent, Localizer.translate("l10n_share_title")));
    }

    /**
     * Wires the header and bar controls to their handlers. initViews calls it after
     * initDeviceList, so deviceListAdapter already exists when any of these listeners fires.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void bindViews(ViewGroup rootView)
    {
        rightButton.setOnClickListener(this::onMoreClick);

        searchLayer = rootView.findViewById(R.id.search_layer);
        searchInput = (EditText)rootView.findViewById(R.id.search_input);
        searchInput.setHint(Localizer.translate("l10n_search_keyword"));
        searchInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Each keystroke re-filters the adapter, so the search button only repeats what
                // typing has already done.
                applyFilter();
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }
        });

        ImageButton searchButton = (ImageButton)rootView.findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this::onSearchClick);

        //select layout
        selectLayer = rootView.findViewById(R.id.select_layer);
        filenameInput = rootView.findViewById(R.id.filename_input);
        filenameInput.setHint(Localizer.translate("l10n_export_filename"));
        // The editor action on the filename field starts the export, just like the export button.
        filenameInput.setOnEditorActionListener(this::onEditorAction);

        selectAllCheckbox = rootView.findViewById(R.id.select_all_checkbox);
        selectAllCheckbox.setText(Localizer.translate("l10n_select_all"));
        selectAllCheckbox.setOnCheckedChangeListener(this::onSelectAllChanged);

        cancelButton = rootView.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this::onCancelClick);

        exportButton = rootView.findViewById(R.id.export_btn);
        exportButton.setOnClickListener(this::onExportClick);

        deleteButton = rootView.findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(this::onDeleteClick);

        viewTypeButton = rootView.findViewById(R.id.view_type_btn);
        viewTypeButton.setOnClickListener(this::onViewTypeClick);
    }

    /**
     * Builds the adapter with the saved view mode and the action listener, then sets up the
     * RecyclerView with dividers and drag support. Without a context it returns early and
     * deviceListAdapter stays null, which refreshList checks for.
     */
    private void initDeviceList(ViewGroup rootView)
    {
        Context context = getContext();
        if (context == null)
            return;

        //view mode
        int default_view_mode = DeviceListAdapter.getDefaultViewType();
        SharedPreferences prefs = SettingsPrefs.getSettings(context);
        // The stored value is whatever onViewTypeClick saved from getItemViewType(0); the adapter
        // default is used until that has happened once.
        int view_mode = prefs.getInt("devListViewType", default_view_mode);

        deviceListAdapter = new DeviceListAdapter(context);
        deviceListAdapter.setViewMode(view_mode);
        deviceListAdapter.setListener(new DeviceListAdapter.DeviceActionListener()
        {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // touchHelper is assigned later in this method, but drags only start after
                // attachToRecyclerView, so the field is set by the time this runs.
                touchHelper.startDrag(viewHolder);
            }

            @Override
            public void onDeleteDevice(ConnectionConfig device) {
                confirmDeleteDevice(device);
            }

            @Override
            public void onAllSelectedChanged(boolean isChecked)
            {
                // The flag is lowered around setChecked so that onSelectAllChanged ignores this
                // change instead of selecting or clearing every row again.
                handleSelectAllEvents = false;
                selectAllCheckbox.setChecked(isChecked);
                handleSelectAllEvents = true;
            }

            @Override
            public void onFilterState(boolean isUnsupported) {
                // An unsupported state only shows a toast. Otherwise the list enters drag mode
                // through enterDragMode.
                if (isUnsupported)
                    showToast(Localizer.translate("l10n_filter_sort_not_support"), Toast.LENGTH_SHORT);
                else
                    enterDragMode();
            }

            @Override
            public void onEditDevice(ConnectionConfig device)
            {
                // The editor reads the device from PlaylistStore.setLast, so its details are
                // loaded first. On RESULT_OK, request code 0x0000B501 makes onActivityResult
                // reload the store and refresh the list.
                if (!device.detailsLoaded)
                    DeviceDatabase2.fillDeviceDetails(device);

                PlaylistStore.setLast(device);

                Intent intent = new Intent(getContext(), EditDevice.class);
                startActivityForResult(intent, 0x0000B501);
            }

            @Override
            public void onSwiping(boolean isSwiping) {
                // While a row is being swiped, the parent is told not to take over the touch
                // stream, so the swipe is not turned into a scroll.
                recyclerView.requestDisallowInterceptTouchEvent(isSwiping);
            }

            @Override
            public void onDeviceSelected(ConnectionConfig device)
            {
                // The device becomes current before PlayerFragment is added. Only in playback mode
                // does the new fragment get arguments, with isPlayback true; in live mode it gets
                // none.
                PlaylistStore.setCurrent(device);

                BaseFragment fragment = addFragment(PlayerFragment.class);
                if (fragment == null || !playbackMode)
                    return;

                //Replay
                Bundle args = new Bundle();

                args.putBoolean("isPlayback", true);
                fragment.setArguments(args);
            }

            @Override
            public void onInfoRequested(ConnectionConfig device) {
                showFirmwareDialog(device);
            }
        });

        //List view
        recyclerView = (RecyclerView)rootView.findViewById(R.id.listview);

        DividerItemDecoration device_divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        Drawable divider_item = UiCompat.getCompatDrawable(context, R.drawable.divider_1px);

        device_divider.setDrawable(divider_item);

        recyclerView.addItemDecoration(device_divider);
        // The items never change the RecyclerView's own size, so layout passes after notify calls
        // can skip measuring it.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(deviceListAdapter);

        //Touch event handler, initialized after recyclerView adapter set
        DragCallback callback = new DragCallback(deviceListAdapter);

        // ItemTouchHelper drives drags from DragCallback and is attached only after the adapter is
        // set.
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    private void onMoreClick(View view) {
        showMoreMenu();
    }

    private void onSearchClick(View view) {
        applyFilter();
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Either send or done on the filename field starts the export with its usual checks. The
        // method returns true for every action, so the keyboard action is always consumed.
        if ((actionId == EditorInfo.IME_ACTION_SEND) || (actionId == EditorInfo.IME_ACTION_DONE))
            startExport();

        return true;
    }

    private void onSelectAllChanged(CompoundButton buttonView, boolean isChecked) {
        // Runs only for user-driven changes, as set by handleSelectAllEvents.
        if (handleSelectAllEvents)
        {
            deviceListAdapter.selectAll(isChecked);
            deviceListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaves any mode by clearing both adapter flags, restoring the view-type button and calling
     * resetSelection. onRefresh reaches this through performClick.
     */
    private void onCancelClick(View view)
    {
        deviceListAdapter.setSelectionMode(false);
        deviceListAdapter.setDragMode(false);
        deviceListAdapter.notifyDataSetChanged();
        viewTypeButton.setVisibility(View.VISIBLE);
        resetSelection();
        onPageShown();
    }

    private void onExportClick(View view) {
        startExport();
    }

    private void onDeleteClick(View view) {
        confirmDeleteSelected();
    }

    /**
     * Cycles the row layout and saves the adapter's getItemViewType(0) as the preference.
     * updateViewState maps the same value to the icon: 1 small, 2 large, anything else simple.
     */
    private void onViewTypeClick(View view)
    {
        Context context = getContext();
        if (context == null)
            return;

        deviceListAdapter.cycleViewMode();
        deviceListAdapter.notifyDataSetChanged();
        updateViewState();

        //save settings
        SharedPreferences prefs = SettingsPrefs.getSettings(context);
        int view_type = deviceListAdapter.getItemViewType(0);

        prefs.edit().putInt("devListViewType", view_type).apply();
    }
    //delete devices
    private void queueSelectedDeletion(List devices, DialogInterface dialog, int which)
    {
        // An empty list only closes the dialog. 18176 equals 0x00004700, the code that
        // onWorkerMessage processes.
        if (!devices.isEmpty())
        {
            showMessage(Localizer.translate("l10n_progress_default"));
            pendingDevices.addAll(devices);
            sendWorkerMessage(18176);
        }
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void queueDeviceDeletion(ConnectionConfig device, DialogInterface dialog, int which)
    {
        // A single device follows the same path as a batch: it is queued, a progress message is
        // shown, and the worker is signalled with code 18176.
        pendingDevices.add(device);
        showMessage(Localizer.translate("l10n_progress_default"));
        sendWorkerMessage(18176);
        dialog.dismiss();
    }

    private static void dismissDialog2(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Returns true for every item, including ids that match no branch, so the popup always treats
     * the click as handled.
     */
    private boolean onMenuItemSelected(MenuItem item)
    {
        int item_id = item.getItemId();

        if (item_id == R.id.menu_add_manual)
        {
            addManualDevice();
        }
        else if (item_id == R.id.menu_add_qr_code)
        {
            addQrDevice();
        }
        else if (item_id == R.id.menu_export)
        {
            enterExportMode();
        }
        else if (item_id == R.id.menu_import)
        {
            // Import uses the same request code as editing, so a successful import goes through
            // the same reload path in onActivityResult.
            Intent intent = new Intent(getContext(), ImportDevice.class);
            startActivityForResult(intent, 0x0000B501);
        }
        else if (item_id == R.id.menu_delete)
        {
            enterDeleteMode();
        }
        else if (item_id == R.id.menu_refresh)
        {
            refreshDevices();
        }
        else if (item_id == R.id.menu_sort_by_name)
        {
            confirmSortByName();
        }
        return true;
    }

    /**
     * Starts the folder picker from this fragment; onActivityResult passes the 0x0000D6AF result
     * to handleFolderResult and exports on success.
     */
    private void onPermissionDialogOk(DialogInterface dialog, int which)
    {
        Context context = getContext();
        if (context == null)
            return;

        StorageHelper storage = PlaylistStore.getThumbnailCache(context);
        storage.requestFolderAccessFrom(this);
        dialog.dismiss();
    }

    private void onSortConfirmed(DialogInterface dialog, int which) {
        sortByName();
        dialog.dismiss();
    }

    private static void dismissDialog3(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissDialog4(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshDevices() {
        // Reloads the store, then the adapter from it, then restarts the repository's background
        // process; the store must load first so the adapter sees the new data.
        PlaylistStore.loadItems();
        deviceListAdapter.reloadDevices();
        deviceListAdapter.notifyDataSetChanged();
        deviceRepository.startBackgroundProcess();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void applyFilter()
    {
        // The adapter keeps the filter text; updateViewState clears it with null in drag mode and
        // for short lists.
        String filter = searchInput.getText().toString();
        deviceListAdapter.setSearchFilter(filter);
        deviceListAdapter.notifyDataSetChanged();
    }

    private void saveLatestChangeTime() {
        //save latest device change time
        Context context = getContext();
        if (context == null)
            return;

        SharedPreferences prefs = SettingsPrefs.getSettings(context);

        // Saved as epoch milliseconds, after each deletion batch and after each successful editor
        // or import result.
        prefs.edit().putLong("latestDeviceChangedTime", System.currentTimeMillis()).apply();
    }

    /**
     * setChecked(false) fires onSelectAllChanged while handleSelectAllEvents is true, so it also
     * clears every selection in the adapter. updateViewState then hides the select bar, because
     * callers have already switched the adapter's selection mode off.
     */
    private void resetSelection()
    {
        selectionMode = false;
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        exportButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        selectAllCheckbox.setChecked(false);
        updateViewState();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void enterDeleteMode()
    {
        // Delete mode shows the same select bar as export, but hides the filename field, since
        // deletion needs no name.
        selectionMode = true;
        deviceListAdapter.setSelectionMode(true);
        deviceListAdapter.notifyDataSetChanged();
        viewTypeButton.setVisibility(View.INVISIBLE);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        updateViewState();
        filenameInput.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void enterExportMode()
    {
        selectionMode = true;
        deviceListAdapter.setSelectionMode(true);
        deviceListAdapter.notifyDataSetChanged();
        viewTypeButton.setVisibility(View.INVISIBLE);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        exportButton.setVisibility(View.VISIBLE);
        updateViewState();
        filenameInput.setVisibility(View.VISIBLE);
        // Each export session starts with an empty name, so a blank field yields "export.pion".
        filenameInput.setText(null);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void sortByName()
    {
        // Takes the list that PlaylistStore.reloadItems(true) returns, stops on null, writes it
        // back with saveDevices, then reloads the adapter so the stored order and the screen
        // agree.
        List<ConnectionConfig> device_list = PlaylistStore.reloadItems(true);
        if (device_list == null)
            return;

        DeviceDatabase2.saveDevices(device_list, false);
        deviceListAdapter.reloadDevices();
        deviceListAdapter.notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void enterDragMode()
    {
        // Drag mode also sets selectionMode, so back is intercepted; export and delete stay
        // hidden, and updateViewState removes the search filter so rows keep their real positions.
        selectionMode = true;
        deviceListAdapter.setDragMode(true);
        deviceListAdapter.notifyDataSetChanged();
        viewTypeButton.setVisibility(View.INVISIBLE);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        updateViewState();
    }

    private void confirmDeleteSelected()
    {
        // The lambda captures this list, so the devices deleted are exactly the ones counted in
        // the message, even if the selection changes while the dialog is open.
        List<ConnectionConfig> device_list = deviceListAdapter.getSelectedItems();

        if (device_list.isEmpty()) {
            showToast(Localizer.translate("l10n_no_selected_device"), Toast.LENGTH_SHORT);
        } else {
            String text = Localizer.translateFormat("l10n_remove_device_list", device_list.size());
            new AlertDialog.Builder(getActivity()).setTitle(Localizer.translate("l10n_info"))
                    .setMessage(text).setPositiveButton(Localizer.translate("l10n_delete"), (dialog, which) -> queueSelectedDeletion(device_list, dialog, which))
                    .setNegativeButton(Localizer.translate("l10n_cancel"), (dialog, which)-> dismissDialog(dialog, which)).setCancelable(false)
                    .show();
        }
    }

    private void confirmDeleteDevice(ConnectionConfig device)
    {
        // Only the device's name goes into the text; the confirm button queues just this one
        // device for the worker.
        String text = Localizer.translateFormat("l10n_remove_device", device.name);

        new AlertDialog.Builder(getActivity()).setTitle(Localizer.translate("l10n_info"))
                .setMessage(text).setPositiveButton(Localizer.translate("l10n_delete"), (dialog, which) -> queueDeviceDeletion(device, dialog, which))
                .setNegativeButton(Localizer.translate("l10n_cancel"), (dialog, which)-> dismissDialog2(dialog, which)).setCancelable(false)
                .show();
    }

    private void showMoreMenu()
    {
        // Titles and enabled states are set by position, so the menu resource must list manual,
        // QR, export, import, delete, refresh and sort in that order. Export and delete need a
        // non-empty list; sort needs at least two devices.
        PopupMenu popupMenu = new PopupMenu(getActivity(), rightButton);
        popupMenu.inflate(R.menu.device_manager);
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemSelected(item));

        Menu menu = popupMenu.getMenu();
        menu.getItem(0).setTitle(Localizer.translate("l10n_add_device_manual"));
        menu.getItem(1).setTitle(Localizer.translate("l10n_add_device_qr"));
        menu.getItem(2).setTitle(Localizer.translate("l10n_export_device"));
        menu.getItem(3).setTitle(Localizer.translate("l10n_import_device"));
        menu.getItem(4).setTitle(Localizer.translate("l10n_delete_device"));
        menu.getItem(5).setTitle(Localizer.translate("l10n_refresh_device_list"));
        menu.getItem(6).setTitle(Localizer.translate("l10n_sort_by_name"));
        menu.getItem(2).setEnabled(!deviceListAdapter.isListEmpty());
        menu.getItem(4).setEnabled(!deviceListAdapter.isListEmpty());
        menu.getItem(6).setEnabled(deviceListAdapter.getTotalCount() > 1);

        if (!cameraAvailable)
            menu.getItem(1).setEnabled(false);

        // The refresh entry is removed only after the items have been addressed by index; removing
        // it earlier would shift items 6 and later.
        menu.removeItem(R.id.menu_refresh);
        hideKeyboard();
        popupMenu.show();
    }

    private void showStoragePermissionDialog()
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        new AlertDialog.Builder(activity).setTitle(Localizer.translate("l10n_permission_title"))
                .setMessage(Localizer.translate("l10n_permission_saf")).setPositiveButton(Localizer.translate("l10n_okay"),
                        (dialog, which) -> onPermissionDialogOk(dialog, which)).setCancelable(false)
                .show();
    }

    private void confirmSortByName() {
        new AlertDialog.Builder(getActivity()).setTitle(Localizer.translate("l10n_warning"))
                .setMessage(Localizer.translate("l10n_sort_by_name_warning")).setPositiveButton(Localizer.translate("l10n_okay"),
                        (dialog, which) -> onSortConfirmed(dialog, which)).setNegativeButton(Localizer.translate("l10n_cancel"),
                        (dialog, which) -> dismissDialog3(dialog, which)).setCancelable(false).show();
    }

    private void showFirmwareDialog(ConnectionConfig device) {
        // Shows the device's firmware release note; unlike the other dialogs it can be dismissed
        // with back or an outside tap.
        new AlertDialog.Builder(getActivity()).setTitle(Localizer.translate("l10n_firmware_update"))
                .setMessage(device.fwReleaseNote).setPositiveButton(Localizer.translate("l10n_okay"),
                        (dialog, which) -> dismissDialog4(dialog, which)).setCancelable(true).show();
    }

    /**
     * Derives bar visibility from the adapter. With 25 devices in export mode the search and
     * select bars both show; with 5 devices the search text is cleared and its bar hidden. In drag
     * mode only the search bar is hidden, and the select bar keeps its earlier state.
     */
    private void updateViewState()
    {
        int list_size = deviceListAdapter.getTotalCount();
        boolean sel_mode = deviceListAdapter.isSelectionMode();
        boolean drag_mode = deviceListAdapter.isDragMode();

        if (drag_mode)
        {
            deviceListAdapter.setSearchFilter(null);
            searchLayer.setVisibility(View.GONE);
        }
        else
        {
            // the search bar is only offered for longer lists
            if (list_size < 20)
            {
                deviceListAdapter.setSearchFilter(null);
                searchInput.setText("");
                searchLayer.setVisibility(View.GONE);
                // The search field has just been hidden, so the keyboard is closed as well.
                onPageShown();
            }
            else
                searchLayer.setVisibility(View.VISIBLE);

            if (sel_mode)
                selectLayer.setVisibility(View.VISIBLE);
            else
                selectLayer.setVisibility(View.GONE);
        }

        int view_type = deviceListAdapter.getItemViewType(0);
        int drawable_id;

        switch (view_type)
        {
            case 1:
            {
                drawable_id = R.drawable.view_type_small;
                break;
            }
            case 2:
            {
                drawable_id = R.drawable.view_type_large;
                break;
            }
            default:
            {
                drawable_id = R.drawable.view_type_simple;
            }
        }
        viewTypeButton.setImageResource(drawable_id);
    }

    private void addManualDevice()
    {
        // Clears the last device before opening the editor, while onEditDevice stores the
        // chosen device there first.
        PlaylistStore.setLast(null);

        Intent intent = new Intent(getContext(), EditDevice.class);
        startActivityForResult(intent, 0x0000B501);
    }

    private void addQrDevice()
    {
        // When no detector is available the menu item is disabled, and this check also blocks any
        // other path into the scanner.
        if (!cameraAvailable)
            return;

        showConfirmDialog(Manifest.permission.CAMERA, Localizer.translate("l10n_permission_desc_camera"), "permissionCamera");
    }

    /**
     * Main-thread end of a deletion batch: hides the progress message, reloads the store, records
     * the change time and rebuilds the list.
     */
    @Override
    protected void onMainMessage(Message msg)
    {
        if (msg.what == 18176)
        {
            hideProgress();
            PlaylistStore.loadItems();
            saveLatestChangeTime();
            refreshList();
        }
    }

    @Override
    public void activate()
    {
        // The list is rebuilt whenever the fragment is activated or deactivated, so it reflects
        // changes made while another page was shown.
        super.activate();
        refreshList();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        refreshList();
    }

    @Override
    public void onResult(String permission, boolean granted)
    {
        // A camera grant clears the last device and opens the scanner with request code
        // 0x0000B502. A storage grant runs the export. Any other permission is ignored.
        if (Manifest.permission.CAMERA.equals(permission))
        {
            if (granted)
            {
                PlaylistStore.setLast(null);
                Intent intent = new Intent(getContext(), QRScanner.class);
                startActivityForResult(intent, 0x0000B502);
            }
            else
                showToast(Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
        }
        else
        {
            if (!Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
                return;

            if (granted)
                performExport();
            else
                showToast(Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful edit or import reloads the store, restarts the repository process, saves
        // the change time and refreshes. A successful scan opens the editor under 0x0000B501, so
        // its result takes this same path.
        if ((requestCode == 0x0000B501) && (resultCode == Activity.RESULT_OK))
        {
            PlaylistStore.loadItems();
            deviceRepository.startBackgroundProcess();
            saveLatestChangeTime();
            refreshList();
        }
        else
        {
            if ((requestCode == 0x0000B502) && (resultCode == Activity.RESULT_OK))
            {
                launching = false;
                Intent intent = new Intent(getContext(), EditDevice.class);
                startActivityForResult(intent, 0x0000B501);
            }
            else
            {
                // Apart from the folder-picker code, all remaining request codes and the failed
                // editor or scanner results end here without action.
                if (requestCode != 0x0000D6AF)
                    return;

                Context context = getContext();
                if (context == null)
                    return;

                StorageHelper storage = PlaylistStore.getThumbnailCache(context);

                if (storage.handleFolderResult(context, requestCode, resultCode, data))
                    performExport();
                else
                    showToast(Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Worker-thread loop that drains pendingDevices. It removes each device's image and record,
     * and drops its push token only when no stored device shares its pushDeviceId. When both
     * entries with the same push id are deleted in one batch, the first removal keeps the token
     * and the second removes it.
     */
    @Override
    protected void onWorkerMessage(Message msg)
    {
        if (msg.what == 0x00004700)
        {
            while (!pendingDevices.isEmpty())
            {
                ConnectionConfig device = pendingDevices.remove(0);

                DeviceDatabase2.fillDeviceDetails(device);
                DeviceDatabase2.removeDvrImage(device.deviceUuid);
                DeviceDatabase2.removeDevice(device);

                String deviceName = device.pushDeviceId;
                if (deviceName != null && !deviceName.isEmpty())
                {
                    List<ConnectionConfig> same_devices = DeviceDatabase2.getDevicesByDeviceId(device.pushDeviceId);
                    if ((same_devices == null) || same_devices.isEmpty())
                    {
                        deviceRepository.removePushToken(device);
                        deviceRepository.startBackgroundProcess();
                    }
                }
            }
            // 0x00004700 equals the 18176 tested in onMainMessage, so the UI refresh always
            // follows a finished batch.
            sendMainMessage(0x00004700);
        }
    }

    @Override
    public void onRefresh()
    {
        // Goes through the cancel button so that refresh leaves every mode by the same path as a
        // user tap.
        cancelButton.performClick();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refreshList()
    {
        // Guards against calls that arrive before initDeviceList has created the adapter, for
        // example from activate.
        if (deviceListAdapter == null)
            return;

        deviceListAdapter.reloadDevices();
        applyFilter();
        updateViewState();

        // When no devices remain, the fragment leaves selection mode, since there is nothing left
        // to export or delete.
        if (deviceListAdapter.getTotalCount() < 1)
        {
            deviceListAdapter.setSelectionMode(false);
            deviceListAdapter.notifyDataSetChanged();
            viewTypeButton.setVisibility(View.VISIBLE);
            resetSelection();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // An inactive fragment neither registers the repository listener nor reloads the store.
        if (!active)
            return;

        deviceRepository.setDeviceListener(repositoryListener);

        // The store's sorted flag asks for one reload, which is then cleared so later resumes skip
        // it.
        if (PlaylistStore.isSorted())
        {
            PlaylistStore.loadItems();
            PlaylistStore.setSorted(false);
            deviceListAdapter.reloadDevices();
        }
    }

    @Override
    public void onPageShown()
    {
        FragmentActivity activity = getActivity();
        if (activity != null)
            InputUtils.hideKeyboard(activity);
    }

    @Override
    protected void initViews(ViewGroup rootView)
    {
        // initDeviceList runs before bindViews and updateViewState because both use the adapter;
        // the repository is fetched first because adapter callbacks and refreshes call it.
        Bundle args = getArguments();
        if (args != null)
            playbackMode = (args.getInt("selectedIndex", -1) == 2);

        if (playbackMode)
            titleText.setText(Localizer.translate("l10n_contents_title_playback"));
        else
            titleText.setText(Localizer.translate("l10n_contents_title_live"));

        deviceRepository = DraConnectionManager.getInstance(getContext());
        initHandlers(true);
        initDeviceList(rootView);
        bindViews(rootView);
        updateViewState();

        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // QR scanning is only offered when the detector is usable on this device
        BarcodeDetector detector = new BarcodeDetector.Builder(activity).build();

        // The detector is built only to test whether it works on this device, then released at
        // once.
        cameraAvailable = detector.isOperational();
        detector.release();
    }

    @Override
    public boolean shouldInterceptBack() {
        // Back is intercepted in any of the export, delete or drag modes.
        return selectionMode;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_manager;
    }
}
