package com.milalia.eptt.android.common.tunables;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Container class that allows multiple class values for the same model to be kept, indexed by version.
 */
public class VersionedClassMap extends HashMap<String, ArrayList<VersionedClassMap.Entry>>
{
	/**
	 * One registration: a class and the lowest version it applies from.
	 */
	static class Entry
	{
		Class target;
		long since;

		Entry(Class target, long since)
		{
			this.target = target;
			this.since = since;
		}
	}

	/**
	 * Entries are appended in call order, and duplicates are kept, so getFirst returns the
	 * earliest registration.
	 */
	public void add(String model, Class cls, long since)
	{
		ArrayList<Entry> entries = super.get(model);
		if (entries == null) {
			entries = new ArrayList<>(1);
			put(model, entries);
		}
		entries.add(new Entry(cls, since));
	}

	/**
	 * Search the list to find a prefix or exact match
	 * @param model the name to find
	 * @return the first matching class, or null
	 */
	public Class findByPrefix(String model)
	{
		// HashMap iteration order is unspecified, so when several keys are prefixes of the model,
		// which one wins is arbitrary.
		for (String installedModel : keySet()) {
			if (model.startsWith(installedModel)) {
				return getFirst(installedModel);
			}
		}
		return null;
	}

	/**
	 * Gets the first entry added for the model.
	 * @param model the name to find
	 * @return the class for the model, or null
	 */
	public Class getFirst(String model)
	{
		ArrayList<Entry> entries = super.get(model);
		// An empty list is treated like a missing model and gives null.
		if (entries != null && entries.size() > 0) {
			return entries.get(0).target;
		}
		return null;
	}

	/**
	 * Gets the class of the entry with the highest version not above the given one.
	 * A negative version gives the first entry.
	 */
	public Class getForVersion(String model, long version)
	{
		// Example: for entries with since 0 and 16, version 20 gives the 16 entry, version 10
		// gives the 0 entry, and a version below every since gives null.
		if (version < 0) {
			return getFirst(model);
		}

		Entry entry = null;
		ArrayList<Entry> entries = super.get(model);
		if (entries != null) {
			for (Entry e : entries) {
				if (version >= e.since) {
					// The strict comparison keeps the earlier-added entry when two entries share
					// the same since.
					if (entry == null || e.since > entry.since) {
						entry = e;
					}
				}
			}
		}
		return entry != null ? entry.target : null;
	}
}
