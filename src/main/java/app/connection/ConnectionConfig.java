/*
 * Holds one device's connection settings and live connection state: addresses, credentials,
 * per-channel grid masks, native session handles and flags. setConnectOrder builds a queue of
 * connect types from whichever addresses and server features are present, and advanceConnectType
 * pops that queue into currentType. getHost, getPort, getP2PMasterHost and the other type switches
 * then read currentType to pick the endpoint for the attempt. Session flags are paired with native
 * handles, which the is...Connected methods validate and clear. setChannelCount and
 * resetChannelMasks keep channelSort and the five grid masks consistent with the channel count.
 */
package app.connection;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanvolio.unixbased.dra.Dra2JniLib;

import app.network.NetworkStateReceiver;
import app.ui.DsConverter;
import app.ui.LogConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class ConnectionConfig {

    // Connect types
    private static final int NONE = 0;
    /**
     * Values of currentType, where NONE (0) means no type is left; setConnectOrder queues them in
     * its own fixed sequence, not in numeric order.
     */
    private static final int MAGIC_IP = 1;
    private static final int PUBLIC_IP = 2;
    private static final int LOCAL_IP = 3;
    private static final int RELAY = 4;
    private static final int P2P_SWITCH = 5;
    private static final int RELAY_SWITCH = 6;
    private static final int NEW_P2P = 7;
    private static final int NEW_RELAY = 8;
    private static final int NEW_P2P_SWITCH = 9;
    private static final int NEW_RELAY_SWITCH = 10;
    private static final int DATA_SWITCH = 11;

    private static final String DEFAULT_USERNAME = "admin";
    private static final int DEFAULT_PORT = 8000;
    private static final int SERVER_PORT = 9100;
    private static final String SERVER_ADDRESS = "server.example";
    private static final String SWITCH_ADDRESS = "203.0.113.10";

    public String name = null;
    public String username = DEFAULT_USERNAME;
    public String password = null;
    public String loginUser = null;
    public String loginPassword = null;
    public boolean eventRecordsOnly = false;
    public boolean enableRelay = true;
    public boolean highRes1Div = true;
    public boolean autoLogin = true;
    public boolean encryptedCredentials = false;
    public boolean pushSupported = false;

    public boolean useMagicIp = false;
    public String userDataAddr = null;
    public String magicId = null;
    public String publicIp = null;
    public String localIp = null;
    public int publicPort = DEFAULT_PORT;
    public int localPort = DEFAULT_PORT;
    /**
     * A value of 0 makes setConnectOrder copy userDataAddr into magicId and leave DATA_SWITCH out
     * of the queue.
     */
    public int userDataPort = DEFAULT_PORT;
    public boolean relayEnabled = false;
    public boolean p2pEnabled = false;

    public String deviceUuid = null;
    public String pushDeviceId = null;
    public String sessionTimestamp = null;
    public boolean showRelayWarning = false;
    public long tokenRegisterTime = 0;
    public long fwCheckTime = 0;

    public int lastDivideMode = 0;
    public int sortOrder = -1;

    /**
     * channelSort maps slot i to a channel and starts as the identity permutation. Each mask entry
     * is 1 for allowed and 0 for blocked. Mask lengths are 32, 36, 32, 50 and 36.
     */
    public byte[] channelSort = new byte[32];
    public byte[] gridMask2x2 = new byte[0x20];
    public byte[] gridMask3x3 = new byte[0x24];
    public byte[] gridMask4x4 = new byte[0x20];
    public byte[] gridMask5x5 = new byte[0x32];
    public byte[] gridMask6x6 = new byte[0x24];
    /**
     * The constructor fills every entry with 1.
     */
    public byte[] ptzSpeeds = new byte[0x20];
    public ConnectionInfo pushSetting = null;
    /**
     * Read here only by getConnectMethodName, which appends it in parentheses.
     */
    public int connectRound = 0;

    public boolean detailsLoaded = false;
    public boolean p2pReady = false;
    public boolean iframeOnly = false;
    public boolean panicRecording = false;
    public boolean showPos = true;
    public int connectAttempt = -1;
    public int alarmOutputCount = 0;
    public int alarmOutputMask = 0;

    /**
     * Changed only through setChannelCount; resetChannelMasks and limitChannelBits size the
     * allowed mask entries from it.
     */
    private int channelCount = 0;
    public int maxChannels = 100;

    public int audioChannel = -1;
    public int sessionCounter = 0;

    /**
     * Native session handles paired with liveConnected, playConnected and searchConnected; the
     * is...Connected checks zero a handle when the library rejects it, and copyConnectState copies
     * all three.
     */
    public long liveHandle = 0;
    public long playHandle = 0;
    public long searchHandle = 0;
    public boolean localOnly = false;
    public boolean hasFallback = false;
    public boolean liveConnected = false;
    public boolean searchConnected = false;
    public boolean playConnected = false;
    public boolean hasLocalSession = false;
    public boolean hasRelaySession = false;
    public boolean hasP2pSession = false;

    public boolean liveRequested = false;
    public boolean playbackRequested = false;
    public boolean liveDisconnectRequested = false;
    public boolean playbackDisconnectRequested = false;
    public boolean liveResetPending = false;
    public boolean playbackResetPending = false;
    /**
     * Mirrors the last result of advanceConnectType.
     */
    public boolean hasNextType = true;

    /**
     * Connect types still to try, in order; advanceConnectType removes the head into currentType,
     * so the type being tried is no longer in this list.
     */
    private final ArrayList<Integer> connectOrder = new ArrayList<>();
    /**
     * The connect type being tried, or NONE; it selects the branch in getHost, getPort, usesP2P
     * and the other type switches.
     */
    public int currentType = 0;
    public int connectFailures = 0;

    public String reasonText = null;
    public boolean selected = false;
    public boolean usingProxy = false;
    public Bitmap dvrImage = null;
    public boolean pushModeFetchPending = true;
    public boolean pushSettingApplyPending = false;
    public boolean hasAuth = false;
    public boolean isAuthed = false;
    public boolean relayAuthed = false;
    public boolean p2pAuthed = false;
    public boolean hasReleaseNote = false;
    public String fwReleaseNote = null;
    public int abcSupport = -1;
    /**
     * Bit position in abcChannelMask read by isChannelBitSet; a negative value makes that test
     * false.
     */
    public int abcChannel = -1;
    public int abcChannelMask = 0;
    public int camInfoCountdown = 0;
    public boolean tokenRegisterFailed = false;
    public  boolean inUse = false;

    // Runtime state of DraConnectionManager's connect, show and background steps.
    public boolean connecting = false;
    public boolean disconnecting = false;
    public boolean firstAttempt = false;
    public boolean backgroundTask = false;
    public boolean backgroundFailed = false;
    public boolean tokenRegisterPending = false;
    public boolean tokenRemovePending = false;
    public boolean fwCheckPending = false;
    public boolean fwVersionCheckSupported = false;
    public boolean fwUpdateAvailable = false;
    public boolean liveShowing = false;
    public boolean playShowing = false;
    public boolean searchDataReady = false;
    public int connectType = 0;
    public int ptzTilt = 0;
    public int ptzPan = 0;
    public int ptzZoom = 0;
    /** The first live frame has been captured into dvrImage. */
    public boolean videoShown = false;
    /** Left out when the device list is written. */
    public boolean skipSave = false;

    /**
     * Starts with all PTZ speeds at 1, empty address strings with relay, P2P and push enabled,
     * channelSort as 0..31, and every grid mask entry allowed because channelCount is still 0.
     */
    public ConnectionConfig()
    {
        Arrays.fill(ptzSpeeds, (byte) 1);
        resetAddresses();
        resetChannelMasks();
    }

    /**
     * Makes a mask hold exactly channelCount nonzero entries, or all entries when the mask is
     * shorter. The first pass keeps the earliest channelCount nonzero entries and clears later
     * ones; if fewer were set, the second pass turns on the earliest zero entries until the count
     * is met. Example: with count 4 and entries 0 to 5 set, entries 4 and 5 are cleared; with
     * count 4 and only entries 0 and 1 set, entries 2 and 3 become 1.
     */
    private void limitChannelBits (byte[] mask){
        int limit = channelCount;
        for (int i = 0; i < mask.length; i++) {
            if (mask[i] == 0) {
                continue;
            }
            limit--;
            if (limit < 0) {
                mask[i] = 0x00;
            }
        }
        // A limit of 0 or below means enough entries were already set, so no zero entry needs
        // turning on.
        if (limit < 0x01) {
            return;
        }
        for (int i = 0; i < mask.length; i++) {
            if (mask[i] != 0x00) {
                continue;
            }
            limit--;
            if (limit < 0) {
                return;
            }
            mask[i] = 0x01;
        }
    }

    /**
     * True for every server-routed type, relay ones included, and for DATA_SWITCH only when
     * userDataPort is 0; NONE, PUBLIC_IP and LOCAL_IP give false.
     */
    public boolean usesP2P()
    {
        switch (currentType)
        {
            default:
                return false;
            case P2P_SWITCH:
            case RELAY_SWITCH:
            case NEW_P2P_SWITCH:
            case NEW_RELAY_SWITCH:
            case RELAY:
            case MAGIC_IP:
            case NEW_RELAY:
            case NEW_P2P:
                return true;
            case DATA_SWITCH:
                return userDataPort == 0;
        }
    }

    /**
     * Validates playHandle through the native library only while playConnected is set. On
     * failure both are cleared, so later calls skip the native check.
     */
    public boolean isPlayConnected() {
        if (!playConnected) {
            return false;
        }
        boolean valid = Dra2JniLib.sessionValidation(playHandle);
        if (!valid) {
            playConnected = false;
            playHandle = 0;
        }
        return valid;
    }

    /**
     * True only while a live or playback flag is set and currentType is one of the four relay
     * types; the flags are read directly, without native validation.
     */
    public boolean isRelayType() {
        if (liveConnected || playConnected) {
            switch (currentType) {
                case RELAY_SWITCH:
                case RELAY:
                case NEW_RELAY_SWITCH:
                case NEW_RELAY:
                    return true;
            }
        }
        return false;
    }

    /**
     * Same pattern as isPlayConnected, using searchConnected and searchHandle.
     */
    public boolean isSearchConnected() {
        if (searchConnected) {
            boolean valid = Dra2JniLib.sessionValidation(searchHandle);
            if (!valid) {
                searchConnected = false;
                searchHandle = 0;
            }
            return valid;
        }
        return false;
    }

    /**
     * Replaces only null fields: deviceUuid gets a fresh random UUID, sessionTimestamp gets the
     * current time in the yyyyMMddhhmmss pattern, and the rest get empty strings. Existing values,
     * including empty ones, are kept.
     */
    public void fillDefaults() {
        if (deviceUuid == null) {
            deviceUuid = UUID.randomUUID().toString();
        }
        if (sessionTimestamp == null) {
            sessionTimestamp = DsConverter.formatWithPattern(
                    true, System.currentTimeMillis(), "yyyyMMddhhmmss");
        }
        if (pushDeviceId == null) {
            pushDeviceId = "";
        }
        if (name == null) {
            name = "";
        }
        if (username == null) {
            username = "";
        }
        if (password == null) {
            password = "";
        }
    }

    /**
     * Returns 2 for the four relay types and 1 for every other value, NONE included.
     */
    public int getP2PConnectType()
    {
        switch (currentType) {
            default:
                return 1;
            case RELAY_SWITCH:
            case RELAY:
            case NEW_RELAY_SWITCH:
            case NEW_RELAY:
                return 2;
        }
    }

    /**
     * Rebuilds connectOrder and moves its head into currentType. Candidates are added in a fixed
     * sequence, each only when its address or feature is present, and prioritizedType, if found
     * among them, is moved to the front. Example: magicId set, p2pEnabled and relayEnabled true, a
     * local address and nothing else, prioritizedType LOCAL_IP. The order is LOCAL_IP, NEW_P2P,
     * MAGIC_IP, NEW_P2P_SWITCH, P2P_SWITCH, NEW_RELAY, RELAY, NEW_RELAY_SWITCH, RELAY_SWITCH, and
     * currentType becomes LOCAL_IP unless advanceConnectType skips it.
     */
    public void setConnectOrder(int prioritizedType) {
        if (LogConfig.verbose) {
            Log.i("App_DeviceInfo", "Reset connect order(" + prioritizedType + ")");
        }
        switch (prioritizedType) {
            case RELAY_SWITCH:
            case NEW_RELAY_SWITCH:
            case RELAY:
            case NEW_RELAY:
                // Relay types are not kept as a reserved first choice
                prioritizedType = 0;
        }
        // This must come before the candidate checks, because hasServerHost reads magicId.
        if (userDataPort == 0) {
            // Without a user data port, the user data address serves as relay host
            magicId = userDataAddr;
        }
        ArrayList<Integer> candidateList = new ArrayList<>();
        // A port of 0 was handled above by reusing the address as magicId, so DATA_SWITCH is
        // queued only with a positive port.
        if (hasUserDataAddress() && userDataPort > 0) {
            candidateList.add(DATA_SWITCH);
        }
        // P2P-enabled and relay-enabled types alternate in each group: direct server types first,
        // then the public and local addresses, then the relay variants last.
        if (hasServerHost() && p2pEnabled) {
            candidateList.add(NEW_P2P);
        }
        if (hasServerHost() && relayEnabled) {
            candidateList.add(MAGIC_IP);
        }
        if (hasServerHost() && p2pEnabled) {
            candidateList.add(NEW_P2P_SWITCH);
        }
        if (hasServerHost() && relayEnabled) {
            candidateList.add(P2P_SWITCH);
        }
        if (hasPublicAddress()) {
            candidateList.add(PUBLIC_IP);
        }
        if (hasLocalAddress()) {
            candidateList.add(LOCAL_IP);
        }
        if (hasServerHost() && p2pEnabled) {
            candidateList.add(NEW_RELAY);
        }
        if (hasServerHost() && relayEnabled) {
            candidateList.add(RELAY);
        }
        if (hasServerHost() && p2pEnabled) {
            candidateList.add(NEW_RELAY_SWITCH);
        }
        if (hasServerHost() && relayEnabled) {
            candidateList.add(RELAY_SWITCH);
        }
        // Cleared only after all candidates are known, so the reserved type can be placed first.
        connectOrder.clear();
        if (prioritizedType != 0) {
            // Search candidate list for prioritized type
            for (int i = 0; i < candidateList.size(); i++) {
                int candidate = candidateList.get(i);
                // If found
                if (prioritizedType == candidate) {
                    // Add to ordered list
                    connectOrder.add(candidate);
                    // Remove from candidate list
                    candidateList.remove(i);
                    // Disable reservation mode
                    prioritizedType = 0;
                    // Break search loop
                    break;
                }
            }
        }
        // A reserved type that is not among the candidates is dropped: the method calls itself
        // with 0, which cannot recurse again, and returns.
        if (prioritizedType != 0) {
            // If still reservation mode, report invalid type
            Log.w("App_DeviceInfo", "Invalid reserved connect order: " +prioritizedType);
            setConnectOrder(0);
            // Rebuild without reservation
            return;
        }
        // Store the rest of the connection types
        connectOrder.addAll(candidateList);
        // Pops the first queued type into currentType; with no candidates currentType becomes
        // NONE.
        advanceConnectType();
    }

    /**
     * Copies settings; the connect state stays this config's own. pushSetting is cloned, not
     * shared. Masks, channelCount and the alive and ready flags other than detailsLoaded and
     * p2pReady are not copied.
     */
    public void copyFrom(ConnectionConfig config)
    {
        deviceUuid = config.deviceUuid;
        pushDeviceId = config.pushDeviceId;
        sortOrder = config.sortOrder;
        lastDivideMode = config.lastDivideMode;
        name = config.name;
        username = config.username;
        password = config.password;
        eventRecordsOnly = config.eventRecordsOnly;
        enableRelay = config.enableRelay;
        highRes1Div = config.highRes1Div;
        autoLogin = config.autoLogin;
        encryptedCredentials = config.encryptedCredentials;
        pushSupported = config.pushSupported;
        useMagicIp = config.useMagicIp;
        magicId = config.magicId;
        userDataPort = config.userDataPort;
        userDataAddr = config.userDataAddr;
        publicIp = config.publicIp;
        publicPort = config.publicPort;
        localIp = config.localIp;
        localPort = config.localPort;
        relayEnabled = config.relayEnabled;
        p2pEnabled = config.p2pEnabled;
        // The bitmap is assigned by reference, so both configs hold the same image object.
        dvrImage = config.dvrImage;
        pushSetting = config.pushSetting != null ?
            config.pushSetting.clone() : null;
        showRelayWarning = config.showRelayWarning;
        tokenRegisterTime = config.tokenRegisterTime;
        fwCheckTime = config.fwCheckTime;
        pushModeFetchPending = config.pushModeFetchPending;
        pushSettingApplyPending = config.pushSettingApplyPending;
        hasReleaseNote = config.hasReleaseNote;
        fwReleaseNote = config.fwReleaseNote;
        abcSupport = config.abcSupport;
        abcChannel = config.abcChannel;
        abcChannelMask = config.abcChannelMask;
        camInfoCountdown = config.camInfoCountdown;
        detailsLoaded = config.detailsLoaded;
        p2pReady = config.p2pReady;
    }

    /**
     * Copies the remaining queue by content into this config's own list, along with the current
     * type, the connection flags, the native handles and the auth flags; hasNextType,
     * connectFailures and the request flags are not copied.
     */
    public void copyConnectState(ConnectionConfig config) {
        connectOrder.clear();
        connectOrder.addAll(config.connectOrder);
        currentType = config.currentType;
        liveConnected = config.liveConnected;
        playConnected = config.playConnected;
        searchConnected = config.searchConnected;
        playHandle = config.playHandle;
        searchHandle = config.searchHandle;
        liveHandle = config.liveHandle;
        hasAuth = config.hasAuth;
        isAuthed = config.isAuthed;
        relayAuthed = config.relayAuthed;
        p2pAuthed = config.p2pAuthed;
        tokenRegisterFailed = config.tokenRegisterFailed;
        inUse = config.inUse;
    }

    /**
     * Removes the head of connectOrder into currentType, or sets NONE when the queue is empty,
     * then sets hasNextType and returns whether a type remains. LOCAL_IP is skipped by a recursive
     * call when NetworkStateReceiver reports no non-cellular network, so a queue of LOCAL_IP,
     * RELAY ends on RELAY in that case.
     */
    public boolean advanceConnectType()
    {
        if (connectOrder.isEmpty()) {
            currentType = NONE;
        } else {
            try {
                currentType = connectOrder.remove(0);
            } catch (Exception e) {
                e.printStackTrace();
                currentType = NONE;
            }
        }
        // The recursive call has already set hasNextType; the lines below recompute it from the
        // new currentType and reach the same value.
        if (currentType == LOCAL_IP && !NetworkStateReceiver.isNonCellularConnected()) {
            // Automatically advance if local connection is unavailable
            advanceConnectType();
        }
        if (LogConfig.verbose) {
            Log.i("App_DeviceInfo", "Set next connect type: " + getConnectMethodName());
        }
        boolean hasNext = currentType != 0;
        hasNextType = hasNext;
        return hasNext;
    }

    /**
     * Unlike fillDefaults, overwrites sessionTimestamp even when it is already set.
     */
    public void refreshTimestamp()
    {
        sessionTimestamp = DsConverter.formatWithPattern(true,
                System.currentTimeMillis(), "yyyyMMddhhmmss");
    }

    /**
     * Resets channelSort to 0..31. The first channelCount mask entries become 1 and the rest 0; a
     * count of 0 allows all. Example: count 4 gives 1,1,1,1,0,... channelCount must not exceed 32,
     * the shortest mask, or Arrays.fill throws.
     */
    public void resetChannelMasks() {
        for (int i = 0; i < channelSort.length; i++) {
            channelSort[i] = (byte) i;
        }
        if (channelCount > 0) {
            // Write allowed mask values
            Arrays.fill(gridMask2x2, 0, channelCount, (byte) 1);
            Arrays.fill(gridMask3x3, 0, channelCount, (byte) 1);
            Arrays.fill(gridMask4x4, 0, channelCount, (byte) 1);
            Arrays.fill(gridMask5x5, 0, channelCount, (byte) 1);
            Arrays.fill(gridMask6x6, 0, channelCount, (byte) 1);
            // Block all remaining values up to buffer size
            Arrays.fill(gridMask2x2, channelCount, gridMask2x2.length, (byte) 0);
            Arrays.fill(gridMask3x3, channelCount, gridMask3x3.length, (byte) 0);
            Arrays.fill(gridMask4x4, channelCount, gridMask4x4.length, (byte) 0);
            Arrays.fill(gridMask5x5, channelCount, gridMask5x5.length, (byte) 0);
            Arrays.fill(gridMask6x6, channelCount, gridMask6x6.length, (byte) 0);
        } else {
            // Allow all if no count set
            Arrays.fill(gridMask2x2, (byte) 1);
            Arrays.fill(gridMask3x3, (byte) 1);
            Arrays.fill(gridMask4x4, (byte) 1);
            Arrays.fill(gridMask5x5, (byte) 1);
            Arrays.fill(gridMask6x6, (byte) 1);
        }
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Stores the count, then requires channelSort to be a permutation of 0..31. The first count
     * slots must hold channels below count, and the remaining slots channels at or above it. Any
     * violation resets the masks. A count below 1 returns with the masks untouched.
     */
    public void setChannelCount(int count) {
        // camInfoCountdown is reset to the new count on every call, including counts below 1.
        channelCount = count;
        camInfoCountdown = count;
        if (count < 1) {
            return;
        }
        int length = channelSort.length;
        // After the range check every slot holds a value in 0..31, so with 32 slots a repeated
        // channel always leaves some value unmarked; the blank check below therefore also rejects
        // duplicates.
        boolean[] checks = new boolean[length];
        Arrays.fill(checks, false);
        for (int i = 0; i < channelSort.length; i++) {
            byte chan = channelSort[i];
            if (chan < 0 || chan >= channelSort.length) {
                Log.w("App_DeviceInfo", "Channel sort out of bound");
                resetChannelMasks();
                return;
            }
            if (i < channelCount) {
                if (chan >= channelCount) {
                    Log.w("App_DeviceInfo", "Channel sort invalid index (inbound)");
                    resetChannelMasks();
                    return;
                }
            } else if (chan < channelCount) {
                Log.w("App_DeviceInfo", "Channel sort invalid index (outbound)");
                resetChannelMasks();
                return;
            }
            checks[chan] = true;
        }
        // Check all entries have been defined
        for (int i = 0; i < length; i++) {
            if (!checks[i]) {
                Log.w("App_DeviceInfo", "Channel sort has blank");
                resetChannelMasks();
                return;
            }
        }
        // Each grid mask is trimmed or extended to exactly count allowed entries, or all entries
        // when the mask is shorter. Example: count 4 on an all-ones mask leaves only entries 0 to
        // 3 at 1.
        limitChannelBits(gridMask2x2);
        limitChannelBits(gridMask3x3);
        limitChannelBits(gridMask4x4);
        limitChannelBits(gridMask5x5);
        limitChannelBits(gridMask6x6);
    }

    /**
     * Clears magicId, localIp, publicIp and pushDeviceId to empty strings, zeroes both times and
     * re-enables push support, relay and P2P; userDataAddr, ports and credentials are left as they
     * are.
     */
    public void resetAddresses()
    {
        magicId = "";
        localIp = "";
        publicIp = "";
        pushDeviceId = "";
        pushSupported = true;
        tokenRegisterTime = 0;
        fwCheckTime = 0;
        relayEnabled = true;
        p2pEnabled = true;
    }

    /**
     * A null field for the current type is set to "" in place. All server-routed types use
     * magicId.
     */
    public String getHost()
    {
        switch (currentType) {
            case NONE:
                return "";
            case DATA_SWITCH:
                if (userDataAddr == null) {
                    userDataAddr = "";
                }
                return userDataAddr;
            case LOCAL_IP:
                if (localIp == null) {
                    localIp = "";
                }
                return localIp;
            case PUBLIC_IP:
                if (publicIp == null) {
                    publicIp = "";
                }
                return publicIp;
            case NEW_RELAY:
            case RELAY:
            case NEW_RELAY_SWITCH:
            case NEW_P2P:
            case NEW_P2P_SWITCH:
            case MAGIC_IP:
            case RELAY_SWITCH:
            case P2P_SWITCH:
            default:
                if (magicId == null) {
                    magicId = "";
                }
                return magicId;
        }
    }

    /**
     * Only the three address-based types have a stored port; server-routed types and NONE give 0.
     */
    public int getPort()
    {
        switch (currentType) {
            default:
                return 0;
            case DATA_SWITCH:
                return userDataPort;
            case LOCAL_IP:
                return localPort;
            case PUBLIC_IP:
                return publicPort;
        }
    }

    /**
     * Example: currentType LOCAL_IP and connectRound 2 give "Local IP (2)", while NONE or an
     * unlisted value gives "Unknown (2)".
     */
    public String getConnectMethodName() {
        String typeName = "Unknown";
        switch (currentType) {
            case DATA_SWITCH:   typeName = "User Data";         break;
            case NEW_P2P:       typeName = "New P2P";           break;
            case NEW_RELAY:     typeName = "New Relay";         break;
            case NEW_P2P_SWITCH:    typeName = "New P2P Switched";  break;
            case NEW_RELAY_SWITCH:  typeName = "New Relay Switched";break;
            case RELAY:             typeName = "Relay";         break;
            case P2P_SWITCH:        typeName = "P2P Switched";  break;
            case RELAY_SWITCH:      typeName = "Relay Switched";break;
            case PUBLIC_IP:         typeName = "Public IP";     break;
            case LOCAL_IP:          typeName = "Local IP";      break;
            case MAGIC_IP:          typeName = "Magic IP";      break;
        }
        return typeName + " (" + connectRound + ")";
    }

    /**
     * Decrypts through the native library only when encryptedCredentials is set and username is
     * non-empty; otherwise the stored value is returned as is, possibly null.
     */
    public String getDecryptedUsername() {
        if (encryptedCredentials && username != null && !username.isEmpty()) {
            return Dra2JniLib.decryptString(username);
        }
        return username;
    }

    /**
     * Sets encryptedCredentials even when username is null or empty; the native call gets 0 as its
     * first argument for user names, as in encryptKeys.
     */
    public void encryptUsername() {
        encryptedCredentials = true;
        if (username != null && !username.isEmpty()) {
            username = Dra2JniLib.encryptString(0, username);
        }
    }

    /**
     * Works like encryptUsername for the password, passing 1 as the first argument; both methods
     * set the same encryptedCredentials flag.
     */
    public void encryptPassword() {
        encryptedCredentials = true;
        if (password != null && !password.isEmpty()) {
            password = Dra2JniLib.encryptString(1, password);
        }
    }

    /**
     * Encrypts loginUser and loginPassword in place with the same first arguments as the two
     * methods above, but leaves encryptedCredentials unchanged.
     */
    public void encryptKeys() {
        if (loginUser != null && !loginUser.isEmpty()) {
            loginUser = Dra2JniLib.encryptString(0, loginUser);
        }
        if (loginPassword != null && !loginPassword.isEmpty()) {
            loginPassword = Dra2JniLib.encryptString(1, loginPassword);
        }
    }

    /**
     * Returns SERVER_PORT for every connect type.
     */
    public int getP2PMasterPort() {
        switch (currentType) {
            default:
                return SERVER_PORT;
            case NEW_P2P:
            case NEW_P2P_SWITCH:
                return SERVER_PORT;
        }
    }

    /**
     * The four switch types use SWITCH_ADDRESS; all other values, NONE and DATA_SWITCH included,
     * use SERVER_ADDRESS.
     */
    public String getP2PMasterHost() {
        switch (currentType) {
            default:
                return SERVER_ADDRESS;
            case P2P_SWITCH:
            case RELAY_SWITCH:
            case NEW_P2P_SWITCH:
            case NEW_RELAY_SWITCH:
                return SWITCH_ADDRESS;
        }
    }

    /**
     * This check and those below decide which candidates setConnectOrder queues; hasServerHost,
     * together with p2pEnabled or relayEnabled, gates all eight server-routed types.
     */
    public boolean hasLocalAddress() {
        return localIp != null && !localIp.isEmpty() && localPort > 0;
    }

    public boolean hasServerHost() {
        return magicId != null && !magicId.isEmpty();
    }

    /**
     * True while untried types remain; the type in currentType has already been removed from the
     * queue.
     */
    public boolean isTryingMethods() {
        return !connectOrder.isEmpty();
    }

    /**
     * Reads the three flags directly, without the native validation done by isLiveConnected and
     * the others.
     */
    public boolean isIdle()
    {
        return !liveConnected && !playConnected && !searchConnected;
    }

    public boolean hasPublicAddress() {
        return publicIp != null && !publicIp.isEmpty() && publicPort > 0;
    }

    /**
     * Unlike the public and local checks, this one ignores the port; setConnectOrder tests
     * userDataPort separately.
     */
    public boolean hasUserDataAddress() {
        return userDataAddr != null && !userDataAddr.isEmpty();
    }

    /**
     * Java masks an int shift count to 5 bits, so abcChannel 32 tests bit 0.
     */
    public boolean isChannelBitSet() {
        if (abcChannel < 0) {
            return false;
        }
        return (abcChannelMask & (1 << abcChannel)) != 0;
    }

    /**
     * True when setConnectOrder could queue at least one type based on addresses alone, before
     * p2pEnabled, relayEnabled and userDataPort are considered.
     */
    public boolean hasAlternativeMethods()
    {
        return hasUserDataAddress() || hasServerHost() || hasPublicAddress() || hasLocalAddress();
    }

    public boolean hasConnectFlag() {
        return liveRequested || playbackRequested;
    }

    public boolean isLiveDisconnecting() {
        return liveDisconnectRequested || liveResetPending;
    }

    public boolean isPlaybackDisconnecting() {
        return playbackDisconnectRequested || playbackResetPending;
    }

    /**
     * Equals isLiveDisconnecting() or isPlaybackDisconnecting().
     */
    public boolean isAnyActive() {
        return liveDisconnectRequested || liveResetPending || playbackDisconnectRequested || playbackResetPending;
    }

    /**
     * True when the field that getHost would return for currentType is empty. For
     * LOCAL_IP and PUBLIC_IP, a port below 1 also counts.
     */
    public boolean needsAddressConfig() {
        switch(currentType) {
            default: {
                return magicId == null || magicId.isEmpty();
            }
            case DATA_SWITCH: {
                return userDataAddr == null || userDataAddr.isEmpty();
            }
            case LOCAL_IP: {
                return localIp == null || localIp.isEmpty() || localPort < 1;
            }
            case PUBLIC_IP: {
                return publicIp == null || publicIp.isEmpty() || publicPort < 1;
            }
        }
    }

    /**
     * Validates liveHandle the same way isPlayConnected validates playHandle, and clears both
     * liveConnected and the handle on failure.
     */
    public boolean isLiveConnected() {
        if (!liveConnected) {
            return false;
        }
        boolean valid = Dra2JniLib.sessionValidation(liveHandle);
        if (!valid) {
            liveConnected = false;
            liveHandle = 0;
        }
        return valid;
    }

}
