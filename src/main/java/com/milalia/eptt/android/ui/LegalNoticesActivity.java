/*
 * Shows the legal notices layout under a title with the up icon, and sets the inherited
 * finishOnHomeUp flag first.
 */
package com.milalia.eptt.android.ui;

import android.os.Bundle;

import app.ids.LayoutIds;
import app.ids.ResStrings;

/**
 * Displays the legal notices.
 */
public class LegalNoticesActivity extends BaseCallActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishOnHomeUp = true;
		setContentView(LayoutIds.legal_notices);
		setTitleWithUpIcon(String.format(getString(ResStrings.legal_notices)));
	}
}
