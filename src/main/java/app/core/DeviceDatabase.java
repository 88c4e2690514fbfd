/*
 * Loads saved device connection settings from SQLite into ConnectionConfig lists. The column
 * layout is chosen by schema version (readDevicesForVersion), by probing DeviceTable's
 * firmware-check columns (readDevicesAuto), or by reading an older Server table from a file path
 * (readOldDatabase). Each DeviceTable reader walks a cursor ordered by deviceSort and maps fixed
 * column indexes onto config fields, decrypting text through CipherUtil where the layout stores it
 * encrypted. A null result means the layout was refused or no cursor came back. A SQLException is
 * logged, and the list holds whatever rows were read before it. findDeviceById then picks one
 * config out of a loaded list.
 */
package app.core;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.connection.ConnectionConfig;

import app.ui.DsConverter;

import activity.CipherUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceDatabase {
    private static final String TAG = "3R_DB";

    /**
     * A version below 5 returns null, exactly 5 uses the legacy layout, and 6 or higher uses the
     * latest one. Example: version 5 gives readDevicesLegacy and version 7 gives
     * readDevicesLatest.
     */
    public static List<ConnectionConfig> readDevicesForVersion(SQLiteDatabase db, int version) {
        if (version < 5) {
            Log.w(TAG, "DB version " + version + " not support, discard");
            return null;
        }
        return version < 6 ? readDevicesLegacy(db) : readDevicesLatest(db);
    }

    public static List<ConnectionConfig> readDevicesAuto(SQLiteDatabase db) {
        boolean hasFwUpdateCheck = false;
        boolean hasFwUpdateCheckInteger = false;

        // Detect which firmware-update column variant the table has
        try {
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(DeviceTable);", null)) {
                if (cursor == null) {
                    new Exception("Failed to select DB. No cursor.").printStackTrace();
                    return null;
                }

                if (cursor.moveToFirst()) {
                    do {
                        int columnIndex = cursor.getColumnIndex("name");
                        String columnName = cursor.getString(columnIndex);
                        if (columnName.equals("fwUpdateCheckinteger")) {
                            hasFwUpdateCheckInteger = true;
                        } else if (columnName.equals("fwUpdateCheck")) {
                            hasFwUpdateCheck = true;
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed to read DB");
            e.printStackTrace();
        }

        // Only fwUpdateCheck without fwUpdateCheckinteger is refused with null. The reader
        // therefore runs with both columns, with only the integer one, or with neither.
        if (hasFwUpdateCheck && !hasFwUpdateCheckInteger) {
            return null;
        }

        return readDevicesWithFwColumns(db, hasFwUpdateCheck, hasFwUpdateCheckInteger);
    }

    /**
     * Reads the version-6 layout. Columns 0 to 20 are always read, with name, address, credentials
     * and session time decrypted, while columns 2 and 3 are skipped. Later columns are read only
     * when getColumnCount shows the table is wide enough, so narrower tables in this layout still
     * load.
     */
    private static List<ConnectionConfig> readDevicesLatest(SQLiteDatabase db) {
        ArrayList<ConnectionConfig> devices = new ArrayList<>();

        try (Cursor cursor = db.rawQuery("select * from DeviceTable order by deviceSort asc", null)) {
            if (cursor == null) {
                new Exception("Failed to select DB. No cursor.").printStackTrace();
                return null;
            }

            if (cursor.moveToFirst()) {
                do {
                    ConnectionConfig device = new ConnectionConfig();
                    device.deviceUuid = cursor.getString(0);
                    device.name = CipherUtil.decrypt(cursor.getString(1));
                    device.userDataAddr = CipherUtil.decrypt(cursor.getString(4));
                    device.userDataPort = cursor.getInt(5);
                    device.username = CipherUtil.decrypt(cursor.getString(6));
                    device.password = CipherUtil.decrypt(cursor.getString(7));
                    device.enableRelay = cursor.getInt(8) == 1;
                    device.highRes1Div = cursor.getInt(9) == 1;
                    device.autoLogin = cursor.getInt(10) == 1;
                    device.encryptedCredentials = cursor.getInt(11) == 1;
                    device.sortOrder = cursor.getInt(12);
                    device.eventRecordsOnly = cursor.getInt(13) == 1;
                    device.channelSort = cursor.getBlob(14);
                    device.gridMask2x2 = cursor.getBlob(15);
                    device.gridMask3x3 = cursor.getBlob(16);
                    device.gridMask4x4 = cursor.getBlob(17);
                    device.gridMask5x5 = cursor.getBlob(18);
                    device.gridMask6x6 = cursor.getBlob(19);
                    device.sessionTimestamp = CipherUtil.decrypt(cursor.getString(20));
                    device.detailsLoaded = true;

                    int columnCount = cursor.getColumnCount();
                    // Example: a 24-column table yields ptzSpeeds, showPos and lastDivideMode. It
                    // skips the host pairs and transport flags, which need at least 30 and 32
                    // columns.
                    if (columnCount > 21) {
                        byte[] priorityBlob = cursor.getBlob(21);
                        // A null blob, or one of any length other than 32 bytes, leaves ptzSpeeds
                        // as the new config had it.
                        if (priorityBlob != null && priorityBlob.length == 32) {
                            device.ptzSpeeds = priorityBlob;
                        }
                    }

                    if (columnCount > 22) {
                        device.showPos = cursor.getInt(22) == 1;
                    }

                    if (columnCount > 23) {
                        device.lastDivideMode = cursor.getInt(23);
                    }

                    // Columns 24/25 and 26/27 are fallback host and port pairs. Each pair is
                    // applied only while the address from column 4 is still null or empty. The
                    // second pair is used only if the address is still null or empty after the
                    // first.
                    if (columnCount > 29) {
                        String encryptedHost = cursor.getString(24);
                        int fallbackPort = cursor.getInt(25);
                        if (encryptedHost != null && !encryptedHost.isEmpty()) {
                            String decryptedHost = CipherUtil.decrypt(encryptedHost);
                            if (device.userDataAddr == null || device.userDataAddr.isEmpty()) {
                                device.userDataAddr = decryptedHost;
                                device.userDataPort = fallbackPort;
                            }
                        }

                        encryptedHost = cursor.getString(26);
                        fallbackPort = cursor.getInt(27);
                        if (encryptedHost != null && !encryptedHost.isEmpty()) {
                            String decryptedHost = CipherUtil.decrypt(encryptedHost);
                            if (device.userDataAddr == null || device.userDataAddr.isEmpty()) {
                                device.userDataAddr = decryptedHost;
                                device.userDataPort = fallbackPort;
                            }
                        }

                        device.pushDeviceId = cursor.getString(28);
                        device.tokenRegisterTime = cursor.getLong(29);
                    }

                    // With at least 32 columns, column 30 picks the transport. A value of 1
                    // enables p2p and disables relay; any other value does the reverse.
                    if (columnCount > 31) {
                        device.pushSupported = cursor.getLong(30) == 1L;
                        device.currentType = cursor.getInt(31);
                        if (device.pushSupported) {
                            device.p2pEnabled = true;
                            device.relayEnabled = false;
                        } else {
                            device.relayEnabled = true;
                            device.p2pEnabled = false;
                        }
                    }

                    devices.add(device);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed to read DB");
            e.printStackTrace();
        }

        // An empty list means the table has no rows, while null is kept for a missing cursor.
        return devices;
    }

    /**
     * Reads the DeviceTable layout probed by readDevicesAuto: columns 0 to 8 in fixed order, then
     * the firmware-check time looked up by column name, since its position varies. Only name and
     * address are decrypted here. fillDefaults runs on every row before it is added.
     */
    @SuppressLint("Range")
    private static List<ConnectionConfig> readDevicesWithFwColumns(
            SQLiteDatabase db, boolean hasFwUpdateCheck, boolean hasFwUpdateCheckInteger) {
        ArrayList<ConnectionConfig> devices = new ArrayList<>();

        try (Cursor cursor = db.rawQuery("select * from DeviceTable order by deviceSort asc", null)) {
            if (cursor == null) {
                new Exception("Failed to select DB. No cursor.").printStackTrace();
                return null;
            }

            if (cursor.moveToFirst()) {
                do {
                    ConnectionConfig device = new ConnectionConfig();
                    device.deviceUuid = cursor.getString(0);
                    device.name = CipherUtil.decrypt(cursor.getString(1));
                    device.userDataAddr = CipherUtil.decrypt(cursor.getString(2));
                    device.userDataPort = (int) cursor.getLong(3);
                    device.sortOrder = cursor.getInt(4);
                    device.tokenRegisterTime = cursor.getLong(5);
                    device.pushSupported = cursor.getLong(6) == 1L;
                    device.pushDeviceId = cursor.getString(7);
                    device.fwReleaseNote = cursor.getString(8);

                    // Empty text, SQL NULL or the literal text "null" all mean no update:
                    // fwReleaseNote becomes null and hasReleaseNote false.
                    if (device.fwReleaseNote == null || device.fwReleaseNote.isEmpty() || device.fwReleaseNote.equals("null")) {
                        device.fwReleaseNote = null;
                        device.hasReleaseNote = false;
                    } else {
                        device.hasReleaseNote = true;
                    }

                    // Same transport rule as the latest layout: push support selects p2p,
                    // otherwise relay.
                    if (device.pushSupported) {
                        device.p2pEnabled = true;
                        device.relayEnabled = false;
                    } else {
                        device.relayEnabled = true;
                        device.p2pEnabled = false;
                    }

                    // fwUpdateCheck wins when both columns exist. When neither exists,
                    // fwCheckTime is left unset.
                    if (hasFwUpdateCheck) {
                        device.fwCheckTime = cursor.getLong(cursor.getColumnIndex("fwUpdateCheck"));
                    } else if (hasFwUpdateCheckInteger) {
                        device.fwCheckTime = cursor.getLong(cursor.getColumnIndex("fwUpdateCheckinteger"));
                    }

                    device.fillDefaults();
                    devices.add(device);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed to read DB");
            e.printStackTrace();
        }

        return devices;
    }

    /**
     * Reads the version-5 layout, whose values are stored as plain text, so nothing is decrypted.
     * Column 0 goes into connectFailures and column 2 is skipped. fillDefaults runs on each row.
     */
    private static List<ConnectionConfig> readDevicesLegacy(SQLiteDatabase db) {
        ArrayList<ConnectionConfig> devices = new ArrayList<>();

        try (Cursor cursor = db.rawQuery("select * from DeviceTable order by deviceSort asc", null)) {
            if (cursor == null) {
                new Exception("Failed to select DB. No cursor.").printStackTrace();
                return null;
            }

            // The getCount guard keeps the do-while from reading a row before checking that one
            // exists.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ConnectionConfig device = new ConnectionConfig();
                    device.connectFailures = cursor.getInt(0);
                    device.name = cursor.getString(1);
                    device.userDataAddr = cursor.getString(3);
                    device.userDataPort = cursor.getInt(4);
                    device.username = cursor.getString(5);
                    device.password = cursor.getString(6);
                    device.enableRelay = cursor.getInt(7) == 1;
                    device.highRes1Div = cursor.getInt(8) == 1;
                    device.autoLogin = cursor.getInt(9) == 1;
                    device.encryptedCredentials = cursor.getInt(10) == 1;
                    device.sortOrder = cursor.getInt(11);
                    device.channelSort = cursor.getBlob(12);
                    device.eventRecordsOnly = cursor.getInt(13) == 1;
                    device.gridMask2x2 = cursor.getBlob(14);
                    device.gridMask3x3 = cursor.getBlob(15);
                    device.gridMask4x4 = cursor.getBlob(16);
                    device.gridMask5x5 = cursor.getBlob(17);
                    device.gridMask6x6 = cursor.getBlob(18);
                    device.detailsLoaded = true;
                    device.fillDefaults();
                    devices.add(device);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(TAG, "Failed to read DB");
            e.printStackTrace();
        }

        return devices;
    }

    /**
     * A null or empty list returns null without touching DeviceDatabase2. Otherwise the whole list
     * is passed to DeviceDatabase2.saveDevices with true before the search. The first config whose
     * connectFailures equals deviceId is returned, or null when none matches.
     */
    public static ConnectionConfig findDeviceById(int deviceId, List<ConnectionConfig> devices) {
        if (devices == null || devices.isEmpty()) {
            return null;
        }

        DeviceDatabase2.saveDevices(devices, true);
        for (ConnectionConfig device : devices) {
            if (device.connectFailures == deviceId) {
                return device;
            }
        }
        return null;
    }

    /**
     * Reads the Server table of an older database file at path, opened read-only. Port text goes
     * through DsConverter.parseInt, column 5 is skipped, and credentials are kept as stored. Any
     * exception is logged by message only. The result is then null if the exception came before
     * the list was created, or the rows added so far. The database is closed in finally on every
     * path.
     */
    public static ArrayList<ConnectionConfig> readOldDatabase(String path) {
        ArrayList<ConnectionConfig> devices = null;
        SQLiteDatabase db = null;

        try {
            // The empty onDatabaseCorrupt handler takes the place of the platform's default
            // corruption handler, so a corruption report does nothing to the file.
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY,
                    DeviceDatabase::onDatabaseCorrupt);

            if (db == null || !db.isOpen()) {
                Log.i(TAG, "Failed to open readable old DB");
                return null;
            }

            try (Cursor cursor = db.rawQuery("select * from Server", null)) {
                if (cursor == null) {
                    Log.i(TAG, "Failed to select old DB");
                    return null;
                }

                devices = new ArrayList<>();
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                }

                do {
                    ConnectionConfig device = new ConnectionConfig();
                    device.name = cursor.getString(0);
                    device.userDataAddr = cursor.getString(1);
                    device.userDataPort = DsConverter.parseInt(cursor.getString(2));
                    device.username = cursor.getString(3);
                    device.password = cursor.getString(4);
                    device.encryptedCredentials = cursor.getInt(6) == 1;
                    device.highRes1Div = cursor.getInt(7) == 1;
                    device.autoLogin = cursor.getInt(8) == 1;
                    device.enableRelay = cursor.getInt(9) == 1;
                    device.detailsLoaded = true;
                    device.fillDefaults();
                    devices.add(device);
                } while (cursor.moveToNext());

                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read old DB: " + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return devices;
    }

    private static void onDatabaseCorrupt(SQLiteDatabase db) {
    }
}
