/*
 * Holds three List slots. setSlot stores and returns a clone (index 0 to 2, non-null list), and
 * clear empties all three.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.List;

public class ListSlots {
    private List[] slots;

    public ListSlots() {
        this.slots = new List[3];
    }


    void clear() {
        this.slots = new List[3];
    }

    List setSlot(int index, List list) {
        this.slots[index] = list.clone();

        return slots[index];
    }

    List getSlot(int index) {
        return this.slots[index];
    }
}
