/*
 * Bundles screen state: restored is fixed when the object is built, while callMachine and
 * selectedTab stay null until a caller assigns them and can be changed at any time.
 */
package com.milalia.eptt.android.ui.status;

import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.android.ui.RecordedBurstHolder;

/**
 * Screen state handed to the service (CoreServiceBinder.setAttachment) so it outlives the
 * activity: the recording playback position and the tab to come back to.
 */
public class MessageState {
    public final boolean restored;
    public RecordedBurstHolder callMachine;
    public MainTab selectedTab;

    public MessageState(boolean restored) {
        this.restored = restored;
    }
}
