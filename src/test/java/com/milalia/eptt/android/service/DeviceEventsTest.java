/*
 * Runs device-level events through the whole app as MainScreenTest starts it. Each test first sets
 * platform conditions, such as the manufacturer or a vendor binder service, then calls base.setUp
 * so the app starts under them. It finally checks the effect on the screen, on the started
 * services or on the external display. tearDown hands all clean-up to the shared MainScreenTest
 * instance.
 */
package com.milalia.eptt.android.service;

import static com.milalia.eptt.android.service.MainScreenTest.await;
import static com.milalia.eptt.android.service.MainScreenTest.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import app.ids.ViewIds;

import com.galmerio.mdm.IMdmPolicyManager;
import com.milalia.eptt.android.R;
import com.milalia.eptt.android.common.ui.StringIds;
import com.milalia.eptt.android.ui.MainActivity;
import com.sonim.pttapi.PTTManager;

import mdm.service.MdmPolicyService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;

/** Vendor keys and displays, boot and alarm restarts, from the app's start on the PTT server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = CoreServiceTest.NotSuspended.class)
public class DeviceEventsTest {
    private final MainScreenTest base = new MainScreenTest();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        base.tearDown();
    }

    @Test
    public void galmerioPttKeyTakesTheFloor() throws Exception {
        // The manufacturer and the policy service are set before base.setUp so they are already in
        // place when the app starts.
        ShadowBuild.setManufacturer("galmerio");
        ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager.class, new MdmPolicyService());
        base.setUp();
        MainActivity main = base.screen.get();
        MainScreenTest.select(main, "team");
        CoreServiceTest.silentMicrophone();
        TextView talker = main.findViewById(ViewIds.talkerView);

        pttKey(KeyEvent.ACTION_DOWN);
        // The talker view showing the floor-granted text proves the key press reached a call and
        // took the floor.
        assertTrue(await(() -> main.getString(R.string.floor_granted).contentEquals(talker.getText())));
        // The release is sent with no check after it.
        pttKey(KeyEvent.ACTION_UP);
    }

    @Test
    public void alarmRestartsTheServiceAfterABootStart() throws Exception {
        base.setUp();
        // Drains every start queued by the app's own launch, so the check below can only see a
        // start caused by the boot broadcast.
        while (shadowOf(app).getNextStartedService() != null) {
            // the app's own start
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(await(this::coreServiceStarted));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Fires the alarm's pending intent directly. The wait below needs a new service start,
        // because the previous one was taken from the queue.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send(); // the core's timer is due
        assertTrue(await(this::coreServiceStarted));
    }

    @Test
    public void newMessageShowsOnTheSonimExternalDisplay() throws Exception {
        ShadowBuild.setManufacturer("sonimtech");
        base.setUp();
        MainActivity main = base.screen.get();
        // Waits until the contact list and the settings are loaded before the message is sent.
        assertTrue(await(() -> find(main.getListView(), "bob") >= 0 && main.getSettings() != null));
        base.server.getWebServices().send(base.bob, base.alice, "hi alice");

        PTTManager display = new PTTManager(app);
        // The expected sender text is "1", two spaces, then the new-message string, read from
        // entry 2 of the external display.
        String shown = "1  " + app.getString(StringIds.new_msg);
        assertTrue(await(() -> display.getExtDispMessage(2) != null && shown.equals(display.getExtDispMessage(2).getString("sender"))));
    }

    /** The Galmerio PTT key, sent as the device sends it: an ordered broadcast with its key event. */
    private void pttKey(int action) {
        Bundle key = new Bundle();
        key.putParcelable(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_UNKNOWN));
        // No receiver permission is required (null), and ordered delivery matches how the key's
        // broadcast is sent.
        app.sendOrderedBroadcast(new Intent("com.galmerio.android.intent.action.PTT_BUTTON").putExtras(key), null);
    }

    private boolean coreServiceStarted() {
        // getNextStartedService removes the start it returns, so each check consumes one start.
        Intent started = shadowOf(app).getNextStartedService();
        return started != null && CoreService.class.getName().equals(started.getComponent().getClassName());
    }
}
