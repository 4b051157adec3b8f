/*
 * Declares a timer facility that schedules TimerTask2 objects in milliseconds, stops or queries
 * them, and reports expiry to a registered listener.
 */
package app.ptt.network;

public interface TimerService {
  public interface TimerServiceListener {
    /** Signifies that the timer has expired. */
    void onExpired(TimerTask2 task2);
  }

  /**
   * Base task whose toString returns name, which defaults to Timer; subclasses supply expired.
   */
  public abstract class TimerTask2 {
    protected String name = "Timer";

    public TimerTask2() {
    }

    public String toString() {
      return name;
    }

    public abstract void expired();
  }

  void registerListener(TimerServiceListener timerListener);

  void stopTimer(TimerTask2 task);

  /** Removes the task's timer, as stopTimer does. */
  default void cancel(TimerTask2 timerTask2) {
    stopTimer(timerTask2);
  }

  boolean schedule(TimerTask2 timerTask2, long timerMs);

  boolean isScheduled(TimerTask2 timerTask2);

  long currentTime();

}
