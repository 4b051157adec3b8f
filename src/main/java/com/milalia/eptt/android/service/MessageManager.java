/*
 * Receives message events from the messaging client, keeps the local MessageDatabase in step and
 * passes each event on to the registered ServiceEventAdapter listeners. Metadata pages and status
 * lists are stored on the main looper through posted tasks. Those tasks keep requesting further
 * pages, or a list since the newest mid, until no more are reported, and then purge old messages
 * once. A rising new-message count drives the system notification, an audio alert and a dialog
 * shown through onLocationUpdate, which the alertTimeout timer later clears. Every fan-out first
 * copies the listener list under its lock, so a listener that adds or removes itself during a
 * callback cannot disturb the loop.
 */
package com.milalia.eptt.android.service;

import android.os.Handler;
import android.os.Looper;

import app.client.MessageHandler;
import app.ptt.network.TimerService;
import com.milalia.eptt.android.common.messagecache.MessageDatabase;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.List;

/**
 * Coordinates message activity: received messages, message metadata pages, delivery status and
 * new message notifications, forwarded to the registered listeners.
 */
class MessageManager implements MessageHandler.MessageListener {
  private CoreService service;
  /**
   * Besides the store, this object receives every status list applied in MessageStatusTask.
   */
  private MessageManager2 settings;
  private MessageDatabase messageStore;
  /**
   * Looked up from service.getClient() the first time a list must be requested, then reused.
   */
  private MessageHandler messageHandler = null;
  /**
   * Guarded by its own monitor; callbacks iterate over a copied array, never the live list.
   */
  private final ArrayList<ServiceEventAdapter> listeners = new ArrayList<ServiceEventAdapter>(2);
  /**
   * New-message count last seen by updateNewMessageCount. A notification fires only when a count
   * exceeds it, and both the alert timeout and an alert time of 0 or less reset it to 0, so the
   * next arrival notifies again.
   */
  private int lastNotifyCount = 0;
  /**
   * Messages from this address are left out of the notification list; while it is null that list
   * stays empty.
   */
  private String sender;

  MessageManager(
      CoreService service, MessageManager2 settings, MessageDatabase messageStore) {
    Debugger.i(LOGTAG, "new MMO");
    this.service = service;
    this.settings = settings;
    this.messageStore = messageStore;

    // Publishes the counts already held in the store at once, with true as the last messageNotify
    // argument, before any server event arrives.
    notifyInitial();
  }

  // ========== Message Listener ==========

  @Override
  public void error(int err, String msg) {
    Debugger.e(LOGTAG, "error=" + err + ", extra=" + msg);
    synchronized (listeners) {
      for (ServiceEventAdapter l : listeners.toArray(new ServiceEventAdapter[listeners.size()])) {
        l.onMessageError(err, msg);
      }
    }
  }

  public boolean hasListener(ServiceEventAdapter l) {
    return listeners.contains(l);
  }

  /**
   * Throws IllegalArgumentException for a listener that is not registered. Returns true when no
   * listeners remain afterwards, so the caller can tell the last one is gone.
   */
  public boolean removeListener(ServiceEventAdapter l) {
    Debugger.i(LOGTAG, "removeListener: " + l);
    synchronized (listeners) {
      if (listeners.contains(l)) {
        try {
          listeners.remove(l);
        } catch (Exception e) {
          Debugger.e(LOGTAG, "removeListener: exception", e);
        }
      } else {
        throw new IllegalArgumentException("no such listener: " + l);
      }
    }

    return listeners.isEmpty();
  }

  /**
   * Notification state is updated before listeners hear the counts; result and rid also reach
   * messageNotify as its new and unopened counts.
   */
  public void deliverResult(int result, int rid, int result1) {
    updateNewMessageCount(result, rid);
    synchronized (listeners) {
      ServiceEventAdapter[] ll = listeners.toArray(new ServiceEventAdapter[listeners.size()]);
      Debugger.i(LOGTAG, "deliver to " + ll.length + " listeners");
      for (ServiceEventAdapter l : ll) {
        l.onStatusChanged(result, rid, result1);
      }
    }
  }

  /**
   * Throws IllegalArgumentException on a duplicate, so each listener is registered at most once.
   */
  public boolean addListener(ServiceEventAdapter l) {
    Debugger.i(LOGTAG, "addListener: " + l);
    synchronized (listeners) {
      if (listeners.contains(l)) {
        throw new IllegalArgumentException("duplicate listener");
      }
      try {
        listeners.add(l);
      } catch (Exception e) {
        Debugger.e(LOGTAG, "addListener: exception", e);
      }
    }

    return listeners.size() >= 1;
  }

