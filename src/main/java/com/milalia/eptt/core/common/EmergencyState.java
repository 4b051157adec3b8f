/*
 * Two emergency states: NO_EMERGENCY and EMERGENCY.
 */
package com.milalia.eptt.core.common;

public enum EmergencyState {

    NO_EMERGENCY,
    EMERGENCY;
}
