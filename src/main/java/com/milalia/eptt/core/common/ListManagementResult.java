/*
 * Integer result codes for list management operations, numbered 0 to 17, with conversion between
 * each code and its constant name. parseString and getName use the same spellings, so a known code
 * survives a round trip through its name.
 */
package com.milalia.eptt.core.common;

public final class ListManagementResult {
	/**
	 * Values are consecutive from 0; a new code needs a case in both parseString and getName to
	 * keep the two in step.
	 */
	public static final int SUCCESS = 0;
	public static final int CANCELED = 1;
	public static final int FAILURE_USER_AUTHENTICATION = 2;
	public static final int FAILURE_NOT_ALLOWED = 3;
	public static final int FAILURE_NAME_UNKNOWN = 4;
	public static final int FAILURE_SERVER_UNAVAILABLE = 5;
	public static final int FAILURE_OUT_OF_MEMORY = 6;
	public static final int FAILURE_CONTACT_LIST_FULL = 7;
	public static final int FAILURE_GROUP_LIST_FULL = 8;
	public static final int FAILURE_GROUP_MEMBER_LIST_FULL = 9;
	public static final int FAILURE_GLOBAL_LIST_FULL = 10;
	public static final int FAILURE_INVALID_GROUP_NAME = 11;
	public static final int FAILURE_GROUP_DELETE_VIOLATION = 12;
	public static final int FAILURE_NO_RESULTS = 13;
	public static final int FAILURE_UNKNOWN = 14;
	public static final int FAILURE_USERNAME_TAKEN = 15;
	public static final int BULK_CONTACT_NONE_FOUND = 16;
	public static final int FAILURE_DUPLICATE_NAME = 17;

	/**
	 * Unknown names give -1, and a null name throws NullPointerException from the string switch.
	 * Matching is exact and case-sensitive, so "success" gives -1.
	 */
	public static final int parseString(String name) {
					int result;
					switch (name) {
							case "SUCCESS": result = SUCCESS; break;
							case "CANCELED": result = CANCELED; break;
							case "FAILURE_USER_AUTHENTICATION": result = FAILURE_USER_AUTHENTICATION; break;
							case "FAILURE_NOT_ALLOWED": result = FAILURE_NOT_ALLOWED; break;
							case "FAILURE_NAME_UNKNOWN": result = FAILURE_NAME_UNKNOWN; break;
							case "FAILURE_SERVER_UNAVAILABLE": result = FAILURE_SERVER_UNAVAILABLE; break;
							case "FAILURE_OUT_OF_MEMORY": result = FAILURE_OUT_OF_MEMORY; break;
							case "FAILURE_CONTACT_LIST_FULL": result = FAILURE_CONTACT_LIST_FULL; break;
							case "FAILURE_GROUP_LIST_FULL": result = FAILURE_GROUP_LIST_FULL; break;
							case "FAILURE_GROUP_MEMBER_LIST_FULL": result = FAILURE_GROUP_MEMBER_LIST_FULL; break;
							case "FAILURE_GLOBAL_LIST_FULL": result = FAILURE_GLOBAL_LIST_FULL; break;
							case "FAILURE_INVALID_GROUP_NAME": result = FAILURE_INVALID_GROUP_NAME; break;
							case "FAILURE_GROUP_DELETE_VIOLATION": result = FAILURE_GROUP_DELETE_VIOLATION; break;
							case "FAILURE_NO_RESULTS": result = FAILURE_NO_RESULTS; break;
							case "FAILURE_UNKNOWN": result = FAILURE_UNKNOWN; break;
							case "FAILURE_USERNAME_TAKEN": result = FAILURE_USERNAME_TAKEN; break;
							case "BULK_CONTACT_NONE_FOUND": result = BULK_CONTACT_NONE_FOUND; break;
							case "FAILURE_DUPLICATE_NAME": result = FAILURE_DUPLICATE_NAME; break;
							default: result = -1;
					}
					return result;
	}

	/**
	 * Codes outside 0–17 give "UNKNOWN", which parseString maps to -1 and not to FAILURE_UNKNOWN,
	 * so an unknown code does not round-trip.
	 */
	public static String getName(int result) {
		String name = "UNKNOWN";
		switch (result) {
			case SUCCESS: name = "SUCCESS"; break;
			case CANCELED: name = "CANCELED"; break;
			case FAILURE_USER_AUTHENTICATION: name = "FAILURE_USER_AUTHENTICATION"; break;
			case FAILURE_NOT_ALLOWED: name = "FAILURE_NOT_ALLOWED"; break;
			case FAILURE_NAME_UNKNOWN: name = "FAILURE_NAME_UNKNOWN"; break;
			case FAILURE_SERVER_UNAVAILABLE: name = "FAILURE_SERVER_UNAVAILABLE"; break;
			case FAILURE_OUT_OF_MEMORY: name = "FAILURE_OUT_OF_MEMORY"; break;
			case FAILURE_CONTACT_LIST_FULL: name = "FAILURE_CONTACT_LIST_FULL"; break;
			case FAILURE_GROUP_LIST_FULL: name = "FAILURE_GROUP_LIST_FULL"; break;
			case FAILURE_GROUP_MEMBER_LIST_FULL: name = "FAILURE_GROUP_MEMBER_LIST_FULL"; break;
			case FAILURE_GLOBAL_LIST_FULL: name = "FAILURE_GLOBAL_LIST_FULL"; break;
			case FAILURE_INVALID_GROUP_NAME: name = "FAILURE_INVALID_GROUP_NAME"; break;
			case FAILURE_GROUP_DELETE_VIOLATION: name = "FAILURE_GROUP_DELETE_VIOLATION"; break;
			case FAILURE_NO_RESULTS: name = "FAILURE_NO_RESULTS"; break;
			case FAILURE_UNKNOWN: name = "FAILURE_UNKNOWN"; break;
			case FAILURE_USERNAME_TAKEN: name = "FAILURE_USERNAME_TAKEN"; break;
			case BULK_CONTACT_NONE_FOUND: name = "BULK_CONTACT_NONE_FOUND"; break;
			case FAILURE_DUPLICATE_NAME: name = "FAILURE_DUPLICATE_NAME"; break;
		}
		return name;
	}
}
