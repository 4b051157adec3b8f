package com.milalia.eptt.android.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import app.client.ClientCore;
import app.ptt.network.DebugLog;
import client.engine.app.base.util.timer.TimerTask2;
import com.milalia.eptt.android.common.ActiveMonitor;
import com.milalia.eptt.android.common.BaseFilterHostReceiver;
import com.milalia.eptt.android.common.BaseFilterReceiver;
import com.milalia.eptt.android.common.CallContactResolver;
import com.milalia.eptt.android.common.FilterHost;
import com.milalia.eptt.android.common.FilterSource;
import com.milalia.eptt.android.common.IndividualCallEntry;
import com.milalia.eptt.android.service.PhoneStateReceiver;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.audio.VoiceAudioController;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.security.KeyStoreHelper;
import com.milalia.eptt.android.common.permission.PermissionHelper;
import com.milalia.eptt.android.common.messagecache.TimerScheduler;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.lists.ListHelper;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Foreground service that hosts the client core. As a scan-complete listener it may start a
 * connect-to-any Bluetooth button connection when no usable preferred device is set.
 */
public class CoreService extends Service implements CoreBleManager.ScanCompleteListener {

    private EmergencyCallManager callController;
    private CoreBleManager bleManager;
    private ComposeIntentProvider composeMessageHelper;
    private StringEventReceiver stringEventReceiver;
    private TelephonyStateListener telephonyListener;
    private PhoneStateReceiver phoneStateReceiver;
    private DisplayListener displayListener;

    private RealJsonParser jsonParser;

    private ConfigManager configHolder;

    private SchedulerAccessor schedulerAccessor;

    TimerScheduler alarmScheduler;
    ServiceController serviceController;
    VoiceAudioController audioController3;

    ClientCore core = null;
    ListSlots callbacks = new ListSlots();

    private ConversationCache callHistoryRecord = null;

    private Handler handler = new Handler();

    private PowerManager.WakeLock wakeLock;

    private String callerIdentity = null;
    private String lastApkInfo = null;
    int serviceMode = 1;
    private boolean bleConnecting = false;
    boolean firstRun = true;

    RealNetwork network;
    private int instanceId;
    private Bundle composeBundle;
    private Intent composeIntent;

    private Set<BaseFilterHostReceiver> dataObservers;

    private Set<BaseFilterReceiver> installerReceivers;


    private class SpeakerModeListener implements ActiveMonitor.ActiveListener {

        @Override
        public void onActive() {
            // Speaker routing follows the active state only on the Bluebird RP350, and only after
            // a configuration is loaded.
            if (configHolder.getConfig() != null && DeviceModels.isBluebirdRp350()) {
                serviceNotification.notifySpeakerMode();
                setSpeakerphone(true);
            }
        }

        @Override
        public void onInactive() {
            if (configHolder.getConfig() != null && DeviceModels.isBluebirdRp350()) {
                serviceNotification.notifyEarpieceMode();
                setSpeakerphone(false);
            }
        }
    }


    private class RingerModeListener implements RingerModeReceiver.ChangeListener {

        @Override
        public void ringerModeChanged(int ringerMode) {
            Debugger.i("SERV", "ringerModeChange: " + ringerMode + ", inCall=" + callController.hasActiveCalls());

            // Implicit do-not-disturb is not updated during a call. A ringer change made mid-call
            // is not applied later by this method.
            if (!callController.hasActiveCalls()) {
                updateImplicitDnd(ringerMode);
            }
        }
    }

