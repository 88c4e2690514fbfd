/*
 * Shows the image and video files under the storage's images folder as a thumbnail grid, with one
 * group per subfolder, and lets the user share or delete a selection in edit mode. Loading uses
 * message code 42752 both ways: reloadGallery sends it to the worker side, where loadThumbnails
 * scans the folders and fills galleryView, then sends 42752 back to the main side with whether any
 * item was added. After refreshing, onGalleryLoaded may send 42764 with the storage object so
 * cleanThumbnailCache drops records for missing files. initViews must run first, because it sets
 * storage, the handlers and the views that loading and the buttons use.
 */
package gallery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.scene.gallery.GalleryDetail;
import com.lanvolio.unixbased.view.GalleryTableView;

import activity.BaseFragment;
import activity.CommonUtils;
import activity.StorageHelper;

import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;
import app.render.ThumbData;
import app.ui.BitmapUtils;
import app.ui.DisplayGlobals;
import app.ui.DsConverter;
import app.ui.LogConfig;
import app.ui.UiCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

public class GalleryFragment extends BaseFragment {
    /**
     * Folder access shared by loading, sharing, deleting and cleanup; set in initViews only when a
     * context exists.
     */
    private StorageHelper storage;
    private GalleryTableView galleryView;
    /**
     * Status line for loading, empty and permission-denied text; hidden once items load.
     */
    private TextView messageText;
    private ImageButton editButton, shareButton, deleteButton, cancelButton;

    @Override
    public int getDefaultMode() {
        return 4;
    }

    @Override
    public int getMenuType() {
        return 13;
    }

    @Override
    protected int getLayoutId(){
        return R.layout.fragment_gallery;
    }

