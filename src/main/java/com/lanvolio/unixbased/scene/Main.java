/*
 * Hosts the app's screens as a stack of BaseFragment scenes inside one activity. switchScene
 * pushes a scene over the current one, popScene goes back to the one beneath or finishes when none
 * is left, and clearAndShowScene (reached through showMenu) empties the stack and puts a top-level
 * menu scene in place. On first resume the intent's selectedIndex picks that menu scene, and a
 * player scene may be pushed over it for event data in the intent or for the connection
 * PlaylistStore marks active. A push event parked in PlaylistStore is opened as a player scene on
 * resume, onPendingEvent or closeActivity. Handler code 54784 is logged as a network state change:
 * it is shown to the user or the current scene, then passed to DraConnectionManager for every
 * stored connection.
 */
package com.lanvolio.unixbased.scene;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import app.settings.ManualFragment;
import app.settings.SettingFragment;
import app.devicelist.DeviceManagerFragment;
import app.eventlog.EventLogFragment;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.connection.ConnectionConfig;
import app.connection.PushMessage;
import app.network.NetworkStateReceiver;
import app.ui.DisplayGlobals;
import app.ui.LogConfig;
import app.ui.UiCompat;
import activity.BaseActivity;
import activity.BaseFragment;
import activity.CommonUtils;
import gallery.GalleryFragment;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.dra.DraConnectionManager;
import com.lanvolio.unixbased.scene.player.PlayerFragment;

import java.util.ArrayList;
import java.util.List;

public class Main extends BaseActivity {
    /**
     * Registered in onCreate with mainHandler as its handler and unregistered in onDestroy.
     */
    private NetworkStateReceiver connectionWatcher = null;
    /**
     * The visible scene; it is never held in sceneStack, and it is null until the first scene is
     * shown.
     */
    private BaseFragment currentScene = null;
    /**
     * Scenes beneath currentScene, oldest first; the last element is the one popScene returns to
     * and hideTopScene hides.
     */
    private final ArrayList<BaseFragment> sceneStack = new ArrayList<>();
    /**
     * Assigned in onCreate; syncPendingEvents uses it without a null check, so network messages
     * rely on onCreate having run.
     */
    private DraConnectionManager draService = null;

    /**
     * Clearing the store before opening means each parked push is opened once, even though
     * onResume, onPendingEvent and closeActivity all call this.
     */
    private void consumePendingEvent() {
        PushMessage pending = PlaylistStore.getPendingPush();
        if (pending != null) {
            PlaylistStore.setPendingPush(null);
            openEvent(pending);
        }
    }

    private void openFromIntent() {
        Intent intent = getIntent();
        // This is -1 when the extra is absent, which showMenu treats as invalid, so the activity
        // finishes.
        int selectedIndex = intent.getIntExtra("selectedIndex", -1);
        showMenu(selectedIndex);
        // Index 2 (playback) with an eventData bundle pushes a player for that event over the menu
        // scene and skips the active-connection check below; index 2 without the bundle falls
        // through to that check.
        if (selectedIndex == 2) {
            Bundle eventData = intent.getBundleExtra("eventData");
            if (eventData != null) {
                PlayerFragment player = new PlayerFragment();
                player.setArguments(eventData);
                switchScene(player);
                return;
            }
        }
        // The active connection is made current and then cleared from active, so a later call
        // finds nothing; the player is pushed over the menu scene.
        ConnectionConfig connection = PlaylistStore.getActive();
        if (connection != null) {
            PlaylistStore.setCurrent(connection);
            PlaylistStore.setActive(null);
            switchScene(new PlayerFragment());
        }
    }

