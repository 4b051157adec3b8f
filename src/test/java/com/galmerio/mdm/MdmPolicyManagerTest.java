/*
 * Registers an MdmPolicyService as the "mdm_policy" binder service in Robolectric's
 * ServiceManager. It then checks that MdmPolicyManager.installPackage returns true and reports the
 * package and return code to the observer.
 */
package com.galmerio.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import mdm.service.MdmPolicyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MdmPolicyManagerTest {

    private final List<String> results = new ArrayList<>();
    private final MdmPolicyManager mpm = new MdmPolicyManager();

    @Before
    public void setUp() {
        ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager.class, new MdmPolicyService());
    }

    @Test
    public void installPackageCallsObserverBack() {
        assertTrue(mpm.installPackage(null, Uri.parse("file:///sdcard/app.apk"), new PackageInstallObserver() {
            @Override
            public void packageInstalled(String packageName, int returnCode) {
                results.add(packageName + " " + returnCode);
            }
        }, 0, "com.example.app"));
        // Checked with no looper idle, so the observer must have been called before installPackage
        // returned; 1 is the expected return code.
        assertEquals(Arrays.asList("com.example.app 1"), results);
    }
}
