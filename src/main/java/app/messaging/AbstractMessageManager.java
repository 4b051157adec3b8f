/*
 * Holds the state shared by message managers: an event queue, a transaction processor, a listener,
 * a URL, and flags for connection, enablement and auto-flush. The constructor and setListener put
 * a do-nothing listener in place of null, so listener callbacks here need no null checks. The
 * enabled flag gates both progress callbacks and flushing, and flushIfReady calls getStatusList
 * only when auto-flush is on as well. Managers start disconnected, enabled, without auto-flush and
 * with no URL until the setters change them.
 */
package app.messaging;

import app.client.MessageHandler;
import app.eventqueue.EventQueue;
import app.ptt.network.DebugLog;
import app.transaction.TransactionProcessor;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;

public abstract class AbstractMessageManager implements MessageHandler {
  protected EventQueue config;

  protected MessageListener listener;
  private NoOpListener noOpListener = new NoOpListener();

  protected boolean connected;
  protected boolean enabled;
  protected boolean autoFlush;
  protected String url;

  protected TransactionProcessor transport;

  public AbstractMessageManager(EventQueue config, TransactionProcessor transport) {
    this.connected = false;
    this.enabled = true;
    this.autoFlush = false;
    this.url = null;

    this.config = config;
    // Starting with the no-op listener lets notifyProgress run before any listener has been set.
    listener = noOpListener;

    this.transport = transport;
  }

  @Override
  public void setListener(MessageListener listener) {
    // Passing null detaches the current listener by restoring the no-op one.
    if (listener != null) {
      this.listener = listener;
    } else {
      this.listener = noOpListener;
    }
  }

  public void setConnected(boolean connected) {
    this.connected = connected;
  }

  public void setAutoFlush(boolean autoFlush) {
    this.autoFlush = autoFlush;
  }

  public void flushIfReady() {
    // Both flags must hold; connected is not checked before requesting.
    if (enabled & autoFlush) {
      getStatusList();
    }
  }

  public void notifyProgress(int total, int remaining) {
    // While disabled, progress updates are dropped even if a real listener is set.
    if (enabled) {
      listener.onMessageStatus(total, remaining);
    }
  }

  public void setUrl(String url) {
    DebugLog.debug1(32, "MM: setUrl: ", url);
    this.url = url;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  // Listener that ignores every callback; used when no listener is set.
  private final class NoOpListener implements MessageListener {
    @Override
    public void error(int id, String info) { }

    @Override
    public void onResult(int id, int status, int flag) { }

    @Override
    public void onMessagesLoaded(int status, int flag, int size, MessageMetaData[] array) { }

    @Override
    public void onMessagesPage(int status, int flag, boolean fetched, MessageMetaData[] array) { }

    @Override
    public void onMessageReceived(Message msg) { }

    @Override
    public void onMessageStatus(int total, int remaining) { }

    @Override
    public void onDeliveryStatus(MessageDeliveryStatus status) { }

    @Override
    public void onStatusList(MessageStatusMetaData[] statuses) { }
  }
}
