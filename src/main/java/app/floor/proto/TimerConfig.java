package app.floor.proto;

import app.ptt.network.DebugLog;

public class TimerConfig {
	public 	int resendTimer;			// Time to wait for a reply from the quick_request message.
	public 	int helloResendTimer;		//Time to wait for a reply from the hello_notify after the 1st one.
	public 	int floorResendTimer;		// Time to wait for a reply from any floor message.
	public 	int supervisionTimer;		// Time to send a supervision message to server.
	public 	int floorTakenPingTimer;	// Time to send Floor Taken message if we have been granted floor.
	public 	int maxResends;					// Max resends for media (audio and audio notifications) packets.
	/**
	 * For example, a value of 2 means up to 3 hello notify messages in total.
	 */
	public 	int maxHelloResends;		// Max count of resends of the Hello notify after the first timeout.  Total hello notify messages will be 1 + this value.
	/**
	 * The quick request uses resendTimer and does not count toward this limit.
	 */
	public 	int maxFloorResends;		// Max count of resends of the floor messages (except quick request) after the first timeout.  This value applies to both acquire and taken messages.

    /**
     * Writes every timer and resend limit at debug level 8.
     */
    public void  logTimers()
    {
        DebugLog.debug1(8,"resendTimer: ", resendTimer);
        DebugLog.debug1(8, "floorResendTimer: ", floorResendTimer);
        DebugLog.debug1(8,"supervisionTimer: ", supervisionTimer);
        DebugLog.debug1(8, "floorTakenPingTimer: ", floorTakenPingTimer);
        DebugLog.debug1(8,"helloResendTimer: ", helloResendTimer);
        DebugLog.debug1(8,"maxResends: ", maxResends);
        DebugLog.debug1(8,"maxHelloResends: ", maxHelloResends);
        DebugLog.debug1(8,"maxFloorResends: ", maxFloorResends);
    }
}
