/*
 * Serves the message list. Counts and metadata come from a MessageDatabase, while send, status,
 * mark-read and delete requests go to the client's MessageHandler. A MessageManager listens on
 * that handler and notifies the registered ServiceEventAdapter observers. Two 200-entry LRU caches
 * hold metadata by message id and by list position; entries loaded by position go into both, so
 * they share the same objects. The position cache is dropped whenever counts, sort order or
 * contents change. A purge timer deletes messages older than a set number of hours and reschedules
 * itself every hour.
 */
package com.milalia.eptt.android.service;

import android.util.LruCache;

import app.client.MessageHandler;
import app.ptt.network.TimerService;
import com.milalia.eptt.android.common.audio.VoiceAudioController;
import com.milalia.eptt.android.common.messagecache.MessageDatabase;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.jcommon.Debugger;

public class MessageManager2 {
    private class DbChangeListener implements MessageDatabase.CountListener {
        @Override
        public void onCountsChanged(int count, int total, int opened) {
            Debugger.i("CMM", "newMessage: newCount=" + count);
            // The database reports the new, unopened and total counts in that order (CountListener):
            // unreadCount keeps the total, messageCount the unopened, pendingCount the new count.
            unreadCount = opened;
            messageCount = total;
            pendingCount = count;
            Debugger.i("CMM", "pos cache poisoned on db change");
            // A position cached before the change may now name a different message, so all
            // positions go; ids still name the same message.
            positionCache.evictAll();

            // The id cache is cleared only when the opened value is zero; otherwise its entries,
            // possibly holding statuses updated in place, are kept.
            if (opened == 0) {
                midCache.evictAll();
            }

            eventHandler.deliverResult(count, total, opened);
        }
    }


    private CoreService coreService;
    private MessageDatabase messageDb;
    private MessageManager eventHandler;

    private int messageCount;
    private int unreadCount;
    private int pendingCount;
    private TimerScheduler scheduler;
    private long purgeHours;
    /**
     * LruCache counts one unit per entry by default, so each cache keeps at most 200 entries and
     * evicts the least recently used beyond that.
     */
    private LruCache<Integer, MessageMetaData> midCache = new LruCache<>(200);
    private LruCache<Integer, MessageMetaData> positionCache = new LruCache<>(200);

    /**
     * Timer callback that reruns the purge with the last hours value. A value of zero or less ends
     * the cycle, because purgeOldMessages reschedules only for positive hours.
     */
    private final TimerService.TimerTask2 expiryCallback = new TimerService.TimerTask2() {
        @Override
        public void expired() {
            if (purgeHours > 0) {
                purgeOldMessages(purgeHours);
            }
        }
    };


    MessageManager2(CoreService service, TimerScheduler scheduler, String mmDb) {
        this.coreService = service;
        this.scheduler = scheduler;
        this.messageDb = new MessageDatabase(this.coreService, mmDb);
        initialize();
    }

    MessageManager2(CoreService service, TimerScheduler scheduler, String mmDb, String user, boolean start) {
        this.coreService = service;
        this.scheduler = scheduler;
        this.messageDb = new MessageDatabase(this.coreService, mmDb, user, start);
        initialize();
    }

    /**
     * The database listener is set before the counts are read, so changes from then on reach
     * DbChangeListener. The fields get the same total/unopened/new mapping that the listener uses.
     */
    private void initialize() {
        messageDb.setListener(new DbChangeListener());

        eventHandler = new MessageManager(this.coreService, this, messageDb);

        unreadCount = messageDb.getTotalMessageCount();
        messageCount = messageDb.getUnopenedMessageCount();
        pendingCount = messageDb.getNewMessageCount();
    }

    public void addObserver(ServiceEventAdapter observer) {
        eventHandler.addListener(observer);
    }

    public Message getMessage(int mid) {
        MessageHandler mh = coreService.getClient().getMessageHandler();
        Message msg = messageDb.getMessage(mid);

        Debugger.i("CMM", "getMessage: " + mid + ", in db?" + (msg == null ? "No" : "Yes"));
        if (msg == null) {
            // Unknown to the db: ask the message handler about this mid
            if (mh != null) {
                // On a database miss the handler is asked to fetch the message, and null is still
                // returned.
                mh.getMessage(mid);
            } else {
                Debugger.e("CMM", "mm null");
                eventHandler.error(49, null);
            }
        }
        return msg;
    }

