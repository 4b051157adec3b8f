/*
 * Pairs a list entry with a boolean DND state in one holder object.
 */
package com.milalia.eptt.core.common;

public class DndState {
    public List.Entry entry = null;
    public boolean state = false;

    public DndState() { }

    public DndState(List.Entry ent, boolean s) {
        entry = ent;
        state = s;
    }
}
