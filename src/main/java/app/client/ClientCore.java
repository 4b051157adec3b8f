package app.client;

import app.ptt.network.CallService;
import app.ptt.network.LocationProvider;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;

import java.util.Hashtable;

public interface ClientCore {

    interface ClientCoreCallback {

        void onDone();

        /**
         * Update the time stamp.
         *  @param timestamp to pass along
         */
        void onTimestamp(long timestamp);

        void onReady();

        void onStarted();

        void onStopped();

        void onAlert(int code);

        void onBusy(int status);

        void onIdle();

        void onCode(int code);

        void onStatus(int status);

        /**
         * Called when a list is received.
         * @param list received list
         */
        void onListReceived(List list);

        /**
         * Called with a pair of numbers.
         *
         * @param numb1 number of contact (A)
         * @param numb2 number of contact (B)
         */
        void onPair(String numb1, String numb2);

        void error(int op, String description);

        void onRefresh();

        void onProvisioned(Configuration.ProvisionInfo result);

        void onConfigured(Configuration result);

        /**
         * Transforms the given bytes using the what and key selectors and returns the result. The
         * core relies on the implementation for this.
         */
        byte[] transform(int what, int key, byte[] d);

        /**
         * Get the device id of system running this code.
         *
         * @return device id of device
         */
        String getDeviceId();
    }

    // provisioning
    boolean provision(Configuration.ProvisionInfo pInfo, PlatformInfo i, ServiceStates s);

    /**
     * Provisions from an existing Configuration rather than from ProvisionInfo alone.
     */
    boolean provisionFrom(Configuration c, PlatformInfo pi, ServiceStates s,
                          Configuration.ProvisionInfo info);

    // General functions
    boolean login(String buildVersion, String hardwareId, String imei,
                  PlatformInfo i, ServiceStates s);

    String getVersion();

    /**
     * Sets the log level
     *
     * @param logLevel log level
     */
    void setLevel(int logLevel);

    /**
     * Get the lists of log entries.
     *
     * @return log entries
     */
    String[][] getLogEntries();

    LocationListener getLocationHandler();

    void updateContact(String name, Hashtable<String, String> buddySelect, Hashtable<String, String> groupSelect);

    /**
     * Sends data under the given name.
     *
     * @param fileName name
     * @param s        data
     */
    void sendData(String fileName, byte[] s);

    void initialize();

    void setDndStates(DndState[] d);

    void setEnabled(boolean b);

    /**
     * Returns the handler for contact and group lists.
     */
    ContactListListener getContactListHandler();

    /**
     * Fetches a group's member list (with the members' presence) unless the cache holds the
     * current one; it arrives through onListReceived.
     */
    void fetchGroupMembers(int groupId);

    /**
     * Mute calls.
     *
     * @param flag
     */
    void setMuted(boolean flag);

    void selectGroup(GroupList.Entry i);

    void setOptions(LocationProvider l);

    boolean isRunning();

    void setCallService(CallService callService);

    void setState(int state);

    CallManager getCallManager();

    MessageHandler getMessageHandler();

    void shutdown();

    /**
     * Uses the same selection tables as updateContact.
     */
    void removeContact(String name, Hashtable<String, String> buddySelect, Hashtable<String, String> groupSelect);

    void setCallback(ClientCoreCallback l);

    void connect();

    void disconnect();

    int getStatus();

}
