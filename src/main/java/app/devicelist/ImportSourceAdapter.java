/*
 * Builds the rows of a list of importable files taken from up to four storage locations reached
 * through StorageHelper, each group under its own section row. The constructor fills the list once
 * and it is not changed after that. Section rows are stored with a leading '+' so getView can tell
 * them apart and draw them as disabled, colored labels. File rows hold a document URI string and
 * are shown by their file name.
 */
package app.devicelist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvolio.dvrsecuritysolutions2.R;

import activity.StorageHelper;

import java.util.ArrayList;
import java.util.Collections;

import androidx.documentfile.provider.DocumentFile;

import app.core.PlaylistStore;
import app.core.Localizer;

import app.ui.BitmapUtils;
import app.ui.UiCompat;

public class ImportSourceAdapter extends BaseAdapter {
    /**
     * Holds section markers ('+' plus a label) and file URI strings in display order; adapter
     * positions index straight into it.
     */
    private final ArrayList<String> items = new ArrayList<>();

    private final Context context;

    public ImportSourceAdapter(Context context) {
        this.context = context;
        StorageHelper thumbImages = PlaylistStore.getThumbnailCache(context);

        DocumentFile[] deviceFileArray = thumbImages.getWorkingFiles();
        if (deviceFileArray != null) {
            items.add('+' + context.getString(R.string.app_name));

            // The header goes in before its files so it sits above them; when no file matched,
            // addSourceFiles appended nothing, so the last element is that header and removing it
            // hides the empty section.
            int count = addSourceFiles(deviceFileArray);
            if (count < 1)
                items.remove(items.size() - 1);
        }

        deviceFileArray = thumbImages.getMrPatrolFiles();
        if (deviceFileArray != null) {
            items.add('+' + context.getString(R.string.folder_mrpatrol));

            int count = addSourceFiles(deviceFileArray);
            if (count < 1)
                items.remove(items.size() - 1);
        }

        deviceFileArray = thumbImages.getDownloadFiles();
        if (deviceFileArray != null) {
            items.add('+' + Localizer.translate("l10n_import_from_downloads"));

            int count = addSourceFiles(deviceFileArray);
            if (count < 1)
                items.remove(items.size() - 1);
        }

        deviceFileArray = thumbImages.getKakaoTalkFiles();
        if (deviceFileArray != null) {
            items.add('+' + Localizer.translate("l10n_import_from_kakaotalk"));

            int count = addSourceFiles(deviceFileArray);
            if (count < 1)
                items.remove(items.size() - 1);
        }
    }

    /**
     * Appends the URIs of plain files whose extension is db3, pion or exp, in any letter case, and
     * returns how many it added; directories and entries with a null name are skipped. For example
     * a.DB3, b.txt and c.exp give two URIs and a return of 2.
     */
    private int addSourceFiles(DocumentFile[] deviceFileArray) {
        String path;
        ArrayList<String> addList = new ArrayList<>();

        int count = 0;
        for (DocumentFile entry : deviceFileArray) {
            if (entry.isFile()) {
                path = entry.getName();
                if (path != null) {
                    path = BitmapUtils.getExtension(path);
                    if (path.equalsIgnoreCase("db3") || path.equalsIgnoreCase("pion") || path.equalsIgnoreCase("exp")) {
                        addList.add(entry.getUri().toString());
                        count += 1;
                    }
                }
            }
        }

        // Sorting happens before appending, so it orders only this section's URIs as strings and
        // never moves earlier headers.
        Collections.sort(addList);
        items.addAll(addList);
        return (count);
    }

    @Override
    public int getCount() {
        return (items.size());
    }

    @Override
    public Object getItem(int index) {
        return (items.get(index));
    }

    @Override
    public long getItemId(int index) {
        // Ids are simply the row positions.
        return (index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = View.inflate(context, R.layout.item_import_device, null);

        TextView textView = ((TextView) convertView);
        String requestPath = ((String) getItem(position));
        // The '+' is stripped for display, and the row is disabled so a section label can't be
        // picked.
        if (requestPath.startsWith("+")) {
            textView.setBackgroundColor(UiCompat.getCompatColor(context, R.color.section_bg_color));
            textView.setText(requestPath.substring(1));
            textView.setEnabled(false);
        } else {
            String baseName = StorageHelper.getFileNameFromPath(context, requestPath);

            // A recycled view may come from a header row, so the background is reset to 0
            // (transparent) and the row re-enabled.
            textView.setBackgroundColor(0);
            textView.setText(baseName);
            textView.setEnabled(true);
        }

        return (convertView);
    }
}