  /**
   * The alert and dialog happen only when an alert index above 0 is configured and notifyForAll is
   * set, or the service is not running, or it is not connected. Without a configuration,
   * notifyForAll defaults to true but the alert index to 0, so nothing happens and the later read
   * of newMessageAlertTime never meets a null config.
   */
  public void messageNotify(int newMessages, int unopenedMessages) {
    Configuration config = service.getConfiguration();
    boolean notifyForAll =
        config != null ? config.notifyForAllNewMessages.use : true;
    boolean bgMessageNotify = service.isConnected();
    boolean isInBackground = service.isRunning();
    int nma =
        config != null ? config.newMessageAlert.use : 0;
    Debugger.i(LOGTAG, "messageNotify: " + newMessages + ", " + unopenedMessages +
        ", nfanm=" + notifyForAll + ", inBg=" + isInBackground + ", bgMesgNot=" + bgMessageNotify +
        ", nmaIdx=" + nma);
    if ((notifyForAll || !isInBackground || !bgMessageNotify) && nma > 0) {
      service.getAudioRouter().setRxNewMessageAlert(true, nma);
      // A time index of 1 skips the dialog but still arms a 1000 ms timeout. An index of 0 or less
      // shows the dialog with no timeout and resets lastNotifyCount at once.
      int nmatIdx =
          config.newMessageAlertTime.use;
      if (nmatIdx != 1) {
        Debugger.i(LOGTAG, "show new message dialog: " + listeners.size());
        synchronized (listeners) {
          ServiceEventAdapter[] ll = listeners.toArray(new ServiceEventAdapter[listeners.size()]);
          for (int idx = 0; idx < ll.length; idx++) {
            Debugger.i(LOGTAG, "show new message dialog: l[" + idx + "]=" + ll[idx]);
            ll[idx].onLocationUpdate(true, newMessages, unopenedMessages);
          }
        }
      }
      if (nmatIdx > 0) {
        // The index is taken as seconds: an index of 5 schedules alertTimeout 5000 ms later.
        int nmat = nmatIdx * 1000;
        Debugger.i(LOGTAG, "Schedule newMessageAlertTimeout for " + nmat);
        service.getTimerScheduler().schedule(alertTimeout, nmat);
      } else {
        Debugger.i(LOGTAG, "messageNotify lastNotifyNewMessageCount");
        lastNotifyCount = 0;
      }
      service.setAudioRouted(isInBackground && !notifyForAll);
    }
  }

  /**
   * Stores result as the new baseline even when it falls. With baseline 2, a result of 3 notifies
   * and a repeated 3 does not; a drop to 1 followed by 2 notifies again.
   */
  private void updateNewMessageCount(int result, int rid) {
    int previousCount = lastNotifyCount;
    lastNotifyCount = result;
    if (result > 0 && result > previousCount) {
      ServiceNotification serviceNotification = service.getServiceNotification();
      if (serviceNotification != null) {
        // The notification shows the store's own counts rather than result, with false as the last
        // argument, unlike the initial call.
        serviceNotification.messageNotify(
            messageStore.getNewMessageCount(),
            messageStore.getUnopenedMessageCount(),
            buildNotificationList(messageStore.getNewMessageCount()), false);
        service.updateNotification();
      }
      messageNotify(result, rid);
    }
  }

  public void setSender(String sender) {
    this.sender = sender;
  }

  @Override
  public void onMessageReceived(Message message) {
    Debugger.i(LOGTAG, "message, got message " + message.mid);
    // Stored before listeners are told, so a listener that reads the database already finds the
    // message.
    messageStore.insertMessage(message);
    synchronized (listeners) {
      ServiceEventAdapter[] ll = listeners.toArray(new ServiceEventAdapter[listeners.size()]);
      Debugger.i(LOGTAG, "deliver to " + ll.length + " listeners");
      for (ServiceEventAdapter l : ll) {
        l.onMessageReceived(message);
      }
    }
  }

