/*
 * Lets the user pick one of six headset button types from radio buttons in a custom preference
 * layout, and stores the choice as an int index from 0 to 5 in the preference's persisted value.
 * HeadsetType ties each option to its radio view id, and typeIndexById maps a clicked view id back
 * to its index. onBindView checks the stored option, attaches the click handler and sets the
 * labels from a string array. A click persists the new index at once and then notifies a
 * HeadsetTypeListener; when the preference is not persistent, the index survives configuration
 * changes through HeadsetTypeSavedState.
 */
package com.milalia.eptt.android.ui.preference;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import app.ids.ArrayIds;
import app.ids.LayoutIds;
import app.ids.ViewIds;

import java.util.HashMap;

/**
 * A custom Preference that displays a simple radio button list for selecting from
 * supported audio button accessories.
 */
public class HeadsetTypePreference extends Preference {

    /**
     * Declaration order matters: onBindView picks the radio with values()[typeIndex], so the
     * ordinals must match the indices in typeIndexById and the order of the label array.
     */
    enum HeadsetType {
        TOGGLE(ViewIds.rb_headset_toggle),
        TWO_PULSE(ViewIds.rb_headset_two_pulse),
        EVENT(ViewIds.rb_headset_event),
        BLUETOOTH_SPP(ViewIds.rb_headset_bt_spp),
        BLUETOOTH_LE(ViewIds.rb_headset_bt_le),
        NONE(ViewIds.rb_headset_none);

        private final int resId;

        HeadsetType(int resId) {
            this.resId = resId;
        }
    }

    /**
     * Interface definition for a callback to invoke when the headset configuration changes.
     */
    public interface HeadsetTypeListener {
        void onHeadsetConfigChanged();
        void onBluetoothLeSelected();
        void onBluetoothSppSelected();
    }

    /**
     * Resource-to-indexes mapping.
     */
    private final HashMap<Integer, Integer> typeIndexById = new HashMap<Integer, Integer>() {{
        // The indices here agree with the enum ordinals; for example, the BLUETOOTH_LE radio maps
        // to 4, which is values()[4].
        put(HeadsetType.TOGGLE.resId, 0);
        put(HeadsetType.TWO_PULSE.resId, 1);
        put(HeadsetType.EVENT.resId, 2);
        put(HeadsetType.BLUETOOTH_SPP.resId, 3);
        put(HeadsetType.BLUETOOTH_LE.resId, 4);
        put(HeadsetType.NONE.resId, 5);
    }};

    /**
     * The selected option as an index from 0 to 5. It starts at 0 until onSetInitialValue or a
     * click sets it.
     */
    private int typeIndex;
    private HeadsetTypeListener listener;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int viewId = v.getId();
            // An id missing from the map leaves the index unchanged, but still falls through to
            // the listener calls below.
            if (typeIndexById.containsKey(viewId)) {
                setTypeIndex((typeIndexById.get(viewId)));
            }

            // Bluetooth LE reports only onBluetoothLeSelected, without onHeadsetConfigChanged. SPP
            // reports its own event and then the config change, and each other option reports just
            // the config change.
            if (viewId == HeadsetType.BLUETOOTH_LE.resId) { // Bluetooth LE?
                if (listener != null) {
                    listener.onBluetoothLeSelected();
                }
            } else if (listener != null) {
                if (viewId == HeadsetType.BLUETOOTH_SPP.resId) { // Bluetooth SPP
                    listener.onBluetoothSppSelected();
                }
                listener.onHeadsetConfigChanged();
            }
        }
    };

    public HeadsetTypePreference(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    private HeadsetTypePreference(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    public void setTypeIndex(int index) {
        // Each change is written to storage at once through persistInt, which Preference skips
        // when the preference is not persistent.
        typeIndex = index;
        persistInt(typeIndex);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // An index outside 0 to 5, or a layout missing any of the radios, throws here. The catch
        // prints the stack trace, and the rest of the setup, such as click handlers and labels, is
        // skipped.
        try {
            // Set selected radio
            RadioButton rbType = (RadioButton) view.findViewById(
                    HeadsetType.values()[typeIndex].resId);
            rbType.setChecked(true);

            // Add click selection listener to all radios
            for (HeadsetType type : HeadsetType.values()) {
                view.findViewById(type.resId).setOnClickListener(clickListener);
            }

            // Set labels
            String[] labels = view.getResources().getStringArray(ArrayIds.headsetTypeNames);
            setOptionLabel(view, HeadsetType.TOGGLE.resId, labels[0]);
            setOptionLabel(view, HeadsetType.TWO_PULSE.resId, labels[1]);
            setOptionLabel(view, HeadsetType.EVENT.resId, labels[2]);
            setOptionLabel(view, HeadsetType.BLUETOOTH_SPP.resId, labels[3]);
            setOptionLabel(view, HeadsetType.BLUETOOTH_LE.resId, labels[4]);
            setOptionLabel(view, HeadsetType.NONE.resId, labels[5]);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater li = LayoutInflater.from(getContext());
        View layout = li.inflate(LayoutIds.headset_type_preference, parent, false);
        return layout;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only state this class saved is unpacked: an exact class match guards the cast, and any
        // other state goes straight to the superclass.
        if (state != null && state.getClass().equals(HeadsetTypeSavedState.class)) {
            // Restore the instance state
            HeadsetTypeSavedState savedState = (HeadsetTypeSavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            setTypeIndex(savedState.headsetTypeIndex);
        } else {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference gets its index back from storage, so only a non-persistent one
        // needs the extra state.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final HeadsetTypeSavedState savedState = new HeadsetTypeSavedState(superState);
        savedState.headsetTypeIndex = getTypeIndex();
        return savedState;
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring, the stored int is read with the current index as fallback. Otherwise the
        // given default must be an Integer, or the cast fails.
        setTypeIndex(restore ? getPersistedInt(typeIndex) : (Integer) defaultValue);
    }

    public void setListener(HeadsetTypeListener listener) {
        this.listener = listener;
    }

    private void setOptionLabel(View parentView, int radioId, String label) {
        View view = parentView.findViewById(radioId);
        if (view instanceof TextView) {
            ((TextView)view).setText(label);
        }
    }

    /**
     * Saved instance state holding the selected type index.
     */
    private static class HeadsetTypeSavedState extends BaseSavedState {

        int headsetTypeIndex;

        HeadsetTypeSavedState(Parcel source) {
            super(source);
            headsetTypeIndex = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The index is written after the superclass data and read back in the same order by
            // the Parcel constructor.
            super.writeToParcel(dest, flags);
            dest.writeInt(headsetTypeIndex);
        }

        HeadsetTypeSavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Rebuilds the saved state from a Parcel through the Parcel constructor, and allocates
         * arrays of it.
         */
        public static final Parcelable.Creator<com.milalia.eptt.android.ui.preference.HeadsetTypePreference.HeadsetTypeSavedState> CREATOR =
                new Parcelable.Creator<com.milalia.eptt.android.ui.preference.HeadsetTypePreference.HeadsetTypeSavedState>() {
                    public com.milalia.eptt.android.ui.preference.HeadsetTypePreference.HeadsetTypeSavedState createFromParcel(Parcel in) {
                        return new com.milalia.eptt.android.ui.preference.HeadsetTypePreference.HeadsetTypeSavedState(in);
                    }

                    public com.milalia.eptt.android.ui.preference.HeadsetTypePreference.HeadsetTypeSavedState[] newArray(int size) {
                        return new com.milalia.eptt.android.ui.preference.HeadsetTypePreference.HeadsetTypeSavedState[size];
                    }
                };
    }
}