    @Override
    protected void onMainMessage(@NonNull Message msg){
        switch (msg.what){
            case 42752:
                onGalleryLoaded(msg);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onWorkerMessage(@NonNull Message msg){
        switch (msg.what){
            case 42752:
                loadThumbnails();
                break;
            case 42764:
                cleanThumbnailCache(msg);
                break;
            default:
                break;
        }
    }


    /**
     * Main-side handler for the load result; msg.obj carries the Boolean from loadThumbnails, and
     * on the failure path sendMainMessage is called without it.
     */
    private void onGalleryLoaded(Message msg){
        // Skips all view work once the fragment is destroyed, since the result can arrive after
        // teardown.
        if(destroyed) return;
        // On gallery content loaded
        boolean hasItems = false;
        // If obj is missing or not a Boolean, the cast or unboxing throws, the exception is
        // printed and hasItems stays false, so the empty-gallery text shows.
        try {
            hasItems = (Boolean) msg.obj;
        } catch (Exception e){
            e.printStackTrace();
        }

        if(hasItems){
            messageText.setVisibility(View.GONE);
        } else {
            messageText.setText(Localizer.translate("l10n_empty_gallery"));
            messageText.setVisibility(View.VISIBLE);
        }
        // After the refresh, the view's thumbnail count is compared with DeviceDatabase2's; any
        // difference, e.g. 10 shown against 12 stored, queues cleanup with storage as msg.obj.
        galleryView.refresh();

        // Perform cleanup
        if(galleryView.getThumbnailCount() != DeviceDatabase2.getThumbnailCount())
            sendWorkerMessage(42764, storage);
    }

    /**
     * Worker-side load: builds one group per subfolder that has at least one image or video, in
     * the order loadImageItems returns, and reports back whether any thumbnail slot was filled.
     */
    private void loadThumbnails(){
        List<DocumentFile> images = loadImageItems();
        // A missing images folder ends the load with no Boolean, which onGalleryLoaded treats as
        // an empty gallery.
        if(images == null){ // Failed!
            sendMainMessage(42752);
            return;
        }
        // Becomes true only when galleryView.addItem hands back a ThumbData; a group can still be
        // added while none of its items are filled.
        boolean hasFileItems = false;
        // Populate images
        for(DocumentFile directory : images){
            String dirName = directory.getName();
            // Nameless folders are skipped because the name is both the group title and part of
            // every item path.
            if(dirName == null) continue;
            List<GalleryItem> items = buildItems(directory);
            if(!items.isEmpty()){ // Add a group for this directory
                galleryView.addGroup(dirName);
                // Add items
                for(GalleryItem item : items){
                    // A null result drops this item and leaves it uncounted.
                    ThumbData td = galleryView.addItem();
                    if (td != null){
                        long ms = item.durationMs;
                        // Only videos with a positive duration get a label, and it goes into
                        // durationLabel. Images keep a duration of 0, so they stay unlabeled.
                        if(ms > 0L)
                            td.durationLabel = DsConverter.formatDateTime(true,
                                    ms, 47617);
                        td.filePath = item.filePath;
                        hasFileItems = true;
                    }
                }
            }
        }
        sendMainMessage(42752, hasFileItems);
    }

    /**
     * Returns null when the images folder is absent or does not exist; otherwise only its direct
     * subfolders, with plain files left out.
     */
    private List<DocumentFile> loadImageItems(){
        DocumentFile imageFile = storage.findFile("images");
        if(imageFile == null || !imageFile.exists())
            return null;
        // Creates items array
        ArrayList<DocumentFile> result = new ArrayList<>();
        for(DocumentFile entry : imageFile.listFiles()){
            if (entry.isDirectory())
                result.add(entry);
        }
        // Sort by name in descending order
        Collections.sort(result, Collections.reverseOrder(
                GalleryFragment::compareByName));
        return result;
    }

    /**
     * Lists the image and video files directly inside one subfolder, newest first by last-modified
     * time; subfolders, nameless entries and other extensions are skipped.
     */
    private List<GalleryItem> buildItems(@NonNull DocumentFile roomDir){
        ArrayList<GalleryItem> items = new ArrayList<>();
        // Prefix for every item path in this folder, e.g. images/<folder>/clip.mp4, the relative
        // form that storage.findFile takes.
        String masterPath = "images/"+roomDir.getName()+"/";
        GalleryItem gItem;
        String fName, fExt;
        // Scan the directory for image and video
        for(DocumentFile entry : roomDir.listFiles()){
            if(entry.isDirectory()) continue;
            fName = entry.getName();
            if(fName == null || fName.isEmpty())
                continue;
            fExt = BitmapUtils.getExtension(fName);
            gItem = null;
            // Create item
            if(CommonUtils.isImageExtension(fExt)){
                gItem = new GalleryItem();
                gItem.timestamp = entry.lastModified();
                gItem.filePath = masterPath + fName;
            } else if(CommonUtils.isVideoExtension(fExt)){
                gItem = new GalleryItem();
                gItem.timestamp = entry.lastModified();
                // readDuration returns 0 on any failure, which leaves that video without a label.
                gItem.durationMs = readDuration(entry);
                gItem.filePath = masterPath + fName;
            }
            if(gItem != null)
                items.add(gItem);
        }
        int size = items.size();
        if(size > 1){ // Sort by timestamp in descending order
            Collections.sort(items);
        }
        return items;
    }

    /**
     * Wires the grid and the four toolbar buttons; returns early without a context or root view,
     * leaving those fields null.
     */
    private void bindViews(){
        Context ctx = getContext();
        if(ctx == null) return;
        View v = getView();
        if(v == null) return;
        // Load column count from settings
        SharedPreferences settings =
                SettingsPrefs.getSettings(ctx);
        // The column count persists under galleryColumnCount with a default of 3, and
        // onColumnCountChanged writes it back.
        int columnCount = settings.getInt("galleryColumnCount", 3);
        // Views configuration
        galleryView = v.findViewById(R.id.gallery_view);
        galleryView.setOnGalleryListener(new GalleryListener());
        galleryView.setColumnCount(columnCount);
        editButton = v.findViewById(R.id.edit_btn);
        editButton.setOnClickListener(this::onEditClick);
        shareButton = v.findViewById(R.id.share_btn);
        shareButton.setOnClickListener(this::onShareClick);
        deleteButton = v.findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(this::onDeleteClick);
        cancelButton = v.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    private void onEditClick(View v){
        setEditMode(true);
    }

    /**
     * Share and delete both need a non-empty selection; otherwise only a short toast shows.
     */
    private void onShareClick(View v){
        if(galleryView.hasSelection())
            shareSelected();
        else showToast(Localizer.translate("l10n_gallery_no_selection"), Toast.LENGTH_SHORT);
    }

    private void onDeleteClick(View v){
        if(galleryView.hasSelection())
            showDeleteConfirm();
        else showToast(Localizer.translate("l10n_gallery_no_selection"), Toast.LENGTH_SHORT);
    }

    private void onCancelClick(View v){
        setEditMode(false);
    }

    /**
     * Clears the grid, shows loading text and asks the worker side to rescan; the outcome arrives
     * through onGalleryLoaded.
     */
    private void reloadGallery(){
        // Clear existing contents
        galleryView.clearContent();
        // Ask worker to load content
        messageText.setText(Localizer.translate("l10n_gallery_loading"));
        messageText.setVisibility(View.VISIBLE);
        sendWorkerMessage(42752);
    }

    /**
     * Edit mode hides leftButton and the edit button and shows share, delete and cancel; INVISIBLE
     * keeps their layout space so the toolbar does not shift.
     */
    private void setEditMode(boolean enabled){
        int normalFunc = enabled? View.INVISIBLE : View.VISIBLE;
        int editFunc = enabled? View.VISIBLE : View.INVISIBLE;
        // Toolbar controls
        leftButton.setVisibility(normalFunc);
        editButton.setVisibility(normalFunc);
        shareButton.setVisibility(editFunc);
        deleteButton.setVisibility(editFunc);
        cancelButton.setVisibility(editFunc);
        // View update
        galleryView.setEditMode(enabled);
    }

    /**
     * Deletion proceeds only through confirmDelete; the cancel button or back just closes the
     * dialog.
     */
    private void showDeleteConfirm(){
        new AlertDialog.Builder(getActivity())
                .setTitle(Localizer.translate("l10n_info"))
                .setMessage(Localizer.translate("l10n_delete_selection"))
                .setPositiveButton(Localizer.translate("l10n_delete"), this::confirmDelete)
                .setNegativeButton(Localizer.translate("l10n_cancel"), GalleryFragment::dismissDialog)
                .setCancelable(true)
                .show();
    }

    /**
     * Not cancelable, so the only way out is okay, which starts the folder request in
     * grantStorageAccess.
     */
    private void showPermissionDialog(){
        new AlertDialog.Builder(getActivity())
                .setTitle(Localizer.translate("l10n_permission_title"))
                .setMessage(Localizer.translate("l10n_permission_saf"))
                .setPositiveButton(Localizer.translate("l10n_okay"), this::grantStorageAccess)
                .setCancelable(false)
                .show();
    }

    /**
     * Shares the selection through a chooser: several files go as ACTION_SEND_MULTIPLE with a
     * generic binary type, a single file goes as ACTION_SEND with its own MIME type.
     */
    private void shareSelected(){
        final Context ctx = getContext();
        if(ctx == null) return;
        List<String> pathList = galleryView.getSelectedList();
        if(pathList.isEmpty()){
            Log.v("3R_Gallery", "No selected");
            return;
        }
        if(pathList.size() > 1){
            ArrayList<Uri> exportList = new ArrayList<>();
            for(String sPath : pathList){
                DocumentFile file = storage.findFile(sPath);
                // One unresolvable path aborts the whole multi-file share without a message.
                if(file == null) return;
                Uri exportUri = file.getUri();
                // file: URIs are turned into FileProvider content URIs under packageName +
                // .provider, because newer Android versions block sharing file: URIs with other
                // apps; content URIs pass through unchanged.
                if(exportUri.toString().startsWith(ContentResolver.SCHEME_FILE)){
                    // scheme = file
                    File localFile = StorageHelper.getFileFromPath(exportUri.toString());
                    // If the path cannot be mapped to a local file, an error toast shows and
                    // nothing is shared.
                    if(localFile == null) {
                        DisplayGlobals.showToast(ctx, Localizer.translate("l10n_error"), Toast.LENGTH_SHORT);
                        Log.e("3R_Gallery", "Failed to get export media file");
                        return;
                    }
                    exportUri = FileProvider.getUriForFile(ctx,
                            ctx.getPackageName() + ".provider", localFile);
                }
                exportList.add(exportUri);
            }
            Intent exportIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            exportIntent.setType("application/octet-stream");
            exportIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, exportList);
            launchIntent(Intent.createChooser(exportIntent, Localizer.translate("l10n_share_title")));
        } else {
            DocumentFile file = storage.findFile(pathList.get(0));
            if(file == null) return;
            // Create implicit intent for share content
            Intent exportIntent = new Intent(Intent.ACTION_SEND);
            // Uses the file's own type so receiving apps can filter by image or video.
            exportIntent.setType(file.getType());

            Uri exportUri = file.getUri();
            if(exportUri.toString().startsWith(ContentResolver.SCHEME_FILE)){
                // scheme = file
                File localFile = StorageHelper.getFileFromPath(exportUri.toString());
                if(localFile == null) {
                    DisplayGlobals.showToast(ctx, Localizer.translate("l10n_error"), Toast.LENGTH_SHORT);
                    Log.e("3R_Gallery", "Failed to get export media file");
                    return;
                }
                exportUri = FileProvider.getUriForFile(ctx,
                        ctx.getPackageName() + ".provider", localFile);
            }
            exportIntent.putExtra(Intent.EXTRA_STREAM, exportUri);
            launchIntent(Intent.createChooser(exportIntent, Localizer.translate("l10n_share_title")));
        }
    }



    /**
     * Deletes while still in edit mode, then leaves edit mode and closes the dialog.
     */
    private void confirmDelete(DialogInterface dialog, int which){
        deleteSelected();
        setEditMode(false);
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which){
        dialog.dismiss();
    }

    /**
     * Asks storage for folder access from this fragment; onActivityResult handles request code
     * 54959 through storage.handleFolderResult.
     */
    private void grantStorageAccess(DialogInterface dialog, int which){
        Context context = getContext();
        if(context == null) return;
        PlaylistStore
                .getThumbnailCache(context)
                .requestFolderAccessFrom(this);
        dialog.dismiss();
    }

    /**
     * For each selected path the thumbnail record is removed first, even when the file itself can
     * no longer be found; found files go through UiCompat.deleteAndScan, and the gallery then
     * reloads.
     */
    private void deleteSelected(){
        Context ctx = getContext();
        if(ctx == null) return;
        for(String path : galleryView.getSelectedList()){
            storage.fileExists(path);
            DeviceDatabase2.removeThumbnail(path);
            DocumentFile file = storage.findFile(path);
            if(file == null) continue;
            UiCompat.deleteAndScan(ctx, file);
        }
        // Refresh items
        reloadGallery();
    }

    /**
     * Worker-side cleanup: msg.obj must be the StorageHelper sent by onGalleryLoaded; any other
     * value stops here.
     */
    private void cleanThumbnailCache(Message msg){
        StorageHelper cache = null;
        try{
            cache = (StorageHelper) msg.obj;
        }catch (Exception e){e.printStackTrace();}
        if(cache == null) return;
        List<String> thumbnailList = DeviceDatabase2.getThumbnailNames();
        if(thumbnailList == null || thumbnailList.isEmpty()) return;
        if(LogConfig.verbose)
            Log.i("3R_Gallery", "Clean thumbnail from DB: "+thumbnailList.size());
        int removeCount = 0;
        // Each stored name is looked up as a path, and a missing or nonexistent file removes its
        // record, e.g. 12 names with 2 deleted files leave 10.
        for(String imgPath : thumbnailList){
            DocumentFile entry = cache.findFile(imgPath);
            if(entry == null || !entry.exists()){ // Clear it!
                DeviceDatabase2.removeThumbnail(imgPath);
                if(LogConfig.verbose)
                    Log.v("3R_Gallery", "Thumbnail removed: "+imgPath);
                removeCount++;
            }
        }
        if(LogConfig.verbose)
            Log.i("3R_Gallery", removeCount+ " thumbnail data was removed");
    }

    /**
     * Reads the video length in milliseconds from the duration metadata key; any failure yields 0,
     * and the retriever is released whenever it was created.
     */
    private long readDuration(@NonNull DocumentFile videoFile){
        long result = 0L;
        MediaMetadataRetriever metaReader = null;
        try {
            metaReader = new MediaMetadataRetriever();
            metaReader.setDataSource(getContext(), videoFile.getUri());
            result = DsConverter.parseLong(metaReader.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(metaReader != null){
                try {
                    metaReader.release();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Orders folders by name; loadImageItems reverses it, so names a, c, b end up c, b, a. If
     * either name is null, the pair counts as equal.
     */
    private static int compareByName(DocumentFile g1, DocumentFile g2){
        int result = 0;
        String n1 = g1.getName();
        String n2 = g2.getName();
        if(n1 != null && n2 != null){
            result = n1.compareTo(n2);
        }
        return result;
    }

    /**
     * Forwards grid events: a long press enters edit mode, column changes are saved and taps open
     * the detail screen.
     */
    private class GalleryListener implements GalleryTableView.OnGalleryListener{

        @Override
        public void onItemLongPressed(@Nullable ThumbData selectedItem){
            setEditMode(true); // Select mode
            if(selectedItem != null){
                // Marks the pressed thumbnail as selected; a null item leaves edit mode on with
                // nothing selected.
                selectedItem.selected = true;
            }
        }

        @Override
        public void onColumnCountChanged(int count){
            Context ctx = getContext();
            if(ctx == null) return;
            // Save count to settings
            SettingsPrefs.getSettings(ctx)
                    .edit()
                    .putInt("galleryColumnCount", count)
                    .apply();
        }

        @Override
        public void onItemClicked(int index){
            // Passes the grid index under selectedIndex; onActivityResult matches request code 3
            // and reloads only on RESULT_OK.
            Intent intent = new Intent(getContext(), GalleryDetail.class);
            intent.putExtra("selectedIndex", index);
            startActivityForResult(intent, 3);
        }
    }

    @Override
    public void onResult(String permission, boolean allow){
        if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)){
            if(allow) reloadGallery();
            else{
                showToast(Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
                messageText.setText(Localizer.translate("l10n_empty_gallery"));
                messageText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 comes from onItemClicked; only a RESULT_OK from the detail screen triggers a
        // reload, and other results leave the grid as it is.
        if(requestCode == 3 && resultCode == Activity.RESULT_OK){
            // Refresh
            reloadGallery();
        } else if(requestCode == 54959){ // Handle folder selection result
            Context ctx = getContext();
            if(ctx == null) return;
            // Success reloads from the chosen folder; failure is shown the same way as a denied
            // permission.
            if(storage.handleFolderResult(ctx, requestCode, resultCode, data)){
                reloadGallery();
            } else {
                showToast(Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
                messageText.setText(Localizer.translate("l10n_empty_gallery"));
                messageText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void initViews(@NonNull ViewGroup viewGroup){
        titleText.setText(Localizer.translate("l10n_contents_title_gallery"));
        messageText = viewGroup.findViewById(R.id.message_text);

        Context context = getContext();
        if(context == null) return; // Invalid context!
        this.storage = PlaylistStore.getThumbnailCache(context);
        initHandlers(true);
        bindViews();

        // Check for storage permission and safe folder
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            showConfirmDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Localizer.translate("l10n_permission_desc_gallery"), "permissionStorage");
        } else {
            if(storage.isWorkingDirectoryValid())
                reloadGallery();
            else showPermissionDialog(); // Show dialog that help to acquire access to app folder
        }
    }

    /**
     * One scanned file: its last-modified time, its duration in ms (0 for images or an unreadable
     * video) and its storage-relative path.
     */
    private static class GalleryItem implements Comparable<GalleryItem>{
        long timestamp = 0L, durationMs = 0L;
        String filePath;

        @Override
        public int compareTo(GalleryItem g2){
            // Subtracts this from other, so the newer item sorts first: this 200 and other 100
            // give -100 and return -1.
            long delta = g2.timestamp - timestamp;
            if(delta < 0) return -1;
            else if(delta > 0) return 1;
            else return 0;
        }
    }
}
