/*
 * Instances are built by SQLiteOpenHelper's wrap around the platform database it opened; each
 * method passes its arguments on unchanged, and queries wrap the platform cursor in CipherCursor
 * so results have SQLCipher's Cursor type.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

/**
 * Stand-in for SQLCipher's SQLiteDatabase: SQLCipher's native library cannot load on the JVM, so
 * this hands every call on to android.database.sqlite.SQLiteDatabase. The passphrase the helper
 * is given is taken and not used: no encryption library runs here and the file is plain SQLite.
 */
public class SQLiteDatabase {

	/** SQLCipher's cursor factory type; only null is passed. */
	public interface CursorFactory {
	}

	private final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** SQLCipher loads its native libraries here; the platform's SQLite needs nothing. */
	public static void loadLibs(Context context) {
	}

	public android.database.sqlite.SQLiteDatabase getPlatformDatabase() {
		return db;
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
		return new CipherCursor(db.rawQuery(sql, selectionArgs));
	}

	public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return new CipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public void close() {
		db.close();
	}

	private static final class CipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
		CipherCursor(android.database.Cursor cursor) {
			super(cursor);
		}
	}
}
