/*
 * Holds the app-wide list of ConnectionConfig entries and related connection state in one lazily
 * created instance reached through static methods. reloadItems refills the list from
 * DeviceDatabase2, carries each known entry's connection state over by deviceUuid and leaves it
 * sorted by sortOrder; setItems replaces it wholesale. Lookups search the list by uuid, push
 * device id or one of three handles, the handle lookups checking the current entry first. It also
 * keeps the current, active and last entries, the current and previous push tokens, a pending push
 * message and a thumbnail storage helper.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;

import activity.StorageHelper;

import app.connection.ConnectionConfig;
import app.connection.PushMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistStore {
    private final List<ConnectionConfig> items = new ArrayList<ConnectionConfig>();
    private ConnectionConfig current = null;
    private ConnectionConfig lastActive = null;
    private ConnectionConfig last = null;
    private String previousToken = null;
    private String currentToken = null;
    private PushMessage pendingPush = null;
    private long lastActiveTime = 0;
    private boolean sorted = false;
    private boolean notificationsAllowed = false;
    private Bitmap[] previewImages = null;
    private StorageHelper imageStorage = null;
    private static PlaylistStore instance = null;

    /**
     * Creates the instance on first use; isNotCreated tells whether that has happened without
     * creating it.
     */
    public static PlaylistStore getInstance() {
        if (instance == null)
            instance = new PlaylistStore();
        return instance;
    }

    private static int compareByName(ConnectionConfig a, ConnectionConfig b) {
        // Sorts case-insensitively by name. A null name counts as empty and so sorts first.
        String name1 = a.name;
        String name2 = b.name;
        if (name1 == null)
            name1 = "";
        if (name2 == null)
            name2 = "";
        return name1.toLowerCase().compareTo(name2.toLowerCase());
    }

    private static int compareByOrder(ConnectionConfig a, ConnectionConfig b) {
        // Ascending sortOrder, the order kept by sortItems.
        return a.sortOrder - b.sortOrder;
    }

    public static boolean isNotCreated() {
        return instance == null;
    }

    public static void setLast(ConnectionConfig last) {
        getInstance().last = last;
    }

    public static ConnectionConfig getLast() {
        return getInstance().last;
    }

    /**
     * Stores into lastActive, which getActive returns; current is set only by setCurrent and
     * setItems.
     */
    public static void setActive(ConnectionConfig current) {
        getInstance().lastActive = current;
    }

    public static ConnectionConfig getActive() {
        return getInstance().lastActive;
    }

    public static void setCurrent(ConnectionConfig current) {
        getInstance().current = current;
    }

    public static ConnectionConfig getCurrent() {
        return getInstance().current;
    }

    public static List<ConnectionConfig> getItems() {
        return getInstance().items;
    }

    public static List<ConnectionConfig> loadItems() {
        return reloadItems(false);
    }

    public static List<ConnectionConfig> reloadItems(boolean async) {
        // A null result leaves the list as it was and is passed on as null.
        List<ConnectionConfig> devices = DeviceDatabase2.getAllDevices();
        if (devices == null)
            return null;

        // Only the async path sorts by name and renumbers sortOrder 0..n-1 in that order,
        // so sortItems below keeps the name order; loadItems does neither.
        if (async && devices.size() > 1) Collections.sort(devices, (a, b) -> compareByName(a, b));
        if (async && devices.size() > 1) {
            int idx = 0;
            for (ConnectionConfig config : devices) {
                config.sortOrder = idx++;
            }
        }

        // Carry the state of already known entries over to the reloaded ones
        for (ConnectionConfig config : devices) {
            for (int i = 0; i < getInstance().items.size(); i++) {
                ConnectionConfig existing = getInstance().items.get(i);
                // Each old entry is removed once matched, so it passes its state to at most one
                // reloaded entry; entries with a null deviceUuid never match.
                if (config.deviceUuid != null && config.deviceUuid.equals(existing.deviceUuid)) {
                    config.copyConnectState(existing);
                    getInstance().items.remove(i);
                    break;
                }
            }
        }
        // The returned list is the fetched one, not the stored items list, though both hold the
        // same entries.
        getInstance().items.clear();
        getInstance().items.addAll(devices);
        sortItems();
        return devices;
    }

    public static void sortItems() {
        // Collections.sort is stable, so entries with equal sortOrder keep their current relative
        // order.
        Collections.sort(getInstance().items, (d1, d2) -> compareByOrder(d1, d2));
    }

    /**
     * Only stored and returned here; sortItems does not read this flag.
     */
    public static void setSorted(boolean sorted) {
        getInstance().sorted = sorted;
    }

    public static boolean isSorted() {
        return getInstance().sorted;
    }

    public static void setNotificationsAllowed(boolean notificationsAllowed) {
        getInstance().notificationsAllowed = notificationsAllowed;
    }

    public static boolean areNotificationsAllowed() {
        return getInstance().notificationsAllowed;
    }

    public static void touchLastChangeTime() {
        // Wall-clock milliseconds; getLastActiveTime returns 0 until this has been called.
        getInstance().lastActiveTime = System.currentTimeMillis();
    }

    public static long getLastActiveTime() {
        return getInstance().lastActiveTime;
    }

    public static void setItems(List<ConnectionConfig> items) {
        getInstance().items.clear();
        // A null list leaves items empty. current is then re-pointed to the new entry with the
        // same deviceUuid, or null when none has it or its uuid is null.
        if (items != null) getInstance().items.addAll(items);
        if (getInstance().current != null) {
            getInstance().current = findByKey(getInstance().current.deviceUuid);
        }
    }

    public static ConnectionConfig findByPath(String uri) {
        for (ConnectionConfig config : getInstance().items) {
            // Returns the first match; a null uri matches nothing, since entries with null ids are
            // skipped and equals(null) is false.
            if (config.pushDeviceId != null && config.pushDeviceId.equals(uri)) {
                return config;
            }
        }
        return null;
    }

    // IDs are compared on their lower 31 bits only
    public static ConnectionConfig findBySearchHandle(long id) {
        // For example, 0x80000005 and 5 both reduce to 5 and match a handle of 5 or 0x80000005.
        // current is checked first, so it is found even when it is not in items.
        id = (id & 0x7FFFFFFF);

        ConnectionConfig current = getCurrent();
        if (current != null && (current.searchHandle & 0x7FFFFFFF) == id) return current;

        for (ConnectionConfig config : getInstance().items) {
            if ((config.searchHandle & 0x7FFFFFFF) == id) return config;
        }
        return null;
    }

    public static ConnectionConfig findByLiveHandle(long id) {
        id = (id & 0x7FFFFFFF);

        ConnectionConfig current = getCurrent();
        // Same lower-31-bit match as findBySearchHandle, here on liveHandle, with current
        // checked before items.
        if (current != null && (current.liveHandle & 0x7FFFFFFF) == id) return current;

        for (ConnectionConfig config : getInstance().items) {
            if ((config.liveHandle & 0x7FFFFFFF) == id) return config;
        }
        return null;
    }

    public static ConnectionConfig findByPlayHandle(long id) {
        id = (id & 0x7FFFFFFF);

        ConnectionConfig current = getCurrent();
        // Same lower-31-bit match, on playHandle, with current checked before items.
        if (current != null && (current.playHandle & 0x7FFFFFFF) == id) return current;

        for (ConnectionConfig config : getInstance().items) {
            if ((config.playHandle & 0x7FFFFFFF) == id) return config;
        }
        return null;
    }

    public static ConnectionConfig findByKey(String key) {
        // Returns the first match; a null key finds nothing.
        for (ConnectionConfig config : getInstance().items) {
            if (config.deviceUuid != null && config.deviceUuid.equals(key)) {
                return config;
            }
        }
        return null;
    }

    public static void setCurrentToken(String currentToken) {
        // previousToken holds the value from before the latest call, and is null after the first
        // call.
        getInstance().previousToken = getInstance().currentToken;
        getInstance().currentToken = currentToken;
    }

    public static int getMaxOrder() {
        // Starts at 0, so an empty list or all-negative orders give 0.
        int max = 0;
        for (ConnectionConfig config : getInstance().items) {
            if (max < config.sortOrder) max = config.sortOrder;
        }
        return max;
    }

    public static PushMessage getPendingPush() {
        return getInstance().pendingPush;
    }

    public static void setPendingPush(PushMessage pendingPush) {
        getInstance().pendingPush = pendingPush;
    }

    public static StorageHelper getThumbnailCache(Context context) {
        // Created once with the context of the first call; later contexts are not used.
        StorageHelper imageStorage = getInstance().imageStorage;
        if (imageStorage == null) {
            imageStorage = new StorageHelper(context);
            getInstance().imageStorage = imageStorage;
        }
        return imageStorage;
    }

    public static String getCurrentToken() {
        return getInstance().currentToken;
    }

    public static String getPreviousToken() {
        return getInstance().previousToken;
    }

    public static Bitmap[] getThumbnails() {
        return getInstance().previewImages;
    }
}
