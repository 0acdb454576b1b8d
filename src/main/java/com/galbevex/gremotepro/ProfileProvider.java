/*
 * Stores remote-computer connection profiles in one SQLite table and keeps at most one row's
 * isdefault column set to the text "YES" when inserts and deletes run through this class. The
 * nested helper creates the table on first open and rebuilds it when the version changes. Callers
 * construct the provider, call open() before any query or update, and call close() when done.
 * insertProfile and deleteProfile check after each change whether any row is still flagged, and if
 * none is they call fixDefault to promote the first row.
 */
package com.galbevex.gremotepro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ProfileProvider {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_ADDRESS = "address";   
	public static final String KEY_ISDEFAULT = "isdefault";   
	public static final String KEY_MAC = "mac";

	private static final String TAG = "GRemote";
	/**
	 * db stays null until open() runs, and every query and update method below uses it directly.
	 */
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	/**
	 * The projections below list the columns in the same order, so cursor indexes are 0 _id, 1
	 * name, 2 address, 3 password, 4 isdefault, 5 mac; fixDefault and ProfilesForm read values by
	 * these positions.
	 */
	private static final String DATABASE_CREATE =
		"create table profiles (_id integer primary key autoincrement, name text, address text, password text, isdefault text, mac text);";

    private final Context context; 

    private static final String DATABASE_NAME = "gremotepro";
    private static final String DATABASE_TABLE = "profiles";
    private static final int DATABASE_VERSION = 2;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping and recreating the table discards every stored profile on any version
            // change; the old and new numbers are only logged.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);
        }
    }    
    
    public ProfileProvider(Context ctx)  {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
        
    public ProfileProvider open() throws SQLException {
        // On the first call this creates the database file, and DatabaseHelper.onCreate builds the
        // table.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        DBHelper.close();
    }
    
    public long insertProfile(String name, String address, String password, String isdefault, String mac) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_PASSWORD, password);
        initialValues.put(KEY_ADDRESS, address);
        initialValues.put(KEY_ISDEFAULT, isdefault);
        initialValues.put(KEY_MAC, mac);
        long res = db.insert(DATABASE_TABLE, null, initialValues);
        
        // If no row is flagged after the insert, the first row becomes the default. For example,
        // inserting "NO" into an empty table leaves that row flagged "YES".
        Cursor d = getDefault();
        if (d.getCount() == 0) fixDefault();
        d.close();
        
        return res;
    }

    public boolean deleteProfile(long rowId) {
        // True only when a row with this id was removed. Deleting the default promotes the first
        // remaining row; deleting the last row leaves nothing for fixDefault to change.
        boolean res = db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
        Cursor d = getDefault();
        if (d.getCount() == 0) fixDefault();
        d.close();
        
        return res;
    }

    public Cursor getProfiles() {
        return db.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME,
                KEY_ADDRESS, KEY_PASSWORD, KEY_ISDEFAULT, KEY_MAC}, null, null, null, null, null, null);
    }
    
    /**
     * The cursor is moved to its first row; when no id matches, moveToFirst finds nothing and the
     * cursor is empty. The caller closes it.
     */
    public Cursor getProfile(long rowId) throws SQLException {
        Cursor mCursor =
                db.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME,
                        KEY_ADDRESS, KEY_PASSWORD, KEY_ISDEFAULT, KEY_MAC}, KEY_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;    	
    }

    public Cursor getDefault() throws SQLException {
        Cursor mCursor =
                db.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME,
                        KEY_ADDRESS, KEY_PASSWORD, KEY_ISDEFAULT, KEY_MAC}, KEY_ISDEFAULT + "='YES'", null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;    	
    }
    
    /**
     * Rewrites the first row in query order with its own values and isdefault "YES"; other rows
     * are not touched, so this only yields a single default when none was flagged.
     */
    public void fixDefault() {
    	Cursor c = getProfiles();
    	c.moveToFirst();

    	if (c.getCount() != 0) 
    		updateProfile(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), "YES", c.getString(5));
    	c.close();
    }
    
    public boolean updatePassword(long rowId, String password) {
        ContentValues args = new ContentValues();
        args.put(KEY_PASSWORD, password);
        // Changes only the password column; false when no row has this id.
        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Overwrites all five data columns of the row; false when no row has this id.
     */
    public boolean updateProfile(long rowId, String name, String address, String password, String isdefault, String mac) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_PASSWORD, password);
        args.put(KEY_ADDRESS, address);
        args.put(KEY_ISDEFAULT, isdefault);
        args.put(KEY_MAC, mac);
        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;    	
    }
    
}
