package com.milalia.eptt.android.service;

import static com.milalia.eptt.android.service.MainScreenTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.R;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.ProvisionActivity;
import com.solriren.eptt.android.ui.ViewHandlerActivity;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pttserver.PttServer;

/** First start (activation), from the launcher on the PTT server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = CoreServiceTest.NotSuspended.class)
public class SignInTest {
    private PttServer server;
    private PttServer.Account alice;
    private ServiceController<CoreService> controller;

    @Before
    public void setUp() throws Exception {
        server = new PttServer(InetAddress.getLoopbackAddress().getHostAddress());
        server.start();
        alice = server.addAccount("alice", "secret");
        server.addContact(alice, server.addAccount("bob", "secret2"));
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("provisionUrl", server.getProvisionUrl());
    }

    @After
    public void tearDown() {
        if (controller.get().getClient() != null) {
            controller.get().getClient().shutdown();
        }
        controller.destroy();
        server.stop();
    }

    @Test
    public void firstStartOpensTheActivationScreenWhereTheServersRefusalShows() throws Exception {
        ProvisionActivity activation = openActivationScreen();
        ((EditText) activation.findViewById(ViewIds.activationCodeEditText)).setText("ABC123");
        activation.findViewById(ViewIds.provisionButton).performClick();
        // activation is a licence check: the stand-in refuses every code (57, code expired)
        assertTrue(await(() -> text(ShadowDialog.getLatestDialog()).contains("(Code 57)")));
        assertTrue(text(ShadowDialog.getLatestDialog()).contains(activation.getString(R.string.errorActivationCodeExpired)));
    }

    @Test
    public void malformedActivationCodeShowsTheBadCodeDialogAndSendsNothing() throws Exception {
        ProvisionActivity activation = openActivationScreen();
        ((EditText) activation.findViewById(ViewIds.activationCodeEditText)).setText("ABC-123");
        activation.findViewById(ViewIds.provisionButton).performClick();
        assertTrue(await(() -> activation.getString(ResStrings.bad_activation_code).equals(text(ShadowDialog.getLatestDialog()))));
        assertFalse(controller.get().getClient().isRunning());
    }

    /** First start: nothing stored; the launcher's main screen gives way to the activation screen and its instructions. */
    private ProvisionActivity openActivationScreen() throws Exception {
        controller = bindable(Robolectric.buildService(CoreService.class).create());
        MainActivity main = Robolectric.buildActivity(ViewHandlerActivity.class).setup().get();
        assertTrue(await(main::isFinishing));
        ProvisionActivity activation = Robolectric.buildActivity(ProvisionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(activation.getString(ResStrings.activate), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        ShadowDialog.getLatestDialog().dismiss();
        return activation;
    }

    /** The system's part: the service answers the screens' binding. */
    private static ServiceController<CoreService> bindable(ServiceController<CoreService> controller) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
                controller.get().onBind(new Intent(app, CoreService.class)));
        return controller;
    }

    private static String text(Dialog dialog) {
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : "";
    }
}
