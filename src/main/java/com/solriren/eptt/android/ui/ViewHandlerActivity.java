package com.solriren.eptt.android.ui;

import com.milalia.eptt.android.ui.EpttActivity;

/**
 * Declares no members of its own, so every behaviour comes from EpttActivity.
 */
public class ViewHandlerActivity extends EpttActivity {
}
