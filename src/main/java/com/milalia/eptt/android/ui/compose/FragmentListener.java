package com.milalia.eptt.android.ui.compose;

import androidx.fragment.app.Fragment;

import com.milalia.eptt.android.ui.UiCallbacks;
import com.milalia.eptt.core.common.List;

/*
 * extends UiCallbacks with fragment related callbacks
 */

public interface FragmentListener extends UiCallbacks {

    /**
     * These callbacks follow the life of a fragment: resumed, message result, list updated, finished,
     * list removed, shown.
     */
    void onFragmentResumed(Fragment f);

    /**
     * action, state and current are passed on unchanged; any meaning comes from the caller.
     */
    void onMessageResult(Fragment f, int action, int state, int current);

    void onFragmentListUpdate(Fragment f, List list);

    void onFragmentFinished(Fragment f);

    void onFragmentListRemoved(Fragment f, List list);

    void onFragmentShown(Fragment f);

}
