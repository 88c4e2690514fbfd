/*
 * Builds a numeric id from the process id shifted into the high 32 bits, OR'd with the wake lock's
 * identity hash. extraData is appended unless it is null or empty. Example: pid 1234 and hash 5
 * give "5299989643269".
 */
package connection;

import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.RecentlyNonNull;

@Deprecated
public class WakeLockNames {
    @RecentlyNonNull
    public static String buildWakeLockId(@RecentlyNonNull PowerManager.WakeLock wakeLock, @RecentlyNonNull String extraData) {
        String wakeLockId = String.valueOf(((((long) android.os.Process.myPid()) & (-1)) << 32) | (((long) System.identityHashCode(wakeLock)) & (-1)));
        extraData = TextUtils.isEmpty(extraData) ? "" : extraData;
        if (extraData.length() != 0) {
            return wakeLockId.concat(extraData);
        }
        return wakeLockId;
    }
}
