/*
 * Wraps the activity's support FragmentManager to add, show, hide, attach and detach fragments,
 * and logs fragment and back stack state through Debugger along the way. Each method that commits
 * a transaction or pops the back stack first checks activity.isActivityRunning(), and most also
 * check the fragment's added and detached flags, so a request that cannot apply commits nothing.
 * Every transaction is committed with commitAllowingStateLoss. Such a commit goes through even
 * after the activity has saved its state, but the change can be lost if that state is later
 * restored. The constructor runs init, which binds the activity every method reads and builds the
 * public fragment instances that callers pass back in.
 */
package com.milalia.eptt.android.ui.compose;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ids.ViewIds;

import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Helper class for adding, replacing, showing, hiding and detaching the activity's fragments,
 * plus logging of their state
 */
public class FragmentHelper {
    /**
     * Set in init and dereferenced by every other method, so it must be non-null before any of
     * them runs.
     */
    private MainActivity activity;

    /**
     * Filled by init, so all five are non-null once the constructor returns; they are plain public
     * fields and callers may overwrite them.
     */
    public SplashFragment splashFragment;
    public GroupPresenceFragment groupPresenceFragment;
    public SendMessageFragment sendMessageFragment;
    public ViewMessageFragment viewMessageFragment;
    public RecordingFragment recordingFragment;

    public FragmentHelper(MainActivity activity, boolean usingTwoPane) {
        init(activity);
    }

