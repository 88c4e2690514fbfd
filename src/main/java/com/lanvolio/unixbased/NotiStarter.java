/*
 * Handles a tap on a push notification. onCreate clears every posted notification and passes the
 * intent to handleIntent unless the intent carries the "notiClose" flag, then finishes.
 * handleIntent asks the application for its tracked activity. With none, it starts Intro and
 * passes along the "pushData" bundle. Otherwise it parses the bundle into a PushMessage, parks it
 * in PlaylistStore as the pending push, and closes the running screen.
 */
package com.lanvolio.unixbased;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanvolio.unixbased.scene.Intro;
import com.lanvolio.unixbased.utils.DSApplication;

import activity.BaseActivity;

import app.connection.PushMessage;
import app.core.PlaylistStore;

import app.ui.LogConfig;

public class NotiStarter extends Activity {

    private void handleIntent(Intent intent) {
        Bundle extras = intent.getBundleExtra("pushData");

        Activity activity = null;
        try {
            // A failed cast or lookup is caught and leaves activity null, which sends control to
            // the Intro launch below.
            DSApplication app = (DSApplication)getApplication();

            activity = app.getActivity();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (activity == null) {
            // no activity is running now, launch the intro activity with the push data
            final Intent startIntent = new Intent(getBaseContext(), Intro.class);
            if (extras != null)
                startIntent.putExtra("pushData", extras);

            startActivity(startIntent);
        }
        else if (extras != null) {
            // an activity is running and push data exists: park the event, then close the running
            // activity, which opens it (Main) or returns to a screen that does
            PushMessage pm = new PushMessage();
            // Only a bundle that parseBundle accepts is parked; the running activity is closed
            // even when parsing fails.
            if (pm.parseBundle(extras)) PlaylistStore.setPendingPush(pm);
            if (activity instanceof BaseActivity)
                ((BaseActivity)activity).closeActivity();
        }
        else if (LogConfig.verbose) {
            Log.w("3R_NotiStarter", "Fuck! I can't handle this! But it has no bundle, ignore.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (LogConfig.verbose)
            Log.i("3R_NotiStarter", "Notification event received!");

        final NotificationManager nm = (android.app.NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancelAll();

        final Intent intent = getIntent();
        // check notification close event
        final boolean closeState = intent.getBooleanExtra("notiClose", false);
        if (!closeState)
            handleIntent(intent);

        // finish runs on every path, including the notiClose case, so this activity does not stay
        // around after one intent.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (LogConfig.verbose)
            Log.w("3R_NotiStarter", "Here comes new notification event!");
    }
}
