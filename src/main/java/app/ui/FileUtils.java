/*
 * Static file helpers: recursive deletion, free external-storage bytes, stripping characters not
 * allowed in file names, and reading or writing whole files as text. readFile opens the file and
 * hands the stream to readStream, which joins lines with "\n". Read failures mostly return null
 * and write failures return false rather than throwing, with the extra logging gated on
 * LogConfig.verbose.
 */
package app.ui;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    public static abstract class Callback {
    }

    /**
     * Deletes depth-first: children go before their directory because File.delete fails on a
     * non-empty directory. The result reports only whether the top path was removed; a child that
     * can't be deleted is ignored except that it makes the final directory delete fail. A missing
     * path gives false.
     */
    public static boolean deleteRecursively(File path, Callback callback) {
        boolean result = false;

        if (path.exists() && path.isDirectory()) {
            File[] subFiles = path.listFiles();
            if (subFiles != null) {
                for (File subFile : subFiles) {
                    if (subFile.isDirectory()) {
                        deleteRecursively(subFile, callback);
                    } else {
                        subFile.length();
                        subFile.delete();
                    }
                }
            }

            boolean pathResult = path.delete();
            result = pathResult;

        } else if (path.exists()) {
            boolean deleteResult = path.delete();
            result = deleteResult;
        }

        return result;
    }

    /**
     * Removes a file or a whole directory tree by path name.
     */
    public static boolean deletePath(String pathName) {
        File path = new File(pathName);
        return deleteRecursively(path, null);
    }

    /**
     * Removes only a file or an empty directory; a directory with contents gives false.
     */
    public static boolean deleteFile(String pathName) {
        File file = new File(pathName);
        return file.delete();
    }

    /**
     * Bytes available to the app on primary external storage, or 0 when it is not mounted,
     * read-only media included.
     */
    public static long getAvailableStorage() {
        String externalStorageState = Environment.getExternalStorageState();

        long bytesAvailable = 0;
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            bytesAvailable = stat.getAvailableBytes();
        }
        return bytesAvailable;
    }

    /**
     * Strips the characters \ / : * ? " < > |, so "a:b?.txt" becomes "ab.txt"; a null name throws.
     */
    public static String sanitizeFileName(String fileName) {
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "");
    }

    /**
     * Returns the whole file as text, or null when it is missing or can't be read. A null charset
     * means UTF-8; a charset name the platform doesn't support also ends in null.
     */
    public static String readFile(String file, String charset) {
        File targetFile = new File(file);
        if (!targetFile.exists()) {
            if (LogConfig.verbose) {
                Log.w("DS_IO", "Failed to load string. File not found.");
                Log.v("DS_IO", "Path: " + file);
            }
            return null;
        }

        if (charset == null) {
            charset = StandardCharsets.UTF_8.displayName();
        }

        try {
            FileInputStream fileStream = new FileInputStream(targetFile);
            String text = readStream(fileStream, charset);
            fileStream.close();

            return text;
        } catch (IOException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads lines and joins them with "\n", so "a\r\nb\n" becomes "a\nb": line endings are
     * normalized and a final newline is lost. Closing the reader also closes the caller's stream.
     */
    public static String readStream(InputStream stream, String charset) {
        if (charset == null) {
            charset = StandardCharsets.UTF_8.displayName();
        }

        try {
            StringBuilder buffer = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
            String line;
            while ((line = reader.readLine()) != null) {
                if (buffer.length() > 0) {
                    buffer.append("\n");
                }
                buffer.append(line);
            }
            reader.close();

            return buffer.toString();
        } catch (IOException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the string in the platform default charset, replacing any existing file, after
     * creating missing parent directories. The parent is rebuilt by splitting target on the
     * separator, e.g. "/sdcard/a/b.txt" yields "/sdcard/a/". Returns false on a write failure,
     * which is always logged.
     */
    public static boolean writeFile(String value, String target) {
        String[] fragments = target.split(File.separator);
        StringBuilder pathBuffer = new StringBuilder();

        for (int i = 0 ; i < fragments.length - 1 ; i++) {
            pathBuffer.append(fragments[i]);
            pathBuffer.append(File.separator);
        }

        File file = new File(pathBuffer.toString());
        if (!file.exists()) {
            file.mkdirs();
        }

        file = new File(target);

        try {
            FileOutputStream fileStream = new FileOutputStream(file);
            fileStream.write(value.getBytes());
            fileStream.close();
        } catch (IOException e) {
            Log.e("DS_IO", "Failed to save string");

            if (LogConfig.verbose) {
                e.printStackTrace();
            }
            return false;
        }

        return true;
    }
}
