/*
 * Wraps a SQLite database with one customer table: an integer key plus seven text columns.
 * openToRead() or openToWrite() must be called before any other method, because they create the
 * helper and database handle the others use; close() releases them. Insert_Bulk() copies parallel
 * lists held statically by MainActivity into rows in a single transaction, and query_Filter() does
 * a substring search on one column, sorted by company. The helper and handle are static, so every
 * instance works on whichever database was opened last.
 */
package seltafen.reika_manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Anagrafica clienti locale, riempita da MainActivity con i dati scaricati dal server.
 */
public class DB_Clienti {

    public static final String MYDATABASE_NAME1 = "DB_REIKA_CLIENTI";
    public static final String MYDATABASE_TABLE1 = "Clienti";
    public static final int MYDATABASE_VERSION1 = 1;
    public static final String KEY_ID = "_id";
    public static final String KEY_BATTUTE = "Battute";
    public static final String KEY_SOCIETA = "Societa";
    public static final String KEY_CITY = "City";
    public static final String KEY_PROVINCIA = "Provincia";
    public static final String KEY_TELEFONO = "Telefono";
    public static final String KEY_LICENZA = "Licenza";
    /**
     * Stored as TEXT; Insert_Bulk converts each id with String.valueOf.
     */
    public static final String KEY_CUSTOMER_ID = "CustomerId";

    // SQL Statement to create a new database.
    private static final String SCRIPT_CREATE_DATABASE =
            "create table " + MYDATABASE_TABLE1 + " (" +
                    KEY_ID + " integer primary key," +
                    KEY_BATTUTE + " TEXT," +
                    KEY_SOCIETA + " TEXT," +
                    KEY_CITY + " TEXT," +
                    KEY_PROVINCIA + " TEXT," +
                    KEY_TELEFONO + " TEXT," +
                    KEY_LICENZA + " TEXT," +
                    KEY_CUSTOMER_ID + " TEXT);";

    /**
     * Static, so shared across instances: opening through one instance replaces the handle every
     * other instance uses.
     */
    private static SQLiteHelper sqLiteHelper;
    private static SQLiteDatabase sqLiteDatabase;
    private static Context context;

    public DB_Clienti(Context c)
    {
        context=c;
    }

    public DB_Clienti openToRead() throws SQLException {
        // On first use the helper runs onCreate() to build the table. getReadableDatabase()
        // normally returns the same writable database.
        sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME1, null, MYDATABASE_VERSION1);
        sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        return this;
    }

    public DB_Clienti openToWrite() throws SQLException {
        sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME1, null, MYDATABASE_VERSION1);
        sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Calling this before either open method throws NullPointerException, because the helper
        // is still null.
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
            // A version change drops the table and all its rows, then rebuilds it empty.
            db.execSQL("DROP TABLE IF EXISTS " + MYDATABASE_TABLE1);
            onCreate(db);
        }
    }

    // Salva i primi n clienti scaricati da MainActivity
    public void Insert_Bulk(int n) {
        // Wrapping all inserts in one transaction makes a single commit. If an exception leaves
        // the loop, endTransaction() runs without setTransactionSuccessful() and rolls back every
        // row.
        sqLiteDatabase.beginTransaction();
        try {
            // The seven lists are read at the same index, so n must not exceed the size of any of
            // them. An n of 0 commits an empty transaction. Rows are appended, so call deleteAll()
            // first to replace the contents.
            for (int i = 0; i < n; i++) {
                ContentValues values = new ContentValues();
                values.put(KEY_BATTUTE, MainActivity.Company_Shots_store.get(i));
                values.put(KEY_SOCIETA, MainActivity.Company_name_store.get(i));
                values.put(KEY_CITY, MainActivity.Company_Comune_store.get(i));
                values.put(KEY_PROVINCIA, MainActivity.Company_Provincia_store.get(i));
                values.put(KEY_TELEFONO, MainActivity.Company_Phone_store.get(i));
                values.put(KEY_LICENZA, MainActivity.Company_Password_store.get(i));
                values.put(KEY_CUSTOMER_ID, String.valueOf(MainActivity.Company_Id_store.get(i)));
                sqLiteDatabase.insert(MYDATABASE_TABLE1, null, values);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    public int deleteAll() {
        return sqLiteDatabase.delete(MYDATABASE_TABLE1, null, null);
    }

    public long getProfilesCount() {
        // Returns 0 if the cursor has no first row.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT Count(*) FROM " + MYDATABASE_TABLE1, null);
        int count=0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    public Cursor query_Filter (String where, String text_filter) {
        // The filter is bound as a parameter wrapped in %, so "ro" matches any value that contains
        // it, and an empty filter matches every non-null value. SQLite's LIKE ignores ASCII case.
        // The where argument is inserted into the SQL as the column name. The caller owns the
        // returned Cursor and must close it.
        return sqLiteDatabase.rawQuery("SELECT * FROM " + MYDATABASE_TABLE1 + " WHERE " + where + " LIKE ? ORDER BY " + KEY_SOCIETA + " ASC", new String[] {"%"+text_filter+"%"});
    }
}
