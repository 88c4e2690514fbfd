/*
 * Builds a static key-to-text table for the device's primary locale from strings files and hands
 * it to the application cache. load layers up to five sources, raw resources named by locale and
 * then files in the app's external files directory, each parsed by parseStrings into the same map.
 * translate and translateFormat then read the map, each with its own fallback for a missing key.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lanvolio.unixbased.utils.DSApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import app.ui.FileUtils;
import app.ui.LogConfig;

public class Localizer {
    private static final HashMap<String, String> strings = new HashMap<>();

    public static boolean isEmpty() {
        return strings.isEmpty();
    }

    private static void loadExternalStrings(Context context, String locale) {
        // Looks for the locale name plus .strings, for example fr-CA.strings, in the app's
        // external files directory; a null result from readFile skips the file.
        String path = context.getExternalFilesDir(".") + File.separator + locale + ".strings";
        String file = FileUtils.readFile(path, StandardCharsets.UTF_8.displayName());

        if (file != null) {
            parseStrings(file);
            if (LogConfig.verbose)
                Log.v("3R_Localize", "Load external string: " + locale);
        }
    }

    private static void loadInternalStrings(Context context, String locale) {
        // getIdentifier returns 0 when no raw resource has that name, and the locale is then
        // skipped.
        int resID = context.getResources().getIdentifier(locale, "raw",
                context.getPackageName());
        if (resID != 0) {
            try {
                InputStream is = context.getResources().openRawResource(resID);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,
                        StandardCharsets.UTF_8));
                StringBuilder data = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    // Lines are joined with a newline and no trailing one, matching the split in
                    // parseStrings.
                    if (data.length() > 0) data.append("\n");
                    data.append(line);
                }

                reader.close();
                is.close();
                String file = data.toString();
                parseStrings(file);
                if (LogConfig.verbose)
                    Log.v("3R_Localize", "Load internal string: " + locale);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void load(Application application) {
        Locale locale;

        if (Build.VERSION.SDK_INT < 24) {
            locale = application.getResources().getConfiguration().locale;
        } else {
            locale = application.getResources().getConfiguration()
                    .getLocales().get(0);
        }

        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (LogConfig.verbose)
            Log.i("3R_Localize", "Current locale: " + language + "-" + country);

        // Later loads overwrite earlier keys, so precedence rises in call order: English base,
        // internal language, internal language-country, external language, then external
        // language-country.
        strings.clear();
        // For English the base is loaded once, by the language call below.
        if (!language.equals("en"))
            loadInternalStrings(application, "en");
        loadInternalStrings(application, language);
        loadInternalStrings(application, language + "-" + country);
        loadExternalStrings(application, language);
        loadExternalStrings(application, language + "-" + country);

        if (application instanceof DSApplication)
            ((DSApplication)application).addToCache(strings);
        else
            Log.w("3R_Localize", "Failed to set localization data");
    }

    /**
     * Expects lines like "key" = "value";. The first = splits key from value, both trimmed, and a
     * literal backslash-n in the value becomes a newline. The key loses its first and last
     * character and the value its first and last two, so "title" = "Hi\nyou"; stores key title
     * with Hi, a newline, then you. Empty lines, lines starting with //, lines without = and ones
     * too short to strip are skipped; a missing semicolon is only logged.
     */
    private static void parseStrings(String file) {
        int count = 0;
        String[] lines = file.split("\n");

        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("//"))
                continue;
            String[] columns = line.split("=", 2);
            if (columns.length < 2)
                continue;
            String key = columns[0].trim();
            String value = columns[1].trim().replaceAll("\\\\n", "\n");

            if (!value.endsWith(";")) {
                Log.e("3R_Localize", "Semi-colon missed with " + key);
            }

            if (key.length() < 2 || value.length() < 3)
                continue;
            key = key.substring(1, key.length() - 1);
            value = value.substring(1, value.length() - 2);

            strings.put(key, value);
            count++;
        }

        if (LogConfig.verbose)
            Log.v("3R_Localize", "Parse " + count + " strings from localization file");
    }

    public static String translate(String key) {
        // A missing key comes back unchanged, so untranslated keys still show as text.
        String s = strings.get(key);
        if (s == null) return key;
        return s;
    }

    public static String translateFormat(String key, Object... args) {
        String s = strings.get(key);
        // Unlike translate, a missing key gives an empty string; found values are used as
        // String.format patterns for args.
        if (s == null) return "";
        return String.format(s, args);
    }
}
