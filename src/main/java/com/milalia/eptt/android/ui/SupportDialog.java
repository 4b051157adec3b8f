/*
 * An AlertDialog subclass built through a nested Builder, which creates the dialog up front and
 * configures that one instance step by step. The options menu holds a single item, which opens
 * EmailSupportActivity from the owning activity. Touch blocking sets two window flags, so touches
 * outside the dialog reach the windows behind it, while onTouchEvent consumes the dialog's own
 * touches without the default handling.
 */
package com.milalia.eptt.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import app.ids.ResStrings;

import com.milalia.eptt.jcommon.Debugger;

public class SupportDialog extends AlertDialog {
    /**
     * Needed to start the support screen; set once in init.
     */
    private FragmentActivity activity;
    /**
     * Mirrors the window flags, and onTouchEvent reads it on every event.
     */
    private boolean touchBlocked;

    public static class Builder {
        private FragmentActivity activity;
        /**
         * Created in the constructor and changed by each with* call, so create returns the same
         * object every time it is called.
         */
        private AlertDialog dialog;

        public Builder(FragmentActivity activity) {
            this.activity = activity;
            dialog = new SupportDialog(activity);
        }

        public Builder withIcon(int resId) {
            dialog.setIcon(resId);
            return this;
        }

        public Builder withTitle(String text) {
            dialog.setTitle(text);
            return this;
        }

        public Builder withTitleRes(int id) {
            dialog.setTitle(id);
            return this;
        }

        public Builder withMessage(String text) {
            dialog.setMessage(text);
            return this;
        }

        public Builder withMessageRes(int id) {
            dialog.setMessage(activity.getText(id));
            return this;
        }

        public Builder withPositiveButton(int id, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(id), listener);
            return this;
        }

        public Builder withNeutralButton(String text, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
            return this;
        }

        public Builder withNeutralButtonRes(int id, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getText(id), listener);
            return this;
        }

        public Builder withNegativeButton(int id, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(id), listener);
            return this;
        }

        /**
         * The cast holds because the Builder's constructor always creates a SupportDialog.
         */
        public Builder setTouchBlockedFlag(boolean blocked) {
            ((SupportDialog)dialog).setTouchBlocked(blocked);
            return this;
        }

        public Builder setCancelable(boolean flag) {
            dialog.setCancelable(flag);
            return this;
        }

        public Builder withCancelListener(OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public Builder withKeyListener(OnKeyListener listener) {
            dialog.setOnKeyListener(listener);
            return this;
        }

        public AlertDialog create() {
            return dialog;
        }
    }

    protected SupportDialog(FragmentActivity activity) {
        super(activity);
        init(activity, false);
    }

    public void setTouchBlocked(boolean flag) {
        Window window = getWindow();
        touchBlocked = flag;
        if (touchBlocked) {
            // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the windows behind it, and
            // FLAG_WATCH_OUTSIDE_TOUCH still reports them to the dialog as ACTION_OUTSIDE;
            // unblocking clears both.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }

    }

    ///////////////////////////
    // Support dialog menu
    ///////////////////////////

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Debugger.i("UAD", "onMenuItemSelected: " + featureId + ", " + item);
        boolean result;
        switch (item.getItemId()) {
            // Id 1 is the only item that onPrepareOptionsMenu adds.
            case 1:
                Debugger.i("UAD", "MENU_DEBUG_ID");
                if (activity != null) {
                    // Nothing starts if no activity is set, but the item still counts as handled.
                    Intent intent = new Intent(activity, EmailSupportActivity.class);
                    activity.startActivity(intent);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Debugger.i("UAD", "onPrepareOptionsMenu: " + menu);
        // Clearing first keeps repeated menu preparations from stacking duplicate items.
        menu.clear();
        menu.add(Menu.NONE, 1, Menu.NONE, ResStrings.email_support).setIcon(android.R.drawable.ic_menu_send);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Debugger.i("UAD", "onTouchEvent: " + event);
        // When blocked, the Dialog's default touch handling, such as cancelling on an outside
        // touch, is skipped and true marks the event consumed; when not blocked, super's result is
        // dropped and false is returned.
        if (!touchBlocked) {
            super.onTouchEvent(event);
        }
        return touchBlocked;
    }

    private void init(FragmentActivity activity, boolean blockTouches) {
        this.activity = activity;
        // The constructor passes false, so the flags stay clear until setTouchBlocked(true) is
        // called.
        touchBlocked = blockTouches;
        if (touchBlocked) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
        Debugger.i("UAD", "init: " + activity + ", " + blockTouches);
    }

}