    String getDatabaseName() {
        return messageDb.getDatabaseSummary();
    }

    public void sendMessage(Message mail) {
        Debugger.i("CMM", "sendMessage");

        MessageHandler mh = coreService.getClient().getMessageHandler();
        if (mh != null) {
            mh.sendMessage(mail);
        } else {
            Debugger.e("CMM", "mm null");
            eventHandler.error(49, null);
        }
    }

    /**
     * Without a message handler nothing changes locally and error 49 is reported. Status 2 removes
     * the message from the id cache and the database. Any other status is written into the cached
     * metadata in place and then into the database.
     */
    public void updateStatus(int mid, int status) {
        MessageHandler mh = coreService.getClient().getMessageHandler();
        if (mh != null) {
            Debugger.i("CMM", "statusMessage mid=" + mid + ", status=" + status);

            mh.updateStatus(mid, status);

            if (status == 2) {
                midCache.remove(mid);
                messageDb.deleteMessage(mid);
            } else {
                MessageMetaData mmd = midCache.get(mid);
                if (mmd != null) {
                    Debugger.i("CMM", "update mid cache for mid=" + mid + ", status=" + status);
                    mmd.status = status;
                }

                messageDb.setMessageStatus(mid, status);
            }
        } else {
            Debugger.e("CMM", "mm null");
            eventHandler.error(49, null);
        }
    }

    /**
     * Marks all read on the server and in the database, then drops both caches so no cached status
     * predates the change.
     */
    public void clearAll() {
        MessageHandler mh = coreService.getClient().getMessageHandler();
        if (mh != null) {
            mh.markAllAsRead();
            messageDb.markAllAsRead();

            midCache.evictAll();
            positionCache.evictAll();
        } else {
            Debugger.e("CMM", "mm null");
            eventHandler.error(49, null);
        }
    }

    public void clearMessages() {
        MessageHandler mh = coreService.getClient().getMessageHandler();
        if (mh != null) {
            // The caches are dropped before the delete request so its results are not mixed with
            // stale entries.
            midCache.evictAll();
            positionCache.evictAll();

            mh.deleteAllMessages();
        } else {
            Debugger.e("CMM", "mm null");
            eventHandler.error(49, null);
        }
    }

    void registerEventHandler() {
        MessageHandler messageHandler = coreService.getClient().getMessageHandler();
        if (messageHandler != null) {
            messageHandler.setListener(eventHandler);
        }
    }

    public boolean hasListener(ServiceEventAdapter observer) {
        return eventHandler.hasListener(observer);
    }

    public void removeListener(ServiceEventAdapter observer) {
        eventHandler.removeListener(observer);
    }

    /**
     * Positions depend on the sort order, so only the position cache is invalidated; id-keyed
     * entries stay valid.
     */
    public void setOrder(int order) {
        Debugger.i("CMM", "pos cache poisoned on setOrderOrder=" + order);
        messageDb.setSortOrder(order);
        positionCache.evictAll();
    }

    /**
     * The same string is set as the database's local user name and as the MessageManager's sender.
     */
    void setFilter(String filter) {
        messageDb.setLocalUsername(filter);
        if (eventHandler != null) {
            eventHandler.setSender(filter);
        }
    }

    /**
     * Zeroes the new count in the field and the database without notifying observers; the next
     * DbChangeListener call or purge overwrites the field.
     */
    public void resetPosition() {
        pendingCount = 0;
        messageDb.resetNewMessageCount();
    }

    /**
     * Counts are read fresh from the database, not the fields, and are sent only when an audio
     * router exists and isRxNewMessageEnabled() is true.
     */
    public void notifyCounts() {
        VoiceAudioController vaudio = coreService.getAudioRouter();
        if ((vaudio != null) && vaudio.isRxNewMessageEnabled()) {
            eventHandler.messageNotify(messageDb.getNewMessageCount(),
                    messageDb.getUnopenedMessageCount());
        }
    }

    public int getUnreadCount() {
        // Returns messageCount, which holds the unopened count.
        return messageCount;
    }

