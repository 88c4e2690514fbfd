/*
 * STAND-IN for the recorder (DVR/NVR) and its native client library. The real class is a JNI
 * binding that talks to a recorder over the network; neither the library nor a recorder can be had
 * here, so this class plays both parts in-process, with no network. It keeps the native names and
 * signatures that the app calls. One recorder is simulated; its address, port, account, camera and
 * alarm counts come from recorder.properties beside this class (src/main/resources), and each key
 * can be overridden by a system property "dra.<key>". Requests are answered later, on the main
 * looper, with the events the real library sends; shown channels get a frame pump; search data is
 * computed from the date (recordings for the last "days" days up to now).
 */
package com.lanvolio.unixbased.dra;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class Dra2JniLib {

    public interface EventListener {
        void onLiveEvent(long handle, int event, int code);

        void onPlayEvent(long handle, int event, int code);

        void onSearchEvent(long handle, int event, int code);

        void onLiveMessage(long handle, int event, int ivalue, String svalue);

        void onPlayMessage(long handle, int event, int ivalue, String svalue);
    }

    public interface StreamListener {
        void onLiveFrame(long handle, int year, int month, int day, int hour, int minute, int second,
                         int frameType, int channel, int width, int height, boolean hasTimestamp);

        void onPlayFrame(long handle, int year, int month, int day, int hour, int minute, int second,
                         int frameType, int channel, int width, int height, boolean hasTimestamp);
    }

    private static final int LIVE = 0, SEARCH = 1, PLAY = 2;
    private static final int EV_CONNECTED = 0x10001, EV_DISCONNECTED = 0x10002;
    private static final int REASON_NO_RECORDER = 7, REASON_LOGIN = 24;
    private static final int FRAME_INTERVAL_MS = 100;
    private static final int FRAME_WIDTH = 640, FRAME_HEIGHT = 360;

    private static final class Session {
        final int kind;
        final long handle;
        Session search;
        String host, id, password;
        int port;
        boolean p2p, connected;
        int showMask;
        int reasonCode;
        String reasonText = "";
        Writer backup;
        String backupFolder;
        int loadedDate;
        int playDate;
        double position, rate = 1.0;

        Session(int kind, long handle) {
            this.kind = kind;
            this.handle = handle;
        }
    }

    private static final Properties settings = new Properties();
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private static long lastHandle = 0x100;
    private static int initCount = 0;
    private static Handler handler;
    private static EventListener eventListener;
    private static StreamListener streamListener;
    private static final Runnable PUMP = Dra2JniLib::pump;

    // Recorder state shared by all sessions.
    private static int alarmOutputs = 0;
    private static String pushToken = null;
    private static String uniqueKey = "0";
    private static int[] pushSetting = null;
    private static String releaseNote = "";
    private static int abcChannel = -1;

    static {
        try (InputStream in = Dra2JniLib.class.getResourceAsStream("recorder.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String setting(String key, String def) {
        return System.getProperty("dra." + key, settings.getProperty(key, def));
    }

    private static int setting(String key, int def) {
        try {
            return Integer.parseInt(setting(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int cameraCount() {
        return Math.max(0, Math.min(32, setting("cameras", 4)));
    }

    private static synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static Session get(long handle, int kind) {
        Session s = sessions.get(handle);
        return s != null && s.kind == kind ? s : null;
    }

    private static Session connected(long handle) {
        Session s = sessions.get(handle);
        return s != null && s.connected ? s : null;
    }

    private static synchronized long newSession(int kind) {
        long handle = ++lastHandle;
        sessions.put(handle, new Session(kind, handle));
        return handle;
    }

    /** Sends an event later on the main looper, unless the handle is gone by then. */
    private static void event(final Session s, final int event, final int code) {
        handler().post(() -> {
            EventListener l = eventListener;
            if (l == null || sessions.get(s.handle) != s) {
                return;
            }
            if (s.kind == LIVE) {
                l.onLiveEvent(s.handle, event, code);
            } else if (s.kind == PLAY) {
                l.onPlayEvent(s.handle, event, code);
            } else {
                l.onSearchEvent(s.handle, event, code);
            }
        });
    }

    private static void liveEvent(long handle, int event, int code) {
        Session s = connected(handle);
        if (s != null) {
            event(s, event, code);
        }
    }

    private static void liveMessage(final long handle, final int event, final int ivalue) {
        handler().post(() -> {
            EventListener l = eventListener;
            if (l != null && connected(handle) != null) {
                l.onLiveMessage(handle, event, ivalue, null);
            }
        });
    }

    // ---- library, listeners, drawing ----

    public static synchronized void draInit() {
        initCount++;
    }

    /** The last draExit of matching draInit calls frees every session. */
    public static synchronized void draExit() {
        if (initCount > 0 && --initCount == 0) {
            for (Session s : new ArrayList<>(sessions.values())) {
                closeBackup(s);
            }
            sessions.clear();
        }
    }

    public static void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public static void resetEventListener(EventListener listener) {
        if (eventListener == listener) {
            eventListener = null;
        }
    }

    public static void setStreamListener(StreamListener listener) {
        streamListener = listener;
    }

    public static void resetStreamListener(StreamListener listener) {
        if (streamListener == listener) {
            streamListener = null;
        }
    }

    /** Fills the bitmap with the channel's test picture. */
    public static void captureFrame(Bitmap dst, int channel) {
        if (dst != null && !dst.isRecycled()) {
            dst.eraseColor(Color.HSVToColor(new float[] { (channel * 47) % 360, 0.6f, 0.8f }));
        }
    }

    /** No decoded YUV planes exist here, so the view draws its no-signal tile. */
    public static float[] updateTexture(int channel, int npot, int maxTexture, int[] textureIds) {
        return new float[] { 0f, 0f };
    }

    public static void resetTexture(int channel) {
    }

    // ---- strings ----

    public static String encryptString(int keyIndex, String text) {
        if (text == null) {
            return null;
        }
        return "~" + Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decryptString(String text) {
        if (text == null || !text.startsWith("~")) {
            return text;
        }
        try {
            return new String(Base64.decode(text.substring(1), Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    public static byte[] stringToByteArr(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    public static String byteArrToString(byte[] data) {
        if (data == null) {
            return null;
        }
        int length = 0;
        while (length < data.length && data[length] != 0) {
            length++;
        }
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    // ---- sessions and login ----

    public static boolean sessionValidation(long handle) {
        return handle != 0L && sessions.containsKey(handle);
    }

    public static long draLiveNew(int a, int b) {
        return newSession(LIVE);
    }

    public static long draSearchNew(int a) {
        return newSession(SEARCH);
    }

    public static int draClientId(long searchHandle) {
        return get(searchHandle, SEARCH) != null ? (int) searchHandle : 0;
    }

    public static long draPlayNew(int clientId) {
        long handle = newSession(PLAY);
        sessions.get(handle).search = get(clientId, SEARCH);
        return handle;
    }

    public static void draLiveDelete(long handle) {
        delete(handle);
    }

    public static void draPlayDelete(long handle) {
        delete(handle);
    }

    public static void draSearchDelete(long handle) {
        delete(handle);
    }

    private static void delete(long handle) {
        Session s = sessions.remove(handle);
        if (s != null) {
            closeBackup(s);
        }
    }

    public static void draSetP2PMaster(long handle, String host, int port, String path) {
        Session s = sessions.get(handle);
        if (s != null) {
            s.p2p = true;
        }
    }

    public static void draSetP2PConnectType(long handle, int type) {
        Session s = sessions.get(handle);
        if (s != null) {
            s.p2p = true;
        }
    }

    public static void draSetLogin(long handle, String host, int port, String id, String password, int timeout) {
        Session s = sessions.get(handle);
        if (s != null) {
            s.host = host;
            s.port = port;
            s.id = id;
            s.password = password;
        }
    }

    public static void draSetLoginCrypted(long handle, String host, int port, byte[] key, byte[] vector, int timeout) {
        draSetLogin(handle, host, port, decryptString(byteArrToString(key)), decryptString(byteArrToString(vector)), timeout);
    }

    public static void draSetCb(long handle, int kind) {
    }

    public static void draLiveDecodeInstance(long handle, int a, int b) {
    }

    public static void draPlayDecodeInstance(long handle, int a) {
    }

    public static void draLiveSetAvCb(long handle) {
    }

    public static void draLiveSetEventCb(long handle) {
    }

    public static void draPlaySetAvCb(long handle) {
    }

    public static void draPlaySetEventCb(long handle) {
    }

    public static void draLiveSetDecMode(long handle, int mode) {
    }

    public static void draPlaySetDecMode(long handle, int mode) {
    }

    public static void draPlaySetErecOnly(long handle, int on) {
    }

    public static void draSearchSetFilterRei(long handle, int on) {
    }

    public static int draLiveStart(long handle) {
        return connect(get(handle, LIVE));
    }

    public static int draSearchConnect(long handle) {
        return connect(get(handle, SEARCH));
    }

    public static int draPlayStart(long playHandle, long searchHandle) {
        Session s = get(playHandle, PLAY);
        if (s != null) {
            s.search = get(searchHandle, SEARCH);
        }
        return connect(s);
    }

    /**
     * Accepts the request and answers later: the connect event with 0, or with the refusal reason
     * followed by the disconnect event. Play rides on its search session's login.
     */
    private static int connect(final Session s) {
        if (s == null) {
            return -1;
        }
        handler().post(() -> {
            if (sessions.get(s.handle) != s) {
                return;
            }
            Session login = s.kind == PLAY ? s.search : s;
            int reason = 0;
            String text = "";
            if (login == null || (s.kind == PLAY && !login.connected)) {
                reason = REASON_NO_RECORDER;
                text = "No search session";
            } else if (!setting("address", "").equalsIgnoreCase(login.host)
                    || (login.port != setting("port", 8000) && !(login.p2p && login.port == 0))) {
                reason = REASON_NO_RECORDER;
                text = "No recorder at " + login.host + ":" + login.port;
            } else if (!setting("user", "").equals(login.id) || !setting("password", "").equals(
                    login.password == null ? "" : login.password)) {
                reason = REASON_LOGIN;
                text = "Login failed: wrong ID or password";
            }
            s.reasonCode = reason;
            s.reasonText = text;
            s.connected = reason == 0;
            event(s, EV_CONNECTED, reason);
            if (reason != 0) {
                event(s, EV_DISCONNECTED, reason);
            } else if (s.kind == LIVE) {
                // Once live is up, the recorder sends live message 23 for each camera.
                for (int ch = 0; ch < cameraCount(); ch++) {
                    liveMessage(s.handle, 23, ch);
                }
            }
        });
        return 0;
    }

    public static int draLiveStop(long handle) {
        return disconnect(handle);
    }

    public static int draPlayStop(long handle) {
        return disconnect(handle);
    }

    public static int draSearchDisconnect(long handle) {
        return disconnect(handle);
    }

    private static int disconnect(long handle) {
        Session s = connected(handle);
        if (s == null) {
            return -1;
        }
        s.connected = false;
        s.showMask = 0;
        closeBackup(s);
        event(s, EV_DISCONNECTED, 0);
        return 0;
    }

    public static int draNumCam(long handle) {
        return connected(handle) != null ? cameraCount() : 0;
    }

    public static int draNumAlarm(long handle) {
        return connected(handle) != null ? Math.max(0, Math.min(32, setting("alarms", 4))) : 0;
    }

    public static int draGetConnectType(long handle) {
        Session s = connected(handle);
        return s != null && s.p2p ? 1 : 0;
    }

    public static int draGetReason(long handle, StringBuffer out, int max) {
        Session s = sessions.get(handle);
        if (s == null) {
            return 0;
        }
        out.append(s.reasonText, 0, Math.min(max, s.reasonText.length()));
        return s.reasonCode;
    }

    public static byte[] draGetCamName(long handle, int channel) {
        return connected(handle) == null ? null
                : stringToByteArr(setting("camera" + (channel + 1), "CAM " + (channel + 1)));
    }

    public static byte[] draGetDvrName(long handle) {
        return connected(handle) == null ? null : stringToByteArr(setting("name", "Recorder"));
    }

    // ---- showing, frames ----

    public static void draLiveShowEx(long handle, int deviceMask, int channelMask, int reserved) {
        show(connected(handle), deviceMask | channelMask);
    }

    public static void draPlayShowEx(long handle, int deviceMask, int channelMask) {
        show(connected(handle), deviceMask | channelMask);
    }

    private static void show(Session s, int mask) {
        if (s == null) {
            return;
        }
        int all = cameraCount() >= 32 ? -1 : (1 << cameraCount()) - 1;
        s.showMask = mask & all;
        if (s.showMask != 0) {
            startPump();
        }
    }

    private static void startPump() {
        handler().removeCallbacks(PUMP);
        handler().postDelayed(PUMP, FRAME_INTERVAL_MS);
    }

    /** One frame for every shown channel of every showing session, then again after the interval. */
    private static void pump() {
        boolean any = false;
        for (Session s : new ArrayList<>(sessions.values())) {
            if (!s.connected || s.showMask == 0) {
                continue;
            }
            any = true;
            int[] t;
            if (s.kind == PLAY) {
                t = playTime(s);
                if (t == null) {
                    s.showMask = 0;
                    event(s, 0x30004, 0);
                    continue;
                }
            } else {
                Calendar now = Calendar.getInstance();
                t = new int[] { now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                        now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND) };
            }
            writeBackup(s, t);
            StreamListener l = streamListener;
            for (int ch = 0; ch < 32 && l != null; ch++) {
                if ((s.showMask & (1 << ch)) == 0) {
                    continue;
                }
                if (s.kind == PLAY) {
                    l.onPlayFrame(s.handle, t[0], t[1], t[2], t[3], t[4], t[5], 0, ch, FRAME_WIDTH, FRAME_HEIGHT, true);
                } else {
                    l.onLiveFrame(s.handle, t[0], t[1], t[2], t[3], t[4], t[5], 0, ch, FRAME_WIDTH, FRAME_HEIGHT, true);
                }
            }
        }
        if (any) {
            handler().postDelayed(PUMP, FRAME_INTERVAL_MS);
        }
    }

    /** The play position as a date and time, advanced by one frame; null at the end of the recordings. */
    private static int[] playTime(Session s) {
        int date = s.playDate;
        Calendar day = dayStart(date / 10000, date % 10000 / 100, date % 100);
        int second = (int) s.position;
        if (day == null || second < 0 || second >= 86400
                || !recorded(day.getTimeInMillis() + second * 1000L)) {
            return null;
        }
        s.position += s.rate * FRAME_INTERVAL_MS / 1000.0;
        return new int[] { date / 10000, date % 10000 / 100, date % 100, second / 3600, second / 60 % 60, second % 60 };
    }

    public static void draLiveAudio(long handle, int channel) {
    }

    public static void draPlayAudio(long handle, int channel) {
    }

    public static void draLiveSetSkipp(long handle, int channel, int on) {
    }

    public static void draPlaySetSkipp(long handle, int channel, int on) {
    }

    public static void draPlaySetSkipMode(long handle, int mode) {
    }

    public static void draPlaySetDate(long handle, int dateId) {
        Session s = get(handle, PLAY);
        if (s != null) {
            s.playDate = dateId;
        }
    }

    public static void draPlayRate(long handle, double rate) {
        Session s = get(handle, PLAY);
        if (s != null) {
            s.rate = rate;
        }
    }

    public static void draPlayPos(long handle, double seconds) {
        Session s = get(handle, PLAY);
        if (s != null) {
            s.position = seconds;
        }
    }

    // ---- search data: recordings from the start of the day "days - 1" days ago up to now ----

    private static Calendar dayStart(int year, int month, int day) {
        if (month < 1 || month > 12 || day < 1) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.get(Calendar.DAY_OF_MONTH) == day ? c : null;
    }

    private static long retentionStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, 1 - Math.max(1, setting("days", 30)));
        return c.getTimeInMillis();
    }

    private static boolean recorded(long millis) {
        return millis >= retentionStart() && millis < Calendar.getInstance().getTimeInMillis();
    }

    /** Events: the first five minutes of every third hour, shifted by camera and day. */
    private static boolean isEvent(Calendar day, int hour, int minute, int camera) {
        return (hour + camera + day.get(Calendar.DAY_OF_MONTH)) % 3 == 0 && minute < 5;
    }

    public static void draSearchLoadDataInfo(long handle) {
        Session s = get(handle, SEARCH);
        if (s != null) {
            event(s, 0x20003, s.connected ? 0 : 1);
        }
    }

    public static void draSearchLoadRei(long handle, int year, int month, int day, int option) {
        Session s = connected(handle);
        if (s != null && s.kind == SEARCH) {
            s.loadedDate = dayStart(year, month, day) != null ? year * 10000 + month * 100 + day : 0;
            event(s, 0x20013, s.loadedDate != 0 ? 0 : 1);
        }
    }

    public static int draSearchGetDateId(long handle, int[] out) {
        Session s = connected(handle);
        if (s == null || s.loadedDate == 0) {
            return -1;
        }
        out[0] = s.loadedDate;
        return 0;
    }

    public static void draSearchGetReiHour(long handle, int hour, int camera, char[] records, char[] events) {
        Session s = connected(handle);
        Calendar day = s == null ? null : dayStart(s.loadedDate / 10000, s.loadedDate % 10000 / 100, s.loadedDate % 100);
        for (int minute = 0; minute < 60; minute++) {
            boolean rec = day != null && camera < cameraCount()
                    && recorded(day.getTimeInMillis() + (hour * 60L + minute) * 60000L);
            records[minute] = (char) (rec ? 1 : 0);
            events[minute] = (char) (rec && isEvent(day, hour, minute, camera) ? 1 : 0);
        }
    }

    /** Months are counted from the month where the recordings start; -1 for a month without any. */
    public static int draSearchMonthIndex(long handle, int year, int month) {
        if (connected(handle) == null || month < 1 || month > 12) {
            return -1;
        }
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(retentionStart());
        Calendar now = Calendar.getInstance();
        int index = year * 12 + month - 1 - (first.get(Calendar.YEAR) * 12 + first.get(Calendar.MONTH));
        int last = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) - (first.get(Calendar.YEAR) * 12 + first.get(Calendar.MONTH));
        return index >= 0 && index <= last ? index : -1;
    }

    public static void draSearchGetMonth(long handle, int index, int[] minDaySec, int[] maxDaySec, int[] days) {
        if (connected(handle) == null) {
            return;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(retentionStart());
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, index);
        int length = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= length && day < days.length; day++) {
            c.set(Calendar.DAY_OF_MONTH, day);
            long start = c.getTimeInMillis();
            days[day] = recorded(start) || recorded(start + 86400000L - 1) ? 1 : 0;
        }
        minDaySec[0] = 0;
        maxDaySec[0] = 86399;
    }

    // ---- backup: the shown stream's frame times go to a file in the given folder ----

    public static int draLiveSetBackupName(long handle, String name, String path) {
        return setBackupName(connected(handle), path);
    }

    public static int draPlaySetBackupName(long handle, String name, String path) {
        return setBackupName(connected(handle), path);
    }

    private static int setBackupName(Session s, String path) {
        if (s == null || path == null || path.isEmpty() || s.backup != null) {
            return -1;
        }
        s.backupFolder = path;
        return 0;
    }

    public static int draLiveStartBackup(long handle, int mode) {
        return startBackup(connected(handle), 0x70030);
    }

    public static int draPlayStartBackup(long handle, int mode) {
        return startBackup(connected(handle), 0x30005);
    }

    private static int startBackup(Session s, int event) {
        if (s == null || s.backupFolder == null || s.backup != null) {
            return -1;
        }
        try {
            File file = new File(s.backupFolder, "backup_" + Calendar.getInstance().getTimeInMillis() + ".txt");
            s.backup = new FileWriter(file);
            s.backup.write(setting("name", "Recorder") + " channels 0x" + Integer.toHexString(s.showMask) + "\n");
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        event(s, event, 0);
        return 0;
    }

    private static void writeBackup(Session s, int[] t) {
        if (s.backup != null) {
            try {
                s.backup.write(String.format("%04d-%02d-%02d %02d:%02d:%02d\n", t[0], t[1], t[2], t[3], t[4], t[5]));
            } catch (IOException e) {
                closeBackup(s);
            }
        }
    }

    private static boolean closeBackup(Session s) {
        Writer w = s.backup;
        s.backup = null;
        s.backupFolder = null;
        if (w == null) {
            return false;
        }
        try {
            w.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static void draLiveStopBackup(long handle) {
        Session s = connected(handle);
        if (s != null && closeBackup(s)) {
            event(s, 0x70031, 0);
        }
    }

    public static void draPlayStopBackup(long handle) {
        Session s = connected(handle);
        if (s != null && closeBackup(s)) {
            event(s, 0x30006, 0);
        }
    }

    // ---- controls ----

    /** Accepted (0) only on a live session for one of the recorder's cameras. */
    public static int draLivePtz(long handle, int command, int channel, int value) {
        Session s = connected(handle);
        return s != null && s.kind == LIVE && channel >= 0 && channel < cameraCount() ? 0 : -1;
    }

    /** Sets the outputs in mask to the bits of value, then reports the alarm status change. */
    public static void draLiveAlarm(long handle, int mask, int value) {
        if (connected(handle) != null) {
            alarmOutputs = (alarmOutputs & ~mask) | (value & mask);
            liveMessage(handle, 8, 0);
        }
    }

    public static void draLiveGetAlarmStatus(long handle, int[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i] = i < 32 ? (alarmOutputs >> i) & 1 : 0;
        }
    }

    public static void draLivePanicRecord(long handle, int on) {
        liveEvent(handle, 0x70028, on);
    }

    public static void draLiveRequestDVRTALKProtocol(long handle, int type, byte[] data, int length) {
    }

    public static void draLiveNetworkBroken(long handle, int type) {
    }

    public static void draPlayNetworkBroken(long handle, int type) {
    }

    // ---- push notification settings ----

    public static int draLiveCheckPushSupport(long handle) {
        liveEvent(handle, 0x70084, setting("push", 1));
        return connected(handle) != null ? 0 : -1;
    }

    /** The recorder keeps one token; the reply key is "1" and the recorder's topic when it is set. */
    public static int draLiveRegisterPushToken(long handle, String token, String previousToken) {
        if (connected(handle) == null) {
            return -1;
        }
        pushToken = token;
        uniqueKey = (token != null && !token.isEmpty() ? "1" : "0") + setting("topic", "");
        liveEvent(handle, 0x70082, 0);
        return 0;
    }

    public static byte[] getDeviceUniqueKey() {
        return stringToByteArr(uniqueKey);
    }

    public static void draLiveRemovePushToken(long handle, String token) {
        if (connected(handle) != null) {
            if (token != null && token.equals(pushToken)) {
                pushToken = null;
                uniqueKey = "0" + setting("topic", "");
            }
            liveEvent(handle, 0x70085, 0);
        }
    }

    public static int draLiveGetPushSendMode(long handle) {
        liveEvent(handle, 0x70083, 0);
        return connected(handle) != null ? 0 : -1;
    }

    /**
     * The stored setting as {sendType, interval, sendFlags, alarmMask, videoLossMask, startTime,
     * endTime, channelCount, one flag per channel}; before any set, send always with all flags.
     */
    public static int[] getPushSendMode() {
        if (pushSetting == null) {
            int cameras = cameraCount();
            int[] values = new int[8 + cameras];
            values[0] = 1;
            values[6] = 86399;
            values[7] = cameras;
            for (int i = 0; i < cameras; i++) {
                values[8 + i] = 0x1f;
            }
            return values;
        }
        return pushSetting.clone();
    }

    public static int draLiveSetPushEventSetting(long handle, int sendType, int interval, int sendFlags,
                                                 int alarmMask, int videoLossMask, byte[] channelFlags,
                                                 int startTime, int endTime) {
        if (connected(handle) == null) {
            return -1;
        }
        int count = channelFlags == null ? 0 : Math.min(channelFlags.length, cameraCount());
        int[] values = new int[8 + count];
        values[0] = sendType;
        values[1] = interval;
        values[2] = sendFlags;
        values[3] = alarmMask;
        values[4] = videoLossMask;
        values[5] = startTime;
        values[6] = endTime;
        values[7] = count;
        for (int i = 0; i < count; i++) {
            values[8 + i] = channelFlags[i] & 0xff;
        }
        pushSetting = values;
        liveEvent(handle, 0x70080, 1);
        return 0;
    }

    // ---- firmware: an update exists when "firmware.latest" is above "firmware" ----

    public static int draLiveCheckUpdateSupport(long handle) {
        liveEvent(handle, 0x70094, 1);
        return connected(handle) != null ? 0 : -1;
    }

    public static int draLiveCheckFwVersionUpdate(long handle) {
        boolean update = setting("firmware.latest", 0) > setting("firmware", 0);
        liveEvent(handle, 0x70090, update ? 1 : 0);
        return connected(handle) != null ? 0 : -1;
    }

    public static int draLiveGetUpdateServerInfo(long handle) {
        liveEvent(handle, 0x70092, 0);
        return connected(handle) != null ? 0 : -1;
    }

    public static int draLiveGetUpdateReleaseNote(long handle) {
        releaseNote = "Firmware " + setting("firmware.latest", 0);
        liveEvent(handle, 0x70093, 0);
        return connected(handle) != null ? 0 : -1;
    }

    public static byte[] getReleaseNote() {
        return stringToByteArr(releaseNote);
    }

    // ---- ABC (audio back channel) ----

    public static void draLiveGetABCSupport(long handle) {
        liveEvent(handle, 0x700A0, setting("abc", 1));
    }

    public static void draLiveGetABCChannel(long handle) {
        liveEvent(handle, 0x700A1, abcChannel);
    }

    public static void draLiveGetABCChannelList(long handle) {
        int all = cameraCount() >= 32 ? -1 : (1 << cameraCount()) - 1;
        liveEvent(handle, 0x700A4, all);
        liveEvent(handle, 0x700A5, 0);
    }

    public static void draLiveSetABC(long handle, int id) {
        if (connected(handle) != null) {
            abcChannel = id;
            liveEvent(handle, 0x700A3, 0);
        }
    }

    public static void draLiveRemoveABC(long handle, int id) {
        if (connected(handle) != null) {
            if (abcChannel == id) {
                abcChannel = -1;
            }
            liveEvent(handle, 0x700A2, 0);
        }
    }
}
