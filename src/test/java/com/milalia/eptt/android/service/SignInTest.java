/*
 * Robolectric tests for the first start (activation) and for OAuth sign-in, run against a
 * PttServer on the loopback address. setUp starts the server with alice and her contact bob and
 * writes the server's provision URL into the app's manifest metadata. Each test builds CoreService
 * into controller and passes it through bindable, so the activities' bindService calls receive
 * that service's binder; tearDown shuts down the service's client and destroys the service before
 * stopping the server. signIn plays the browser for the OAuth page and is also used by StartApp.
 */
package com.milalia.eptt.android.service;

import static com.milalia.eptt.android.service.MainScreenTest.await;
import static com.milalia.eptt.android.service.MainScreenTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.android.R;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.ProvisionActivity;
import com.milalia.eptt.core.common.SessionState;
import com.solriren.eptt.android.ui.ViewHandlerActivity;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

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

/** First start (activation) and OAuth sign-in, from the launcher on the PTT server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = CoreServiceTest.NotSuspended.class)
public class SignInTest {
    private PttServer server;
    private PttServer.Account alice;
    /**
     * Assigned by every test, through openActivationScreen or directly; tearDown dereferences it
     * without a null check.
     */
    private ServiceController<CoreService> controller;

    @Before
    public void setUp() throws Exception {
        server = new PttServer(InetAddress.getLoopbackAddress().getHostAddress());
        server.start();
        alice = server.addAccount("alice", "secret");
        server.addContact(alice, server.addAccount("bob", "secret2"));
        Application app = RuntimeEnvironment.getApplication();
        // The provision URL goes into the package's ApplicationInfo metadata, so the app reads
        // this server's address where it reads its manifest meta-data.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("provisionUrl", server.getProvisionUrl());
    }

    @After
    public void tearDown() {
        // The client can be null, so it is checked before shutdown; the service is destroyed only
        // after that.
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

    @Test
    public void oauthAccountSignsInThroughThePageAndRegisters() throws Exception {
        alice.oauth = true;
        // alice's stored provision is loaded into the service before any screen exists.
        controller = bindable(CoreServiceTest.startFromStored(server, alice, null));
        // the core asks for sign-in before the screen binds
        assertTrue(await(() -> controller.get().getClient().getStatus() == SessionState.USER_AUTHENTICATION));
        // ViewHandlerActivity is built as the launcher's main screen; it is a MainActivity, so the
        // sign-in helper and list lookups apply.
        MainActivity main = Robolectric.buildActivity(ViewHandlerActivity.class).setup().get();
        signIn(main);
        // A successful ping shows that alice registered after signing in; the contacts tab must
        // then list bob.
        assertTrue(await(() -> server.ping("alice")));
        assertTrue(await(() -> main.findViewById(ViewIds.listView) != null && find(main.getListView(), "bob") >= 0));
    }

    @Test
    public void refusedSignInShowsThePagesError() throws Exception {
        alice.oauth = true;
        // The account refuses the sign-in, and the page's error text must appear in the latest
        // dialog.
        alice.signInRefused = true;
        controller = bindable(CoreServiceTest.startFromStored(server, alice, null));
        MainActivity main = Robolectric.buildActivity(ViewHandlerActivity.class).setup().get();
        signIn(main);
        assertTrue(await(() -> "The sign-in was refused.".equals(text(ShadowDialog.getLatestDialog()))));
    }

    /** First start: nothing stored; the launcher's main screen gives way to the activation screen and its instructions. */
    private ProvisionActivity openActivationScreen() throws Exception {
        // Only created, with nothing stored, so the main screen has no account to show.
        controller = bindable(Robolectric.buildService(CoreService.class).create());
        MainActivity main = Robolectric.buildActivity(ViewHandlerActivity.class).setup().get();
        // The main screen finishes itself and leaves a recorded start of ProvisionActivity, which
        // is built from that intent.
        assertTrue(await(main::isFinishing));
        ProvisionActivity activation = Robolectric.buildActivity(ProvisionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The instructions dialog is checked by its title and dismissed; text() then ignores it
        // because it is no longer showing.
        assertEquals(activation.getString(ResStrings.activate), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        ShadowDialog.getLatestDialog().dismiss();
        return activation;
    }

    /** The system's part: the service answers the screens' binding. */
    private static ServiceController<CoreService> bindable(ServiceController<CoreService> controller) {
        // onBind is called once, and that binder is handed out for every later bind to
        // CoreService.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
                controller.get().onBind(new Intent(app, CoreService.class)));
        return controller;
    }

    /**
     * The browser's part: loads the sign-in page the main screen opened (the WebView loads nothing
     * under Robolectric) and hands the page's redirect to the page's WebViewClient.
     */
    static void signIn(MainActivity main) throws Exception {
        assertTrue(await(() -> main.findViewById(ViewIds.webview) != null));
        WebView page = main.findViewById(ViewIds.webview);
        // Redirects are turned off so the page's 3xx Location header can be read rather than
        // followed; the redirect URL then goes to the page's WebViewClient, as a browser would
        // hand it over.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        String redirect = c.getHeaderField("Location");
        c.disconnect();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
    }

    private static String text(Dialog dialog) {
        // Gives an empty string when there is no dialog, it is no longer showing, or it has no
        // message view, so awaits keep polling instead of failing on null.
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : "";
    }
}
