/*
 * Stores three push events through DeviceDatabase2, one of them for a device ID that matches no
 * registered device, then opens Main at index 3. It checks that the event list shows the events
 * newest first, that tapping the unmatched event shows a toast, and that tapping a matched event
 * opens PlayerFragment with that event's title in its arguments.
 */
package app.eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.dra.DraConnectionManager;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.player.PlayerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.connection.PushMessage;
import app.core.DeviceDatabase2;
import testutil.Screens;

@RunWith(RobolectricTestRunner.class)
public class EventLogFragmentTest {
    @After
    public void tearDown() {
        // Released because the connection manager instance outlives each test.
        DraConnectionManager.getInstance(RuntimeEnvironment.getApplication()).release();
    }

    private static void save(String title, String time, String deviceId) {
        PushMessage event = new PushMessage();
        event.title = title;
        // Every event has the body "CH1", so a row's text is the title followed by a space and the
        // body.
        event.body = "CH1";
        event.eventTime = time;
        event.deviceId = deviceId;
        DeviceDatabase2.getInstance(RuntimeEnvironment.getApplication()).saveEvent(event);
    }

    @Test
    public void listsSavedEventsNewestFirstAndTapOpensTheEventInThePlayer() throws Exception {
        Screens.fresh();
        Screens.device("Shop", "dvr-7");
        save("Motion", "2024-01-01 10:00:00", "dvr-7");
        save("Sensor", "2024-01-02 09:00:00", "dvr-7");
        save("Unknown", "2024-01-01 11:00:00", "dvr-9");

        Main main = Screens.main(3);
        ListView list = main.findViewById(R.id.listview);
        // Sorted by eventTime, Sensor is newest, then Unknown, then Motion, so position 1 is the
        // event of the unregistered dvr-9.
        assertEquals(3, list.getAdapter().getCount());
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.log_message_text);
        assertEquals("Sensor CH1", first.getText().toString());

        // An event of a device that is no longer registered opens nothing.
        list.performItemClick(null, 1, 1);
        assertEquals("The device of this event is not registered.", ShadowToast.getTextOfLatestToast());

        list.performItemClick(null, 0, 0);
        Screens.runUntil(() -> Screens.scene(main) instanceof PlayerFragment);
        // The player receives the tapped event's title as the "title" argument.
        assertEquals("Sensor", Screens.scene(main).getArguments().getString("title"));
    }
}
