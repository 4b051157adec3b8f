/*
 * Exposes the external CallApiClient under the SDK's name, passing the Context and a
 * connection-state listener straight to it. The nested interface only re-declares the two
 * connection callbacks.
 */
package com.evdenor.api.base.common;

import android.content.Context;

import app.call.status.CallApiClient;

public class CallManager extends CallApiClient {

  public CallManager(Context context, CallManagerConnectStateListener listener) {
    super(context, listener);
  }

  public interface CallManagerConnectStateListener extends ApiConnectStateListener {

    @Override
    void onApiConnectResult(int state);

    @Override
    void onApiDisconnected(int state);
  }

}
