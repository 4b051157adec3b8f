/*
 * Declares one step of work that takes no arguments and returns nothing.
 */
package app.ptt.network;

public interface TaskProcessor {

  void process();

}
