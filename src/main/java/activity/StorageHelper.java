/*
 * Finds a working folder and a few optional fixed-name folders, then reads and writes files by
 * paths relative to that working folder. Below API 29 the folder is a plain file path under
 * external storage; from API 29 it comes from a tree URI granted through the folder picker and
 * stored in the workingDirectory preference. The constructor and handleFolderResult both set
 * workingUri, then call resolveWorkingDirectory and then initDefaultFolders, which does nothing
 * unless a working folder was found. saveBitmap, saveText and copyFileToStorage all write through
 * openOutputForPath, which creates missing parent folders first.
 */
package activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.lanvolio.dvrsecuritysolutions2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;

import app.core.SettingsPrefs;

import app.ui.BitmapUtils;

import app.ui.LogConfig;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

public class StorageHelper {

    /**
     * Also used as the log tag for every message in this class.
     */
    private final static String BASE_FOLDER = "DS_SAF";

    /**
     * These optional folders stay null when not found, and their getters then return null rather
     * than an empty array.
     */
    private DocumentFile downloadsFolder = null;
    private DocumentFile kakaoFolder = null;
    private DocumentFile mrPatrolFolder = null;
    /**
     * Root for every relative path; while it is null, most instance methods return null or false
     * or do nothing.
     */
    private DocumentFile workingFolder = null;

    /**
     * Holds a file: URI below API 29 or the granted tree URI above it, and must be set before
     * resolveWorkingDirectory runs.
     */
    private Uri workingUri = null;

    /**
     * A null document or resolver gives null instead of an exception, so callers must check the
     * result; mode "w" opens for writing.
     */
    public static OutputStream getOutputStream(Context context, DocumentFile docFile) throws FileNotFoundException {
        if(docFile == null) return null;
        ContentResolver resolver = context.getContentResolver();
        if(resolver == null) return null;
        return resolver.openOutputStream(docFile.getUri(), "w");
    }

    public static boolean isValidFile(DocumentFile docFile) {
        if(docFile == null) return false;
        return docFile.exists();
    }

    /**
     * Below API 29 the stored preference is ignored and the folder named by R.string.folder_name
     * is used directly; from API 29 a missing preference leaves workingUri null, so nothing
     * downstream gets set.
     */
    public StorageHelper(Context context) {

        SharedPreferences settings = SettingsPrefs.getSettings(context);
        String directoryUri = settings.getString("workingDirectory", null);

        if(Build.VERSION.SDK_INT < 29) {
            File externalDir = Environment.getExternalStorageDirectory();
            if(externalDir == null || !externalDir.exists()) {
                Log.e(BASE_FOLDER, "Failed to get external storage");
                // Returning here skips both resolution steps, so workingFolder stays null.
                return;
            }

            String dir = externalDir.getAbsolutePath() + File.separator
                    + context.getString(R.string.folder_name);
            File folder = new File(dir);
            if(!folder.exists()) {
                folder.mkdirs(); // can be false, but it is not a problem
            }

            workingUri = Uri.fromFile(folder);

        } else {
            if(directoryUri != null) {
                workingUri = Uri.parse(directoryUri);
            }
        }

        // initDefaultFolders checks workingFolder, which only this call can set, so the order of
        // these two calls matters.
        resolveWorkingDirectory(context);
        initDefaultFolders(context);
    }

