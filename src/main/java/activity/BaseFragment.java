/*
 * Provides fragment helpers that forward to the host activity when it is a BaseActivity (progress
 * overlay, alerts, permission flow) or a Main (scene navigation, event opening); with any other
 * host they do nothing. The lifecycle drives setup: onActivityCreated binds the title bar, then
 * calls initViews, then onLayoutReady, and onConfigurationChanged calls onLayoutReady again.
 * destroyed, set by onDestroyView or detachChild, makes both handler callbacks drop messages.
 * launching blocks repeated startActivityForResult calls until the next onResume.
 */
package activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.scene.Main;

import app.connection.PushMessage;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.ui.DisplayGlobals;
import app.ui.InputUtils;
import app.ui.UiCompat;

import java.io.File;

/**
 * Base for scenes: inflates getLayoutId(), binds the shared title bar, and offers a main-thread
 * handler plus an optional worker thread. Both stop passing messages on once onDestroyView runs.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Filled by bindTitleBar. Each of these views is null when the layout lacks the matching id.
     */
    protected ViewGroup titleBar;
    protected Handler mainHandler = null, workerHandler = null;

    protected TextView titleText;
    protected ImageButton leftButton, rightButton;

    protected BaseFragment owner = null;

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    /**
     * Needs titleBar from bindTitleBar, so it works only after onActivityCreated and with
     * R.id.title_bar in the layout.
     */
    protected void setTitleBarVisible(boolean show) {
        titleBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Pops the current scene only when the host is Main; with any other host the left button does
     * nothing.
     */
    protected void goBack() {
        FragmentActivity activity = getActivity();
        if (activity instanceof Main) {
            ((Main)activity).popScene();
        }
    }

    public boolean shouldInterceptBack() {
        return false;
    }

    /**
     * Sets this fragment's own destroyed flag, so its handlers stop passing messages on, and
     * returns true for any child.
     */
    public boolean detachChild(BaseFragment child) {
        destroyed = true;
        return true;
    }

    /**
     * destroyed is never reset once set. launching is set in startActivityForResult and cleared in
     * onResume.
     */
    protected boolean active = false, destroyed = false, launching = false;
    /**
     * Looks file_id up by name in the thumbnail cache directory and has UiCompat scan the match;
     * with no context or no match it does nothing.
     */
    public void openItem(String file_id) {
        Context ctx = getContext();
        if (ctx == null) return;
        DocumentFile f = PlaylistStore.getThumbnailCache(ctx).findFile(file_id);
        if (f != null)
            UiCompat.scanMediaFile(ctx, f);
    }

    /**
     * Packs args as BaseActivity.sendMainMessage does: no args gives a null obj, one arg gives
     * that object, and several give the Object[].
     */
    protected void sendMainMessage(int what, Object... args) {
        if (null == mainHandler) {
            new Exception("No main handler").printStackTrace();
            return;
        }
        Message msg = Message.obtain(mainHandler);

        msg.what = what;
        if (args == null || args.length < 1)
            msg.obj = null;
        else if (args.length == 1)
            msg.obj = args[0];
        else
            msg.obj = args;
        msg.sendToTarget();
    }

    /**
     * Sets arg1, arg2 and obj directly; prints a stack trace and sends nothing before
     * initHandlers.
     */
    protected void sendMainMessageArgs(int what, int arg1, int arg2, Object obj) {
        if (null == mainHandler) {
            new Exception("No main handler").printStackTrace();
            return;
        }
        Message msg = Message.obtain(mainHandler);

        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        msg.sendToTarget();
    }

    /**
     * Needs initHandlers(true) first; otherwise it prints a stack trace and drops the message.
     */
    protected void sendWorkerMessage(int what, Object... args) {
        if (null == workerHandler) {
            new Exception("No worker handler").printStackTrace();
            return;
        }
        Message msg = Message.obtain(workerHandler);

        msg.what = what;
        if (args == null || args.length < 1)
            msg.obj = null;
        else if (args.length == 1)
            msg.obj = args[0];
        else
            msg.obj = args;
        msg.sendToTarget();
    }

    protected void sendWorkerMessageArgs(int what, int arg1, int arg2, Object obj) {
        if (null == workerHandler) {
            new Exception("No worker handler").printStackTrace();
            return;
        }
        Message msg = Message.obtain(workerHandler);

        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        msg.sendToTarget();
    }

    /**
     * Skipped without notice when the fragment has no context, such as after it is detached.
     */
    protected void showToast(String message, int duration) {
        Context ctx = getContext();
        if (ctx != null) DisplayGlobals.showToast(ctx, message, duration);
    }

    /**
     * Shows text in the host's progress overlay, which swallows touches until hideProgress.
     */
    protected void showMessage(String text) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).showProgress(text);
        }
    }

    /**
     * Returns null when the host is not a BaseActivity, so callers must check before using the
     * dialog.
     */
    protected AlertDialog showAlert(String title, String message) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            return ((BaseActivity)activity).showAlert(title, message);
        }
        return null;
    }

    /**
     * Runs the host's permission flow. key names the preference that records whether the
     * permission was asked, and the outcome arrives in the activity's onPermissionResult, not in
     * this fragment.
     */
    protected void showConfirmDialog(String permission, String message, String key) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).requestPermission(permission, message, key);
        }
    }

    protected void hideProgress() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).hideProgress();
        }
    }

    protected void hideKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity != null)
            InputUtils.hideKeyboard(activity);
    }

    protected void onWorkerMessage(Message msg) {
        // Handles messages on the worker thread.
    }

    protected void onMainMessage(Message msg) {
        // Handles messages on the main thread.
    }

    // 3439 stops the handler.
    private boolean handleMainMessage(Message msg) {
        // Returning true also stops the Handler's own handleMessage from running.
        if (destroyed || msg.what == 3439) return true;
        onMainMessage(msg);
        return false;
    }

    private boolean handleWorkerMessage(Message msg) {
        // quit() discards all pending messages, so the worker thread ends right after handling
        // 3439.
        if (msg.what == 3439) Looper.myLooper().quit();
        if (destroyed || msg.what == 3439) return true;
        onWorkerMessage(msg);
        return false;
    }

    protected void initHandlers(boolean useWorker) {
        final BaseFragment self = this;

        // Must be called on a Looper thread, normally the UI thread. Each call with useWorker true
        // starts another HandlerThread.
        mainHandler = new Handler(Looper.myLooper(), msg -> self.handleMainMessage(msg));
        if (!useWorker) return;

        HandlerThread th = new HandlerThread("3R_Fragment");
        th.start();

        // getLooper() blocks until the new thread has its Looper.
        Looper l = th.getLooper();
        workerHandler = new Handler(l, msg -> self.handleWorkerMessage(msg));
    }

    protected abstract int getLayoutId();
    protected abstract void initViews(ViewGroup root);

    public void onEvent(int play_event) {

    }

    public void onRefresh() {

    }

    public void onPageShown() {

    }

    protected void showScene(PushMessage msg) {
        FragmentActivity activity = getActivity();
        if (activity instanceof Main)
            ((Main)activity).openEvent(msg);
    }

    protected BaseFragment pushFragment(Class<? extends BaseFragment> frag) {
        BaseFragment f = null;
        try {
            // Needs a public no-argument constructor; otherwise the exception is printed and null
            // is returned. The new instance is returned even when getActivity() is not a Main and nothing is
            // shown.
            f = frag.newInstance();
            FragmentActivity activity = getActivity();
            if (activity instanceof Main) {
                ((Main)activity).clearAndShowScene(f);
            }
            return f;
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same creation rules as pushFragment, but hands the instance to Main.switchScene instead of
     * clearAndShowScene.
     */
    protected BaseFragment addFragment(Class<? extends BaseFragment> frag) {
        BaseFragment f = null;
        try {
            f = frag.newInstance();
            FragmentActivity activity = getActivity();
            if (activity instanceof Main) {
                ((Main)activity).switchScene(f);
            }
            return f;
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void onLeftClick(View view) {
        goBack();
    }

    /**
     * Needs an existing root view. leftButton, when present, gets goBack as its click action;
     * rightButton gets no listener here.
     */
    protected void bindTitleBar(ViewGroup rootView) {
        titleBar = rootView.findViewById(R.id.title_bar);
        titleText = rootView.findViewById(R.id.title_text);
        leftButton = rootView.findViewById(R.id.title_left_btn);
        if (leftButton != null)
            leftButton.setOnClickListener(v -> onLeftClick(v));
        rightButton = rootView.findViewById(R.id.title_right_btn);
    }

    public int getDefaultMode() {
        return 0;
    }

    public int getMenuType() {
        return 0x7;
    }

    public void onResult(String key, boolean result) {
        // Handle result from custom dialog.
    }

    protected void onLayoutReady() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void launchIntent(Intent intent) {
        startActivityForResult(intent, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(getLayoutId(), container, false);
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewGroup rootView = (ViewGroup) getView();
        // Skipped when getView() yields no view, so onLayoutReady only runs with a layout present.
        if (rootView == null) return;

        onLayoutReady();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewGroup rootView = (ViewGroup) getView();
        // getView() is null when onCreateView produced no view; binding, initViews and
        // onLayoutReady are then all skipped.
        if (rootView == null) return;

        bindTitleBar(rootView);

        // The order matters: the title bar fields are set before initViews, which may use them,
        // and onLayoutReady runs only after the views are built.
        initViews(rootView);
        onLayoutReady();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Set first, so any message handled from here on is dropped.
        destroyed = true;
        FragmentActivity activity = getActivity();
        // Hides the shared overlay so a progress layer shown by this scene does not outlive it.
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).hideProgress();
        }

        ViewGroup rootView = (ViewGroup) getView();
        if (rootView != null)
            rootView.removeAllViews();

        if (workerHandler != null) {
            Message msg = Message.obtain();
            msg.what = 3439;
            // 3439 at the front of the worker queue makes its thread quit before any pending work
            // runs.
            workerHandler.sendMessageAtFrontOfQueue(msg);
        }

        if (mainHandler != null) {
            Message msg = Message.obtain();
            msg.what = 3439;
            // The main handler only gets the marker; the UI looper keeps running, and destroyed
            // drops any later messages.
            mainHandler.sendMessageAtFrontOfQueue(msg);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Only the first launch goes through until onResume clears launching. A second call before then
        // is logged and dropped. launchIntent comes here too, with request code -1.
        if (launching) {
            Log.i("3R_Fragment", "Avoid duplicated execute");
            return;
        }
        launching = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the guard set in startActivityForResult, so launching is allowed again from here.
        launching = false;
        Activity activity = getActivity();
        if (activity instanceof Main) {
            ((Main) activity).hideTopScene();
        }
        // Reloads the strings only if they were emptied and the fragment still has a host
        // activity.
        if (Localizer.isEmpty() && activity != null)
            Localizer.load(activity.getApplication());
    }

    protected File getRecordDirectory() {
        Context ctx = getContext();
        // Null when getContext() yields no context.
        return ctx != null ? ctx.getExternalCacheDir() : null;
    }

    protected String getAppPackage() {
        Context ctx = getContext();
        // Empty string when getContext() yields no context.
        return ctx != null ? ctx.getPackageName() : "";
    }
}
