/*
 * Wraps an edit view's original key listener to switch a message body between read-only and
 * editable text. Losing focus with text present saves the text and sets input type TYPE_NULL. A
 * click while focused restores multi-line text input, installs this object as key listener, puts
 * back the saved text with the cursor at the end and asks for the soft keyboard. Every KeyListener
 * call is forwarded to the listener captured in the constructor, with one extra left-arrow step in
 * onKeyUp. The constructor must run before setKeyListener(this), or forwarding would reach this
 * object itself.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.milalia.eptt.jcommon.Debugger;

public final class BodyInputController implements KeyListener, View.OnFocusChangeListener, View.OnClickListener {

    private Context context;
    private BodyEditText bodyView;
    private KeyListener originalKeyListener;
    /**
     * Starts at -1 so the first left-arrow release never counts as a repeat.
     */
    private int lastSelectionStart = -1;
    /**
     * Null until saveText runs or focus is lost with text present; onClick restores text only when
     * this is set.
     */
    private Editable savedText = null;

    public BodyInputController(Context context, BodyEditText bodyView) {
        this.context = context;
        this.bodyView = bodyView;
        originalKeyListener = bodyView.getKeyListener();
    }

    public Editable getSavedText() {
        return savedText;
    }

    public void saveText() {
        savedText = bodyView.getText();
    }

    @Override
    public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
        Debugger.i("BEL", "onKeyDown: key=" + keyCode);
        return originalKeyListener.onKeyDown(view, text, keyCode, event);
    }

    @Override
    public void clearMetaKeyState(View view, Editable content, int states) {
        originalKeyListener.clearMetaKeyState(view, content, states);
    }

    @Override
    public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
        Debugger.i("BEL", "onKeyUp: key=" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            int sel = bodyView.getSelectionStart();
            // If the cursor has not moved since the previous left-arrow release, it is moved back
            // one character here. Example: two releases both at 5 put it at 4; at 0 nothing moves.
            if (lastSelectionStart == sel) {
                if (sel > 0) {
                    int newSel = sel - 1;
                    Debugger.i("BEL", "Move sel to " + newSel);
                    bodyView.setSelection(newSel);
                }
            }
            lastSelectionStart = sel;
        }
        return originalKeyListener.onKeyUp(view, text, keyCode, event);
    }

    @Override
    public boolean onKeyOther(View view, Editable text, KeyEvent event) {
        return originalKeyListener.onKeyOther(view, text, event);
    }

    @Override
    public int getInputType() {
        return originalKeyListener.getInputType();
    }

    @Override
    public void onClick(View v) {
        Debugger.i("BEL", "messageBody onClick, hasFocus=" + bodyView.hasFocus()
                + ", inputType=" + bodyView.getInputType());
        // Acts when the view is focused and read-only; on API 25 and below it also acts when the
        // view is already multi-line text, which requests the keyboard again.
        if (bodyView.hasFocus() && (bodyView.getInputType() == EditorInfo.TYPE_NULL ||
                ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) &&
                        (bodyView.getInputType() == (EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE |
                                EditorInfo.TYPE_CLASS_TEXT))))) {
            bodyView.setInputType(EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE |
                    EditorInfo.TYPE_CLASS_TEXT);
            bodyView.setKeyListener(this);
            if (savedText != null) {
                // The text is copied via toString, and the cursor is placed after the last
                // character.
                bodyView.setText(savedText.toString());
                bodyView.setSelection(bodyView.getText().length());
            }

            InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(bodyView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Debugger.i("BEL", "messageBody onFocusChange, hasFocus=" + hasFocus +
                ", length=" + bodyView.length() +
                ", inputType=" + bodyView.getInputType());
        // Only a focus loss with text and an editable type saves the text and locks the view;
        // empty text keeps any earlier savedText.
        if (!hasFocus && bodyView.length() > 0 &&
                bodyView.getInputType() != EditorInfo.TYPE_NULL) {
            savedText = bodyView.getText();
            bodyView.setInputType(EditorInfo.TYPE_NULL);
        }
    }

}
