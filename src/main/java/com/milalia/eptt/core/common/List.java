/*
 * Abstract base for a versioned, named list whose entries live in an array where null slots are
 * holes, so an entry's index stays fixed as others come and go. Lookups by index, by id and by
 * fully qualified name scan that array linearly while holding the list's own lock, and the entry
 * count includes only non-null slots. Subclasses supply clone and iterator; copyData gives them a
 * deep copy of all fields, and ListIterator walks an array while skipping holes.
 */
package com.milalia.eptt.core.common;

import app.ptt.network.DebugLog;

import java.io.Serializable;
import java.util.Iterator;

public abstract class List {
	public int type = 0;
    public int version = 0;
    public String name = null;
    public transient int dirtyState = List.DirtyState.DIRTY;

    public Entry[] entries;

    public final static class NetworkType {
        public final static int ESCHAT = 0;
        public final static int POC = 1;
        public final static int AIS = 2;
        public final static int ISSI = 3;

        /**
         * Unknown names give -1, and a null name throws NullPointerException from the string
         * switch. The AIS case returns at once, with the same value the other cases reach through
         * break.
         */
        public static int parseString(String networkName) {
            int result = -1;

            switch (networkName) {
                case "ESCHAT":
                    result = ESCHAT; break;
                case "POC":
                    result = POC; break;
                case "AIS":
                    result = AIS; return AIS;
                case "ISSI":
                    result = ISSI; break;
            }

            return result;
        }

        public static String getName(int type) {
            String name = "UNKNOWN";
            switch (type) {
                case ESCHAT:
                    name = "ESCHAT"; break;
                case POC:
                    name = "POC"; break;
                case AIS:
                    name = "AIS"; break;
                case ISSI:
                    name = "ISSI"; break;
            }
            return name;
        }
    }

    public final static class UnpackStatus {
        public static final int SUCCESS = 0;
        public static final int ERROR_CORRUPT = 1;
    }

    /**
     * Grows the array to exactly index + 1 slots and copies the old ones, so with 4 slots and
     * index 9 the list gets 10, with slots 4–9 null. The index must be at least the current length
     * for the copy to fit. Iterators made earlier keep the old array.
     */
    protected void expandListForIndex(int index) {
        int oldSize = entries.length;
        int newSize = index + 1;

        DebugLog.debug3(8, "LIST: Expand entries from ", oldSize, " to ", newSize);
        Entry[] newEntries = new Entry[newSize];
        System.arraycopy(entries, 0, newEntries, 0, entries.length);
        entries = newEntries;
    }

    public abstract List clone();

    /**
     * Fills this list from the argument, deep-cloning each entry and keeping null holes at the
     * same indexes so positions match.
     */
    void copyData(List to) {
        type = to.type;
        version = to.version;
        name = to.name;
        dirtyState = to.dirtyState;

        entries = new Entry[to.entries.length];
        for (int i = 0; i < to.entries.length; ++i) {
            if (to.entries[i] != null) {
                entries[i] = to.entries[i].clone();
            } else {
                entries[i] = null;
            }
        }
    }

    /**
     * Every slot starts null, so a new list has an entry count of 0.
     */
    public List(int initialLength) {
        entries = new Entry[initialLength];

        for (int i = 0; i < initialLength; ++i) {
            entries[i] = null;
        }
    }

    public static final class DirtyState {
        public static final int CLEAN = 0;
        public static final int DIRTY = 1;
        public static final int SYNC_FAIL = 2;

        public static String getName(int dirtyState) {
            String name;

            switch (dirtyState) {
                case CLEAN: name = "CLEAN"; break;
                case DIRTY: name = "DIRTY"; break;
                case SYNC_FAIL: name = "SYNC_FAIL"; break;
                default: name = "UNKNOWN"; break;
            }

            return name;
        }
    }

    public abstract static class Entry implements Serializable {

        private static final long serialVersionUID = -5172321584325483560L;

        /**
         * getIndexOfEntry(int) matches on this id and never finds an id of zero or less.
         */
        public int id;
		public int dId;

		public abstract Entry clone();

		public abstract String getFullyQualifiedName();
		public abstract int getPresence();

		public boolean isBlocked() {
			return false;
		}

		public void setDndOn(boolean val) {
		}
	}

    /**
     * A null entry is logged and gives null rather than throwing.
     */
    public String getFullyQualifiedName(Entry entry) {
        String result = null;
        if (entry == null) {
            DebugLog.debug0(2, "LIST: getFullyQualifiedName: null");
        } else {
            result = entry.getFullyQualifiedName();
        }
        return result;
    }

	public synchronized int getEntryCount() {
		int count = 0;
        for (Entry entry : entries) {
            if (entry != null) {
                count++;
            }
        }

        return count;
	}

    /**
     * Returns the first slot whose entry's name equals the argument, or -1 for a null name or no
     * match.
     */
    public synchronized int getIndexOfEntry(String fullyQualifiedName) {
        int index = -1;

        if (fullyQualifiedName != null) {
            for (int i = 0; i < entries.length; ++i) {
                if ((entries[i] != null) &&
						(fullyQualifiedName.equals(getFullyQualifiedName(entries[i])))) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    public synchronized Entry getEntry(String fullyQualifiedName) {
        int index = getIndexOfEntry(fullyQualifiedName);
        Entry entry = null;

        if (index >= 0) {
            entry = getEntry(index);
        }

        return entry;
    }

	/* getIndexOfEntry()
	   This function return the index into the list array for the given
	   entries' id or -1 if there is no entry with this id in the list. */

	public synchronized int getIndexOfEntry(int id) {
		int index = -1;

        // An id of zero or below always gives -1 without scanning.
        if (id > 0) {
            for (int i = 0; i < entries.length; ++i) {
                if ((entries[i] != null) && (entries[i].id == id)) {
                    index = i;
                    break;
                }
            }
        }

		return index;
	}

	public synchronized Entry getEntryById(int id) {
		int index = getIndexOfEntry(id);
        Entry entry = null;

        if (index >= 0) {
            entry = getEntry(index);
        }

		return entry;
	}

    /**
     * An index outside the array returns null rather than throwing, as does a hole.
     */
    public synchronized Entry getEntry(int index) {
        Entry entry = null;

        if (index >= 0 && index < entries.length) {
            entry = entries[index];
        }

		return entry;
	}

    public abstract ListIterator iterator();

    /**
     * Holds the array passed in, not the list, so later growth of the list is not seen.
     */
    public static class ListIterator implements Iterator<Entry> {
        private Entry entries[];
        private int nextIndex = 0;

        ListIterator(Entry[] entries) {
            this.entries = entries;
        }

        @Override
        public boolean hasNext() {

            // Looks ahead from nextIndex without moving it, so repeated calls do not skip entries.
            for (int i = nextIndex; i < entries.length; ++i) {
                if (entries[i] != null) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Entry next() {
            Entry entry = null;

            // Skips holes; past the end it returns null instead of throwing
            // NoSuchElementException, so callers should check hasNext first.
            while (entry == null && nextIndex < entries.length) {
                entry = entries[nextIndex];
                ++nextIndex;
            }

            return entry;
        }

        /**
         * Does nothing; entries cannot be removed through the iterator.
         */
        @Override
        public void remove() {

        }
    }
}
