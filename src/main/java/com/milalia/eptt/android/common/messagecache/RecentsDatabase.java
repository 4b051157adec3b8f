/*
 * Keeps a per-user call history in an SQLCipher-encrypted SQLite file, with one row per call in a
 * recents table and that call's participants in a second table keyed by the recents row id. The
 * constructor opens the file with the given password, deleting and recreating it when the password
 * fails, and trims oversized tables; it must finish before any other call. Public reads and writes
 * are synchronized on the instance and share one database handle. Inserts evict the oldest rows to
 * respect a volume limit, and every 51st insert-or-delete starts a background VACUUM that waits
 * for the same lock. Both readers pick columns by position, so they depend on the column order in
 * the helper's CREATE TABLE.
 */
package com.milalia.eptt.android.common.messagecache;

import android.content.ContentValues;
import android.content.Context;

import com.milalia.eptt.android.common.IndividualCallEntry;
import com.milalia.eptt.android.common.IndividualCallEntryAlt;
import com.milalia.eptt.android.common.TypedCallHistEntry;
import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.core.common.CallHistEntry.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class RecentsDatabase {
    private SQLiteDatabase database;

    private final PlatformTunables config;

    /**
     * Counts writes since the last vacuum; it is changed only in maybeVacuum and clearRecents,
     * both reached from synchronized methods.
     */
    private int writeCount = 0;

    public RecentsDatabase(Context context, String sipUser, String newPassword, boolean nukeExisting, PlatformTunables config) {
        this.config = config;

        SQLiteDatabase.loadLibs(context);
        // The name embeds the SIP user, so each account gets its own encrypted file; the ".db"
        // name with the same prefix is the unencrypted file removed further down.
        String dbFilePath = "recents-" + sipUser + ".dbe";

        // setup the database with newPassword
        if (nukeExisting) {
            // Dropping the file first lets the new password create a fresh database instead of
            // failing to decrypt the existing one.
            Debugger.w("RDA", "delete encrypted db since new password was passed in");
            try {
                context.deleteDatabase(dbFilePath);
            } catch (Exception e) {
                // doesnt exist
            }
        }
        Debugger.w("RDA", "open db=" + dbFilePath + ", table=" + RecentsDbHelper.TABLE_RECENTS
                + ", version=" + RecentsDbHelper.DATABASE_VERSION);
        RecentsDbHelper dbHelper = new RecentsDbHelper(context, dbFilePath);

        // see if we can open the db with a test call
        SQLiteDatabase testDb;
        // A throwaway readable open checks the password; if it throws, for example on a file
        // encrypted with another key, the file is deleted and a new helper is built so that the
        // writable open below creates empty tables instead of throwing.
        try {
            testDb = dbHelper.getReadableDatabase(newPassword);
            if (testDb == null) {
                // database doesnt exist
            } else {
                Debugger.i("RDA", "Was able to open encrypted db");
                testDb.close();
            }
        } catch (Exception e) {
            Debugger.e("RDA", "Exception trying to open encrypted db. Nuke it");
            try {
                context.deleteDatabase(dbFilePath);
            } catch (Exception ee) {
                // doesnt exist
            }
            // open again because we deleted it
            dbHelper = new RecentsDbHelper(context, dbFilePath);
        }

        // This one handle stays open and is used by every method until finalize closes it.
        database = dbHelper.getWritableDatabase(newPassword);

        // The wipe only applies to limits under 100: with volumeLimit 50, 101 stored calls clear
        // both tables, while 100 calls are left for addRecentCall to trim at most five at a time.
        long count = getRecentCount();
        // if there are a large number in there, nuke them.
        if (config.volumeLimit < 100 && count > config.volumeLimit * 2) {
            Debugger.w("RDA", "clear recents because count " + count + " greatly exceeds " + config.volumeLimit);
            clearRecents();
        }
        // do similar for participants database
        count = DatabaseUtils.queryNumEntries(database, RecentsDbHelper.TABLE_PARTICIPANTS);
        // Up to 255 participant rows per allowed call are tolerated; with volumeLimit 50 both
        // tables are cleared once more than 12750 participant rows exist.
        if (count > config.volumeLimit * 255) {
            Debugger.w("RDA", "clear recents because participants count " + count + " exceeds " + (config.volumeLimit * 255));
            clearRecents();
        }

        // Nuke old non-encrypted database
        String dbNoEncryptName = "recents-" + sipUser + ".db";
        // Removes the unencrypted file of the same user, ignoring any failure to delete it.
        if (context.getDatabasePath(dbNoEncryptName) != null) {
            Debugger.i("RDA", "Delete old non-encrypted db");
            try {
                context.deleteDatabase(dbNoEncryptName);
            } catch (Exception ee) {
                // doesnt exist
            }
        }
        // IF NOT EXISTS makes this harmless when onCreate has already built the index; the index
        // on rid serves the per-call participant queries and deletes.
        database.execSQL("CREATE INDEX IF NOT EXISTS " + RecentsDbHelper.COL_INDEX + " ON "
                + RecentsDbHelper.TABLE_PARTICIPANTS + "(rid);");
    }

    /**
     * Runs after each handled insert or delete; the 51st call resets the counter and starts a
     * VACUUM, so one runs per 51 writes unless clearRecents resets the count first.
     */
    private void maybeVacuum() {
        writeCount++;
        if (writeCount > 50) {
            writeCount = 0;
            // The thread blocks on the instance lock, so when started from a synchronized write it
            // only runs after that write returns and never overlaps another call made through this
            // class.
            new Thread() {
                @Override
                public void run() {
                    synchronized (RecentsDatabase.this) {
                        long start = System.currentTimeMillis();
                        database.execSQL("VACUUM;");
                        Debugger.i("RDA", "vacuum took " + (System.currentTimeMillis() - start));
                    }
                }
            }.start();
        }
    }

    /**
     * Passing -1 removes the id filter in getCall, so the single row with the highest timestamp is
     * returned, or null when the table is empty.
     */
    public TypedCallHistEntry getLatestCall() {
        return getCall(-1);
    }

    /**
     * Lists every call newest first, building group or individual entries from each row;
     * participants are loaded only for the repair case below, so other entries come back without a
     * participant list.
     */
    public synchronized TypedCallHistEntry[] getRecentCalls2() {
        long start = System.currentTimeMillis();
        List<TypedCallHistEntry> recents = new ArrayList<TypedCallHistEntry>();
        Cursor cursor = null;
        cursor = database.rawQuery("SELECT * FROM " + RecentsDbHelper.TABLE_RECENTS + " ORDER BY timestamp DESC", null);

        if (cursor == null || cursor.getCount() <= 0 || cursor.getColumnCount() < 2) {
            // empty result
        } else {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToNext();
                // Column 2 is type: 1 marks a group call, 0 an individual call; rows with other
                // values are logged and left out of the result.
                int type = cursor.getInt(2);
                if (type == 1) {
                    recents.add(readGroupCall(cursor));
                } else if (type == 0) {
                    IndividualCallEntry e = readSingleCall(cursor);
                    // An outgoing individual call stored with a participantCount of 0 gets its
                    // count from the number of its participant rows, e.g. three participant rows
                    // set participantCount to 3.
                    if (e.mobileOriginated && e.participantCount == 0) {
                        // derive a missing participantCount from the participants table and store it
                        loadParticipants(e);
                        if (e != null && e.participants != null && e.participants.size() > 0) {
                            e.participantCount = e.participants.size();
                            Debugger.i("RDA", "Fix participantCount=" + e.participantCount + " on recent=" + e.id);
                            // Writing the count back means later listings find a non-zero value
                            // and skip this lookup; with no participant rows nothing is written
                            // and the lookup repeats each time.
                            database.execSQL("UPDATE " + RecentsDbHelper.TABLE_RECENTS + " SET participantCount="
                                + e.participantCount + " WHERE _id=" + e.id + ";");
                        }
                    }
                    recents.add(e);
                } else {
                    Debugger.e("RDA", "Fail getRecentCalls: type: " + type + ": " + cursor.getColumnCount());
                }
            }
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignore) {
            }
        }

        Debugger.i("RDA", "getRecentCalls() took " + (System.currentTimeMillis() - start));
        return recents.toArray(new TypedCallHistEntry[0]);
    }

    /**
     * Counts rows of the recents table only, not participants.
     */
    public synchronized long getRecentCount() {
        return DatabaseUtils.queryNumEntries(database, RecentsDbHelper.TABLE_RECENTS);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void finalize() throws Throwable {
        // Closes the shared handle under the instance lock so it cannot close while a synchronized
        // query or a vacuum thread is using it; close errors are ignored.
        Debugger.w("RDA", "close db");
        synchronized (this) {
            try {
                database.close();
            } catch (Exception e) {
            }
        }

        super.finalize();
    }

    /**
     * Maps a type-0 row: columns 0 to 9 are id, callfrom, type, duration, endReason, missed,
     * mobileOriginated, timestamp, firstname and lastname, matching the order in onCreate.
     */
    private IndividualCallEntry readSingleCall(Cursor cursor) {
        IndividualCallEntry call = new IndividualCallEntry();

        int i = 0;
        call.id = cursor.getInt(i++);
        String callfrom = cursor.getString(i++);
        i++; // skip type
        call.duration = cursor.getInt(i++);
        call.endReason = cursor.getInt(i++);
        call.missed = cursor.getInt(i++) == 0 ? false : true;
        call.mobileOriginated = cursor.getInt(i++) == 0 ? false : true;
        call.timestamp = cursor.getInt(i++);
        String firstName = cursor.getString(i++);
        String lastName = cursor.getString(i++);
        // Column 10 is entryId, where addRecentCall stores the originator's user id for individual
        // calls; columns 11 and 12 are skipped.
        int originatorSipUid = cursor.getInt(i++);
        // The voice-recorder key and nonce in columns 14 and 15 are read only when the UUID in
        // column 13 is present; otherwise those fields keep the entry's defaults.
        String voiceRecorderUuid = cursor.getString(13);
        if (voiceRecorderUuid != null) {
            call.voiceRecorderUuid = UUID.fromString(voiceRecorderUuid);
            call.voiceRecorderKey = cursor.getBlob(14);
            call.voiceRecorderNonce = cursor.getBlob(15);
        }
        // participantCount sits at column 16 both in newly created tables and in ones upgraded
        // from version 8, because ALTER TABLE ADD COLUMN appends at the end.
        call.participantCount = cursor.getInt(16);

        call.originator = new Participant(originatorSipUid, callfrom, firstName, lastName);
        return call;
    }

    // Gets call or latest call if id passed is -1.
    public synchronized TypedCallHistEntry getCall(long id) {
        TypedCallHistEntry call = null;
        Cursor cursor = null;
        // A negative id leaves the selection null, so the timestamp ordering with limit "1" picks
        // the newest row; with an id the filter matches at most one row anyway.
        cursor = database.query(RecentsDbHelper.TABLE_RECENTS, null,
            (id >= 0 ? RecentsDbHelper.COL_ID + "=" + id : null),
            null, null, null, RecentsDbHelper.COL_TIMESTAMP + " DESC", "1");

        if (cursor == null || cursor.getCount() <= 0 || cursor.getColumnCount() < 2) {
            // empty result
        } else {
            cursor.moveToNext();
            int type = cursor.getInt(2);
            // Both branches also require at least 13 columns and, unlike getRecentCalls2, always
            // attach the participant list.
            if (type == 1 &&
                cursor.getColumnCount() >= 13) {
                call = readGroupCall(cursor);
                loadParticipants(call);
            } else if (type == 0 &&
                cursor.getColumnCount() >= 13) {
                call = readSingleCall(cursor);
                loadParticipants(call);
            } else {
                Debugger.e("RDA", "Fail getRecentCall: type: " + type + ": " + cursor.getColumnCount());
            }
        }

        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignore) {
            }
        }

        return call;
    }

    /**
     * Maps a type-1 row with the same first ten columns as readSingleCall, but callfrom holds the
     * group name and the originator comes from columns 11 and 12.
     */
    private IndividualCallEntryAlt readGroupCall(Cursor cursor) {
        IndividualCallEntryAlt call = new IndividualCallEntryAlt();

        int i = 0;
        call.id = cursor.getInt(i++);
        call.groupName = cursor.getString(i++);
        i++; // skip type
        call.duration = cursor.getInt(i++);
        call.endReason = cursor.getInt(i++);
        call.missed = cursor.getInt(i++) == 0 ? false : true;
        call.mobileOriginated = cursor.getInt(i++) == 0 ? false : true;
        call.timestamp = cursor.getInt(i++);
        String firstName = cursor.getString(i++);
        String lastName = cursor.getString(i++);
        // The entryId column holds the group id for group rows; COL_GROUP_ID and COL_ENTRY_ID name
        // the same column.
        call.groupId = cursor.getInt(i++);
        int originatorSipUid = cursor.getInt(i++);
        String originatorName = cursor.getString(i++);
        // Here the index keeps advancing through i, so the UUID, key and nonce come from columns
        // 13, 14 and 15, the same positions readSingleCall uses.
        String voiceRecorderUuid = cursor.getString(i++);
        if (voiceRecorderUuid != null) {
            call.voiceRecorderUuid = UUID.fromString(voiceRecorderUuid);
            call.voiceRecorderKey = cursor.getBlob(i++);
            call.voiceRecorderNonce = cursor.getBlob(i++);
        }
        call.participantCount = cursor.getInt(16);

        // Empty names become null so a blank stored name reads the same as a missing one.
        if (firstName != null && firstName.length() <=0) {
            firstName = null;
        }
        if (lastName != null && lastName.length() <=0) {
            lastName = null;
        }
        call.originator = new Participant(originatorSipUid, originatorName, firstName, lastName);
        return call;
    }

    /**
     * Stores one entry, first evicting the oldest rows so the table stays near the volume limit;
     * entries of any type other than the two supported ones are ignored without writing or
     * counting toward a vacuum.
     */
    public synchronized void addRecentCall(TypedCallHistEntry call) {
        long start = System.currentTimeMillis();
        if (call instanceof IndividualCallEntry) {
            // nothing to do
        } else if (call instanceof IndividualCallEntryAlt) {
            // nothing to do
        } else {
            // not handled
            return;
        }

        String idsToDelete = null;
        // remove what we dont have room for
        Cursor cursor = database.rawQuery("SELECT " +
            RecentsDbHelper.COL_ID + " FROM " + RecentsDbHelper.TABLE_RECENTS +
            " ORDER BY " + RecentsDbHelper.COL_ID, null);
        // Ids are listed in ascending _id order, so the rows picked for eviction below are the
        // earliest inserted, not the earliest by timestamp.
        if (cursor != null) {
            if (cursor.getCount() >= config.volumeLimit) {
                // With volumeLimit 100 and 100 rows one row goes, leaving 100 after the insert;
                // with 130 rows the 31 is capped to 5, so an over-full table shrinks by a net four
                // rows per insert.
                int count = cursor.getCount() + 1 - config.volumeLimit;
                if (count > 5) {
                    // just delete a few
                    count = 5;
                }
                StringBuilder callIdsToDelete = new StringBuilder();
                int index = 0;
                while (index < count) {
                    cursor.moveToNext();
                    if (index > 0) {
                        callIdsToDelete.append(',');
                    }
                    callIdsToDelete.append(cursor.getInt(0));
                    index++;
                }
                idsToDelete = callIdsToDelete.toString();
            }
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }

        // Eviction and insert commit together; an exception skips setTransactionSuccessful, so
        // endTransaction rolls back the deletes as well as the new row.
        database.beginTransaction();
        try {
        if (idsToDelete != null) {
            Debugger.i("RDA", "Delete old call ids " + idsToDelete);
            // Deleting from both tables with the same id list keeps no participant rows for
            // evicted calls.
            database.execSQL("DELETE FROM " + RecentsDbHelper.TABLE_RECENTS + " WHERE " +
                RecentsDbHelper.COL_ID + " IN (" + idsToDelete + ");");
            database.execSQL("DELETE FROM " + RecentsDbHelper.TABLE_PARTICIPANTS + " WHERE " +
                RecentsDbHelper.COL_RI_ID + " IN (" + idsToDelete + ");");
        }

        ContentValues values = new ContentValues();

        // A group entry puts its name in callfrom, its group id in entryId and its originator in
        // the originatorUid and originator columns.
        if (call instanceof IndividualCallEntryAlt) {
            IndividualCallEntryAlt cc = (IndividualCallEntryAlt)call;
            values.put(RecentsDbHelper.COL_CALL_FROM, cc.groupName);
            values.put(RecentsDbHelper.COL_TYPE, cc.getCallType());
            values.put(RecentsDbHelper.COL_DURATION, cc.duration);
            values.put(RecentsDbHelper.COL_ENDREASON, cc.endReason);
            // Booleans are stored as "1" or "0"; the INTEGER column affinity turns them into
            // numbers, which the readers test with getInt against 0.
            values.put(RecentsDbHelper.COL_MISSED, call.missed ? "1" : "0");
            values.put(RecentsDbHelper.COL_MOBILEORIGINATED, call.mobileOriginated ? "1" : "0");
            values.put(RecentsDbHelper.COL_TIMESTAMP, call.timestamp);
            values.put(RecentsDbHelper.COL_GROUP_ID, cc.groupId);
            if (cc.originator != null) {
                values.put(RecentsDbHelper.COL_ORIGINATORUID, cc.originator.userId);
                values.put(RecentsDbHelper.COL_ORIGINATORNAME, cc.originator.username);
                values.put(RecentsDbHelper.COL_FIRSTNAME, cc.originator.firstName);
                values.put(RecentsDbHelper.COL_LASTNAME, cc.originator.lastName);
            }
            if (cc.voiceRecorderUuid != null) {
                values.put(RecentsDbHelper.COL_VOICERECUUID, cc.voiceRecorderUuid.toString());
                values.put(RecentsDbHelper.COL_VOICERECKEY, cc.voiceRecorderKey);
                values.put(RecentsDbHelper.COL_VOICERECNONCE, cc.voiceRecorderNonce);
            }
            values.put(RecentsDbHelper.COL_PARTICIPANTNUM, cc.participantCount);
        } else {
            // An individual entry puts its originator's user id in entryId and username in
            // callfrom, leaving the originatorUid and originator columns empty.
            IndividualCallEntry cc = (IndividualCallEntry)call;
            values.put(RecentsDbHelper.COL_TYPE, cc.getCallType());
            values.put(RecentsDbHelper.COL_DURATION, cc.duration);
            values.put(RecentsDbHelper.COL_ENDREASON, cc.endReason);
            values.put(RecentsDbHelper.COL_MISSED, call.missed ? "1" : "0");
            values.put(RecentsDbHelper.COL_MOBILEORIGINATED, call.mobileOriginated ? "1" : "0");
            values.put(RecentsDbHelper.COL_TIMESTAMP, call.timestamp);
            if (cc.originator != null) {
                values.put(RecentsDbHelper.COL_ENTRY_ID, cc.originator.userId);
                values.put(RecentsDbHelper.COL_CALL_FROM, cc.originator.username);
                values.put(RecentsDbHelper.COL_FIRSTNAME, cc.originator.firstName);
                values.put(RecentsDbHelper.COL_LASTNAME, cc.originator.lastName);
            }
            if (cc.voiceRecorderUuid != null) {
                values.put(RecentsDbHelper.COL_VOICERECUUID, cc.voiceRecorderUuid.toString());
                values.put(RecentsDbHelper.COL_VOICERECKEY, cc.voiceRecorderKey);
                values.put(RecentsDbHelper.COL_VOICERECNONCE, cc.voiceRecorderNonce);
            }
            values.put(RecentsDbHelper.COL_PARTICIPANTNUM, cc.participantCount);
        }

        // The new row id is written into the entry so insertParticipants can tag each participant
        // row with it as rid, and so callers see the stored id.
        call.id = database.insert(RecentsDbHelper.TABLE_RECENTS, null, values);

        // insert the participants if there are any
        if (call.participants != null) {
            insertParticipants(call);
        }
        database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        maybeVacuum();
        Debugger.w("RDA", "addRecentCall, took " + (System.currentTimeMillis() - start));
    }

    /**
     * Attaches the participant rows whose rid matches call.id, sorted by username, and returns the
     * same entry; with no rows the existing participant list is left unchanged rather than
     * emptied.
     */
    private TypedCallHistEntry loadParticipants(TypedCallHistEntry call) {
        if (call != null) {
            Cursor cursor = database.query(RecentsDbHelper.TABLE_PARTICIPANTS, null,
                RecentsDbHelper.COL_RI_ID + "=" + call.id, null, null,
                null, RecentsDbHelper.COL_USERNAME + " ASC", null);

            if (cursor == null || cursor.getCount() <= 0 || cursor.getColumnCount() < 6) {
                // empty result
            } else {
                call.participants = new ArrayList<Participant>(cursor.getCount());
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    int j = 0;
                    // Participant columns are rid, uid, username, firstname, lastname and
                    // phonenumber; rid is already known and phonenumber is not read.
                    cursor.getInt(j++); // rid, unused
                    int sipUserid = cursor.getInt(j++);
                    String sipUserName = cursor.getString(j++);
                    String firstName = cursor.getString(j++);
                    String lastName = cursor.getString(j++);
                    call.participants.add(new Participant(sipUserid, sipUserName, firstName, lastName));
                }
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                }
            }
        }
        return call;
    }

    /**
     * Writes one participants row per entry in call.participants, all tagged with call.id, so it
     * must run after the recents insert has set that id.
     */
    private void insertParticipants(TypedCallHistEntry call) {
        if (call != null && (call.participants != null || call.originator != null)) {
            ContentValues values = new ContentValues();

            for (int i = 0; i < call.participants.size(); i++) {
                Participant participant = call.participants.get(i);

                // One ContentValues is reused for every row; clearing it keeps one participant's
                // values from carrying into the next insert.
                values.clear();
                values.put(RecentsDbHelper.COL_RI_ID, call.id);
                values.put(RecentsDbHelper.COL_USER_ID, participant.userId);
                // Null names are stored as empty strings, and the phone number column is always
                // written empty.
                values.put(RecentsDbHelper.COL_USERNAME, participant.username != null ? participant.username : "");
                values.put(RecentsDbHelper.COL_FIRSTNAME, participant.firstName != null ? participant.firstName : "");
                values.put(RecentsDbHelper.COL_LASTNAME, participant.lastName != null ? participant.lastName : "");
                values.put(RecentsDbHelper.COL_PHONENUM, "");

                database.insert(RecentsDbHelper.TABLE_PARTICIPANTS, null, values);
            }
        }
    }

    /**
     * Removes the call and its participant rows in two statements without a transaction; an
     * unknown id deletes nothing but still counts toward the vacuum.
     */
    public synchronized void deleteRecentCall(long _id) {
        database.execSQL("DELETE FROM " + RecentsDbHelper.TABLE_RECENTS + " WHERE " +
            RecentsDbHelper.COL_ID + "=" + _id + ";");
        database.execSQL("DELETE FROM " + RecentsDbHelper.TABLE_PARTICIPANTS + " WHERE " +
            RecentsDbHelper.COL_RI_ID + "=" + _id + ";");
        maybeVacuum();
    }

    /**
     * Empties both tables and vacuums at once on the calling thread, so the write counter restarts
     * from zero.
     */
    public synchronized void clearRecents() {
        // remove all recents
        database.delete(RecentsDbHelper.TABLE_RECENTS, null, null);
        database.delete(RecentsDbHelper.TABLE_PARTICIPANTS, null, null);
        database.execSQL("VACUUM;");
        writeCount = 0;
    }

    /**
     * Creates and migrates the two tables and holds the table, column and index names shared by
     * the queries above.
     */
    private static class RecentsDbHelper extends SQLiteOpenHelper {
        /**
         * Changing this number runs onUpgrade or onDowngrade on the next open, which drops all
         * stored calls unless the stored version is 8.
         */
        static final int DATABASE_VERSION = 9;

        // common columns
        private static final String TABLE_RECENTS = "recents";
        private static final String TABLE_PARTICIPANTS = "participants";
        private static final String COL_CALL_FROM = "callfrom";
        private static final String COL_TYPE = "type";
        private static final String COL_DURATION = "duration";
        private static final String COL_TIMESTAMP = "timestamp";
        private static final String COL_ID = "_id";
        /**
         * Shared by both call kinds: an individual call's originator user id or a group call's
         * group id.
         */
        static final String COL_ENTRY_ID = "entryId"; // user or group id
        private static final String COL_ENDREASON = "endReason";
        private static final String COL_MISSED = "missed";
        private static final String COL_MOBILEORIGINATED = "mobileOriginated";
        private static final String COL_FIRSTNAME = "firstname";
        private static final String COL_LASTNAME = "lastname";
        private static final String COL_ORIGINATORUID = "originatorUid";
        private static final String COL_ORIGINATORNAME = "originator";
        private static final String COL_VOICERECUUID = "voiceRecorderUuid";
        private static final String COL_VOICERECKEY = "voiceRecorderKey";
        private static final String COL_VOICERECNONCE = "voiceRecorderNonce";
        private static final String COL_PARTICIPANTNUM = "participantCount";
        /**
         * Same string as COL_ENTRY_ID, so group ids and individual originator ids land in one
         * column.
         */
        private static final String COL_GROUP_ID = "entryId";

        // participants table
        private static final String COL_RI_ID = "rid";
        private static final String COL_USER_ID = "uid";
        private static final String COL_USERNAME = "username";
        private static final String COL_PHONENUM = "phonenumber";

        /**
         * The constructor uses this name too, for its CREATE INDEX IF NOT EXISTS.
         */
        private static final String COL_INDEX = "rid_index";

        RecentsDbHelper(Context context, String dbFilePath) {
            super(context, dbFilePath, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Debugger.w("RDA", "Creating recents");
            // The readers index columns by position, so reordering or inserting columns here
            // shifts every getInt and getString in readSingleCall and readGroupCall.
            db.execSQL("CREATE TABLE " + TABLE_RECENTS +
                " (" + COL_ID + " INTEGER PRIMARY KEY," +
                COL_CALL_FROM + " TEXT," +
                COL_TYPE + " INTEGER," +
                COL_DURATION + " INTEGER," +
                COL_ENDREASON + " INTEGER," +
                COL_MISSED + " INTEGER," +
                COL_MOBILEORIGINATED + " INTEGER," +
                COL_TIMESTAMP + " INTEGER," +
                COL_FIRSTNAME + " TEXT," +
                COL_LASTNAME + " TEXT," +
                COL_ENTRY_ID + " INTEGER," +
                COL_ORIGINATORUID + " INTEGER," +
                COL_ORIGINATORNAME + " TEXT," +
                COL_VOICERECUUID + " TEXT," +
                COL_VOICERECKEY + " BLOB," +
                COL_VOICERECNONCE + " BLOB," +
                COL_PARTICIPANTNUM + " INTEGER" +
                ");");
            // The foreign key is declared, but the deletes in this class remove participant rows
            // explicitly with the same ids.
            db.execSQL("CREATE TABLE " + TABLE_PARTICIPANTS +
                " (" + COL_RI_ID + " INTEGER," +
                COL_USER_ID + " INTEGER," +
                COL_USERNAME + " TEXT," +
                COL_FIRSTNAME + " TEXT," +
                COL_LASTNAME + " TEXT," +
                COL_PHONENUM + " TEXT," +
                "FOREIGN KEY(" + COL_RI_ID + ") REFERENCES " + TABLE_RECENTS + "(" + COL_ID + ")" + ");"
            );
            db.execSQL("CREATE INDEX " + COL_INDEX + " ON " + TABLE_PARTICIPANTS + "(" + COL_RI_ID + ");");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Debugger.w("RDA", "Downgrading recents database from version " + oldVersion + " to " + newVersion);
            // Delegating to onUpgrade means a downgrade from any version other than 8 drops and
            // recreates both tables.
            onUpgrade(db, oldVersion, newVersion);
        }

        // Version 8 only gains the participantCount column; any other version re-creates the tables.
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Debugger.w("RDA", "Upgrading recents database from version " + oldVersion + " to " + newVersion);
            // Only version 8 is migrated in place, and its existing rows get NULL in the new
            // participantCount column.
            if (oldVersion == 8) {
                Debugger.w("RDA", "Upgrading recents database from version " + oldVersion + " to " + newVersion);
                db.execSQL("ALTER TABLE " + TABLE_RECENTS +
                    " ADD COLUMN " + COL_PARTICIPANTNUM + " INTEGER;");
            } else {
                Debugger.w("RDA", "Nuking recents database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
                // Dropping both tables and calling onCreate rebuilds the current schema, including
                // the rid index, with no rows.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTS + ";");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PARTICIPANTS + ";");
                onCreate(db);
            }
        }
    }
}
