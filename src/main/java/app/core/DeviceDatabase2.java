/*
 * Stores saved devices, their connection credentials and channel layouts, DVR images, thumbnails
 * and push event records in one SQLite database, reached through a lazily created singleton. The
 * static methods forward to that instance and return null, false or 0 until getInstance has run
 * once. Each instance method first calls ensureOpen to obtain a writable handle, then reads or
 * writes through compiled statements or raw queries, logging and swallowing any failure. A device
 * spans three tables keyed by uuid. writeDevices writes the DeviceTable row for every config not
 * marked skipSave, but writes the ConnectTable and ChannelTable rows only when detailsLoaded is
 * set, and readConnectInfo sets that flag when the linked rows are read. A schema upgrade can keep
 * the old device list in pendingDevices so callers can recover it after the table is rebuilt.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import activity.CipherUtil;
import app.connection.ConnectionConfig;
import app.connection.PushMessage;
import app.ui.LogConfig;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DeviceDatabase2 {
    /**
     * The one shared instance. It is set by getInstance on its first call and is never reset in
     * this class.
     */
    private static DeviceDatabase2 instance;
    /**
     * Opens the database.db file at schema version 17, creating it or upgrading it as needed.
     */
    private final DatabaseHelper helper;
    /**
     * Current writable handle. It stays null if the constructor failed to open the database, and
     * ensureOpen retries in that case.
     */
    private SQLiteDatabase database;
    /**
     * Devices read from the old DeviceTable during onUpgrade, kept in memory because that table is
     * dropped and recreated. It is null when no upgrade read anything.
     */
    private List<ConnectionConfig> pendingDevices = null;

    private DeviceDatabase2(Context context) {
        // The logged version matches the version passed to the helper, and both must change
        // together.
        Log.i("3R_DB", "DB prepare: version " + 17);
        helper = new DatabaseHelper(context, "database.db", null, 17);
        try {
            // getWritableDatabase runs onCreate or onUpgrade synchronously, so pendingDevices is
            // already filled when the constructor returns. A failure here leaves database null
            // instead of throwing.
            this.database = helper.getWritableDatabase();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Non-static so that onUpgrade can assign the outer instance's pendingDevices field.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onCreate(SQLiteDatabase db) {
            // Runs only on a fresh install and creates all six tables directly in the current
            // layout, so none of the upgrade steps apply.
            createDeviceTable(db);
            createConnectTable(db);
            createChannelTable(db);
            createThumbTable(db);
            createDvrImageTable(db);
            createEventTable(db);
        }

        @Override // android.database.sqlite.SQLiteOpenHelper
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps are cumulative and depend on oldVersion. From 12: the device data is read,
            // DeviceTable is dropped and the three device tables are created, and the steps for
            // 15, 16 and 17 are skipped. From 14: both columns are added, then the step for 17
            // rebuilds DeviceTable. From 16: only the step for 17 runs.
            Log.i("3R_DB", "Upgrade DB: version " + oldVersion + " to " + newVersion);
            // Set once DeviceTable has been recreated with the current columns, so later alter or
            // rebuild steps don't act on the new table.
            boolean deviceTableCreated = false;
            if (oldVersion < 10) {
                createDvrImageTable(db);
            }
            if (oldVersion < 11) {
                createEventTable(db);
            }
            if (oldVersion < 13) {
                // The old rows must be read before the drop two statements below, because they
                // survive only in pendingDevices.
                pendingDevices = DeviceDatabase.readDevicesForVersion(db, oldVersion);
                if (LogConfig.verbose) {
                    if (pendingDevices != null) {
                        Log.v("3R_DB", pendingDevices.size() + " device(s) from previous DB");
                    } else {
                        Log.v("3R_DB", "No device found from previous DB");
                    }
                }
                execSchema(db, "drop table DeviceTable");
                createDeviceTable(db);
                // These use "if not exists", so a ConnectTable or ChannelTable that already exists
                // is kept as it is and is not recreated.
                createConnectTable(db);
                createChannelTable(db);
                deviceTableCreated = true;
            } else if (oldVersion < 14) {
                // In the else branch this runs only for versions 13 up to 14, since older versions
                // took the rebuild branch above.
                execSchema(db, "alter table ConnectTable add column showRelayWarning integer default 1;");
            }
            if (oldVersion < 15 && !deviceTableCreated) {
                execSchema(db, "alter table DeviceTable add column fwReleaseNote text;");
            }
            if (oldVersion < 16 && !deviceTableCreated) {
                execSchema(db, "alter table DeviceTable add column fwUpdateCheck integer default 0;");
            }
            if (oldVersion < 17 && !deviceTableCreated) {
                // The table is dropped and rebuilt only when this read returned a list. If the
                // read returned null, the table is left with the columns added above.
                pendingDevices = DeviceDatabase.readDevicesAuto(db);
                if (pendingDevices != null) {
                    if (LogConfig.verbose) {
                        Log.v("3R_DB", pendingDevices.size() + " device(s) from previous DB");
                    }
                    execSchema(db, "drop table DeviceTable");
                    createDeviceTable(db);
                }
            }
        }

        private void createDeviceTable(SQLiteDatabase db) {
            // Column order matters. readDevice reads indexes 0 to 9 and writeDevice binds
            // positions 1 to 10 in this same order, and joined queries place ConnectTable after
            // these 10 columns.
            String schema = "create table if not exists DeviceTable (uuid text not null primary key, devName text, address text, port text, deviceSort integer, setToken integer, supportFcm integer, deviceId text, fwReleaseNote text, fwUpdateCheck integer);";
            execSchema(db, schema);
        }

        private void createConnectTable(SQLiteDatabase db) {
            // 16 columns. readConnectInfo skips uuid at its start offset and reads offsets +1 to
            // +15 in this order, and writeConnectInfo binds them positionally.
            String schema = "create table if not exists ConnectTable (uuid text not null primary key, id text, password text, address1 text, address2 text, address3 text, port2 integer, port3 integer, eventOnly integer, advSearch integer, highres1Div integer, autoLogin integer, encrypted integer, connectionType integer, lastUpdate text, showRelayWarning integer);";
            execSchema(db, schema);
        }

        private void createChannelTable(SQLiteDatabase db) {
            // 10 columns. readImages reads offsets +1 to +9 and writeChannelInfo binds them in
            // this order.
            String schema = "create table if not exists ChannelTable (uuid text not null primary key, channelSort blob, classicSort2x2 blob, classicSort3x3 blob, classicSort4x4 blob, classicSort5x5 blob, classicSort6x6 blob, ptzSpeed blob, showPos integer, latestDiv integer);";
            execSchema(db, schema);
        }

        private void createThumbTable(SQLiteDatabase db) {
            String schema = "create table if not exists ThumbTable (filename text not null primary key, thumbnail blob);";
            execSchema(db, schema);
        }

        private void createDvrImageTable(SQLiteDatabase db) {
            String schema = "create table if not exists DvrImageTable (uuid text not null primary key, thumbnail blob);";
            execSchema(db, schema);
        }

        private void createEventTable(SQLiteDatabase db) {
            // There is no primary key, so saveEvent can store identical events twice. dateTime is
            // text, and queryEvents orders it as text.
            String schema = "create table if not exists EventTable (title text not null, message text not null, dateTime text not null, deviceId text not null, channel integer, eventCode text, eventParam text, imageUrl text);";
            execSchema(db, schema);
        }

        /**
         * Failures are logged and swallowed, so an upgrade goes on after a failing statement, for
         * example an alter for a column that already exists.
         */
        private void execSchema(SQLiteDatabase db, String statement) {
            try {
                if (LogConfig.verbose) {
                    Log.v("3R_DB", "SQLite: " + statement);
                }
                db.execSQL(statement);
            } catch (Exception exception) {
                Log.e("3R_DB", "Failed to write DB: " + statement);
                exception.printStackTrace();
            }
        }
    }

    /**
     * True until getInstance has been called once. While true, every static accessor returns its
     * empty result.
     */
    public static boolean isUninitialized() {
        return instance == null;
    }

    /**
     * startIndex is the offset of ChannelTable's uuid column in the cursor. With 26, as in
     * queryDevices, channelSort is column 27, ptzSpeed column 33, showPos 34 and latestDiv 35.
     * With a left join and no channel row, the blob getters return null.
     */
    private static void readImages(Cursor cursor, int startIndex, ConnectionConfig config) {
        config.channelSort = cursor.getBlob(startIndex + 1);
        config.gridMask2x2 = cursor.getBlob(startIndex + 2);
        config.gridMask3x3 = cursor.getBlob(startIndex + 3);
        config.gridMask4x4 = cursor.getBlob(startIndex + 4);
        config.gridMask5x5 = cursor.getBlob(startIndex + 5);
        config.gridMask6x6 = cursor.getBlob(startIndex + 6);
        // showPos is read before ptzSpeed (offset +7) and latestDiv after it. The order of these
        // reads doesn't matter because each one uses an absolute index.
        config.showPos = cursor.getInt(startIndex + 8) == 1;
        config.lastDivideMode = cursor.getInt(startIndex + 9);
        byte[] imageBlob = cursor.getBlob(startIndex + 7);
        // The ptzSpeed column is taken into ptzSpeeds only when it holds exactly 32
        // bytes. Otherwise the config keeps whatever ptzSpeeds it already had.
        if (imageBlob != null && imageBlob.length == 32) {
            config.ptzSpeeds = imageBlob;
        }
    }

    private static void readConnectInfo(Cursor cursor, int startIndex, ConnectionConfig config) {
        // startIndex points at ConnectTable's uuid. For example, at 10 the username is column 11
        // and showRelayWarning is column 25. The five text fields are stored through
        // CipherUtil.encrypt by writeConnectInfo, so they are read back through decrypt.
        config.username = CipherUtil.decrypt(cursor.getString(startIndex + 1));
        config.password = CipherUtil.decrypt(cursor.getString(startIndex + 2));
        config.magicId = CipherUtil.decrypt(cursor.getString(startIndex + 3));
        config.publicIp = CipherUtil.decrypt(cursor.getString(startIndex + 4));
        config.localIp = CipherUtil.decrypt(cursor.getString(startIndex + 5));
        config.publicPort = (int) cursor.getLong(startIndex + 6);
        config.localPort = (int) cursor.getLong(startIndex + 7);
        config.eventRecordsOnly = cursor.getInt(startIndex + 8) == 1;
        config.enableRelay = cursor.getInt(startIndex + 9) == 1;
        config.highRes1Div = cursor.getInt(startIndex + 10) == 1;
        config.autoLogin = cursor.getInt(startIndex + 11) == 1;
        config.encryptedCredentials = cursor.getInt(startIndex + 12) == 1;
        config.currentType = cursor.getInt(startIndex + 13);
        config.sessionTimestamp = cursor.getString(startIndex + 14);
        config.showRelayWarning = cursor.getInt(startIndex + 15) == 1;
        // This is set however the row looked, which allows writeConnectInfo and writeChannelInfo
        // to save this config later.
        config.detailsLoaded = true;
    }

    /**
     * Expects DeviceTable's columns at indexes 0 to 9, which holds both for "select * from
     * DeviceTable" and for joins that list DeviceTable first.
     */
    private static ConnectionConfig readDevice(Cursor cursor) {
        ConnectionConfig config = new ConnectionConfig();
        boolean hasReleaseNote = false;
        config.deviceUuid = cursor.getString(0);
        config.name = CipherUtil.decrypt(cursor.getString(1));
        config.userDataAddr = CipherUtil.decrypt(cursor.getString(2));
        config.userDataPort = (int) cursor.getLong(3);
        config.sortOrder = cursor.getInt(4);
        config.tokenRegisterTime = cursor.getLong(5);
        config.pushSupported = cursor.getLong(6) == 1;
        config.pushDeviceId = cursor.getString(7);
        config.fwReleaseNote = cursor.getString(8);
        config.fwCheckTime = cursor.getLong(9);
        // writeDevice stores "" when no note applies, so this maps both "" and the text "null"
        // back to a null note. For example, a stored "" gives fwReleaseNote null and
        // hasReleaseNote false.
        if (config.fwReleaseNote == null || config.fwReleaseNote.isEmpty() || config.fwReleaseNote.equals("null")) {
            config.fwReleaseNote = null;
        } else {
            hasReleaseNote = true;
        }
        config.hasReleaseNote = hasReleaseNote;
        // Exactly one push path ends up enabled, chosen by pushSupported (the supportFcm column).
        if (config.pushSupported) {
            config.p2pEnabled = true;
            config.relayEnabled = false;
        } else {
            config.relayEnabled = true;
            config.p2pEnabled = false;
        }
        // Runs after every column has been copied, so it sees the loaded values.
        config.fillDefaults();
        return config;
    }

    /**
     * The context is used only on the first call. Later calls return the existing instance and
     * ignore their argument.
     */
    public static DeviceDatabase2 getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceDatabase2(context);
        }
        return instance;
    }

    /**
     * Deletes the device's rows from DeviceTable, ConnectTable and ChannelTable in one
     * transaction. Its DvrImageTable row is removed separately, by removeDvrImage.
     */
    public static void removeDevice(ConnectionConfig config) {
        DeviceDatabase2 current = current();
        if (current != null) {
            current.deleteDevices(config);
        }
    }

    public static void removeDvrImage(String uuid) {
        // Returns early on null. removeThumbnail has no such check, and deleteThumbnails would
        // turn a null name into the text "null".
        if (uuid == null) {
            return;
        }
        DeviceDatabase2 current = current();
        if (current != null) {
            current.deleteDvrImages(uuid);
        }
    }

    public static void removeThumbnail(String filename) {
        DeviceDatabase2 current = current();
        if (current != null) {
            current.deleteThumbnails(filename);
        }
    }

    /**
     * Returns false when no instance exists, when the config has not loaded details, or when the
     * write fails.
     */
    public static boolean saveChannelInfo(ConnectionConfig config) {
        DeviceDatabase2 current = current();
        if (current != null) {
            return current.writeChannelInfo(config);
        }
        return false;
    }

    public static boolean saveConnectInfo(ConnectionConfig config) {
        DeviceDatabase2 current = current();
        if (current != null) {
            return current.writeConnectInfo(config);
        }
        return false;
    }

    public static boolean saveDevice(ConnectionConfig config, boolean saveLinkedInfo) {
        DeviceDatabase2 current = current();
        if (current != null) {
            // The single config is passed as a one-element varargs array, so it is also written
            // inside its own transaction.
            return current.writeDevices(saveLinkedInfo, config);
        }
        return false;
    }

    public static boolean saveDevices(List<ConnectionConfig> configs, boolean saveLinkedInfo) {
        DeviceDatabase2 current = current();
        if (current != null) {
            // The list is copied into an array for the varargs call. A null list throws before
            // this call, since configs.size() runs first.
            return current.writeDevices(saveLinkedInfo, configs.toArray(new ConnectionConfig[configs.size()]));
        }
        return false;
    }

    public static void saveDvrImage(String uuid, Bitmap image) {
        // The image is compressed before the instance is checked, so the work is done even when
        // nothing gets stored. A null bitmap throws here and is only printed.
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 is ignored by Bitmap.compress.
            image.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
            DeviceDatabase2 current = current();
            if (current != null) {
                current.writeDvrImage(uuid, outputStream.toByteArray());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void saveThumbnail(String filename, Bitmap thumbnail) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
            DeviceDatabase2 current = current();
            if (current != null) {
                current.writeThumbnail(filename, outputStream.toByteArray());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * "insert or replace" keyed by uuid keeps at most one image per device and overwrites the
     * older one. It returns silently when no database is open.
     */
    private void writeDvrImage(String uuid, byte[] imageBytes) {
        SQLiteDatabase db;
        if (ensureOpen()) {
            return;
        }
        try {
            db = this.database;
            SQLiteStatement statement = db.compileStatement("insert or replace into DvrImageTable values (?,?)");
            statement.clearBindings();
            statement.bindString(1, uuid);
            statement.bindBlob(2, imageBytes);
            statement.executeInsert();
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to write DB for add DVR image");
            e.printStackTrace();
        }
    }

    /**
     * Writes only the DeviceTable row and reports success as a boolean. writeDevices ignores that
     * result.
     */
    private boolean writeDevice(ConnectionConfig config) {
        SQLiteDatabase db;
        if (ensureOpen()) {
            return false;
        }
        try {
            db = this.database;
            SQLiteStatement statement = db.compileStatement("insert or replace into DeviceTable values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            statement.clearBindings();
            statement.bindString(1, config.deviceUuid);
            statement.bindString(2, CipherUtil.encrypt(config.name));
            statement.bindString(3, CipherUtil.encrypt(config.userDataAddr));
            statement.bindLong(4, config.userDataPort);
            statement.bindLong(5, config.sortOrder);
            statement.bindLong(6, config.tokenRegisterTime);
            statement.bindLong(7, config.pushSupported ? 1L : 0L);
            // bindString throws on null, so a null pushDeviceId makes the catch below return
            // false.
            statement.bindString(8, config.pushDeviceId);
            // A note is stored only when an update is available, hasReleaseNote is set and the
            // text is non-null. Every other case stores "", which readDevice turns back into a
            // null note.
            if (!config.fwUpdateAvailable || !config.hasReleaseNote || config.fwReleaseNote == null) {
                statement.bindString(9, "");
            } else {
                statement.bindString(9, config.fwReleaseNote);
            }
            statement.bindLong(10, config.fwCheckTime);
            statement.executeInsert();
            return true;
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to write DB for update");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Has no effect before getInstance. Otherwise it delegates to loadDeviceDetails, which needs
     * device.deviceUuid.
     */
    public static void fillDeviceDetails(ConnectionConfig device) {
        DeviceDatabase2 current = current();
        if (current != null) {
            current.loadDeviceDetails(device);
        }
    }

    private static DeviceDatabase2 current() {
        return instance;
    }

    /**
     * Returns null only when there is no instance. A query failure inside the instance method
     * still gives a list, possibly empty.
     */
    public static List<ConnectionConfig> getDevicesByDeviceId(String deviceId) {
        DeviceDatabase2 current = current();
        if (current == null) {
            return null;
        }
        return current.queryDevices(deviceId);
    }

    public static List<ConnectionConfig> getAllDevices() {
        DeviceDatabase2 current = current();
        if (current == null) {
            return null;
        }
        return current.queryAllDevices();
    }

    public static Bitmap getDvrImage(String uuid) {
        if (uuid != null) {
            DeviceDatabase2 current = current();
            if (current != null) {
                return current.queryDvrImage(uuid);
            }
        }
        return null;
    }

    /**
     * startIndex is a page number, not a row offset. See queryEvents.
     */
    public static List<PushMessage> getEvents(int startIndex, int limit) {
        DeviceDatabase2 current = current();
        if (current != null) {
            return current.queryEvents(startIndex, limit);
        }
        return null;
    }

    public static Bitmap getThumbnail(String filename) {
        DeviceDatabase2 current = current();
        if (current != null) {
            return current.queryThumbnail(filename);
        }
        return null;
    }

    /**
     * Returns 0 both when no instance exists and when the table is empty.
     */
    public static int getThumbnailCount() {
        DeviceDatabase2 current = current();
        if (current != null) {
            return current.countThumbnails();
        }
        return 0;
    }

    public static List<String> getThumbnailNames() {
        DeviceDatabase2 current = current();
        if (current != null) {
            return current.queryThumbnailNames();
        }
        return null;
    }

    /**
     * Reads pendingDevices through the static instance, not through this object, and returns an
     * empty list as null.
     */
    public List<ConnectionConfig> getPendingDevices() {
        DeviceDatabase2 current = current();
        if (current == null || current.pendingDevices == null || current.pendingDevices.isEmpty()) {
            return null;
        }
        return current.pendingDevices;
    }

    /**
     * The list is cleared after a single lookup, whether or not a device matched, so only one
     * pending device can ever be taken. Later calls find nothing.
     */
    public ConnectionConfig takePendingDevice(int pendingId) {
        ConnectionConfig result = DeviceDatabase.findDeviceById(pendingId, this.pendingDevices);
        if (this.pendingDevices != null) {
            this.pendingDevices.clear();
            this.pendingDevices = null;
        }
        return result;
    }

    /**
     * Delegates entirely to DeviceDatabase.readOldDatabase and does not touch this instance's
     * database.
     */
    public static ArrayList<ConnectionConfig> loadLegacyDevices(String databasePath) {
        return DeviceDatabase.readOldDatabase(databasePath);
    }

    // Returns true when no writable database is available.
    private boolean ensureOpen() {
        // If the handle is missing or closed, it asks the helper for a new one and checks the
        // result again. A failed reopen is printed, and the result is true.
        SQLiteDatabase db = this.database;
        if (db == null || !db.isOpen()) {
            try {
                this.database = this.helper.getWritableDatabase();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            SQLiteDatabase reopened = this.database;
            if (reopened == null || !reopened.isOpen()) {
                new Exception("Failed to open writable DB").printStackTrace();
                return true;
            }
        }
        return false;
    }

    /**
     * Plain insert with no replace, so each call adds a row. It returns silently when no database
     * is open.
     */
    public void saveEvent(PushMessage message) {
        SQLiteDatabase db;
        if (ensureOpen()) {
            return;
        }
        // Runs before the bindings below, where bindString rejects null values.
        message.fillEmptyStrings();
        try {
            db = this.database;
            SQLiteStatement statement = db.compileStatement("insert into EventTable values (?,?,?,?,?,?,?,?)");
            statement.clearBindings();
            statement.bindString(1, message.title);
            statement.bindString(2, message.body);
            statement.bindString(3, message.eventTime);
            statement.bindString(4, message.deviceId);
            statement.bindLong(5, message.channel);
            statement.bindString(6, message.eventCode);
            statement.bindString(7, message.eventParam);
            statement.bindString(8, message.extra);
            statement.executeInsert();
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to write DB for add event info");
            e.printStackTrace();
        }
    }

    public void writeThumbnail(String filename, byte[] thumbnailBytes) {
        SQLiteDatabase db;
        if (ensureOpen()) {
            return;
        }
        try {
            db = this.database;
            // Keyed by filename, so saving the same name again replaces the earlier thumbnail.
            SQLiteStatement statement = db.compileStatement("insert or replace into ThumbTable values (?,?)");
            statement.clearBindings();
            statement.bindString(1, filename);
            statement.bindBlob(2, thumbnailBytes);
            statement.executeInsert();
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to write DB for add thumbnail");
            e.printStackTrace();
        }
    }

    /**
     * Fills connection and channel data into an existing device. With no matching ConnectTable row
     * the device is left unchanged, and detailsLoaded stays as it was.
     */
    public void loadDeviceDetails(ConnectionConfig device) {
        if (ensureOpen()) {
            return;
        }
        if (device.deviceUuid == null) {
            Log.w("3R_DB", "Device has no uuid, skip to get additional info");
            return;
        }
        // Starts from ConnectTable, so a device with channel data but no connect row yields no row
        // at all.
        String query = "select * from ConnectTable left join ChannelTable on ConnectTable.uuid=ChannelTable.uuid where ConnectTable.uuid=?";
        // try-with-resources closes the cursor on each return and on each exception.
        try (Cursor cursor = this.database.rawQuery(query, new String[]{device.deviceUuid})) {
            if (cursor == null) {
                new Exception("Failed to select DB. No cursor.").printStackTrace();
                return;
            }
            if (cursor.moveToFirst()) {
                // With no DeviceTable columns in this query, ConnectTable starts at index 0 and
                // its 16 columns put ChannelTable's uuid at index 16.
                readConnectInfo(cursor, 0, device);
                readImages(cursor, 16, device);
            }
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to read DB");
            e.printStackTrace();
        }
    }

    public List<ConnectionConfig> queryDevices(String deviceId) {
        ArrayList<ConnectionConfig> deviceList;
        if (ensureOpen()) {
            return null;
        }
        // A null id becomes "", so the query returns devices whose stored deviceId is the empty
        // string.
        if (deviceId == null) {
            deviceId = "";
        }
        deviceList = new ArrayList<>();
        // The column layout is DeviceTable 0 to 9, ConnectTable 10 to 25 and ChannelTable 26 to
        // 35, which gives the offsets 10 and 26 used below.
        String query = "select * from DeviceTable left join ConnectTable on DeviceTable.uuid=ConnectTable.uuid left join ChannelTable on DeviceTable.uuid=ChannelTable.uuid where DeviceTable.deviceId=?";
        try (Cursor cursor = this.database.rawQuery(query, new String[]{deviceId})) {
            if (cursor == null) {
                new Exception("Failed to select DB. No cursor.").printStackTrace();
                return null;
            }
            if (cursor.moveToFirst()) {
                do {
                    ConnectionConfig device = readDevice(cursor);
                    // Called even when the left join found no ConnectTable row, so every returned
                    // config has detailsLoaded set.
                    readConnectInfo(cursor, 10, device);
                    readImages(cursor, 26, device);
                    deviceList.add(device);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to read DB");
            e.printStackTrace();
        }
        return deviceList;
    }

    /**
     * Reads DeviceTable only, so returned configs have detailsLoaded unset. Their linked rows
     * are not saved until fillDeviceDetails loads them.
     */
    public List<ConnectionConfig> queryAllDevices() {
        ArrayList<ConnectionConfig> deviceList;
        if (ensureOpen()) {
            return null;
        }
        deviceList = new ArrayList<>();
        // Ordered by deviceSort, which readDevice loads into sortOrder, so the list follows the
        // saved display order.
        try (Cursor cursor = this.database.rawQuery("select * from DeviceTable order by deviceSort asc", null)) {
            if (cursor == null) {
                new Exception("Failed to select DB. No cursor.").printStackTrace();
                return null;
            }
            if (cursor.moveToFirst()) {
                do {
                    deviceList.add(readDevice(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to read DB");
            e.printStackTrace();
        }
        return deviceList;
    }

    public Bitmap queryDvrImage(String uuid) {
        Bitmap bitmap = null;
        if (ensureOpen()) {
            return null;
        }
        String query = "select thumbnail from DvrImageTable where uuid=?";
        // String.valueOf turns a null uuid into the text "null" instead of passing null as a bind
        // argument.
        try (Cursor cursor = this.database.rawQuery(query, new String[]{String.valueOf(uuid)})) {
            if (cursor == null) {
                if (LogConfig.verbose) {
                    Log.v("3R_DB", "Failed to get DVR image: " + uuid);
                }
                return null;
            }
            if (cursor.moveToFirst()) {
                byte[] imageBytes = cursor.getBlob(0);
                if (imageBytes != null) {
                    // BitmapFactory returns null for bytes it can't decode, so a corrupt blob
                    // gives a null result the same way a missing row does.
                    bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                }
            }
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to read DB");
            e.printStackTrace();
        }
        return bitmap;
    }

    public List<PushMessage> queryEvents(int startIndex, int limit) {
        ArrayList<PushMessage> eventList;
        if (ensureOpen()) {
            return null;
        }
        eventList = new ArrayList<>();
        // The offset is startIndex times limit. For example, startIndex 2 and limit 20 give "limit
        // 20 offset 40", which is rows 41 to 60, newest first.
        String query = "select * from EventTable order by dateTime desc limit " + limit + " offset " + (startIndex * limit);
        try (Cursor cursor = this.database.rawQuery(query, null)) {
            if (cursor == null) {
                new Exception("Failed to select DB. No cursor.").printStackTrace();
                return null;
            }
            if (cursor.moveToFirst()) {
                do {
                    PushMessage event = new PushMessage();
                    event.title = cursor.getString(0);
                    event.body = cursor.getString(1);
                    event.eventTime = cursor.getString(2);
                    event.deviceId = cursor.getString(3);
                    event.channel = cursor.getInt(4);
                    event.eventCode = cursor.getString(5);
                    event.eventParam = cursor.getString(6);
                    event.extra = cursor.getString(7);
                    eventList.add(event);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Unlike the other readers, this logs only the stack trace and returns whatever events
            // were collected before the failure.
            e.printStackTrace();
        }
        return eventList;
    }

    public Bitmap queryThumbnail(String filename) {
        Bitmap bitmap = null;
        if (ensureOpen()) {
            return null;
        }
        String query = "select thumbnail from ThumbTable where filename=?";
        try (Cursor cursor = this.database.rawQuery(query, new String[]{String.valueOf(filename)})) {
            if (cursor == null) {
                if (LogConfig.verbose) {
                    Log.v("3R_DB", "Failed to get thumbnail: " + filename);
                }
                return null;
            }
            if (cursor.moveToFirst()) {
                byte[] imageBytes = cursor.getBlob(0);
                if (imageBytes != null) {
                    bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                }
            }
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to read DB");
            e.printStackTrace();
        }
        return bitmap;
    }

    public int countThumbnails() {
        int result = 0;
        if (ensureOpen()) {
            return 0;
        }
        // count(filename) counts rows with a non-null filename, and the primary key declares
        // filename not null, so this equals the row count.
        try (Cursor cursor = this.database.rawQuery("select count(filename) from ThumbTable", null)) {
            if (cursor == null) {
                new Exception("Failed to select DB. No cursor.").printStackTrace();
                return 0;
            }
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to read DB");
            e.printStackTrace();
        }
        return result;
    }

    public List<String> queryThumbnailNames() {
        ArrayList<String> result;
        if (ensureOpen()) {
            return null;
        }
        result = new ArrayList<>();
        // The names come back in whatever order SQLite returns them, because there is no order by
        // clause.
        try (Cursor cursor = this.database.rawQuery("select filename from ThumbTable", null)) {
            if (cursor == null) {
                if (LogConfig.verbose) {
                    Log.v("3R_DB", "Failed to get thumbnail list");
                }
                return null;
            }
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to read DB");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each uuid is passed through String.valueOf, so a device with a null uuid matches rows keyed
     * by the text "null".
     */
    public void deleteDevices(ConnectionConfig... devices) {
        SQLiteDatabase db;
        if (ensureOpen()) {
            return;
        }
        try {
            // All three deletes for all devices commit together. If any statement throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back every delete.
            this.database.beginTransaction();
            try {
            for (ConnectionConfig device : devices) {
                Object[] args = new Object[]{String.valueOf(device.deviceUuid)};
                db = this.database;
                db.execSQL("delete from DeviceTable where uuid=?", args);
                db = this.database;
                db.execSQL("delete from ConnectTable where uuid=?", args);
                db = this.database;
                db.execSQL("delete from ChannelTable where uuid=?", args);
            }
            this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to write DB for clean");
            e.printStackTrace();
        }
    }

    public void deleteDvrImages(String... uuids) {
        SQLiteDatabase db;
        if (ensureOpen()) {
            return;
        }
        try {
            db = this.database;
            // One transaction for the whole batch, so either every listed image is deleted or none
            // is.
            db.beginTransaction();
            try {
            for (String uuid : uuids) {
                db = this.database;
                db.execSQL("delete from DvrImageTable where uuid=?", new Object[]{String.valueOf(uuid)});
            }
            db = this.database;
            db.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to write DB for remove DVR image");
            e.printStackTrace();
        }
    }

    public void deleteThumbnails(String... filenames) {
        SQLiteDatabase db;
        if (ensureOpen()) {
            return;
        }
        try {
            db = this.database;
            // Same all-or-nothing batch as deleteDvrImages, applied to ThumbTable.
            db.beginTransaction();
            try {
            for (String filename : filenames) {
                db = this.database;
                db.execSQL("delete from ThumbTable where filename=?", new Object[]{String.valueOf(filename)});
            }
            db = this.database;
            db.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to write DB for remove thumbnail");
            e.printStackTrace();
        }
    }

    public boolean writeChannelInfo(ConnectionConfig config) {
        if (ensureOpen()) {
            return false;
        }
        // Configs read only from DeviceTable have not loaded their linked rows, and writing them
        // would replace stored channel data with defaults.
        if (!config.detailsLoaded) {
            return false;
        }
        // Runs before binding because bindBlob throws on null. A null blob that reaches it makes
        // this method return false.
        config.fillDefaults();
        try {
            SQLiteDatabase db = this.database;
            SQLiteStatement statement = db.compileStatement("insert or replace into ChannelTable values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            statement.clearBindings();
            statement.bindString(1, config.deviceUuid);
            statement.bindBlob(2, config.channelSort);
            statement.bindBlob(3, config.gridMask2x2);
            statement.bindBlob(4, config.gridMask3x3);
            statement.bindBlob(5, config.gridMask4x4);
            statement.bindBlob(6, config.gridMask5x5);
            statement.bindBlob(7, config.gridMask6x6);
            statement.bindBlob(8, config.ptzSpeeds);
            statement.bindLong(9, config.showPos ? 1L : 0L);
            statement.bindLong(10, config.lastDivideMode);
            statement.executeInsert();
            return true;
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to write DB for update");
            e.printStackTrace();
            return false;
        }
    }

    public boolean writeConnectInfo(ConnectionConfig config) {
        SQLiteDatabase db;
        if (ensureOpen()) {
            return false;
        }
        // The same guard as writeChannelInfo. It keeps saved credentials from being overwritten by
        // a config that never loaded them.
        if (!config.detailsLoaded) {
            return false;
        }
        config.fillDefaults();
        try {
            db = this.database;
            SQLiteStatement statement = db.compileStatement("insert or replace into ConnectTable values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            statement.clearBindings();
            statement.bindString(1, config.deviceUuid);
            statement.bindString(2, CipherUtil.encrypt(config.username));
            statement.bindString(3, CipherUtil.encrypt(config.password));
            statement.bindString(4, CipherUtil.encrypt(config.magicId));
            statement.bindString(5, CipherUtil.encrypt(config.publicIp));
            statement.bindString(6, CipherUtil.encrypt(config.localIp));
            statement.bindLong(7, config.publicPort);
            statement.bindLong(8, config.localPort);
            statement.bindLong(9, config.eventRecordsOnly ? 1L : 0L);
            statement.bindLong(10, config.enableRelay ? 1L : 0L);
            statement.bindLong(11, config.highRes1Div ? 1L : 0L);
            statement.bindLong(12, config.autoLogin ? 1L : 0L);
            statement.bindLong(13, config.encryptedCredentials ? 1L : 0L);
            statement.bindLong(14, config.currentType);
            // bindString rejects null, so a null sessionTimestamp fails the write unless
            // fillDefaults has set it.
            statement.bindString(15, config.sessionTimestamp);
            statement.bindLong(16, config.showRelayWarning ? 1L : 0L);
            statement.executeInsert();
            return true;
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to write DB for update");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The nested write methods each call ensureOpen again and use the same handle, so their
     * statements join this transaction.
     */
    public boolean writeDevices(boolean saveLinkedInfo, ConnectionConfig... configs) {
        if (ensureOpen()) {
            return false;
        }
        try {
            this.database.beginTransaction();
            try {
            for (ConnectionConfig config : configs) {
                // Configs marked skipSave are left out entirely, and none of their tables is
                // touched.
                if (!config.skipSave) {
                    config.fillDefaults();
                    writeDevice(config);
                    // saveLinkedInfo alone is not enough. The config must also have loaded
                    // details, which matches the guards inside the two linked writers.
                    if (saveLinkedInfo && config.detailsLoaded) {
                        writeConnectInfo(config);
                        writeChannelInfo(config);
                    }
                }
            }
            this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
            // True means the transaction committed. The nested writers catch their own errors, so
            // one row that fails to write can still leave this returning true.
            return true;
        } catch (Exception e) {
            Log.e("3R_DB", "Failed to write DB for update");
            e.printStackTrace();
            return false;
        }
    }
}