    private void syncPendingEvents() {
        List<ConnectionConfig> connections = PlaylistStore.getItems();
        if (connections.isEmpty()) {
            return;
        }
        // The value is 2 when a non-cellular network is connected, 1 when only some other
        // connection is online, and 0 when offline.
        int networkType = 0;
        if (NetworkStateReceiver.isNonCellularConnected()) {
            networkType = 2;
        } else if (NetworkStateReceiver.isOnline()) {
            networkType = 1;
        }
        for (ConnectionConfig connection : connections) {
            draService.setNetworkBroken(connection, networkType);
        }
    }

    @Override
    protected void onMainMessage(Message message) {
        switch (message.what) {
            // When offline only a toast is shown; otherwise the current scene receives the network
            // type. In both cases every stored connection is updated afterwards.
            case 54784:
                if (NetworkStateReceiver.isOffline()) {
                    DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_network_disconnect"), Toast.LENGTH_LONG);
                } else if (currentScene != null) {
                    currentScene.onEvent(NetworkStateReceiver.currentNetworkType);
                }
                if (LogConfig.verbose) {
                    Log.v("3R_Main", "Network state changed to " + NetworkStateReceiver.getNetworkTypeName());
                }
                syncPendingEvents();
                return;
            default:
        }
    }

    @Override
    public void onPendingEvent() {
        consumePendingEvent();
    }

    /**
     * NotiStarter parks a tapped push event and closes the running activity; Main opens it instead.
     */
    @Override
    public void closeActivity() {
        onPendingEvent();
    }

    @Override
    protected void onPermissionResult(String permission, boolean granted) {
        // Only the visible scene gets the result; scenes on the stack are not told.
        if (currentScene != null) {
            currentScene.onResult(permission, granted);
        }
    }

    // Keeps the current scene on the stack beneath the new one
    public void switchScene(BaseFragment scene) {
        // A scene with the same getDefaultMode as the current one is dropped, and the stack is
        // left unchanged.
        if (currentScene != null && currentScene.getDefaultMode() == scene.getDefaultMode()) {
            return;
        }
        if (currentScene != null) {
            // The outgoing scene gets onPageShown and deactivate before it is stacked. Its
            // fragment stays attached because only add is used, so hideTopScene can hide it and
            // popScene can show it again.
            currentScene.onPageShown();
            currentScene.deactivate();
            sceneStack.add(currentScene);
        }
        UiCompat.setFullScreen(this, true);
        getSupportFragmentManager().beginTransaction().add(R.id.main_contents_layer, scene).commit();
        currentScene = scene;
        scene.activate();
        // Each scene's getMenuType is used as the requested screen orientation.
        setRequestedOrientation(currentScene.getMenuType());
    }

