/*
 * Callback for physical PTT press and release, registered through CallApiClient.
 */
package app.ptt.listener;

public interface CallStatusListener {

    void onStatusChanged(boolean pressed);

}
