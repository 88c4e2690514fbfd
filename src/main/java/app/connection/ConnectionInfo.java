package app.connection;

/**
 * A device's push notification send setting, as read from and written to the recorder. The
 * recorder's values come as {sendType, interval, sendFlags, alarmMask, videoLossMask, startTime,
 * endTime, channelCount, one flag per channel}.
 */
public class ConnectionInfo implements Cloneable {

    /** 0 never, 1 always, 2 within the time range. */
    public int sendType = 0;
    /** Minimum seconds between two notifications. */
    public int interval = 0;
    /** 1 = HDD events, 2 = connection info. */
    public byte sendFlags = 0;
    public int alarmMask = 0;
    public int videoLossMask = 0;
    /** Seconds of the day. */
    public int startTime = 0;
    public int endTime = 0;
    public int channelCount = 0;
    /** Per channel: 0x1/0x2/0x4 sensor and motion events, 0x8/0x10 video events. */
    public byte[] pushFlags = new byte[0];
    private boolean valid = false;

    public ConnectionInfo(int[] values) {
        if (values == null || values.length < 8 || values[7] < 0 || values.length < 8 + values[7]) {
            return;
        }
        sendType = values[0];
        interval = values[1];
        sendFlags = (byte) values[2];
        alarmMask = values[3];
        videoLossMask = values[4];
        startTime = values[5];
        endTime = values[6];
        channelCount = values[7];
        pushFlags = new byte[channelCount];
        for (int i = 0; i < channelCount; i++) {
            pushFlags[i] = (byte) values[8 + i];
        }
        valid = true;
    }

    public boolean isValid() {
        return valid;
    }

    /** A negative value keeps that end of the range. */
    public void setTimeRange(long start, long end) {
        if (start >= 0) {
            startTime = (int) start;
        }
        if (end >= 0) {
            endTime = (int) end;
        }
    }

    @Override
    public ConnectionInfo clone() {
        try {
            ConnectionInfo copy = (ConnectionInfo) super.clone();
            copy.pushFlags = pushFlags.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
