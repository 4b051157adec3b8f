/*
 * install must run before any SDKManager getter in a test. It builds the DspManager on the
 * Robolectric application and registers it in the base context's shadow. It also sets the three
 * static manager fields to null by reflection, so the next getter builds a manager against this
 * radio.
 */
package com.evdenor.api;

import android.app.Application;
import android.dsp.proxy.DspManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Field;

/**
 * Hands the radio stand-in out as the "dsp_service" system service, as the radio's own system does,
 * and clears SDKManager's process-wide managers so each test starts like a fresh process.
 */
final class DspRadio {

    private DspRadio() { }

    static DspManager install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DspManager radio = new DspManager(app);
        ShadowContextImpl base = Shadow.extract(app.getBaseContext());
        base.setSystemService("dsp_service", radio);
        // The names must match SDKManager's static fields exactly; otherwise getDeclaredField
        // throws NoSuchFieldException and every test fails in setUp.
        for (String name : new String[] {"mCommonManager", "mDmrManager", "mTetraManager"}) {
            Field field = SDKManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        return radio;
    }
}
