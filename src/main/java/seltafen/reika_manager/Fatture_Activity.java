/*
 * Shows a customer's invoices, fetched from the server, as a list of number, date and amount.
 * onCreate() reads the customer id and name from the Intent, checks for an active network, builds
 * a GET URL from the stored credentials plus the customer id, shows a progress dialog and queues a
 * Volley JSON request. Exactly one of the two listeners then closes the dialog, and either fills
 * the list from the response's "fatture" array or shows an error toast. It reuses the DDT screen's
 * layout and row, with the amount placed in the DDT_Causale view.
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
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fatture del cliente lette dal server, come DDT_Activity per i documenti di trasporto.
 */
public class Fatture_Activity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    /**
     * The four pieces are joined in this order after the server address: start, username, licence
     * tag, encoded password, check, end, customer id.
     */
    final String API_FATTURE_START = "/api/index2.php?username=";
    final String API_FATTURE_LIC = "&licenza=";
    final String API_FATTURE_CHECK = "&api=check_api_fatture";
    final String API_FATTURE_END = "&company_id_cliente=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ddt_);

        Intent intent = getIntent();
        // Appended to the URL as is, without encoding.
        String Customer_Id = intent.getStringExtra("DB_customerID");
        ((TextView) findViewById(R.id.Cust_Name)).setText(intent.getStringExtra("DB_customer_Name"));

        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Without a connected network the screen shows only the name: no dialog, no request.
        if (networkInfo == null || !networkInfo.isConnected()) {
            Toast.makeText(getApplicationContext(), R.string.Messaggio_Rete, Toast.LENGTH_LONG).show();
            return;
        }
        // Recupero credenziali da Shared Preferences
        SharedPreferences settings = getSharedPreferences("Credenziali", 0);
        // Only the password passes through Uri.encode; the username is inserted as stored. A
        // missing preference becomes an empty string.
        String URL_FATTURE = Server_Address.Main_Server_Address + API_FATTURE_START + settings.getString("Username", "")
                + API_FATTURE_LIC + Uri.encode(settings.getString("Password", "")) + API_FATTURE_CHECK + API_FATTURE_END + Customer_Id;
        progressDialog = ProgressDialog.show(this, "Ricerca Fatture", getString(R.string.Messaggio_Wait));
        // Creates a new request queue for this screen. Volley delivers the response on the main
        // thread, so both listeners can update views directly.
        Volley.newRequestQueue(this).add(new JsonObjectRequest(Request.Method.GET, URL_FATTURE, null, postListener, errorListener));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide animations for leaving this screen.
        overridePendingTransition(R.anim.from_left, R.anim.from_right);
        finish();
    }

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Both listeners dismiss the dialog opened in onCreate(), because only one of them
            // runs for a request.
            progressDialog.dismiss();
            Toast.makeText(Fatture_Activity.this, R.string.Messaggio_volley_error, Toast.LENGTH_SHORT).show();
        }
    };

    private Response.Listener<JSONObject> postListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            progressDialog.dismiss();
            try {
                // A missing "fatture" key, or a missing field in any entry, throws JSONException.
                // That shows the same toast as a network error, and no list is set.
                JSONArray fatture = response.getJSONArray("fatture");
                ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < fatture.length(); i++) {
                    JSONObject fattura = fatture.getJSONObject(i);
                    HashMap<String, String> prod = new HashMap<String, String>();
                    // These keys must match the from-array given to the SimpleAdapter below, in
                    // the same order as the target views.
                    prod.put("Numero", fattura.getString("numero_fattura"));
                    prod.put("Data", fattura.getString("data_creazione"));
                    prod.put("Importo", fattura.getString("importo"));
                    files.add(prod);
                }
                ((ListView) findViewById(R.id.ddt_view_table)).setAdapter(new SimpleAdapter(Fatture_Activity.this, files,
                        R.layout.listview_row_ddt,
                        new String[] {"Numero", "Data", "Importo"},
                        new int[] {R.id.DDT_Numero, R.id.DDT_Data, R.id.DDT_Causale}));
                // The adapter is set even when there are no invoices, which leaves the list empty;
                // the toast explains why.
                if (files.isEmpty()) {
                    Toast.makeText(Fatture_Activity.this, R.string.fatture_messagge_NOFATTURE, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(Fatture_Activity.this, R.string.Messaggio_volley_error, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
