package com.lanvolio.unixbased.dra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.connection.ConnectionConfig;
import app.connection.DayRecord;
import app.core.PlaylistStore;
import app.listener.DeviceCallback;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs through DraConnectionManager as the screens call it, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DraConnectionManagerTest {
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final TreeSet<Integer> liveChannels = new TreeSet<>();
    private final List<int[]> playFrames = new ArrayList<>();
    private DraConnectionManager manager;
    private ConnectionConfig device;

    @Before
    public void setUp() {
        manager = DraConnectionManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setCallback((DeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DeviceCallback.class }, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        Dra2JniLib.setStreamListener(new Dra2JniLib.StreamListener() {
            @Override
            public void onLiveFrame(long h, int y, int mo, int d, int hh, int mi, int s, int type, int ch, int w, int ht, boolean ts) {
                liveChannels.add(ch);
            }

            @Override
            public void onPlayFrame(long h, int y, int mo, int d, int hh, int mi, int s, int type, int ch, int w, int ht, boolean ts) {
                playFrames.add(new int[] { y, mo, d, hh, ch });
            }
        });
        device = new ConnectionConfig();
        device.serverHost = "Shop";
        device.userDataAddr = "127.0.0.1";
        device.userDataPort = 8000;
        device.username = "admin";
        device.password = "admin1234";
        device.relayReady = true;
        PlaylistStore.setItems(Collections.singletonList(device));
    }

    @After
    public void tearDown() {
        manager.release();
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("timed out; callbacks " + calls, done.getAsBoolean());
    }

    private void connect(boolean live, boolean search) throws InterruptedException {
        manager.connectDevice(device, live, search);
        runUntil(() -> calls.contains("onConnected"));
    }

    @Test
    public void liveConnectShowsFramesAndSendsControls() throws InterruptedException {
        connect(true, false);
        assertEquals(4, device.getChannelCount());

        manager.showLive(device, 0, 0b0101);
        runUntil(() -> liveChannels.size() >= 2);
        assertEquals("[0, 2]", liveChannels.toString());

        // A PTZ move is remembered only when the recorder takes it; camera 9 does not exist.
        manager.setPtzPosition(device, 1, 2, 5);
        manager.setPtzPosition(device, 9, 2, 5);
        assertEquals(1, device.ptzTilt);

        manager.setAlarm(device, 4, true);
        runUntil(() -> calls.contains("onAlarmStatus"));
        assertEquals(4, device.failCount);
    }

    @Test
    public void wrongPasswordIsReportedAsLoginFailure() throws InterruptedException {
        device.password = "guess";
        manager.connectDevice(device, true, false);
        runUntil(() -> calls.contains("onConnectionClosed"));
        assertTrue(calls.contains("onConnectFailed"));
        assertFalse(calls.contains("onConnected"));
        assertEquals(24, device.connectFailures);
        assertEquals(0L, device.liveHandle);
    }

    @Test
    public void playbackSearchGivesDaysRecordsAndFrames() throws InterruptedException {
        connect(false, true);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH) + 1, d = day.get(Calendar.DAY_OF_MONTH);

        manager.loadSearchDataInfo(device);
        runUntil(() -> calls.contains("onStreamStarted"));
        int[] days = new int[32];
        manager.getSearchMonth(device, y, m, days);
        assertEquals(1, days[d]);
        int[] none = new int[32];
        manager.getSearchMonth(device, y - 2, m, none);
        assertArrayEquals(new int[32], none);

        manager.loadSearchRecords(device, y, m, d, 0);
        runUntil(() -> calls.contains("onStreamStopped"));
        DayRecord[] table = manager.getSearchReiTable(device);
        assertEquals(4, table.length);
        assertArrayEquals(new long[] { 0L, 86400000L }, table[0].getRecords());
        assertTrue(table[0].getEvents().length > 0);

        manager.showPlayback(device, 0, 0b10, new int[] { y, m, d, 10, 0, 0 }, 1.0);
        runUntil(() -> !playFrames.isEmpty());
        assertArrayEquals(new int[] { y, m, d, 10, 1 }, playFrames.get(0));
    }

    @Test
    public void disconnectTearsDownPlaySearchThenLive() throws InterruptedException {
        connect(true, true);
        long live = device.liveHandle, search = device.searchHandle, play = device.playHandle;
        assertTrue(live != 0 && search != 0 && play != 0);

        manager.disconnectDevice(device);
        for (int i = 0; i < 1000 && !calls.contains("onConnectionClosed"); i++) {
            boolean liveGone = device.liveHandle == 0, searchGone = device.searchHandle == 0;
            assertTrue("live went before playback", !liveGone || (searchGone && device.playHandle == 0));
            assertTrue("search went before play", !searchGone || device.playHandle == 0);
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(calls.contains("onConnectionClosed"));
        assertFalse(Dra2JniLib.sessionValidation(live) || Dra2JniLib.sessionValidation(search)
                || Dra2JniLib.sessionValidation(play));
    }

    @Test
    public void backgroundPassRegistersPushTokenAndChecksFirmware() throws InterruptedException {
        device.enableLocal = true;     // account saved
        device.autoReconnect = true;   // push supported
        device.lastConnectTime = 1L;   // support checked, token never set
        PlaylistStore.setFavored(true);
        PlaylistStore.setCurrentName("token-1");
        manager.setTokenUpdateTime(System.currentTimeMillis());

        manager.startBackgroundProcess();
        runUntil(() -> calls.contains("onPushTokenRegistered") && !device.backgroundTask && device.liveHandle == 0);
        assertEquals("recorder-0001", device.deviceName);
        assertTrue(device.lastConnectTime > 1L);
        assertTrue(device.fwUpdateAvailable);
        assertEquals("Firmware 101", device.lastUpdate);
    }
}
