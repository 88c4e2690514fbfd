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
    private String previousName = null;
    private String currentName = null;
    private PushMessage dragListener = null;
    private long lastActiveTime = 0;
    private boolean sorted = false;
    private boolean favored = false;
    private Bitmap[] previewImages = null;
    private StorageHelper imageStorage = null;
    private static PlaylistStore instance = null;

    /**
     * Created on first use. Every static accessor goes through here, so calling any of them makes
     * isNotCreated return false.
     */
    public static PlaylistStore getInstance() {
        if (instance == null)
            instance = new PlaylistStore();
        return instance;
    }

    private static int compareByName(ConnectionConfig lds1, ConnectionConfig lds2) {
        // Sorts case-insensitively by serverHost. A null host counts as empty and so sorts first.
        String name1 = lds1.serverHost;
        String name2 = lds2.serverHost;
        if (name1 == null)
            name1 = "";
        if (name2 == null)
            name2 = "";
        return name1.toLowerCase().compareTo(name2.toLowerCase());
    }

    private static int compareByOrder(ConnectionConfig lds1, ConnectionConfig lds2) {
        // Ascending connectState, the order kept by sortItems.
        return lds1.connectState - lds2.connectState;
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
        List<ConnectionConfig> allowances = DeviceDatabase2.getAllDevices();
        // A null result from the database leaves the current items untouched.
        if (allowances == null)
            return null;

        // Only the async path sorts by host name and renumbers connectState 0..n-1 in that order,
        // so sortItems below keeps the name order; loadItems does neither.
        if (async && allowances.size() > 1) Collections.sort(allowances, (lds1, lds2) -> compareByName(lds1, lds2));
        if (async && allowances.size() > 1) {
            int idx = 0;
            for (ConnectionConfig lds : allowances) {
                lds.connectState = idx++;
            }
        }

        // Carry the state of already known entries over to the reloaded ones
        for (ConnectionConfig config : allowances) {
            // Each known entry is matched at most once. Removing it means a second reloaded config
            // with the same UUID gets no state copied, and configs with a null deviceUuid never
            // match.
            for (int i = 0; i < getInstance().items.size(); i++) {
                ConnectionConfig existing = getInstance().items.get(i);
                if (config.deviceUuid != null && config.deviceUuid.equals(existing.deviceUuid)) {
                    config.copyConnectState(existing);
                    getInstance().items.remove(i);
                    break;
                }
            }
        }
        getInstance().items.clear();
        getInstance().items.addAll(allowances);
        sortItems();
        return allowances;
    }

    public static void sortItems() {
        Collections.sort(getInstance().items, (d1, d2) -> compareByOrder(d1, d2));
    }

    public static void setSorted(boolean sorted) {
        getInstance().sorted = sorted;
    }

    public static boolean isSorted() {
        return getInstance().sorted;
    }

    public static void setFavored(boolean favored) {
        getInstance().favored = favored;
    }

    public static boolean isFavored() {
        return getInstance().favored;
    }

    public static void touchLastChangeTime() {
        getInstance().lastActiveTime = System.currentTimeMillis();
    }

    public static long getLastActiveTime() {
        return getInstance().lastActiveTime;
    }

    public static void setItems(List<ConnectionConfig> items) {
        getInstance().items.clear();
        // A null list just empties the store.
        if (items != null) getInstance().items.addAll(items);
        // current is re-pointed to the object with the same UUID in the new list, and becomes null
        // when none is found.
        if (getInstance().current != null) {
            getInstance().current = findByKey(getInstance().current.deviceUuid);
        }
    }

    public static ConnectionConfig findByPath(String uri) {
        for (ConnectionConfig lds : getInstance().items) {
            if (lds.deviceName != null && lds.deviceName.equals(uri)) {
                return lds;
            }
        }
        return null;
    }

    // IDs are compared on their lower 31 bits only
    public static ConnectionConfig findBySessionTokenB(long id) {
        id = (id & 0x7FFFFFFF);

        ConnectionConfig current = getCurrent();
        // current is checked first, so it wins over a list entry with the same low 31 bits and is
        // found even when it is not in items. For example, id 0x80000005 matches a token of 5.
        if (current != null && (current.searchHandle & 0x7FFFFFFF) == id) return current;

        for (ConnectionConfig config : getInstance().items) {
            if ((config.searchHandle & 0x7FFFFFFF) == id) return config;
        }
        return null;
    }

    public static ConnectionConfig findByValidationTime(long id) {
        id = (id & 0x7FFFFFFF);

        ConnectionConfig current = getCurrent();
        // Same lower-31-bit match as findBySessionTokenB, here on liveHandle, with current
        // checked before items.
        if (current != null && (current.liveHandle & 0x7FFFFFFF) == id) return current;

        for (ConnectionConfig config : getInstance().items) {
            if ((config.liveHandle & 0x7FFFFFFF) == id) return config;
        }
        return null;
    }

    public static ConnectionConfig findBySessionTokenA(long id) {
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
        for (ConnectionConfig lds : getInstance().items) {
            if (lds.deviceUuid != null && lds.deviceUuid.equals(key)) {
                return lds;
            }
        }
        return null;
    }

    public static void setCurrentName(String currentName) {
        // The replaced name becomes the previous one, even when the same name is set again.
        getInstance().previousName = getInstance().currentName;
        getInstance().currentName = currentName;
    }

    public static int getMaxOrder() {
        // Starts at 0, so an empty list or all-negative orders give 0.
        int max = 0;
        for (ConnectionConfig lds : getInstance().items) {
            if (max < lds.connectState) max = lds.connectState;
        }
        return max;
    }

    public static PushMessage getSorter() {
        return getInstance().dragListener;
    }

    public static void setSorter(PushMessage dragListener) {
        getInstance().dragListener = dragListener;
    }

    public static StorageHelper getThumbnailCache(Context context) {
        // Built once with the first context passed in; later contexts are ignored.
        StorageHelper imageStorage = getInstance().imageStorage;
        if (imageStorage == null) {
            imageStorage = new StorageHelper(context);
            getInstance().imageStorage = imageStorage;
        }
        return imageStorage;
    }

    public static String getCurrentName() {
        return getInstance().currentName;
    }

    public static String getPreviousName() {
        return getInstance().previousName;
    }

    public static Bitmap[] getThumbnails() {
        return getInstance().previewImages;
    }
}
