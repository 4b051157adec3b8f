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
    private MainActivity activity;

    public SplashFragment router;
    public GroupPresenceFragment layoutState;
    public SendMessageFragment rightViewFragment;
    public ViewMessageFragment transitionState;
    public RecordingFragment groupState;

    /**
     * usingTwoPane is accepted but not read. Setup is all done in init.
     */
    public FragmentHelper(MainActivity activity, boolean usingTwoPane) {
        init(activity);
    }

    public Fragment findFragmentByTag(String tag) {
        return activity.K().a(tag);
    }

    public Fragment findFragmentById(int id) {
        return activity.K().a(id);
    }

    /**
     * Logging only: it changes no fragment state. parentId stays -1 when the fragment has no view
     * or the view has no parent.
     */
    public void printFragment(Fragment f) {
        if (f != null) {
            Debugger.i("FH", "printFragment: " + f + ", " + f.u() + ", " + f.G() + ", " + f.K() + ", " + f.L() + ", " + f.M() + ", " + f.P() + ", " + f.R() + ", " + f.S() + ", " + f.U());
            ViewGroup frame = (ViewGroup)f.I();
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

    public void addFragment(int container, Fragment f, boolean visible, String tag) {
        // Does nothing while the activity is not running, so callers must retry after resume.
        if (!activity.isActivityRunning()) {
            Debugger.i("FH", "addFragment: skip");
            return;
        }
        FragmentManager manager = activity.K();
        FragmentTransaction transaction = manager.a();
        Debugger.i("FH", "addFragment: " + f +", " + ((f != null) ? f.K(): "null") + ", " + ((f != null) ? f.L(): "null") + ", " + ((f != null) ? f.U(): "null") + ", " + ((f != null) ? f.e(): "null") + ", " + visible + ", " + activity);
        if (f != null) {
            // The container call is skipped when the K() check is true and the L() check is false.
            // Otherwise an attached fragment would be added twice.
            if (!f.K() || f.L()) {
                transaction.a(container, f);
            }
            if (visible) {
                transaction.e(f);
            } else {
                transaction.c(f);
            }
            // A null tag skips that transaction step.
            if (tag != null) {
                transaction.a(tag);
            }
            transaction.d();
        } else {
            // A null fragment only logs the back stack, to help find why it was missing.
            Debugger.w("FH", "Fail addFragment");
            checkBackStack();
        }
    }

    public void hideFragment(Fragment f) {
        Debugger.i("FH", "hideFragment: " + f);
        if (f != null && f.K() && !f.L() && activity.isActivityRunning()) {
            Debugger.i("FH", "hideFragment: hide: " + f);
            FragmentManager manager = activity.K();
            FragmentTransaction transaction = manager.a();
            transaction.c(f);
            transaction.d();
        }
    }

    /**
     * Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry. The
     * IllegalStateException is swallowed, so the stack can stay unchanged.
     */
    public void clearBackStack() {
        FragmentManager manager = activity.K();
        Debugger.i("FH", "clearBackStack: " + manager.c());
        if (activity.isActivityRunning()) {
            try {
                manager.a(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); // clear everything
            } catch (IllegalStateException ex) {
                // the back stack cannot be popped now -- ok to skip the action
                Debugger.w("FH", "clearBackStack: "+ex);
            }
        }
    }

    public void replaceFragment(int container, Fragment f) {
        Debugger.i("FH", "replaceFragment: " + container + ", " + f + ", " + ((f != null) ? f.K(): "null"));
        // Skipped when the fragment is null, the activity is not running, or f.K() is true.
        if (f != null && activity.isActivityRunning() && !f.K()) {
            FragmentManager manager = activity.K();
            FragmentTransaction transaction = manager.a();
            transaction.a(container, f);
            transaction.d();
        }
    }

    /**
     * Despite the name, this performs the same single transaction call as hideFragment, looked up
     * by container id.
     */
    public void deactivateFragment(int id) {
        Fragment f = findFragmentById(id);
        boolean needRemove = (f != null && f.K() && !f.L());
        Debugger.i("FH", "deactivateFragment: " + id + ", " + f + ", " + needRemove);
        if (needRemove && activity.isActivityRunning()) {
            FragmentManager manager = activity.K();
            FragmentTransaction transaction = manager.a();
            transaction.c(f);
            transaction.d();
        }
    }

    public void detachFragment(Fragment f) {
        boolean needDetach = (f != null && f.K() && !f.L());
        Debugger.i("FH", "detachFragment: " + f + ", " + needDetach);
        if (needDetach && activity.isActivityRunning()) {
            Debugger.i("FH", "detachFragment: detach f: " + f);
            FragmentManager manager = activity.K();
            FragmentTransaction transaction = manager.a();
            transaction.b(f); // detaches the fragment from the UI
            transaction.d();
            // This extra manager call follows the commit and is not made in the other methods.
            activity.K().b();
        }
    }

    public void setFragmentDisplayStateByTag(String tag, boolean visible) {
        Fragment f = findFragmentByTag(tag);
        boolean needChange = (f != null && f.K() && !f.L());
        Debugger.i("FH", "setFragmentDisplayState: " + tag + ", " + visible + ", " + f + ", " + needChange);
        if (needChange && activity.isActivityRunning()) {
            FragmentManager manager = activity.K();
            FragmentTransaction transaction = manager.a();
            if (visible) {
                transaction.e(f);
            } else {
                transaction.c(f);
            }
            transaction.d();
        }
    }

    /**
     * A transaction runs only when the state would change. For example, asking to show a fragment
     * whose U() is already true does nothing.
     */
    public void setFragmentDisplayState(Fragment f, boolean visible) {
        if (!activity.isActivityRunning()) {
            Debugger.i("FH", "setFragmentDisplayState: skip: " + visible + ", " + f);
            return;
        }
        Debugger.i("FH", "setFragmentDisplayState: " + f +", " + ((f != null) ? f.K(): "null") + ", " + ((f != null) ? f.L(): "null") + ", " + ((f != null) ? f.U(): "null") + ", " + visible + ", " + ((f != null) ? f.e(): "null") + ", " + activity);
        if (f != null) {
            FragmentManager manager = activity.K();
            FragmentTransaction transaction = manager.a();
            if (f.K() && !f.L()) {
                if (visible && !f.U()) {
                    Debugger.i("FH", "setFragmentDisplayState: show");
                    transaction.e(f);
                    transaction.d();
                } else if (!visible && f.U()) {
                    Debugger.i("FH", "setFragmentDisplayState: hide");
                    transaction.c(f);
                    transaction.d();
                }
            } else if (f.K() && f.L() && visible) {
                Debugger.i("FH", "setFragmentDisplayState: show detached: " + f);
                transaction.a(f);
                transaction.d();
            }
            printFragment(f);
        } else {
            Debugger.w("FH", "Fail setFragmentDisplayState");
            checkBackStack();
        }
    }

    /**
     * Logging only: lists each back stack entry's index and its two fields.
     */
    public void checkBackStack() {
        FragmentManager manager = activity.K();
        int count = manager.c();
        Debugger.i("FH", "checkBackStack: " + count);
        for (int i = 0; i < count; i++) {
            FragmentManager.BackStackEntry entry = manager.b(i);
            if (entry != null) {
                Debugger.i("FH", "checkBackStack["+i+"] "+entry.b()+" \""+entry.a()+"\"");
            }
        }
    }

    /**
     * Recreates router, transitionState, layoutState and groupState on every call.
     * rightViewFragment is kept if it is already set.
     */
    public void init(MainActivity activity) {

        this.activity = activity;

        router = new SplashFragment();
        transitionState = new ViewMessageFragment();
        layoutState = new GroupPresenceFragment();
        groupState = new RecordingFragment();

        Debugger.i("FH", "init: was = " + rightViewFragment);

        // An existing SendMessageFragment in rightViewFragLayout is not reused. rightViewFragment
        // stays null in that case, so callers must expect null.
        if (rightViewFragment == null) {
            Fragment f = activity.K().a(ViewIds.rightViewFragLayout);
            if (f == null || !(f instanceof SendMessageFragment)) {
                rightViewFragment = new SendMessageFragment();
            }
            Debugger.i("FH", "init: create: " + f);
        }

        Debugger.i("FH", "init: " + activity + ", " + rightViewFragment);
    }

}
