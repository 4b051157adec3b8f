package com.milalia.eptt.android.ui.compose;

import androidx.fragment.app.Fragment;

import com.milalia.eptt.android.ui.UiCallbacks;
import com.milalia.eptt.core.common.List;

/*
 * extends UiCallbacks with fragment related callbacks
 */

public interface FragmentListener extends UiCallbacks {

    /**
     * These callbacks follow the life of a fragment: added, transitioned, list updated, removed,
     * list removed, shown.
     */
    void onFragmentAdded(Fragment f);

    /**
     * transit, enter and exit are passed on unchanged; any meaning comes from the caller.
     */
    void onFragmentTransition(Fragment f, int transit, int enter, int exit);

    void onFragmentListUpdate(Fragment f, List list);

    void onFragmentRemoved(Fragment f);

    void onFragmentListRemoved(Fragment f, List list);

    void onFragmentShown(Fragment f);

}
