/*
 * Tests the TETRA SDK managers against the radio object from DspRadio.install, which setUp gives
 * dspType 1, ISSI 4711 and current MCC 901 and MNC 16. Each test fills talk groups, TSIs, licences
 * or modes on the radio, then calls ConfigManager, GroupManager, RegistrationManager or
 * SDSManager. Synchronous returns are asserted directly, and callbacks are collected in seen after
 * the main looper is idled. Messages sent in a test come back as receive events whose calling
 * fields come from the setUp identity, which is why 4711, 901 and 16 recur in the expectations.
 */
package com.evdenor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.dsp.proxy.DspManager;
import android.dsp.tetra.bean.DsDFolderInfo;
import android.dsp.tetra.bean.DsDGroupInfo;
import android.dsp.tetra.bean.DsTFolderInfo;
import android.dsp.tetra.bean.DsTGroupInfo;
import android.dsp.tetra.bean.DsTScanListInfo;
import android.dsp.tetra.bean.DsTetraPTsiType;
import android.os.Bundle;
import android.os.Looper;

import com.evdenor.api.base.bean.DsTetraTReceivedShortData;
import com.evdenor.api.base.bean.DuTetraTReceiveSDS;
import com.evdenor.api.base.bean.TetraDReceiveShortMessage;
import com.evdenor.api.base.bean.TetraTShortData;
import com.evdenor.api.base.tetra.ConfigManager;
import com.evdenor.api.base.tetra.GroupManager;
import com.evdenor.api.base.tetra.RegistrationManager;
import com.evdenor.api.base.tetra.SDSListener;
import com.evdenor.api.base.tetra.SDSManager;
import com.evdenor.api.base.tetra.TetraRegistrationManagerListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TetraSdkTest {
    private Application app;
    private DspManager radio;
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        radio = DspRadio.install();
        // Set before any SDK manager is built; the ISSI and MNI set here are read back later as
        // the caller identity.
        radio.dspType = 1;
        radio.getTetraManager().issi = 4711;
        radio.getTetraManager().getTetraRegistrationManager().currentMni.MCC = 901;
        radio.getTetraManager().getTetraRegistrationManager().currentMni.MNC = 16;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configuration() throws Exception {
        ConfigManager config = SDKManager.getTetraManager(app).getConfigManager();
        assertEquals(4711, config.getTetraISSI());
        config.registerListener((result, mode) -> seen.add("duplex " + result + " " + mode));
        // The duplex listener is registered before setTetraTDuplexMode and the frequency listener
        // before servingCell, so both callbacks reach seen in that order at the one idle. The test
        // expects servingCell(0x2C40) to be reported as the string "100.275".
        config.setTetraTDuplexMode(1);
        config.registerTetraConfigurationListener(frequency -> seen.add(frequency));
        radio.getTetraManager().getTetraRegistrationManager().servingCell(0x2C40);
        idle();
        assertEquals(Arrays.asList("duplex 0 1", "100.275"), seen);
        assertEquals(1, config.getTetraTDuplexMode());
        // netMode is still at its default here, so getTetraDFrequency is expected to throw;
        // talkGroups sets netMode to 1 before calling it.
        assertThrows(SDKException.class, config::getTetraDFrequency);
    }

    @Test
    public void talkGroups() throws Exception {
        DsTGroupInfo first = new DsTGroupInfo();
        DsTGroupInfo second = new DsTGroupInfo();
        DsDGroupInfo direct = new DsDGroupInfo();
        direct.groupId = 7;
        direct.Frequency = 380125;
        // Folder 0 holds first and second, the scan list holds only second, and the direct folder
        // holds group 7 at 380125.
        radio.getTetraManager().getTetraTalkGroupManager().addTFolder(new DsTFolderInfo(), first, second);
        radio.getTetraManager().getTetraTalkGroupManager().addScanList(new DsTScanListInfo(), second);
        radio.getTetraManager().getTetraTalkGroupManager().addDFolder(new DsDFolderInfo(), direct);
        radio.getTetraManager().getTetraTalkGroupManager().defaultGroup.groupId = 7;
        GroupManager groups = SDKManager.getTetraManager(app).getGroupManager();
        // Groups are returned as the same objects, so assertSame holds for (1,0,0); (0,0,2) and a
        // folder request with 2 as its first argument must throw.
        assertEquals(Arrays.asList(first, second), groups.getTetraTReadFolderGroups(0, 0));
        assertSame(second, groups.getTetraTReadFolderGroupInfo(1, 0, 0));
        assertThrows(SDKException.class, () -> groups.getTetraTReadFolderGroupInfo(0, 0, 2));
        assertThrows(SDKException.class, () -> groups.getTetraTReadFolderGroups(2, 0));
        // defaultGroup.groupId 7 matches the direct group set up above, and that group's
        // Frequency, 380125, is the expected answer once netMode is 1.
        radio.getTetraManager().getTetraConfigurationManager().netMode = 1;
        assertEquals(380125, SDKManager.getTetraManager(app).getConfigManager().getTetraDFrequency());
    }

    @Test
    public void registration() throws Exception {
        DsTetraPTsiType tsi = new DsTetraPTsiType();
        tsi.Ssi = 4711;
        radio.getTetraManager().getTetraRegistrationManager().tsis.add(tsi);
        radio.getTetraManager().getTetraRegistrationManager().registrationState = 1;
        RegistrationManager registration = SDKManager.getTetraManager(app).getRegistrationManager();
        registration.registerListener(new TetraRegistrationManagerListener() {
            @Override
            public void getTetraQueryTSIAck(int result, com.evdenor.api.base.bean.DsTetraPTsiType[] table) {
                seen.add("tsi " + table.length + " " + table[0].Ssi);
            }

            @Override
            public void getTetraTQueryTMOModeAck(int result, int mode) {
            }

            @Override
            public void getTetraTRegistrationStateAck(int result, int state) {
                seen.add("state " + result + " " + state);
            }

            @Override
            public void setTetraMNIselectAck(Bundle b, int result) {
                seen.add("mni " + result);
            }

            @Override
            public void unsolTetraTMOMode(int mode) {
                seen.add("tmo " + mode);
            }
        });
        // The synchronous return is 0; the state 1 set on the radio reaches the listener as "state
        // 0 1" after the idle.
        assertEquals(0, registration.getTetraTRegistrationState());
        registration.getTetraQueryTSI();
        registration.setTetraMNIselect(2);
        // tmoModeChanged is the radio-side unsolicited event; it is queued last, so it must be
        // delivered last.
        radio.getTetraManager().getTetraRegistrationManager().tmoModeChanged(1);
        idle();
        assertEquals(Arrays.asList("state 0 1", "tsi 1 4711", "mni 0", "tmo 1"), seen);
    }

    @Test
    public void tmoMessageSentAndReceived() throws Exception {
        SDSManager sds = SDKManager.getTetraManager(app).getSDSManager();
        // Pending-intent registration, then the receiver, then the send, so both broadcasts are
        // caught; the list is local because only this test collects intents.
        sds.registerTetraMessagePendingIntent();
        List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SDSManager.ACTION_TETRA_T_SEND_REPORT);
        filter.addAction(SDSManager.ACTION_TETRA_T_REV_SDS);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        // The received message is expected to carry ssiCalling 4711 and mccCalled 901 from setUp,
        // and ssiCalled 4712 from this send.
        sds.sendTetraTMessage(0, 0, 4, 0, 10, "4712", "hello", result -> seen.add("sent " + result));
        idle();
        assertEquals(Arrays.asList("sent 0"), seen);
        assertEquals(0, sds.getTetraTSendReport(intents.get(0).getParcelableExtra(SDSManager.TETRA_SEND_REPORT)).sdsReport);
        DuTetraTReceiveSDS message = sds.getTetraTReceiveMsg(intents.get(1).getParcelableExtra(SDSManager.TETRA_REV_SDS));
        assertEquals("4711>4712 901 hello", message.ssiCalling + ">" + message.ssiCalled + " " + message.mccCalled + " " + message.data);
    }

    @Test
    public void e2eeRefusedWithoutLicence() throws Exception {
        // E2EE is switched on in the service, the configuration and the SDS application. The
        // listener uses sub id 4, the same as the data. The first send has no licence, so it
        // arrives with E2EEncryption 0. After setLicense(200, true) the same data arrives with 1.
        radio.getTetraManager().e2eeEncryptService = 1;
        radio.getTetraManager().getTetraConfigurationManager().e2eeMode[0] = 1;
        radio.getTetraManager().getTetraSDSManager().tmoApplication.SDSApplicationE2EE = 1;
        SDSManager sds = SDKManager.getTetraManager(app).getSDSManager();
        sds.registerTetraTShortDataListener(new SDSListener.TetraTShortDataListener() {
            @Override
            public void receivedShortData(DsTetraTReceivedShortData data) {
                seen.add("from " + data.CallingSsi + " e2ee " + data.E2EEncryption);
            }

            @Override
            public void sendShortDataReply(int result) {
            }

            @Override
            public void sendShortDataResult(int result) {
            }
        }, 4);
        TetraTShortData data = new TetraTShortData();
        data.setSsi(4712);
        data.setSubId(4);
        data.setData(new byte[] {1, 2, 3});
        sds.sendTetraTShortData(data);
        idle();
        radio.getSecurityManager().setLicense(200, true);
        sds.sendTetraTShortData(data);
        idle();
        assertEquals(Arrays.asList("from 4711 e2ee 0", "from 4711 e2ee 1"), seen);
    }

    @Test
    public void dmoShortDataArrivesWithItsFieldsInPlace() throws Exception {
        radio.getTetraManager().getTetraConfigurationManager().netMode = 1;
        SDSManager sds = SDKManager.getTetraManager(app).getSDSManager();
        List<TetraDReceiveShortMessage> received = new ArrayList<>();
        sds.registerTetraDShortDataListener(new SDSListener.TetraDShortDataListener() {
            @Override
            public void receivedShortData(TetraDReceiveShortMessage message) {
                received.add(message);
            }

            @Override
            public void sendShortDataReply(int result) {
            }

            @Override
            public void sendShortDataResult(int result) {
            }
        });
        // The looped-back message should hold the caller fields 4711, 901 and 16 from setUp and
        // the called SSI 4712 from this call. Reading each field through its own getter shows
        // whether any value landed in the wrong slot.
        sds.sendTetraDShortData(0, 0, 0, 0, 4712, new byte[] {9});
        idle();
        TetraDReceiveShortMessage m = received.get(0);
        assertEquals("4711 901 16 > 4712 901", m.getCallingSsi() + " " + m.getCallingMcc() + " " + m.getCallingMnc()
                + " > " + m.getCalledSsi() + " " + m.getCalledMcc());
    }
}
