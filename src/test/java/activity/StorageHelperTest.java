/*
 * Points the workingDirectory setting at a file URI inside the app's files folder. Then it checks
 * that StorageHelper accepts that folder, saves text under a nested relative path, finds the file
 * again and reads it back unchanged, and returns null when asked to read a folder.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import app.core.SettingsPrefs;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {

    @Test
    public void workingFolderIsFoundAndTextFileSavedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getFilesDir(), "work");
        folder.mkdirs();
        // commit writes synchronously, so the setting is stored before the helper is built.
        SettingsPrefs.getSettings(context).edit()
                .putString("workingDirectory", Uri.fromFile(folder).toString()).commit();

        StorageHelper storage = new StorageHelper(context);
        assertTrue(storage.isWorkingDirectoryValid());
        assertTrue(storage.saveText(context, "{\"version\":200}\nsecond", "backup/devices.pion"));

        DocumentFile file = storage.findFile("backup/devices.pion");
        assertEquals("{\"version\":200}\nsecond", storage.readTextFile(context, file));
        // findFile also finds the backup folder that saveText created, and readTextFile gives null
        // for it.
        assertNull(storage.readTextFile(context, storage.findFile("backup")));
    }
}
