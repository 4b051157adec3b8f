package com.milalia.eptt.android.service;

import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.messagecache.RecentsDatabase;
import com.milalia.eptt.android.common.platform.PlatformTunables;

/**
 * Caches the recent conversation list from the database; callers lock on this instance when they
 * touch the cache.
 */
public class ConversationCache {
    private TypedCallHistEntry[] cachedConversations = null;
    private RecentsDatabase store;


    ConversationCache(CoreService service, String recentsDbId, String recentsDbUser, boolean clean, PlatformTunables tunables) {
        store = new RecentsDatabase(service, recentsDbId, recentsDbUser, clean, tunables);
    }

    void addConversation(TypedCallHistEntry conversation) {
        store.addRecentCall(conversation);
        synchronized (this) {
            cachedConversations = null;
        }
    }

    public TypedCallHistEntry getActiveConversation() {
        return store.getLatestCall();
    }

    public TypedCallHistEntry[] getConversations() {
        synchronized (this) {
            if (cachedConversations == null) {
                cachedConversations = store.getRecentCalls2();
            }

            return cachedConversations;
        }
    }

    public long getConversationCount() {
        long count = store.getRecentCount();

        synchronized (this) {
            if (cachedConversations != null) {
                // A count mismatch with the database means the cache is stale, so it is cleared
                // and the next getConversations reloads it.
                if (count != cachedConversations.length) {
                    // Force the cache to refresh
                    cachedConversations = null;
                }
            }
        }

        return count;
    }

    public TypedCallHistEntry getConversationById(long cid) {
        TypedCallHistEntry conv = null;
        int index = -1;

        synchronized (this) {
            // An empty cache is filled first, so a timestamp is matched before the store is asked
            if (getConversations() != null) {
                for (int i = 0; i < cachedConversations.length; i++) {
                    // Conversations are matched by timestamp, which acts as the id.
                    if (cachedConversations[i].timestamp == cid) {
                        index = i;
                        conv = cachedConversations[i];
                        break;
                    }
                }

                // if reading from cache, check for participants field; not cached if missing
                if ((conv != null) && (conv.participants != null)) {
                    // Only entries whose participants are loaded count as cache hits; others are
                    // fetched in full.
                    return conv;
                }
            }

            // On cache miss, query db and update cache; the store knows the row by its id
            conv = store.getCall(conv != null ? conv.id : cid);

            if (index >= 0 && conv != null) {
                // The fetched entry replaces the partial one in place when the store has it.
                cachedConversations[index] = conv;
            }

            return conv;
        }
    }

    public void removeConversationById(long cid) {
        store.deleteRecentCall(cid);
        synchronized (this) {
            cachedConversations = null;
        }
    }

    public void clearCache() {
        store.clearRecents();
        synchronized (this) {
            cachedConversations = null;
        }
    }
}
