/*
 * Declares TETRA registration calls: TSI, TMO mode and registration state queries plus MNI
 * selection, each returning an int, with answers delivered to a registered
 * TetraRegistrationManagerListener.
 */
package com.evdenor.api.base.tetra;

import com.evdenor.api.SDKException;

public interface RegistrationManager {

    public static final String ACTION_TETRA_T_TMO_MODE = "com.evdenor.action.tetra_t_tmo_mode";
    /**
     * Declared beside ACTION_TETRA_T_TMO_MODE; its string value is "result", not the constant's
     * name.
     */
    public static final String TMO_MODE = "result";

    public static final String ACTION_TETRA_T_REGISTRATION = "com.evdenor.action.tetra_t_registration";

    public int getTetraQueryTSI() throws SDKException;

    public int getTetraTQueryTMOMode() throws SDKException;

    public int getTetraTRegistrationState() throws SDKException;

    public void registerListener(TetraRegistrationManagerListener listener) throws SDKException;

    public void setTetraMNIselect(int result) throws SDKException;

    public void unregisterListener(TetraRegistrationManagerListener listener) throws SDKException;

}
