/*
 * Starts the app. It turns on Bluetooth, collects three runtime permissions and sets fixed login
 * values. In SYNC mode, or once the credential form is submitted, it downloads the customer list
 * into static lists and rebuilds the local customer database from it. It then fetches two section
 * flags and hands over to First_Logged_Activity. Control runs through Handler-posted runnables
 * that poll shared fields: mStatusChecker ticks every 100 ms and drives Access_FSM, while the
 * Volley listeners and the Aggiorna_DB task only change Database_Status, Check_Flag and related
 * fields for the next tick to read. mUpdateTimeTask waits once a second for the flag request, and
 * mStatus_Permission closes the activity when all permission requests are answered and any was
 * denied.
 */
package seltafen.reika_manager;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-screen activity whose state lives in fields polled by its runnables; it finishes itself
 * as soon as it launches First_Logged_Activity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static, so its value carries over to a new instance of this activity; state 0 of Access_FSM
     * resets it before each request, and it is compared against ACCESS_OK, ACCESS_FAIL and
     * ACCESS_END.
     */
    private static int Database_Status =0;
    //Stato Database
    //0= Stato inziale
    //1= Credenziali accettate
    //2= Credenziali non valide
    //3= Database caricato
    private DB_Clienti My_db;
    /**
     * Filled by Load_File with the whole contents of the file it read; left unchanged when reading
     * fails.
     */
    public String Pass_String="";

    /**
     * Parallel lists filled by postListener: index i of every list belongs to the i-th entry of
     * the clienti array. Being public static, they outlive this activity instance.
     */
    public static  ArrayList <String> Company_name_store=new ArrayList<>();
    public static ArrayList <String> Company_Comune_store=new ArrayList<>();
    public static ArrayList <String> Company_Provincia_store=new ArrayList<>();
    public static ArrayList<String> Company_Phone_store=new ArrayList<>();
    public static  ArrayList <String> Company_Shots_store=new ArrayList<>();
    public static  ArrayList<String> Company_Password_store=new ArrayList<>();
    public static ArrayList <Integer> Company_Id_store=new ArrayList<>();


    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult;
     * each value only has to differ from the other two.
     */
    private static final int REQUEST_COARSE_LOCATION_PERMISSIONS=23;
    private static final int REQUEST_WRITE_STORAGE=112;
    private static final int REQUEST_FINE_LOCATION_PERMISSIONS=2;

    private String BT_Mac_Address;
    /**
     * Chunk size, in chars, of each read in Load_File.
     */
    final int MAX_BUF=1024;
    /**
     * Text that Save_File writes to its file.
     */
    final String SUPERVISOR_PSW="123456";
    /**
     * Credential form fields, assigned only in the credential-form branch of onCreate; the uses
     * inside mStatusChecker first check that DB_Mode is not SYNC.
     */
    private EditText Password_Code;
    private EditText Password_Code1;
    private EditText Password_Code2;
    private EditText Password_Code3;
    private EditText User_Code;
    private EditText Gestore_Code;

    /**
     * The Credenziali preferences, holding the login values and the two cached section flags.
     */
    private SharedPreferences settings;

    private boolean Net_Status=false;


    /**
     * Created only where mStatusChecker is started, which is why onDestroy checks Handler_Status
     * before using it.
     */
    private  Handler Net_Stat_handler;
    /**
     * Set when the server rejects the credentials; the next checker tick clears it and moves focus
     * back to Gestore_Code.
     */
    private boolean Access_Error=false;

    /**
     * While true, mStatusChecker advances Access_FSM on each tick; it is cleared on rejection,
     * timeout or completion.
     */
    private boolean Access_Verify=false;

    /**
     * Login state machine: 0 sends the customer request, 1 waits for its outcome, 2 waits for the
     * database rebuild, and 3 matches no case, so the machine idles there.
     */
    private int Access_FSM=0;

    // 0x01 rete assente, 0x10 rete presente
    private int Net_Status_Store=0;

    /**
     * Latches the first successful customer response, so that only that response moves
     * Database_Status to ACCESS_OK.
     */
    private boolean UpGrade_Database=false;

    private String User_Password="";
    private String User_name="";
    private String  Access_Status="";
    private String Url_Address="";

    /**
     * Counts mStatusChecker ticks of 100 ms; state 0 resets it and state 1 gives up at 300, about
     * 30 seconds.
     */
    private  static int UserTimeout;

    private ProgressDialog progressDialog;

    /**
     * Section flags as strings, loaded from preferences with a default of 1, refreshed by
     * postListener_flag and passed as extras to First_Logged_Activity.
     */
    private String Flag_An_Store="1";
    private String Flag_Off_Store="1";

    /**
     * Keys used in the Credenziali preferences.
     */
    private final String USERNAME="Username";
    private final String USERPWD="Password";
    private final String USERACCESS="Access_Status";
    private final String URL_ADDRESS="URL_Address";
    private final String FLG_ANAGRAFICA="FLG_A";
    private final String FLG_OFFLINE="FLG_O";

    /**
     * Values of Database_Status set by the Volley listeners and by Aggiorna_DB.
     */
    private final int ACCESS_OK=1;
    private final int ACCESS_FAIL=2;
    private final int ACCESS_END=3;

    private final String Debug_Status="";
    private final String Debug_DB="1";

    // bit 0x07: permessi concessi, bit 0x70: richieste concluse
    private int Permission_Status=0;

    /**
     * Raw integer flags from the last flag response; only their string forms are stored and passed
     * on.
     */
    private int Flag_Anagrafica=0;
    private int Flag_Offline=0;
    /**
     * Counts one-second ticks of mUpdateTimeTask while the flag request is pending; any value
     * above 3 ends the wait.
     */
    private int Check_Flag_Error=0;

    /**
     * Read from the DB_Access_Mode intent extra; only the exact value SYNC selects sync behaviour,
     * and anything else, including a missing extra, takes the normal path.
     */
    private String DB_Mode="NOTSYNCED";//NOTSYNCED oppure SYNC

    /**
     * True once Net_Stat_handler exists and mStatusChecker is running.
     */
    private boolean Handler_Status=false;

    /**
     * True while a flag request is outstanding; postListener_flag clears it.
     */
    private boolean Check_Flag=false;


    final String API_CLIENTI="http://enterprise.server.example/api/index2.php?username=info@company.example&licenza=YOUR_LICENSE_KEY&api=check_api_clienti";
    /**
     * URL pieces: the base address from Server_Address, then the username, the license value and
     * an api selector that picks either the customer list or the section flags.
     */
    final String API_CLIENTI_START="/api/index2.php?username=";
    final String API_CLIENTI_LIC="&licenza=";
    final String API_CLIENTI_END="&api=check_api_clienti";
    final String API_CHECK_FLAG_END="&api=check_flag_sezioni_app";
    /**
     * Replaced by a new queue for each request; onDestroy stops whichever one is current.
     */
    private RequestQueue mRequestQueue=null;
    /**
     * Last downloaded clienti array, static so that Aggiorna_DB can read its length.
     */
    private static JSONArray subObj;
    private BluetoothAdapter mBluetoothAdapter=null;

    /**
     * Empty JSON object passed as the request argument of every JsonObjectRequest here.
     */
    private JSONObject Obj_New= new JSONObject();

    /**
     * Runs mUpdateTimeTask, while Permission_Handler runs mStatus_Permission.
     */
    private Handler mHandler;
    private Handler Permission_Handler;

    /**
     * Waits for the flag request once a second and launches the next screen when the request has
     * finished.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {

           // Trace: the first run comes one second after the request, with Check_Flag_Error at 0.
           // Four pending ticks raise it to 4, and the fifth sees 4 > 3 and shows the error
           // instead of reposting, so the wait lasts about five seconds. A JSON error sets 10,
           // which ends the wait on the next tick.
           if (Check_Flag == true && Check_Flag_Error <=3) {
                Check_Flag_Error++;
                mHandler.postDelayed(mUpdateTimeTask, 1000);

            } else if (Check_Flag_Error> 3) {

                // No repost and no handover here, so the activity stays on screen.
                Toast.makeText(MainActivity.this, R.string.Messaggio_volley_flag_error, Toast.LENGTH_LONG).show();

            } else {

                // Reached once postListener_flag has cleared Check_Flag.
                Run_New_Activity();

            }



        }



    };

    /**
     * Polls Permission_Status every 100 ms; the bits 0x70 mean all three requests were answered
     * and the bits 0x07 mean all three were granted.
     */
    Runnable mStatus_Permission= new Runnable() {
        @Override
        public void run() {

            // Example: coarse granted (0x11), storage denied (0x20) and fine granted (0x44) give
            // 0x75. The high part is 0x70 but the low part is 0x05, so the activity finishes. With
            // the pre-M value 0x33 the high part is 0x30, so this test is false and polling
            // continues.
            if (((Permission_Status & 0x70) == 0x070)&&((Permission_Status&0x07)!=0x07)){

                Toast.makeText(getApplicationContext(), "Permessi Negati! Il software non può essere eseguito", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Reposts itself until the finish branch returns; onDestroy removes it.
            Permission_Handler.postDelayed(mStatus_Permission,100);
        }
    };

    /**
     * Main loop, run every 100 ms: it advances the login machine while Access_Verify is set, then
     * tracks network changes to enable or disable the form.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {

                // Incremented on every tick, so in state 1 it measures the time since the request
                // went out.
                UserTimeout++;


                if (Access_Verify==true){


                    switch (Access_FSM){

                        // Moves to state 1 before sending, so the request is sent only once.
                        case 0:
                            Access_FSM++;
                            UserTimeout=0;
                            Database_Status=0;
                            // A fresh queue for each request; its responses come back through
                            // postListener and errorListener.
                            mRequestQueue = Volley.newRequestQueue(MainActivity.this);
                            String Url_Clienti= Server_Address.Main_Server_Address+API_CLIENTI_START+User_name+API_CLIENTI_LIC+User_Password+API_CLIENTI_END;
                            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, Url_Clienti, Obj_New, postListener, errorListener);
                            // Add the request to the RequestQueue.
                            mRequestQueue.add(jsonRequest);

                            break;
                        case 1:

                            // After 300 ticks with no answer, the queue is stopped and
                            // Access_Verify is cleared. Access_FSM stays at 1, but the machine no
                            // longer runs.
                            if (UserTimeout>=300){
                                Toast.makeText(getApplicationContext(), R.string.Messaggio_Timeout_Rete, Toast.LENGTH_LONG).show();

                                if (progressDialog!=null)
                                    progressDialog.dismiss();

                                mRequestQueue.stop();
                                ((InputMethodManager)  getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
                                if (!DB_Mode.equals("SYNC")) User_Code.requestFocus();
                                Access_Verify=false;
                            }





                            // ACCESS_FAIL comes from postListener when the response lacks the
                            // expected keys or types.
                            if (Database_Status==ACCESS_FAIL  ) {
                                Toast.makeText(getApplicationContext(), "Credenziali non corrette, verificare", Toast.LENGTH_SHORT).show();


                                if (progressDialog!=null)
                                    progressDialog.dismiss();

                                Access_Error=true;
                                Access_Verify=false;

                                ((InputMethodManager)  getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);



                            } else if (Database_Status==ACCESS_OK ){

                                // Outside SYNC mode, a successful login is saved to preferences
                                // and the server address is rebuilt from Url_Address.
                                if (!DB_Mode.equals("SYNC")) {

                                    settings.edit().putString(USERACCESS, "ACCESS_GRANTED").apply();
                                    settings.edit().putString(USERNAME, User_name).apply();
                                    settings.edit().putString(USERPWD, User_Password).apply();
                                    settings.edit().putString(URL_ADDRESS, Url_Address).apply();
                                    Server_Address.Main_Server_Address="http://"+Url_Address+".server.example";

                                    Toast.makeText(getApplicationContext(), "Credenziali corrette", Toast.LENGTH_SHORT).show();
                                }

                                // Set before starting the task, so that later ticks wait in state
                                // 2 for Aggiorna_DB to report ACCESS_END.
                                Access_FSM=2;
                               new Aggiorna_DB().execute();



                            }else if (Database_Status==ACCESS_END ){

                                // ACCESS_END while still in state 1 comes from errorListener. In
                                // SYNC mode a failed download still hands over to the next screen;
                                // otherwise the state waits for the timeout.
                                if (DB_Mode.equals("SYNC")){
                                if (progressDialog!=null)
                                    progressDialog.dismiss();

                                Run_New_Activity();

                                Access_FSM=3;
                                }


                            }

                            break;
                        case 2:

                            // ACCESS_END here is set by Aggiorna_DB.onPostExecute after the
                            // database rebuild.
                            if (Database_Status==ACCESS_END ){
                                Access_Verify=false;

                                // Normal mode: hide the form, swap the image and fetch the section
                                // flags, leaving the handover to mUpdateTimeTask.
                                if (!DB_Mode.equals("SYNC")) {

                                    if (progressDialog != null)
                                        progressDialog.dismiss();

                                    findViewById(R.id.In_URL).setVisibility(View.GONE);
                                    findViewById(R.id.In_Password).setVisibility(View.GONE);
                                    findViewById(R.id.In_Password1).setVisibility(View.GONE);
                                    findViewById(R.id.In_Password2).setVisibility(View.GONE);
                                    findViewById(R.id.In_password3).setVisibility(View.GONE);
                                    findViewById(R.id.In_Username).setVisibility(View.GONE);
                                    findViewById(R.id.textView_Insert_cred).setVisibility(View.GONE);
                                    findViewById(R.id.textView_Password).setVisibility(View.GONE);
                                    findViewById(R.id.textView_Username).setVisibility(View.GONE);
                                    findViewById(R.id.textView15).setVisibility(View.GONE);
                                    findViewById(R.id.textView16).setVisibility(View.GONE);
                                    findViewById(R.id.textView17).setVisibility(View.GONE);


                                    ImageView Immagine = (ImageView) findViewById(R.id.Intro_Image);
                                    Immagine.setImageResource(R.drawable.g7746);

                                    Check_Flag=true;
                                    Check_Flag_Error=0;
                                    mRequestQueue = Volley.newRequestQueue(MainActivity.this);
                                    String Url_Address_Saved = Server_Address.Main_Server_Address + API_CLIENTI_START + User_name + API_CLIENTI_LIC + User_Password + API_CHECK_FLAG_END;
                                    JsonObjectRequest check_flag = new JsonObjectRequest(Request.Method.GET, Url_Address_Saved, Obj_New, postListener_flag, errorListener_flag);
                                    mRequestQueue.add(check_flag);
                                    mHandler.postDelayed(mUpdateTimeTask, 1000);
                                }else {



                                    // SYNC mode skips the flag request and hands over with the
                                    // flags loaded from preferences.
                                    if (progressDialog!=null)
                                        progressDialog.dismiss();

                                    Run_New_Activity();


                                }
                            }
                           break;

                     }
                }

                // Clears the rejection flag and puts focus back on Gestore_Code for a new attempt.
                if (Access_Error ==true){
                    Access_Error=false;
                    if (!DB_Mode.equals("SYNC")) Gestore_Code.requestFocus();
                }



                // Net_Status_Store holds the last state seen, with 0 meaning not yet checked, so
                // the form is switched and the toast shown only when the state changes.
                Net_Status=isNetworkAvailable();

                if (Net_Status==false){

                    // True unless the previous state was already offline: from 0 the test on 0x01
                    // passes, and from 0x10 the test on 0x10 does.
                    if (( Net_Status_Store&0x01)==0x00 || (Net_Status_Store&0x10)== 0x10){

                        if(!DB_Mode.equals("SYNC")) {
                            Password_Code.setEnabled(false);
                            Password_Code.setFocusable(false);
                            Password_Code1.setEnabled(false);
                            Password_Code1.setFocusable(false);
                            Password_Code2.setEnabled(false);
                            Password_Code2.setFocusable(false);
                            Password_Code3.setEnabled(false);
                            Password_Code3.setFocusable(false);
                            User_Code.setEnabled(false);
                            User_Code.setFocusable(false);
                            Gestore_Code.setEnabled(false);
                            Gestore_Code.setFocusable(false);
                        }
                        Toast.makeText(getApplicationContext(), R.string.Messaggio_Rete, Toast.LENGTH_LONG).show();


                    }

                    Net_Status_Store=0x01;

                }else {

                    // True unless the previous state was already online: 0x01 passes the first
                    // test and 0 passes the second.
                    if (( Net_Status_Store&0x01)!=0x00 || (Net_Status_Store&0x10)== 0x00){

                        if(!DB_Mode.equals("SYNC")) {

                            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);



                            Password_Code.setEnabled(true);
                            Password_Code.setFocusableInTouchMode(true);
                            Password_Code.setFocusable(true);
                            Password_Code1.setEnabled(true);
                            Password_Code1.setFocusableInTouchMode(true);
                            Password_Code1.setFocusable(true);
                            Password_Code2.setEnabled(true);
                            Password_Code2.setFocusableInTouchMode(true);
                            Password_Code2.setFocusable(true);
                            Password_Code3.setEnabled(true);
                            Password_Code3.setFocusableInTouchMode(true);
                            Password_Code3.setFocusable(true);
                            User_Code.setEnabled(true);
                            User_Code.setFocusable(true);
                            User_Code.setFocusableInTouchMode(true);
                            Gestore_Code.setEnabled(true);
                            Gestore_Code.setFocusable(true);
                            Gestore_Code.setFocusableInTouchMode(true);

                            Gestore_Code.requestFocus();


                            Toast.makeText(getApplicationContext(), "Connessione di rete attiva", Toast.LENGTH_SHORT).show();
                        }
                    }



                    Net_Status_Store=0x10;

                }





        } finally {
                // Posting in finally keeps the loop alive even if a tick throws.
                Net_Stat_handler.postDelayed(mStatusChecker, 100);
            }
        }
    };

    /**
     * Shows a confirmation toast when a String request succeeds.
     */
    private Response.Listener<String> successListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Toast.makeText(MainActivity.this, R.string.Messaggio_volley_ok, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Any failure of the customer request ends in ACCESS_END, which state 1 treats as a failed
     * download.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(MainActivity.this, R.string.Messaggio_volley_error, Toast.LENGTH_SHORT).show();
            Database_Status=ACCESS_END;
        }
    };

    /**
     * Walks the array, fetching each element and ignoring any parse error.
     */
    private Response.Listener<JSONArray> getListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
            for (int i = 0; i < response.length(); i++) {
                try {
                    response.getJSONObject(i);
                } catch (JSONException e) {
                }
            }
        }
    };

    /**
     * Parses the clienti array into the parallel static lists.
     */
    private Response.Listener<JSONObject> postListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                subObj = response.getJSONArray("clienti");
                subObj.length();

                for (int i = 0; i < subObj.length(); i++) {
                    JSONObject Cliente = subObj.getJSONObject(i);
                    // add(i, ...) inserts rather than replaces; with initially empty lists, the
                    // entries follow the order of the response.
                    Company_Id_store.add(i, Cliente.getInt("id"));
                    Company_name_store.add(i, Cliente.getString("company_name"));
                    Company_Comune_store.add(i, Cliente.getString("company_comune"));
                    Company_Provincia_store.add(i, Cliente.getString("company_provincia"));
                    Company_Phone_store.add(i, Cliente.getString("company_tel"));
                    Company_Shots_store.add(i, Cliente.getString("battute"));
                    Company_Password_store.add(i, Cliente.getString("company_cellulare"));
                }

                // Only the first successful response of this instance sets ACCESS_OK; later
                // responses still append to the lists.
                if (UpGrade_Database == false) {
                    UpGrade_Database = true;
                    Database_Status = ACCESS_OK;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A missing key or a wrong type stops the loop part-way, so the lists may hold
                // entries for only part of the array.
                Database_Status = ACCESS_FAIL;
            }
        }
    };

    /**
     * Stores the two section flags and releases the wait in mUpdateTimeTask.
     */
    private Response.Listener<JSONObject> postListener_flag = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                Flag_Anagrafica = response.getInt("flag_sezione_anagrafica");
                Flag_Offline = response.getInt("flag_sezione_offline");

                // Preferences are written only when the value differs from the cached string; for
                // example, a cache of 1 and a response of 0 stores 0.
                if (!Integer.toString(Flag_Offline).equals(Flag_Off_Store)) {
                    Flag_Off_Store = Integer.toString(Flag_Offline);
                    settings.edit().putString(FLG_OFFLINE, Flag_Off_Store).apply();
                }

                if (!Integer.toString(Flag_Anagrafica).equals(Flag_An_Store)) {
                    Flag_An_Store = Integer.toString(Flag_Anagrafica);
                    settings.edit().putString(FLG_ANAGRAFICA, Flag_An_Store).apply();
                }

                // Lets the next mUpdateTimeTask tick launch First_Logged_Activity.
                Check_Flag = false;

            } catch (JSONException e) {
                e.printStackTrace();
                // Above 3, so mUpdateTimeTask stops waiting and shows the error on its next tick.
                Check_Flag_Error = 10;
            }
        }
    };

    /**
     * Only shows a toast: Check_Flag stays true, so mUpdateTimeTask ends the wait by its own
     * count.
     */
    private Response.ErrorListener errorListener_flag = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(MainActivity.this, R.string.Messaggio_volley_flag_error, Toast.LENGTH_LONG).show();
        }
    };



    /**
     * Sets up Bluetooth, permissions, the fixed credentials and preferences. It then takes one of
     * three paths: normal start, SYNC with a network, or SYNC without one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();

        mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();

        // finish only schedules closing, so the rest of onCreate still runs.
        if (mBluetoothAdapter==null){

            Toast.makeText(getApplicationContext(),"Bluetooth non disponibile", Toast.LENGTH_LONG).show();

            finish();

        } else if (!mBluetoothAdapter.isEnabled()){

            // Turns Bluetooth on directly instead of asking the user.
            BluetoothAdapter.getDefaultAdapter().enable();
        }


        TextView text = findViewById(R.id.Software_Rel);
        text.setText("Rel: 1.5.6");

        BT_Mac_Address =Settings.Secure.getString(this.getApplicationContext().getContentResolver(),"bluetooth_address");


        DB_Mode=intent.getStringExtra("DB_Access_Mode");



        // A missing extra means normal mode.
        if (DB_Mode==null)
            DB_Mode="NOTSYNCED";


        Permission_Handler = new Handler();



        mHandler = new Handler();



        // Runs once now, then keeps reposting itself every 100 ms through Permission_Handler.
        mStatus_Permission.run();



        // Before Android M, permissions are granted at install, so coarse location and storage are
        // marked both answered and granted (0x33).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            Check_Permissions();
        else   Permission_Status=0x33;


        // Credenziali fisse
        User_name="backoffice@mail.example";
        User_Password="YOUR_LICENSE_KEY";
        Access_Status="ACCESS_GRANTED";
        Url_Address="cliente";
        // Arms the login machine; it only runs once mStatusChecker is started further down.
        Access_Verify=true;
        Access_FSM=0;
        Server_Address.Main_Server_Address="http://"+Url_Address+".server.example";

        // Both flags default to 1 when they were never stored.
        settings = getSharedPreferences("Credenziali", 0);
        Flag_An_Store = settings.getString(FLG_ANAGRAFICA, "1");
        Flag_Off_Store = settings.getString(FLG_OFFLINE, "1");

        // Persists the fixed credentials, so the stored values match those used for requests.
        settings.edit().putString(USERACCESS, "ACCESS_GRANTED").apply();

        settings.edit().putString(USERNAME, User_name).apply();
        settings.edit().putString(USERPWD, User_Password).apply();
        settings.edit().putString(URL_ADDRESS, Url_Address).apply();
        Server_Address.Main_Server_Address="http://"+Url_Address+".server.example";





        // Local customer database, read and rewritten by Aggiorna_DB.
        My_db=new DB_Clienti(getBaseContext());

        Net_Status=isNetworkAvailable();





        // 0 means no network state seen yet, so the first mStatusChecker tick always applies the
        // current state.
        Net_Status_Store=0x00;

        settings = getSharedPreferences("Credenziali", 0);


        if(DB_Mode.equals("SYNC")==false){

        // Credential form path: shows the fields disabled until mStatusChecker sees a network, and
        // wires Enter to move between them.
        if 	(!Access_Status.equals("ACCESS_GRANTED")) {

            //Fa comparire le caselle per inserire le credenziali
            TextView Welcome_Message = (TextView) findViewById(R.id.textView_Insert_cred);

            TextView Welcome_Message1 = (TextView) findViewById(R.id.textView_Password);

            TextView Welcome_Message2 = (TextView) findViewById(R.id.textView_Username);

            TextView Welcome_Message3 = (TextView) findViewById(R.id.textView_URL);

            TextView Welcome_Message4 = (TextView) findViewById(R.id.textView15);

            TextView Welcome_Message5 = (TextView) findViewById(R.id.textView16);

            TextView Welcome_Message6 = (TextView) findViewById(R.id.textView17);

            Welcome_Message4.setVisibility(View.VISIBLE);
            Welcome_Message5.setVisibility(View.VISIBLE);
            Welcome_Message6.setVisibility(View.VISIBLE);


            Welcome_Message.setVisibility(View.VISIBLE);
            Welcome_Message1.setVisibility(View.VISIBLE);
            Welcome_Message2.setVisibility(View.VISIBLE);
            Welcome_Message3.setVisibility(View.VISIBLE);

            Password_Code=(EditText)findViewById(R.id.In_Password);

            Password_Code1=(EditText)findViewById(R.id.In_Password1);

            Password_Code2=(EditText)findViewById(R.id.In_Password2);

            Password_Code3=(EditText)findViewById(R.id.In_password3);

            User_Code=(EditText)findViewById(R.id.In_Username);

            Gestore_Code=(EditText)findViewById(R.id.In_URL);


            Password_Code.setVisibility(View.VISIBLE);

            Password_Code1.setVisibility(View.VISIBLE);

            Password_Code2.setVisibility(View.VISIBLE);

            Password_Code3.setVisibility(View.VISIBLE);

            User_Code.setVisibility(View.VISIBLE);

            Gestore_Code.setVisibility(View.VISIBLE);

            // Left disabled here; the first online tick of mStatusChecker enables them.
            Password_Code.setEnabled(false);
            Password_Code.setFocusable(true);
            Password_Code.setFocusableInTouchMode(true);
            Password_Code1.setEnabled(false);
            Password_Code1.setFocusable(true);
            Password_Code1.setFocusableInTouchMode(true);
            Password_Code2.setEnabled(false);
            Password_Code2.setFocusable(true);
            Password_Code2.setFocusableInTouchMode(true);
            Password_Code3.setEnabled(false);
            Password_Code3.setFocusable(true);
            Password_Code3.setFocusableInTouchMode(true);
            User_Code.setEnabled(false);
            User_Code.setFocusable(false);
            User_Code.setFocusableInTouchMode(false);
            Gestore_Code.setEnabled(false);
            Gestore_Code.setFocusable(false);
            Gestore_Code.setFocusableInTouchMode(false);


            Net_Stat_handler= new Handler();

            Handler_Status =true;
            // Started only after the EditText fields above are assigned, because its tick touches
            // them.
            mStatusChecker.run();

            User_Code.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    boolean Return_Val = false;

                    // Only Enter on key-down moves focus; any other action is consumed by
                    // returning true.
                    switch (event.getAction()) {

                        case KeyEvent.ACTION_DOWN:

                            if (KeyEvent.KEYCODE_ENTER == keyCode) {
                                Password_Code.requestFocus();

                                Return_Val = true;
                                break;
                            }
                            break;

                        default:
                            Return_Val = true;

                    }

                    return Return_Val;
                }


            });


            Password_Code.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    boolean Return_Val = false;

                    switch (event.getAction()) {

                        case KeyEvent.ACTION_DOWN:

                            // Both branches move to the next field on Enter, so the length of 5
                            // does not change the outcome.
                            if ((Password_Code.getText().length() == 5) && (KeyEvent.KEYCODE_ENTER == keyCode)) {
                                Password_Code1.requestFocus();
                                Return_Val = true;
                                break;
                            }

                            if (KeyEvent.KEYCODE_ENTER == keyCode) {
                                Password_Code1.requestFocus();
                                Return_Val = true;
                                break;
                            }
                            break;

                        default:
                            Return_Val = true;

                    }


                    return Return_Val;
                }


            });

            Password_Code1.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    boolean Return_Val = false;

                    switch (event.getAction()) {

                        case KeyEvent.ACTION_DOWN:

                            if ((Password_Code1.getText().length() == 5) && (KeyEvent.KEYCODE_ENTER == keyCode)) {
                                Password_Code2.requestFocus();
                                Return_Val = true;
                                break;
                            }

                            if (KeyEvent.KEYCODE_ENTER == keyCode) {
                                Password_Code2.requestFocus();

                                Return_Val = true;
                                break;
                            }
                            break;

                        default:
                            Return_Val = true;

                    }


                    return Return_Val;
                }


            });

            Password_Code2.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    boolean Return_Val = false;

                    switch (event.getAction()) {

                        case KeyEvent.ACTION_DOWN:

                            if ((Password_Code2.getText().length() == 5) && (KeyEvent.KEYCODE_ENTER == keyCode)) {
                                Password_Code3.requestFocus();
                                Return_Val = true;
                                break;
                            }

                            if (KeyEvent.KEYCODE_ENTER == keyCode) {
                                Password_Code3.requestFocus();

                                Return_Val = true;
                                break;
                            }
                            break;

                        default:
                            Return_Val = true;

                    }


                    return Return_Val;
                }


            });


            Password_Code3.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    boolean Return_Val = false;

                    switch (event.getAction()) {

                        case KeyEvent.ACTION_DOWN:



                            // Enter in the last field submits: it restarts the machine at state 0,
                            // and state 1 later dismisses the dialog shown here.
                            if (KeyEvent.KEYCODE_ENTER == keyCode) {



                                Access_Verify=true;
                                Access_FSM=0;

                                View currentFocus = getCurrentFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);



                                progressDialog = ProgressDialog.show(MainActivity.this, "Verifica Credenziali",
                                        getString(R.string.Messaggio_Wait));

                                Return_Val = true;
                                break;
                            }
                            break;

                        default:
                            Return_Val = true;

                    }


                    return Return_Val;
                }


            });

            }
        else {

            // Normal start: skips the customer download, only fetches the section flags and waits
            // for them in mUpdateTimeTask.
            Check_Flag=true;
            Check_Flag_Error=0;
            mRequestQueue = Volley.newRequestQueue(this);
            String Url_Address_Saved = Server_Address.Main_Server_Address + API_CLIENTI_START + User_name + API_CLIENTI_LIC + User_Password + API_CHECK_FLAG_END;
            JsonObjectRequest check_flag = new JsonObjectRequest(Request.Method.GET, Url_Address_Saved, Obj_New, postListener_flag, errorListener_flag);
            mRequestQueue.add(check_flag);
            mHandler.postDelayed(mUpdateTimeTask, 1000);

            }

        }
        else{

            // SYNC without a network hands over at once with the cached flags.
            if (!isNetworkAvailable()){



                Toast.makeText(getApplicationContext(), R.string.Messaggio_Rete, Toast.LENGTH_LONG).show();



                Run_New_Activity();




            }
        else {
            // SYNC with a network runs the full download and rebuild through mStatusChecker under
            // a progress dialog.
            Access_Verify = true;
            Access_FSM = 0;
            UserTimeout = 0;
            Net_Stat_handler = new Handler();

            Handler_Status = true;
            mStatusChecker.run();

            progressDialog = ProgressDialog.show(MainActivity.this, "Sincronizzazione Database",
                    getString(R.string.Messaggio_Wait));


        }

        }




    }


    @Override
    protected void onResume (){

        super.onResume();

    }




    /**
     * Stops every loop and queue, so no runnable or listener keeps working for the finished
     * activity.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Net_Stat_handler is null unless mStatusChecker was started.
        if (Handler_Status==true) {

            try {
                Net_Stat_handler.removeCallbacks(mStatusChecker);
            }catch (Exception e){
                e.printStackTrace();
            }


        }

        Permission_Handler.removeCallbacks(mStatus_Permission);
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Stopping the queue also stops its pending Volley requests.
        if (mRequestQueue!=null) mRequestQueue.stop();


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    /**
     * Requests coarse location, then storage, then fine location, one at a time. Each grant sets
     * both its answered and its granted bit (0x11, 0x22, 0x44). The next permission is checked
     * here only when the previous one is already held; otherwise onRequestPermissionsResult
     * continues the chain.
     */
    public void Check_Permissions(){

            if ( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION_PERMISSIONS);


            }
            else
            {       Permission_Status=Permission_Status|0x11;


                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);



                }
                else {
                    Permission_Status = Permission_Status | 0x22;


                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(this,new String [] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION_PERMISSIONS);

                    }

                    else {
                        Permission_Status = Permission_Status | 0x44;

                    }
                }
            }


        }





        /**
         * Records each answer and asks for the next permission in the chain if it is not yet held.
         */
        @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_COARSE_LOCATION_PERMISSIONS:
                // A denial sets only the answered bit, for example 0x10, which lets
                // mStatus_Permission finish the activity once all three are answered.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Permission_Status=Permission_Status|0x11;


                } else {

                    Permission_Status=Permission_Status|0x10;
                }


                // Storage is requested only if it is not already held.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);



                }
                else {

                    Permission_Status = Permission_Status | 0x22;
                }

                break;

            case REQUEST_WRITE_STORAGE:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Permission_Status=Permission_Status|0x22;


                } else {

                    Permission_Status=Permission_Status|0x20;
                }


                // Fine location is requested only if it is not already held.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this,new String [] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION_PERMISSIONS);

                }
                break;


            case REQUEST_FINE_LOCATION_PERMISSIONS:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Permission_Status=Permission_Status|0x44;


                } else {

                    Permission_Status=Permission_Status|0x40;
                }
                break;
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a non-cancelable dialog, runs ex on a new background thread, and dismisses the dialog
     * from that thread when ex returns.
     */
    void showProgressDialog(Context cont, final Runnable ex)
    {
        final ProgressDialog prog = ProgressDialog.show(cont,
                "Title ...",
                "Info ...", true);
        prog.setCancelable(false);
        new Thread(new Runnable()
        {
            public void run()
            {
                ex.run();
                prog.dismiss();
            }
        }).start();
    }

    /**
     * Reads a private app file into Pass_String. Returns 0 on success, 1 if the file is missing, 2
     * on a read error and 3 on anything else, with a toast in each error case.
     */
    public int Load_File (String filename){


        String temp="";

        try {
            char[] inputBuffer = new char[MAX_BUF];
            int charRead;

            FileInputStream File_Ctrl=openFileInput(filename);
            InputStreamReader instream=new InputStreamReader(File_Ctrl);
            // read returns -1 at end of file, which ends the loop.
            while ((charRead=instream.read(inputBuffer)) > 0) {

                String rstring=String.copyValueOf(inputBuffer,0,charRead);

                temp+=rstring;

                inputBuffer = new char [MAX_BUF];
            }


            Pass_String=temp;
            instream.close();
            return 0;
        } catch (FileNotFoundException ex) {
            Toast.makeText(this, "FILE NOT PRESENT", Toast.LENGTH_SHORT).show();
            return 1;
        } catch (IOException ex) {
            Toast.makeText(this, "FILE I/O ERROR", Toast.LENGTH_SHORT).show();
            return 2;
        } catch (Exception ex){
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            return 3;
        }


    }

    /**
     * Writes SUPERVISOR_PSW to a private app file, replacing any earlier content. Returns 0 on
     * success, 1 on an I/O error and 2 otherwise.
     */
    public int Save_File (String filename){


        try {
            FileOutputStream outputStream;

            outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
            OutputStreamWriter out_strm=new OutputStreamWriter(outputStream);
            out_strm.write(SUPERVISOR_PSW);
            out_strm.flush();
            out_strm.close();
            return 0;
        } catch (IOException ex) {
            Toast.makeText(this, "FILE I/O ERROR", Toast.LENGTH_SHORT).show();
            return 1;
        } catch (Exception ex){
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            return 2;
        }


    }

    /**
     * Starts First_Logged_Activity with the cached section flags and closes this activity, which
     * removes it from the back stack.
     */
    private void Run_New_Activity(){


        Intent Call_New_Activity = new Intent (getApplicationContext(),First_Logged_Activity.class);

        Call_New_Activity.putExtra("Flag_Anagrafica",Flag_An_Store);

        Call_New_Activity.putExtra("Flag_Offline",Flag_Off_Store);

        startActivity(Call_New_Activity);
        overridePendingTransition(R.anim.from_left,R.anim.from_right);
        finish();



    }

    /**
     * No active network counts as offline.
     */
    public boolean isNetworkAvailable(){


        ConnectivityManager netStat = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork= netStat.getActiveNetworkInfo();

        boolean isConnected=false;

        if (activeNetwork!=null)
            isConnected=activeNetwork.isConnected();


        return isConnected;



    }

    /**
     * Fetches a URL with GET and returns at most 500 chars of the body; the stream is closed even
     * when reading fails.
     */
    private String loadFromNetwork(String urlString) throws IOException{

        InputStream stream= null;

        String str ="";

        try {

            stream=downloadUrl(urlString);
            str= readIt(stream,500);


        } finally {
            if (stream !=null){
                stream.close();
            }
        }

        return str;
    }

    private InputStream downloadUrl(String urlString) throws IOException{

        URL url=new URL(urlString);
        HttpURLConnection conn= (HttpURLConnection) url.openConnection();
        // Read timeout of 10 s and connect timeout of 15 s, both given in milliseconds.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);

        conn.connect();
        return conn.getInputStream();
    }

    /**
     * Makes a single read call, so the result holds at most len chars even when more are
     * available, and any unfilled buffer positions come back as NUL characters in the String.
     */
    private String readIt(InputStream stream,int len) throws IOException,UnsupportedEncodingException{

        Reader reader=null;

        reader=new InputStreamReader(stream,"UTF-8");

        char[] buffer= new char[len];

        reader.read(buffer);

        return new String(buffer);

    }

    /**
     * Rebuilds the local customer table off the UI thread after a successful download, then
     * reports ACCESS_END to state 2 of mStatusChecker.
     */
    private class Aggiorna_DB extends AsyncTask<String, Void, String> {

        boolean DB_Open_Status;
        long Numero_Clienti;

        @Override
        protected String doInBackground(String... params) {

            // The row count taken first decides the toast text shown afterwards.
            My_db.openToRead();
            Numero_Clienti = My_db.getProfilesCount();
            My_db.close();

            // SYNC mode and a non-empty table both delete all rows before inserting; an empty
            // table is only inserted into.
            if (DB_Mode.equals("SYNC")) {

                My_db.openToWrite();
                My_db.deleteAll();
                // Given the number of entries in the downloaded array.
                My_db.Insert_Bulk(subObj.length());
                My_db.close();

            } else if (Numero_Clienti == 0) {

                My_db.openToWrite();
                My_db.Insert_Bulk(subObj.length());
                My_db.close();

            } else {

                My_db.openToWrite();
                My_db.deleteAll();
                My_db.Insert_Bulk(subObj.length());
                My_db.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Uses the count taken before the rebuild: a previously empty table reports the
            // database as created.
            if (Numero_Clienti != 0)
                Toast.makeText(getApplicationContext(), "Database Clienti Aggiornato", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getApplicationContext(), "Database Clienti Creato", Toast.LENGTH_SHORT).show();

            // Runs on the UI thread, where the next mStatusChecker tick picks up this status.
            Database_Status = ACCESS_END;
        }
    }

    /**
     * Downloads one URL in the background and turns a connection failure into an error string.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            try {
                return loadFromNetwork(urls[0]);
            } catch (IOException e) {
                return "Errore Connessione";
            }
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

}
