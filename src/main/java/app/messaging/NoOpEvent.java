/*
 * An event whose process method does nothing when the queue runs it.
 */
package app.messaging;

import app.eventqueue.EventQueue;

class NoOpEvent extends EventQueue.Event {
    @Override
    public void process() { }
}