  @Override
  public void onMessagesLoaded(
      int totalMessages, int unopenedMessages, int currentPageNumber,
      MessageMetaData[] metaData) {
    Debugger.i(LOGTAG, "messageList: " + totalMessages + "; page: " + currentPageNumber);
    // An empty first page with no metadata means no messages are held. The store is wiped and
    // bluetoothFlag is set, so no purge follows.
    if (totalMessages <= 0 && unopenedMessages <= 0 && currentPageNumber <= 1 && metaData == null) {
      service.bluetoothFlag = true;
      messageStore.reset(true);
    } else {
      boolean hasMore = false;
      if (metaData != null) {
        int count = 0;
        // Only non-null entries count. A page of 20 or more sets hasMore, so 20 entries give true
        // and 19 give false.
        for (MessageMetaData md : metaData) {
          if (md != null) {
            count++;
          }
        }
        // TODO hard-coded max count
        hasMore = count >= 20;
      } else {
        Debugger.w(LOGTAG, "messageList: " + totalMessages + "; page: " + currentPageNumber + ": metadata null");
      }
      // Store writes and follow-up requests run on the main looper, in posting order.
      handler.post(new MessageListTask(hasMore, currentPageNumber, metaData));
    }
  }

  @Override
  public void onMessagesPage(
      int totalMessages, int unopenedMessages, boolean hasMore,
      MessageMetaData[] data) {
    Debugger.i(LOGTAG, "messageList: " + totalMessages + "; hasMore: " + hasMore);
    if (totalMessages <= 0 && unopenedMessages <= 0 && data == null) {
      service.bluetoothFlag = true;
      messageStore.reset(true);
    } else {
      // Uses the page-less task, so its page stays -1.
      handler.post(new MessageListTask(hasMore, data));
    }
  }

  /**
   * Applies one page of metadata to the store, refreshes the counts of every listener, then
   * chooses the next request or the final purge.
   */
  final class MessageListTask implements Runnable {
    private boolean hasMore;
    private int page;
    private MessageMetaData[] metaData;

    MessageListTask(boolean more, int page, MessageMetaData[] data) {
      this.hasMore = more;
      this.page = page;
      this.metaData = data;
    }

    MessageListTask(boolean more, MessageMetaData[] data) {
      this.hasMore = more;
      // A page-less task has page -1, so a follow-up page request made from it asks for page 0.
      this.page = -1;
      this.metaData = data;
    }

    @Override
    public void run() {
      // True when the page changed the store; page-by-page fetching continues only then, so paging
      // ends once a page brings nothing new.
      boolean hasUpdateData = messageStore.addMetaData(metaData);
      // inform listeners of update
      synchronized (listeners) {
        ServiceEventAdapter[] ll = listeners.toArray(new ServiceEventAdapter[listeners.size()]);
        for (ServiceEventAdapter l : ll) {
          l.onStatusChanged(messageStore.getNewMessageCount(),
              messageStore.getUnopenedMessageCount(),
              messageStore.getTotalMessageCount());
        }
      }
      if (hasMore) {
        if (messageHandler == null) {
          messageHandler = service.getClient().getMessageHandler();
        }
        int unreadTime = messageHandler.getUnreadCount();
        // With an unread count above 1, the rest is requested as a list since the most recent
        // stored mid instead of by page number.
        if (unreadTime > 1) {
          Debugger.i(LOGTAG, "fetching more message meta data since mid " + (page + 1));
          messageHandler.getMessageListSince(messageStore.getMostRecentMid(), null);
        } else if (hasUpdateData) {
          Debugger.i(LOGTAG, "fetching page " + (page + 1));
          messageHandler.getMessageList(page + 1);
        }
      } else {
        // Purges old messages once after the final page. Setting the flag here keeps later final
        // pages from purging again.
        if (!service.bluetoothFlag) {
          service.bluetoothFlag = true;
          service.purgeOldMessages();
        }
      }
    }
  }

  /**
   * Every status update triggers a fresh list request. With an unread count above 1 it asks since
   * the most recent mid, raised to 0 when negative; otherwise it asks for page 1.
   */
  @Override
  public void onMessageStatus(
      int totalMessages, int unopenedMessages) {
    Debugger.i(LOGTAG, "messageNotify total: " + totalMessages +
        ", unopened: " + unopenedMessages);
    if (messageHandler == null) {
      messageHandler = service.getClient().getMessageHandler();
    }
    int unreadTime = messageHandler.getUnreadCount();
    if (unreadTime > 1) {
      int mRMi = messageStore.getMostRecentMid();
      if (mRMi < 0) {
        mRMi = 0;
      }
      messageHandler.getMessageListSince(mRMi, null);
    } else {
      messageHandler.getMessageList(1);
    }
  }

  @Override
  public void onStatusList(MessageStatusMetaData[] statuses) {
    Debugger.i(LOGTAG, "messageStatusList: count=" + statuses.length);
    // Posted to the same handler as the page tasks, so status updates are applied in order with
    // them.
    handler.post(new MessageStatusTask(statuses));
  }

