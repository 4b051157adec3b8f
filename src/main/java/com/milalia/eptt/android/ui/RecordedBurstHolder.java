/*
 * Mutable record pairing a recorded talk burst with its offsets, speaker id, flags and type, which
 * starts at 0.
 */
package com.milalia.eptt.android.ui;

import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;

public class RecordedBurstHolder {
    public int type = 0;
    public RecordedTalkBurst talkBurst;
    public int startOffset;
    public int endOffset;
    public int speakerId;
    public int flags;
}
