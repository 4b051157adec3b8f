/*
 * Checks that the knob position from the platform channel service reaches a channel-key listener.
 * A CsmSystemService starting at position 3 is installed under the system-service name the
 * selector looks up, and the selector is initialised. The test waits for the first report, then
 * turns the knob to 4 and expects that value too.
 */
package com.milalia.eptt.android.common.sonim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.milalia.eptt.android.common.ChannelKey;

import csm.service.CsmSystemService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SonimChannelSelectorTest {

    @Test
    public void knobTurnReachesChannelKeyListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CsmSystemService knob = new CsmSystemService(app, 3);
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("csmsystemservice", knob);
        // Copy-on-write, because the listener can be called from the library's thread while the
        // test thread reads the list.
        final List<Integer> channels = new CopyOnWriteArrayList<>();
        SonimChannelSelector selector = new SonimChannelSelector();
        selector.registerChannelKeyListener(new ChannelKey.ChannelKeyListener() {
            @Override
            public void onPressed() {
            }

            @Override
            public void onReleased() {
            }

            @Override
            public void onKeyChanged(ChannelKey channelKey, int key) {
                channels.add(key);
            }
        });

        // The connection callback comes on a thread of the library's own and sets the selector up.
        selector.init(app);
        // Waits up to 200 rounds of 10 ms, about 2 seconds, for the initial position, so the turn
        // below comes after the selector is set up.
        for (int i = 0; i < 200 && channels.isEmpty(); i++) {
            Thread.sleep(10);
        }
        knob.turn(4);
        // Drains the main looper so a report posted there has run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // The first value must be the starting position 3 and the last the turned position 4;
        // reports in between are not checked.
        assertEquals(3, (int) channels.get(0));
        assertEquals(4, (int) channels.get(channels.size() - 1));
    }
}
