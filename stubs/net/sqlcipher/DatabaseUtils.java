/*
 * Row counts come from the platform's SQLite.
 */
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stand-in for SQLCipher's DatabaseUtils over android.database.DatabaseUtils.
 * No encryption library runs here; see net.sqlcipher.database.SQLiteDatabase.
 */
public final class DatabaseUtils {

	private DatabaseUtils() {
	}

	public static long queryNumEntries(SQLiteDatabase db, String table) {
		return android.database.DatabaseUtils.queryNumEntries(db.getPlatformDatabase(), table);
	}
}
