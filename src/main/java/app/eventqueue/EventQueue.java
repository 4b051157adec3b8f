/*
 * Runs queued events one at a time on a single consumer thread that calls run(), so every event's
 * process() executes in posting order on that thread. post() stamps each event with the timer's
 * current time, appends it to the shared events vector and wakes the consumer, which drains the
 * vector and then waits again. Timer expirations enter through TimerListener as TimerEvent
 * objects, so timeout callbacks also run on the queue thread. An interrupt while waiting, or any
 * exception thrown out of processing, moves the queue to DIED for good: the loop exits, the
 * listener is told, and later posts are only logged.
 */
package app.eventqueue;

import app.ptt.network.DebugLog;
import app.ptt.network.TimerService;
import app.support.CoreManager;
import codec.exception.CodecException;

import java.util.Vector;

public final class EventQueue implements Runnable {

    /**
     * STARTUP lasts until run() begins; RUNNING keeps the loop alive; DIED is never left once set.
     */
    private enum State { STARTUP, RUNNING, DIED }

    public interface Listener {
        void reportDelay(long delta);
        void error(int num, String msg);
    }

    public abstract static class Event {
        /**
         * Set by post() and read by run() to measure how long the event waited in the queue.
         */
        long timestamp;
        public abstract void process();
    }


    private EventQueue.Listener listener = null;
    private final Vector<Event> events = new Vector<>();
    private EventQueue.State state = State.STARTUP;
    private TimerService timer;
    private TimerListener timerListener = new TimerListener();
    private boolean testMode = false;
    /**
     * Written by the consumer thread and read from post() and getDebugInfo() to report an event
     * that is still running.
     */
    private Event currentEvent = null;
    private long processStartTime;

    public EventQueue(TimerService timer, boolean testMode) {
        this.timer = timer;
        // Registration happens here, so expirations can be posted before run() starts; post()
        // accepts them during STARTUP because it only rejects DIED.
        timer.registerListener(timerListener);
        this.testMode = testMode;
    }

    public void setListener(Listener l) {
        listener = l;
    }

    @Override
    public void run() {
        DebugLog.debug0(8, "EQ: start");
        state = EventQueue.State.RUNNING;

        Event event = null;
        try {
            while (state == EventQueue.State.RUNNING) {

                // Get next event
                synchronized (events) {
                    // The loop rechecks after each wake-up; an interrupt sets DIED so both this
                    // loop and the outer loop end.
                    while(events.isEmpty() && state == EventQueue.State.RUNNING) {
                        try {
                            events.wait();
                        } catch (InterruptedException e) {
                            DebugLog.debug1(1, "EQ: ", e.toString());
                            state = EventQueue.State.DIED;
                        }
                    }
                }

                // Process the event
                while (!events.isEmpty()) {
                    event = null;

                    // Get the event
                    synchronized (events) {
                        // Rechecked under the lock because clearEvents() can empty the vector
                        // between the outer check and here; the break returns to waiting.
                        if (events.isEmpty()) {
                            break;
                        }
                        event = events.firstElement();
                        events.removeElement(event);
                    }

                    // Deal with extreme delays
                    long delta = timer.currentTime() - event.timestamp;
                    if (delta > 1000) {
                        DebugLog.debug3(1, "EQ: took ", delta, " ms to call process on event ", event);
                        listener.reportDelay(delta);
                    }
                    processStartTime = timer.currentTime();

                    // Process it
                    currentEvent = event;
                    event.process();
                    currentEvent = null;

                    // Deal with slow processing
                    delta = timer.currentTime() - processStartTime;
                    if (delta > 1000) {
                        DebugLog.debug3(1, "EQ: took ", delta, " ms to process event ", event);
                    }
                }
            }
        } catch (CodecException e) {
            String eventText = (event != null) ? event.toString() : "";
            DebugLog.debug3(1, "EQ: run KIE: ", e.toString(), " for ", eventText);
            e.printStackTrace();
            state = EventQueue.State.DIED;
            listener.error(1, e.toString());
        } catch (Exception e) {
            String eventText = (event != null) ? event.toString() : "";
            DebugLog.debug3(1, "EQ: run E: ", e.toString(), " for ", eventText);
            DebugLog.exception(e);
            state = EventQueue.State.DIED;
            listener.error(0, e.toString());
        }

        DebugLog.debug0(8, "EQ: Exiting");
    }

    public void post(Event e) {
        // In test mode the event runs synchronously on the caller's thread, with no timestamp and
        // no queueing.
        if (testMode) {
            e.process();
        }
        else if (state == EventQueue.State.DIED) {
            DebugLog.debug0(1, "EQ: EventQueue died");
        }
        else {
            synchronized (events) {
                // Stamping and appending under the same lock as the consumer's dequeue means the
                // consumer never sees an unstamped event.
                e.timestamp = timer.currentTime();
                events.addElement(e);
                events.notifyAll();
            }

            // Each post also checks for a stuck consumer, logging while the current event has run
            // longer than 1000 ms.
            if(currentEvent != null) {
                long delta = timer.currentTime() - processStartTime;
                if (delta > 1000) {
                    DebugLog.debug4(1, "EQ: current event ", currentEvent, " has been processing for ", delta, "ms");
                }
            }
        }
    }

    // Drops all queued events; optionally re-queues the last NormalStartTask found
    public void clearEvents(boolean keepStartupEvents) {
        synchronized (events) {
            Event nse = null;

            // Remember the last NormalStartTask while emptying the queue
            while (!events.isEmpty()) {
                Event e = events.firstElement();
                if(e instanceof CoreManager.NormalStartTask) {
                    nse = e;
                }
                events.remove(e);
            }

            // At most one NormalStartTask is restored, the last one found, and it becomes the only
            // queued event.
            if(keepStartupEvents && nse != null) {
                events.addElement(nse);
                events.notifyAll();
            }
        }
    }

    /**
     * Returns label/value rows: six fixed header rows, then one row per queued event, so two
     * queued events give eight rows.
     */
    public String [][] getDebugInfo() {
        int size = events.size();
        String temp[][] = new String [6+size][2];

        temp[0][0] = "EventQueue";
        temp[0][1] = null;
        temp[1][0] = "State";
        temp[1][1] = "" + state;
        temp[2][0] = "TestMode";
        temp[2][1] = "" + testMode;
        temp[3][0] = "CurrentEvent";
        temp[3][1] = (currentEvent != null) ? currentEvent.toString() : "None";
        temp[4][0] = "Current Proc Time";
        temp[4][1] = (currentEvent != null) ? Long.toString(timer.currentTime() - processStartTime) : "N/A";
        temp[5][0] = "QueueSize";
        temp[5][1] = Integer.toString(size);

        for (int index = 0; index < size; index++) {
            Event e = this.events.elementAt(index);
            temp[index + 6][0] = "Event " + index;
            temp[index + 6][1] = e.toString();
        }

        return temp;
    }

    /**
     * Wraps a timer task so its expired() callback runs on the queue thread instead of the
     * timer's.
     */
    private final class TimerEvent extends Event {
        TimerService.TimerTask2 timeout;
        TimerEvent(TimerService.TimerTask2 timeout) { this.timeout = timeout; }
        @Override public void process() { timeout.expired(); }
    }

    private final class TimerListener implements TimerService.TimerServiceListener {
        @Override
        public void onExpired(TimerService.TimerTask2 task) {
            DebugLog.debug1(8, "EQ: timerExpired: ", task);
            post(new TimerEvent(task));
        }
    }
}
