/*
 * Shows the DDT records of one customer, fetched from a remote server as JSON and listed in a
 * ListView. onCreate takes the customer id and name from the launching Intent and the stored
 * username and password from shared preferences, then starts mStatusChecker. mStatusChecker is a
 * Runnable that reposts itself on a Handler every 100 ms until onDestroy removes it. Its small
 * state machine checks the network, sends one Volley GET request, and then waits until a listener
 * sets Database_Status to 1 or 2, or until its tick count reaches the timeout. postListener builds
 * the list rows; errorListener only records the failure and shows a message.
 */
package seltafen.reika_manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DDT_Activity extends AppCompatActivity {

    private String User_name,Customer_Id,Customer_Name,User_Password;
    private TextView TextView_Customer;
    /**
     * These three lists are filled in parallel, so index i in each refers to the same DDT. Because
     * they are static, they outlive a single activity instance.
     */
    private static ArrayList<String> DDT_Numero = new ArrayList<String>();
    private static ArrayList<String> DDT_Causale = new ArrayList<String>();
    private static ArrayList<String> DDT_Data = new ArrayList<String>();
    private static JSONArray subObj;
    /**
     * Loop index used by postListener when building list rows.
     */
    private int  Scan;
    /**
     * Stays 0 until a response arrives; postListener sets 1 after filling the list, and either
     * listener sets 2 on failure. State 1 of mStatusChecker polls it.
     */
    private int Database_Status;

    private Handler Net_Stat_handler;
    /**
     * Counts 100 ms ticks and is reset to 0 when the request is sent, so a limit of 1000 ticks is
     * about 100 seconds.
     */
    private static int UserTimeout;

    private ProgressDialog progressDialog;
    private RequestQueue mRequestQueue = null;
    private SharedPreferences settings;
    private JSONObject Obj_New = new JSONObject();

    private boolean Access_Error = false;

    private final String USERNAME = "Username";
    private final String USERPWD = "Password";
    private boolean Access_Verify = false;
    /**
     * 0 means the request has not been sent yet, and 1 means the loop is waiting for an answer.
     */
    private int Access_FSM=0;
    private final int ACCESS_OK = 1;
    private final int ACCESS_FAIL = 2;
    private final int ACCESS_END = 3;
    private int Net_Status_Store=0;
    /**
     * State 0 joins these pieces as server address, START, username, LIC, encoded password, CHECK,
     * END and customer id.
     */
    final String API_DDT_START = "/api/index2.php?username=";
    final String API_DDT_LIC = "&licenza=";
    final String API_DDT_CHECK = "&api=check_api_ddt";
    final String  API_DDT_END = "&company_id_cliente=";




    /**
     * Each tick increments UserTimeout and only acts while Access_Verify is true. The finally
     * block reposts the tick even if a step throws, so the loop keeps running, idle, after
     * verification ends.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // Incremento Contatore Timeout Utente
                UserTimeout++;

                if ( Access_Verify ) {
                    switch (Access_FSM) {

                        case 0:
                            // With no network it shows a message and clears Access_Verify.
                            // Access_FSM stays 0, and nothing retries because later ticks skip the
                            // switch.
                            if (!isNetworkAvailable()) {
                                Toast.makeText(getApplicationContext(), R.string.Messaggio_Rete, Toast.LENGTH_LONG).show();
                                Access_Verify = false;
                                Access_FSM = 0;
                            } else {
                                // The dialog stays on screen until one of the exits in state 1
                                // dismisses it.
                                progressDialog = ProgressDialog.show(DDT_Activity.this, "Ricerca DDT", getString(R.string.Messaggio_Wait));

                                // Moving to state 1 before queuing the request keeps the next tick
                                // from sending a second one.
                                Access_FSM++;
                                UserTimeout = 0;
                                mRequestQueue = Volley.newRequestQueue(DDT_Activity.this);


                                // Only the password goes through Uri.encode; the username and
                                // customer id are appended as they are. A missing DB_customerID
                                // extra leaves Customer_Id null, which Java string concatenation
                                // writes as "null".
                                String URL_CUST = Server_Address.Main_Server_Address + API_DDT_START+User_name +API_DDT_LIC+Uri.encode(User_Password)+API_DDT_CHECK+API_DDT_END+Customer_Id;
                                // Obj_New is an empty JSONObject. Volley delivers the reply on the
                                // main thread to postListener or errorListener.
                                JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, URL_CUST, Obj_New, postListener, errorListener);
                                mRequestQueue.add(getRequest);

                            }
                            break;

                        case 1:
                            // Each exit, whether timeout, success or error, dismisses the dialog,
                            // stops the queue and clears Access_Verify, so later ticks do nothing.
                            if (UserTimeout >= 1000) {
                                Toast.makeText(getApplicationContext(), R.string.Messaggio_Timeout_Rete, Toast.LENGTH_LONG).show();
                                if (progressDialog != null) progressDialog.dismiss();
                                mRequestQueue.stop();
                                Access_Verify = false;
                            }
                            // Status 1 is set by postListener once the list is shown.
                            if (Database_Status == 1) {
                                if (progressDialog != null) progressDialog.dismiss();
                                mRequestQueue.stop();
                                Access_Verify = false;
                            }
                            // Status 2 comes from a Volley error or a JSON parsing failure.
                            if (Database_Status == 2) {
                                if (progressDialog != null) progressDialog.dismiss();
                                mRequestQueue.stop();
                                Access_Verify = false;

                            }
                            break;

                        default:
                            break;
                    }
                }
                if ( Access_Error ) {
                    Access_Error = false;
                }

            } finally {
                // Rescheduling here is what makes the 100 ms cycle; it runs even after
                // Access_Verify is cleared.
                Net_Stat_handler.postDelayed(mStatusChecker, 100);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Handler must exist before mStatusChecker.run is called, because its finally block
        // posts to it. The direct call runs the first tick right away on the main thread.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ddt_);

        Intent intent=null;
        intent = getIntent();
        Customer_Id = intent.getStringExtra("DB_customerID");
        Customer_Name = intent.getStringExtra("DB_customer_Name");
        TextView_Customer = (TextView) findViewById(R.id.Cust_Name);
        TextView_Customer.setText(Customer_Name);


        // Recupero Nome Utente da Memory Shared Preferences
        settings = getSharedPreferences("Credenziali", 0);
        // Falls back to an empty string when no credentials were saved.
        User_name = settings.getString(USERNAME, "");
        User_Password = settings.getString(USERPWD, "");
        Access_Verify = true;
        Access_FSM =0;
        Net_Stat_handler = new Handler();
        mStatusChecker.run();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this line the Handler would keep reposting mStatusChecker after the activity is
        // gone.
        Net_Stat_handler.removeCallbacks(mStatusChecker);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is set after super.onBackPressed starts closing the activity.
        overridePendingTransition (R.anim.from_left, R.anim.from_right);
        finish();
    }


    /**
     * Returns true only when there is an active network that reports itself as connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return   networkInfo != null && networkInfo.isConnected();
    }

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse (VolleyError error)
        {
            Toast.makeText(DDT_Activity.this, R.string.Messaggio_volley_error, Toast.LENGTH_SHORT).show();
            // State 1 sees this on its next tick and closes the dialog.
            Database_Status = 2;
        }
    };

    private Response.Listener<JSONObject> postListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            try {
                // A reply without a "ddt" array throws JSONException, which sets status 2.
                subObj = response.getJSONArray("ddt");
                int  dim_sub = subObj.length();


                // add(gg, ...) inserts at position gg, so entries from this reply take indices 0
                // to n-1 and any entries left from an earlier reply move after them.
                for (int gg = 0; gg < subObj.length(); gg++) {

                    JSONObject column_JSON = subObj.getJSONObject(gg);
                    DDT_Numero.add(gg,column_JSON.getString("numero_ddt"));
                    DDT_Causale.add(gg,column_JSON.getString("causale"));
                    DDT_Data.add(gg,column_JSON.getString("data_creazione"));
                }

                ListView mListView = (ListView) findViewById(R.id.ddt_view_table);

                ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();

                // files keeps a reference to each map, so a fresh HashMap is created after every
                // add to keep rows from sharing one map.
                HashMap<String, String> prod = new HashMap<String, String>();

                for (Scan=0;Scan<subObj.length();Scan++)
                {
                    prod.put("Numero", DDT_Numero.get(Scan));
                    prod.put("Data",DDT_Data.get(Scan));
                    String Causale = "";

                    // Maps the server code to a localized text; for example "RESO" becomes
                    // ddt_causale_RESO. Any code not listed shows as empty text.
                    switch (DDT_Causale.get(Scan))
                    {
                        case "COND":
                            Causale = getString(R.string.ddt_causale_COND);
                            break;
                        case "RCOND":
                            Causale = getString(R.string.ddt_causale_RCOND);
                            break;
                        case "CONL":
                            Causale = getString(R.string.ddt_causale_CONL);
                            break;
                        case "RCONL":
                            Causale = getString(R.string.ddt_causale_RCONL);
                            break;
                        case "CONP":
                            Causale = getString(R.string.ddt_causale_CONP);
                            break;
                        case "RCONP":
                            Causale = getString(R.string.ddt_causale_RCONP);
                            break;
                        case "CONR":
                            Causale = getString(R.string.ddt_causale_CONR);
                            break;
                        case "RCONR":
                            Causale = getString(R.string.ddt_causale_RCONR);
                            break;
                        case "CONM":
                            Causale = getString(R.string.ddt_causale_CONM);
                            break;
                        case "RCONM":
                            Causale = getString(R.string.ddt_causale_RCONM);
                            break;
                        case "CONV":
                            Causale = getString(R.string.ddt_causale_CONV);
                            break;
                        case "OMA":
                            Causale = getString(R.string.ddt_causale_OMA);
                            break;
                        case "CAMP":
                            Causale = getString(R.string.ddt_causale_CAMP);
                            break;
                        case "VEND":
                            Causale = getString(R.string.ddt_causale_VEND);
                            break;
                        case "RESO":
                            Causale = getString(R.string.ddt_causale_RESO);
                            break;
                        case "SOST":
                            Causale = getString(R.string.ddt_causale_SOST);
                            break;
                        case "PPRO":
                            Causale = getString(R.string.ddt_causale_PPRO);
                            break;
                        default:
                            Causale = "";
                            break;
                    }

                    prod.put("Causale",Causale);
                    files.add(prod);
                    prod = new HashMap<String, String>();

                }

               // The keys and view ids pair up by position: Numero goes to DDT_Numero, Data to
               // DDT_Data and Causale to DDT_Causale in the listview_row_ddt layout.
               SimpleAdapter adapter = new SimpleAdapter(DDT_Activity.this,
                        files,
                        R.layout.listview_row_ddt,
                        new String[] {"Numero", "Data", "Causale"},
                        new int[] {R.id.DDT_Numero, R.id.DDT_Data, R.id.DDT_Causale});

                mListView.setAdapter(adapter);

                // An empty array still sets an adapter with no rows and counts as a success.
                if(subObj.length()==0)Toast.makeText(DDT_Activity.this, R.string.ddt_messagge_NODDT, Toast.LENGTH_SHORT).show();
                Database_Status = 1;

            }
            catch (JSONException e) {
                // A malformed item or a missing field ends parsing here, which marks the request
                // as failed.
                e.printStackTrace();
                Database_Status = 2;
            }
        }
    };
}