    /**
     * Both branches look directly under the primary storage root for the downloads folder, a
     * fixed-name folder and the folder named by R.string.folder_mrpatrol. A folder that is not
     * found leaves its field unchanged.
     */
    private void initDefaultFolders(Context context) {
        if(workingFolder == null || workingUri == null) return;

        String mrPatrolStr = context.getString(R.string.folder_mrpatrol);

        if(Build.VERSION.SDK_INT < 29) {
            File externalDir = Environment.getExternalStorageDirectory();
            File dir;

            dir = new File(externalDir.getAbsolutePath() + File.separator
                    + Environment.DIRECTORY_DOWNLOADS);
            if (dir.exists()) {
                downloadsFolder = DocumentFile.fromFile(dir);
            }

            dir = new File(externalDir.getAbsolutePath() + File.separator + "KakaoTalkDownload");
            if (dir.exists()) {
                kakaoFolder = DocumentFile.fromFile(dir);
            }

            dir = new File(externalDir.getAbsolutePath() + File.separator + mrPatrolStr);
            if (dir.exists()) {
                mrPatrolFolder = DocumentFile.fromFile(dir);
            }

        } else {
            // Appending the encoded colon turns the document id "primary" into "primary:", the
            // root of the primary volume. If that tree cannot be opened or read, the method
            // returns and the fields keep their values.
            Uri baseDocUri = DocumentsContract.buildTreeDocumentUri(
                    "com.android.externalstorage.documents",
                    "primary");

            DocumentFile baseDocFile = DocumentFile.fromTreeUri(
                    context, Uri.parse(baseDocUri.toString() + "%3A")
            );
            if(baseDocFile == null || !baseDocFile.isDirectory() || !baseDocFile.canRead()) {
                return;
            }

            DocumentFile[] files = baseDocFile.listFiles();
            for(DocumentFile file : files) {
                if(Environment.DIRECTORY_DOWNLOADS.equals(file.getName())) {
                    downloadsFolder = file;
                }
                if("KakaoTalkDownload".equals(file.getName())) {
                    kakaoFolder = file;
                }
                if(mrPatrolStr.equals(file.getName())) {
                    mrPatrolFolder = file;
                }
            }
        }
    }

