/*
 * Tests DeviceDatabase2 under Robolectric. It covers saving and reading devices, upgrading a
 * version-16 database, importing a legacy Server table and paging push events. setUp clears the
 * private static instance field by reflection, so each getInstance call builds a new store. Tests
 * that use static methods such as getAllDevices call getInstance first.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.connection.ConnectionConfig;
import app.connection.PushMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import activity.CipherUtil;

@RunWith(RobolectricTestRunner.class)
public class DeviceDatabase2Test {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The store is a process-wide singleton; each test opens its own database file.
        Field field = DeviceDatabase2.class.getDeclaredField("instance");
        field.setAccessible(true);
        // A static field is set with null as its target object.
        field.set(null, null);
    }

    /**
     * detailsLoaded is set here so that the read-back check of that flag has true to compare
     * against.
     */
    private static ConnectionConfig device(String name, String addr, int port, int order, String pushId) {
        ConnectionConfig config = new ConnectionConfig();
        config.name = name;
        config.userDataAddr = addr;
        config.userDataPort = port;
        config.sortOrder = order;
        config.pushDeviceId = pushId;
        config.detailsLoaded = true;
        return config;
    }

    @Test
    public void savedDevicesReadBackWithTheirFieldsInSavedOrder() {
        // Opens the store before the static save and read calls.
        DeviceDatabase2.getInstance(context);
        ConnectionConfig front = device("Front door", "10.0.0.5", 9000, 2, "push-front");
        front.username = "admin";
        front.password = "secret";
        front.pushSupported = true;
        // One slot of each array is changed from its default, so reading them back shows that both
        // arrays are stored. gridMask2x2[0] keeps its default, which the last assertion expects to
        // be 1.
        front.channelSort[0] = 7;
        front.gridMask2x2[1] = 0;
        front.publicIp = "198.51.100.7";
        ConnectionConfig back = device("Back yard", "cam.example", 0, 1, "push-back");
        assertTrue(DeviceDatabase2.saveDevices(Arrays.asList(front, back), true));

        List<ConnectionConfig> all = DeviceDatabase2.getAllDevices();
        assertEquals(2, all.size());
        // Back has sortOrder 1 and front has 2, so back comes first even though it was saved
        // second.
        assertEquals("Back yard", all.get(0).name);
        assertEquals("Front door", all.get(1).name);

        List<ConnectionConfig> found = DeviceDatabase2.getDevicesByDeviceId("push-front");
        assertEquals(1, found.size());
        ConnectionConfig read = found.get(0);
        assertEquals(front.deviceUuid, read.deviceUuid);
        assertEquals("Front door", read.name);
        assertEquals("10.0.0.5", read.userDataAddr);
        assertEquals(9000, read.userDataPort);
        assertEquals("admin", read.username);
        assertEquals("secret", read.password);
        assertEquals("198.51.100.7", read.publicIp);
        // p2pEnabled was never set on front, yet it reads back as true.
        assertTrue(read.pushSupported && read.p2pEnabled && read.detailsLoaded);
        assertEquals(7, read.channelSort[0]);
        assertEquals(0, read.gridMask2x2[1]);
        assertEquals(1, read.gridMask2x2[0]);
    }

    @Test
    public void upgradeFromVersion16KeepsDevices() {
        // A version-16 install whose fwUpdateCheck column was created with the bad name.
        File path = context.getDatabasePath("database.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The last column runs its type into its name, as fwUpdateCheckinteger with no declared
        // type. Its value 5 must still arrive in fwCheckTime.
        old.execSQL("create table DeviceTable (uuid text not null primary key, devName text, address text, port text,"
                + " deviceSort integer, setToken integer, supportFcm integer, deviceId text, fwReleaseNote text, fwUpdateCheckinteger)");
        // Name and address are stored through CipherUtil.encrypt, as the store reads them. The
        // port is bound as the number 8000 into a text column.
        old.execSQL("insert into DeviceTable values (?,?,?,?,?,?,?,?,?,?)", new Object[]{"u1",
                CipherUtil.encrypt("Shop"), CipherUtil.encrypt("10.1.1.1"), 8000, 0, 0, 1, "push-shop", "note", 5});
        // Stamped as version 16, so getInstance opens it as an older schema.
        old.setVersion(16);
        old.close();

        DeviceDatabase2 db = DeviceDatabase2.getInstance(context);
        // After the upgrade, the device is listed as pending, and takePendingDevice(0) moves it
        // into the devices returned by getAllDevices.
        List<ConnectionConfig> pending = db.getPendingDevices();
        assertEquals(1, pending.size());
        assertEquals("Shop", pending.get(0).name);
        assertEquals(5, pending.get(0).fwCheckTime);
        db.takePendingDevice(0);
        // Once the last pending device is taken, the pending list is null, not empty.
        assertNull(db.getPendingDevices());
        List<ConnectionConfig> all = DeviceDatabase2.getAllDevices();
        assertEquals(1, all.size());
        assertEquals("10.1.1.1", all.get(0).userDataAddr);
        assertEquals("push-shop", all.get(0).pushDeviceId);
    }

    @Test
    public void legacyServerDatabaseIsImported() {
        File path = new File(context.getCacheDir(), "data.db3");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The flag columns a to d hold 1, 0, 1, 0. After import, encryptedCredentials and
        // autoLogin are both checked as true.
        old.execSQL("create table Server (name text, addr text, port text, id text, pw text, x text, a int, b int, c int, d int)");
        old.execSQL("insert into Server values ('Gate','gate.example','8100','guest','pw','',1,0,1,0)");
        old.close();

        // Reads the legacy file by path, without needing getInstance.
        List<ConnectionConfig> devices = DeviceDatabase2.loadLegacyDevices(path.getPath());
        assertEquals(1, devices.size());
        ConnectionConfig gate = devices.get(0);
        assertEquals("Gate", gate.name);
        assertEquals("gate.example", gate.userDataAddr);
        assertEquals(8100, gate.userDataPort);
        assertEquals("guest", gate.username);
        assertTrue(gate.encryptedCredentials && gate.autoLogin);
        // The Server table has no uuid column, so the import assigns one.
        assertNotNull(gate.deviceUuid);
    }

    @Test
    public void eventsArePagedNewestFirst() {
        DeviceDatabase2 db = DeviceDatabase2.getInstance(context);
        // Times are saved out of order, so a newest-first result shows sorting by event time
        // rather than by insertion.
        for (String time : new String[]{"2024-01-02 10:00:00", "2024-01-03 09:00:00", "2024-01-01 08:00:00"}) {
            PushMessage message = new PushMessage();
            message.title = "Motion";
            message.body = "at " + time;
            message.eventTime = time;
            message.deviceId = "push-front";
            db.saveEvent(message);
        }
        // Pages hold two events each: page 0 gets the two newest and page 1 gets the one left.
        List<PushMessage> first = DeviceDatabase2.getEvents(0, 2);
        assertEquals(2, first.size());
        assertEquals("2024-01-03 09:00:00", first.get(0).eventTime);
        assertEquals("at 2024-01-02 10:00:00", first.get(1).body);
        List<PushMessage> second = DeviceDatabase2.getEvents(1, 2);
        assertEquals(1, second.size());
        assertEquals("2024-01-01 08:00:00", second.get(0).eventTime);
        // extra was never set on the message, yet it reads back as an empty string.
        assertEquals("", second.get(0).extra);
    }
}