    /**
     * Both lookups go to the activity's support FragmentManager and return null when nothing
     * matches the tag or container id.
     */
    public Fragment findFragmentByTag(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public Fragment findFragmentById(int id) {
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    /**
     * Logs the fragment's id, tag and lifecycle flags, then its root view, that view's parent and
     * the parent's id. A null fragment logs nothing, and -1 stands for a missing view or parent.
     * Because of the cast, the root view is expected to be a ViewGroup.
     */
    public void printFragment(Fragment f) {
        if (f != null) {
            Debugger.i("FH", "printFragment: " + f + ", " + f.getId() + ", " + f.getTag() + ", " + f.isAdded() + ", " + f.isDetached() + ", " + f.isHidden() + ", " + f.isMenuVisible() + ", " + f.isRemoving() + ", " + f.isResumed() + ", " + f.isVisible());
            ViewGroup frame = (ViewGroup)f.getView();
            ViewParent parent = null;
            if (frame != null) {
                parent = frame.getParent();
            }
            int parentId = -1;
            if (parent != null) {
                parentId = ((View)parent).getId();
            }
            Debugger.i("FH", "printFragment: parent id: " + frame + ", " + parent + ", " + parentId);
        }
    }

    /**
     * Adds, shows or hides, and optionally records a back stack entry, all in one transaction.
     * Example: addFragment(c, f, false, null) for an f already added and attached skips the add,
     * only hides f, and pushes no back stack entry.
     */
    public void addFragment(int container, Fragment f, boolean visible, String tag) {
        // Requests made while the activity reports it is not running are dropped, not queued for
        // later.
        if (!activity.isActivityRunning()) {
            Debugger.i("FH", "addFragment: skip");
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Debugger.i("FH", "addFragment: " + f +", " + ((f != null) ? f.isAdded(): "null") + ", " + ((f != null) ? f.isDetached(): "null") + ", " + ((f != null) ? f.isVisible(): "null") + ", " + ((f != null) ? f.getActivity(): "null") + ", " + visible + ", " + activity);
        if (f != null) {
            // The container call is skipped when the fragment is added and not detached.
            // Otherwise an attached fragment would be added twice.
            if (!f.isAdded() || f.isDetached()) {
                transaction.add(container, f);
            }
            // Visibility is set in the same transaction as the add, so a fragment added hidden is
            // never shown first.
            if (visible) {
                transaction.show(f);
            } else {
                transaction.hide(f);
            }
            // With a tag, popping the back stack reverses the whole transaction, the add included;
            // with null, back cannot undo it.
            if (tag != null) {
                transaction.addToBackStack(tag);
            }
            transaction.commitAllowingStateLoss();
        } else {
            Debugger.w("FH", "Fail addFragment");
            // A null fragment commits nothing; the back stack entries are logged instead.
            checkBackStack();
        }
    }

    /**
     * Does nothing unless f is added, not detached and the activity is running. Current visibility
     * is not compared, so hiding an already hidden fragment still commits a transaction.
     */
    public void hideFragment(Fragment f) {
        Debugger.i("FH", "hideFragment: " + f);
        if (f != null && f.isAdded() && !f.isDetached() && activity.isActivityRunning()) {
            Debugger.i("FH", "hideFragment: hide: " + f);
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.hide(f);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * The entry count is logged before popping. A null name with POP_BACK_STACK_INCLUSIVE pops
     * every entry, and the pop is asynchronous, so the stack may not be empty yet when this
     * returns.
     */
    public void clearBackStack() {
        FragmentManager manager = activity.getSupportFragmentManager();
        Debugger.i("FH", "clearBackStack: " + manager.getBackStackEntryCount());
        if (activity.isActivityRunning()) {
            try {
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); // clear everything
            } catch (IllegalStateException ex) {
                // the back stack cannot be popped now -- ok to skip the action
                Debugger.w("FH", "clearBackStack: "+ex);
            }
        }
    }

    /**
     * Uses add, so any fragment already in the container stays and both views share it. No back
     * stack entry is recorded.
     */
    public void replaceFragment(int container, Fragment f) {
        Debugger.i("FH", "replaceFragment: " + container + ", " + f + ", " + ((f != null) ? f.isAdded(): "null"));
        // Skipped when the fragment is null, the activity is not running, or f.isAdded() is true.
        if (f != null && activity.isActivityRunning() && !f.isAdded()) {
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(container, f);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Same checks and hide as hideFragment, but the fragment is whichever one findFragmentById
     * resolves for id; an empty container commits nothing.
     */
    public void hideFragmentById(int id) {
        Fragment f = findFragmentById(id);
        boolean needRemove = (f != null && f.isAdded() && !f.isDetached());
        Debugger.i("FH", "deactivateFragment: " + id + ", " + f + ", " + needRemove);
        if (needRemove && activity.isActivityRunning()) {
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.hide(f);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Detach tears down f's view hierarchy while the FragmentManager keeps the instance, so
     * setFragmentDisplayState(f, true) can attach it again later.
     */
    public void detachFragment(Fragment f) {
        boolean needDetach = (f != null && f.isAdded() && !f.isDetached());
        Debugger.i("FH", "detachFragment: " + f + ", " + needDetach);
        if (needDetach && activity.isActivityRunning()) {
            Debugger.i("FH", "detachFragment: detach f: " + f);
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.detach(f); // detaches the fragment from the UI
            transaction.commitAllowingStateLoss();
            // Runs the commit now instead of on a later main-thread pass, so f.isDetached()
            // already reads true when this returns.
            activity.getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Looks the fragment up by tag, then shows or hides it without comparing against its current
     * visibility. Unlike setFragmentDisplayState, it leaves a detached fragment alone.
     */
    public void setFragmentDisplayStateByTag(String tag, boolean visible) {
        Fragment f = findFragmentByTag(tag);
        boolean needChange = (f != null && f.isAdded() && !f.isDetached());
        Debugger.i("FH", "setFragmentDisplayState: " + tag + ", " + visible + ", " + f + ", " + needChange);
        if (needChange && activity.isActivityRunning()) {
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            if (visible) {
                transaction.show(f);
            } else {
                transaction.hide(f);
            }
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * A transaction runs only when the state would change. For example, asking to show a fragment
     * that is already visible does nothing.
     */
    public void setFragmentDisplayState(Fragment f, boolean visible) {
        if (!activity.isActivityRunning()) {
            Debugger.i("FH", "setFragmentDisplayState: skip: " + visible + ", " + f);
            return;
        }
        Debugger.i("FH", "setFragmentDisplayState: " + f +", " + ((f != null) ? f.isAdded(): "null") + ", " + ((f != null) ? f.isDetached(): "null") + ", " + ((f != null) ? f.isVisible(): "null") + ", " + visible + ", " + ((f != null) ? f.getActivity(): "null") + ", " + activity);
        if (f != null) {
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // Cases: added, attached and hidden with visible true commits show; added and shown
            // with visible false commits hide; detached with visible true commits attach, which
            // rebuilds the view; detached with visible false, or not added at all, commits
            // nothing.
            if (f.isAdded() && !f.isDetached()) {
                if (visible && !f.isVisible()) {
                    Debugger.i("FH", "setFragmentDisplayState: show");
                    transaction.show(f);
                    transaction.commitAllowingStateLoss();
                } else if (!visible && f.isVisible()) {
                    Debugger.i("FH", "setFragmentDisplayState: hide");
                    transaction.hide(f);
                    transaction.commitAllowingStateLoss();
                }
            } else if (f.isDetached() && visible) {
                Debugger.i("FH", "setFragmentDisplayState: show detached: " + f);
                transaction.attach(f);
                transaction.commitAllowingStateLoss();
            }
            // Commits run asynchronously, so the flags printed here may still show the state from
            // before this call's transaction.
            printFragment(f);
        } else {
            Debugger.w("FH", "Fail setFragmentDisplayState");
            checkBackStack();
        }
    }

    /**
     * Read-only: logs the entry count and each entry's id and name, from the bottom of the stack
     * at index 0 upward.
     */
    public void checkBackStack() {
        FragmentManager manager = activity.getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        Debugger.i("FH", "checkBackStack: " + count);
        for (int i = 0; i < count; i++) {
            FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(i);
            if (entry != null) {
                Debugger.i("FH", "checkBackStack["+i+"] "+entry.getId()+" \""+entry.getName()+"\"");
            }
        }
    }

    /**
     * Recreates splashFragment, viewMessageFragment, groupPresenceFragment and recordingFragment
     * on every call. sendMessageFragment is kept if it is already set.
     */
    public void init(MainActivity activity) {

        this.activity = activity;

        // Fresh objects on every call, so instances from an earlier call are no longer held here
        // even if the FragmentManager still has them added.
        splashFragment = new SplashFragment();
        viewMessageFragment = new ViewMessageFragment();
        groupPresenceFragment = new GroupPresenceFragment();
        recordingFragment = new RecordingFragment();

        Debugger.i("FH", "init: was = " + sendMessageFragment);

        // An existing SendMessageFragment in rightViewFragLayout is reused; otherwise a new one
        // is created.
        if (sendMessageFragment == null) {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(ViewIds.rightViewFragLayout);
            if (f == null || !(f instanceof SendMessageFragment)) {
                sendMessageFragment = new SendMessageFragment();
            } else {
                sendMessageFragment = (SendMessageFragment) f;
            }
            Debugger.i("FH", "init: create: " + f);
        }

        Debugger.i("FH", "init: " + activity + ", " + sendMessageFragment);
    }

}
