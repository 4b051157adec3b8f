package com.milalia.eptt.android.common.messagecache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.Date;

/**
 * Message cache backed by a plain or SQLCipher-encrypted SQLite file, named after the user. Writes
 * are serialized on this instance, and the import queue has its own lock.
 */
public class MessageDatabase {
	private DatabaseAccess store;
	
	private int sortOrder = 1;
	private int newMessageCount = 0;
	
	public interface CountListener {
		void onCountsChanged(int newMessageCount, int unopenedMessageCount, int totalMessageCount);
	}
	private CountListener listener = null;
	
	private String localUsername;
	
	private interface DatabaseAccess {
		Cursor query(String table, String[] columns, String selection, String[] 
				selectionArgs, String groupBy, String having,
				String orderBy, String limit);
		long insert(String table, String nullColumnHack, ContentValues values);
		int update(String table, ContentValues values, String whereClause, String[] whereArgs);
		int delete(String table, String whereClause, String[] whereArgs);
		void execSql(String sql);
		void close();
		long getMetaDataCount();
		String getDatabaseSummary();
		void beginTransaction ();
		void setTransactionSuccessful ();	
		void endTransaction ();
	}
	
	private static final class PlainDatabase implements DatabaseAccess {
		private static class PlainSchemaHelper extends SQLiteOpenHelper {
			// Database Version
		    private static final int DATABASE_VERSION = 4; 
		    
		    PlainSchemaHelper(Context context, String username) {
		        // The version is passed to the helper, so any change to DATABASE_VERSION, up or
		        // down, drops all three tables through onUpgrade or onDowngrade.
		        super(context, username, null, DATABASE_VERSION);
		    }
		         
		    @Override
		    public void onCreate(SQLiteDatabase db) {
		    	Debugger.i("MDB","Creating message database");
		    	String queryCreateTableMetaData = 
		 				  "CREATE TABLE metadata (_id INTEGER PRIMARY KEY,msgfromid INTEGER,msgfrom TEXT,msggroupid INTEGER,msggroup TEXT,timestamp INTEGER,type INTEGER,status INTEGER,summary TEXT,total INTEGER,received INTEGER,opened INTEGER);";
		        db.execSQL(queryCreateTableMetaData);
		    			
		 		String queryCreateTableMessages = 
		 				  "CREATE TABLE messages (_id INTEGER PRIMARY KEY,senderid INTEGER,sender TEXT,receiverGroupId INTEGER,receiverGroup TEXT,timestamp INTEGER,type INTEGER,message TEXT,image TEXT);";
		 		
		            
		        db.execSQL(queryCreateTableMessages);
		        
		 		String queryCreateTableMesgrxers = 
		 				  "CREATE TABLE mesgrxers (mid INTEGER,uid INTEGER,username TEXT);";
		        
		        db.execSQL(queryCreateTableMesgrxers);
		    }
		
		    @Override
		    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		        Debugger.w("MDB","Upgrading message database from version " + oldVersion
		                + " to " + newVersion + ", which will destroy all old data");
		        // Drops and recreates every table without migrating data, so all stored messages
		        // are lost on any version change.
		        db.execSQL("DROP TABLE IF EXISTS messages");
		        db.execSQL("DROP TABLE IF EXISTS metadata");
		        db.execSQL("DROP TABLE IF EXISTS mesgrxers");
		        onCreate(db);
		    }
		    
			@Override
			public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				Debugger.w("MDB","Downgrading message database from version " + oldVersion
		                + " to " + newVersion + ", which will destroy all old data");

