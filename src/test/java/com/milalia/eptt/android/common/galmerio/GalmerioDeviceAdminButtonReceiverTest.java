/*
 * Checks that registering a PTT listener on the vendor device-admin receiver assigns this app as
 * the device's PTT handler. The manufacturer and the policy binder service are installed first. A
 * fresh policy manager then reads back the package name and the intent name derived from it.
 */
package com.milalia.eptt.android.common.galmerio;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.galmerio.mdm.IMdmPolicyManager;
import com.galmerio.mdm.MdmPolicyManager;

import mdm.service.MdmPolicyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class GalmerioDeviceAdminButtonReceiverTest {

    @Test
    public void registeringPttListenerAssignsThisAppAsMdmPttApp() {
        ShadowBuild.setManufacturer("galmerio");
        ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager.class, new MdmPolicyService());
        Application app = RuntimeEnvironment.getApplication();
        GalmerioDeviceAdminButtonReceiver receiver = new GalmerioDeviceAdminButtonReceiver();
        receiver.setContext(app);

        // The listener is null here; the test checks only the effect on the policy manager.
        receiver.registerPttListener(null);

        MdmPolicyManager mpm = new MdmPolicyManager();
        assertEquals(app.getPackageName(), mpm.getAssignedPttPackageName(null));
        assertEquals(app.getPackageName() + ".intent.action.PTT_BUTTON", mpm.getAssignedPttIntentName(null));
    }
}
