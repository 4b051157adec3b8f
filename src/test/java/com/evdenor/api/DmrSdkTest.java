/*
 * Tests the DMR SDK managers against the radio object from DspRadio.install: conventional
 * channels, C and T messages, and T registration. setUp gives the local radio the id 1001.
 * Synchronous getters are asserted directly. Acks and unsolicited reports go into seen as strings
 * once the main looper is idled. Message reports and received messages are caught as broadcast
 * Intents by collect and decoded with the manager's own getters. One successful send produces both
 * a send report and a receive broadcast, and both carry 1001 as the source.
 */
package com.evdenor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.dsp.dmr.bean.DSDmrCChannelInfo;
import android.dsp.proxy.DspManager;
import android.os.Bundle;
import android.os.Looper;

import com.evdenor.api.base.bean.CInt5Pracel;
import com.evdenor.api.base.bean.DSDmrCReceiveMessage;
import com.evdenor.api.base.bean.DSDmrCZoneChannelInfo;
import com.evdenor.api.base.bean.DSDmrTMsgReport;
import com.evdenor.api.base.bean.DSDmrTReceiveMessage;
import com.evdenor.api.base.dmr.ChannelCManager;
import com.evdenor.api.base.dmr.DmrCChannelManagerListener;
import com.evdenor.api.base.dmr.DmrTRegisterManagerListener;
import com.evdenor.api.base.dmr.RegistrationTManager;
import com.evdenor.api.base.dmr.SmsCManager;
import com.evdenor.api.base.dmr.SmsTManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DmrSdkTest {
    private Application app;
    private DspManager radio;
    private final List<String> seen = new ArrayList<>();
    /**
     * Broadcasts from collect in arrival order; tests read index 0 as the send report and index 1
     * as the received message.
     */
    private final List<Intent> intents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        radio = DspRadio.install();
        // The source id that each send report and received message is expected to carry.
        radio.getDmrManager().radioId = 1001;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One receiver handles every given action and stays registered for the rest of the test, so
     * intents holds every matching broadcast in the order it arrived.
     */
    private void collect(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
    }

    @Test
    public void channelAndZone() throws Exception {
        // Zones and channels are counted from 1: zone 1 is North with two channels, so (1,2) is
        // N2, and zone 3 does not exist and throws.
        radio.getDmrManager().getDmrCChannelManager().addZone("North",
                new DSDmrCChannelInfo("N1", 10, 0), new DSDmrCChannelInfo("N2", 11, 1));
        radio.getDmrManager().getDmrCChannelManager().addZone("South", new DSDmrCChannelInfo("S1", 20, 0));
        ChannelCManager channels = SDKManager.getDmrManager(app).getChannelCManager();
        assertEquals(2, channels.getDmrCChannelNumberofZone(1));
        assertEquals("N2", channels.getDmrCZoneChannelInfo(1, 2).channelAlias);
        assertThrows(SDKException.class, () -> channels.getDmrCZoneChannelInfo(3, 1));
        channels.registerListener(new DmrCChannelManagerListener() {
            @Override
            public void onsetZoneChannelAck(int result) {
                seen.add("ack " + result);
            }

            @Override
            public void onUnsolCurrentZoneChannel(DSDmrCZoneChannelInfo info) {
                seen.add(info.zoneNum + "/" + info.channelNum + " " + info.zoneAlias + " " + info.channelAlias);
            }
        });
        // Zone 2 channel 1 acks 0 and also reports the new current channel. South has no second
        // channel, so (2,2) acks 1 with no channel report, and channelIndex 20 shows that S1 is
        // still current.
        channels.setDmrCZoneChannel(2, 1);
        idle();
        channels.setDmrCZoneChannel(2, 2);
        idle();
        assertEquals(Arrays.asList("ack 0", "2/1 South S1", "ack 1"), seen);
        assertEquals(20, channels.getCurrentZoneChannelInfo().channelIndex);
    }

    @Test
    public void dmrCMessageSentAndReceived() throws Exception {
        SmsCManager sms = SDKManager.getDmrManager(app).getSmsCManager();
        sms.registerDmrCMessagePendingIntent();
        collect(SmsCManager.ACTION_DMR_C_SEND_REPORT, SmsCManager.ACTION_DMR_C_REV_MESSAGE);
        // Rounded down to whole seconds because the received stamp has no milliseconds: at
        // 12:00:05.700 this gives 12:00:05.000, so a message stamped 12:00:05 still counts as
        // within range.
        long before = System.currentTimeMillis() / 1000 * 1000;
        sms.sendDmrCMessage(0, 2002, "2002", "hello", result -> seen.add("sent " + result));
        idle();
        // Not rounded, so a stamp in the current second stays inside the range.
        long after = System.currentTimeMillis();
        assertEquals(Arrays.asList("sent 0"), seen);
        assertEquals(2, intents.size());
        CInt5Pracel report = sms.getDmrCSendReport(intents.get(0).getParcelableExtra(SmsCManager.DMR_C_SEND_REPORT));
        assertEquals("0 1001 2002", report.mInt1 + " " + report.mInt3 + " " + report.mInt4);
        DSDmrCReceiveMessage message = sms.getDmrCReceiveMsg(intents.get(1).getParcelableExtra(SmsCManager.DMR_C_REV_MESSAGE));
        assertEquals("1001>2002 hello", message.sourceID + ">" + message.targetID + " " + message.msg);
        Calendar stamp = Calendar.getInstance();
        stamp.clear();
        // Calendar months start at 0, hence month - 1; clear() first sets milliseconds to 0, so
        // the stamp falls on a whole second.
        stamp.set(message.year, message.month - 1, message.day, message.hour, message.minute, message.second);
        assertTrue(stamp.getTimeInMillis() >= before && stamp.getTimeInMillis() <= after);
    }

    @Test
    public void dmrTMessageSentAndReceived() throws Exception {
        SmsTManager sms = SDKManager.getDmrManager(app).getSmsTManager();
        // Reports are published as broadcasts after this call; the receiver is added before any
        // send, so neither broadcast is missed.
        sms.registerDmrTMessagePendingIntent();
        collect(SmsTManager.ACTION_DMR_T_SEND_REPORT, SmsTManager.ACTION_DMR_T_REV_MESSAGE);
        sms.sendDmrTMessage(5, 0, "3003", 1, "hi", result -> seen.add("sent " + result));
        idle();
        // "30a3" contains a non-digit and is expected to fail with result 1 and no broadcasts,
        // which is why only the two intents from the first send are collected.
        sms.sendDmrTMessage(6, 0, "30a3", 1, "bad number", result -> seen.add("sent " + result));
        idle();
        assertEquals(Arrays.asList("sent 0", "sent 1"), seen);
        assertEquals(2, intents.size());
        DSDmrTMsgReport report = sms.getDmrTSendReport(intents.get(0).getParcelableExtra(SmsTManager.DMR_T_SEND_REPORT));
        assertEquals("0 1001>3003", report.Result + " " + report.SourceID + ">" + report.TargetID);
        DSDmrTReceiveMessage message = sms.getDmrTReceiveMsg(intents.get(1).getParcelableExtra(SmsTManager.DMR_T_REV_MESSAGE));
        // serialNum 5 is the first argument of the successful send, carried through to the
        // received message.
        assertEquals("5 1001>3003 hi", message.serialNum + " " + message.sourceID + ">" + message.targetID + " " + message.message);
    }

    @Test
    public void dmrTRegistration() throws Exception {
        RegistrationTManager registration = SDKManager.getDmrManager(app).getRegistrationTManager();
        registration.registerListener(new DmrTRegisterManagerListener() {
            @Override
            public void getRoamStatusAck(int roamState, int result) {
                seen.add("roam " + roamState);
            }

            // Callbacks this test does not check are left empty, so nothing they receive shows up
            // in seen.
            @Override
            public void setSwitchControlChannelInfomationAck(Bundle bundle, int result) {
            }

            @Override
            public void sendDmrTRegisterStatusQueryAck(int result, int registerStatus) {
                seen.add("query " + result + " " + registerStatus);
            }

            @Override
            public void unsolRoamStatus(int roamStatus) {
            }

            @Override
            public void unsolRegisterStatus(int result, int registerStatus) {
                seen.add("registered " + registerStatus);
            }

            @Override
            public void setHandoverSwitchAck(Bundle bundle, int result) {
                seen.add("handover ack " + result);
            }

            @Override
            public void unsolHandoverSwitch(int handoverSwitch) {
                seen.add("handover " + handoverSwitch);
            }

            @Override
            public void unsolSingleStationStatus(int status) {
            }

            @Override
            public void getSingleStationStatusAck(int result, int status) {
            }
        });
        // Everything is queued before one idle, so the list fixes the order: the first query
        // answers 0, registered(2) fires the unsolicited status, the next query sees 2, handover
        // switch 1 acks 0 and is reported as 1, and value 5 acks 1 with no report.
        registration.sendDmrTRegisterStatusQuery(0);
        radio.getDmrManager().getDmrTRegisterManager().registered(2);
        registration.sendDmrTRegisterStatusQuery(0);
        registration.setDmrTHandoverSwitch(1);
        registration.setDmrTHandoverSwitch(5);
        idle();
        assertEquals(Arrays.asList("query 0 0", "registered 2", "query 0 2", "handover ack 0", "handover 1",
                "handover ack 1"), seen);
    }
}
