/*
 * Reads a Boolean preference by running a BooleanPrefReader through Tasks.call. If that call
 * throws, a warning is logged and defaultValue is returned.
 */
package app.flags.data;

import android.content.SharedPreferences;
import android.util.Log;

import app.common.Tasks;

public final class BooleanFlagUtils extends FlagDataBase<Boolean> {
    public static Boolean getBooleanFlag(SharedPreferences prefs, String key, Boolean defaultValue) {
        try {
            return (Tasks.call(new BooleanPrefReader(prefs, key, defaultValue)));
        } catch (Exception e) {
            String msg = String.valueOf(e.getMessage());
            // String.valueOf turns a null message into the text "null", so only an empty message
            // leaves the bare prefix.
            Log.w("FlagDataUtils", msg.length() != 0 ? "Flag value not available, returning default: ".concat(msg) : new String("Flag value not available, returning default: "));
            return (defaultValue);
        }
    }
}
