/*
 * Holds the collaborators and settings shared by location services: the event queue, lower network
 * layer, transport, page name and the enabled and supported flags, all set by the owner and read
 * by subclasses such as LocationRequester. The callback starts as a no-op, and setCallback
 * replaces null with that no-op, so subclasses can report results without checking.
 */
package app.location;

import app.client.LocationListener;
import app.eventqueue.EventQueue;
import app.ptt.network.NetworkInterface2;
import app.transaction.TransactionProcessor;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;

import java.util.Vector;

public abstract class LocationServiceBase implements LocationListener {

    private final class NullCallback implements LocationCallback {
        
        @Override
        public void error(int error,String x) {
        }

        @Override
        public void onNamedLocations(NamedLocationInfo[] result) {
        }
    }

    private NullCallback nullCallback = new NullCallback();
    protected LocationListener.LocationCallback callback = nullCallback;
    /**
     * Starts false, so every lookup reports an error until setEnabled(true); supported starts
     * true.
     */
    protected boolean enabled = false; // true if location services is enabled, false if disabled
    protected EventQueue executor = null;
    /**
     * Null until setPageName is called; LocationRequester passes it to the transport as the page
     * for every transaction.
     */
    protected String pageName = null;
    
    protected boolean supported = true;
    protected NetworkInterface2 lowerLayer = null;
    protected TransactionProcessor transport = null;
    
    public LocationServiceBase(EventQueue executor, NetworkInterface2 lowerLayer, TransactionProcessor transport) {
        this.executor = executor;
        this.lowerLayer = lowerLayer;
        this.transport = transport;
    }

    @Override
    public void setCallback(LocationListener.LocationCallback callback) {
        if (callback != null) {
            this.callback = callback;
        } else {
            this.callback = nullCallback;
        }
    }

    public void setEnabled(boolean state) {
        enabled = state;
    }

    public void setPageName(String name) {
        pageName = name;
    }

    public void setSupported(boolean type) {
        this.supported = type;
    }
    
    public abstract void uploadLocations(Vector<LocationInfo> entries);

}