    /**
     * Writes one entry into the debug zip. The encrypted config and provision files are written as
     * the plain JSON from the config holder. The logcat files are copied line by line. Any other
     * file is treated as a database file: it is AES-decrypted with "dbkey" when that key exists,
     * and copied as text otherwise. A null zip stream or a null or empty name only logs a warning.
     */
    private void addFileToZip(ZipOutputStream zout, String fileName) {
        if (zout != null && fileName != null && fileName.length() > 0) {
            Debugger.i("SERV", "add " + fileName + " to debug.zip");

            InputStream in = null;
            BufferedOutputStream bos = null;
            BufferedReader reader = null;
            ByteArrayOutputStream blist = null;
            try {
                StringBuilder content = new StringBuilder();

                // The entry is opened before the content is known. If the file is missing or fails
                // to decrypt, the zip still gets an entry for this name, possibly empty, and the
                // finally block closes it.
                zout.putNextEntry(new ZipEntry(fileName));

                if ("config.enc".equals(fileName)) {
                    // this is the large config json
                    Debugger.i("SERV", ":addToZipFIle CONFIG_FILE_JSON " + fileName);
                    byte[] bytes = this.configHolder.loadConfig(fileName).getBytes();
                    zout.write(bytes);
                } else if ("provision.enc".equals(fileName)) {
                    Debugger.i("SERV", ":addToZipFIle PROVISION_CONFIG_FILE_JSON " + fileName);
                    zout.write(this.configHolder.loadProvisionConfig().getBytes());
                } else {
                    // A missing file is logged here. Any other open failure leaves in null and is
                    // reported by the null check below.
                    try {
                        in = this.openFileInput(fileName);
                    } catch (FileNotFoundException e) {
                        Debugger.w("SERV", "Skip addFileToZipfile: not found: " + fileName + ": " + e);
                    } catch (Throwable e) {
                        // logged below as invalid
                    }

                    if (in == null) {
                        Debugger.w("SERV", "Skip addFileToZipfile: invalid: " + zout + ", " + fileName);
                    } else {
                        if ("logcat.txt".equals(fileName) || "logcat-startcore.txt".equals(fileName)) {
                            // The buffer wraps zout but is never closed, only flushed. Closing it
                            // would close the whole zip stream before later entries are added.
                            bos = new BufferedOutputStream(zout);

                            reader = new BufferedReader(new InputStreamReader(in));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                bos.write(line.getBytes());
                                // readLine strips line terminators, so every line is rewritten
                                // with a plain '\n'. For example, "a\r\nb" becomes "a\nb\n".
                                bos.write('\n');
                            }
                            bos.flush();
                            Debugger.i("SERV", ":addToZipFile LOGCAT_FILE " + fileName);

                        } else {
                            Debugger.i("SERV", ":addToZipFile must be a DB FILE " + fileName);
                            if (KeyStoreHelper.hasKey("dbkey")) {
                                Debugger.i("SERV", ":addToZipFile decrypt for " + fileName);
                                int num = -1;
                                boolean somethingRead = false;
                                blist = new ByteArrayOutputStream();
                                // Reads the whole file one byte at a time into memory. Decryption
                                // needs the complete ciphertext.
                                num = in.read();
                                while (num >= 0) {
                                    somethingRead = true;
                                    blist.write((byte) num);
                                    num = in.read();
                                }
                                // now we have the bytes can decrypt
                                if (somethingRead) {
                                    byte[] bytes = KeyStoreHelper.decryptAesBytes(blist.toByteArray(), "dbkey");
                                    if (bytes != null) {
                                        Debugger.i("SERV", "addToZipFIle bytes len = " + bytes.length);
                                        zout.write(bytes);
                                    } else {
                                        Debugger.e("SERV", "Failed to decrypt " + fileName);
                                    }
                                }
                            } else {
                                // upgrade case
                                reader = new BufferedReader(new InputStreamReader(in));
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    content.append(line);
                                }
                                Debugger.i("SERV", ":addToZipFIle upgrade case for " + fileName);
                                zout.write(content.toString().getBytes());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Debugger.e("SERV", "Fail addFileToZipfile: add: " + fileName + ": " + e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ignore) {
                        // ignore
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignore) {

                    }
                }
                if (blist != null) {
                    try {
                        blist.close();
                    } catch (Exception ignore) {

                    }
                }

                // The entry is closed even after a failure, so the next putNextEntry starts
                // cleanly.
                if (zout != null) {
                    try {
                        zout.closeEntry();
                    } catch (Exception ignore) {
                        // ignore
                    }
                }
            }
        } else {
            Debugger.w("SERV", "Skip addFileToZipfile: invalid: " + zout + ", " + fileName);
        }
    }

    /**
     * Re-entry guard for checkKeyStoreAndStart. It is set and never cleared, so only the first
     * call in the process does any work.
     */
    private static boolean checkingKeyStore;

    /**
     * Makes sure the key store exists, then starts the core.
     *
     * @param ctx   the context
     * @param start passed on to startCoreService
     */
    static void checkKeyStoreAndStart(final Context ctx, final boolean start) {
        if (checkingKeyStore) {
            Log.w("ESCHAT", "already checking key store");
            return;
        }

        checkingKeyStore = true;

        // When the device is not rooted, the keys are created asynchronously and the core starts
        // only in the completion callback. On a rooted device the core starts at once with no key
        // creation.
        if (!isDeviceRooted()) {
            Log.w("ESCHAT", "No key store yet. Create it");
            // Create the keys first, then start the core.
            KeyStoreHelper.KeyStoreInitTask task = new KeyStoreHelper.KeyStoreInitTask(ctx, new KeyStoreHelper.KeyStoreInitTask.Callback() {
                @Override
                public void onComplete(Context ctx) {
                    Log.e("ESCHAT", "Done creating keys. Start core");
                    startCoreService(ctx, start);
                }
            });

            task.execute("");
        } else {
            startCoreService(ctx, start);
        }
    }

    /**
     * Only while firstRun is set, a TCP round trip above 300 is taken as a cue to check the
     * satellite state.
     */
    void onTcpSocketRtt(long rtt) {
        Debugger.i("SERV", "tcpSocketRtt: " + rtt);
        if (this.firstRun && rtt > 300) {
            this.checkSatelliteState();
        }
    }

    @TargetApi(28)
    static void onSuspensionStateChanged(Context ctx) {
        // The check against SDK 28 guards the call at runtime. @TargetApi only silences the lint
        // warning.
        if (Build.VERSION.SDK_INT >= 28) {
            Debugger.i("SERV", "suspensionStateChanged ctx=" + ctx);
            CoreService.startCoreService(ctx, false);
        }
    }

    /**
     * Raises the debug log filter to 31 as a side effect of storing the tag and value.
     */
    void setPendingTagAndValue(String tag, String value) {
        DebugLog.setFilter(31);
        this.callerIdentity = tag;
        this.lastApkInfo = value;
    }

    void sendWithParams(String dest, Hashtable<String, String> fields, Hashtable<String, String> ids) {
        this.core.updateContact(dest, fields, ids);
    }

    /**
     * The intent is built only when a helper exists. If there is none, the earlier composeIntent
     * is kept. The bundle is always copied, so later changes by the caller do not affect the
     * stored one.
     */
    void storeComposeMessageContext(Bundle bundle) {
        Debugger.i("SERV", "storeComposeMessageContext: " + composeMessageHelper);
        Debugger.s("SERV", "storeComposeMessageContext: bundle=" + bundle);

        // Save data for compose message intent.
        if (composeMessageHelper != null) {
            this.composeIntent = composeMessageHelper.getComposeMessageIntent(bundle);
        }

        this.composeBundle = new Bundle(bundle);
    }

    /**
     * Loads the receiver classes named in service metadata under "keyboardInputReceiver". This
     * happens only on Telo 390 devices. Each class needs a public no-arg constructor. A receiver
     * is registered only when its manufacturer matches. A failing class is logged and skipped, so
     * the others still load. dataObservers stays null when nothing is loaded, so readers must
     * handle null.
     */
    private void createKeyboardInputReceivers(FilterHost.FilterHostListener listener) {
        Set<String> receivers = getMetaDataKeys("keyboardInputReceiver");
        if (receivers == null) {
            return;
        }

        if (!DeviceModels.isTelo390Device()) {
            return;
        }

        BaseFilterHostReceiver filterReceiver = null;
        Debugger.i("SERV", "createKeyboardInputReceivers count: " + receivers.size());
        dataObservers = new HashSet<>(0);
        for (String receiver : receivers) {
            try {
                Debugger.i("SERV", "createKeyboardInputReceivers: load: " + receiver);

                String loadClassName = getMetaDataString(receiver);
                Class<?> clazz = null;
                if (loadClassName != null) {
                    clazz = Class.forName(loadClassName);
                }

                if (clazz != null) {
                    Constructor<?> ctor = clazz.getConstructor();
                    filterReceiver = (BaseFilterHostReceiver) ctor.newInstance();

                    if (filterReceiver != null) {
                        if (filterReceiver.isManufacturerMatch()) {
                            IntentFilter filter = filterReceiver.getIntentFilter();
                            this.registerReceiver(filterReceiver, filter);
                            filterReceiver.registerFilterHostListener(listener);
                            dataObservers.add(filterReceiver);
                            Debugger.i("SERV", "createKeyboardInputReceivers: add: " + filterReceiver);
                        } else {
                            Debugger.i("SERV", "createKeyboardInputReceivers: skip " + Build.MANUFACTURER + " vs " + filterReceiver);
                        }
                    }
                }
            } catch (Exception e) {
                Debugger.e("SERV", "Fail createKeyboardInputReceivers: load: " + receiver, e);
            }
        }
    }

    /**
     * Same loading rules as the keyboard receivers, using the "installerReceiver" metadata.
     * installerReceivers stays null on other devices or when no keys exist.
     */
    private void createInstallerReceivers(FilterSource.FilterListener listener) {
        Set<String> receivers = getMetaDataKeys("installerReceiver");
        if (receivers == null) {
            return;
        }

        if (!DeviceModels.isTelo390Device()) {
            return;
        }

        BaseFilterReceiver filterReceiver = null;
        Debugger.i("SERV", "createInstallerReceivers count: " + receivers.size());
        installerReceivers = new HashSet<>(0);
        for (String receiver : receivers) {
            try {
                Debugger.i("SERV", "createInstallerReceivers: load: " + receiver);
                String loadClassName = getMetaDataString(receiver);
                Class<?> clazz = null;
                if (loadClassName != null) {
                    clazz = Class.forName(loadClassName);
                }

                if (clazz != null) {
                    Constructor<?> ctor = clazz.getConstructor();
                    filterReceiver = (BaseFilterReceiver) ctor.newInstance();
                    if (filterReceiver != null) {
                        if (filterReceiver.isManufacturerMatch()) {
                            IntentFilter filter = filterReceiver.getIntentFilter();
                            this.registerReceiver(filterReceiver, filter);
                            filterReceiver.registerFilterListener(listener);
                            installerReceivers.add(filterReceiver);
                            Debugger.i("SERV", "createInstallerReceivers: add: " + filterReceiver);
                        } else {
                            Debugger.i("SERV", "createInstallerReceivers: skip " + Build.MANUFACTURER + " vs " + filterReceiver);
                        }
                    }
                }
            } catch (Exception e) {
                Debugger.e("SERV", "Fail createInstallerReceivers: load: " + receiver, e);
            }
        }
    }


    /**
     * Number of busy bonks played by the current bonk timer. It is reset to 0 whenever a new timer
     * is created.
     */
    private int bonkCount = 0;
    private TimerTask2 bonkTimer;


    /**
     * Plays up to five busy bonks, one every period milliseconds. The first bonk sounds one period
     * after the call, not at once. A call with playNow false does nothing, and a call while
     * bonkTimer is non-null is ignored. So there is at most one bonk sequence at a time.
     */
    void scheduleBonk(boolean playNow, final long period) {
        if (playNow) {
            if (bonkTimer == null) {
                bonkCount = 0;
                bonkTimer = new TimerTask2() {
                    @Override
                    public void expired() {
                        Debugger.i("SERV", "expired at " + System.currentTimeMillis());
                        // we're in the timer thread!

                        // must post to CoreService thread:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Debugger.i("SERV", "count: " + bonkCount);
                                // The count is checked before it is incremented, so exactly five
                                // bonks play. The sixth expiry only clears bonkTimer, which lets a
                                // later scheduleBonk start over.
                                if (bonkCount < 5) {
                                    bonkCount++;
                                    audioController3.playBusyBonk();

                                    // The same task object is rescheduled for each bonk. Clearing
                                    // bonkTimer on the sixth expiry is what ends the chain.
                                    alarmScheduler.schedule(bonkTimer, period);
                                } else {
                                    bonkTimer = null;
                                }
                            }
                        });
                    }
                };
                alarmScheduler.schedule(bonkTimer, period);
            } else {
                Debugger.w("SERV", "Busy bonk already scheduled.");
                // noop, already scheduled
            }
        }
    }


    /**
     * Completes a pending default callee upgrade once a list of the old default's type
     * (group or contact) is entered. A missing or malformed old default drops the pending upgrade.
     */
    void checkDefaultCalleeUpgrade(List group) {
        if (configHolder.defaultCalleePending) {
            Configuration config = configHolder.getConfig();
            final String calleeDisplay = config != null ? config.defaultCallee.use : null;

            // The stored default is expected to have a type prefix before ":". "G:" marks a group.
            // Any other prefixed value is treated as a contact.
            if (calleeDisplay == null || !calleeDisplay.contains(":")) {
                Debugger.w("SERV", "Had needDefaultCalleeUpgrade but lost old defaultCallee");
                // Bad or missing old default: ignore
                configHolder.defaultCalleePending = false;
            } else {
                final boolean isGroup = calleeDisplay.startsWith("G:");
                // A group default matches list type 1 and a contact default matches type 0. When
                // the types do not match, the upgrade stays pending for a later list.
                if (isGroup && group.type == 1 || (!isGroup && group.type == 0)) {
                    configHolder.upgradeDefaultCallee();
                    configHolder.defaultCalleePending = false;
                }
            }
        }
    }

    public void requestPermission(String[] permissions, int requestCode) {
        // Permissions can only be requested through the floor control activity. With no call
        // controller or class, nothing is asked for.
        Class<?> clazz = callController != null ? callController.getFloorControlClass() : null;
        String[] denied = PermissionHelper.getDeniedPermissionsFiltered(this, permissions, isLocationNeeded(), isMapFeatureEnabled());
        Debugger.i("SERV", "requestPermission: " + denied.length + ", " + isLocationNeeded() + ", " + isMapFeatureEnabled() + ", " + clazz);
        // The activity receives the full requested array, not only the denied subset. The denied
        // subset only decides whether to launch.
        if (denied.length > 0 && clazz != null) {
            Debugger.i("SERV", "pttButtonRelease: requestPerm " + clazz);
            Intent in = new Intent(this, clazz)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra("com.milalia.eptt.android.REQUEST_PERMISSION", true)
                    .putExtra("com.milalia.eptt.android.EXTRA_PERMISSIONS", permissions)
                    .putExtra("com.milalia.eptt.android.EXTRA_PERMISSIONS_REQUEST_CODE", requestCode);
            startActivity(in);
        }
    }

    public TypedCallHistEntry getCallRecord(long id) {
        ConversationCache temp = this.callHistoryRecord;
        if (temp != null) {
            return temp.getConversationById(id);
        } else {
            return null;
        }
    }

    /**
     * Deletes every voice recording file for the call. A file that cannot be deleted is logged,
     * and the rest are still attempted.
     */
    void deleteTalkBurstsForCall(TypedCallHistEntry callRecord) {
        File[] allTalkBursts = this.listVoiceRecordingFiles(callRecord);
        if (allTalkBursts != null) {
            Debugger.i("SERV", "deleteTalkBurstsForCall: count=" + allTalkBursts.length + ", " + callRecord);
            for (File talkBurst : allTalkBursts) {
                try {
                    talkBurst.delete();
                } catch (SecurityException se) {
                    Debugger.w("SERV", "Fail deleteTalkBurstsForCall: " + talkBurst.getName() + ", " + se);
                }
            }
        }
    }


    /**
     * Applies the other side of a call entry: the resolved contacts, else the first participant
     * that is not us, else the originator if it is not us.
     *
     * @return if a contact or call was applied
     */
    private boolean applyCallEntry(IndividualCallEntry item) {
        Configuration config = configHolder.getConfig();
        if (item != null && config != null) {
            if (callbacks != null && callController != null) {
                // Resolved contacts take priority over participants and originator.
                ContactList.Entry[] editedContacts = CallContactResolver.getContacts(item, config, callbacks.getSlot(0));
                if (editedContacts != null) {
                    callController.updateContacts(editedContacts);
                    return true;
                } else if (item.participants != null && item.participants.size() != 0) {
                    if (item.participants != null) {
                        for (CallHistEntry.Participant participant : item.participants) {
                            // Skip ourselves.
                            if (!ListHelper.isSameUser(participant, config.userId, config.username)) {
                                callController.sendCallCommand(0, participant.userId, participant.username);
                                return true;
                            }
                        }
                    }
                } else if (item.originator != null && !ListHelper.isSameUser(item.originator.userId, item.originator.username, config.userId, config.username)) {
                    callController.sendCallCommand(0, item.originator.userId, item.originator.username);
                    return true;
                }
            }
        }
        return false;
    }


    //--------------------------------------------------------------------------------------------
    // Configuration Maintenance Helpers
    //--------------------------------------------------------------------------------------------

    public static void resetKeys(Context ctx) {
        KeyStoreHelper.init(ctx);
    }

    @Override
    public void onScanFinished(boolean noIgnore) {

        if (noIgnore) {
            // Connects to any button only after a scan that should not be ignored, and only when
            // the preferred device is missing or has an invalid Bluetooth address.
            if (this.bleManager != null && (this.bleManager.getPreferred() == null ||
                    !BluetoothAdapter.checkBluetoothAddress(this.bleManager.getPreferred().getAddress()))) {
                this.doBleButtonConnectToAny();
            }
        }
    }

}
