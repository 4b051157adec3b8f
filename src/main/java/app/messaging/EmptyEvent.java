/*
 * An event whose process method does nothing when the queue runs it.
 */
package app.messaging;

import app.eventqueue.EventQueue;

class EmptyEvent extends EventQueue.Event {
    @Override
    public void process() { }
}
