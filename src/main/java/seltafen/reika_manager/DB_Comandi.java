/*
 * Keeps a first-in, first-out queue of command strings in a SQLite table whose integer key
 * increases with each insert, so ordering by key gives insertion order. A caller opens the
 * database, appends commands with insert(), reads the head with Get_First_Msg() and removes it
 * with Delete_First_Msg() once it is handled. Both of those return "EMPTY" when there are no rows.
 * As in the customer store, the helper and database handle are static and shared by all instances.
 */
package seltafen.reika_manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Coda dei comandi da inviare al modulo via Bluetooth, in ordine di inserimento.
 */
public class DB_Comandi {

    public static final String MYDATABASE_NAME1 = "DB_REIKA_CMD";
    public static final String MYDATABASE_TABLE1 = "Comandi";
    public static final int MYDATABASE_VERSION1 = 1;
    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "Comando";

    // SQL Statement to create a new database.
    private static final String SCRIPT_CREATE_DATABASE =
            "create table " + MYDATABASE_TABLE1 + " (" +
                    KEY_ID + " integer primary key,"+
                    KEY_NAME + " TEXT);";

    /**
     * Static, so the last open() on any instance sets the handle every instance uses.
     */
    private static SQLiteHelper sqLiteHelper;
    private static SQLiteDatabase sqLiteDatabase;
    private static Context context;

    public DB_Comandi(Context c)
    {
        context=c;
    }

    public DB_Comandi openToRead() throws SQLException {
        sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME1, null, MYDATABASE_VERSION1);
        sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        return this;
    }

    public DB_Comandi openToWrite() throws SQLException {
        sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME1, null, MYDATABASE_VERSION1);
        sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        sqLiteHelper.close();
    }

    public class SQLiteHelper extends SQLiteOpenHelper {
        public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SCRIPT_CREATE_DATABASE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any queued commands are lost when the version changes.
            db.execSQL("DROP TABLE IF EXISTS " + MYDATABASE_TABLE1);
            onCreate(db);
        }
    }

    // Primo comando in coda, "EMPTY" se la coda è vuota
    public String Get_First_Msg()
    {
        String Q = "EMPTY";
        // Ordering by key with a limit of "1" fetches only the oldest row; column 1 of the
        // projection is the command text.
        Cursor row_selected = sqLiteDatabase.query(MYDATABASE_TABLE1, new String[] {KEY_ID, KEY_NAME}, null, null, null, null, KEY_ID + " ASC", "1");
        if (row_selected.moveToFirst()) {
            Q = row_selected.getString(1);
        }
        row_selected.close();
        return Q;
    }

    /**
     * Deletes the oldest row by the key it has just read. Returns "OK" after a deletion, or
     * "EMPTY" if there was nothing to delete.
     */
    public String Delete_First_Msg()
    {
        String Q = "EMPTY";
        Cursor row_selected = sqLiteDatabase.query(MYDATABASE_TABLE1, new String[] {KEY_ID}, null, null, null, null, KEY_ID + " ASC", "1");
        if (row_selected.moveToFirst()) {
            sqLiteDatabase.delete(MYDATABASE_TABLE1, KEY_ID + " = ?", new String[] {row_selected.getString(0)});
            Q = "OK";
        }
        row_selected.close();
        return Q;
    }

    public long insert(String comando) {
        ContentValues newValues = new ContentValues();
        newValues.put(KEY_NAME, comando);
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return sqLiteDatabase.insert(MYDATABASE_TABLE1, null, newValues);
    }

    public int deleteAll() {
        // Returns the number of rows removed; null arguments mean every row.
        return sqLiteDatabase.delete(MYDATABASE_TABLE1, null, null);
    }

    public long getProfilesCount() {
        // Gives 0 if the cursor has no first row.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT Count(*) FROM " + MYDATABASE_TABLE1, null);
        int count=0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }
}
