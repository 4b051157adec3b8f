package com.solriren.eptt.android.ui;

import com.milalia.eptt.android.ui.MainActivity;

/**
 * Declares no members of its own, so every behaviour comes from MainActivity.
 */
public class ViewHandlerActivity extends MainActivity {
}
