/*
 * Drives the SDK's CommonManager against the radio device object that DspRadio.install() puts in
 * place. Each test either sets that object's fields, or fires its device-side events, through the
 * SDK's managers. It then idles the main looper so the callbacks the SDK posted run and append to
 * `seen`, and compares the strings. setUp installs the radio before fetching the manager. JUnit
 * builds a new instance for every test, so each test starts with an empty `seen`.
 */
package com.evdenor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.dsp.proxy.DspManager;
import android.os.Looper;

import com.evdenor.api.base.bean.CInt4PracelBean;
import com.evdenor.api.base.common.AccessoryListener;
import com.evdenor.api.base.common.AccessoryManager;
import com.evdenor.api.base.common.BasicSettingManager;
import com.evdenor.api.base.common.CommonManager;
import com.evdenor.api.base.common.RadioManager;
import com.evdenor.api.base.common.SideKeyListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonSdkTest {
    private Application app;
    private DspManager radio;
    private CommonManager common;
    /**
     * Callbacks append here in the order the looper delivers them, so each expected list also
     * fixes that order.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The radio is installed before the manager is fetched, so the manager is obtained with it
        // already in place.
        radio = DspRadio.install();
        common = SDKManager.getCommonManager(app);
    }

    /**
     * Runs everything queued on the main looper. SDK callbacks posted there reach `seen` only
     * after this, which is why every callback-based assertion follows an idle().
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accessoryTypeAndItsChange() throws Exception {
        AccessoryManager accessory = common.getAccessoryManager();
        accessory.registerListener(new AccessoryListener() {
            @Override
            public void getCurrentAccTypeAck(int result, CInt4PracelBean acc) {
                // The four ints are joined with no separator, so an accessory of 0,0,0,0 with
                // result 0 gives "type 0:0000".
                seen.add("type " + result + ":" + acc.mInt1 + acc.mInt2 + acc.mInt3 + acc.mInt4);
            }

            @Override
            public void unsolAccState(CInt4PracelBean acc) {
                seen.add("state " + acc.mInt1 + acc.mInt2 + acc.mInt3 + acc.mInt4);
            }

            @Override
            public void HRCPP_NB_ACC_TransparentDataWithAP(int type, int length, byte[] data) {
                seen.add("data " + length);
            }
        });
        // The type is queried before anything is plugged in, so the ack reports all zeros and
        // comes first in the expected list.
        accessory.getCurrentAccType();
        // Plugging 0,1,0,2 is reported through unsolAccState as "state 0102".
        radio.getCommonAccManager().plugAccessory(0, 1, 0, 2);
        // Only the length is recorded, so two bytes of type 3 appear as "data 2".
        radio.getCommonAccManager().accessoryData(3, new byte[] {1, 2});
        idle();
        assertEquals(Arrays.asList("type 0:0000", "state 0102", "data 2"), seen);
    }

    @Test
    public void deviceInfo() throws Exception {
        // getDeviceType reads this value back without a callback, so no idle is needed before its
        // assertion.
        radio.dspType = 1;
        radio.getCommonManager().radioAlias = "Unit 7";
        radio.getCommonManager().radioInfo[3] = "V2.1";
        BasicSettingManager basic = common.getBasicSettingManager();
        assertEquals(1, basic.getDeviceType());
        assertEquals("Unit 7", basic.getRadioAlias());
        // Index 3 was filled above, so the answer is result 0 with "V2.1", recorded as "0 3 V2.1".
        basic.getRadioInfomation(3, (result, operate, version) -> seen.add(result + " " + operate + " " + version));
        idle();
        // Index 4 was never set, so the expected answer is result 1 with a null version, recorded
        // as "1 4 null".
        basic.getRadioInfomation(4, (result, operate, version) -> seen.add(result + " " + operate + " " + version));
        idle();
        assertEquals(Arrays.asList("0 3 V2.1", "1 4 null"), seen);
        // An operate value of 13 is rejected by an SDKException thrown from the call itself, not
        // reported through the callback.
        assertThrows(SDKException.class, () -> basic.getRadioInfomation(13, (r, o, v) -> { }));
    }

    @Test
    public void batteryLevel() throws Exception {
        // Robolectric hands an already sticky intent over inside registerReceiver, before the SDK
        // has stored the listener (a device posts it later), so the system's broadcast comes after.
        common.getBatteryManager().getBatteryLife(level -> seen.add("level " + level));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42).putExtra("scale", 100));
        idle();
        // This second reading of 41 must not appear: one getBatteryLife request yields one level
        // only.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 41).putExtra("scale", 100));
        idle();
        assertEquals(Arrays.asList("level 42"), seen);
    }

    @Test
    public void ledAndVibration() throws Exception {
        common.getLedVibrationManager().controlLed(1, 2, 500, 500, 3, 1000, result -> seen.add("led " + result));
        idle();
        // The expected result 1 here, against 0 for the LED call, shows this set of arguments is
        // answered as failed.
        common.getLedVibrationManager().controlVibration(1, -1, 200, 2, 600, result -> seen.add("vibration " + result));
        idle();
        assertEquals(Arrays.asList("led 0", "vibration 1"), seen);
    }

    @Test
    public void sideKeyEvent() throws Exception {
        SideKeyListener keys = (key, status) -> seen.add(key + ":" + status);
        common.getProgramKeyManager().registerKeyListener(keys);
        radio.getCommonManager().keyEvent(1, 1);
        radio.getCommonManager().keyEvent(1, 0);
        // This idle delivers the press and release of key 1 while the listener is still
        // registered.
        idle();
        common.getProgramKeyManager().unregisterKeyListener(keys);
        // Sent after unregistering, so key 2 must not show up in `seen`.
        radio.getCommonManager().keyEvent(2, 1);
        idle();
        assertEquals(Arrays.asList("1:1", "1:0"), seen);
    }

    @Test
    public void radioRssi() throws Exception {
        radio.getCommonManager().rssi[1] = -70;
        RadioManager radioManager = common.getRadioManager();
        // getRssiValue(1) reads the radio's rssi array directly, so no idle is needed.
        assertEquals(-70, radioManager.getRssiValue(1));
        radioManager.registerRadioManagerListener((transmit, receive) -> seen.add(transmit + "/" + receive));
        // Arrives as transmit then receive, giving "-60/-75".
        radio.getCommonManager().reportRssi(-60, -75);
        idle();
        assertEquals(Arrays.asList("-60/-75"), seen);
    }

    @Test
    public void radioFrequencyOnceTheSiteReportsIt() throws Exception {
        RadioManager radioManager = common.getRadioManager();
        radio.dspType = 1; // TETRA, trunked
        assertNull(radioManager.getFrequency()); // listens from now on
        // The serving cell value is turned by the SDK into the string "100.275" under the key
        // "frequency".
        radio.getTetraManager().getTetraRegistrationManager().servingCell(0x2C40);
        idle();
        assertEquals("100.275", radioManager.getFrequency().get("frequency"));

        radio.dspType = 0; // DMR, trunked
        radio.getDmrManager().currentMode = 1;
        // After switching to DMR trunked mode, nothing has been reported for DMR yet, so the call
        // returns null again and listens from now on.
        assertNull(radioManager.getFrequency());
        // The arguments are receive then transmit, so 410125 is expected under "tXFrequency" and
        // 400125 under "rXFrequency". The map holds them as Integers, since they equal the boxed
        // ints.
        radio.getDmrManager().getDmrTRegisterManager().controlChannel(400125, 410125);
        idle();
        assertEquals(410125, radioManager.getFrequency().get("tXFrequency"));
        assertEquals(400125, radioManager.getFrequency().get("rXFrequency"));
    }
}
