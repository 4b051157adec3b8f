/*
 * Watches the service for messaging failures while a message is viewed. When the state changes to
 * 0 and no observer is attached yet, it registers its MessagingListener on the service's group
 * state once. The listener logs delivery reports. For a non-zero status on feature instance 2 or
 * 3, it stores that status and posts showError to the handler, which reports it through the
 * activity.
 */
package com.milalia.eptt.android.ui;

import android.os.Handler;

import app.ids.ResStrings;

import com.milalia.eptt.android.service.ServiceEventAdapter;
import com.milalia.eptt.android.service.ServiceListener;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessagingResult;
import com.milalia.eptt.jcommon.Debugger;

public class ViewMessagePresenter extends ServiceListener {

	private MessagingListener deliveryListener = new MessagingListener();	
	/**
	 * Written by the listener and read later when the posted runnable runs, so a second failure
	 * arriving before then replaces the first.
	 */
	private int lastErrorCode;
	public boolean featureAttached;
	/**
	 * Created with no Looper argument, so it posts to the thread that built the presenter.
	 */
	public final Handler handler = new Handler();
	private ViewMessageActivity activity;
	
	public ViewMessagePresenter(ViewMessageActivity parent) {
		super();
		
		activity = parent;
	}
	
	private final Runnable showErrorRunnable = new Runnable() {
		public void run() {
			showError();
		}
	};
	
	private void showError() {
		if (activity != null) {
			
			// For status 3 the text is the msg_result_invalid_params string, a space, the code
			// prefix, a space, 3 and then the code suffix.
			activity.showError(activity.getString(ListHelper2.getMsgResultStringId(lastErrorCode)) +
					" " + activity.getString(ResStrings.code_prefix)
					+ " " + lastErrorCode + activity.getString(ResStrings.code_suffix));
		}
	}

	public ServiceEventAdapter getMessagingListener() {
		
		return deliveryListener;
	}
	
    @Override
    public void onStateChanged(int state) {
    	
    	if (!featureAttached) {
	    	switch (state) {
	        case 0:
	        	
	        	if (activity != null && activity.getService() != null) {
		        	Debugger.i("VMCO", "featureSupported: FEATURE_MESSAGING: " + activity.getService().getGroupState()
		        			+ ", " + deliveryListener);
		        	// Without group state the flag stays false, and the next change to state 0
		        	// tries again.
		        	if(activity.getService().getGroupState() != null)
		        	{
		        		activity.getService().getGroupState().addObserver(deliveryListener);
		        		featureAttached = true;
		        	}
	        	}
	        	break;
	        	
	    	} 
    	
    	}
    	
    }
    
    private class MessagingListener extends ServiceEventAdapter {
    	
        @Override
        public void onMessageDelivery(MessageDeliveryStatus status) {
            Debugger.i("VMCO", "messageDeliveryStatus: " + status);
        }

        @Override
        public void onEventStatus(int ftrInstId, int cir, int eventStatus) {
        	
            Debugger.i("VMCO", "messagingResult: " + ftrInstId + ": " + cir + ": " + MessagingResult.getName(eventStatus));
            	
            if ((ftrInstId == 2 
            		|| ftrInstId == 3)
            		&& eventStatus != 0) {
            	
        		lastErrorCode = eventStatus;

        		handler.post(showErrorRunnable);
            	
            }
        	
		}
    }

	@Override
	public boolean isEnabled() {
		return false;
	}
}
