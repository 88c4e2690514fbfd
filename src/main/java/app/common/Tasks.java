package app.common;

import android.os.StrictMode;

import java.util.concurrent.Callable;

public final class Tasks {
    /**
     * Runs the callable on this thread with disk reads allowed, then restores the thread policy.
     */
    public static <T> T call(Callable<T> callable) throws Exception {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            return callable.call();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
