/*
 * Holds one page of list management results with its version, page number and total count; LmEntry
 * is serializable with a fixed serialVersionUID.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class ListManagementResponse {

	public int version;
	public int pageNumber;
	public int totalResults;
	public LmEntry [] results;

	public static class LmEntry implements Serializable
	{
		private static final long serialVersionUID = 1405028501859817525L;
		public int id;
		public String customer;
		public String name;
		public String first;
		public String last;

		public LmEntry()
		{
		}

		public LmEntry(int id, String name)
		{
			this.id = id;
			this.name = name;
		}
	}
}
