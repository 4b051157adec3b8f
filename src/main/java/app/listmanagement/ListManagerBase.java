/*
 * Base for list managers that holds the shared collaborators (event queue, a network interface
 * kept as a clock, and a transaction processor) plus the name, enabled, active and search page
 * state that subclasses use. The listener field is never null: it starts as a no-op listener and
 * setCallback swaps that back in when given null, so subclasses can call it without checking.
 */
package app.listmanagement;

import app.client.ContactListListener;
import app.eventqueue.EventQueue;
import app.ptt.network.NetworkInterface2;
import app.transaction.TransactionProcessor;

import com.milalia.eptt.core.common.ListManagementResponse;

public abstract class ListManagerBase implements ContactListListener {
    /**
     * Ignores every callback; stands in when no real listener is set.
     */
    private final class NullListener implements ListManagementListener {
        @Override
        public void onResult(int code) {}

        @Override
        public void onSearchResults(int listType, int listId, ListManagementResponse.LmEntry[] entries) {}

        @Override
        public void error(int num, String msg) {}
    }

    private NullListener nullListener = new NullListener();
    protected ListManagementListener listener = nullListener;
    protected EventQueue queue;
    protected NetworkInterface2 clock;
    protected TransactionProcessor transport;
    protected int searchPage = 1;
    protected boolean enabled = true;
    protected boolean active = true;
    protected String name = null;


    public ListManagerBase(EventQueue queue, NetworkInterface2 clock,
                           TransactionProcessor transport) {
        this.queue = queue;
        this.clock = clock;
        this.transport = transport;
    }


    public void setName(String n) { name = n; }
    public void setActive(boolean active) { this.active = active; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    @Override
    public void setCallback(ListManagementListener cb) {
        // A null callback restores the no-op listener, so later results are dropped silently.
        if(cb != null) {
            listener = cb;
        }
        else {
            listener = nullListener;
        }
    }

}