  private final class MessageStatusTask implements Runnable {
    MessageStatusMetaData[] statuses;

    MessageStatusTask(MessageStatusMetaData[] statuses) {
      this.statuses = statuses;
    }

    @Override
    public void run() {
      // The store and settings get the same array before listeners see the refreshed counts.
      messageStore.updateMessageStatuses(statuses);
      settings.updateMessageStatuses(statuses);
      synchronized (listeners) {
        for (ServiceEventAdapter l : listeners.toArray(new ServiceEventAdapter[listeners.size()])) {
          l.onStatusChanged(messageStore.getNewMessageCount(),
              messageStore.getUnopenedMessageCount(),
              messageStore.getTotalMessageCount());
        }
      }
    }
  }

  @Override
  public void onDeliveryStatus(MessageDeliveryStatus deliveryStatus) {
    Debugger.i(LOGTAG, "messageDeliveryStatus: " + deliveryStatus);
    synchronized (listeners) {
      for (ServiceEventAdapter l : listeners.toArray(new ServiceEventAdapter[listeners.size()])) {
        l.onMessageDelivery(deliveryStatus);
      }
    }
  }

  @Override
  public void onResult(int updateType, int rid, int mid) {
    Debugger.i(LOGTAG, "messagingResult: " + updateType + "; " + rid + "; " + mid);
    if (updateType == 2) {
      if (messageHandler == null) {
        messageHandler = service.getClient().getMessageHandler();
      }
      int unreadTime = messageHandler.getUnreadCount();
      if (unreadTime > 1) {
        int mRMi = messageStore.getMostRecentMid();
        if (mRMi < 0) {
          mRMi = 0;
        }
        messageHandler.getMessageListSince(mRMi, null);
      } else {
        messageHandler.getMessageList(1);
      }
    }
    synchronized (listeners) {
      for (ServiceEventAdapter l : listeners.toArray(new ServiceEventAdapter[listeners.size()])) {
        l.onEventStatus(updateType, rid, mid);
      }
    }
  }

  private void notifyInitial() {
    ServiceNotification serviceNotification = service.getServiceNotification();
    if (serviceNotification != null) {
      serviceNotification.messageNotify(
          messageStore.getNewMessageCount(),
          messageStore.getUnopenedMessageCount(),
          buildNotificationList(messageStore.getNewMessageCount()), true);
      service.updateNotification();
    }
  }

  /**
   * Reads the first page of up to newMessages entries and keeps those with a non-null from other
   * than sender and status 0, stopping at newMessages. For example, with newMessages 3 and a page
   * where two entries came from sender, at most the other entries with status 0 are kept.
   */
  private List<MessageMetaData> buildNotificationList(int newMessages) {
    List<MessageMetaData> list = new ArrayList<MessageMetaData>(0);
    MessageMetaData[] extendedMetaDataArray = messageStore.getMessageMetaDataPage(0, newMessages);
    if (extendedMetaDataArray != null && sender != null) {
      int count = 0;
      for (int i = 0; i < extendedMetaDataArray.length && count < newMessages; i++) {
        if (extendedMetaDataArray[i] != null && extendedMetaDataArray[i].from != null &&
            !extendedMetaDataArray[i].from.equals(sender) &&
            extendedMetaDataArray[i].status == 0) {
          list.add(extendedMetaDataArray[i]);
          count++;
        }
      }
    }
    return list;
  }

  private static final String LOGTAG = "MMO";

  /**
   * Undoes messageNotify when its timer fires. It silences the alert, hides the dialog through
   * onLocationUpdate(false, 0, 0), and resets both lastNotifyCount and the store's new count, so
   * the next arrival starts from zero.
   */
  private final TimerService.TimerTask2 alertTimeout = new TimerService.TimerTask2() {
    @Override
    public void expired() {
      Debugger.i(LOGTAG, "rxNewMessageRemoveDialogTimeout");
      service.getAudioRouter().setRxNewMessageAlert(false, 0);
      synchronized (listeners) {
        ServiceEventAdapter[] ll = listeners.toArray(new ServiceEventAdapter[listeners.size()]);
        for (ServiceEventAdapter l : ll) {
          l.onLocationUpdate(false, 0, 0);
        }
      }
      lastNotifyCount = 0;
      messageStore.resetNewMessageCount();
    }
  };

  /**
   * Bound to the main looper. Field initializers run before the constructor body, so it exists
   * before any task is posted.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
}