				onUpgrade(db, oldVersion, newVersion);
			}
		}

	    SQLiteDatabase db;
	    
	    @Override
	    public void beginTransaction() {
	    		db.beginTransaction();
	    }
	    
		@Override
		public void setTransactionSuccessful() {
			db.setTransactionSuccessful();
		}

		@Override
		public void endTransaction() {
			db.endTransaction();
		}
		
		@Override
	    public void close() {
	    		if (db != null) {
	    			db.close();
	    		}
	    }
		
		@Override
		public long getMetaDataCount() {
			return DatabaseUtils.queryNumEntries(db,
					"metadata");
		}
		
		@Override
		public String getDatabaseSummary() {
			String sum = "Message Database (Std):\n" +
				"Metadata Count: " + DatabaseUtils.queryNumEntries(db,
						"metadata") + "\n" +
				"Message Count: " + DatabaseUtils.queryNumEntries(db,
						"messages") + "\n" +
				"Receivers Count: " + DatabaseUtils.queryNumEntries(db,
						"mesgrxers");

			return sum;
		}
		
		@Override
	    public void execSql(String sql) {
	    		db.execSQL(sql);
	    }
		
	    PlainDatabase(Context context, String username) {
	    		String dbuname = "messages-" + username + ".db";
	    		Debugger.w("MDB","open non-encrypted db=" + dbuname + ", version=" + PlainSchemaHelper.DATABASE_VERSION);
	    		SQLiteOpenHelper ds = new PlainSchemaHelper(context, dbuname);
    			
    			// Probe the database; if it cannot be opened it is recreated
    			try {
    				SQLiteDatabase mdb = ds.getReadableDatabase();
    				
    				if (mdb != null) {
    					Debugger.i("MDB","Was able to open db");
    					mdb.close();
    				}
    			} catch (Exception e) {
    				Debugger.e("MDB","Exception trying to open db. Nuke it");
    				// Last shot - delete database and start to store again
    				try {
    					context.deleteDatabase(dbuname);
    				} catch (Exception e2) {
    					// don't care
    				}
    				ds = new PlainSchemaHelper(context, dbuname);
    			}
    			
    			// This open is not guarded, so a second failure here propagates out of the
    			// constructor.
    			db = ds.getWritableDatabase();
    			
    			// Force over an index
    	 		String queryCreateIndexOntoMesgrxers1 = 
	     				  "CREATE INDEX IF NOT EXISTS mid_index ON mesgrxers(mid)";
				db.execSQL(queryCreateIndexOntoMesgrxers1);
	    }

		@Override
		public Cursor query(String table, String[] columns, String selection,
				String[] selectionArgs, String groupBy, String having,
				String orderBy, String limit) {
			return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}

		@Override
		public long insert(String table, String nullColumnHack,
				ContentValues values) {
			return db.insert(table, nullColumnHack, values);
		}

		@Override
		public int update(String table, ContentValues values,
				String whereClause, String[] whereArgs) {
			return db.update(table, values, whereClause, whereArgs);
		}

		@Override
		public int delete(String table, String whereClause, String[] whereArgs) {
			return db.delete(table, whereClause, whereArgs);
		}
	}
	
	private static final class EncryptedDatabase implements DatabaseAccess {
		private static class EncryptedSchemaHelper extends net.sqlcipher.database.SQLiteOpenHelper {
			// Database Version
		    private static final int DATABASE_VERSION = 4; 
		    
		    EncryptedSchemaHelper(Context context, String username) {
		        super(context, username, null, DATABASE_VERSION);
		    }
		         
		    @Override
		    public void onCreate(net.sqlcipher.database.SQLiteDatabase db) {
		    	Debugger.i("MDB","Creating message database");
		    	String queryCreateTableMetaData = 
		 				  "CREATE TABLE metadata (_id INTEGER PRIMARY KEY,msgfromid INTEGER,msgfrom TEXT,msggroupid INTEGER,msggroup TEXT,timestamp INTEGER,type INTEGER,status INTEGER,summary TEXT,total INTEGER,received INTEGER,opened INTEGER);";
		        db.execSQL(queryCreateTableMetaData);
		    			
		 		String queryCreateTableMessages = 
		 				  "CREATE TABLE messages (_id INTEGER PRIMARY KEY,senderid INTEGER,sender TEXT,receiverGroupId INTEGER,receiverGroup TEXT,timestamp INTEGER,type INTEGER,message TEXT,image TEXT);";
		 		
		            
		        db.execSQL(queryCreateTableMessages);
		        
		 		String queryCreateTableMesgrxers = 
		 				  "CREATE TABLE mesgrxers (mid INTEGER,uid INTEGER,username TEXT);";
		        
		        db.execSQL(queryCreateTableMesgrxers);
		    }
		
		    @Override
			public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
				Debugger.w("MDB","Upgrading message database from version " + oldVersion
		                + " to " + newVersion + ", which will destroy all old data");
		        db.execSQL("DROP TABLE IF EXISTS messages");
		        db.execSQL("DROP TABLE IF EXISTS metadata");
		        db.execSQL("DROP TABLE IF EXISTS mesgrxers");
		        onCreate(db);
			}
		    
		    @Override
			public void onDowngrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
				Debugger.w("MDB","Downgrading message database from version " + oldVersion
		                + " to " + newVersion + ", which will destroy all old data");

				onUpgrade(db, oldVersion, newVersion);
			}
		}

		private net.sqlcipher.database.SQLiteDatabase db;
	    
	    @Override
	    public void beginTransaction() {
	    		db.beginTransaction();
	    }
	    
		@Override
		public void setTransactionSuccessful() {
			db.setTransactionSuccessful();
		}

		@Override
		public void endTransaction() {
			db.endTransaction();
		}
	    
	    @Override
	    public void close() {
	    		if (db != null) {
	    			db.close();
	    		}
	    }
	    
		@Override
		public long getMetaDataCount() {
			return net.sqlcipher.DatabaseUtils.queryNumEntries(db,
					"metadata");
		}
		
		@Override
		public String getDatabaseSummary() {
			String sum = "Message Database (Enc):\n" +
				"Metadata Count: " + net.sqlcipher.DatabaseUtils.queryNumEntries(db,
					"metadata") + "\n" +
				"Message Count: " + net.sqlcipher.DatabaseUtils.queryNumEntries(db,
					"messages") + "\n" +
				"Receivers Count: " + net.sqlcipher.DatabaseUtils.queryNumEntries(db,
					"mesgrxers");

			return sum;
		}
	    
	    @Override
	    public void execSql(String sql) {
	    		db.execSQL(sql);
	    }

	    EncryptedDatabase(Context context, String username, String password, boolean deleteDb) {
	    		// SQLCipher native libraries must be loaded before any encrypted database call.
	    		net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
	    		
	    		// Opening the encrypted store always removes the plain-text file for the same
	    		// user, so switching to encryption discards plain-text history.
	    		try {
	    			context.deleteDatabase("messages-" + username + ".db");
	    		} catch (Exception e) {
	    			// don't care
	    		}
	    		
	    		String dbename = "messages-" + username + ".dbe";
	    		
	    		// deleteDb starts the encrypted store empty. An existing file would not open with
	    		// a different password.
	    		if (deleteDb) {
	    			Debugger.w("MDB","delete encrypted db since new password was passed in");
	    			try {
	    				context.deleteDatabase(dbename);
	    			} catch (Exception e) {
	    				// Do nothing
	    			}
	    		}
	    		
	    		Debugger.w("MDB","open encrypted db=" + dbename + ", version=" + EncryptedSchemaHelper.DATABASE_VERSION);
	    		net.sqlcipher.database.SQLiteOpenHelper ds = new EncryptedSchemaHelper(context, dbename);
    			
    			// Probe the database with the password; if it cannot be opened it is recreated
    			try {
    				net.sqlcipher.database.SQLiteDatabase mdb = ds.getReadableDatabase(password);
    				
    				if (mdb != null) {
    					Debugger.i("MDB","Was able to open encrypted db");
    					mdb.close();
    				}
    			} catch (Exception e) {
    				Debugger.e("MDB","Exception trying to open encrypted db. Nuke it");
    				// Last shot - delete database and start to store again
    				try {
    					context.deleteDatabase(dbename);
    				} catch (Exception e2) {
    					// don't care
    				}
    				ds = new EncryptedSchemaHelper(context, dbename);
    			}

    			db = ds.getWritableDatabase(password);
    			
    	 		String queryCreateIndexOntoMesgrxers1 = 
	     				  "CREATE INDEX IF NOT EXISTS mid_index ON mesgrxers(mid)";
				db.execSQL(queryCreateIndexOntoMesgrxers1);
	    }

		@Override
		public net.sqlcipher.Cursor query(String table, String[] columns, String selection,
				String[] selectionArgs, String groupBy, String having,
				String orderBy, String limit) {
			return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}

		@Override
		public long insert(String table, String nullColumnHack,
				ContentValues values) {
			return db.insert(table, nullColumnHack, values);
		}

		@Override
		public int update(String table, ContentValues values,
				String whereClause, String[] whereArgs) {
			return db.update(table, values, whereClause, whereArgs);
		}

		@Override
		public int delete(String table, String whereClause, String[] whereArgs) {
			return db.delete(table, whereClause, whereArgs);
		}
	}
	
	public MessageDatabase(Context context, String username) {
		store = new PlainDatabase(context, username);
	}
	
	public MessageDatabase(Context context, String username, String password, boolean deleteDb) {
		store = new EncryptedDatabase(context, username, password, deleteDb);
	}
	
	/**
	 * Closes the store when the object is collected. Nothing here closes it explicitly.
	 */
	@Override
	public void finalize() throws Throwable {
		Debugger.w("MDB","close db");
		synchronized(this) {
			store.close();
		}
		super.finalize();
	}
	
	public synchronized void resetNewMessageCount() {
		this.newMessageCount = 0;
	}
	
	// Fetch total # of messages from DB
	public int getTotalMessageCount() {
		int res = 0;
		
		// Narrowing to int truncates a count above Integer.MAX_VALUE.
		res = (int) store.getMetaDataCount();
	
		Debugger.i("MDB","got " + res + " total messages");
		
		return(res);
	}

	public MessageMetaData getMessageMetaData(int mid) {
		MessageMetaData res = null;

		// mid is an int, so the clause holds only a numeric literal.
		String whereClause = "_id=" + mid;

		Debugger.i("MDB","getMessageMetaData mid=" + mid);

		Cursor cursor = store.query("metadata", null, whereClause, null,
				null, null, null, "1");
		

		MessageMetaData[] metaDatas = readMetaData(cursor);
		
		if (metaDatas != null && metaDatas.length > 0) {
			res = metaDatas[0];
		}
		
		return(res);
	}
	
	public void setSortOrder(int order) {
		sortOrder = order;
	}
	
	// Fetch total unopened DB messages from DB
	public int getUnopenedMessageCount() {
		int res = 0;
		
		Debugger.i("MDB","getUnopenedMessageCount");

		// Unopened messages have status 0
		String whereClause = "status=0"; 

		Cursor dbResults = store.query("metadata",
			new String[] {  "_id" }, whereClause, null,
			null,null,null,null);	

		if(dbResults != null){
			try {
				res = dbResults.getCount();
			} catch (Exception e) {
				Debugger.i("MDB","Fail getUnopenedMessageCount: " + e);
			} finally {
				dbResults.close();
			}
		}
	
		Debugger.i("MDB","got " + res + " unopened messages");
		
		return(res);
	}

	// Fetch new DB messages from DB
	public int getNewMessageCount() {
		int res = 0;
	
		res = this.newMessageCount;
		
		return(res);
	}
	
	public void setListener(CountListener listener) {
		this.listener = listener;
	}
	
	// Retrieve a stored message
	public Message getMessage(int mid) {
		Message res = null;
		
		Debugger.i("MDB","getMessage: " + mid);

		String whereClause = "_id=" + mid;

		Cursor c = store.query("messages", null, whereClause, null,
				null, null, null, "1");
	
		
		if (c != null) {
			try {
				if (c.getCount() > 0) {
					c.moveToNext();
	
					// Column indexes match the messages table layout, from _id through image.
					res = new Message();
					res.mid = c.getInt(0);
					res.senderUid = c.getInt(1);
					res.sender = c.getString(2);
					res.receiverGid = c.getInt(3);
					res.receiverGroup = c.getString(4);
					res.timestamp = new Date(c.getLong(5));
					res.type = c.getInt(6);
					res.message = c.getString(7);
					res.imageMessage = c.getString(8);
				}
			} catch (Exception e) {
				Debugger.i("MDB","Fail getMessage: " + e);
			} finally {
				c.close();
				c = null;
			}
		}
		
		// Now get the message receivers
		if (res != null) {
			c = store.query("mesgrxers", 
					null, "mid=" 
					+ res.mid, null, null, null, null,null);	

			if(c != null) {
				try {
					if (c.getCount() > 0) {
						res.receiverContacts = new MessageReceiver[c.getCount()];
						int i = 0;
						while(c.moveToNext()) {
							res.receiverContacts[i] = new MessageReceiver();
							// Column 0 of mesgrxers is mid, so the receiver fields start at index
							// 1.
							res.receiverContacts[i].uid = c.getInt(1);
							res.receiverContacts[i].username = c.getString(2);
							i++;
						}
					}
				} catch (Exception e) {
					Debugger.w("MDB","Fail getMessageReceivers mid=" + res.mid + ": " + e);
				} finally {
					c.close();
					c = null;
				}
			}
		} else {
			Debugger.i("MDB","Message not in DB. mid=" + mid);
		}
		
		return(res);
	}
	
	public void setLocalUsername(String name) {
		localUsername = name;
	}
	
	// Returns true if origination is local AND type is request to talk or emergency call to a group
	private boolean isLocalRequestToTalk(MessageMetaData md) {
		if (md != null && ("!!!Request to Talk!!!".equals(md.summary) ||
						  "!!!Emergency Call!!!".equals(md.summary))) {
			if (localUsername != null && 
				localUsername.equals(md.from) && 
				md.group != null &&
				md.type == 1) {
				return true;
			}
		}
		
		return false;
	}
	
	// Used to keep track of the meta data as it comes in to the database
	private final ArrayList<MessageMetaData> pendingMetaData = new ArrayList<MessageMetaData>(100);
	private Thread importThread = null;
	
	/**
	 * Queues metadata for import on a low-priority background thread and returns at once. It
	 * returns false only for a null array, and rows show up in the database later.
	 */
	public boolean addMetaData(MessageMetaData[] metaData) { 
		boolean ret = true;
		
		if (metaData == null) {
			Debugger.w("MDB","Ignore addMetaDataToDatabase null");
			ret = false;
		} else {
			int pending = 0;
			
			synchronized(pendingMetaData) {
				// A null element in the array is still queued. Each element counts toward pending,
				// so an empty array starts no thread.
				for (MessageMetaData md : metaData) {
					pendingMetaData.add(md);
					pending++;
				}
			}
			
			// Create new thread if needed
			synchronized(this) {
				// Starts a worker only when none is running. A running worker picks up the entries
				// just queued, because importThread is cleared only after the queue is seen empty.
				if (pending > 0 && importThread == null) {
					importThread = new Thread(new MetaDataImportThread());
					importThread.setPriority(Thread.MIN_PRIORITY);
					importThread.start();
				}
			}
		}
		
		return(ret);
	}
	
	private static final class ImportCounts {
		int processedCount = 0;
		int newCount = 0;
	}
	
	/**
	 * Drains pendingMetaData in passes until it is empty, sleeping 250 ms between passes. Then it
	 * adds the new count, notifies the listener once and runs VACUUM. Still holding the outer lock,
	 * it clears importThread, so addMetaData can start a fresh worker after that, or starts one
	 * itself for metadata queued since its last pass.
	 */
	private final class MetaDataImportThread implements Runnable {
		@Override
		public void run() {
			Debugger.i("MDB","Start metadata import thread");

			int totalAdded = 0;
			int newAdded = 0;
			
			// The emptiness check runs without the queue lock. Entries added during the run are
			// picked up by the next pass of this same thread.
			while (!pendingMetaData.isEmpty()) {
				ImportCounts counts = importNextPass();
				totalAdded += counts.processedCount;
				newAdded += counts.newCount;

				// Allow others CPU time
				if (!pendingMetaData.isEmpty()) {
					Debugger.i("MDB","metadata import: take a break");
					try {
						// An interrupt from reset only cuts this sleep short. The loop then
						// re-checks the queue, which reset has already cleared, and exits.
						Thread.sleep(250);
					} catch (InterruptedException e) {
						// Do nothing
					}
				}
			}
			
			// Update new message count
			if (totalAdded > 0) {
				Debugger.i("MDB","Added " + totalAdded + " metadatas to db. " + newAdded + " are new.");
				
				// Counts are summed over all passes, so the listener fires once per drain rather
				// than once per pass. For example, three passes adding 10, 10 and 4, with 2
				// unopened, report totalAdded 24 and raise newMessageCount by 2.
				synchronized(MessageDatabase.this) {
					newMessageCount += newAdded;
				}

				if (listener != null) {
					listener.onCountsChanged(newMessageCount, getUnopenedMessageCount(), getTotalMessageCount());	
				}
			}
	
			// Try to purge the db to keep it small
			synchronized(MessageDatabase.this) {
				store.execSql("VACUUM");
				// Metadata queued after the last pass found the queue empty gets a worker of its
				// own; addMetaData started none while this one still ran.
				importThread = null;
				if (!pendingMetaData.isEmpty()) {
					importThread = new Thread(new MetaDataImportThread());
					importThread.setPriority(Thread.MIN_PRIORITY);
					importThread.start();
				}
			}
			
			Debugger.i("MDB","Exit metadata import thread");
		}
	}
	
	/**
	 * Runs one batch of at most MAX_PASS_COUNT inserted records inside a single transaction, so
	 * the import thread commits in small chunks instead of holding the lock for the whole queue.
	 * Being synchronized, it excludes the other locked writers while a batch runs.
	 */
	private synchronized ImportCounts importNextPass() {
		Debugger.i("MDB","doNextPass");
		final int MAX_PASS_COUNT = 10;
		
		ImportCounts counts = new ImportCounts();
		
		store.beginTransaction();

		MessageMetaData md = null;
		// Only inserted records count toward the limit. Skipped local requests and duplicates are
		// popped without counting, so one pass can drain more than ten queue entries.
		while (!pendingMetaData.isEmpty() && (counts.processedCount < MAX_PASS_COUNT)) {
			// Pop off next MetaData 
			synchronized(pendingMetaData) {
				if (pendingMetaData.isEmpty()) {
					break;
				}
				md = pendingMetaData.get(0);
				pendingMetaData.remove(0);
			}
			if (md == null || md.timestamp == null) {
				Debugger.w("MDB","Skip metadata without timestamp");
				continue;
			}
			// Do not import local meta data
			boolean duplicate = false;
			// Requests to talk and emergency calls sent by the local user to a group are dropped
			// here and never reach the metadata table.
			if (!isLocalRequestToTalk(md)) {
				// If mid already exists in the db, don't re-add it
				try {
					Cursor dbResults = store.query("metadata", null,
							"_id=" + md.mid, null, null,
							null,null,"1");
					
					// A failed lookup leaves duplicate false, so the record is still inserted.
					// Duplicates are keyed on mid, which is the metadata _id.
					duplicate = dbResults.getCount() > 0;
					dbResults.close();
				} catch(Exception e) {
				}

				if (!duplicate) {
					insertMetaData(md);
					counts.processedCount++;
					// Status 0 marks an unopened record, so only those add to the new-message
					// count.
					if (md.status == 0) {
						counts.newCount++;
					}
				}
			}
		}
		store.setTransactionSuccessful();
		store.endTransaction();
		
		return(counts);
	}

	private void insertMetaData(MessageMetaData metaData) {
		// A null timestamp throws here, before anything is inserted.
		long timestamp = metaData.timestamp.getTime();
		
		Debugger.i("MDB","add mid " + metaData.mid + " to metadata in db, ts="+timestamp+",r="+metaData.received);
		
		// Add new record
		ContentValues values = new ContentValues();
		values.put("_id", metaData.mid);
		values.put("msgfromid", metaData.fromUid);
		values.put("msgfrom", metaData.from);
		// Group columns are left NULL for messages without a group, and readMetaData then reads
		// gid back as 0.
		if(metaData.group!=null){
			values.put("msggroupid", metaData.gid);
			values.put("msggroup", metaData.group);
		}
		values.put("timestamp", timestamp);
		values.put("type", metaData.type);
		values.put("status", metaData.status);
		if (metaData.summary != null)
			values.put("summary", metaData.summary);
		values.put("total", metaData.total);
		values.put("received", metaData.received);
		values.put("opened", metaData.opened);	
					
		// Runs inside the caller's transaction in importNextPass, so the metadata row and its
		// receiver rows commit together.
		store.insert("metadata", null, values);	
		
			// Update receivers
			if(metaData.receiverContacts!=null){
				for (int j=0;j<metaData.receiverContacts.length;j++){
					values = new ContentValues();
					values.put("mid", metaData.mid);
					values.put("uid", metaData.receiverContacts[j].uid);
					values.put("username", metaData.receiverContacts[j].username);
					
					Debugger.s("MDB","add receiver to mid=" + metaData.mid + ", " + metaData.receiverContacts[j].uid + ":" + metaData.receiverContacts[j].username);
					
					store.insert("mesgrxers", null, values);
				}
			}
	}
	
	// Get the most recently added message id
	public int getMostRecentMid() {
		int mostRecent = -1;
		
		// Get most recent mid from pending meta data, if any
		synchronized(pendingMetaData) {
			for (MessageMetaData mmd : pendingMetaData) {
				if (mmd.mid > mostRecent) {
					mostRecent = mmd.mid;
				}
			}
		}
		
		// Check the db, too
		Cursor c = store.query("metadata", null, null, null,
				null, null, "timestamp DESC", "1");
		
		if (c != null) {
			try {
				if (c.getCount() > 0) {
					c.moveToNext();
					
					int mid = c.getInt(0);
					
					if (mid > mostRecent)
						mostRecent = mid;
				}
			} catch (Exception e) {
				Debugger.i("MDB","Fail getMessageMidsOlderThan: " + e);
			} finally {
				c.close();
				c = null;
			}
		}
		
		Debugger.i("MDB","getMostRecentMid: " + mostRecent);
		
		return(mostRecent);
	}
	
	/**
	 * Changing a status also resets the new-message count to zero before the listener is notified.
	 */
	public void setMessageStatus(int mid, int messageStatus) {
		Debugger.i("MDB","statusMessage, mid=" + mid + ", status=" + messageStatus);

		ContentValues values = new ContentValues();
		values.put("status", messageStatus);

		synchronized(this) {
			store.update("metadata", values, "_id=" + mid, null);
		}

		this.resetNewMessageCount();

		if (listener != null) {
			listener.onCountsChanged(newMessageCount, getUnopenedMessageCount(), getTotalMessageCount()); 
		}
	}
	
	/**
	 * Skips the insert when the mid already exists. The check runs outside the lock, so the check
	 * and the insert are not atomic.
	 */
	public void insertMessage(Message message) {
		// Do not re-add messages that are already in the db
		if (getMessage(message.mid) != null) {
			Debugger.i("MDB","already have mid " + message.mid + " in the db");
		} else {
			Debugger.i("MDB","add mid " + message.mid + " to messages in db");
			
			// Add new record
			ContentValues values = new ContentValues();
			values.put("_id", message.mid);
			values.put("senderid", message.senderUid);
			values.put("sender", message.sender);
			// Group columns are written only when a group name is present, so rows without a group
			// keep NULL there.
			if(message.receiverGroup!=null){
				values.put("receiverGroupId", message.receiverGid);
				values.put("receiverGroup", message.receiverGroup);
			}
			values.put("timestamp", message.timestamp.getTime());
			values.put("type", message.type);
			if (message.message != null)
				values.put("message", message.message);
			if (message.imageMessage != null)
				values.put("image", message.imageMessage);
			
			synchronized(this) {
				store.insert("messages", null, values);
			}
		}
	}
	
	/**
	 * Returns false for a null or empty array. It also returns false once any mid is found in the
	 * database. Metadata still queued for import takes the counts too, or its import would bring
	 * back the old ones; under the import pass's lock each mid is either queued or in the database.
	 */
	public synchronized boolean updateMessageStatuses(MessageStatusMetaData[] statusMetaData) {
		boolean ret = true;
		
		if (statusMetaData == null || statusMetaData.length == 0) {
			Debugger.w("MDB","Ignore updateMessageStatusMetaDataInDatabase null");
			ret = false;
		} else {
			Debugger.i("MDB","updateMessageStatusMetaDataInDatabase, count=" + statusMetaData.length);
			synchronized(pendingMetaData) {
				for (MessageMetaData md : pendingMetaData) {
					for (MessageStatusMetaData smd : statusMetaData) {
						if (md != null && smd != null && md.mid == smd.mid) {
							md.total = smd.total;
							md.received = smd.received;
							md.opened = smd.opened;
						}
					}
				}
			}
	
			// Strategy:
			// 1. Find which of the mids sent in are already in the db
			// 2. Update the status of those messages
			
			// Build table of mids
			StringBuilder sb = new StringBuilder();
			int cnt = 0;
			for (MessageStatusMetaData smd : statusMetaData) {
				if (smd != null) {
					Debugger.s("MDB","updateMessageStatusMetaDataInDatabase: " + smd);
					if (cnt > 0) {
						sb.append(",");
					}
					
					sb.append(smd.mid);
					cnt++;
				}
			}

			// Look up which of the mids are in the db
			int[] mids = null;

			if (cnt > 0) {
				// The mid list is built by concatenating integers, so the IN clause holds only
				// numeric literals. Null entries are skipped, and the query is made only when at
				// least one mid was collected.
				Cursor dbResults = store.query("metadata",
					new String[] {  "_id" }, "_id IN (" + sb + ")", null, 
					null, null, null, null);	

				if (dbResults != null) {
					try {
						if (dbResults.getCount() > 0) {
							mids = new int[dbResults.getCount()];
							for (int i=0;i<mids.length;i++) {
								dbResults.moveToNext();
								mids[i] = dbResults.getInt(0);
							}
						}
					} catch (Exception e) {
						Debugger.i("MDB","Fail updateMessageStatusMetaDataInDatabase: " + e);
					} finally {
						dbResults.close();
						dbResults = null;
					}
				}
			}

			// Only mids already present in the metadata table get their counters updated. The rest
			// are logged and ignored, and the updates share one transaction.
			if(mids != null && mids.length > 0){
				Debugger.i("MDB","updateMessageStatusMetaDataInDatabase, found=" + mids.length);
	
				synchronized(this) {
					store.beginTransaction();
					
					for (MessageStatusMetaData smd : statusMetaData) {
						if (smd != null) {
							boolean found = false;
							for (int i=0;i<mids.length && !found;i++) {
								if (smd.mid == mids[i]) {
									found = true;
									ret = false;
								}
							}

							if(found){
								updateMessageStatus(smd);
							} else{
								Debugger.i("MDB","message meta data " + smd.mid + " not in DB");
							}
						}
					}

					store.setTransactionSuccessful();
					store.endTransaction();
				}
			}
		}
		
		return(ret);
	}
	
	/**
	 * Changes only the total, received and opened counters. Status is left alone, so read state is
	 * kept.
	 */
	private void updateMessageStatus(MessageStatusMetaData statusMetaData){
		Debugger.i("MDB","update mid " + statusMetaData.mid + " MessageStatusMetaData in db");
		
		ContentValues values = new ContentValues();
		values.put("total", statusMetaData.total);
		values.put("received", statusMetaData.received);
		values.put("opened", statusMetaData.opened);

		store.update("metadata", values, "_id=" + statusMetaData.mid, null);
	}
	
	// Fetch messages from db
	public MessageMetaData[] getMessageMetaDataPage(int pos, int count) {
		long start = System.currentTimeMillis();
		
		MessageMetaData[] res = null;
		
		Debugger.i("MDB","getMessageMetaData pos=" + pos + ", count=" + count);
		
		// Get a page worth of messages from db
		String orderByClause = (sortOrder == 0) ? "timestamp ASC" : "timestamp DESC";

		// The limit string is the SQL form "offset, count". For example, pos 20 and count 10 gives
		// rows 21 to 30 in the current sort order.
		Cursor c = store.query("metadata", null, null, null,
				null, null, orderByClause, " " + pos + ", " + count);
		
		res = readMetaData(c);
		
		long stop = System.currentTimeMillis();
		
		Debugger.w("MDB","getMessageMetaData, count=" + (res != null ? res.length : 0) +
				" took " + (stop-start));
		
		return(res);
	}
	
	/**
	 * Column indexes follow the CREATE TABLE order of the metadata table, so any schema change
	 * must keep them in step. The cursor is always closed, and each record then gets its receivers
	 * from mesgrxers.
	 */
	private MessageMetaData[] readMetaData(Cursor c) {
		MessageMetaData[] res = null;

		if (c != null) {
			try {
				if (c.getCount() > 0) {
					// An exception partway through leaves the remaining slots null.
					res = new MessageMetaData[c.getCount()];

					int i = 0;
					while (c.moveToNext()) {
						res[i] = new MessageMetaData();
						res[i].mid = c.getInt(0);
						res[i].fromUid = c.getInt(1);
						res[i].from = c.getString(2);
						res[i].gid = c.getInt(3);
						res[i].group = c.getString(4);
						
						long timestamp = c.getLong(5);
						res[i].timestamp = new Date(timestamp);
						
						res[i].type = c.getInt(6);
						res[i].status = c.getInt(7);
						res[i].summary = c.getString(8);
						res[i].total = c.getInt(9);
						res[i].received = c.getInt(10);
						res[i].opened = c.getInt(11);
						
						Debugger.i("MDB","Got mid " + res[i].mid);
						
						i++;
					}
				}
			} catch (Exception e) {
				Debugger.w("MDB","Fail getMessageMetaData: " + e);
				Debugger.s("MDB","Fail getMessageMetaData, query=" + c.toString() + ": " + e);
			} finally {
				c.close();
				c = null;
			}
		}

		if (res != null && res.length > 0) {
			for (MessageMetaData mmd : res) {
				// Get the receivers of this message
				Cursor dbResults2 = store.query("mesgrxers", 
						null, "mid=" + mmd.mid, null, null, null, null,null);	

				if(dbResults2 != null){
					try {
						if (dbResults2.getCount() > 0) {
							mmd.receiverContacts = new MessageReceiver[dbResults2.getCount()];
							int i = 0;
							while(dbResults2.moveToNext()){
								mmd.receiverContacts[i] = new MessageReceiver();
								mmd.receiverContacts[i].uid = dbResults2.getInt(1);
								mmd.receiverContacts[i].username = dbResults2.getString(2);
								i++;
							}
						}
					} catch (Exception e) {
						Debugger.w("MDB","Fail getMessageReceivers mid=" + mmd.mid + ": " + e);
					} finally {
						dbResults2.close();
						dbResults2 = null;
					}
				}
			}
		}
		
		return(res);
	}
	
	// Return the mids that are older than the given timestamp, oldest first
	public int[] getMidsOlderThan(long timestamp) {
		int[] res = null;
		
		Cursor c = store.query("metadata", null, null, null,
				null, null, "timestamp ASC", null);
		
		if (c != null) {
			try {
				if (c.getCount() > 0) {
					int[] temp = new int[c.getCount()];
					
					int count = 0;
					for (int i=0;i<temp.length;i++) {
						c.moveToNext();
						
						long temp2 = c.getLong(5);
						
						// Rows arrive in ascending timestamp order. Matching mids are stored at
						// their cursor index i, and only the first count entries are copied into
						// the result.
						if (temp2 < timestamp) {
							temp[i] = c.getInt(0);
							Debugger.s("MDB","mid=" + temp[i] + ", " + c.getLong(5) + " < " + timestamp);
							count++;
						}
					}

					if(count > 0){
						// Copy the matches into a result array of the right size
						res = new int[count];
						
						// Returns null for an empty or failed result. Otherwise it fills in
						// receiverContacts, which stays null when a record has no receivers.
						System.arraycopy(temp, 0, res, 0, res.length);
					}
				}
			} catch (Exception e) {
				Debugger.i("MDB","Fail getMessageMidsOlderThan: " + e);
			} finally {
				c.close();
				c = null;
			}
		}

		Debugger.i("MDB","getMessageMidsOlderThan: " + timestamp + ", " + (res != null ? res.length : 0));
		
		return(res);
	}	
	
	// Clear out given message
	public void deleteMessage(int mid) {
		deleteMessageWithNotify(mid, true);
	}
	
	// Clear out given message. Optionally, do not update UI.
	public void deleteMessageWithNotify(int mid, boolean notify) {
		Debugger.i("MDB","deleteMessage, mid=" + mid);
		
		synchronized(this) {
			// Delete the meta data
			store.delete("metadata", "_id=" + mid, null);
			// Delete the message data
			store.delete("messages", "_id=" + mid, null);
			// Delete the receivers
			store.delete("mesgrxers", "mid=" + mid, null);
		}

		this.resetNewMessageCount();

		if (listener != null && notify) {
			listener.onCountsChanged(newMessageCount, getUnopenedMessageCount(), getTotalMessageCount()); 
		}
	}
	
	public void markAllAsRead() {
		Debugger.i("MDB","markAllAsRead");
		
		// Mark every message as opened
		ContentValues values = new ContentValues();
		// Status 1 is written to every row, and getUnopenedMessageCount counts only status 0, so
		// the unopened count drops to zero.
		values.put("status", 1);
		
		synchronized(this) {
			store.update("metadata", values, null, null);
		}

		this.resetNewMessageCount();
		
		if (listener != null) {
			listener.onCountsChanged(newMessageCount, getUnopenedMessageCount(), getTotalMessageCount());
		}
	}
	
	// Clear out everything
	// Erase the metadata, too, if so specified
	public void reset(boolean deleteMetaData) {
		Debugger.i("MDB","reset: " + deleteMetaData);
		
		synchronized(pendingMetaData) {
			if (pendingMetaData.size() > 0) {
				Debugger.w("MDB","Unprocessed meta data. Dropping items, count=" + pendingMetaData.size());
				pendingMetaData.clear();
			}
		}
		
		// Shut down worker thread
		synchronized(this) {
			if (importThread != null) {
				Debugger.w("MDB","mmd import thread running. stop it");
				
				try {
					importThread.interrupt();
					importThread.join(350);
				} catch(Exception e) {
					// Do nothing
				}
				
				Debugger.w("MDB","mmd import thread stopped.");
			}
		}
		
		if (deleteMetaData) {
			synchronized(this) {
				// Clears all three tables and then runs VACUUM to shrink the file, all under the
				// instance lock.
				store.delete("metadata", null, null);
				store.delete("messages", null, null);
				store.delete("mesgrxers", null, null);
				// Attempt to shrink the database file
				store.execSql("VACUUM");
			}
		}
		
		this.resetNewMessageCount();

		// The counts sent depend on deleteMetaData as written. With false, both are read back from
		// the tables, which still hold their rows.
		if (listener != null) {
			listener.onCountsChanged(newMessageCount, (deleteMetaData) ? 0 : getUnopenedMessageCount(), 
					(deleteMetaData) ? 0 : getTotalMessageCount());
		}
		
		Debugger.i("MDB","reset exit");
	}
	
	public String getDatabaseSummary(){
		return store.getDatabaseSummary();
	}
}
