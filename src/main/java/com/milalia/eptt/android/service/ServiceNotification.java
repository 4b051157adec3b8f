/*
 * Contract for the component that turns core service events into user notifications: service
 * health, PTT call start, update and end, messages, missed calls, software updates and audio route
 * changes. setCoreService gives it the service.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.MessageMetaData;

import java.util.List;

public interface ServiceNotification {

	/**
	 * Overall service health, passed to statusUpdate together with a reason code.
	 */
	enum Status {
		NORMAL, DND, ERROR
	}
	
	void tryAgain();
	void statusUpdate(Status health, int reason);
	void startPttCall(int id, String group_name, int priority, String talker_name, boolean isSpeaking, boolean isEarpiece);
	void updatePttCall(int id, String active_talker_name, boolean isSpeaking, boolean isEarpiece);
	void endPttCall(int id);
	void messageNotify(int chatId, int unread, List<MessageMetaData> messages, boolean replaceMessages);
	void missedCallNotify(CallHistEntry entry);
	void softwareUpdateNotify(int version, boolean softwareReset);
	void setCoreService(CoreService coreService);
	void sessionUpdate(int chatId);
	void notifySpeakerMode();
    void notifyEarpieceMode();
    public void pttKeyPressed();
}
