/*
 * Checks under Robolectric that the call feature SpccLibrary creates ends a call held by the
 * device service. A SpccSystemService is registered on the application's base context as
 * "spccsystemservice" and a call is started on it. The controller from createFeature(5) must then
 * end that call and leave the service with no call.
 */
package spcc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import spcc.call.SpccCallController;
import spcc.service.SpccSystemService;

@RunWith(RobolectricTestRunner.class)
public class SpccLibraryTest {

    @Test
    public void callControllerEndsTheDeviceCall() {
        Application app = RuntimeEnvironment.getApplication();
        SpccSystemService service = new SpccSystemService();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("spccsystemservice", service);
        service.startCall();

        SpccCallController callfeature = (SpccCallController) SpccLibrary.getInstance(app).createFeature(5);

        assertTrue(callfeature.endCall());
        assertFalse(service.isInCall());
    }
}
