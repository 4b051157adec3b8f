/*
 * Five possible outcomes of activation, from valid software to server busy.
 */
package com.milalia.eptt.android.service;

public enum ActivationStatus {
    SOFTWARE_VALID,
    SOFTWARE_INVALID,
    SUBSCRIPTION_TIMEOUT,
    AUTH_FAILURE,
    SERVER_BUSY
}
