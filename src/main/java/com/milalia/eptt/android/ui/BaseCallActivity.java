/*
 * Serves as a base activity for call screens, adding to the service-bound parent: end-key
 * receivers chosen per device in onCreate and released in onDestroy, action-bar title helpers, a
 * dimming overlay for surveillance calls, typed lookups of list items, and a runtime-permission
 * flow. Permission requests pass through requestPermission or requestPermissions. These skip
 * blocked or already granted permissions, then either ask the system directly or store the request
 * in DialogHelper and show managed dialog 53 (rationale) or 54 (denied). Both dialogs take their
 * text from buildRationaleMessage, which maps each permission to a group and each group to one
 * string resource. The destroyed flag is set after onDestroy and cleared by resetActivityState,
 * and it gates toasts through isActivityRunning.
 */
package com.milalia.eptt.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.milalia.eptt.android.common.IndividualCallEntry;
import com.milalia.eptt.android.common.IndividualCallEntryAlt;
import com.milalia.eptt.android.common.R;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.device.DeviceModels;
import com.milalia.eptt.android.common.location.LocationTracker;
import com.milalia.eptt.android.common.permission.PermissionHelper;
import com.milalia.eptt.android.common.sonim.SonimEndKeyReceiver;
import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.ui.compose.ScreenConfig;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BaseCallActivity extends ServiceBoundActivity implements SonimEndKeyReceiver.EndKeyListener {
    protected static int lastRequestCode = 0;

    /**
     * Maps each permission to a group number so that related permissions share one explanation.
     * Both contacts permissions map to 0 and the three phone permissions map to 3. The constructor
     * sizes are only initial capacity hints.
     */
    private static final Map<String, Integer> permissionGroupCodes = new HashMap<>(9);
    /**
     * Maps a group number to the string resource shown in rationale and denied dialogs. A
     * permission whose group has no entry here adds no text.
     */
    private static final Map<Integer, Integer> permissionMessageIds = new HashMap<>(6);

    static {
        permissionGroupCodes.put(Manifest.permission.READ_CONTACTS, 0);
        permissionGroupCodes.put(Manifest.permission.WRITE_CONTACTS, 0);

        permissionGroupCodes.put(Manifest.permission.ACCESS_FINE_LOCATION, 1);
        permissionGroupCodes.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 1);

        permissionGroupCodes.put(Manifest.permission.RECORD_AUDIO, 2);

        permissionGroupCodes.put(Manifest.permission.READ_PHONE_STATE, 3);
        permissionGroupCodes.put(Manifest.permission.CALL_PHONE, 3);
        permissionGroupCodes.put(Manifest.permission.ANSWER_PHONE_CALLS, 3);

        permissionGroupCodes.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4);

        permissionMessageIds.put(0, R.string.contacts_permissions_msg);
        permissionMessageIds.put(1, R.string.loc_permissions_msg);
        permissionMessageIds.put(2, R.string.microphone_permissions_msg);
        permissionMessageIds.put(3, R.string.phone_permissions_msg);
        permissionMessageIds.put(4, R.string.storage_permissions_msg);

    }

    /**
     * Static, so every instance shares the device checks written in onCreate. Both stay false
     * until the first onCreate runs.
     */
    protected static boolean hasEndKey = false;
    protected static boolean hasPttKey = false;
    public static int defaultRequestCode = 100;

    protected View overlayView;

    /**
     * Holds the last order passed to the group state by setDisplayMode. It starts at 1 and changes
     * only while the service and its group state are available.
     */
    private int displayMode = 1;

    private EndKeyReceiver endKeyReceiver = null;

    private SonimEndKeyReceiver sonimReceiver = null;

    /**
     * Set by enforceFullscreen and cleared in onPause, so the location-prompt path runs at most
     * once per resume unless a caller forces it.
     */
    private boolean dialogShown = false;

    /**
     * Request code of the last system permission request made by requestPermission, or of the last
     * denied dialog shown; -1 until then.
     */
    protected int pendingPermissionCode = -1;

    /**
     * False from creation and set only after super.onDestroy returns, so isActivityRunning still
     * reports true during teardown.
     */
    private boolean destroyed;

    /**
     * Read by isPermissionBlocked: a fine-location request can be held back only while this is
     * false.
     */
    protected boolean locationBlocked;

    /**
     * When true, the action-bar Up button finishes the activity in onOptionsItemSelected.
     */
    protected boolean finishOnHomeUp;

    /**
     * Listens for the two end-key broadcast actions registered in registerEndKeyReceiver and
     * closes the activity on either of them.
     */
    protected class EndKeyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Debugger.i("KEKER", "action= " + action);
            // The null check comes first, so an intent without an action is ignored instead of
            // throwing.
            if (action != null && (action.equals("com.galmerio.android.intent.action.POWER_END_SHORT_PRESS") ||
                    action.equals("jp.galmerio.android.intent.action.END_KEY_PRESSED"))) {
                // closeActivity is overridable, so subclasses can decide what the end key does;
                // here it just finishes.
                closeActivity();
            }
        }
    }

    /**
     * Called from onCreate behind a null check on endKeyReceiver; onDestroy unregisters whatever
     * this field holds.
     */
    private void registerEndKeyReceiver() {
        endKeyReceiver = new BaseCallActivity.EndKeyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galmerio.android.intent.action.POWER_END_SHORT_PRESS");
        filter.addAction("jp.galmerio.android.intent.action.END_KEY_PRESSED");
        registerReceiver(endKeyReceiver, filter);
    }

    /**
     * Registers at most once per instance. The receiver reports end-key presses to this activity's
     * onEndKey, which does nothing here unless a subclass overrides it.
     */
    public void registerSonimReceiver() {
        if (sonimReceiver == null) {
            sonimReceiver = new SonimEndKeyReceiver();
            sonimReceiver.setEndKeyListener(this);
            registerReceiver(sonimReceiver, sonimReceiver.getIntentFilter());
        }
    }

    // Exposure methods.
    //
    @Override
    protected void stopMedia() {
        // Redeclared without change so that classes in this package can call it, because Java's
        // protected access includes the package.
        super.stopMedia();
    }

    protected boolean isServiceConnected() {
        // bound and service are inherited. service is meaningful only while bound is true, which
        // is why the helpers below test bound first.
        return bound;
    }

    protected CoreServiceBinder getService() {
        return service;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    protected void resetActivityState() {
        destroyed = false;
    }

    public int getMessageCount() {
        // Returns 0 both when the service is not bound and when it has no group state, so a caller
        // cannot tell an empty count from a missing connection.
        if (bound) {
            if (service.getGroupState() != null) {
                return service.getGroupState().getMessageCount();
            }
        }
        return 0;
    }

    public boolean isActivityRunning() {
        Debugger.i("ABA", "isActivityRunning: " +
                destroyed + ", " + bound + ", " + isFinishing() + ", " + service);
        // Only the destroyed flag decides the result; an activity that is finishing but not yet
        // destroyed still counts as running.
        return (!destroyed);
    }

    protected void killApp() {
        int apiLevel = Build.VERSION.SDK_INT;
        int pid = android.os.Process.myPid();
        Debugger.e("ABA", "killMe: " + pid + ", " + apiLevel);
        // Removes the task first and then kills this process, so nothing after killProcess in the
        // caller runs.
        finishAndRemoveTask();
        android.os.Process.killProcess(pid);
    }

    protected void closeActivity() {
        finish();
    }

    public void showAppSettings() {
        Debugger.w("ABA", "showAppSettings");
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens the system details page for this app's own package, where the user can grant
        // permissions. The result arrives with request code 10001.
        i.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(i, 10001);
    }

    public void showActionFailed() {
        Debugger.w("ABA", "showContextMenuFailure");
        // Posted to the UI thread so that it can be called from any thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(BaseCallActivity.this, R.string.actionFailed);
            }
        });
    }

    protected void showOptionsMenu() {
        // Prefers the toolbar's overflow menu when the layout has a toolbar with this id;
        // otherwise it falls back to the classic options menu.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            toolbar.showOverflowMenu();
        } else {
            openOptionsMenu();
        }
    }

    @Override
    protected int getAlertCallRingTime() {
        return super.getAlertCallRingTime();
    }

    @Override
    protected Configuration getConfiguration() {
        return super.getConfiguration();
    }

    protected void showConfirmDialog(int messageCode, String selectedId,
                                     String acceptText, DialogInterface.OnClickListener acceptListener,
                                     DialogInterface.OnClickListener cancelListener) {
        DialogHelper.showConfirmDialog(this, messageCode, selectedId, acceptText, acceptListener,
                cancelListener);
    }

    public void setCallParameter(int key, int value) {
        // The parameter is silently dropped when the service is not bound or has no group state.
        if (bound) {
            if (service.getGroupState() != null) {
                service.getGroupState().updateStatus(key, value);
            }
        }
    }

    public void setTitleOnly(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        // If the layout has the toolbar, it becomes the support action bar. Otherwise any existing
        // action bar is used, and with neither, the title is only logged.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            // A null title shows as empty text.
            actionBar.setTitle(title != null ? title : "");
        }
        Debugger.w("ABA", "displayOnlyActionBarTitle: " + title +
                ", " + toolbar + ", " + actionBar);
    }

    public void setTitleWithUpIcon(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Pairs with onOptionsItemSelected, which finishes on Up only when finishOnHomeUp is
            // set.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(title != null ? title : "");
        }
        Debugger.w("ABA", "displayUpIcon: " + title +
                ", " + toolbar + ", " + actionBar);
    }

    protected void enforceFullscreen(boolean fullscreen) {
        // Runs when forced, or when the call is connected, the check has not run since the last
        // pause and no session is busy. Despite its name it changes no window flags: it stops
        // ringing and, if location services are off, shows the permission dialog with id 6.
        if ((fullscreen || (isConnected() && !dialogShown &&
                !isSessionBusy()))) {
            stopRinging();
            dialogShown = true;
            if (!LocationTracker.isLocationEnabled(this)) {
                showDialog(6);
            }
        }
    }

    void setWindowFullscreen(boolean fs) {
        Debugger.i("Base", "goFullscreen: " + fs + ", " + getWindow());
        if (getWindow() != null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (fs) {
                // FLAG_FULLSCREEN is added only when surveillance calls are enabled in the
                // configuration, but it is cleared unconditionally when fs is false.
                if (getConfiguration() != null &&
                        getConfiguration().enableSurveillanceCall.use) {
                    lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                }
            } else {
                lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            // The changed flags take effect only after they are written back with setAttributes.
            getWindow().setAttributes(lp);
        }
    }

    protected void showOverlay(boolean enable) {
        Debugger.i("Base", "showOverlay: " + enable);
        setWindowFullscreen(enable);
        // The decor's root view is the window's top container, so an overlay added to it covers
        // the whole activity.
        final ViewGroup vg = (ViewGroup) getWindow().getDecorView().getRootView();
        int flags = 0;
        if (enable) {
            // Builds at most one overlay. A second enable while one exists adds nothing and leaves
            // flags at 0, so that call clears low-profile mode.
            if (overlayView == null && getConfiguration() != null &&
                    getConfiguration().enableSurveillanceCall.use) {
                int bri = getConfiguration().surveillanceCallBrightness.use;
                // Values above 100 are clamped. A higher brightness produces a more transparent
                // overlay.
                bri = bri > 100 ? 100 : bri;
                // Range for android alpha is 0 - 255
                // Configured brightness range is 0 - 100
                int ia = (int) (bri * 2.55f);
                // Example: brightness 40 gives 40 * 2.55 = 102, so alpha = 255 - 102 = 153.
                // Brightness 100 gives alpha 0 (fully transparent), and brightness 0 gives alpha
                // 255 (opaque black).
                ia = 255 - ia;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                overlayView = new View(this);
                // Multiplying by 0x01000000 shifts alpha into the top byte with RGB zero,
                // producing black at that alpha. Alpha 153 yields 0x99000000; values above 127
                // wrap to negative ints that carry the same bits.
                overlayView.setBackgroundColor(ia * 0x01000000);
                vg.addView(overlayView, lp);
                // Low-profile mode dims the system bars while the overlay is shown.
                flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
        } else {
            if (overlayView != null) {
                vg.removeView(overlayView);
                overlayView = null;
            }
        }

        View decor = getWindow().getDecorView();
        if (decor != null) {
            // Applied in both directions: when disabling, flags is 0, which restores the normal
            // system bars.
            decor.setSystemUiVisibility(flags);
        }
    }

    public void setDisplayMode(int mode) {
        if (bound) {
            if (service.getGroupState() != null) {
                // displayMode changes only together with the order sent to the group state.
                displayMode = mode;
                service.getGroupState().setOrder(mode);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate so the static flags are ready for any code it runs.
        hasEndKey = DeviceModels.isExtendedRugged();
        hasPttKey = DeviceModels.isLegacyRugged();

        DeviceModels.isAlpsTeloOrN58();

        // Window features must be requested before content is added, so this call precedes
        // super.onCreate and any layout it may set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ScreenConfig.applyOrientation(this);

        // At most one of the two end-key receivers is registered: the intent-action receiver on
        // the models matched here, otherwise the listener-based one on devices it recognises.
        if (DeviceModels.isGalmerioE4710OrE4610() && endKeyReceiver == null) {
            registerEndKeyReceiver();
        } else if (SonimEndKeyReceiver.isEndKeyDevice()) {
            registerSonimReceiver();
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Ids 6 and 53 to 55 are permission dialogs built from the request stored in DialogHelper:
        // 6 from enforceFullscreen, 53 rationale, 54 denied and 55 from showFatalError. Ids 34 to
        // 42 are alert dialogs, and any other id goes to the superclass.
        switch (id) {
            case 6:
            case 53:
            case 54:
            case 55:
                return DialogHelper.createPermissionDialog(this, id);
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                return DialogHelper.createAlertDialog(this, id);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before super.onDestroy and their fields cleared, so a
        // repeated call does nothing.
        if (endKeyReceiver != null) {
            unregisterReceiver(endKeyReceiver);
            endKeyReceiver = null;
        }
        if (sonimReceiver != null) {
            unregisterReceiver(sonimReceiver);
            sonimReceiver = null;
        }
        super.onDestroy();
        // Set after super.onDestroy so that isActivityRunning is still true while the superclass
        // tears down.
        destroyed = true;
    }

    /**
     * Handle special cases of key presses
     *
     * @param keyCode event key code
     * @param event   event instance
     * @return true when the event is handled
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Uses the event's own key code rather than the parameter. The menu key opens the toolbar
        // overflow or the options menu, and the event is consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            showOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onEndKey() {
        // No action on the Sonim end key.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Debugger.w("ABA", "onOptionsItemSelected: " + item.getItemId());
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up finishes only when finishOnHomeUp is set; either way the item is still passed to
            // the superclass.
            if (finishOnHomeUp) {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so the next enforceFullscreen after a resume can run its checks again.
        dialogShown = false;
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Debugger.w("ABA", "onRequestPermissionsResult " +
                requestCode + ", " + PermissionHelper.allGranted(grantResults));
        // Only logs whether every permission was granted before delegating.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        if (isSessionBusy()) {
            // While a session is busy, managed dialog 14 is dropped before the activity resumes.
            removeDialog(14);
        }
        super.onResume();
    }

    @Override
    protected PlatformInfo getPlatformInfo() {
        return super.getPlatformInfo();
    }

    public void showToast(Context context, String toastText) {
        // Dropped once the activity has been destroyed.
        if (isActivityRunning()) {
            Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
        }
    }

    public void showPermissionsRationale(String[] permissions, int requestCode) {
        boolean finishing = isFinishing();
        // askable keeps only missing permissions, or is null if none are missing; the denied
        // filter below narrows the list again.
        String[] askable = getAskablePermissions(permissions, this);
        if (!finishing && askable != null && askable.length >= 1) {
            String message;
            String[] actual = PermissionHelper.getDeniedPermissions(this, askable);
            message = buildRationaleMessage(actual);
            // An empty message means none of the missing permissions has a group text, so no
            // dialog is shown.
            if (message.length() > 0) {
                Debugger.w("ABA", "showPermissionsRationale: " + message);
                DialogHelper.clearPermissionDialogs(this);
                DialogHelper.setPermissionRequest(actual, message, requestCode);
                // Removing first forces onCreateDialog to build a fresh dialog from the newly
                // stored request; showDialog alone would reuse the cached one.
                removeDialog(53);
                showDialog(53);
            }
        }
    }

    public void showToast(Context context, final int resId) {
        if (isActivityRunning()) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the adapter item at position only when its class equals clazz exactly, so subclasses
     * are rejected. Asking for TypedCallHistEntry also accepts IndividualCallEntry and
     * IndividualCallEntryAlt items. A null adapter or clazz, a negative position or a null item
     * gives null. Example: with clazz TypedCallHistEntry, an IndividualCallEntryAlt item is
     * returned.
     */
    public Object getListItem(ListAdapter adapter, int position, Class<?> clazz) {
        Object o = null;
        if (adapter != null && position >= 0 && clazz != null) {
            o = adapter.getItem(position);
            Debugger.i("ABA", "getItem: class: " +
                    adapter + ", " + position + ", " + clazz + ", " + o);
            if (o != null && (o == null ||
                    o.getClass().equals(clazz) ||
                    (clazz.equals(TypedCallHistEntry.class) &&
                            (o.getClass().equals(IndividualCallEntry.class) ||
                             o.getClass().equals(IndividualCallEntryAlt.class))))) {
                // Ok
            } else {
                Debugger.w("ABA", "Fail getItem: class: " +
                        adapter + ", " + position + ", " + clazz);
                o = null;
            }
        } else {
            Debugger.w("ABA", "Fail getItem: invalid: " +
                    adapter + ", " + position + ", " + clazz);
        }
        return o;
    }

    protected void showFatalError(String message) {
        // The message is only logged; the dialog text comes from message code 18 set in
        // DialogHelper. Dialog 0 and any cached dialog 55 are removed so the fatal dialog is built
        // fresh.
        boolean finishing = isFinishing();
        Debugger.e("ABA", "showFatal finishing=" + finishing +
                ", msg=" + message);
        if (!finishing) {
            DialogHelper.setMessageCode(18);
            removeDialog(0);
            removeDialog(55);
            showDialog(55);
        }
    }

    public Object getExpandableItem(ExpandableListView expList,
                                    ExpandableListAdapter adapter, long packed, Class<?> clazz) {
        // Only child rows are read. A group position, or a null expList, leaves both positions at
        // -1, and the method returns null.
        boolean isChild = false;
        if (expList != null) {
            if (ExpandableListView.getPackedPositionType(packed) ==
                    ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                isChild = true;
            }
        }
        int childPosition = -1;
        int groupPosition = -1;
        if (isChild) {
            // The packed long encodes the row type, group and child, which the static helpers
            // decode. Example: group 2, child 0 reads adapter.getChild(2, 0).
            childPosition = ExpandableListView.getPackedPositionChild(packed);
            groupPosition = ExpandableListView.getPackedPositionGroup(packed);
        }
        Object o = null;
        if (adapter != null && childPosition >= 0 && groupPosition >= 0 && clazz != null) {
            o = adapter.getChild(groupPosition, childPosition);
            Debugger.s("ABA", "getItem: class: " + adapter +
                    ", " + packed +
                    ", " + groupPosition +
                    ", " + childPosition +
                    ", " + clazz +
                    ", " + isChild +
                    ", " + o);
            // Applies the same exact-class rule as getListItem.
            if (o != null && (o == null ||
                    o.getClass().equals(clazz) ||
                    (clazz.equals(TypedCallHistEntry.class) &&
                            (o.getClass().equals(IndividualCallEntry.class) ||
                             o.getClass().equals(IndividualCallEntryAlt.class))))) {
                // Ok
            } else {
                Debugger.w("ABA", "Fail getItem: class: " + adapter +
                        ", " + packed +
                        ", " + groupPosition +
                        ", " + childPosition +
                        ", " + clazz);
                o = null;
            }
        } else {
            Debugger.w("ABA", "Fail getItem: invalid: " + adapter +
                    ", " + packed +
                    ", " + clazz);
        }
        return o;
    }

    /** The user confirmed the permission-denied dialog: the app's settings page lets them grant it. */
    public void onPermissionDenied() {
        showAppSettings();
    }

    public void showPermissionDenied(int requestCode, String[] permissions,
                                     int[] grantResults) {
        // Works like showPermissionsRationale but shows dialog 54 and records requestCode in
        // pendingPermissionCode. Permissions that are already granted are left out of the message.
        boolean finishing = isFinishing();
        Debugger.w("ABA", "showPermissionDenied rc=" + requestCode +
                ", f=" + finishing);
        if (!finishing) {
            String message;
            String[] denied = PermissionHelper.getDeniedPermissions(this, permissions);
            message = buildRationaleMessage(denied);
            if (message.length() > 0) {
                Debugger.w("ABA", "showPermissionDenied: " + message);
                DialogHelper.clearPermissionDialogs(this);
                pendingPermissionCode = requestCode;
                DialogHelper.setPermissionRequest(denied, message, requestCode);
                removeDialog(54);
                showDialog(54);
            }
        }
    }

    /**
     * Asks for one permission. Nothing happens when isPermissionBlocked holds or the permission is
     * already granted. Otherwise, if the system says a rationale should be shown, dialog 53 is
     * shown instead of the system request; only the direct request records pendingPermissionCode.
     */
    public void requestPermission(String permission, int requestCode, boolean emergency) {
        DialogHelper.clearPermissionDialogs(this);
        if ((isPermissionBlocked(permission, emergency) ||
                PermissionHelper.checkPermission(this, permission)) == false) {
            // Double negation: this branch is taken when the permission is missing.
            if (!isPermissionMissing(permission, this) == false) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    showPermissionRationale(permission, requestCode);
                } else {
                    Debugger.w("ABA", "requestPermission " + permission + ", " + requestCode);
                    DialogHelper.clearPermissionDialogs(this);
                    pendingPermissionCode = requestCode;
                    ActivityCompat.requestPermissions(this,
                            new String[]{permission}, requestCode);
                }
            } else {
                Debugger.w("ABA", "requestPermission never " +
                        permission + ", " + requestCode);
            }
        } else {
            Debugger.w("ABA", "requestPermission skip " +
                    permission + ", " + requestCode + ", " + Build.VERSION.SDK_INT);
        }
    }

    /**
     * Unlike requestPermission, this does not set pendingPermissionCode. Null or empty input
     * returns at once.
     */
    public void requestPermissions(String[] permissions, int requestCode, boolean checkRationale, boolean emergency) {
        if (permissions == null || permissions.length < 1) {
            return;
        }

        // Check Rationale for all
        ArrayList<String> requests = new ArrayList<>();

        boolean explain = false;
        for (String permission : permissions) {
            if ((isPermissionBlocked(permission, emergency) ||
                    PermissionHelper.checkPermission(this, permission)) == false) {
                if (!isPermissionMissing(permission, this)) {
                    Debugger.w("ABA", "requestPermissionArray never " +
                            permission + ", " + requestCode);
                } else {
                    // With checkRationale set, the first missing permission that needs a rationale
                    // stops the loop, and the rationale then covers every missing permission in
                    // the original array. Example: audio granted, phone missing without rationale,
                    // contacts missing with rationale: the loop breaks at contacts, and the dialog
                    // lists the phone and contacts texts.
                    explain = checkRationale &&
                            ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    if (explain) {
                        break;
                    }
                    Debugger.w("ABA", "requestPermissionArray " +
                            permission + ", " + requestCode);
                    requests.add(permission);
                }
            }
        }
        Debugger.w("ABA", "requestPermissionArray: show: " + requests.size());
        DialogHelper.clearPermissionDialogs(this);
        if (explain) {
            showPermissionsRationale(permissions, requestCode);
        } else {
            // Only missing, unblocked permissions are requested, all in one system request under
            // requestCode.
            if (requests.size() > 0) {
                DialogHelper.clearPermissionDialogs(this);
                ActivityCompat.requestPermissions(this, requests.toArray(new String[requests.size()]), requestCode);
            }
        }
    }

    /**
     * Single-permission version of the rationale dialog, with text from the permission's group. A
     * permission with no group shows nothing.
     */
    private void showPermissionRationale(final String permission, int requestCode) {
        boolean finishing = isFinishing();
        if (!finishing && isPermissionMissing(permission, this) && permission != null) {
            if (permissionGroupCodes.containsKey(permission) &&
                    permissionMessageIds.containsKey(permissionGroupCodes.get(permission))) {
                Debugger.w("ABA", "showPermissionRationale " + permission);
                String message = getString(permissionMessageIds.get(permissionGroupCodes.get(permission)));
                DialogHelper.clearPermissionDialogs(this);
                DialogHelper.setPermissionRequest(new String[]{permission}, message, requestCode);
                removeDialog(53);
                showDialog(53);
            }
        }
    }

    /**
     * Requests the permissions directly before Android O, otherwise shows the rationale first.
     */
    protected void requestPermissionsCompat(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before O, checkRationale is on and emergency is off, so blocked permissions are
            // skipped.
            requestPermissions(permissions, requestCode, true, false);
        } else {
            showPermissionsRationale(permissions, requestCode);
        }
    }

    /**
     * Collects distinct group numbers first, so permissions sharing a group add their text only
     * once, each followed by two newlines. Example: READ_CONTACTS plus WRITE_CONTACTS give one
     * contacts text. HashSet iteration leaves the order of several groups unspecified. Null and
     * unmapped entries are skipped, and the result is empty when none remain.
     */
    private String buildRationaleMessage(String[] permissions) {
        String message = "";
        Set<Integer> pcs = new HashSet<>();
        for (String p : permissions) {
            if (p != null) {
                if (permissionGroupCodes.containsKey(p)) {
                    Debugger.w("ABA", "showPermissionRationale " + p);
                    pcs.add(permissionGroupCodes.get(p));
                }
            }
        }
        for (Integer pgc : pcs) {
            if (permissionMessageIds.containsKey(pgc)) {
                Debugger.w("ABA", "showPermissionRationale " + pgc);
                message += getString(
                        permissionMessageIds.get(pgc)) + "\n\n";
            }
        }
        return message;
    }

    /**
     * Fine location counts as blocked while locationBlocked is false, the call is not connected,
     * the speaker is off and it is not an emergency. Storage counts as blocked whenever isMuted is
     * false, and every other permission is never blocked.
     */
    private boolean isPermissionBlocked(String permission, boolean emergency) {
        return ((Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) &&
                !locationBlocked && !isConnected() &&
                !isSpeakerOn() && !emergency) ||
                (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) &&
                        isMuted() == false));
    }

    /**
     * Returns the permissions that can still be asked for, or null if there are none.
     */
    public static String[] getAskablePermissions(String[] permissions, Activity activity) {
        ArrayList<String> permms = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                Debugger.s("ABA", "getAskablePermissions: check: " + permission);
                if (isPermissionMissing(permission, activity)) {
                    Debugger.s("ABA", "getAskablePermissions: askable: " + permission);
                    permms.add(permission);
                }
            }
        }
        // Returns null rather than an empty array when nothing is missing or permissions is null,
        // so callers must check for null.
        return permms.size() > 0 ? permms.toArray(new String[permms.size()]) : null;
    }

    public static boolean isPermissionMissing(String permission, Activity activity) {
        // A permission is missing when PermissionHelper.checkPermission reports it as not granted.
        return !PermissionHelper.checkPermission(activity, permission);
    }

}
