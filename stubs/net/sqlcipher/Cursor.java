package net.sqlcipher;

/**
 * Stand-in for SQLCipher's Cursor: the platform cursor under SQLCipher's name.
 * No encryption library runs here; see net.sqlcipher.database.SQLiteDatabase.
 */
public interface Cursor extends android.database.Cursor {
}
