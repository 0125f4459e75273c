/*
 * Keeps a local SQLite table of coordinate records, each holding a module number, mobile and
 * base-station latitude and longitude stored as text, and a customer id. A caller builds the class
 * with a Context and calls openToRead or openToWrite to create the helper and open the database.
 * It then runs queries, inserts, updates or deletes, and calls close at the end. The helper,
 * database and context are static, so every instance works on the database from the most recent
 * open call. The query methods hand back live Cursors that the caller must close.
 */
package seltafen.reika_manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB_Geo {

    private static final String TAG = "DB_Geo_Class";

    public static final String MYDATABASE_NAME1 = "DB_REIKA_GEO";
    public static final String MYDATABASE_TABLE1 = "Coordinates";
    public static final int MYDATABASE_VERSION1 = 1;
    public static final String KEY_ID = "_id";
    public static final String KEY_MODULO = "Numero";
    public static final String KEY_CUSTOMER_ID = "CustomerId";
    public static final String KEY_LAT_MOBILE = "Lat_Mobile";
    public static final String KEY_LONG_MOBILE = "Long_Mobile";
    public static final String KEY_LAT_BS = "Lat_Base_Station";
    public static final String KEY_LONG_BS = "Long_Base_Station";

    // SQL Statement to create a new database.
    private static final String SCRIPT_CREATE_DATABASE =
            "create table " + MYDATABASE_TABLE1 + " (" +
                    KEY_ID + " integer primary key,"+
                    KEY_MODULO + " TEXT," +
                    KEY_LAT_MOBILE + " TEXT," +
                    KEY_LONG_MOBILE + " TEXT," +
                    KEY_LAT_BS + " TEXT," +
                    KEY_LONG_BS + " TEXT," +
                    KEY_CUSTOMER_ID +" TEXT);";


    /**
     * Static, so shared by every DB_Geo instance; each open call replaces both, and close acts on
     * whichever helper was set last.
     */
    private static SQLiteHelper sqLiteHelper;
    private static SQLiteDatabase sqLiteDatabase;
    private static Context context;

    /**
     * Only stores the context; no database is opened until openToRead or openToWrite runs.
     */
    public DB_Geo(Context c)
    {
        context=c;
    }

    /**
     * On the first open of the file, SQLiteOpenHelper runs onCreate, which builds the Coordinates
     * table. Returning this lets a caller chain calls, as in new DB_Geo(c).openToWrite().
     */
    public DB_Geo openToRead() throws SQLException {
        sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME1, null, MYDATABASE_VERSION1);
        sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        return this;
    }

    public DB_Geo openToWrite() throws SQLException {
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
            db.execSQL("DROP TABLE IF EXISTS " + MYDATABASE_TABLE1);
        }
    }


    /**
     * Substring match on Numero through a bound LIKE parameter: filter "12" becomes "%12%" and
     * matches "A123", while an empty filter matches every non-null Numero. The sort is on text, so
     * "10" comes before "9".
     */
    public Cursor Get_Module(String filter)
    {
        String selectQuery =  "SELECT * FROM " + MYDATABASE_TABLE1 + " WHERE " + KEY_MODULO + " LIKE ? ORDER BY " + KEY_MODULO + " ASC";
        return sqLiteDatabase.rawQuery(selectQuery, new String[] {"%"+filter+"%"});
    }


    /**
     * Same substring match and text ordering as Get_Module, applied to CustomerId instead.
     */
    public Cursor Get_Module_ID(String filter)
    {
        String selectQuery =  "SELECT * FROM " + MYDATABASE_TABLE1 + " WHERE " + KEY_CUSTOMER_ID + " LIKE ? ORDER BY " + KEY_CUSTOMER_ID + " ASC";
        return sqLiteDatabase.rawQuery(selectQuery, new String[] {"%"+filter+"%"});
    }

    /**
     * Removes the row with the smallest ROWID, which is the smallest _id because _id is an INTEGER
     * PRIMARY KEY. It returns "EMPTY" when the table has no rows, "OK" once delete has been
     * called, and "ERROR" if reading or deleting throws. The finally block closes the cursor in
     * every case.
     */
    public String Delete_First_Msg()
    {
        Cursor row_selected;
        String Q= "EMPTY";
        String myQuerySelect = "SELECT * FROM " + MYDATABASE_TABLE1 + " ORDER BY ROWID ASC LIMIT 1";
        row_selected  = sqLiteDatabase.rawQuery(myQuerySelect,null);

        if (row_selected == null)
        {
            return "EMPTY";
        }

        try {
            if (row_selected.moveToFirst()) {

                // The id is read as text so it can be passed straight in as the bind argument of
                // the delete.
                String RowId_ToDelete = row_selected.getString(row_selected.getColumnIndex(KEY_ID));

                sqLiteDatabase.delete(MYDATABASE_TABLE1, KEY_ID + " = ?", new String[] {RowId_ToDelete});
                Q = "OK";
            }
        }
        catch (Exception e)
        {
            Q= "ERROR";
        }
        finally {
            row_selected.close();
        }

        return Q;
    }


    /**
     * _id is left out, so SQLite assigns the next row id. The return value is that id, or -1 if
     * the insert fails.
     */
    public long insert(String modulo,String latm,String longm,String latb,String longb,String Customer_id) {
        ContentValues newProductValues = new ContentValues();
        newProductValues.put(KEY_MODULO, modulo);
        newProductValues.put(KEY_LAT_MOBILE, latm);
        newProductValues.put(KEY_LONG_MOBILE, longm);
        newProductValues.put(KEY_LAT_BS, latb);
        newProductValues.put(KEY_LONG_BS, longb);
        newProductValues.put(KEY_CUSTOMER_ID, Customer_id);
        return sqLiteDatabase.insert(MYDATABASE_TABLE1, null, newProductValues);
    }

    /**
     * An empty where clause matches every row in Coordinates.
     */
    public int deleteAll() {
        return sqLiteDatabase.delete(MYDATABASE_TABLE1, null, null);
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has that id.
     */
    public int deleteElement (int id){
        return sqLiteDatabase.delete(MYDATABASE_TABLE1, KEY_ID + " = ?", new String[] {Integer.toString(id)});
    }
    /**
     * COUNT(*) always yields a single row, so the getCount check passes and column 0 holds the
     * total, which is widened to long on return.
     */
    public long getProfilesCount() {
        String countQuery = "SELECT Count(*) FROM Coordinates";
        Cursor cursor = sqLiteDatabase.rawQuery(countQuery, null);
        int count=0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Returns all seven columns of every row, with no filter and no ordering.
     */
    public Cursor queryAll() {
        String[] result_columns = new String[] {KEY_ID, KEY_MODULO, KEY_LAT_MOBILE, KEY_LONG_MOBILE, KEY_LAT_BS, KEY_LONG_BS, KEY_CUSTOMER_ID};

        Cursor cursor = sqLiteDatabase.query(MYDATABASE_TABLE1, result_columns, null,
                null, null, null, null);

        return cursor;
    }

    /**
     * where is placed into the SQL text as the column to match, so it must be a column name such
     * as KEY_CUSTOMER_ID. text_filter is bound as "%text%", and the results are sorted by Numero.
     */
    public Cursor query_Filter (String where, String text_filter) {
        return sqLiteDatabase.rawQuery("SELECT * FROM " + MYDATABASE_TABLE1 + " WHERE " + where + " LIKE ? ORDER BY " + KEY_MODULO + " ASC", new String[] {"%"+text_filter+"%"});
    }


    //Metodo che Modifica le info di una riga tabella
    public boolean updateData(int id,String modulo,String latm,String longm,String latb,String longb,String Customer_id) {
        // Overwrites all six data columns of the row whose _id equals id. The count returned by
        // update is not read, so true comes back whenever no exception is thrown, even if no row
        // matched.
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_MODULO, modulo);
        contentValues.put(KEY_LAT_MOBILE, latm);
        contentValues.put(KEY_LONG_MOBILE, longm);
        contentValues.put(KEY_LAT_BS, latb);
        contentValues.put(KEY_LONG_BS, longb);
        contentValues.put(KEY_CUSTOMER_ID, Customer_id);
        sqLiteDatabase.update(MYDATABASE_TABLE1, contentValues, KEY_ID + " = ?", new String[] {Integer.toString(id)});
        return true;
    }
}
