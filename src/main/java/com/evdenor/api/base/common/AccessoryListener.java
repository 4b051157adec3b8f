/*
 * Callbacks the app receives from the accessory bridge: the current-type reply, unsolicited state
 * changes and raw transparent data.
 */
package com.evdenor.api.base.common;

import com.evdenor.api.base.bean.CInt4PracelBean;

public interface AccessoryListener {
	void getCurrentAccTypeAck(int result, CInt4PracelBean accId);

	void unsolAccState(CInt4PracelBean accId);

	void HRCPP_NB_ACC_TransparentDataWithAP(int optType, int length, byte[] data);

}
