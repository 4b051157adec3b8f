/*
 * Runs a repeating push-to-talk test from one reused timer task. Each expiry calls advanceState,
 * which fires the next Listener callback, moves the state on and schedules the next expiry. start
 * arms the first call from DISABLED, and the cycle then loops INTER_CALL, RECORD, PLAY, back to
 * RECORD or INTER_CALL.
 */
package app.autocall;

import app.ptt.network.DebugLog;
import app.ptt.network.TimerService;

/**
 * Auto-call state machine that tests a call by a sequence of start-delay, press-ptt
 * for rec-duration, then release-ptt for the play period. After a given number of
 * presses the call ends, and after the end-call delay the process repeats.
 */
public class AutoCallTester {

    public enum State {
        DISABLED,
        RECORD, // PTT pressed
        PLAY,   // PTT released
        INTER_CALL  // delay
    }

    public interface Listener {
        void onPttRelease();
        void onCallStart(int startDelay);
        void onPttPress();
        void endCall();
    }

    private State state = State.DISABLED;
    private TimerService timers;
    private Listener listener;
    private TesterTimer timerTask = new TesterTimer();
    /**
     * Counts play periods finished in the current call. It is reset at call start and compared
     * with maxCalls.
     */
    private int callCount = 0;
    private Config config = new Config();
    private long pttStartTime; // used to get time to wait during play

    public AutoCallTester(TimerService timers, Listener listener) {
        this.timers = timers;
        this.listener = listener;
    }

    private void advanceState() {
        switch (state) {
            case DISABLED:
                // do nothing
                DebugLog.debug1(2, "ACT", " AutoCallTester disabled");
                break;
            // A call starts here. The hold is timed from this point, and onCallStart fires before
            // the first onPttPress.
            case INTER_CALL:
                DebugLog.debug1(8, "ACT", " START CALL");
                state = State.RECORD;
                callCount = 0;
                pttStartTime = System.currentTimeMillis();
                timers.schedule(timerTask, config.recordDuration);
                listener.onCallStart(config.startDelay);
                listener.onPttPress();
                break;
            case RECORD:
                long pttDuration = System.currentTimeMillis() - pttStartTime;
                DebugLog.debug1(8, "ACT", " RELEASE PTT: " + pttDuration);
                listener.onPttRelease();
                state = State.PLAY;
                // The play wait grows with how long PTT was held. With the default multiplier 0 it
                // is just 8000. With multiplier 2, a 5000 ms hold gives (5000 + 6000) * 2 + 8000 =
                // 30000 ms.
                timers.schedule(timerTask, ((pttDuration + config.pttOffset)
                        * config.pttMultiplier) + config.playDuration);
                break;
            case PLAY:
                DebugLog.debug1(8, "ACT", " PRESS PTT");
                callCount++;
                // With maxCalls 4, callCount goes 1, 2, 3 and PTT is pressed again each time; at 4
                // the call ends. So each call has four presses.
                if (callCount < config.maxCalls) {
                    state = State.RECORD;
                    pttStartTime = System.currentTimeMillis();
                    listener.onPttPress();
                    timers.schedule(timerTask, config.recordDuration);
                } else {
                    // The next call begins after endCallDelay; interCallDelay is used only by
                    // start.
                    DebugLog.debug1(8, "ACT", " END CALL: ");
                    listener.endCall();
                    state = State.INTER_CALL;
                    timers.schedule(timerTask, config.endCallDelay);
                }
                break;
            default:
                break;
        }
    }

    public State getState() {
        return state;
    }

    public void start() {
        // startDelay defaults to -1, so start does nothing until setStartDelay gives it a positive
        // value. The first wait still uses interCallDelay, and startDelay only reaches
        // onCallStart.
        if (state == State.DISABLED && config.startDelay > 0) {
            // note this only occurs after disabled (not started)
            state = State.INTER_CALL;
            timers.schedule(timerTask, config.getInterCallDelay());
        }
    }

    public void stop() {
        DebugLog.debug1(8, "ACT", " Stop AutoCallTester");
        timers.isScheduled(timerTask);
        // Once DISABLED, an expiry only logs, so nothing more is scheduled.
        state = State.DISABLED;
    }

    private final class TesterTimer extends TimerService.TimerTask2 {
        public TesterTimer() {
            name = "AutomateTimer";
        }
        @Override
        public void expired() {
            advanceState();
        }
    }

    /**
     * Inner class holding the timings and call count. Only startDelay can be changed from outside.
     */
    public class Config {
        private int maxCalls = 4;
        private int pttMultiplier = 0;
        private int interCallDelay = 10000;
        private int endCallDelay = 30000;
        private int recordDuration = 5000;
        private int pttOffset = 6000;   // ms
        private int playDuration = 8000;
        private int startDelay = -1; // off until set to a positive delay

        public int getInterCallDelay() {
            return interCallDelay;
        }

        public void setStartDelay(int delay) {
            startDelay = delay;
        }
    }

    public Config getConfig() {
        return config;
    }
}
