/*
 * Copies sixteen drawable ids from the common R class into constants, each named exactly like its
 * drawable: status icons in three groups, plus message, missed call, update and notification
 * action icons.
 */
package com.milalia.eptt.android.common.ui;

import com.milalia.eptt.android.common.R;

/**
 * Drawable ids of the status and notification icons.
 */
public final class StatusResources {

    /**
     * The kfs_, sfs_ and unprefixed groups each provide a normal, dnd and error icon, so a caller
     * choosing a group by prefix finds all three states.
     */
    public static final int kfs_new_msg = R.drawable.kfs_new_msg;
    public static final int kfs_status_dnd = R.drawable.kfs_status_dnd;
    public static final int kfs_status_error = R.drawable.kfs_status_error;
    public static final int kfs_status_normal = R.drawable.kfs_status_normal;
    public static final int missed_call = R.drawable.missed_call;
    public static final int new_msg = R.drawable.new_msg;
    /**
     * One action icon each for contact, group and message notification actions.
     */
    public static final int notification_action_contact = R.drawable.notification_action_contact;
    public static final int notification_action_group = R.drawable.notification_action_group;
    public static final int notification_action_msg = R.drawable.notification_action_msg;
    public static final int sfs_status_dnd = R.drawable.sfs_status_dnd;
    public static final int sfs_status_error = R.drawable.sfs_status_error;
    public static final int sfs_status_normal = R.drawable.sfs_status_normal;
    public static final int software_update = R.drawable.software_update;
    public static final int status_dnd = R.drawable.status_dnd;
    public static final int status_error = R.drawable.status_error;
    public static final int status_normal = R.drawable.status_normal;
}