    /**
     * Clears counts and caches before the database reset, so no lookup during the reset returns
     * pre-reset metadata from memory.
     */
    public void reset(boolean reconnect) {
        unreadCount = 0;
        messageCount = 0;
        pendingCount = 0;

        midCache.evictAll();
        positionCache.evictAll();

        messageDb.reset(reconnect);
    }

    /**
     * On a miss, a page of up to 10 rows starting at position is loaded and every row is cached
     * under its mid and under position + i. The first row is returned. For example, a miss at 20
     * caches positions 20 to 29, so asking for 21 next is a cache hit. An empty or null page
     * returns null and caches nothing.
     */
    public synchronized MessageMetaData getMessageByPosition(int position) {
        MessageMetaData mmd = positionCache.get(position);

        if (mmd == null) {
            MessageMetaData pageOfMmd[] = messageDb.getMessageMetaDataPage(position, 10);
            if ((pageOfMmd != null) && (pageOfMmd.length > 0)) {
                mmd = pageOfMmd[0];
                for (int i = 0; i < pageOfMmd.length; i++) {
                    int mid = pageOfMmd[i].mid;
                    int mpos = position + i;

                    Debugger.i("CMM", "add cache mmd for mid=" + mid + " at pos=" + mpos);

                    midCache.put(pageOfMmd[i].mid, pageOfMmd[i]);
                    positionCache.put(mpos, pageOfMmd[i]);
                }
            }
        } else {
            Debugger.i("CMM", "cache hit for mid=" + mmd.mid + " at pos=" + position);
        }

        return mmd;
    }

    /**
     * Fills only the id cache; a null from the database is not cached, so an unknown id reaches
     * the database on every call.
     */
    public MessageMetaData getMessageByMid(int mid) {
        MessageMetaData mmd = midCache.get(mid);

        if (mmd == null) {
            mmd = messageDb.getMessageMetaData(mid);
            if (mmd != null) {
                midCache.put(mid, mmd);
            }
        }

        return mmd;
    }

    public int getMessageCount() {
        return unreadCount;
    }

    void purgeOldMessages(long hours) {
        purgeHours = hours;
        // The callback is rescheduled with 0 before anything else, for every hours value,
        // including zero or less.
        scheduler.schedule(expiryCallback, 0);

        // hours is a long, so the multiplication is done in long arithmetic: for example, 24 hours
        // puts the threshold 86,400,000 ms before now.
        if (hours > 0) {
            // time stamps in api are millisecond
            long threshold = System.currentTimeMillis() - hours * 60 * 60 * 1000;

            int[] purge = messageDb.getMidsOlderThan(threshold);
            Debugger.i("CMM", "purgeOldMessages: purgeHours=" + hours + ", count=" + (purge != null ? purge.length : 0));

            if (purge != null) {
                for (int index : purge) {
                    midCache.remove(index);
                    messageDb.deleteMessageWithNotify(index, false);
                }

                // Cleared once after the loop, because any deletion can shift the positions of
                // later messages.
                positionCache.evictAll();
            }

            // Counts are re-read after the deletions and delivered in the same new/unopened/total
            // order used by DbChangeListener.
            unreadCount = messageDb.getTotalMessageCount();
            messageCount = messageDb.getUnopenedMessageCount();
            pendingCount = messageDb.getNewMessageCount();
            eventHandler.deliverResult(pendingCount, messageCount, unreadCount);

            // run the purge again in one hour
            scheduler.schedule(expiryCallback, 3600000L);
        }
    }

    synchronized void updateMessageStatuses(MessageStatusMetaData messageStatuses[]) {
        // Only cached entries are updated; a null array throws. The loader thread caches a page
        // under the same lock, so a page read before the database took these counts is cached first.
        for (MessageStatusMetaData mmf : messageStatuses) {
            // Entries missing from the id cache are skipped. For metadata loaded by position, the
            // in-place update also shows through the position cache, since both caches hold the
            // same object.
            MessageMetaData mmd = midCache.get(mmf.mid);
            if (mmd != null) {
                mmd.total = mmf.total;
                mmd.received = mmf.received;
                mmd.opened = mmf.opened;
            }
        }
    }
}
