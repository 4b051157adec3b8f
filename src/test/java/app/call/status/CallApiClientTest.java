/*
 * Checks CallApiClient against a CallService object that Robolectric's binding shadow hands out
 * for the client's bind intent. Binding and the service's callbacks reach the client only when the
 * main looper runs, so each step is followed by an idle before its effects are checked. The second
 * test replays a remote restart on the client's own connection and counts deliveries to show that
 * nothing was registered twice.
 */
package app.call.status;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.evdenor.call.CallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallApiClientTest {

    @Test
    public void devicePttStateReachesPhysicalPttListener() {
        Application app = RuntimeEnvironment.getApplication();
        CallService service = new CallService(app);
        Intent bind = new Intent("com.evdenor.service.3RD_PARTY_CALL_MANAGER_SERVICE").setPackage("com.evdenor.call");
        // Resolves this action and package to the given service object, so the client's
        // bindService connects to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.evdenor.call", "CallService"), service);
        final List<Integer> results = new ArrayList<>();
        CallApiClient client = new CallApiClient(app, new CallApiClient.ApiConnectStateListener() {
            @Override
            public void onApiConnectResult(int result) {
                results.add(result);
            }

            @Override
            public void onApiDisconnected(int reason) {
            }
        });
        final List<Boolean> ptt = new ArrayList<>();
        // The PTT listener is added before the connection completes, and still receives the
        // presses made after it.
        client.addPhysicalPttListener(ptt::add);
        // This idle completes the bind and delivers the connect result once.
        shadowOf(Looper.getMainLooper()).idle();

        service.setPtt(true);
        shadowOf(Looper.getMainLooper()).idle();
        service.setPtt(false);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one connect result, SUCCESS, and both PTT changes in the order they were made.
        assertEquals(Arrays.asList(CallApiClient.API_CONNECT_RESULT_SUCCESS), results);
        assertEquals(Arrays.asList(true, false), ptt);
    }

    @Test
    public void remoteServiceRestartKeepsOnePttAndPingReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.evdenor.call", "CallService");
        Intent bind = new Intent("com.evdenor.service.3RD_PARTY_CALL_MANAGER_SERVICE").setPackage("com.evdenor.call");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, new CallService(app));
        // The client accepts a null connect listener.
        CallApiClient client = new CallApiClient(app, null);
        final List<Boolean> ptt = new ArrayList<>();
        client.addPhysicalPttListener(ptt::add);
        shadowOf(Looper.getMainLooper()).idle();

        CallService restarted = new CallService(app);
        // The client's own connection, taken from the shadow, sees a disconnect followed by a
        // connect to a new service object, as after a remote restart.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(name);
        connection.onServiceConnected(name, restarted);
        restarted.setPtt(true);
        shadowOf(Looper.getMainLooper()).idle();
        restarted.setPtt(false);
        // The ping goes out before the last idle, so the false PTT change and the ping are handled
        // in that same idle.
        app.sendBroadcast(new Intent(CallApiClient.ACTION_THIRD_PARTY_PING));
        shadowOf(Looper.getMainLooper()).idle();

        // Each change arriving once shows a single PTT registration after reconnecting, and a
        // single broadcast with PONG_ID shows a single ping receiver answered.
        assertEquals(Arrays.asList(true, false), ptt);
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> i.hasExtra("PONG_ID")).count());
    }
}
