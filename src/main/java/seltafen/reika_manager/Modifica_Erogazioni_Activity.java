/*
 * Lets the user edit a Battute value for one customer and sends it to a remote API as an HTTP GET.
 * onCreate reads the phone, current value, group flag and Sottoscorta from intent extras, opens an
 * input dialog, and starts a runnable that re-posts itself every 100 ms. Confirming a non-empty
 * value sets Access_Verify. The runnable then runs a two-state machine in Access_FSM: state 0
 * builds the URL and queues a Volley request, and state 1 waits until a listener sets
 * Database_Status or the timeout is reached, then stops the queue and closes the screen.
 */
package seltafen.reika_manager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Modifica_Erogazioni_Activity extends AppCompatActivity {

    private SharedPreferences settings;
    private String Customer_Phone;
    private String Customer_Battute;
    private String Customer_Gruppo;
    private String Customer_Sottoscorta;
    private String User_name;
    private String User_Password;
    private EditText Edit_Bat;
    /**
     * Static, so entries persist across requests and instances. onResponse inserts at index j, so
     * each new response's entries go to the front, and get(0) reads the first entry of the latest
     * response.
     */
    private static ArrayList<String> Stato_Richiesta = new ArrayList<>();
    private static ArrayList<String> Stato_Messaggio = new ArrayList<>();
    private static JSONArray subObj;
    private Handler Net_Stat_handler;
    private int Scan;
    /**
     * Counts 100 ms ticks. It is static, so it keeps its value across instances, and it is reset
     * to 0 when a request starts.
     */
    private static int UserTimeout;
    private RequestQueue mRequestQueue = null;

    private JSONObject Obj_New = new JSONObject();
    private boolean Access_Error=false;
    private boolean Access_Verify=false;
    /**
     * Send-loop state: 0 sends the request, 1 waits for an outcome or the timeout.
     */
    private int Access_FSM=0;
    private final String USERNAME = "Username";
    private final String USERPWD="Password";
    /**
     * Values for Database_Status, where 0 means no outcome yet.
     */
    private final int ACCESS_OK=1;
    private final int ACCESS_FAIL=2;
    private final int ACCESS_END=3;
    /**
     * Set by the dialog buttons: 1 from the positive button selects a modify command, 2 from the
     * neutral button an add command.
     */
    private int Comando=0;
    private int Database_Status=0;
    /**
     * Each START constant ends with the telephone parameter name, so the encoded phone is appended
     * directly after it.
     */
    final String API_BATTUTE_START="http://203.0.113.10/reikago/api/index.php?username=operator@company.example&licenza=YOUR_LICENSE_KEY&api=magazzino_module&telefono=";
    final String API_BATTUTE_ADD="&comando=ADD_BAT_MAG&battute=";
    final String API_BATTUTE_MOD="&comando=MOD_BAT_MAG&battute=";
    final String API_BATTUTE_SINGOLO_START="http://203.0.113.10/reikago/api/index.php?username=operator@company.example&licenza=YOUR_LICENSE_KEY&api=comandi_module&telefono=";
    final String API_BATTUTE_SINGOLO_INVIO="&tipo_invio=SMS";
    final String API_BATTUTE_SINGOLO_COMANDO_ADD="&comando=ADD_BAT&battute=";
    final String API_BATTUTE_SINGOLO_COMANDO_MOD="&comando=MOD_BS&battute=";
    final String API_BATTUTE_SINGOLO_COMANDO_SOTTOSCORTA="&battute_sottoscorta=";
    final String API_BATTUTE_END="&log_update=0";
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifica__erogazioni_);

        Intent intentElem1 = getIntent();
        Customer_Phone = intentElem1.getStringExtra("PHONE_NUMBER");
        Customer_Battute=intentElem1.getStringExtra("BATTUTE");
        Customer_Gruppo=intentElem1.getStringExtra("GRUPPO");
        Customer_Sottoscorta=intentElem1.getStringExtra("SOTTOSCORTA");
        Imposta_Battute();
        Net_Stat_handler = new Handler();
        // Net_Stat_handler must exist before this direct call, because the runnable's finally
        // block posts the next tick through it.
        mStatusChecker.run();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.from_left, R.anim.from_right);
        finish();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(progressDialog!=null) {
            progressDialog.dismiss();
        }
        // Removing the pending callback ends the 100 ms loop; otherwise the runnable would keep
        // re-posting after the activity is destroyed.
        Net_Stat_handler.removeCallbacks(mStatusChecker);
    }
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // The finally block re-posts even when a step throws, so ticks continue until
            // onDestroy removes the callback.
            try {

                // One increment per 100 ms tick, so the 1000-tick check in state 1 fires about 100
                // seconds after the request is queued.
                UserTimeout++;
                if (Access_Verify) {
                    switch (Access_FSM){
                        case 0:
                            if (isNetworkAvailable()){
                                progressDialog = ProgressDialog.show(Modifica_Erogazioni_Activity.this, "Aggiornamento Battute",
                                        getString(R.string.Messaggio_Wait)); Access_FSM++;
                                UserTimeout = 0;
                                mRequestQueue = Volley.newRequestQueue(Modifica_Erogazioni_Activity.this);
                                // A null group means the launch had no GRUPPO extra. The request
                                // is skipped, and ACCESS_FAIL makes state 1 close the screen on
                                // the next tick.
                                if(Customer_Gruppo!=null) {

                                    String Trasp;
                                    // UTF-8 URL encoding keeps characters such as spaces or '+'
                                    // intact inside the query string.
                                    String phoneParam = encodeParam(Customer_Phone);
                                    String battuteParam = encodeParam(Edit_Bat.getText());
                                    // The URL is chosen case by case. Group "TRUE" (exact case)
                                    // uses the group endpoint with the add or modify command plus
                                    // log_update=0. Any other group value uses the single endpoint
                                    // with SMS sending. The single modify also appends the encoded
                                    // Sottoscorta value.
                                    if(Comando==2){
                                        if(Customer_Gruppo.equals("TRUE"))
                                            Trasp=API_BATTUTE_START+phoneParam+API_BATTUTE_ADD+battuteParam+API_BATTUTE_END;
                                        else
                                            Trasp=API_BATTUTE_SINGOLO_START+phoneParam+API_BATTUTE_SINGOLO_INVIO+API_BATTUTE_SINGOLO_COMANDO_ADD+battuteParam;
                                    }
                                    else{
                                        if(Customer_Gruppo.equals("TRUE"))
                                            Trasp=API_BATTUTE_START+phoneParam+API_BATTUTE_MOD+battuteParam+API_BATTUTE_END;
                                        else
                                            Trasp=API_BATTUTE_SINGOLO_START+phoneParam+API_BATTUTE_SINGOLO_INVIO+API_BATTUTE_SINGOLO_COMANDO_MOD+battuteParam+API_BATTUTE_SINGOLO_COMANDO_SOTTOSCORTA+encodeParam(Customer_Sottoscorta);
                                    }

                                    // Obj_New is an empty JSONObject passed as the body. Volley
                                    // delivers the outcome on the main thread to postListener or
                                    // errorListener, which set Database_Status for state 1 to see.
                                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, Trasp, Obj_New, postListener, errorListener);
                                    mRequestQueue.add(request);

                                }
                                else{
                                    Toast.makeText(getApplicationContext(), R.string.Errore_Parametri, Toast.LENGTH_SHORT).show();
                                    Database_Status=ACCESS_FAIL;
                                }
                            } else {
                                // With no network, the screen shows a message and closes without
                                // sending anything.
                                Toast.makeText(getApplicationContext(), R.string.Messaggio_Rete, Toast.LENGTH_LONG).show();
                                Access_Verify = false;
                                Access_FSM = 0;
                                overridePendingTransition(R.anim.from_left, R.anim.from_right);
                                finish();
                            }
                            break;

                        case 1:
                            // After 1000 ticks without an outcome, queued work is stopped and the
                            // screen closes.
                            if(UserTimeout>=1000){
                                Toast.makeText(getApplicationContext(), R.string.Messaggio_Timeout_Rete, Toast.LENGTH_LONG).show();
                                mRequestQueue.stop();
                                Access_Verify = false;
                                finish();
                                overridePendingTransition(R.anim.from_left, R.anim.from_right);
                            }
                            // Either outcome closes the screen. ACCESS_OK is also set when the
                            // server reports a failure, because its message has already been
                            // shown.
                            if(Database_Status==ACCESS_OK || Database_Status==ACCESS_FAIL){
                                if(mRequestQueue!=null) mRequestQueue.stop();
                                Access_Verify=false;
                                finish();
                                overridePendingTransition(R.anim.from_left, R.anim.from_right);
                            }

                            break;


                    }

                }
                if(Access_Error){
                    Access_Error=false;
                }
            } finally {
                // Ripeti controllo tra 100ms
                Net_Stat_handler.postDelayed(mStatusChecker, 100);
            }
        }
    };
    /**
     * immissione battute diffuse
     */
    public void Imposta_Battute(){
        // Builds the input dialog from battute_dialog, pre-filled with the current value and
        // limited to number input. Its three buttons choose a command and arm the send loop, or
        // just close the dialog.
        AlertDialog.Builder ar = new AlertDialog.Builder(this);

        View b_itemsControlView = getLayoutInflater().inflate(R.layout.battute_dialog, null);
        ar.setView(b_itemsControlView);

        Edit_Bat=(EditText)b_itemsControlView.findViewById(R.id.editText_Battute);
        Edit_Bat.setText(Customer_Battute);
        Edit_Bat.setInputType(InputType.TYPE_CLASS_NUMBER);
        ar.setView(b_itemsControlView);

        TextView myMsg = new TextView(this);

        myMsg.setText("IMPOSTA EROGAZIONI");
        myMsg.setBackgroundColor(Color.parseColor("#1099cc"));
        myMsg.setPadding(10,10,10,10);
        myMsg.setGravity(Gravity.CENTER);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setTextSize(20);

        ar.setCustomTitle(myMsg);
        final Button DialP=(Button)b_itemsControlView.findViewById(R.id.dialog_pos_btn);
        final Button DialN=(Button)b_itemsControlView.findViewById(R.id.dialog_geo_exit);
        final Button DialM=(Button)b_itemsControlView.findViewById(R.id.dialog_neut_btn);
        final AlertDialog b_dialog = ar.create();
        b_dialog.onBackPressed();
        // Every button closes the dialog with cancel(), so this runs on each exit path. cancel()
        // delivers it through a posted message, which means a flag set right after cancel() in a
        // button handler is already visible here.
        b_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // A confirmed value keeps the screen until the server answers
                if(!Access_Verify) {
                    finish();
                    overridePendingTransition(R.anim.from_left, R.anim.from_right);
                }
            }
        });
        DialP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.activity_main__menu_);

                Comando=1;
                b_dialog.cancel();
                // An empty field arms nothing, so the cancel listener closes the screen without
                // sending.
                if(Edit_Bat.getText().length()>0){Access_Verify=true;Access_FSM=0;}

            }
        });
        DialM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.activity_main__menu_);

                Comando=2;
                b_dialog.cancel();
                if(Edit_Bat.getText().length()>0){Access_Verify=true;Access_FSM=0;}

            }
        });
        DialN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaves Access_Verify unset, so the cancel listener closes the screen.
                b_dialog.cancel();
            }
        });
        Window v = b_dialog.getWindow();
        // Clearing these window flags lets the dialog's EditText take focus and input;
        // ALWAYS_VISIBLE then opens the soft keyboard when the dialog shows.
        v.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        v.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        b_dialog.show();
    }
    /**
     * Error Response
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(Modifica_Erogazioni_Activity.this, R.string.Messaggio_volley_error,
                    Toast.LENGTH_SHORT).show();
            // A network or HTTP error is reported as ACCESS_FAIL, which makes state 1 close the
            // screen.
            Database_Status=ACCESS_FAIL;


        }
    };
    /**
     * Message Post request Response
     */
    private Response.Listener<JSONObject> postListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // Expects an "esito" array of objects, each with "status" and "message". A missing
                // key throws JSONException, which is reported as ACCESS_FAIL.
                subObj = response.getJSONArray("esito");

                for (int j = 0; j < subObj.length(); j++) {

                    JSONObject focusedEntry = subObj.getJSONObject(j);
                    Stato_Richiesta.add(j, focusedEntry.getString("status"));
                    Stato_Messaggio.add(j, focusedEntry.getString("message"));
                }
                // An empty array shows the failure message but still ends as ACCESS_OK.
                if(subObj.length()==0){
                    Toast.makeText(Modifica_Erogazioni_Activity.this, R.string.Battute_fail_messagge,
                            Toast.LENGTH_SHORT).show();
                }else{
                    // Only the first entry decides the outcome; "success" in any case shows the
                    // server's own message.
                    if(Stato_Richiesta.get(0).equalsIgnoreCase("success")){
                        Toast.makeText(Modifica_Erogazioni_Activity.this, Stato_Messaggio.get(0),
                                Toast.LENGTH_SHORT).show();

                    }
                    else
                        Toast.makeText(Modifica_Erogazioni_Activity.this,R.string.Battute_fail_messagge,Toast.LENGTH_SHORT).show();

                }
                Database_Status=ACCESS_OK;

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(Modifica_Erogazioni_Activity.this,R.string.Battute_fail_messagge,Toast.LENGTH_SHORT).show();
                Database_Status=ACCESS_FAIL;
            }
        }
    };
    /**
     * Takes Object so the Editable from the field can be passed directly. String.valueOf turns
     * null into the text "null" before encoding. UTF-8 is always supported, so the checked
     * exception is rethrown unchecked.
     */
    private static String encodeParam(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * Checks only that an active network reports itself connected, not that the server can be
     * reached; no active network gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
