/*
 * Shows a dialog with ascending and descending radio buttons and pre-checks the one that matches
 * the order passed in. On Submit it reports a changed order back to MainActivity. The value 0
 * means ascending and 1 means descending, both in the incoming sortOrder and in the value sent to
 * setDisplayMode. A click on either button ends with the activity removing the dialog.
 */
package com.milalia.eptt.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.jcommon.Debugger;

public class SortOrderDialog extends Dialog implements View.OnClickListener {

    //Activity refs
    private Context context;
    private MainActivity sortListener;

    //Views, etc
    private RadioButton descendingButton;
    private RadioButton ascendingButton;

    //Submit, Cancel
    private Button submitButton;
    private Button cancelButton;

    /**
     * The current order handed in by the caller; selectedOrder is the new order chosen on Submit,
     * and validChoice records whether it differs from the current one.
     */
    private int sortOrder;
    private int selectedOrder;
    private boolean validChoice;

    public SortOrderDialog(Context context, MainActivity listener, int sortOrder) {
        super(context);
        validChoice=true;
        this.context=context;
        sortListener=listener;
        this.sortOrder=sortOrder;
        setTitle(ResStrings.select_sort_order);
        setContentView(LayoutIds.sort_messages);
        initViews();
    }

    private void initViews() {
        submitButton = (Button) findViewById(ViewIds.SortBtnSubmit);
        cancelButton = (Button) findViewById(ViewIds.SortBtnCancel);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        descendingButton = (RadioButton)findViewById(ViewIds.SortRadioDesc);
        ascendingButton = (RadioButton)findViewById(ViewIds.SortRadioAsc);
        // Any value other than 0 or 1 leaves both radios as the layout declares them.
        if (sortOrder == 0) {//asc
            this.ascendingButton.setChecked(true);
            this.descendingButton.setChecked(false);
        } else if (sortOrder == 1) {//desc
            this.ascendingButton.setChecked(false);
            this.descendingButton.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.SortBtnSubmit) {
            // A choice equal to the current order is not applied. For example, with sortOrder 0
            // and Ascending checked, validChoice becomes false and nothing changes. Picking
            // Descending instead sets selectedOrder to 1, calls setDisplayMode(1) and shows the
            // descending toast.
            if (this.descendingButton.isChecked()) {
                if (this.sortOrder == 0) {
                    this.selectedOrder = 1;//desc
                    validChoice = true;
                }
                else validChoice=false;
            } else if (this.ascendingButton.isChecked()) {
                if (this.sortOrder == 1) {
                    this.selectedOrder = 0;//asc
                    validChoice = true;
                }
                else validChoice = false;
            }
            if (validChoice) {
                Debugger.i("MSD", "setSortOrder: "+selectedOrder);
                sortListener.setDisplayMode(selectedOrder);
                if (selectedOrder == 0) //asc
                    sortListener.showToast(context, ResStrings.setting_ascending);
                else if (selectedOrder == 1) //desc
                    sortListener.showToast(context, ResStrings.setting_descending);
            }
        }
        //Dismiss dialog
        int id = 29;
        // Cancel also reaches this point, so both buttons close the dialog by asking the activity
        // to remove dialog id 29.
        sortListener.removeDialog(id);
    }

}
