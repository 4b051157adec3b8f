/*
 * Checks that the device button receivers turn broadcast intents into listener calls. Each test
 * builds one receiver. listen() attaches a listener that appends "press" or "release" to the
 * shared events list, and registers the receiver with the application under the receiver's own
 * intent filter. send() broadcasts a bare action and drains the main looper, so delivery has
 * finished before the assertion reads events. The channel-key test registers its receiver
 * directly, because that receiver reports through a different listener interface and the test
 * records channel numbers instead.
 */
package com.milalia.eptt.android.common.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.milalia.eptt.android.common.BasePttButtonReceiver;
import com.milalia.eptt.android.common.ChannelKey;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.bluebird.BluebirdButtonReceiver;
import com.milalia.eptt.android.common.telo.TeloM5ChannelKeyReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ButtonReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test object for each test method, so this list starts empty in every test
     * and events from one test never reach another.
     */
    private final List<String> events = new ArrayList<>();

    private void listen(BasePttButtonReceiver receiver) {
        receiver.registerPttListener(new GenericPttButton.PttListener() {
            @Override
            public void buttonPress() {
                events.add("press");
            }

            @Override
            public void buttonRelease() {
                events.add("release");
            }
        });
        app.registerReceiver(receiver, receiver.getIntentFilter());
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Robolectric delivers registered broadcasts on the main looper. Without idling it, the
        // listener would not yet have run and events would still be empty at the assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void genericPttIntentsReachPttListener() {
        listen(new GenericPttButtonReceiver());
        // The down and up actions differ in letter case, so the test expects the receiver to
        // accept both spellings.
        send("android.intent.action.PTT.down");
        send("android.intent.action.ptt.up");
        assertEquals(List.of("press", "release"), events);
    }

    @Test
    public void bluebirdPttIntentsReachPttListener() {
        listen(new BluebirdButtonReceiver());
        send("com.bluebird.android.barcodeservice.KEY_PTT_PRESS");
        send("com.bluebird.android.barcodeservice.KEY_PTT_RELEASE");
        assertEquals(List.of("press", "release"), events);
    }

    @Test
    public void channelKeyReceiverReportsTheChannel() {
        TeloM5ChannelKeyReceiver receiver = new TeloM5ChannelKeyReceiver();
        final List<Integer> channels = new ArrayList<>();
        receiver.registerChannelKeyListener(new ChannelKey.ChannelKeyListener() {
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
        app.registerReceiver(receiver, receiver.getIntentFilter());
        // The action names key P3, and the test expects the listener to receive the number 3 from
        // it, exactly once.
        send("android.intent.action.P3.up");
        assertEquals(List.of(3), channels);
    }
}
