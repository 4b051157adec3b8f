/*
 * Gives each of six service event callbacks an empty body, so a subclass overrides just the ones
 * it needs and any other event is dropped. Being abstract with no abstract methods, it is used
 * only through a subclass.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;

/** Override only those events you care about. */
public abstract class ServiceEventAdapter {

    public void onStatusChanged(final int type, final int status, final int error) {}

    public void onMessageError(final int localId, final String error) {}

    public void onMessageReceived(final Message msg) {}

    public void onMessageDelivery(final MessageDeliveryStatus msg) {}

    public void onLocationUpdate(final boolean firstSearch, final int netResult, final int gpsResult) {}

    public void onEventStatus(final int type, final int status, final int error) {}
}
