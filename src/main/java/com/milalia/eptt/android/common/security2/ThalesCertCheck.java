/*
 * Asks a fixed HTTPS endpoint for system information and reports through ResultCallback whether
 * the reply's modelName contains "LINK". A bundled CA certificate from a raw resource is installed
 * through SslCertInstaller before the request. Each outcome (a status callback, a data callback or
 * a failed start) reports a result, frees the socket and restores the default socket factory.
 */
package com.milalia.eptt.android.common.security2;

import android.content.Context;
import android.util.JsonReader;

import com.milalia.eptt.android.common.ResourceIds;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealNetwork;

import app.ptt.network.HttpSocket;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ThalesCertCheck {
    public interface ResultCallback {
        void onResult(boolean result);
    }

    public static void verifyThales(Context ctx, RealNetwork network, final ResultCallback callback) {
        // Set Thales CA cert
        try {
            // A failure loading or installing the certificate is logged, and the request is still
            // sent.
            InputStream is = ctx.getResources().openRawResource(ResourceIds.thales_cert);
            SslCertInstaller.installCaCert(is);
        } catch (Exception e) {
            Debugger.e("MLH", "Exception setting Thales CA cert", e);
        }

        // Talk to Thales service.
        final HttpSocket socket = network.createHttpSocket();
        socket.setRequestMethod(0);
        socket.setUrl("https://portal.thaleslink:9998/api/v2/about/system");
        socket.setProperty("ACCEPT", "application/json");
        socket.registerListener(new HttpSocket.HttpSocketListener() {
            @Override
            public void onStatus(int err, int code, String reason) {
                // Any status callback is treated as failure and reports false, whatever err and
                // code hold.
                Debugger.i("MLH", "Error talking to Thales webervice: error=" + err + ", code=" + code);
                callback.onResult(false);
                network.freeHttpSocket(socket);
                SslCertInstaller.restoreDefaultSocketFactory();
            }

            @Override
            public void onData(byte[] data) {
                // Logs the body decoded with the platform default charset, while the parser below
                // reads it as UTF-8.
                Debugger.i("MLH", "Got answer: " + new String(data));
                // Parser looking for "modelName" field.  If it contains "LINK", then
                // it counts as Thales.
                boolean isThales = false;
                try {
                    JsonReader r = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
                    r.beginObject();
                    // Scans only top-level fields and stops at the first match. For example,
                    // {"modelName":"X LINK 2"} gives true, while a missing field, a model without
                    // "LINK" or unreadable JSON leaves false.
                    while (!isThales && r.hasNext()) {
                        String name = r.nextName();
                        if (name.equals("modelName")) {
                            String model = r.nextString();
                            Debugger.i("MLH", "Got model: " + model);
                            if (model.contains("LINK")) {
                                isThales = true;
                            }
                        } else {
                            r.skipValue();
                        }
                    }
                    r.close();
                } catch (Exception e) {
                    Debugger.e("MLH", "Exception talking to Thales webservice", e);
                }
                callback.onResult(isThales);
                network.freeHttpSocket(socket);
                SslCertInstaller.restoreDefaultSocketFactory();
            }

        });
        // When the transaction cannot start, reporting the result, releasing the socket and
        // restoring the factory all happen here, synchronously in the caller.
        if (!socket.startTransaction()) {
            Debugger.w("MLH", "Error starting transaction");
            callback.onResult(false);
            network.freeHttpSocket(socket);
            SslCertInstaller.restoreDefaultSocketFactory();
        }
    }
}
