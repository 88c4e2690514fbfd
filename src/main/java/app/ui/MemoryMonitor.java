/*
 * Samples one process's memory in kilobytes through ActivityManager, keeping the latest total,
 * used and free figures plus a peak and a running average that persist across calls to sample on
 * the same instance.
 */
package app.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class MemoryMonitor {

    public long totalMemory = 0;
    public long usedMemory = 0;
    public long freeMemory = 0;

    public long peakMemory = 0;
    public long averageMemory = 0;

    private int sampleCount = 0;

    public void sample(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return;
        }

        @SuppressWarnings("deprecation")
        Debug.MemoryInfo[] processInfo = activityManager.getProcessMemoryInfo(new int[]{pid});

        // Megabytes shifted left by 10 become kilobytes, the unit of the PSS values.
        long totalMemory = ((long) activityManager.getLargeMemoryClass() << 10);

        long usedMemory = (processInfo[0].dalvikPss + processInfo[0].nativePss);
        long freeMemory = (totalMemory - usedMemory);

        this.totalMemory = totalMemory;
        this.usedMemory = usedMemory;
        this.freeMemory = freeMemory;


        if (peakMemory < usedMemory) {
            peakMemory = usedMemory;
        }

        if (sampleCount < 100) {
            sampleCount++;
        }

        // Running mean whose weight caps at 100 samples: once sampleCount stops at 100, each new
        // value moves it by one hundredth, e.g. average 1000 and used 2000 give 1010.
        averageMemory = (int) (((averageMemory * (sampleCount - 1)) + usedMemory) / sampleCount);
    }
}
