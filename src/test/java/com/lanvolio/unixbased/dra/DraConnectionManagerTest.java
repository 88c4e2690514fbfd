/*
 * Drives DraConnectionManager with a DeviceCallback built by a dynamic Proxy that records the name
 * of each callback method, so tests can wait on those names and assert them. The tests cover
 * keeping a PTZ position, the order in which handles are torn down on disconnect, and the
 * background pass that registers a push token and checks firmware.
 */
package com.lanvolio.unixbased.dra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.connection.ConnectionConfig;
import app.core.PlaylistStore;
import app.listener.DeviceCallback;
import testutil.Screens;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
    /**
     * Synchronized because callbacks can arrive on worker threads while the test thread reads the
     * list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private DraConnectionManager manager;
    private ConnectionConfig device;

    @Before
    public void setUp() throws Exception {
        manager = DraConnectionManager.getInstance(RuntimeEnvironment.getApplication());
        // Each DeviceCallback method call adds its name to calls and returns null.
        manager.setCallback((DeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DeviceCallback.class }, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        Screens.fresh();
        // The device is created after Screens.fresh so it is the only one stored.
        device = Screens.device("Shop", null);
    }

    @After
    public void tearDown() {
        manager.release();
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times; each pass sleeps 2 ms and advances the main looper by 20 ms.
        // That is about 2 seconds of real time and 20 seconds of looper time, and on a timeout the
        // message lists the callbacks seen.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("timed out; callbacks " + calls, done.getAsBoolean());
    }

    private void connect(boolean live, boolean search) throws InterruptedException {
        // live and search choose which sessions connectDevice opens.
        manager.connectDevice(device, live, search);
        runUntil(() -> calls.contains("onConnected"));
    }

    @Test
    public void ptzPositionIsKeptOnlyWhenTheRecorderTakesIt() throws InterruptedException {
        connect(true, false);
        manager.setPtzPosition(device, 1, 2, 5);
        manager.setPtzPosition(device, 9, 2, 5);   // camera 9 does not exist
        // Tilt keeps the value from the accepted call, and the rejected call for camera 9 leaves
        // it unchanged.
        assertEquals(1, device.ptzTilt);
    }

    @Test
    public void disconnectTearsDownPlaySearchThenLive() throws InterruptedException {
        connect(true, true);
        // With both live and search requested, the connection holds three non-zero handles.
        long live = device.liveHandle, search = device.searchHandle, play = device.playHandle;
        assertTrue(live != 0 && search != 0 && play != 0);

        manager.disconnectDevice(device);
        // Checks the order on every poll: live may go only after search and play have gone, and
        // search only after play.
        for (int i = 0; i < 1000 && !calls.contains("onConnectionClosed"); i++) {
            boolean liveGone = device.liveHandle == 0, searchGone = device.searchHandle == 0;
            assertTrue("live went before playback", !liveGone || (searchGone && device.playHandle == 0));
            assertTrue("search went before play", !searchGone || device.playHandle == 0);
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(calls.contains("onConnectionClosed"));
        // After the close, none of the three handles is still a valid session.
        assertFalse(Dra2JniLib.sessionValidation(live) || Dra2JniLib.sessionValidation(search)
                || Dra2JniLib.sessionValidation(play));
    }

    @Test
    public void backgroundPassRegistersPushTokenAndChecksFirmware() throws InterruptedException {
        device.pushSupported = true;   // push supported
        device.tokenRegisterTime = 1L;   // support checked, token never set
        PlaylistStore.setNotificationsAllowed(true);
        PlaylistStore.setCurrentToken("token-1");
        manager.setTokenUpdateTime(System.currentTimeMillis());

        manager.startBackgroundProcess();
        // Waits for the token callback, the cleared background flag and a zero live handle, which
        // shows the pass's own connection has closed.
        runUntil(() -> calls.contains("onPushTokenRegistered") && !device.backgroundTask && device.liveHandle == 0);
        assertEquals("recorder-0001", device.pushDeviceId);
        assertTrue(device.tokenRegisterTime > 1L);
        // The firmware check sets the update flag and copies the release note from the recorder.
        assertTrue(device.fwUpdateAvailable);
        assertEquals("Firmware 101", device.fwReleaseNote);
    }
}