    /**
     * Hides the scene directly beneath currentScene; popScene makes it visible again when it
     * returns to it.
     */
    public void hideTopScene() {
        if (sceneStack.isEmpty()) {
            return;
        }
        View view = sceneStack.get(sceneStack.size() - 1).getView();
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void openEvent(PushMessage event) {
        PlayerFragment player = new PlayerFragment();
        player.setArguments(event.toBundle());
        switchScene(player);
    }

    public void popScene() {
        // detachChild(null) lets the current scene refuse to close; if it returns false nothing
        // happens. A successful pop with an empty stack finishes the activity.
        if (currentScene != null && currentScene.detachChild(null)) {
            if (sceneStack.isEmpty()) {
                finish();
                return;
            }
            UiCompat.setFullScreen(this, true);
            getSupportFragmentManager().beginTransaction().remove(currentScene).commit();
            currentScene = sceneStack.remove(sceneStack.size() - 1);
            currentScene.activate();
            View view = currentScene.getView();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            setRequestedOrientation(currentScene.getMenuType());
        }
    }

    public void clearAndShowScene(BaseFragment scene) {
        if (currentScene != null && currentScene.getDefaultMode() == scene.getDefaultMode()) {
            return;
        }
        // Stacked scenes are popped one at a time. The loop stops once the stack is empty, so
        // popScene's finish branch is never reached from here.
        while (!sceneStack.isEmpty()) {
            int stackSize = sceneStack.size();
            popScene();
            // An unchanged size means the current scene refused detachChild, and the whole switch
            // is abandoned.
            if (sceneStack.size() == stackSize) {
                return;
            }
        }
        // The last remaining scene is asked with the incoming scene as argument and can veto the
        // switch.
        if (currentScene != null && !currentScene.detachChild(scene)) {
            return;
        }
        UiCompat.setFullScreen(this, true);
        // replace is used instead of add, so the old fragment is removed and nothing stays beneath
        // the new scene.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_contents_layer, scene).commit();
        currentScene = scene;
        scene.activate();
        setRequestedOrientation(currentScene.getMenuType());
    }

    /**
     * Ids 1 and 2 both show the device list; 2 differs only in openFromIntent, which may push a
     * player on top. Any id outside 1 to 6 logs an error and finishes the activity, for example -1
     * when the intent has no selectedIndex.
     */
    public void showMenu(int menuId) {
        Class fragmentClass;
        switch (menuId) {
            case 1:
            case 2:
                fragmentClass = DeviceManagerFragment.class;
                break;
            case 3:
                fragmentClass = EventLogFragment.class;
                break;
            case 4:
                fragmentClass = GalleryFragment.class;
                break;
            case 5:
                fragmentClass = SettingFragment.class;
                break;
            case 6:
                // currentTab is static, so it is reset to 0 before each new manual scene.
                ManualFragment.currentTab = 0;
                fragmentClass = ManualFragment.class;
                break;
            default:
                fragmentClass = null;
                break;
        }
        if (fragmentClass == null) {
            Log.e("3R_Main", "Invalid menu ID: " + menuId);
            finish();
            return;
        }
        Bundle bundle = new Bundle();
        // The menu id is passed on as the scene's selectedIndex argument.
        bundle.putInt("selectedIndex", menuId);
        try {
            // Reflection needs an accessible no-argument constructor; on failure the stack trace
            // is printed and the current scene stays.
            BaseFragment fragment = (BaseFragment) fragmentClass.newInstance();
            fragment.setArguments(bundle);
            clearAndShowScene(fragment);
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void refreshLive() {
        // Does nothing unless the device list is the visible scene.
        if (currentScene instanceof DeviceManagerFragment) {
            ((DeviceManagerFragment) currentScene).refreshList();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning true consumes the event, so no view receives it while touches are blocked or a
        // progress indicator is showing.
        if (touchBlocked) {
            Log.i("3R_Main", "Touch disabled");
            return true;
        } else if (isProgressShowing()) {
            Log.i("3R_Main", "Progressing, touch disabled");
            return true;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        UiCompat.setStatusBarColorRes(this, R.color.indicator_color_light);
        initHandlers(false);
        connectionWatcher = NetworkStateReceiver.register(this);
        connectionWatcher.setHandler(mainHandler);
        draService = DraConnectionManager.getInstance(getBaseContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connectionWatcher != null) {
            connectionWatcher.unregister(this);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A scene that intercepts back gets onRefresh instead of being popped. Either way the key is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentScene != null && currentScene.shouldInterceptBack()) {
                currentScene.onRefresh();
            } else {
                popScene();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Scenes get the result only on API 23 and above; otherwise the result is dropped and
        // logged when verbose.
        if (currentScene != null && Build.VERSION.SDK_INT >= 23) {
            currentScene.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (LogConfig.verbose) {
            Log.w("3R_Main", "Request permission result ignored");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, so the stored flag follows the current system setting.
        PlaylistStore.setNotificationsAllowed(CommonUtils.canShowNotifications(getBaseContext()));
        // A parked push is opened before the intent is read. With no scene yet, switchScene shows
        // the player directly and currentScene becomes non-null, so openFromIntent is skipped. No
        // menu scene lies beneath it, and backing out finishes the activity.
        consumePendingEvent();
        // The intent is applied only while no scene exists.
        if (currentScene == null) {
            openFromIntent();
        }
    }
}
