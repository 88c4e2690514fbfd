/*
 * Holds one push notification event, read from and written to an Android Bundle under fixed keys.
 * parseBundle fills the fields, rewrites eventTime into a dashed date and time layout, and reports
 * whether the required fields are present; toBundle writes the same keys back.
 */
package app.connection;

import android.os.Bundle;

import java.util.Locale;

public class PushMessage {

    public String eventCode = null;
    public String eventParam = null;
    public String extra = null;
    public String title = null;
    public String body = null;
    public String eventTime = null;
    public String deviceId = null;
    public int channel = -1;

    /**
     * channel falls back to 0 when its key is missing, as Bundle.getInt does; extra is not read.
     */
    public boolean parseBundle(Bundle bundle) {
        title = bundle.getString("title");
        body = bundle.getString("body");
        eventCode = bundle.getString("event_code");
        eventParam = bundle.getString("event_param");
        eventTime = bundle.getString("event_time");
        normalizeEventTime();
        deviceId = bundle.getString("device_id");
        channel = bundle.getInt("channel");
        return isValid();
    }

    /**
     * eventCode, eventParam, extra and channel are optional; only these four strings must be
     * non-empty.
     */
    public boolean isValid() {
        return title != null && !title.isEmpty()
                && body != null && !body.isEmpty()
                && eventTime != null && !eventTime.isEmpty()
                && deviceId != null && !deviceId.isEmpty();
    }

    public void fillEmptyStrings() {
        if (eventCode == null) eventCode = "";
        if (eventParam == null) eventParam = "";
        if (extra == null) extra = "";
        if (title == null) title = "";
        if (body == null) body = "";
        if (eventTime == null) eventTime = "";
        if (deviceId == null) deviceId = "";
    }

    /**
     * Strips dashes, colons and spaces, then slices fixed widths and fills in a default for each
     * missing part. Example: 12345678 becomes 1234-56-78 00:00:00. Characters past the fourteenth
     * are dropped, and none are checked as digits.
     */
    public void normalizeEventTime() {
        if (eventTime == null) {
            return; // No valid time to parse
        }
        String cleanTime = eventTime.replaceAll("[-: ]", "");
        String year = cleanTime.length() > 3 ? cleanTime.substring(0, 4) : "1970";
        String month = cleanTime.length() > 5 ? cleanTime.substring(4, 6) : "01";
        String day = cleanTime.length() > 7 ? cleanTime.substring(6, 8) : "01";
        String hour = cleanTime.length() > 9 ? cleanTime.substring(8, 10) : "00";
        String minute = cleanTime.length() > 11 ? cleanTime.substring(10, 12) : "00";
        String second = cleanTime.length() > 13 ? cleanTime.substring(12, 14) : "00";
        eventTime = String.format(
                Locale.getDefault(),
                "%s-%s-%s %s:%s:%s",
            year, month, day, hour, minute, second);
    }

    /**
     * Writes the keys that parseBundle reads, so extra does not survive a round trip.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("body", body);
        bundle.putString("event_code", eventCode);
        bundle.putString("event_param", eventParam);
        bundle.putString("event_time", eventTime);
        bundle.putString("device_id", deviceId);
        bundle.putInt("channel", channel);
        return bundle;
    }

}