    /**
     * Tries the URI forms in order. A document URI becomes a single document; an external-storage
     * URI is tried as a tree and falls back to a single document when that is not a directory; a
     * file: URI wraps its path; anything else is queried for the DATA column. Any exception is
     * printed and gives null.
     */
    public static DocumentFile getDocumentFile(Context context, Uri uri) {
        DocumentFile docFile = null;

        try {
            if(DocumentFile.isDocumentUri(context, uri)) {
                docFile = DocumentFile.fromSingleUri(context, uri);
            } else if(uri.toString().contains("com.android.externalstorage.documents")) {
                docFile = DocumentFile.fromTreeUri(context, uri);
                if(docFile == null || !docFile.isDirectory()) {
                    docFile = DocumentFile.fromSingleUri(context, uri);
                }
            } else if("file".equals(uri.getScheme())) {
                String path = uri.getPath();
                if(path != null) {
                    File file = new File(uri.getPath());
                    docFile = DocumentFile.fromFile(file);
                }
            } else {
                // Not knowledge about the URI, try to get real path and use it
                String[] colNames = { MediaStore.MediaColumns.DATA };
                // Only the first row is read; a null or empty cursor leaves the result null.
                Cursor cursor = context.getContentResolver().query(uri, colNames, null, null, null);
                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String path = cursor.getString(0);
                    if(path != null) {
                        File file = new File(path);
                        docFile = DocumentFile.fromFile(file);
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return docFile;
    }

    public static String getFileName(Context context, Uri uri) {
        DocumentFile docFile = getDocumentFile(context, uri);
        if(docFile == null) return null;
        return docFile.getName();
    }

    public static String getFileNameFromPath(Context context, String path) {
        return getFileName(context, Uri.parse(path));
    }

    /**
     * Splits on slashes and on the encoded "/" and ":" so that ".../tree/primary%3ADCIM%2FCam"
     * ends in "Cam", which is then URL-decoded. A decode failure returns the raw segment, and a
     * null URI gives an empty string.
     */
    private String decodeLastSegment(Uri uri) {
        if(uri == null) return "";

        String[] chunks = uri.toString().split("/|%2F|%3A");
        String last = chunks[chunks.length - 1];

        try {
            return URLDecoder.decode(last, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return last;
    }

    /**
     * Fills workingFolder from workingUri by three routes. A file: URI is wrapped directly; a tree
     * whose own name equals the URI's last segment is used as is; otherwise the part after the
     * last encoded colon is walked down from the tree root, one segment at a time. Each failure
     * logs and leaves workingFolder as it was.
     */
    private void resolveWorkingDirectory(Context context) {
        if(workingUri == null) {
            Log.w(BASE_FOLDER, "Failed to get working directory, no permitted URI");
            return;
        }

        // Use File API
        if("file".equals(workingUri.getScheme())) {
            String path = workingUri.getPath();
            if(path == null) return;
            workingFolder = DocumentFile.fromFile(new File(path));
            return;
        }

        DocumentFile baseDocFile = DocumentFile.fromTreeUri(
                context, workingUri
        );
        if(baseDocFile == null || !baseDocFile.isDirectory()) {
            Log.e(BASE_FOLDER, "Failed to get tree from permitted URI");
            return;
        }

        String baseFolderName = decodeLastSegment(workingUri);

        // Is permitted URI itself is tree URI?
        if(baseFolderName.equals(baseDocFile.getName())) {
            workingFolder = baseDocFile;
            return;
        }

        if(LogConfig.verbose) Log.i(BASE_FOLDER, "Permitted URI is not tree URI, find from storage root");

        // Is permitted URI has enough relations to make tree URI?
        String rawUri = workingUri.toString();
        // Adding 3 skips the "%3A" itself. With no match, lastIndexOf gives -1 and baseIndex is 2,
        // which the check rejects, as it does a colon at the very end. For
        // "...primary%3ADCIM%2FCam" the substring is "DCIM%2FCam".
        int baseIndex = rawUri.lastIndexOf("%3A") + 3;
        if(baseIndex < 4 || baseIndex >= rawUri.length()) {
            Log.e(BASE_FOLDER, "Invalid URI: " + rawUri);
            return;
        }
        String subPaths = rawUri.substring(baseIndex);

        // We still have sub path from permitted URI, split this path by "%2F"
        // and find the directory in the parent hierarchy
        DocumentFile[] childs = baseDocFile.listFiles();
        DocumentFile targetFolder = null;

        // Each matching segment goes down one level by replacing childs with that folder's
        // listing. The first segment with no match stops the walk, leaving targetFolder at the
        // deepest match so far.
        for(String path : subPaths.split("%2F")) {

            // Check child for path
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean found = false;
            for (DocumentFile child : childs) {
                if (path.equals(child.getName())) {
                    found = true;
                    targetFolder = child;
                    childs = child.listFiles();
                    break;
                }
            }

            // Found wrong URI that do not has hierarchy for local URI
            if(!found) {
                Log.e(BASE_FOLDER, "Path not found");
                break;
            }
        }

        // We found the directory, the relation of childs
        if(targetFolder != null && decodeLastSegment(targetFolder.getUri()).equals(baseFolderName)) {
            workingFolder = targetFolder;
        }

        if(workingFolder == null) {
            Log.w(BASE_FOLDER, "Failed to found working directory");
        }
    }

    /**
     * Directories give null just like a null document, so readTextFile treats both as having no
     * content.
     */
    public static InputStream getInputStream(Context context, DocumentFile docFile) throws FileNotFoundException {
        if(docFile == null || docFile.isDirectory()) return null;
        ContentResolver resolver = context.getContentResolver();
        if(resolver == null) return null;
        return resolver.openInputStream(docFile.getUri());
    }

    public static File getFileFromPath(String fullPath) {
        if(fullPath.startsWith("file:")) {
            fullPath = fullPath.replace("file://", "").replace("file:", "");
            try {
                fullPath = URLDecoder.decode(fullPath, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File file = new File(fullPath);
        return file.exists() ? file : null;
    }

    /**
     * Below API 29 this returns true without reading anything. It returns false for other request
     * codes and for empty results. Read and write permissions are persisted.
     */
    public boolean handleFolderResult(Context context, int requestCode, int resultCode, Intent data) {
        if(Build.VERSION.SDK_INT < 29) return true;

        // Must match the request code that requestFolderAccess and requestFolderAccessFrom pass to
        // startActivityForResult.
        if(requestCode != 54959) return false;
        if(data == null) return false;

        Uri uri = data.getData();
        if(uri == null) return false;

        ContentResolver resolver = context.getContentResolver();
        if(resolver != null) {
            // Persisting the grant lets the URI saved below be reopened by the constructor after
            // the app restarts.
            resolver.takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        Uri basePermitUri = DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents",
                "primary"
        );

        // With the encoded colons removed, the volume root's tree URI compares equal whether or
        // not it ends in "%3A". When the root itself was picked, the app folder inside it is found
        // or created and used instead.
        if(basePermitUri.toString().replace("%3A", "")
                .equals(uri.toString().replace("%3A", ""))) {
            // They selects base volume of storage
            String folderName = context.getString(R.string.folder_name);
            DocumentFile baseDocFile = DocumentFile.fromTreeUri(context, uri);
            if(baseDocFile == null || !baseDocFile.isDirectory()) return false;

            DocumentFile folderDocFile = null;
            DocumentFile[] files = baseDocFile.listFiles();
            for (DocumentFile file : files) {
                if (folderName.equals(file.getName())) {
                    folderDocFile = file;
                }
            }
            if(folderDocFile == null) {
                folderDocFile = baseDocFile.createDirectory(folderName);
                if(folderDocFile == null || !folderDocFile.isDirectory()) return false;
            }
            uri = folderDocFile.getUri();
        }

        workingUri = uri;

        // Saved before resolving, so the constructor reads this URI next time even if resolution
        // fails now.
        SettingsPrefs.getSettings(context).edit().putString("workingDirectory", workingUri.toString()).apply();
        resolveWorkingDirectory(context);
        initDefaultFolders(context);

        return true;
    }

    /**
     * createOpenDocumentTreeIntent exists from API 29, the same branch in which the constructor
     * reads workingDirectory. The picker result comes back to the activity's onActivityResult,
     * which must pass it to handleFolderResult.
     */
    public void requestFolderAccess(Activity parent) {
        StorageManager manager = (StorageManager) parent.getSystemService(Context.STORAGE_SERVICE);
        if(manager == null) return;

        StorageVolume volume = manager.getPrimaryStorageVolume();

        Intent intent = volume.createOpenDocumentTreeIntent();
        parent.startActivityForResult(intent, 54959);
    }

    /**
     * Same as requestFolderAccess, but the result goes to the fragment; a fragment with no context
     * makes this do nothing.
     */
    public void requestFolderAccessFrom(Fragment fragment) {
        Context context = fragment.getContext();
        if(context == null) return;

        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if(manager == null) return;

        StorageVolume volume = manager.getPrimaryStorageVolume();

        Intent intent = volume.createOpenDocumentTreeIntent();
        fragment.startActivityForResult(intent, 54959);
    }

    /**
     * The extension picks the format: "jpg" in any case gives JPEG at quality 80, and anything
     * else gives PNG, where the quality value is ignored.
     */
    public boolean saveBitmap(Context context, Bitmap bitmap, String path) {
        String ext = BitmapUtils.getExtension(path);

        try {
            OutputStream stream = openOutputForPath(context, path);
            if(stream == null) return false;

            if("jpg".equalsIgnoreCase(ext)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }

            stream.flush();
            stream.close();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean saveText(Context context, String text, String path) {
        try {
            OutputStream stream = openOutputForPath(context, path);
            if(stream == null) return false;
            // getBytes uses the platform default charset.
            stream.write(text.getBytes());
            stream.flush();
            stream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Copies in 4096-byte chunks until read reports end of file. The target path is relative to
     * the working folder, and its missing parent folders are created.
     */
    public boolean copyFileToStorage(Context context, File source, String path) {
        try {
            FileInputStream fis = new FileInputStream(source);
            OutputStream output = openOutputForPath(context, path);
            if (output == null) return false;

            byte[] buffer = new byte[4096];
            int loaded;

            while((loaded = fis.read(buffer)) > 0) {
                output.write(buffer, 0, loaded);
            }

            output.flush();
            output.close();
            fis.close();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Unlike copyFileToStorage, the path here is an absolute file path, not one relative to the
     * working folder, and an existing file at that path is overwritten.
     */
    public boolean copyDocumentToFile(Context context, DocumentFile sourceFile, String path) {
        ContentResolver resolver = context.getContentResolver();
        if(resolver == null) return false;
        InputStream stream;

        try {
            stream = resolver.openInputStream(sourceFile.getUri());
            if(stream == null) return false;
            FileOutputStream output = new FileOutputStream(path);

            byte[] buffer = new byte[4096];
            int loaded;

            while((loaded = stream.read(buffer)) > 0) {
                output.write(buffer, 0, loaded);
            }

            output.flush();
            output.close();
            stream.close();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Walks the names from the working folder, reusing a child directory of the same name or
     * creating one. With skipLast the final name is left out as the file itself, so "/a/b/c.png"
     * creates only a and b. A failed creation stops the walk.
     */
    public void createParentDirs(String relativePath, boolean skipLast) {
        if(workingFolder == null) return;
        String fileSeparator = File.separator;
        String hierarchyPath = relativePath;

        if(hierarchyPath.startsWith(fileSeparator)) {
            hierarchyPath = hierarchyPath.substring(1);
        }

        if(hierarchyPath.endsWith(fileSeparator)) {
            hierarchyPath = hierarchyPath.substring(0, hierarchyPath.length() - 1);
        }

        String[] names = hierarchyPath.split(fileSeparator);
        DocumentFile[] childs = workingFolder.listFiles();
        DocumentFile parentDoc = workingFolder;
        int endIndex = names.length;
        if(skipLast) endIndex--;

        for(int i=0; i<endIndex; i++) {
            String folderName = names[i];
            boolean found = false;

            for(DocumentFile child : childs) {
                if(folderName.equals(child.getName()) && child.isDirectory()) {
                    childs = child.listFiles();
                    parentDoc = child;
                    found = true;
                    break;
                }
            }

            if(!found) {
                parentDoc = parentDoc.createDirectory(folderName);
                if(parentDoc == null) return;
                childs = parentDoc.listFiles();
            }
        }
    }

    public boolean fileExists(String relativePath) {
        DocumentFile file = findFile(relativePath);
        return isValidFile(file);
    }

    public DocumentFile findFile(String relativePath) {
        return findFileOrParent(relativePath, false);
    }

    public DocumentFile findFileOrParent(String relativePath, boolean parent) {
        if(workingFolder == null) return null;
        if(relativePath.startsWith("file://")) {
            String path = relativePath.substring(7);
            return DocumentFile.fromFile(new File(path));
        }

        String fileSeparator = File.separator;
        String hierarchyPath = relativePath;

        if(hierarchyPath.startsWith(fileSeparator)) {
            hierarchyPath = hierarchyPath.substring(1);
        }

        if(hierarchyPath.endsWith(fileSeparator)) {
            hierarchyPath = hierarchyPath.substring(0, hierarchyPath.length() - 1);
        }

        String[] names = hierarchyPath.split(fileSeparator);
        DocumentFile[] childs = workingFolder.listFiles();
        DocumentFile parentDoc = null;
        int targetIndex = names.length;
        if(parent) {
            if(targetIndex == 1) { // file under the working folder
                return workingFolder;
            } else {
                targetIndex--;
            }
        }

        for(int i=0; i<targetIndex; i++) {
            String folderName = names[i];
            boolean found = false;

            for(DocumentFile child : childs) {
                if(folderName.equals(child.getName())) {
                    // Only at the last index is a non-directory match accepted; earlier a file
                    // with a matching name is passed over.
                    if(i == targetIndex - 1) {
                        parentDoc = child;
                        found = true;
                        break;

                    } else if(child.isDirectory()) {
                        childs = child.listFiles();
                        found = true;
                        break;
                    }
                }
            }

            if(!found) {
                return null;
            }
        }

        return parentDoc;
    }

    /**
     * A null result means the folder was not found, not that it is empty.
     */
    public DocumentFile[] getDownloadFiles() {
        if(downloadsFolder == null) return null;
        return downloadsFolder.listFiles();
    }

    public DocumentFile[] getWorkingFiles() {
        if(workingFolder == null) return null;
        return workingFolder.listFiles();
    }

    public BitmapFactory.Options getBitmapOptions(Context context, String relativePath) {
        DocumentFile file = findFile(relativePath);
        return readBitmapOptions(context, file);
    }

    /**
     * The stream is closed once BitmapUtils.readStreamBounds returns, so decodeScaledBitmap has to
     * open a new stream for decoding.
     */
    public BitmapFactory.Options readBitmapOptions(Context context, DocumentFile docFile) {
        if(docFile == null) return null;

        ContentResolver resolver = context.getContentResolver();
        if(resolver == null) return null;

        InputStream stream;
        try {
            stream = resolver.openInputStream(docFile.getUri());
            if(stream == null) return null;

            BitmapFactory.Options options = BitmapUtils.readStreamBounds(stream);

            stream.close();
            return options;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public DocumentFile[] getKakaoTalkFiles() {
        if(kakaoFolder == null) return null;
        return kakaoFolder.listFiles();
    }

    public DocumentFile[] getMrPatrolFiles() {
        if(mrPatrolFolder == null) return null;
        return mrPatrolFolder.listFiles();
    }

    /**
     * Write access is also required, so a folder granted only for reading counts as invalid.
     */
    public boolean isWorkingDirectoryValid() {
        return workingFolder != null
                && workingFolder.isDirectory()
                && workingFolder.canWrite();
    }

    public Bitmap loadScaledBitmap(Context context, String path, int maxWidth, int maxHeight, int dimen) {
        DocumentFile file = findFile(path);
        return decodeScaledBitmap(context, file, maxWidth, maxHeight, dimen);
    }

    /**
     * Returns null if the options cannot be read, before the second stream is opened; scaling to
     * maxWidth, maxHeight and dimen is done by BitmapUtils.loadScaledStream.
     */
    public Bitmap decodeScaledBitmap(Context context, DocumentFile docFile, int maxWidth, int maxHeight, int dimen) {
        if(docFile == null) return null;

        ContentResolver resolver = context.getContentResolver();
        if(resolver == null) return null;
        InputStream stream;

        BitmapFactory.Options options = readBitmapOptions(context, docFile);
        if(options == null) return null;

        try {
            stream = resolver.openInputStream(docFile.getUri());
            if(stream == null) return null;

            Bitmap bitmap = BitmapUtils.loadScaledStream(stream,
                    options, maxWidth, maxHeight, dimen);

            stream.close();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Joins lines with "\n", so CRLF endings become LF and a trailing newline is dropped. An empty
     * file gives an empty string, while a null document or a directory gives null.
     */
    public String readTextFile(Context context, DocumentFile docFile) {
        try {
            InputStream is = getInputStream(context, docFile);
            if(is == null) return null;

            InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);

            StringBuilder contents = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                if(contents.length() > 0) contents.append("\n");
                contents.append(line);
            }

            reader.close();
            is.close();

            return contents.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Creates the parent folders first (skipping the file name), then looks up the parent again to
     * create or reuse the file. Under a file: parent the file is named by path and created when
     * the stream opens. Under a tree parent an existing regular file is reused, or else a new one
     * is made with a generic binary type.
     */
    public OutputStream openOutputForPath(Context context, String relativePath) throws FileNotFoundException {
        if(workingFolder == null) return null;
        createParentDirs(relativePath, true);

        DocumentFile parentDoc = findFileOrParent(relativePath, true);
        if(parentDoc == null) return null;
        String fileName = BitmapUtils.getFileName(relativePath);

        // A raw file: folder would append ".bin" for this type, so the file is made under its own name there.
        DocumentFile existing = parentDoc.findFile(fileName);
        DocumentFile file = "file".equals(parentDoc.getUri().getScheme())
                ? DocumentFile.fromFile(new File(parentDoc.getUri().getPath(), fileName))
                : (existing != null && existing.isFile())
                        ? existing
                        : parentDoc.createFile("application/octet-stream", fileName);
        return getOutputStream(context, file);
    }

}
