/*
 * Passes every selection change of the message text field on to one optional listener, as a single
 * cursor position.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The message body field; reports each cursor move to its listener.
 */
public class BodyEditText extends EditText {

    public interface Listener {
        void cursorMoved(int position);
    }

    private Listener listener;

    public BodyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The platform's handling runs first, so the field's selection is already updated when the
        // listener is told.
        super.onSelectionChanged(selStart, selEnd);
        if (listener != null) {
            // Only the start of the selection is reported, so for a selected range the listener
            // gets its first offset.
            listener.cursorMoved(selStart);
        }
    }
}
