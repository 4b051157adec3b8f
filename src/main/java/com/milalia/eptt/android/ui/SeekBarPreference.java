/*
 * Edits an integer preference in a dialog built in code: a large centred text shows the value with
 * its unit above a seek bar running from 0 to max. Unit, default and max come from the
 * android-namespace attributes text, defaultValue and max, falling back to the percent string, 0
 * and 100. progress is loaded from the persisted value when the dialog is built or the initial
 * value is set, shown in the bar, and written back only when the dialog is confirmed.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ids.ResStrings;

/**
 *  Dialog preference that edits an integer value with a seek bar
 *  
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private TextView valueText;
    private Context context;
    private String unit;
    private int defaultValue;
    private int max;
    /**
     * Current value shared by the dialog and persistence; each dialog build reloads it from
     * storage when persisting.
     */
    private int progress = 0;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        
        this.context = context;
 
        // The text attribute holds a string resource id, which is resolved here to the unit label.
        unit = this.context.getString(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "text", ResStrings.percent));
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
 
    }
 
    @Override 
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // Re-applies max and progress each time the dialog view is bound.
        seekBar.setMax(max);
        seekBar.setProgress(progress);
    }
 
    @Override 
    protected View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6,6,6,6);
 
        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER_HORIZONTAL);
        valueText.setTextSize(32);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueText, params);
 
        seekBar = new SeekBar(context);
        // The listener is attached before setProgress below, so a progress change there reaches
        // onProgressChanged and valueText.
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
 
        if (shouldPersist()) {
        	progress = getPersistedInt(defaultValue);
        }
         
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        return layout;
    }
 
    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
        String t = String.valueOf(newValue);
        // A value of 40 shows as "40" followed by a space and the unit.
        valueText.setText(unit != null ? t.concat(" ").concat(unit) : t);
        // Offers each move to the change listener, but the value is saved only in onDialogClosed;
        // the listener's answer is ignored.
        callChangeListener(newValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // seekBar is null if the dialog was never built.
        if (positiveResult && seekBar != null) {
            progress = seekBar.getProgress();
            if (shouldPersist()) {
                // Persists only when the dialog is confirmed.
                persistInt(progress);
            }
        }
    }
 
    @Override 
    public void onStartTrackingTouch(SeekBar seek) {}
 
    @Override 
    public void onStopTrackingTouch(SeekBar seek) {}
 
    @Override 
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        if (restore) {
        	// The field this.defaultValue, not the parameter, is the fallback for a missing
        	// persisted value; without persistence progress starts at 0.
        	progress = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        } else {
        	progress = (Integer)defaultValue;
        }
    }

}
