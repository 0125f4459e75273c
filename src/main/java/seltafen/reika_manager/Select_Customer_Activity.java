/*
 * Lists customers from DB_Clienti and opens the main menu for the one tapped. A Handler runs
 * mStatusChecker every 100 ms, and the Search_Type field carries requests to it: 1 asks for the
 * initial query, 2 for a search by the field picked in the dialog and the text in the search box,
 * and 0 means nothing is pending. Pressing Enter opens that dialog, and the poll after OK runs the
 * query, fills feedList and rebinds the list.
 */
package seltafen.reika_manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class Select_Customer_Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select__customer_);

        db_search = (EditText)findViewById(R.id.Search_Company);
        // A back key closes the screen on any key action, and Enter on key down starts a search.
        // Other key-down events return false so the EditText still receives typed characters,
        // while every non-down event is consumed.
        db_search.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode ==KeyEvent.KEYCODE_BACK) {
                    finish();
                    overridePendingTransition(R.anim.from_left, R.anim.from_right);
                    return true;
                }
                else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            View view = getCurrentFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            // This only opens the field-picker dialog; the query runs later, on
                            // the poll after OK is pressed.
                            Select_Query_Filter();
                            return true;
                        default:
                            break;
                    }
                }
                else {
                    return true;
                }
                return false;
            }
        });

        // Search_Type 1 makes the first poll query Societa with empty text instead of using the
        // search box.
        Search_Type = 1;
        Geo_Local_db = new DB_Geo(getBaseContext());
        My_db = new DB_Clienti(getBaseContext());

        //initialize a looping handler for refresher
        Refresh_handler = new Handler();
        // Starts the poll loop; mStatusChecker reposts itself, so this single call keeps it
        // running until onDestroy removes it.
        Refresh_handler.postDelayed(mStatusChecker, 100);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.from_left, R.anim.from_right);
        finish();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Without this, the runnable would keep reposting and opening the databases after the
        // activity is gone.
        Refresh_handler.removeCallbacks(mStatusChecker);
    }


    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // With no pending request the body is skipped, but the finally block still
                // schedules the next poll.
                if (Search_Type != 0) {
                    My_db.openToRead();
                    Geo_Local_db.openToRead();

                    if (Search_Type == 1) {
                        crs = My_db.query_Filter("Societa","");
                        Query_Row = crs.getCount();
                    } else {
                        // Spinner positions 0 to 3 select the Societa, City, Provincia and
                        // Telefono columns; any other position falls back to Societa.
                        switch (Ricerca_per){
                            case 0:
                                Campo = "Societa";
                                break;
                            case 1:
                                Campo = "City";
                                break;
                            case 2:
                                Campo = "Provincia";
                                break;
                            case 3:
                                Campo = "Telefono";
                                break;
                            default:
                                Campo = "Societa";
                        }
                        crs = My_db.query_Filter(Campo, db_search.getText().toString());
                        Query_Row = crs.getCount();
                    }

                    // The loop reads Query_Row rows and advances only while not on the last row;
                    // with 3 rows it reads rows 0, 1 and 2 and never steps past row 2.
                    crs.moveToFirst();
                    final ListView listView = (ListView)findViewById(R.id.customer_view_table);
                    HashMap<String, String> datum = new HashMap<String, String>();
                    feedList.clear();
                    for (int i=0; i < Query_Row; i++) {
                        datum.put("BATTUTE",crs.getString(crs.getColumnIndex("Battute")));
                        datum.put("SOCIETA",crs.getString(crs.getColumnIndex("Societa")));
                        datum.put("CITTA",crs.getString(crs.getColumnIndex("City")));
                        datum.put("PROV",crs.getString(crs.getColumnIndex("Provincia")));
                        datum.put("TELEFONO",crs.getString(crs.getColumnIndex("Telefono")));
                        datum.put("MOBILE",crs.getString(crs.getColumnIndex("Licenza")));
                        datum.put("CUSTOMER_ID",crs.getString(crs.getColumnIndex("CustomerId")));
                        datum.put("GEO_ID",Integer.toString(0));
                        feedList.add(datum);
                        // A new map is needed for each row because feedList stores references;
                        // reusing one map would make every entry show the last row.
                        datum = new HashMap<String, String>();
                        if (!crs.isLast()) {
                            crs.moveToNext();
                        }
                    }

                    crs.close();
                    My_db.close();
                    Geo_Local_db.close();
                    // Clearing the request stops the next poll from repeating the same query every
                    // 100 ms.
                    Search_Type = 0;
                    Scan_Index = 0;
                    if (Query_Row == 0) {
                        Toast.makeText(getApplicationContext(), "La ricerca non ha dato risultati", Toast.LENGTH_LONG).show();
                    }
                    listView.destroyDrawingCache();
                    Scan_Data = 0;
                    // Only five keys are bound to the row views; MOBILE and CUSTOMER_ID stay in
                    // feedList for the click handler.
                    listView.setAdapter(new SimpleAdapter(Select_Customer_Activity.this, feedList, R.layout.listview_row,
                            new String[] {"BATTUTE","SOCIETA","CITTA","PROV","TELEFONO"},
                            new int[] {R.id.N_Battute,R.id.Company, R.id.Company_City, R.id.Company_Region, R.id.Company_Phone}));


                    // The position indexes feedList directly, the same list the adapter was built
                    // from, so each row and its customer stay in step.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adaptorview, View arg1, int position, long id) {

                            Intent i = new Intent(getApplicationContext(), Main_Menu_Activity.class);
                            i.putExtra("DB_shot", feedList.get(position).get("BATTUTE"));
                            i.putExtra("DB_name", feedList.get(position).get("SOCIETA"));
                            i.putExtra("DB_city", feedList.get(position).get("CITTA"));
                            i.putExtra("DB_country", feedList.get(position).get("PROV"));
                            i.putExtra("DB_phone", feedList.get(position).get("TELEFONO"));
                            i.putExtra("DB_customerID", feedList.get(position).get("CUSTOMER_ID"));
                            i.putExtra("Mode", "ONLINE");
                            i.putExtra("DB_Mobile", feedList.get(position).get("MOBILE"));
                            startActivity(i);
                            overridePendingTransition(R.anim.from_left, R.anim.from_right);
                        }
                    });
                }
            } finally {
                // This runs even when the body throws, so the next poll is still scheduled.
                Refresh_handler.postDelayed(mStatusChecker, 100);
            }
        }
    };

    /**
     * Shows a dialog with a spinner of search fields. It only records the choice; the search
     * itself happens on the next poll.
     */
    private void Select_Query_Filter(){
        final Spinner s;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set the dialog title
        builder.setTitle("Ricerca per :");

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.spinner_dialog, null);

        s = (Spinner)layout.findViewById(R.id.dialog_spinner);

        builder.setView(layout);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Saves the chosen field and flags a filtered search; the text is read from
                // db_search when the poll runs, not at this point.
                Ricerca_per = s.getSelectedItemPosition();
                Search_Type = 2;
            }
        });

        // ESCI closes the dialog without touching Search_Type, so no search runs.
        builder.setNegativeButton("ESCI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.Filtro_Ricerca,R.layout.spinner_filtro);

        spinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_filtro);
        s.setAdapter(spinnerAdapter);
        s.setSelection(0);

        // The selection is read only when OK is pressed, so these callbacks do nothing.
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {

            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private EditText db_search;
    private Cursor crs,Test_Ret;
    private DB_Clienti My_db;
    private DB_Geo Geo_Local_db;
    /**
     * 0 means idle, 1 the initial query, 2 a filtered query; set by onCreate and the dialog, read
     * and reset by mStatusChecker.
     */
    private int Search_Type = 0;
    private int Ricerca_per = 0;
    private long Query_Row;
    private String Campo;
    private Handler Refresh_handler;
    private int Scan_Index = 0;
    static int Scan_Data,Toggle;
    /**
     * Holds one map per result row, keyed by the names used by the adapter and the click handler.
     */
    private ArrayList<HashMap<String, String>> feedList = new ArrayList<HashMap<String, String>>();
}
