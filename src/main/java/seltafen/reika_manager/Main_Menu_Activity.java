/*
 * Runs the technician screen for one customer: it lists the customer's modules from a web API,
 * connects to a chosen module over Bluetooth through BluetoothChatService, and exchanges short
 * text commands with it. Dialogs, buttons and child-activity results do not write to the link
 * themselves; they queue device commands in the DB_Comandi table and server URLs in the
 * DB_Messaggi table. The runnable_Code loop, reposted every 100 ms, sends queued commands one at a
 * time, steps the parameter-download and firmware-upgrade states and times out replies. The
 * mStatusChecker loop drives the server requests and uploads. Replies reach mHandler, which
 * handles handshake strings and passes '*'-framed replies to Parser_Module_Command.
 */
package seltafen.reika_manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main_Menu_Activity extends AppCompatActivity
{
    /**
     * Phone number of the chosen module, copied from Modulo_Lista when a row is clicked or when
     * the module list loads; it keys Geo_db rows and the coordinates queued for the server, and an
     * empty value stops a GPS position from being stored.
     */
    private String BT_Device_Name = "";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * Request code for the erogazioni editor; onActivityResult takes no action for it.
     */
    private static final int REQUEST_EROGAZIONI = 4;
    private static final int REQUEST_CHANGE_PARAMETERS = 5;
    /**
     * Request code for OfflineActivity; its result code picks the batch queued in
     * onActivityResult: 85 reset plus activation, 90 reset only, 165 forced activation, any other
     * nonzero value an erogazioni read, and 0 nothing.
     */
    private static final int REQUEST_OFFLINE = 6;

    /**
     * Number of erogazioni blocks queued as "*1+030+0#", "*1+030+1#" and so on; with 1 only block
     * 0 is requested, which is also the block whose reply opens Display_Erog.
     */
    private final int PARAMETER_TO_READ = 1; // Number of erogazioni blocks to read
    /**
     * Reconnect pacing during a firmware upgrade, in 100 ms ticks of runnable_Code: while the link
     * is down the first attempt comes after 5 ticks (0.5 s) and each later one after 100 ticks (10
     * s), because every attempt sets this to 100 and a live link or idle upgrade sets it back to
     * 5.
     */
    private static int Delay_After = 100;
    /**
     * Ticks counted towards Delay_After; reset to 0 after each reconnect attempt and whenever the
     * link is up or no upgrade is running.
     */
    private static int Delay = 0;
    /**
     * Ticks spent in upgrade state 0x56 since the last reset; it is zeroed whenever a frame is
     * written, so 40 ticks (4 s) start streaming and 400 ticks (40 s) without a written frame end
     * the upgrade through Upgrade_Fail.
     */
    private static int Timeout_Prog = 0;
    /**
     * Ticks since the last command was written, counted only while no upgrade runs; a reply still
     * pending after more than 400 ticks (about 40 s) counts as a timeout, and the slot-download
     * states only send while it is below 500.
     */
    private static int Timeout_BT = 0;
    /**
     * Ticks spent waiting for a GPS position while Geo_Status is nonzero; above 2000 ticks (about
     * 200 s) the request is dropped.
     */
    private static int Timeout_Geo = 0;
    /**
     * Reconnect attempts made during the current upgrade outage; the fourth attempt also calls
     * Upgrade_Fail.
     */
    private static int Try = 0;
    /**
     * Ticks of mStatusChecker since the current server request was sent; 2000 ticks (about 200 s)
     * end the wait in states 1 and 3.
     */
    private static int UserTimeout = 0;
    /**
     * Consecutive reply timeouts; the fourth one empties the whole command queue, so a command the
     * module never answers is not resent forever.
     */
    private static int Timeout_Try = 0;
    /**
     * Nonzero while a GPS position is awaited: set to 1 by the GPS button and cleared by
     * locationListenerGPS or by the 200 s timeout.
     */
    private static int Geo_Status = 0; //Richiesto caricamento dati posizione GPS
    /**
     * Set to 1 when postListener finds a Geo_db row for any listed module; decides whether the
     * geolocation button is visible.
     */
    private int Stato_Geo = 0;  // indica uno o più moduli geolocalizzati
    /**
     * Becomes 1 when the module answers the SPP_Activation string with a known signature or
     * announces upgrade mode, and 0 on link loss; together with Stato_Connessione_Modulo it gates
     * taking commands from the queue.
     */
    private static int SPP_STATUS = 0; // Stato del collegamento SPP Bluetooth
    /**
     * Full URL of the oldest queued server message; mStatusChecker state 20 sends it as a GET
     * request.
     */
    private static String Messagge_to_Server = "";
    /**
     * Second field of reply 37, stored as an integer.
     */
    private static int Device_Hw_Signature = 0;
    final String API_MODULO_PARAM_START = "http://203.0.113.10/app/api/index.php?username=user@company.example&licenza=LICENSE_KEY_PLACEHOLDER&api=comandi_module&telefono=";
    final String API_MODULO_TIPO = "&tipo_invio=SMS";
    final String API_PARAM_SINGOLO_COMANDO_ADD = "&comando=MOD_SL&battute_sottoscorta=";
    final String API_PARAM_SINGOLO_COMANDO_ADD2 = "&secondi_lavaggio=";

    /**
     * Number of the last frame parsed, e.g. 101 for "*2+101+..."; mHandler reads it after a
     * successful parse to decide whether to queue the extra-data request.
     */
    private int Rec_Cmd = 0;
    // Strings to store customer personal data
    private String Customer_Shot = "";
    private String Customer_Name = "";
    private String Customer_City = "";
    private String Customer_Country = "";
    private String Customer_Phone = "";

    /**
     * Customer id from the intent; used in the module-list API query, in every Geo_db row written
     * here, and as an extra for the invoice and delivery-note screens.
     */
    private String Customer_Id = "";
    /**
     * Compared with "ONLINE" and "OFFLINE"; it swaps the labels and actions of two buttons, hides
     * the call button, lets the status request run without a selected module, and decides whether
     * the server fetch starts in onCreate.
     */
    private String Customer_Mode = "";

    /**
     * Mobile number from the intent, shown on and dialled by the first call button in Consenso.
     */
    private String Customer_Mobile = "";
    //Take the phone number of the module read
    private String BT_Device_Phone_Number = "";
    //Take the firmware release of the module read
    private String BT_Device_Firmware_Release = "";
    //Take the activation status of the device , activated or not
    private String BT_Device_Activation_Status = "";
    //Take the locked status of the device , locked or not
    private String BT_Device_Locked_Status = "";
    //Take the clean time of the device , defined by Parameter 1 in the device
    private String BT_Device_Clean_Time = "";
    //Take the understock of the device , defined by Parameter 0 in the device
    private String BT_Device_Understock = "";
    //Take the signal quality of the device
    private String BT_device_CSQ = "";
    //Take the Total shot of DayWorking
    private String BT_device_Shot = "";
    //Take the errors of the device , errors: see device handbook
    private String BT_Device_Errors = "";
    // Module data received from the server
    private static ArrayList<String> Modulo_Phone = new ArrayList<>();
    /**
     * Static lists filled by postListener: each element of the "moduli" array is inserted at its
     * array index in every list, so one index addresses the same module across them; Refresh_Table
     * clears them when a status reply rebuilds the list.
     */
    private static ArrayList<String> Modulo_Stato = new ArrayList<>();
    private static ArrayList<String> Modulo_Modello = new ArrayList<>();
    private static ArrayList<String> Modulo_Gruppo = new ArrayList<>();
    private static ArrayList<String> Modulo_Matricola = new ArrayList<>();
    private static ArrayList<String> Modulo_Lavaggio = new ArrayList<>();
    private static ArrayList<String> Modulo_Sottoscorta = new ArrayList<>();
    private static ArrayList<String> Modulo_Battute = new ArrayList<>();
    private static ArrayList<String> Modulo_Mode = new ArrayList<>();
    /**
     * Phone numbers of the rows actually shown in the module list, in row order; Module_selected
     * minus one indexes it, so row 0 is reached with Module_selected 1.
     */
    private static ArrayList<String> Modulo_Lista = new ArrayList<>();
    /**
     * Per-row shot counts, stock thresholds and limit flags read by Change_Magazzino; for group
     * machines postListener keeps a single shot count here instead of one per row.
     */
    private static ArrayList<String> Modulo_Lista_Battute = new ArrayList<>();
    private static ArrayList<String> Modulo_Lista_Sottoscorta = new ArrayList<>();
    private static ArrayList<String> Modulo_Lista_Mode = new ArrayList<>();
    private static ArrayList<String> Modulo_Latitude = new ArrayList<>();
    private static ArrayList<String> Modulo_Longitude = new ArrayList<>();
    /**
     * Machine model ids and names from module_postListener; postListener looks a name up by
     * position, using the module's model number minus one, not by the "id" values.
     */
    private static ArrayList<String> Device_ID = new ArrayList<>();
    private static ArrayList<String> Device_Name = new ArrayList<>();
    /**
     * Module list view; both postListener and Refresh_Table replace its adapter, and its click
     * listener sets Module_selected.
     */
    private ListView lview_moduli;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the services
    private BluetoothChatService mChatService = null;
    /**
     * True once the module has answered with UPGRADE_MODE; the upgrade state only starts streaming
     * frames while it is set, and a DATA_FAIL reply, link loss, state 0xAA or Upgrade_Fail clears
     * it.
     */
    private boolean Upgrade_Device_Status = false;
    // Name of the connected device
    private String mConnectedDeviceName = null;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    /**
     * Type of the connected device, set by mHandler from the handshake reply; it selects the
     * slot-parameter count in runnable_Code and onActivityResult and is passed to
     * ParametersActivity and UpgradeActivity. A secure connection clears it so the next handshake
     * sets it anew.
     */
    private String ModuleType = "";
    /**
     * MAC address of the last device connected through connectDevice; the upgrade reconnect logic
     * connects to it again.
     */
    private String Device_Address = "";
    /**
     * Local command queue: producers insert rows, runnable_Code takes the row returned by
     * Get_First_Msg, and mHandler calls Delete_First_Msg only after a valid reply.
     */
    private DB_Comandi Cmd_db;
    /**
     * Local queue of server URLs; mStatusChecker sends the row returned by Get_First_Msg and only
     * the upload success listener deletes it, so failed uploads stay queued.
     */
    private DB_Messaggi Msg_db;
    /**
     * Local store of positions keyed by module phone number.
     */
    private DB_Geo Geo_db;
    private Cursor Test_Ret_phone;
    /**
     * Dialog shown during server requests and upload runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Dialog shared by Bluetooth connection, status reads, slot downloads and queued writes;
     * whichever of these finishes dismisses it.
     */
    private ProgressDialog progressDialog2;
    private ProgressDialog progressDialog_geo;
    private ProgressDialog progressDialog_upgrade;
    /**
     * True from the moment a queued command is taken until a valid reply or a timeout; while set,
     * the idle branch of runnable_Code takes no new command.
     */
    private boolean Command_Pending = false;
    /**
     * Set when a batch of commands is queued and cleared by the idle branch once the queue is
     * empty; while set, uploads to the server wait and mHandler leaves progressDialog2 open
     * between replies.
     */
    private boolean Write_in_progress = false;
    /**
     * True while one upload is in flight; cleared by either upload listener, after which the next
     * queued message can be taken.
     */
    private boolean Write_To_http = false;
    /**
     * True from the first upload of a run until the message queue is found empty, so
     * progressDialog stays open across consecutive uploads and is closed once at the end.
     */
    private boolean Server_com_in_progress = false;
    /**
     * True when the handshake reply starts with the slot signature; it makes the status request
     * use the slot-download sequence from 0xA0 and makes parameter changes go out as per-slot 804
     * commands with matching server messages.
     */
    private boolean Dev_Selector = false;
    /**
     * True once device parameters have been read for this connection; opening ParametersActivity
     * requires it, and link loss clears it.
     */
    private boolean Download_Parameter_Status = false;
    private byte[] send;
    private static String CMD_PREAMBLE = "";
    /**
     * Command text being built or sent; states 0x01, 0x02 and 0xA0 write whatever it holds, so it
     * must contain the command before one of those states is set.
     */
    private static String Cmd_Request = "";
    /**
     * 0 means status has not been requested for the current connection; the loop then schedules it
     * and sets 0x55, and any nonzero value suppresses further requests until, outside an upgrade,
     * the link drops or no module is selected.
     */
    private int Richiesta_Stato = 0;
    /**
     * Index of the next slot whose parameters are requested during a slot download.
     */
    private int Param_Cnt = 0;
    /**
     * Erogazioni values in blocks of eight: reply 30 for block n fills indices n*8 to n*8+7, so
     * block 2 fills 16 to 23; with 64 entries blocks 0 to 7 fit.
     */
    public static int[] Erogazioni = new int[64];
    /**
     * Last alarm state reported by reply 882; 0 selects the off icon.
     */
    private static int Alarm_Status = 0;
    // Layout Views
    private TextView txtView_Signal;
    private TextView txtView_Firmware;
    /**
     * Reply number expected for the last command queued by a dialog or result path; the activation
     * replies 131, 132, 831 and 832 set it back to 0.
     */
    private int BT_pending_command = 0;
    // Number of moduli connected
    private int Number_of_Devices = 0;
    /**
     * One-based row of the chosen module, 0 for none; code reads Modulo_Lista.get(Module_selected
     * - 1), so a nonzero value must not exceed the rows in Modulo_Lista.
     */
    private int Module_selected = 0;
    /**
     * True when any module in the last list has gruppo "1"; Change_Magazzino then passes the
     * shared shot count instead of per-row values.
     */
    private boolean Macchina_di_Gruppo = false;
    private ImageButton button_geolocation;

    //**************************** COMANDI DI PROGRAMMAZIONE ***********************************///
    private final String CMD_EROGAZIONI_PHONE = "?action=realtime&phone=";
    /**
     * Pieces of the erogazioni upload URL built in Display_Erog: URL_Activation, the phone
     * parameter, the module phone, then this data part followed by value|0|index and '*'.
     */
    private final String CMD_EROGAZIONI_DATA = "&comando=220&stringa=*2|220|";
    private final String URL_Activation = "http://www.server.example/api/__controllo_internet.php";
    /**
     * First string written after the link reaches the connected state; the module answers with one
     * of the signature strings handled in mHandler.
     */
    private final String SPP_Activation = "SIMCOMSPPFORAPP";
    /**
     * Strings the module sends as whole reads during the upgrade handshake, matched with equals in
     * mHandler; UPGRADE_MAGIC_KEY is written by runnable_Code to start an upgrade.
     */
    private final String UPGRADE_MODE = "REIKA_UPGRADE";
    private final String DATA_OK = "REIKA_OK";
    private final String DATA_FAIL = "REIKA_FAIL";
    private final String UPGRADE_MAGIC_KEY = "FIRMWARE_UPGRADE";
    /**
     * Outgoing commands are "*1+" plus a three-digit number, optional "+"-separated arguments and
     * a closing '#'; replies come back as "*2+" plus the number, "+"-separated values and a
     * closing '*'. This one takes the block index, e.g. "*1+030+0#".
     */
    private final String CMD_REQUEST_DATA = "*1+030+";// indice
    private final String CMD_RESET_ALL_DATA = "*1+033#";
    private final String CMD_STATO_MACCHINA = "*1+101#";
    private final String CMD_CAMBIO_PARAMETRI_MODULO = "*1+006+"; // Clean Time , Understock Production + * Comando
    /**
     * Slot parameter command: slot number as three digits, then values, e.g. "*1+804+002+0+...#"
     * to read slot 2; writes send "1" before the ten values.
     */
    private final String CMD_REQUEST_PARAMETRI_SLOT = "*1+804+"; // Numero parametro slot , valori
    private final String CMD_ATTIVA_MODULO_PREPAGATO = "*1+131+";// telefono , minuti lavaggio , battute sottoscorta , battute prepagate
    private final String CMD_ATTIVA_MODULO_POSTPAGATO = "*1+132+";// telefono , minuti lavaggio , battute sottoscorta , battute
    private final String CMD_ATTIVA_SLOT_PREPAGATO = "*1+831+"; // Attivazione slot prepagato offline
    private final String CMD_ATTIVA_SLOT_POSTPAGATO = "*1+832+";//  Attivazione slot postpagato offline
    /**
     * Reset command; its reply 999 queues a status request.
     */
    private final String CMD_RESET_DEVICE = "*1+999#";
    private final String CMD_EXTRADATA_DEVICE = "*1+037#";
    /**
     * Forced activation commands built in onActivityResult for result 165; their replies 121, 122,
     * 821 and 822 queue a status request.
     */
    private final String CMD_ATTIVA_MODULO_POSTPAGATO_FORZATO = "*1+122+";// telefono , minuti lavaggio , battute sottoscorta
    private final String CMD_ATTIVA_MODULO_PREPAGATO_FORZATO = "*1+121+";// telefono , minuti lavaggio , battute sottoscorta , battute prepagate
    private final String CMD_ATTIVA_SLOT_POSTPAGATO_FORZATO = "*1+822+";//  Attivazione slot postpagato offline
    private final String CMD_ATTIVA_SLOT_PREPAGATO_FORZATO = "*1+821+"; // Attivazione slot prepagato offline
    private final String CMD_LOCK_DEVICE = "*1+004#";
    private final String CMD_UNLOCK_DEVICE = "*1+005#";
    /**
     * Asks the module for its coordinates; reply 41 stores longitude then latitude in the static
     * GPS fields.
     */
    private final String REQUEST_COORDINATES = "*1+041#";
    final private int ALARM_FUNCTION = 0;
    /**
     * Alarm switch and query; replies 880 and 881 set the alarm icon directly, and 882 carries the
     * current state.
     */
    private final String CMD_ALARM_ON = "*1+881#";
    private final String CMD_ALARM_OFF = "*1+880#";
    private final String CMD_ALARM_STATUS = "*1+882#";


    //********************************* APN Access Point Configuration ******************************//
    private final String APN_TIM = "ibox.tim.it";
    /**
     * Access-point names and SMS numbers appended to forced-activation commands according to
     * OfflineActivity.Off_Line_Operator.
     */
    private final String APN_TIM_JASPER = "shared.tids.tim.it";
    private final String APN_JOIN = "m2m.apn.example";
    private final String APN_TIM_2_0 = "ibox.tim.it";
    private final String SMS_PHONE_TIM = "390000000001";
    private final String SMS_PHONE_APN_TIM_JASPER = "390000000002";
    private final String SMS_PHONE_APN_JOIN = "350000000000003";
    private final String SMS_PHONE_APN_TIM_2_0 = "390000000001";
    private final String Upgrade_Command = "*1+996+203.0.113.10+firmware+PASSWORD_PLACEHOLDER+/home/firmware/+none.bin+nothing+33333#";
    /**
     * Base of the server URLs queued in Msg_db by this screen: module phone, then one of the
     * "&comando=...&stringa=*2|nnn|" tails below, values separated by '|' and a closing '*'.
     */
    private final String CMD_ASW_CHANGE_PARAMETER = "http://www.server.example/api/__controllo_internet.php?action=risposta&phone=";
    private final String CMD_ASW_CHANGE_PARAMETER_2ND = "&comando=006&stringa=*2|006|";
    private final String CMD_ASW_CHANGE_PARAMETER_SLOT = "&comando=804&stringa=*2|804|";
    private final String CMD_ASW_SEND_COORDINATES = "&comando=042&stringa=*2|042|";
    private final String CMD_ASW_SEND_COORDINATES_SB = "&comando=041&stringa=*2|041|";
    /**
     * Last JSON array parsed by either server listener; each listener reassigns it before reading
     * it.
     */
    private static JSONArray subObj;
    /**
     * Last '*'-terminated reply text seen by mHandler.
     */
    private String Received_Response = "";
    private final String Debug_Status = "";
    //************ Parametri geolocalizzazione ***************//
    // LOCATION
    private LocationManager locationManager = null;

    private double longitudeNetwork;
    private double latitudeNetwork;

    /**
     * Last known position as floats; set by reply 41, by locationListenerGPS and by the map button
     * from Geo_db, and passed to MapsActivity. Being static they keep their values across
     * instances of this screen.
     */
    private static float longitudeGPS;
    private static float latitudeGPS;

    private double longitudeBest;
    private double latitudeBest;

    /**
     * Handler created with the activity on the main thread; it runs runnable_Code, whose callbacks
     * are removed before UpgradeActivity starts and reposted in onResume.
     */
    final Handler upgrade_handler = new Handler();
    /**
     * 1 once the Bluetooth service reports the connected state or the module announces upgrade
     * mode, 0 when the link is lost; most device actions require both this and SPP_STATUS to be 1.
     */
    private int Stato_Connessione_Modulo = 0;
    /**
     * Send state of runnable_Code: 0x01 writes a status request with a reading dialog, 0x02 writes
     * the command taken from the queue, 0x10 and 0x03 return to idle on the next tick, 0xA0 to
     * 0xA3 run the slot download, and any unlisted value, 0 included, is the idle branch that
     * takes the next queued command.
     */
    private int Stato_Richesta_Dati = 0;
    /**
     * True while a written command waits for its reply; cleared by a valid parse, by a signature
     * reply or by the 40 s timeout.
     */
    private boolean Request_Pending = false;
    private TextView TextView_Customer;
    private TextView TextView_Shot;
    private TextView TextView_City;
    private TextView TextView_Prov;
    private TextView TextView_Phone;
    private RequestQueue mRequestQueue = null;
    /**
     * Separate queue for uploads, so a new upload can stop the previous one without touching
     * module-list requests.
     */
    private RequestQueue mRequestQueue_Server = null;
    /**
     * Empty JSON body passed to both JsonObjectRequest calls, which are GET requests.
     */
    private JSONObject Obj_New = new JSONObject();

    private boolean Net_Status = false;
    private boolean Access_Error = false;
    /**
     * When true, mStatusChecker runs Access_FSM; runnable_Code starts an upload only while it is
     * false, so an upload does not start during a module-list fetch.
     */
    private boolean Access_Verify = false;
    /**
     * Server state: 0 request models, 1 wait for models, 2 request modules, 3 wait for a response,
     * 20 send one queued message; runnable_Code sets 20 when it takes a message.
     */
    private int Access_FSM = 0;
    private SharedPreferences settings;
    private String User_Password = "";
    private String User_name = "";
    private final String USERNAME = "Username";
    private final String USERPWD = "Password";
    private Handler Net_Stat_handler;

    /**
     * Result flag written by the Volley listeners and polled by states 1 and 3; 0 means no answer
     * yet.
     */
    private int Database_Status = 0;
    private final int ACCESS_OK = 1;
    private final int ACCESS_FAIL = 2;
    private final int ACCESS_END = 3;
    /**
     * Pieces of the API URLs: Server_Address.Main_Server_Address, this path, the user name, the
     * licence parameter with the URI-encoded password, and either the models request or the module
     * check with the customer id.
     */
    final String API_MODULI_START = "/api/index2.php?username=";
    final String API_MODULI_LIC = "&licenza=";
    final String API_MODULI_CHECK = "&api=check_api_moduli";
    final String API_MODULI_END = "&company_id_cliente=";
    final String API_MODULI_ID = "&api=send_modelli_macchine";

    /**
     * Firmware release as an integer, made by replacing each '.' with '0'; e.g. "2.1.05" gives
     * 201005, which mHandler compares with 200008.
     */
    private int Device_Firmware = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main__menu_);

        // Read User and Password from permanent memory
        settings = getSharedPreferences("Credenziali",MODE_PRIVATE);
        // Stored credentials, empty when never saved; they go into the API URLs built in
        // mStatusChecker.
        User_name= settings.getString(USERNAME,"");
        User_Password= settings.getString(USERPWD,"");

        // Open Message Table
        Msg_db = new DB_Messaggi(getBaseContext());
        // The three local stores are opened; DB_Comandi is emptied at once so no command left from
        // a previous session reaches the module connected here.
        Cmd_db = new DB_Comandi(getBaseContext());
        Geo_db = new DB_Geo(getBaseContext());
        // Clean DB
        Cmd_db.openToRead();
        Cmd_db.deleteAll();
        Cmd_db.close();
        // Get standard data from Customer Database ( see Consenso Alert Dialog )
        Intent mIntent = getIntent();
        // Customer fields arrive as string extras; Customer_Mode is used with equals below, so the
        // caller must supply the "Mode" extra.
        Customer_Shot = mIntent.getStringExtra("DB_shot");
        Customer_Name = mIntent.getStringExtra("DB_name");
        Customer_City = mIntent.getStringExtra("DB_city");
        Customer_Country = mIntent.getStringExtra("DB_country");
        Customer_Phone = mIntent.getStringExtra("DB_phone");
        Customer_Id = mIntent.getStringExtra("DB_customerID");
        Customer_Mode = mIntent.getStringExtra("Mode");
        Customer_Mobile = mIntent.getStringExtra("DB_Mobile");
        TableLayout t1 = (TableLayout) findViewById(R.id.Table_Customer);
        TextView_Customer = (TextView) findViewById(R.id.Cliente_Name);
        TextView_Customer.setText(Customer_Name);
        TextView_Shot = (TextView) findViewById(R.id.Table_Shots);
        TextView_Shot.setText(Customer_Shot);
        TextView_City = (TextView) findViewById(R.id.Table_City);
        TextView_City.setText(Customer_City);
        TextView_Prov = (TextView) findViewById(R.id.Table_PROV);
        TextView_Prov.setText(Customer_Country);
        TextView_Phone = (TextView) findViewById(R.id.Table_Phone);
        TextView_Phone.setText(Customer_Phone);
        // Get Location Service //
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Show if SPP link is up
        txtView_Signal = (TextView) findViewById(R.id.textView_Potenza_segnale);
        txtView_Firmware = (TextView) findViewById(R.id.textView_Firm_Rel);
        txtView_Signal.setText("--- dbm");
        // Initialize the device
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Without an adapter onStart skips all Bluetooth setup, and only the message is shown
            // here.
            Toast.makeText(getApplicationContext(), "Bluetooth non disponibile", Toast.LENGTH_LONG).show();
        }
        // Devices
        lview_moduli = (ListView) this.findViewById(R.id.Customer_Device);
        // A row click picks a module unless a link is fully up; the chosen phone goes to
        // DeviceListActivity as "Module", and its result returns under
        // REQUEST_CONNECT_DEVICE_SECURE to connectDevice.
        lview_moduli.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(SPP_STATUS != 1 || Stato_Connessione_Modulo!= 1) {
                    // Stored one-based, so row 0 becomes 1 and 0 keeps meaning no selection.
                    Module_selected = position + 1; //Get the selected module
                    BT_Device_Name = Modulo_Lista.get(position);
                    view.setSelected(true);
                    // Launch the DeviceListActivity to see devices and do scan
                    Intent serverIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
                    serverIntent.putExtra("Module", BT_Device_Name);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                    overridePendingTransition(R.anim.from_left, R.anim.from_right);
                }else{
                    Toast.makeText(getApplicationContext(), "Unità già selezionata e connessa", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button cmd_load_erog = (Button) findViewById(R.id.button_carica_erogazioni);
        cmd_load_erog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Change_Magazzino();
            }
        });

        Button cmd_cambio_parametri = (Button) findViewById(R.id.button_cambia_parametri);
        cmd_cambio_parametri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor needs a live link, a chosen module and parameters already read,
                // because onActivityResult builds its commands from the values the device
                // reported.
                if (SPP_STATUS == 1 && Stato_Connessione_Modulo== 1 && Module_selected != 0 && Download_Parameter_Status) {
                    Intent cambio_param = new Intent(getApplicationContext(), ParametersActivity.class);
                    cambio_param.putExtra("Device", ModuleType);
                    startActivityForResult(cambio_param, REQUEST_CHANGE_PARAMETERS);
                    overridePendingTransition(R.anim.from_left, R.anim.from_right);
                }else {
                    if (Module_selected == 0) {
                        Toast.makeText(getApplicationContext(), R.string.Select_Device, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.Connected_Device, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Button cmd_ddt = (Button) findViewById(R.id.button_ddt);
        // In OFFLINE mode this button and cmd_fatture swap roles: this one opens the offline
        // technician form directly and the other opens the lock/offline chooser; online, this one
        // opens that chooser in technician mode (85).
        if (Customer_Mode.equals("OFFLINE")) {
            cmd_ddt.setText(getString(R.string.Comando_Attivazione_Forzata));
        } else {
            cmd_ddt.setText(getString(R.string.Comando_Offline));
        }
        cmd_ddt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SPP_STATUS == 1 && Stato_Connessione_Modulo== 1) {
                    if (Customer_Mode.equals("OFFLINE")) {
                        Intent ddt = new Intent(getApplicationContext(), OfflineActivity.class);
                        ddt.putExtra("Mode", "Tech");
                        startActivityForResult(ddt, REQUEST_OFFLINE);
                        overridePendingTransition(R.anim.from_left, R.anim.from_right);
                    } else {
                        SubFunction_Lock_Unlock_Offline(85);
                    }
                }else{
                    Toast.makeText(getApplicationContext(), R.string.Connected_Device, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button cmd_fatture = (Button) findViewById(R.id.button_fatture);
        if (Customer_Mode.equals("OFFLINE")) {
            cmd_fatture.setText(getString(R.string.Comando_Offline));
        } else {
            cmd_fatture.setText(getString(R.string.Comando_Fatt_DDT));
        }
        cmd_fatture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, this button opens the chooser in offline mode (0); online it opens the
                // invoice and delivery-note chooser, which needs no link.
                if (Customer_Mode.equals("OFFLINE")) {
                    if (SPP_STATUS == 1 && Stato_Connessione_Modulo== 1) {
                        SubFunction_Lock_Unlock_Offline(0);
                    }else{
                        Toast.makeText(getApplicationContext(), R.string.Connected_Device, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Scelta_Amministrazione();
                }
            }
        });

        Button cmd_aggiornamento = (Button) findViewById(R.id.button_upgrade);
        cmd_aggiornamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SPP_STATUS == 1 && Stato_Connessione_Modulo== 1) {
                    Select_Device_to_Upgrade();
                }else{
                    Toast.makeText(getApplicationContext(), R.string.Connected_Device, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button cmd_storico = (Button) findViewById(R.id.button_storico);
        cmd_storico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Select_Localization();
            }
        });

        final ImageButton BT_on = (ImageButton) findViewById(R.id.imageButton_BT);
        BT_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only in OFFLINE mode, where no server list exists; DeviceListActivity
                // receives "OFFLINE" instead of a module phone.
                if (Customer_Mode.equals("OFFLINE")) {
                    Intent serverIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
                    serverIntent.putExtra("Module", "OFFLINE");
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                    overridePendingTransition(R.anim.from_left, R.anim.from_right);
                }
            }
        });

        final ImageView Domotica_Alarm = (ImageView) findViewById(R.id.imageView_alarm);
        Domotica_Alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alarm_Manager();
            }
        });
        final ImageButton Customer_Call = (ImageButton) findViewById(R.id.image_Cliente);
        // The call button is hidden offline.
        if (Customer_Mode.equals("OFFLINE")) {
            Customer_Call.setVisibility(View.INVISIBLE);
        }
        Customer_Call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Consenso();
            }
        });

        final ImageButton Geo_on = (ImageButton) findViewById(R.id.imageButton_Geo);
        Geo_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the newest stored position of the current module: the last cursor row's
                // longitude and latitude are parsed into the static GPS fields and sent to
                // MapsActivity. A parse failure is printed and the cursor is still closed in
                // finally.
                Geo_db.openToRead();
                Cursor Map_Read;
                Map_Read = Geo_db.Get_Module(BT_Device_Name);
                if (Map_Read != null) {
                    try {
                        if (Map_Read.moveToLast()) {
                            longitudeGPS = (float) Float.parseFloat(Map_Read.getString(Map_Read.getColumnIndex(Geo_db.KEY_LONG_BS)));
                            latitudeGPS = (float) Float.parseFloat(Map_Read.getString(Map_Read.getColumnIndex(Geo_db.KEY_LAT_BS)));
                            Intent mappa = new Intent(getApplicationContext(), MapsActivity.class);
                            mappa.putExtra("LAT", latitudeGPS);
                            mappa.putExtra("LON", longitudeGPS);
                            if(Module_selected>0){
                                // Names the map marker after the selected row's phone, or a fixed
                                // label when no row is selected.
                                mappa.putExtra("Device_Name", Modulo_Lista.get(Module_selected - 1));
                            }else{
                                mappa.putExtra("Device_Name", "Dati GPS");
                            }
                            startActivity(mappa);
                            overridePendingTransition(R.anim.from_left, R.anim.from_right);
                        } else {
                            Toast.makeText(getApplicationContext(), "Dispositivo non localizzato!", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        Map_Read.close();
                    }
                }
                Geo_db.close();
            }
        });

        // Start when we have everything
        upgrade_handler.postDelayed(runnable_Code, 1000);

        // runnable_Code was posted just above with a 1 s delay. Online screens start the server
        // fetch at the first mStatusChecker tick through state 0; offline screens skip it, so
        // their only server traffic is uploads.
        if (Customer_Mode.equals("ONLINE")) {
            Access_Verify = true;
        } else {
            Access_Verify = false;
        }

        Access_FSM = 0;
        Net_Stat_handler = new Handler();
        // Run once directly; each run reposts itself every 100 ms from its finally block.
        mStatusChecker.run();
    }

    @Override
    public void onStart() {
        // Turns Bluetooth on when it is off; enable() returns before the adapter is ready, so in
        // that case the chat service is created later by connectDevice, which calls setupChat when
        // none exists.
        super.onStart();
        // Without Bluetooth there is no chat service to set up
        if (mBluetoothAdapter == null) return;
        // If BT is not on, enable it.
        if (!mBluetoothAdapter.isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().enable();

            // Otherwise, setup the session / Start BT Service
        } else {
            if (mChatService == null) setupChat();
        }
    }

    public String Get_Device_Name() {
        return BT_Device_Name;
    }

    @Override
    public void onDestroy() {
        // Both loops repost themselves, so their callbacks are removed here; otherwise they would
        // keep running against a destroyed activity.
        super.onDestroy();
        // Stop the Bluetooth chat services and free the resources
        if (mChatService != null) mChatService.stop();
        if (upgrade_handler != null) {
            upgrade_handler.removeCallbacks(runnable_Code);
        }
        Net_Stat_handler.removeCallbacks(mStatusChecker);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restart the polling loop, one chain only
        if (upgrade_handler != null) {
            // Each run posts itself again, so posting without removing first would start a second
            // chain, double the tick rate and halve every tick-based timeout.
            upgrade_handler.removeCallbacks(runnable_Code);
            upgrade_handler.postDelayed(runnable_Code, 1);
        }

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart()
        if (mChatService != null) {
            // Only if the state is none (0), do we know that we haven't
            // started already
            if (mChatService.getState() == 0) {
                // Start the Bluetooth chat services
                mChatService.start();
            }
        }
    }

    private void sendMessage(String message) {
        // Check that we're actually connected (state 3) before trying anything
        if (mChatService.getState() != 3) {
            Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            send = message.getBytes();
            mChatService.write(send);
            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
        }
    }

    /**
     * Set up the UI and background operations for chat.
     */
    private void setupChat() {
        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(getApplicationContext(), mHandler);
        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.from_left, R.anim.from_right);
        finish();
    }

    /**
     * Parses one reply starting at its first '*' and returns 0 when accepted or -1 when malformed,
     * storing values in fields, static arrays and shared classes. Unlisted command numbers still
     * return 0. Numbers are read with Integer.valueOf, Long.valueOf or Float.valueOf, which throw
     * NumberFormatException for non-numeric text; nothing here catches it.
     */
    public int Parser_Module_Command(String Data) {
        // Extract information and store it locally
        // Message structure is the following
        // *2+x1x2x3+a1+a2+...+aN* Frame Structure
        // *2+ Starting Frame
        // x1x2x3 command up to 3 ascii digits
        // a1+a2+a3...+aN payload values
        // we start looking for the command
        //
        int Char_Cnt_Limit = 0;
        // Char_Cnt bounds every scan below: each loop returns -1 before it would read past the
        // end.
        int Char_Cnt = Data.length();
        int Payload_Index;
        if (Char_Cnt > 2) { //search header
            // Only characters 1 and 2 are checked; character 0 is the '*' at which mHandler cut
            // the reply.
            if (Data.substring(1, 2).equals("2") == true) {
                if (Data.charAt(2) == '+') {
                    //search command
                    Payload_Index = 3;
                    // Finds the '+' after a command of one to three digits: for "*2+101+..." the
                    // '+' sits at index 6, so Char_Cnt_Limit stops at 3 and the command is "101".
                    // A '+' in the fourth position leaves 4, and none found leaves 5; both are
                    // rejected below.
                    while (++Char_Cnt_Limit <= 4) {
                        if (Payload_Index + Char_Cnt_Limit + 1 > Char_Cnt) {
                            return -1;
                        }
                        if (Data.charAt(Payload_Index + Char_Cnt_Limit) == '+') {
                            break;
                        }
                    }

                    if (Char_Cnt_Limit < 4) {
                        Rec_Cmd = Integer.valueOf(Data.substring(Payload_Index, Payload_Index + Char_Cnt_Limit));
                    } else {
                        return -1;
                    }
                    // Payload_Index points to the '+' after the command
                    Payload_Index = Payload_Index + Char_Cnt_Limit;
                    switch (Rec_Cmd) {
                        // Status confirmation: queues a server URL with the activation and lock
                        // flags, clean time, understock and shot count from the last 101 reply,
                        // e.g. base + phone + "&comando=006&stringa=*2|006|1|0|30|5|120*". It
                        // reads Modulo_Lista.get(Module_selected - 1), so a module must be
                        // selected.
                        case 6: {
                            // Synchronize, send data to server
                            String Msg = CMD_ASW_CHANGE_PARAMETER +
                                    Modulo_Lista.get(Module_selected - 1) +
                                    CMD_ASW_CHANGE_PARAMETER_2ND +
                                    BT_Device_Activation_Status + "|" + BT_Device_Locked_Status + "|" +
                                    String.valueOf(Parametri_Mod.Parameters[1]) + "|" + String.valueOf(Parametri_Mod.Parameters[0]) + "|" +
                                    BT_device_Shot + "*";

                            // Write To Server
                            Msg_db.openToWrite();
                            Msg_db.insert(Msg);
                            Msg_db.close();
                        }
                        break;
                        // Extra data: two fields of one or two characters, the first ending in '+'
                        // and the second in '*'. A first field of 1 sets the shared offline mode
                        // to prepaid and any other value to postpaid; the second goes to
                        // Device_Hw_Signature.
                        case 37: {
                            // Read Device Extended Data
                            int Symbol[] = {'+', '*'};
                            int PayLen = 0;
                            for (int i = 0; i < 2; i++) {
                                // On the first pass PayLen is 0, so this moves one past the '+'
                                // after the command; on later passes it moves past the previous
                                // field and its separator.
                                Payload_Index = Payload_Index + PayLen + 1;
                                PayLen = 0;
                                // The scan starts one character in, so a field has at least one
                                // character; PayLen ending at 3 means no terminator within two
                                // characters.
                                while (++PayLen <= 2) {
                                    if (Payload_Index + PayLen + 1 > Char_Cnt) {
                                        return -1;
                                    }
                                    if (Data.charAt(Payload_Index + PayLen) == Symbol[i]) {
                                        break;
                                    }
                                }
                                if (PayLen <= 2) {
                                    if (i == 0) {
                                        if (Integer.valueOf(Data.substring(Payload_Index, Payload_Index + PayLen)) == 1) {
                                            OfflineActivity.Off_Line_Mode = "Prepagato";
                                        } else {
                                            OfflineActivity.Off_Line_Mode = "Postpagato";
                                        }
                                    }else{
                                        // Read firmware signature
                                        Device_Hw_Signature = Integer.valueOf(Data.substring(Payload_Index, Payload_Index + PayLen));
                                    }
                                } else {
                                    return -1;
                                }
                            }
                        }
                        break;
                        // Coordinates: longitude up to '+' and latitude up to '*', each up to nine
                        // characters, parsed into the static float fields that the map button
                        // uses.
                        case 41: {
                            // Extract GPS Coordinates
                            int Symbol[] = {'+', '*'};
                            int PayLen = 0;
                            for (int i = 0; i < 2; i++) {
                                Payload_Index = Payload_Index + PayLen + 1;
                                PayLen = 0;
                                while (++PayLen <= 9) {
                                    if (Payload_Index + PayLen + 1 > Char_Cnt) {
                                        return -1;
                                    }
                                    if (Data.charAt(Payload_Index + PayLen) == Symbol[i]) {
                                        break;
                                    }
                                }
                                if (PayLen <= 9) {
                                    if (i == 0) {
                                        longitudeGPS = Float.valueOf(Data.substring(Payload_Index, Payload_Index + PayLen));
                                    } else {
                                        latitudeGPS = Float.valueOf(Data.substring(Payload_Index, Payload_Index + PayLen));
                                    }
                                } else {
                                    return -1;
                                }
                            }
                        }
                        break;
                        // Erogazioni block: "*2+030+n+v0+...+v7*" with a single-digit block n and
                        // eight values of up to ten characters; seven end in '+' and the last in
                        // '*'.
                        case 30: {
                            // Get Erogazioni
                            int Symbol[] = {'+', '+', '+', '+', '+', '+', '+', '*'};
                            Payload_Index = Payload_Index + 1;
                            int PayLen = 0;
                            int Value_Index;
                            // Stops at the first '+' or after two characters; only a one-character
                            // block number passes the check below.
                            do {
                                PayLen++;
                                Value_Index = Payload_Index + PayLen + 1;
                                if (Value_Index > Char_Cnt) {
                                    return -1;
                                }
                            } while (PayLen <= 1 && Data.charAt(Payload_Index + PayLen) != '+');
                            if (PayLen > 1) {
                                return -1;
                            }
                            // Get the number of erogazioni
                            String Erogazioni_Num = Data.substring(Payload_Index, Payload_Index + PayLen);
                            int Erogazioni_Block = Integer.valueOf(Erogazioni_Num);
                            // Keeps block n inside the 64-entry array: (n+1)*8 must not exceed 64,
                            // so blocks 0 to 7 pass and 8 or 9 are rejected before anything is
                            // written.
                            if (Erogazioni_Block < 0 || (Erogazioni_Block + 1) * 8 > Erogazioni.length) {
                                return -1;
                            }
                            // Value_Index starts at the block digit; adding PayLen + 1 moves to
                            // the first value, and each later pass moves past the previous value
                            // and its separator.
                            Value_Index = Payload_Index;
                            for (int j = 0; j < 8; j++) {
                                Value_Index = Value_Index + PayLen + 1;
                                PayLen = 0;
                                while (++PayLen <= 10) {
                                    if (Value_Index + PayLen + 1 > Char_Cnt) {
                                        return -1;
                                    }
                                    if (Data.charAt(Value_Index + PayLen) == Symbol[j]) {
                                        break;
                                    }
                                }
                                if (PayLen <= 10) {
                                    // Value j of block n lands at n*8+j; e.g. the third value of
                                    // block 1 goes to index 10.
                                    Erogazioni[(Integer.valueOf(Erogazioni_Num) * 8 + j)] = Integer.valueOf(Data.substring(Value_Index, Value_Index + PayLen));
                                } else {
                                    return -1;
                                }
                            }
                            // Block 0 opens the display dialog, which shows indices 0 to 7.
                            if (Integer.valueOf(Erogazioni_Num) == 0) {
                                Display_Erog();
                            }
                        }
                        break;
                        // Status reply: after "-SW" come a six-character release, '+', a
                        // one-character activation flag, '+', a one-character lock flag, a
                        // separator, then clean time, understock, shot count, an optional error
                        // field and the signal value CSQ closed by '*'. A reply without "-SW" is
                        // accepted and changes nothing.
                        case 101: {
                            int Index = Data.indexOf("-SW");
                            if (Index >= 0) {
                                // Device Firmware Release
                                BT_Device_Firmware_Release = Data.substring(Index + 3, Index + 9);
                                // Each '.' becomes '0' so the release can be compared as a number;
                                // see Device_Firmware.
                                Device_Firmware = Integer.valueOf(BT_Device_Firmware_Release.replace('.','0'));
                                if (!Data.substring(Index + 9, Index + 10).equals("+")) {
                                    return -1;
                                }
                                //Activation Status
                                BT_Device_Activation_Status = Data.substring(Index + 10, Index + 11);
                                if (!Data.substring(Index + 11, Index + 12).equals("+")) {
                                    return -1;
                                }
                                //Locked Status
                                BT_Device_Locked_Status = Data.substring(Index + 12, Index + 13);
                                // Index + 13 is the separator after the lock flag and is not read;
                                // clean time starts at Index + 14 and may have one to four
                                // characters, since a PayLen of 5 is rejected.
                                int Lim_Prec = Index + 14;
                                int PayLen = 0;
                                while (++PayLen <= 5) {
                                    if (Lim_Prec + PayLen + 1 > Char_Cnt) {
                                        return -1;
                                    }
                                    if (Data.charAt(Lim_Prec + PayLen) == '+') {
                                        break;
                                    }
                                }
                                if (PayLen >= 5) {
                                    return -1;
                                }
                                //Clean Time
                                BT_Device_Clean_Time = Data.substring(Lim_Prec, Lim_Prec + PayLen);
                                // Clean time goes to Parametri_Mod.Parameters[1] and understock to
                                // Parameters[0]; both are reused for the 006 command and its
                                // server message.
                                Parametri_Mod.Parameters[1] = Long.valueOf(BT_Device_Clean_Time);
                                Lim_Prec = Lim_Prec + PayLen + 1;
                                PayLen = 0;
                                // Understock and shot count may each have one to five characters
                                // before their '+'.
                                while (++PayLen <= 5) {
                                    if (Lim_Prec + PayLen + 1 > Char_Cnt) {
                                        return -1;
                                    }
                                    if (Data.charAt(Lim_Prec + PayLen) == '+') {
                                        break;
                                    }
                                }
                                if (PayLen > 5) {
                                    return -1;
                                }
                                //Understock
                                BT_Device_Understock = Data.substring(Lim_Prec, Lim_Prec + PayLen);
                                Parametri_Mod.Parameters[0] = Long.valueOf(BT_Device_Understock);
                                Lim_Prec = Lim_Prec + PayLen + 1;
                                PayLen = 0;
                                while (++PayLen <= 5) {
                                    if (Lim_Prec + PayLen + 1 > Char_Cnt) {
                                        return -1;
                                    }
                                    if (Data.charAt(Lim_Prec + PayLen) == '+') {
                                        break;
                                    }
                                }
                                if (PayLen > 5) {
                                    return -1;
                                }
                                //Shots
                                BT_device_Shot = Data.substring(Lim_Prec, Lim_Prec + PayLen);
                                Lim_Prec = Lim_Prec + PayLen + 1;
                                PayLen = 0;
                                // The error field is optional: if the reply ends within the next
                                // three characters, PayLen is forced to 4 and the field is treated
                                // as absent, leaving BT_Device_Errors unchanged.
                                while (++PayLen <= 3) {
                                    if (Lim_Prec + PayLen + 1 > Char_Cnt) {
                                        PayLen = 4;
                                        break;
                                    }
                                    if (Data.charAt(Lim_Prec + PayLen) == '+') {
                                        break;
                                    }
                                }
                                if (PayLen <= 3) {
                                    //Errors
                                    BT_Device_Errors = Data.substring(Lim_Prec, Lim_Prec + PayLen);
                                } else {
                                    // Errors field not present
                                    PayLen = 0;
                                }
                                Lim_Prec = Lim_Prec + PayLen + 1;
                                PayLen = 0;
                                // Signal value: one to four characters ending in '*'.
                                while (++PayLen <= 4) {
                                    if (Lim_Prec + PayLen + 1 > Char_Cnt) {
                                        return -1;
                                    }
                                    if (Data.charAt(Lim_Prec + PayLen) == '*') {
                                        break;
                                    }
                                }
                                if (PayLen > 4) {
                                    return -1;
                                }
                                //CSQ
                                BT_device_CSQ = Data.substring(Lim_Prec, Lim_Prec + PayLen);
                                txtView_Firmware.setText("Firmware:" + BT_Device_Firmware_Release);
                                // CSQ 77 shows "OFFLINE" and leaves the list as it is; 55 shows
                                // "*OFFLINE"; any other value is shown as CSQ minus 113 dbm, e.g.
                                // 20 gives "-93 dbm". The last two cases rebuild the list from
                                // this reply through Refresh_Table.
                                if (Integer.valueOf(BT_device_CSQ) == 77) {
                                    txtView_Signal.setText("OFFLINE");
                                } else if (Integer.valueOf(BT_device_CSQ) == 55) {
                                    txtView_Signal.setText("*OFFLINE");
                                    Refresh_Table();
                                } else {
                                    txtView_Signal.setText(Integer.toString(Integer.valueOf(BT_device_CSQ) - 113) + " dbm");
                                    Refresh_Table();
                                }
                            }
                        }
                        break;

                        // Slot parameters: slot number of one to three characters, then ten values
                        // of one to four characters, nine ending in '+' and the last in '*'; e.g.
                        // "*2+804+002+..." fills Slot_Parameters.Value[2][0..9].
                        case 804: {
                            //Leggi Parametri in inserisci in payload
                            int Symbol[] = {'+', '+', '+', '+', '+', '+', '+', '+', '+', '*'};
                            int PayLen = 0;
                            Payload_Index = Payload_Index + 1;
                            while (++PayLen <= 4) {
                                if (Payload_Index + PayLen + 1 > Char_Cnt) {
                                    return -1;
                                }
                                if (Data.charAt(Payload_Index + PayLen) == '+') {
                                    break;
                                }
                            }
                            if (PayLen < 4) {
                                int Slot_Number = Integer.valueOf(Data.substring(Payload_Index, Payload_Index + PayLen));
                                // Slot numbers outside Slot_Parameters.Value, or rows shorter than
                                // ten, are rejected before any value is stored.
                                if (Slot_Number < 0 || Slot_Number >= Slot_Parameters.Value.length
                                        || Slot_Parameters.Value[Slot_Number].length < 10) {
                                    return -1;
                                }
                                for (int i = 0; i < 10; i++) {
                                    Payload_Index = Payload_Index + PayLen + 1;
                                    PayLen = 0;
                                    while (++PayLen <= 5) {
                                        if (Payload_Index + PayLen + 1 > Char_Cnt) {
                                            return -1;
                                        }
                                        if (Data.charAt(Payload_Index + PayLen) == Symbol[i]) {
                                            break;
                                        }
                                    }
                                    if (PayLen < 5) {
                                        int Val = Integer.valueOf(Data.substring(Payload_Index, Payload_Index + PayLen));
                                        Slot_Parameters.Value[Slot_Number][i] = Val;
                                    } else {
                                        return -1;
                                    }
                                }
                            } else {
                                return -1;
                            }
                        }
                        break;
                        // Activation confirmed: the expected reply is cleared.
                        case 831:
                        case 832:
                        case 131:
                        case 132: {
                            BT_pending_command = 0;  // Successful, clear pending command
                            Toast.makeText(getApplicationContext(),R.string.Offline_Activation_OK, Toast.LENGTH_SHORT).show();
                        }
                        break;
                        // Forced activation confirmed; a status request is queued so firmware,
                        // flags and signal are read again.
                        case 121:
                        case 122:
                        case 821:
                        case 822: {
                            // Forced activation done, request refresh of device status
                            Toast.makeText(getApplicationContext(),R.string.Offline_Activation_OK, Toast.LENGTH_SHORT).show();
                            Cmd_db.openToWrite();
                            Cmd_Request = CMD_STATO_MACCHINA;
                            Cmd_db.insert(Cmd_Request);
                            Cmd_db.close();
                        }
                        break;
                        // After a reset the same status request is queued.
                        case 999: {
                            // Reset Offline request refresh Table
                            Toast.makeText(getApplicationContext(),R.string.Offline_Reset_OK, Toast.LENGTH_SHORT).show();
                            Cmd_db.openToWrite();
                            Cmd_Request = CMD_STATO_MACCHINA;
                            Cmd_db.insert(Cmd_Request);
                            Cmd_db.close();
                        }
                        break;
                        // Reply 4 shows the lock message; reply 5 below shows the unlock message.
                        case 4: {
                            if(Rec_Cmd == 4) {
                                Toast.makeText(getApplicationContext(), R.string.Response_Lock, Toast.LENGTH_SHORT).show();
                            } else{
                                Toast.makeText(getApplicationContext(), R.string.Response_UnLock, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                        case 5: {
                            if(Rec_Cmd == 4) {
                                Toast.makeText(getApplicationContext(), R.string.Response_Lock, Toast.LENGTH_SHORT).show();
                            } else{
                                Toast.makeText(getApplicationContext(), R.string.Response_UnLock, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                        // Alarm replies: 881 and 880 confirm the switch and set the icon; 882
                        // carries the state as one to four characters before '*'.
                        case 880:
                        case 881:
                        case 882: {
                            if(Rec_Cmd == 882){
                                // Alarm status: 0 not active
                                Payload_Index++;
                                // Scans from one past the '+' for the closing '*'; e.g.
                                // "*2+882+1*" gives the value "1", while five or more characters
                                // are rejected.
                                Char_Cnt_Limit = 0;
                                int End_Index;
                                do {
                                    Char_Cnt_Limit++;
                                    End_Index = Payload_Index + Char_Cnt_Limit;
                                    if (End_Index + 1 > Char_Cnt) {
                                        return -1;
                                    }
                                } while (Char_Cnt_Limit <= 4 && Data.charAt(End_Index) != '*');
                                if (Char_Cnt_Limit > 4) {
                                    return -1;
                                }
                                Alarm_Status = Integer.valueOf(Data.substring(Payload_Index, End_Index));
                                ImageView Domotica_Alarm = ((ImageView) findViewById(R.id.imageView_alarm));
                                if( Alarm_Status == 0){
                                    Domotica_Alarm.setImageResource(R.drawable.alarm_off);
                                }else{
                                    Domotica_Alarm.setImageResource(R.drawable.alarm_on);
                                }
                            }else if(Rec_Cmd == 881){
                                Toast.makeText(getApplicationContext(), R.string.Response_Alarm_ON, Toast.LENGTH_SHORT).show();
                                ((ImageView) findViewById(R.id.imageView_alarm)).setImageResource(R.drawable.alarm_on);
                            }else{
                                Toast.makeText(getApplicationContext(), R.string.Response_Alarm_OFF, Toast.LENGTH_SHORT).show();
                                ((ImageView) findViewById(R.id.imageView_alarm)).setImageResource(R.drawable.alarm_off);
                            }
                        }
                        break;
                        // Unlisted numbers are accepted, so mHandler still removes the queued
                        // command.
                        default:
                            break;
                    }

                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
        return 0;
    }

    public void Battute_Dialog(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);

        alert.setTitle("IMPOSTA EROGAZIONI").setMessage("Immettere il valore desiderato").setView(input).setCancelable(false).setPositiveButton("CARICA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                    }
                }
        ).setNeutralButton("MODIFICA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                    }
                }
        ).setNegativeButton("ANNULLA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                    }
                }
        );
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Queues one read per block and marks a batch; the idle branch closes progressDialog2 once the
     * queue has drained, and the reply for block 0 opens Display_Erog.
     */
    public void Request_Erogazioni() {
        Cmd_db.openToWrite();
        for (int i = 0; i < PARAMETER_TO_READ; i++) {
            Cmd_Request = CMD_REQUEST_DATA + String.valueOf(i) + "#";
            Cmd_db.insert(Cmd_Request);
        }
        Write_in_progress = true;
        BT_pending_command = 30;
        Cmd_db.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Child results only queue work; the commands go out when runnable_Code next finds the
        // link up and no command pending.
        switch (requestCode) {
            // Any nonzero result from the parameter editor is treated as confirmed.
            case REQUEST_CHANGE_PARAMETERS: {
                if (resultCode != 0) {
                    Cmd_db.openToWrite();
                    // A plain module gets one 006 command with clean time then understock, e.g.
                    // Parameters[1] 30 and Parameters[0] 5 give "*1+006+30+5#".
                    if (!Dev_Selector) {
                        Cmd_Request = CMD_CAMBIO_PARAMETRI_MODULO; //clean_time //stringa //Understock Production
                        Cmd_Request = Cmd_Request + String.valueOf(Parametri_Mod.Parameters[1]) + "+" +
                                String.valueOf(Parametri_Mod.Parameters[0]) + "#";
                        Cmd_db.insert(Cmd_Request);
                    } else {
                        // Write to Server Data base
                        Msg_db.openToWrite();
                        int Cnt = 0;
                        // Test Activity Parameter Change Selection
                        if (ModuleType.equals("EP2500")) {
                            Cnt = Parametri_EP2500.N_of_Parameters;
                        } else if (ModuleType.equals("M8")) {
                            Cnt = Parametri_M8.N_of_Parameters;
                        } else if (ModuleType.equals("M9")) {
                            Cnt = Parametri_M9.N_of_Parameters;
                        }

                        // Start Change Parameter Command
                        if (Cnt != 0) {
                            // A slot device gets, per slot i, a write "*1+804+iii+1+v0+...+v9#"
                            // and a server URL with the same ten values; e.g. slot 3 starts
                            // "*1+804+003+1". An unrecognised ModuleType leaves Cnt at 0, so
                            // nothing is queued.
                            for (int i = 0; i < Cnt; i++) {
                                String Cmd_Index;
                                Cmd_Index = String.format("%03d", i); //Numero di Slot
                                Cmd_Request = CMD_REQUEST_PARAMETRI_SLOT; // Comando
                                Cmd_Request += Cmd_Index; //Numero di Slot
                                Cmd_Request = Cmd_Request + "+" + "1";
                                for (int j = 0; j < 10; j++) {
                                    Cmd_Request = Cmd_Request + "+" + String.valueOf(Slot_Parameters.Value[i][j]);
                                }
                                Cmd_Request += "#";  // Routine on Device
                                Cmd_db.insert(Cmd_Request); //Send Text Messagge Scritto
                                String Msg = CMD_ASW_CHANGE_PARAMETER +
                                        Modulo_Lista.get(Module_selected - 1) +
                                        CMD_ASW_CHANGE_PARAMETER_SLOT + Cmd_Index;
                                for (int j = 0; j < 10; j++) {
                                    Msg = Msg + "|" + String.valueOf(Slot_Parameters.Value[i][j]);
                                }
                                Msg = Msg + "*";  // Routine on Device
                                Msg_db.insert(Msg);
                            }
                        }
                        // Write to Data Base
                        Msg_db.close();

                    }
                    Cmd_db.close();
                    // Marks a batch so the dialog stays up until the queue is drained.
                    Write_in_progress = true;
                }
            }
            break;
            case REQUEST_OFFLINE: {
                if (resultCode != 0) {
                    Cmd_db.openToWrite();
                    // Result 85: reset the device, activate it with the form values, then request
                    // status, queued in that order.
                    if (resultCode == 85) {
                        // Enter the Off-Line Mode, erase device

                        Cmd_Request = CMD_RESET_DEVICE;
                        Cmd_db.insert(Cmd_Request);
                        // Prepaid or postpaid, module or slot, picks the activation command and
                        // the reply expected for it.
                        if (OfflineActivity.Off_Line_Mode.toUpperCase().equals("PREPAGATO")) {
                            if (OfflineActivity.Off_Line_Type.toUpperCase().equals("MODULO")) {
                                BT_pending_command = 131;
                                Cmd_Request = CMD_ATTIVA_MODULO_PREPAGATO;
                            } else {
                                BT_pending_command = 831;
                                Cmd_Request = CMD_ATTIVA_SLOT_PREPAGATO;
                            }
                        } else {
                            if (OfflineActivity.Off_Line_Type.toUpperCase().equals("MODULO")) {
                                BT_pending_command = 132;
                                Cmd_Request = CMD_ATTIVA_MODULO_POSTPAGATO;
                            } else {
                                BT_pending_command = 832;
                                Cmd_Request = CMD_ATTIVA_SLOT_POSTPAGATO;
                            }
                        }
                        // Slot activations also carry a machine code and parameter count chosen
                        // from the machine name; an unknown name gets code 999. Module activations
                        // do not append them.
                        int Cnt = 0;
                        String Cnt_String = "000";
                        int Machine_Code = 0;
                        String Code_String = "000";
                        if (!OfflineActivity.Off_Line_Type.equals("Modulo")) {
                            if ((OfflineActivity.Off_Line_Machine.equals("Mitaca I3"))) {
                                Cnt = Parametri_EP2500.N_of_Parameters;
                                Machine_Code = 0;
                            } else {
                                if (OfflineActivity.Off_Line_Machine.equals("Mitaca M7")) {
                                    Machine_Code = 9;
                                    Cnt = Parametri_EP2500.N_of_Parameters;
                                } else if (OfflineActivity.Off_Line_Machine.equals("Mitaca M8")) {
                                    Machine_Code = 10;
                                    Cnt = Parametri_M8.N_of_Parameters;
                                } else if (OfflineActivity.Off_Line_Machine.equals("Mitaca M9")) {
                                    Machine_Code = 13;
                                    Cnt = Parametri_M9.N_of_Parameters;
                                } else if (OfflineActivity.Off_Line_Machine.equals("Mitaca I5-up")) {
                                    Machine_Code = 3;
                                    Cnt = Parametri_M8.N_of_Parameters;
                                } else if (OfflineActivity.Off_Line_Machine.equals("Mitaca I5-up4.1")) {
                                    Machine_Code = 21;
                                    Cnt = Parametri_EP2500.N_of_Parameters;
                                } else if (OfflineActivity.Off_Line_Machine.equals("Mitaca I5-std")) {
                                    Machine_Code = 2;
                                    Cnt = Parametri_EP2500.N_of_Parameters;
                                } else if (OfflineActivity.Off_Line_Machine.equals("Lavazza EP2500")) {
                                    Machine_Code = 12;
                                    Cnt = Parametri_EP2500.N_of_Parameters;
                                } else if (OfflineActivity.Off_Line_Machine.equals("Imper Heidi")) {
                                    Machine_Code = 16;
                                    Cnt = Parametri_EP2500.N_of_Parameters;
                                } else {
                                    Machine_Code = 999;
                                    Cnt = Parametri_EP2500.N_of_Parameters;
                                }
                            }
                        }
                        // Both are written as three digits, e.g. code 9 becomes "009".
                        Code_String = String.format("%03d", Machine_Code);
                        Cnt_String = String.format("%03d", Cnt);
                        // Module: phone+lavaggio+sottoscorta+battute then '#'. Slot: the same plus
                        // code and count before '#'.
                        if (OfflineActivity.Off_Line_Type.toUpperCase().equals("MODULO")) {
                            Cmd_Request = Cmd_Request + OfflineActivity.Off_Line_Phone + "+" +
                                    OfflineActivity.Off_Line_Lavaggio + "+" + OfflineActivity.Off_Line_Sottoscorta + "+" +
                                    OfflineActivity.Off_Line_Battute + "#";
                        } else {
                            Cmd_Request = Cmd_Request + OfflineActivity.Off_Line_Phone + "+" +
                                    OfflineActivity.Off_Line_Lavaggio + "+" + OfflineActivity.Off_Line_Sottoscorta + "+" +
                                    OfflineActivity.Off_Line_Battute + "+" +Code_String + "+" + Cnt_String + "#";
                        }
                        Cmd_db.insert(Cmd_Request);

                        Cmd_Request = CMD_STATO_MACCHINA;
                        Cmd_db.insert(Cmd_Request);

                    } else if (resultCode == 90) {
                        // Return On-Line Mode, complete Slot Activate Procedure
                        Cmd_Request = CMD_RESET_DEVICE;
                        // Result 90: reset only; its reply 999 queues a status request.
                        BT_pending_command = 999;
                        Cmd_db.insert(Cmd_Request);
                    } else if (resultCode == 165) { // OFF-LINE MODE
                        int Cnt = 0;
                        String Cnt_String = "000";
                        int Machine_Code = 0;
                        String Code_String = "000";
                        if (!OfflineActivity.Off_Line_Type.equals("Modulo")) {
                            if ((OfflineActivity.Off_Line_Machine.equals("Mitaca I3"))) {
                                Cnt = Parametri_EP2500.N_of_Parameters;
                                Machine_Code = 0;
                            } else {
                                if (OfflineActivity.Off_Line_Machine.equals("Mitaca M7")) {
                                    Machine_Code = 9;
                                    Cnt = Parametri_EP2500.N_of_Parameters;
                                } else if (OfflineActivity.Off_Line_Machine.equals("Mitaca M8")) {
                                    Machine_Code = 10;
                                    Cnt = Parametri_M8.N_of_Parameters;
                                    ModuleType = "M8";
                                } else if (OfflineActivity.Off_Line_Machine.equals("Mitaca M9")) {
                                    Machine_Code = 13;
                                    Cnt = Parametri_M9.N_of_Parameters;
                                    ModuleType = "M9";
                                } else if (OfflineActivity.Off_Line_Machine.equals("Mitaca I5-up")) {
                                    Machine_Code = 3;
                                    Cnt = Parametri_EP2500.N_of_Parameters;
                                } else if (OfflineActivity.Off_Line_Machine.equals("Mitaca I5-up4.1")) {
                                    Machine_Code = 21;
                                    Cnt = Parametri_EP2500.N_of_Parameters;
                                } else if (OfflineActivity.Off_Line_Machine.equals("Mitaca I5-std")) {
                                    Machine_Code = 2;
                                    Cnt = Parametri_EP2500.N_of_Parameters;
                                } else if (OfflineActivity.Off_Line_Machine.equals("Lavazza EP2500")) {
                                    Machine_Code = 12;
                                    Cnt = Parametri_EP2500.N_of_Parameters;
                                    ModuleType = "EP2500";
                                } else if (OfflineActivity.Off_Line_Machine.equals("Imper Heidi")) {
                                    Machine_Code = 16;
                                    Cnt = Parametri_EP2500.N_of_Parameters;
                                } else {
                                    Machine_Code = 999;
                                    Cnt = Parametri_EP2500.N_of_Parameters;
                                }
                            }
                        }
                        if (OfflineActivity.Off_Line_Type.equals("Modulo")) {
                            if (OfflineActivity.Off_Line_Mode.equals("Postpagato")) {
                                Cmd_Request = CMD_ATTIVA_MODULO_POSTPAGATO_FORZATO;
                                Cmd_Request = Cmd_Request + OfflineActivity.Off_Line_Phone + "+" +
                                        OfflineActivity.Off_Line_Lavaggio + "+" + OfflineActivity.Off_Line_Sottoscorta + "+" + "0" + "+";
                            } else {
                                Cmd_Request = CMD_ATTIVA_MODULO_PREPAGATO_FORZATO;
                                Cmd_Request = Cmd_Request + OfflineActivity.Off_Line_Phone + "+" +
                                        OfflineActivity.Off_Line_Lavaggio + "+" + OfflineActivity.Off_Line_Sottoscorta + "+" +
                                        OfflineActivity.Off_Line_Battute + "+";
                            }
                        } else {
                            if (OfflineActivity.Off_Line_Mode.equals("Postpagato")) {
                                Cmd_Request = CMD_ATTIVA_SLOT_POSTPAGATO_FORZATO;
                                Cmd_Request = Cmd_Request + OfflineActivity.Off_Line_Phone + "+" +
                                        OfflineActivity.Off_Line_Sottoscorta + "+" + "0" + "+";
                            } else {
                                Cmd_Request = CMD_ATTIVA_SLOT_PREPAGATO_FORZATO;
                                Cmd_Request = Cmd_Request + OfflineActivity.Off_Line_Phone + "+" +
                                        OfflineActivity.Off_Line_Sottoscorta + "+" + OfflineActivity.Off_Line_Battute + "+";
                            }
                        }
                        // Then come the server address and the access point chosen by operator,
                        // with "000+000"; slot commands add code and count, and the last two
                        // operator branches also append an SMS number before '#'.
                        Cmd_Request += "http://www.server.example/api/__controllo_internet.php+";
                        if (OfflineActivity.Off_Line_Type.equals("Modulo")) {
                            if (OfflineActivity.Off_Line_Operator.equals("TIM")) {
                                Cmd_Request += APN_TIM + "+" + "000+" + "000#";
                            } else if (OfflineActivity.Off_Line_Operator.equals("TIM JASPER")) {
                                Cmd_Request += APN_TIM_JASPER + "+"+ "000+" + "000#";
                            } else if (OfflineActivity.Off_Line_Operator.equals("JOIN")) {
                                Cmd_Request += APN_JOIN + "+"+ "000+" + "000+" + SMS_PHONE_APN_JOIN + "#";
                            } else {
                                Cmd_Request += APN_TIM_2_0 + "+"+ "000+" + "000+" + SMS_PHONE_APN_TIM_2_0 + "#";
                            }
                        } else {
                            Code_String = String.format("%03d", Machine_Code);
                            Cnt_String = String.format("%03d", Cnt);
                            if (OfflineActivity.Off_Line_Operator.equals("TIM")) {
                                Cmd_Request += APN_TIM + "+"+ "000+" + "000+" + Code_String + "+" + Cnt_String + "#";
                            } else if (OfflineActivity.Off_Line_Operator.equals("TIM JASPER")) {
                                Cmd_Request += APN_TIM_JASPER + "+"+ "000+" + "000+" + Code_String + "+" + Cnt_String + "#";
                            } else if (OfflineActivity.Off_Line_Operator.equals("JOIN")) {
                                Cmd_Request += APN_JOIN + "+"+ "000+" + "000+" + Code_String + "+" + Cnt_String + "+" + SMS_PHONE_APN_JOIN + "#";
                            } else {
                                Cmd_Request += APN_TIM_2_0 + "+"+ "000+" + "000+" + Code_String + "+" + Cnt_String + "+" + SMS_PHONE_APN_TIM_2_0 + "#";
                            }
                        }
                        // Code 999 means the machine name was not recognised, so nothing is
                        // queued; a known code is queued only while the link is up.
                        if (Machine_Code != 999) {
                            // Send command to BT Interface
                            if (SPP_STATUS == 1 && Stato_Connessione_Modulo== 1) {
                                Cmd_db.insert(Cmd_Request);
                            }else{
                                Toast.makeText(getApplicationContext(), R.string.Connected_Device, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), R.string.Errore_Parametri, Toast.LENGTH_SHORT).show();
                        }
                    } else { // Read erogazioni
                        // Any other nonzero result reads the erogazioni blocks.
                        for (int i = 0; i < PARAMETER_TO_READ; i++) {
                            Cmd_Request = CMD_REQUEST_DATA + String.valueOf(i) + "#";
                            Cmd_db.insert(Cmd_Request);
                        }
                        Write_in_progress = true;
                        BT_pending_command = 30;
                    }
                    Cmd_db.close();
                }
            }
            break;
            case REQUEST_CONNECT_DEVICE_SECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // ModuleType is cleared after the connect call so the next handshake reply
                    // sets it; a value left from another device would pick the wrong slot count.
                    connectDevice(data, true);
                    ModuleType="";  // Forza la lettura di uno slot alla connessione BT
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data, false);
                }
                break;
            case REQUEST_EROGAZIONI:
                break;

            //when the BL is enabled
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    setupChat();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(getApplicationContext(), R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    /**
     * Connects to the address chosen in DeviceListActivity. An address equal to the last 17
     * characters of R.string.none_found is ignored; any other is kept in Device_Address for
     * upgrade reconnects, and the chat service, created if needed, connects to it.
     */
    private void connectDevice(Intent data, boolean secure) {
        // Get the device MAC address
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        String noDevice = getString(R.string.none_found);
        int length = noDevice.length();
        if (address.equals(noDevice.substring(length - 17))) { //17 è la lunghezza della stringa del dispositivo
        } else {
            Device_Address = address;
            // Get the BLuetoothDevice object
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // Attempt to connect to the device
            if (mChatService == null) setupChat();
            mChatService.connect(device, secure);

        }
    }

    /**
     * Confirmation dialog shown by upgrade state 0x56 once Upgrade_Manager reports success.
     */
    public void Upgrade_OK() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Stato_Aggiornamento);
        builder.setMessage(R.string.upgrade_ok);
        builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
            }
        });
        AlertDialog alert_11 = builder.create();
        alert_11.show();
    }

    /**
     * Ends an upgrade: clears the shared flags of UpgradeActivity and Upgrade_Manager so
     * runnable_Code returns to its idle upgrade case, closes the progress dialog and reports the
     * failure. Nothing happens once the activity is finishing.
     */
    public void Upgrade_Fail() {
        if (!isFinishing()) {
            UpgradeActivity.Go_Upgrade = 0;
            Upgrade_Manager.Upgrade_Mode = false;
            Upgrade_Manager.Start_Upgrade = false;
            Upgrade_Device_Status = false;
            if (progressDialog_upgrade != null) {
                progressDialog_upgrade.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Stato_Aggiornamento);
            builder.setMessage(R.string.upgrade_fail);
            builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                }
            });
            AlertDialog alert_11 = builder.create();
            alert_11.show();
        }
    }

    /* Periodic task (every 100 ms):
     * firmware upgrade handling, Bluetooth command queue,
     * response timeouts and server synchronization
     */
    Runnable runnable_Code = new Runnable() {
        @Override
        public void run() {
            // UpgradeActivity.Go_Upgrade is shared with the upgrade screen: 0 idle, 0x55 upgrade
            // requested, 0x56 upgrade running, 0xAA reset.
            switch (UpgradeActivity.Go_Upgrade) {
                case 0: {
                    Timeout_Prog = 0;
                }
                break;
                case 0x55: {
                    // Writes the start key once; the increment turns 0x55 into 0x56 so this case
                    // does not repeat.
                    send = UPGRADE_MAGIC_KEY.getBytes();
                    mChatService.write(send);
                    UpgradeActivity.Go_Upgrade++;
                    if (!isFinishing()) {
                        progressDialog_upgrade = ProgressDialog.show(Main_Menu_Activity.this, "Aggiornamento Firmware", "Attendere prego...");
                    }
                    Timeout_Prog = 0;
                }
                break;
                case 0xAA: {
                    //Timeout condition
                    UpgradeActivity.Go_Upgrade = 0;
                    Upgrade_Device_Status = false;
                }
                break;
                // Upgrade running, one tick per call: a success reported by Upgrade_Manager ends
                // it and shows the result.
                case 0x56: {
                    Timeout_Prog++;
                    if (Upgrade_Manager.Upgrade_Good) {
                        UpgradeActivity.Go_Upgrade = 0;
                        // Nonzero, so the automatic status request does not run again for this
                        // connection.
                        Richiesta_Stato = 1;  //Autorile ad elevare a priorità la richiesta di stato
                        Upgrade_Manager.Upgrade_Good = false;
                        if (progressDialog_upgrade != null) {
                            progressDialog_upgrade.dismiss();
                        }
                        Upgrade_OK();
                    }

                    // Streaming starts after 40 ticks (4 s) once the module has announced upgrade
                    // mode and streaming has not started yet.
                    if (Upgrade_Device_Status && !Upgrade_Manager.Start_Upgrade) {
                        if (Timeout_Prog > 40) // More than 4 sec
                        {
                            Upgrade_Manager.Upgrade_Mode = true;
                            Upgrade_Manager.Start_Upgrade = true;
                            Timeout_Prog = 0; // Avoid counter saturation
                        }
                    }
                    // Timeout_Prog is zeroed on each frame written, so 400 ticks (40 s) mean no
                    // frame went out for that long.
                    if (Timeout_Prog > 400) { // More than 40 sec
                        Upgrade_Fail();
                    }
                }
                break;
                default:
                    break;
            }

            // Test Bluetooth Connection
            if (UpgradeActivity.Go_Upgrade == 0x56) {
                // While upgrading with the link down, reconnect to Device_Address: attempts come
                // at 0.5 s, 10.5 s, 20.5 s and 30.5 s of the outage, and the fourth one also calls
                // Upgrade_Fail.
                if (Stato_Connessione_Modulo == 0) {
                    Delay++;
                    if (Delay >= Delay_After) {
                        Delay = 0;
                        Delay_After = 100;
                        Try++;
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(Device_Address);
                        mChatService.connect(device, false);
                    }
                    if (Try > 3) {
                        Upgrade_Fail();
                    }
                } else {
                    Delay_After = 5;
                    Delay = 0;
                    Try = 0;
                }
            } else {
                Delay_After = 5;
                Delay = 0;
                Try = 0;
            }


            // Code
            Upgrade_Manager.Run_Code();
            //Start Upgrade
            if (Upgrade_Manager.Upgrade_Mode && Upgrade_Manager.Data_Ready) {
                // Upgrade_Manager.Run_Code runs every tick; a ready frame is written once,
                // Data_Ready is cleared so it is not resent, and Timeout_Prog restarts.
                Upgrade_Manager.Data_Ready = false;
                mChatService.write(Upgrade_Manager.Frame_Data); //Send Text Messagge Scritto
                Timeout_Prog = 0;
            }

            switch (Stato_Richesta_Dati) {
                // Status request for a plain module: writes CMD_STATO_MACCHINA, left in
                // Cmd_Request by the scheduling code further down, and waits for reply 101;
                // parameters count as read from this point.
                case 0x01: { // Richiede aggiornamento dati
                    Stato_Richesta_Dati = 0x10;
                    send = Cmd_Request.getBytes();
                    mChatService.write(send);
                    Request_Pending = true;
                    progressDialog2 = ProgressDialog.show(Main_Menu_Activity.this, "Lettura Parametri", "Attendere prego...");
                    Download_Parameter_Status = true;
                }
                break;
                // Queued command: Command_Pending was set when it was taken, so after the 0x10
                // pause the idle branch waits for its reply before taking another.
                case 0x02: {
                    // Send the queued command
                    Stato_Richesta_Dati = 0x10;
                    send = Cmd_Request.getBytes();
                    mChatService.write(send);
                    Request_Pending = true;
                    // Reuses the dialog when one is already showing, e.g. during a batch.
                    if (!progressDialog2.isShowing()) {
                        progressDialog2 = ProgressDialog.show(Main_Menu_Activity.this, "Scrittura Parametri", "Attendere prego...");
                    }
                }
                break;
                case 0x03: {
                    Stato_Richesta_Dati = 0;
                }
                break;
                // One-tick pause before the idle branch runs again.
                case 0x10: {
                    Stato_Richesta_Dati = 0;
                }
                break;
                // Slot devices: the status request opens a three-step download; 0xA1 then asks for
                // extra data and 0xA3 reads each slot.
                case 0xA0: { // Richiede aggiornamento dati slot
                    send = Cmd_Request.getBytes();
                    mChatService.write(send);
                    Request_Pending = true;
                    progressDialog2 = ProgressDialog.show(Main_Menu_Activity.this, "Lettura Parametri", "Attendere prego...");
                    Stato_Richesta_Dati = 0xA1;
                    Param_Cnt = 0;
                }
                break;
                case 0xA1: {
                    //Richiesta dati
                    if (!Request_Pending && Timeout_BT < 500) {
                        // Sent once the status reply has cleared Request_Pending.
                        Cmd_Request = CMD_EXTRADATA_DEVICE;
                        send = Cmd_Request.getBytes();
                        mChatService.write(send);
                        Request_Pending = true;
                        Stato_Richesta_Dati = 0xA3;
                        Param_Cnt = 0;
                    }
                }
                break;
                case 0xA2: {
                    //Richiesta dati
                    if (!Request_Pending && Timeout_BT < 500) {
                        Cmd_Request = CMD_ALARM_STATUS;
                        send = Cmd_Request.getBytes();
                        mChatService.write(send); //Send Text Messagge Scritto
                        Request_Pending = true; // Wait protocol response
                        Stato_Richesta_Dati = 0xA3;
                        Param_Cnt = 0;
                    }
                }
                break;
                // Reads one slot per reply: while Param_Cnt is below the type's parameter count,
                // slot Param_Cnt is requested with zero values, e.g. slot 2 as
                // "*1+804+002+0+...#"; Timeout_BT restarts with each request.
                case 0xA3: {
                    //Richiesta dati
                    if (!Request_Pending && Timeout_BT < 500) {
                        int Cnt = 0;
                        // Test Activity Parameter Change Selection
                        if (ModuleType.equals("EP2500")) {
                            Cnt = Parametri_EP2500.N_of_Parameters;
                        } else if (ModuleType.equals("M8")) {
                            Cnt = Parametri_M8.N_of_Parameters;
                        } else if (ModuleType.equals("M9")) {
                            Cnt = Parametri_M9.N_of_Parameters;
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.Slot_no_Good, Toast.LENGTH_LONG).show();
                            // Unknown type: warn and read slot 0 only.
                            Cnt = 1;
                        }
                        if (Param_Cnt < Cnt) {
                            Cmd_Request = CMD_REQUEST_PARAMETRI_SLOT;
                            Cmd_Request += String.format("%03d", Param_Cnt); //Numero di Slot
                            Cmd_Request += "+" + "0" + "+" + "0" + "+" + "0" + "+" + "0" + "+" +
                                    "0" + "+" + "0" + "+" + "0" + "+" + "0" + "+" + "0" + "+" +
                                    "0" + "+" + "0";
                            Cmd_Request += "#";  // Routine on Device
                            send = Cmd_Request.getBytes();
                            mChatService.write(send); //Send Text Messagge Scritto
                            Request_Pending = true; // Wait protocol response
                            Timeout_BT = 0;
                            Param_Cnt++;
                        } else {//Download finished close dialog and set status off
                            // All slots read: back to idle, parameters marked as read, dialog
                            // closed.
                            Stato_Richesta_Dati = 0;
                            Param_Cnt = 0;
                            Download_Parameter_Status = true;
                            if (progressDialog2 != null) {
                                progressDialog2.dismiss();
                            }
                        }
                    }
                }
                break;
                case 0xB0: {
                    //Richiesta dati
                    if (!Request_Pending && Timeout_BT < 500) {
                        int Cnt = 0;
                        // Test Activity Parameter Change Selection
                        if (ModuleType.equals("EP2500")) {
                            Cnt = Parametri_EP2500.N_of_Parameters;
                        } else if (ModuleType.equals("M8")) {
                            Cnt = Parametri_M8.N_of_Parameters;
                        } else if (ModuleType.equals("M9")) {
                            Cnt = Parametri_M9.N_of_Parameters;
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.Slot_no_Good, Toast.LENGTH_LONG).show();
                            Cnt = 1;
                        }
                        if (Param_Cnt < Cnt) {
                            Cmd_Request = CMD_REQUEST_PARAMETRI_SLOT;
                            Cmd_Request += String.format("%03d", Param_Cnt); //Numero di Slot
                            Cmd_Request += "+" + "0" + "+" + "0" + "+" + "0" + "+" + "0" + "+" +
                                    "0" + "+" + "0" + "+" + "0" + "+" + "0" + "+" + "0" + "+" +
                                    "0" + "+" + "0";
                            Cmd_Request += "#";  // Routine on Device
                            send = Cmd_Request.getBytes();
                            mChatService.write(send); //Send Text Messagge Scritto
                            Request_Pending = true; // Wait protocol response
                            Param_Cnt++;
                        } else {//Download finished close dialog and set status off
                            Stato_Richesta_Dati = 0;
                            Param_Cnt = 0;
                            if (progressDialog2 != null) {
                                progressDialog2.dismiss();
                            }
                        }
                    }
                }
                break;
                // Idle: with the link up and nothing pending, take the queue row from
                // Get_First_Msg and write it on the next tick through state 0x02. The row is
                // deleted only after a valid reply, so after a timeout it is still queued and is
                // taken and sent again.
                default: {
                    // Take the next queued command
                    if (!Command_Pending && SPP_STATUS == 1 && Stato_Connessione_Modulo == 1) {
                        Cmd_db.openToRead();
                        if (Cmd_db.getProfilesCount() != 0) {
                            Cmd_Request = Cmd_db.Get_First_Msg();
                            Stato_Richesta_Dati = 0x02;
                            Command_Pending = true;
                            Timeout_BT = 0;
                        } else if (Write_in_progress) {
                            Write_in_progress = false;
                            if (progressDialog2 != null) {
                                progressDialog2.dismiss();
                            }
                        }
                        Cmd_db.close();
                    } else if (!Command_Pending) {
                        Timeout_BT = 0;
                        Timeout_Try = 0;
                    }
                }
                break;
            }

            // Starts an upload when none is in flight, the network is up, no device batch is
            // running and the server machine is idle; the message is copied and state 20 sends it
            // on the next mStatusChecker tick.
            if (!Write_To_http && isNetworkAvailable() && !Write_in_progress && !Access_Verify) {
                // Save on Data Base to Sync in background
                Msg_db.openToRead();
                if (Msg_db.getProfilesCount() != 0) {
                    Messagge_to_Server = Msg_db.Get_First_Msg();
                    Write_To_http = true;
                    Access_Verify = true;
                    Access_FSM = 20;
                    Server_com_in_progress = true;
                } else {
                    // The run of uploads is over: close the server dialog once.
                    if (Server_com_in_progress) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Server_com_in_progress = false;
                    }
                }
                Msg_db.close();
            }

            // The response timer pauses during an upgrade.
            if (UpgradeActivity.Go_Upgrade == 0) {
                Timeout_BT++;
            } else {
                Timeout_BT = 0;
                Timeout_Try = 0;
            }

            // Check TimeOut on comand response
            if (Timeout_BT > 400 && Request_Pending) {
                // Timeout after more than 400 ticks (about 40 s): stop waiting, return to idle and
                // let the queued command be taken again.
                Request_Pending = false;
                Timeout_Try++;
                Timeout_BT = 0;
                if (progressDialog2 != null) {
                    progressDialog2.dismiss();
                }
                Stato_Richesta_Dati = 0;
                Command_Pending = false;
                // 4 tentativi possibilita conservata per buffer trasmissione
                if (Timeout_Try > 3) { // More than 3 retries
                    // After the fourth timeout in a row the whole queue is emptied and the user is
                    // told.
                    Cmd_db.openToRead();
                    Cmd_db.deleteAll();
                    Cmd_db.close();
                    Timeout_Try = 0;
                    // Inform the customer
                    Toast.makeText(getApplicationContext(), "Errore accesso dati BT", Toast.LENGTH_SHORT).show();
                }
            }

            // Once per connection, after the handshake, request status; a module must be selected
            // unless the screen is offline.
            if (SPP_STATUS == 1 && Stato_Connessione_Modulo== 1
                    && ((Module_selected != 0) || (Customer_Mode.equals("OFFLINE")))) {
                // Request power signal and module version
                if (Richiesta_Stato == 0 && UpgradeActivity.Go_Upgrade == 0) {
                    // Plain modules use the single status read, slot devices the download
                    // sequence; both write CMD_STATO_MACCHINA first.
                    if (!Dev_Selector) {
                        Stato_Richesta_Dati = 0x01;
                    } else {
                        Stato_Richesta_Dati = 0xA0;
                    }
                    Cmd_Request = CMD_STATO_MACCHINA;
                    Richiesta_Stato = 0x55;
                }
            } else {
                // Link down or nothing selected: the next time the conditions hold, status is
                // requested again, except during an upgrade, where reconnects must not trigger it.
                if (UpgradeActivity.Go_Upgrade == 0) {
                    Richiesta_Stato = 0;
                }
            }

            // Waiting for GPS
            if (Geo_Status > 0) {
                // GPS timeout after more than 2000 ticks (about 200 s): stop updates and close the
                // dialog.
                Timeout_Geo++;
                if (Timeout_Geo > 2000) { // More than 200 sec
                    Geo_Status = 0;
                    locationManager.removeUpdates(locationListenerGPS);
                    if (progressDialog_geo != null) {
                        progressDialog_geo.dismiss();
                    }
                    // Inform the customer
                    Toast.makeText(getApplicationContext(), "Errore localizzazione GPS", Toast.LENGTH_SHORT).show();
                }
            }else{
                // Timeout off
                Timeout_Geo = 0;
            }

            // Reposts itself; this is the 100 ms tick in which every counter above is measured.
            upgrade_handler.postDelayed(runnable_Code, 100);
        }
    };

    // The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler = new Handler() {
        // Runs on the main thread that created it, the same thread that runs both loops, so the
        // shared fields and views are touched from one thread.
        @Override
        public void handleMessage(Message msg) {
            TextView textView = (TextView) findViewById(R.id.textView_BT);
            // msg.what values posted by BluetoothChatService: 1 state change, 2 bytes read, 3
            // bytes written, 4 device name, 5 text to show.
            switch (msg.what) {
                case 1: // State change
                    // arg1 is the new state: 0 and 1 mean no link, 2 connecting, 3 connected.
                    switch (msg.arg1) {
                        case 0:
                        case 1:
                            textView.setText(R.string.bt_connection_no_device);
                            // Clearing these stops the loop from sending and makes the next
                            // connection repeat the handshake, status request and parameter read.
                            SPP_STATUS = 0;
                            Stato_Connessione_Modulo = 0;
                            Download_Parameter_Status = false;
                            Upgrade_Device_Status = false;
                            txtView_Firmware.setText("");
                            txtView_Signal.setText("--- dbm");
                            if (progressDialog2 != null) {
                                progressDialog2.dismiss();
                            }
                            break;
                        case 2:
                            textView.setText(R.string.bt_connection_s);  // Connection in progress
                            // No dialog for reconnects made during an upgrade.
                            if (UpgradeActivity.Go_Upgrade == 0) {
                                progressDialog2 = ProgressDialog.show(Main_Menu_Activity.this, "Connessione in corso", "Attendere prego...");
                            }
                            break;
                        case 3:
                            // Connected: activate the SPP link
                            Cmd_db.openToRead();
                            // Connected: stale commands are dropped, then SPP_Activation is
                            // written; SPP_STATUS stays 0 until the module answers, so queued
                            // commands wait for the handshake.
                            if (Cmd_db.getProfilesCount() != 0) {
                                Cmd_db.deleteAll();
                            }
                            Cmd_db.close();
                            Stato_Connessione_Modulo = 1;
                            send = SPP_Activation.getBytes();
                            mChatService.write(send);
                            // Marks the handshake as pending so the 40 s timeout also covers a
                            // module that never answers.
                            Request_Pending = true;
                            Timeout_BT = 0;
                            Timeout_Try = 0;
                            break;
                    }
                    break;
                case 3: // Write
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    break;
                case 2: { // Read
                    byte[] readBuf = (byte[]) msg.obj;
                    // Only the first arg1 bytes are valid; each read is matched on its own against
                    // the strings below.
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    // The module is already in upgrade mode: mark the link up and, when no upgrade
                    // is running, offer the upgrade chooser; during an upgrade the 0x56 state
                    // starts streaming instead.
                    if (readMessage.equals(UPGRADE_MODE)) {
                        Upgrade_Device_Status = true;
                        Stato_Connessione_Modulo = 1;
                        SPP_STATUS = 1;
                        textView.setText(getString(R.string.bt_connection_good) + mConnectedDeviceName);
                        if(progressDialog2 !=null) {
                            progressDialog2.dismiss();
                        }
                        if (UpgradeActivity.Go_Upgrade == 0) {
                            Select_Device_to_Upgrade();
                        }
                    } else if (readMessage.equals(DATA_OK)) {
                        Upgrade_Manager.Data_Confirmed = true;
                    } else if (readMessage.equals(DATA_FAIL)) {
                        Upgrade_Manager.Data_Not_Confirmed = true;
                        Upgrade_Manager.Start_Upgrade = false;
                        Upgrade_Device_Status = false;
                    } else if(readMessage.equals(getString(R.string.Module_Dual_Signature))
                            || readMessage.equals(getString(R.string.Module_Mono_Signature))
                            || (readMessage.startsWith(getString(R.string.Slot_Signature)))
                            || (readMessage.equals("REIKA_READY"))){
                        // Slot Found, read numbers of slot and signature //
                        Dev_Selector=true;
                        // A slot signature followed by more text carries a type number after index
                        // 10: 10, 12 and 13 pick the types whose parameter classes are
                        // Parametri_M8, Parametri_EP2500 and Parametri_M9. Another number leaves
                        // ModuleType unchanged.
                        if(readMessage.startsWith(getString(R.string.Slot_Signature))) {
                            if (readMessage.length() > 10) {
                                switch (Integer.valueOf(readMessage.substring(10))) {
                                    case 10: {
                                        // M8 or I5UP
                                        ModuleType = "M8";
                                    }
                                    break;
                                    case 12: {
                                        // EP2500
                                        ModuleType = "EP2500";
                                    }
                                    break;
                                    case 13: {
                                        ModuleType = "M9";
                                        // M9
                                    }
                                    break;
                                }
                            }else{
                                // Slot signature of ten characters or fewer.
                                ModuleType = "OLD_SLOT";
                            }
                        }else{
                            // Other signatures: the whole reply becomes ModuleType and the device
                            // is handled as a plain module.
                            ModuleType = readMessage;
                            Dev_Selector=false;
                        }

                        // Handshake done: SPP_STATUS 1 lets the loop request status.
                        SPP_STATUS = 1;
                        Request_Pending = false;
                        textView.setText(getString(R.string.bt_connection_good) + mConnectedDeviceName);
                        if(progressDialog2 !=null) {
                            progressDialog2.dismiss();
                        }
                    }else if (readMessage.endsWith("*")) {
                        // Replies ending in '*': the module phone, when present, is the text
                        // between "&phone=" and "&comando", e.g. "...&phone=3912345678&comando..."
                        // gives "3912345678".
                        Received_Response = readMessage;
                        //Analyze Data and find Parameters phone number
                        int N = readMessage.indexOf("&phone=");
                        int M = readMessage.indexOf("&comando");
                        if (N >= 0 && M >= 0) {
                            if (N < M) {
                                BT_Device_Phone_Number = readMessage.substring(N + 7, M);
                            }
                        }
                        // Parsing starts at the first '*', so any text before it is skipped.
                        int Index_Value = readMessage.indexOf('*');
                        String Value_Parameter_Read = readMessage.substring(Index_Value);
                        int Data = Parser_Module_Command(Value_Parameter_Read);
                        // Valid reply: clear the pending flags and delete the queued row, which is
                        // what lets the idle branch move to the next command. A rejected reply
                        // leaves everything pending until the timeout.
                        if (Data != -1) {
                            Request_Pending = false;
                            Command_Pending = false;
                            // clean table in the case of valid comm response
                            Cmd_db.openToRead();
                            Cmd_db.Delete_First_Msg();
                            Cmd_db.close();
                            if(Rec_Cmd == 101) {
                                // After a status reply from firmware above 200008, e.g. 201005,
                                // the extra-data request is queued.
                                if(Device_Firmware > 200008){
                                    Cmd_db.openToWrite();
                                    Cmd_Request = CMD_EXTRADATA_DEVICE;
                                    // Call command Extra Data on BT Module
                                    BT_pending_command = 882;
                                    Cmd_db.insert(Cmd_Request);
                                    Cmd_db.close();
                                }
                            }
                        }
                        // Close the dialog and return to idle, except during a slot download
                        // (states from 0xA0) or a batch write, which close it themselves.
                        if (progressDialog2 != null && Stato_Richesta_Dati < 0xA0 && !Write_in_progress) {
                            progressDialog2.dismiss();
                            Stato_Richesta_Dati = 0;
                        }

                    }
                }
                break;
                case 4: // Device name
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    break;
                case 5: // Toast
                    if (null != getApplicationContext()) {
                        Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /* Server access handler
    * Open a ProgressDialog, and wait for a reply. A timer close Dialog
    * Using Volley Services
    * State 0: request machine models
    * State 1: wait models response
    * State 2: request customer modules
    * State 3: wait server response
    * State 20: send the first buffered message to the server
    */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // try/finally keeps the 100 ms repost even when a step throws.
            try {
                // Counted every tick; states 1 and 3 give up at 2000 ticks (about 200 s).
                UserTimeout++;
                // MACHINE STATE SWITCH
                if (Access_Verify) {
                    switch (Access_FSM) {
                    // Models come first because postListener maps each module's model number to a
                    // name from this list.
                    case 0: {
                        if (isNetworkAvailable()) {
                            Access_FSM = 1;
                            progressDialog = ProgressDialog.show(Main_Menu_Activity.this, "Ricerca Dispositivi", getString(R.string.Messaggio_Wait));
                            // Start the request
                            UserTimeout = 0;
                            mRequestQueue = Volley.newRequestQueue(Main_Menu_Activity.this);

                            // Only the password is URI-encoded; the user name goes in as stored.
                            String API_URL_API = Server_Address.Main_Server_Address + API_MODULI_START + User_name
                                    + API_MODULI_LIC + Uri.encode(User_Password) + API_MODULI_ID;

                            JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, API_URL_API, Obj_New,
                                    module_postListener, errorListener);
                            mRequestQueue.add(getRequest);

                        } else {
                            Toast.makeText(getApplicationContext(), R.string.Messaggio_Rete, Toast.LENGTH_LONG).show();
                            Access_Verify = false;
                            Access_FSM = 0;
                        }
                    }
                    break;
                    case 1: {
                        // On timeout the request queue is stopped and the machine stops running,
                        // with Access_FSM left at 1.
                        if (UserTimeout >= 2000) {
                            Toast.makeText(getApplicationContext(), R.string.Messaggio_Timeout_Rete, Toast.LENGTH_LONG).show();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (mRequestQueue != null) {
                                mRequestQueue.stop();
                            }
                            Access_Verify = false;
                        }
                        if (Database_Status == ACCESS_OK || Database_Status == ACCESS_FAIL) {
                            //If data are readed on time go to state 2 reading record
                            if (Database_Status == ACCESS_OK) {
                                // Models received: ask for the customer's modules next.
                                Access_FSM = 2;
                            } else {
                                // Network response Error
                                Access_Verify = false;
                                // On failure the dialog stays open if an upload run still owns it.
                                if (progressDialog != null) {
                                    if (!Server_com_in_progress) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }
                        }
                    }
                    break;
                    case 2: {
                        Access_FSM = 3;
                        UserTimeout = 0;
                        // Cleared so state 3 waits for this response, not for the earlier models
                        // result.
                        Database_Status = 0;
                        // Start the request
                        mRequestQueue = Volley.newRequestQueue(Main_Menu_Activity.this);

                        String API_URL_API_2 = Server_Address.Main_Server_Address + API_MODULI_START + User_name
                                + API_MODULI_LIC + Uri.encode(User_Password) + API_MODULI_CHECK + API_MODULI_END + Customer_Id;

                        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, API_URL_API_2, Obj_New,
                                postListener, errorListener);
                        mRequestQueue.add(getRequest);
                    }
                    break;
                    // Shared wait for the module list and for uploads; either listener's result
                    // ends the machine run.
                    case 3: {
                        if (UserTimeout >= 2000) {
                            Toast.makeText(getApplicationContext(), R.string.Messaggio_Timeout_Rete, Toast.LENGTH_LONG).show();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (mRequestQueue != null) {
                                mRequestQueue.stop();
                            }
                            Access_Verify = false;
                        }
                        if (Database_Status == ACCESS_OK || Database_Status == ACCESS_FAIL) {
                            // Response received
                            Access_Verify = false;
                            if (progressDialog != null) {
                                if (!Server_com_in_progress) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                    }
                    break;
                    // Upload: GET the queued URL; the success listener deletes it from Msg_db. Any
                    // previous upload queue is stopped before a new one is made.
                    case 20: {
                        if (isNetworkAvailable()) {
                            Access_FSM = 3;
                            // Reuses the server dialog across uploads and reopens it when it was
                            // closed.
                            if (progressDialog == null) {
                                progressDialog = ProgressDialog.show(Main_Menu_Activity.this, "Aggiornamento Server", getString(R.string.Messaggio_Wait));
                            } else {
                                if (!progressDialog.isShowing()) {
                                    progressDialog = ProgressDialog.show(Main_Menu_Activity.this, "Aggiornamento Server", getString(R.string.Messaggio_Wait));
                                }
                            }
                            // Start the request
                            UserTimeout = 0;
                            if (mRequestQueue_Server != null) mRequestQueue_Server.stop();
                            mRequestQueue_Server = Volley.newRequestQueue(Main_Menu_Activity.this);

                            StringRequest postRequest = new StringRequest(Request.Method.GET, Messagge_to_Server,
                                    createMyReqSuccessListener(), createMyReqErrorListener());
                            mRequestQueue_Server.add(postRequest);

                        }else{
                            Toast.makeText(getApplicationContext(), R.string.Messaggio_Rete, Toast.LENGTH_LONG).show();
                            // No network: the machine stops running in state 20.
                            Access_Verify = false;
                            Access_FSM = 20;
                        }
                    }
                    break;
                    default:
                        break;
                }
                }

                if (Access_Error) {
                    Access_Error = false;
                }
            } finally {
                Net_Stat_handler.postDelayed(mStatusChecker, 100);
            }
        }
    };

    /**
     * Shared error listener for both JSON requests; states 1 and 3 read the failure.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(Main_Menu_Activity.this, R.string.Messaggio_volley_error, Toast.LENGTH_SHORT).show();
            Database_Status = ACCESS_FAIL;
        }
    };

    /**
     * Module list: reads the "moduli" array into the static lists, builds the rows, and selects a
     * module when there is exactly one.
     */
    private Response.Listener<JSONObject> postListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                subObj = response.getJSONArray("moduli");
                int size = subObj.length();
                for (int i = 0; i < subObj.length();i++){
                    JSONObject json_obj = subObj.getJSONObject(i);
                    // getString throws JSONException when a field is missing, which ends parsing
                    // and reports failure.
                    Modulo_Battute.add(i,json_obj.getString("battute"));
                    String Telefono = json_obj.getString("telefono");
                    Modulo_Phone.add(i,Telefono);
                    String Stato = json_obj.getString("macchina_attiva");
                    Modulo_Stato.add(i,Stato);
                    String Modello = json_obj.getString("modello_macchina");
                    Modulo_Modello.add(i,Modello);
                    String Gruppo = json_obj.getString("macchina_gruppo");
                    Modulo_Gruppo.add(i,Gruppo);
                    String Matricola = json_obj.getString("matricola_macchina");
                    Modulo_Matricola.add(i,Matricola);
                    String lavaggio = json_obj.getString("secondi_lavaggio");
                    Modulo_Lavaggio.add(i,lavaggio);
                    String Sottoscorta = json_obj.getString("battute_sottoscorta");
                    Modulo_Sottoscorta.add(i,Sottoscorta);
                    String Limiti = json_obj.getString("no_limite_battute");
                    Modulo_Mode.add(i,Limiti);
                    String Latitudine = json_obj.getString("lt");
                    Modulo_Latitude.add(i,Latitudine);
                    String Longitudine = json_obj.getString("lg");
                    Modulo_Longitude.add(i,Longitudine);
                }

                lview_moduli = (ListView) findViewById(R.id.Customer_Device);
                ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> map = new HashMap<String, String>();
                // The row lists are rebuilt from scratch for each response.
                Modulo_Lista.clear();
                Modulo_Lista_Battute.clear();
                Modulo_Lista_Sottoscorta.clear();
                Modulo_Lista_Mode.clear();
                Macchina_di_Gruppo = false;
                Stato_Geo = 0;
                Geo_db.openToRead();
                for (int cnt = 0; cnt<subObj.length();cnt++){
                    // Group "1" entries get no row: each one resets Modulo_Lista_Battute to its
                    // own shot count and sets Macchina_di_Gruppo, after which later rows stop
                    // adding per-row shot, stock and mode values.
                    if(Modulo_Gruppo.get(cnt).equals("1")){
                        Modulo_Lista_Battute.clear();
                        Modulo_Lista_Battute.add(Modulo_Battute.get(cnt));
                        Modulo_Lista_Mode.add(Modulo_Mode.get(cnt));
                        Macchina_di_Gruppo = true;
                    }
                    // Gruppo "0" and "2" entries become rows; state "1" shows the lock image,
                    // anything else the key image.
                    if ((Modulo_Gruppo.get(cnt).equals("2")) || Modulo_Gruppo.get(cnt).equals("0")) {
                        if (!Modulo_Stato.get(cnt).equals("1")) {
                            map.put("Immagine", R.drawable.key_image + "");
                        } else {
                            map.put("Immagine", R.drawable.klock_image + "");
                        }
                        map.put("Numero", Modulo_Phone.get(cnt));
                        // Parameter value to check if Module has been geolocalized
                        if (Geo_db.getProfilesCount() != 0) {
                            // A module counts as located when Geo_db holds a row for its phone.
                            Test_Ret_phone = Geo_db.Get_Module(Modulo_Phone.get(cnt));
                        } else {
                            Test_Ret_phone = null;
                        }
                        if (Test_Ret_phone != null) {
                            try {
                                if (Test_Ret_phone.moveToLast()){
                                    Stato_Geo = 1;
                                }
                            } catch (Exception e ){
                                e.printStackTrace();
                            }
                        }
                        if (Test_Ret_phone != null) {
                            Test_Ret_phone.close();
                        }
                        // Model number n shows Device_Name.get(n - 1); 0 or a number beyond the
                        // list shows the not-found text, e.g. model 3 with five names shows the
                        // third name.
                        int mod_num = Integer.valueOf(Modulo_Modello.get(cnt));
                        if (Device_Name.size()>=mod_num) {
                            if (mod_num > 0) {
                                map.put("Modello", Device_Name.get(mod_num - 1));
                            } else {
                                map.put("Modello", getString(R.string.Machine_not_find));
                            }
                        }else{
                            map.put("Modello", getString(R.string.Machine_not_find));
                        }

                        map.put("Matricola", Modulo_Matricola.get(cnt));
                        listItem.add(map);
                        map = new HashMap<String, String>();
                        Modulo_Lista.add(Modulo_Phone.get(cnt));
                        if(!Macchina_di_Gruppo){
                            Modulo_Lista_Battute.add(Modulo_Battute.get(cnt));
                            Modulo_Lista_Sottoscorta.add(Modulo_Sottoscorta.get(cnt));
                            Modulo_Lista_Mode.add(Modulo_Mode.get(cnt));
                        }
                    }
                }
                Geo_db.close();
                ImageButton button_geolocation = (ImageButton)findViewById(R.id.imageButton_Geo);
                if(Stato_Geo!=0){
                    button_geolocation.setVisibility(View.VISIBLE);
                }else{
                    button_geolocation.setVisibility(View.INVISIBLE);
                }
                SimpleAdapter mSimpleAdapter = new SimpleAdapter(Main_Menu_Activity.this, listItem,
                        R.layout.listview_row_moduli,
                        new String[] {"Immagine", "Numero", "Modello", "Matricola"},
                        new int[] {R.id.stato_image_modulo,  R.id.Modulo_Numero, R.id.Modulo_Modello, R.id.Modulo_Matricola}
                );
                lview_moduli.setAdapter(mSimpleAdapter);
                // Counts every array element, group "1" entries included.
                Number_of_Devices = subObj.length();
                if(Number_of_Devices==0){
                    Toast.makeText(Main_Menu_Activity.this, R.string.messagge_NO_Moduli, Toast.LENGTH_SHORT).show();
                    Module_selected = 0;
                }else{
                    // A single module is selected at once; with several, BT_Device_Name points at
                    // the first row and Module_selected is left as it was.
                    if (Number_of_Devices==1) {
                        Module_selected = 1;
                        BT_Device_Name = Modulo_Lista.get(0);
                    }else{
                        BT_Device_Name = Modulo_Lista.get(0);
                    }
                }
                // Reported after the list is built, so state 1 or 3 moves on only with the rows in
                // place.
                Database_Status = ACCESS_OK;
            } catch (JSONException e) {
                e.printStackTrace();
                Database_Status = ACCESS_FAIL;
            }
        }
    };

    /**
     * Machine models: Device_Name is rebuilt in response order, and state 1 then moves to the
     * module request.
     */
    private Response.Listener<JSONObject> module_postListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                subObj = response.getJSONArray("modelli_macchine");
                int size = subObj.length();
                Device_Name.clear();
                for (int cnt = 0; cnt<subObj.length();cnt++){
                    JSONObject json_obj = subObj.getJSONObject(cnt);
                    String Device = json_obj.getString("id");
                    Device_ID.add(cnt,Device);
                    String Name = json_obj.getString("nome_macchina");
                    Device_Name.add(cnt, Name);
                }
                Database_Status = ACCESS_OK;
            } catch (JSONException e) {
                e.printStackTrace();
                Database_Status = ACCESS_FAIL;
            }
        }
    };

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Success: the message leaves the queue only now, so a failed upload stays queued
                // and is offered again by Get_First_Msg.
                Write_To_http = false;
                Msg_db.openToRead();
                Msg_db.Delete_First_Msg();
                Msg_db.close();
                // Ends the state 3 wait.
                Database_Status = ACCESS_OK;
            }
        };
    }

    private Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Timeout and no-connection are tested before the general network case because in
                // Volley NoConnectionError is a subclass of NetworkError.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(Main_Menu_Activity.this, "Network Timeout", Toast.LENGTH_SHORT).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(Main_Menu_Activity.this, "Auth Failure", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(Main_Menu_Activity.this, "Server Error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(Main_Menu_Activity.this, "Network Error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(Main_Menu_Activity.this, "Parser Error", Toast.LENGTH_SHORT).show();
                }
                // A failed upload keeps its message queued and frees the slot for the next
                // attempt.
                Database_Status = ACCESS_FAIL;
                Write_To_http = false;
            }
        };
    }

    /**
     * True only when an active network reports itself connected; with no active network
     * getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Invoice and delivery-note chooser on the three-button layout: the first button opens
     * Fatture_Activity and the second DDT_Activity, both with the customer id and name.
     */
    public void Scelta_Amministrazione() {

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflator = getLayoutInflater();
        View dialogLayout = inflator.inflate(R.layout.cust_dialog_tristate, null);
        alert.setView(dialogLayout);
        TextView title = new TextView(this);
        // You can customize your Title here
        title.setText(getString(R.string.Fatture_DDT_Title));
        title.setBackgroundColor(Color.parseColor("#1099cc"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);

        alert.setCustomTitle(title);
        alert.setMessage(getString(R.string.Fatture_DDT_Msg));
        // Set Positive Button
        Button Mobile = (Button) dialogLayout.findViewById(R.id.btnMobile);
        Button Fisso = (Button) dialogLayout.findViewById(R.id.btnFisso);
        Button Esci = (Button) dialogLayout.findViewById(R.id.btnEsci);
        Mobile.setText(getString(R.string.Butt_Fatture));
        Fisso.setText(getString(R.string.Butt_Bolle));
        Esci.setText(getString(R.string.Butt_Exit));
        final AlertDialog b_dialog = alert.create();

        b_dialog.onBackPressed();

        b_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                b_dialog.cancel();
            }
        });
        Fisso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Cliente = new Intent(getApplicationContext(), DDT_Activity.class);
                Cliente.putExtra("DB_customerID", Customer_Id);
                Cliente.putExtra("DB_customer_Name", Customer_Name);
                startActivity(Cliente);
                overridePendingTransition(R.anim.from_left, R.anim.from_right);
                b_dialog.cancel();
            }
        });
        Mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Cliente = new Intent(getApplicationContext(), Fatture_Activity.class);
                Cliente.putExtra("DB_customerID", Customer_Id);
                Cliente.putExtra("DB_customer_Name", Customer_Name);
                startActivity(Cliente);
                overridePendingTransition(R.anim.from_left, R.anim.from_right);
                b_dialog.cancel();
            }
        });
        Esci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b_dialog.cancel();
            }
        });
        b_dialog.show();
    }

    // Function_Start 85: technician mode, otherwise offline mode
    public void SubFunction_Lock_Unlock_Offline(final int Function_Start) {

        // Three-button chooser: the second button opens Lock_Unlock, the first opens
        // OfflineActivity in technician mode when Function_Start is 85 and in offline mode
        // otherwise, with the result handled under REQUEST_OFFLINE.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflator = getLayoutInflater();
        View dialogLayout = inflator.inflate(R.layout.cust_dialog_tristate, null);
        alert.setView(dialogLayout);
        TextView title = new TextView(this);
        // You can customize your Title here
        title.setText(getString(R.string.LU_OFFLINE_Title));
        title.setBackgroundColor(Color.parseColor("#1099cc"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        alert.setCustomTitle(title);
        alert.setMessage(getString(R.string.LU_OFFLINE_Msg));
        // Set Positive Button
        Button Button_Pos = (Button) dialogLayout.findViewById(R.id.btnMobile);
        Button Button_Neg = (Button) dialogLayout.findViewById(R.id.btnFisso);
        Button Esci = (Button) dialogLayout.findViewById(R.id.btnEsci);
        Button_Neg.setText(R.string.LU_OFFLINE_POS);
        Button_Pos.setText(R.string.LU_OFFLINE_NEG);
        Esci.setText(getString(R.string.Butt_Exit));
        final AlertDialog b_dialog = alert.create();
        b_dialog.onBackPressed();

        b_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                b_dialog.cancel();
            }
        });
        Button_Neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b_dialog.cancel();
                Lock_Unlock();
            }
        });
        Button_Pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b_dialog.cancel();
                Intent ddt = new Intent(getApplicationContext(), OfflineActivity.class);
                if (Function_Start == 85) {
                    ddt.putExtra("Mode", "Tech");
                } else {
                    ddt.putExtra("Mode", "Offline");
                }
                startActivityForResult(ddt, REQUEST_OFFLINE);
                overridePendingTransition(R.anim.from_left, R.anim.from_right);
            }
        });
        Esci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b_dialog.cancel();
            }
        });
        b_dialog.show();
    }

    /* Blocca / Sblocca dispositivo
     */
    public void Lock_Unlock() {

        // Lock and unlock chooser: the second button queues the lock command and the first the
        // unlock one. Commands queued while the link is down are dropped when the next connection
        // clears the queue.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflator = getLayoutInflater();
        View dialogLayout = inflator.inflate(R.layout.cust_dialog_tristate, null);
        alert.setView(dialogLayout);
        TextView title = new TextView(this);
        // You can customize your Title here
        title.setText(getString(R.string.LU_DDT_Title));
        title.setBackgroundColor(Color.parseColor("#1099cc"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        alert.setCustomTitle(title);
        alert.setMessage(getString(R.string.LU_DDT_Msg));
        // Set Positive Button
        Button Button_Pos = (Button) dialogLayout.findViewById(R.id.btnMobile);
        Button Button_Neg = (Button) dialogLayout.findViewById(R.id.btnFisso);
        Button Esci = (Button) dialogLayout.findViewById(R.id.btnEsci);
        Button_Neg.setText(R.string.LU_POS);
        Button_Pos.setText(R.string.LU_NEG);
        Esci.setText(getString(R.string.Butt_Exit));
        final AlertDialog b_dialog = alert.create();
        b_dialog.onBackPressed();

        b_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                b_dialog.cancel();
            }
        });
        Button_Neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send Command
                Cmd_db.openToWrite();
                Cmd_Request = CMD_LOCK_DEVICE;
                Cmd_db.insert(Cmd_Request);
                Cmd_db.close();
                BT_pending_command = 4;
                b_dialog.cancel();
            }
        });
        Button_Pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send Command
                Cmd_db.openToWrite();
                Cmd_Request = CMD_UNLOCK_DEVICE;
                Cmd_db.insert(Cmd_Request);
                Cmd_db.close();
                BT_pending_command = 5;
                b_dialog.cancel();
            }
        });
        Esci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b_dialog.cancel();
            }
        });
        b_dialog.show();
    }


    /* Attiva / Disattiva allarme
     */
    public void Alarm_Manager() {

        // Alarm chooser: the second button queues alarm on and the first alarm off; replies 881
        // and 880 update the icon.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflator = getLayoutInflater();
        View dialogLayout = inflator.inflate(R.layout.cust_dialog_tristate, null);
        alert.setView(dialogLayout);
        TextView title = new TextView(this);
        // You can customize your Title here
        title.setText(getString(R.string.Alarm_Title));
        title.setBackgroundColor(Color.parseColor("#1099cc"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        alert.setCustomTitle(title);
        alert.setMessage(getString(R.string.Alarm_Msg));
        // Set Positive Button
        Button Button_Pos = (Button) dialogLayout.findViewById(R.id.btnMobile);
        Button Button_Neg = (Button) dialogLayout.findViewById(R.id.btnFisso);
        Button Esci = (Button) dialogLayout.findViewById(R.id.btnEsci);
        Button_Neg.setText(R.string.Alarm_ON);
        Button_Pos.setText(R.string.Alarm_Off);
        Esci.setText(getString(R.string.Butt_Exit));
        final AlertDialog b_dialog = alert.create();
        b_dialog.onBackPressed();

        b_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                b_dialog.cancel();
            }
        });
        Button_Neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send Command
                Cmd_db.openToWrite();
                Cmd_Request = CMD_ALARM_ON;
                Cmd_db.insert(Cmd_Request);
                Cmd_db.close();
                BT_pending_command = 881;
                b_dialog.cancel();
            }
        });
        Button_Pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send Command
                Cmd_db.openToWrite();
                Cmd_Request = CMD_ALARM_OFF;
                Cmd_db.insert(Cmd_Request);
                Cmd_db.close();
                BT_pending_command = 880;
                b_dialog.cancel();
            }
        });
        Esci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b_dialog.cancel();
            }
        });
        b_dialog.show();
    }

    /* Consenso chiamata al Cliente
     * Permette di scegliere se chiamare il mobile del cliente
     * oppure il suo telefono fisso
     */
    public void Consenso() {

        // Call chooser: ACTION_DIAL only opens the dialler with the number filled in, so no call
        // permission is needed; devices without telephony get a message instead.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflator = getLayoutInflater();
        View dialogLayout = inflator.inflate(R.layout.cust_dialog_tristate, null);
        alert.setView(dialogLayout);
        TextView title = new TextView(this);
        // You can customize your Title here
        title.setText(getString(R.string.Call_Title));
        title.setBackgroundColor(Color.parseColor("#1099cc"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        alert.setCustomTitle(title);
        alert.setMessage(getString(R.string.Call_Msg));
        // Set Positive Button
        Button Mobile = (Button) dialogLayout.findViewById(R.id.btnMobile);
        Button Fisso = (Button) dialogLayout.findViewById(R.id.btnFisso);
        Button Esci = (Button) dialogLayout.findViewById(R.id.btnEsci);
        Mobile.setText(getString(R.string.Butt_Mobile)+"\r\n"+Customer_Mobile);
        Fisso.setText(getString(R.string.Butt_Fisso)+"\r\n"+Customer_Phone);
        Esci.setText(getString(R.string.Butt_Exit));
        final AlertDialog b_dialog = alert.create();
        b_dialog.onBackPressed();

        b_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                b_dialog.cancel();
            }
        });

        Mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + Customer_Mobile));
                    b_dialog.cancel();
                    startActivity(intent);
                    Main_Menu_Activity.this.overridePendingTransition(R.anim.from_left, R.anim.from_right);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.Tel_no_available, Toast.LENGTH_LONG).show();
                }
            }
        });
        Fisso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + Customer_Phone));
                    b_dialog.cancel();
                    startActivity(intent);
                    Main_Menu_Activity.this.overridePendingTransition(R.anim.from_left, R.anim.from_right);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.Tel_no_available, Toast.LENGTH_LONG).show();
                }
            }
        });
        Esci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b_dialog.cancel();
            }
        });
        b_dialog.show();

    }
    /* Scelta aggiornamento firmware
     * Permette di scegliere se aggiornare il modulo oppure lo slot
     */
    public void Consenso_Aggiornamento() {

        // Module (1) or slot (2) upgrade chooser; it stops runnable_Code before starting
        // UpgradeActivity, and onResume restarts it on return.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflator = getLayoutInflater();
        View dialogLayout = inflator.inflate(R.layout.cust_dialog_tristate, null);
        alert.setView(dialogLayout);
        TextView title = new TextView(this);
        // You can customize your Title here
        title.setText(getString(R.string.Upgrade_Title));
        title.setBackgroundColor(Color.parseColor("#1099cc"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        alert.setCustomTitle(title);
        alert.setMessage(getString(R.string.Upgrade_Msg));
        // Set Positive Button
        Button Button_Pos = (Button) dialogLayout.findViewById(R.id.btnMobile);
        Button Button_Neg = (Button) dialogLayout.findViewById(R.id.btnFisso);
        Button Esci = (Button) dialogLayout.findViewById(R.id.btnEsci);
        Button_Pos.setText(getString(R.string.Butt_Modulo));
        Button_Neg.setText(getString(R.string.Butt_Slot));
        Esci.setText(getString(R.string.Butt_No_Sel));
        final AlertDialog b_dialog = alert.create();
        b_dialog.onBackPressed();

        b_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                b_dialog.cancel();
            }
        });

        Button_Pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade_handler.removeCallbacks(runnable_Code);
                Intent Aggiornamento = new Intent(getApplicationContext(), UpgradeActivity.class);
                Aggiornamento.putExtra("Device", ModuleType);
                Aggiornamento.putExtra("Selection", "1");
                b_dialog.cancel();
                startActivity(Aggiornamento);
                Main_Menu_Activity.this.overridePendingTransition(R.anim.from_left, R.anim.from_right);
            }
        });
        Button_Neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade_handler.removeCallbacks(runnable_Code);
                Intent Aggiornamento = new Intent(getApplicationContext(), UpgradeActivity.class);
                Aggiornamento.putExtra("Device", ModuleType);
                Aggiornamento.putExtra("Selection", "2");
                b_dialog.cancel();
                startActivity(Aggiornamento);
                Main_Menu_Activity.this.overridePendingTransition(R.anim.from_left, R.anim.from_right);
            }
        });
        Esci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b_dialog.cancel();
            }
        });
        b_dialog.show();
    }
    // Return true if the service is enabled
    private boolean isLocationEnabled() {
        // Checks the GPS provider only; network location is not considered.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Asks the user to enable location and opens the location settings screen on OK.
     */
    private void showAlert()
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflator = getLayoutInflater();
        View dialogLayout = inflator.inflate(R.layout.cust_dialog_yes_no, null);
        alert.setView(dialogLayout);
        TextView title = new TextView(this);
        // You can customize your Title here
        title.setText(getString(R.string.Enable_Geo));
        title.setBackgroundColor(Color.parseColor("#1099cc"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        alert.setCustomTitle(title);
        alert.setMessage(getString(R.string.Enable_Geo_Msg));
        // Set Positive Button
        Button Ok = (Button) dialogLayout.findViewById(R.id.btnOk);
        Button No = (Button) dialogLayout.findViewById(R.id.btnExit);
        final AlertDialog b_dialog = alert.create();
        b_dialog.onBackPressed();
        b_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                b_dialog.cancel();
            }
        });
        Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open action Window setting for GPS
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                b_dialog.cancel();
                startActivity(i);
            }
        });
        No.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b_dialog.cancel();
            }
        });
        b_dialog.show();
    }


    /**
     * Geolocation chooser: show the last known position on a map, take a position from the phone's
     * GPS, or ask the module for its own coordinates.
     */
    public void Select_Localization(){

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflator = getLayoutInflater();
        View dialogLayout = inflator.inflate(R.layout.geolocation, null);
        alert.setView(dialogLayout);
        TextView title = new TextView(this);
        // You can customize your Title here
        title.setText("SELEZIONA GEOLOCALIZZAZIONE");
        title.setBackgroundColor(Color.parseColor("#1099cc"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        alert.setCustomTitle(title);
        // Set Positive Button
        Button Map = (Button) dialogLayout.findViewById(R.id.dialog_geo_map);
        Button GPS = (Button) dialogLayout.findViewById(R.id.dialog_geo_gps);
        Button Sb = (Button) dialogLayout.findViewById(R.id.dialog_geo_module);
        Button Exit = (Button) dialogLayout.findViewById(R.id.dialog_geo_exit);
        final AlertDialog b_dialog = alert.create();
        b_dialog.onBackPressed();
        b_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
            }
        });
        Map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mappa = new Intent(getApplicationContext(), MapsActivity.class);
                // Uses the static coordinates as they stand; before any position is known they are
                // 0.
                mappa.putExtra("LAT", latitudeGPS);
                mappa.putExtra("LON", longitudeGPS);
                if(Module_selected>0){
                    mappa.putExtra("Device_Name", Modulo_Lista.get(Module_selected - 1));
                }else{
                    mappa.putExtra("Device_Name", "Dati GPS");
                }
                startActivity(mappa);
                overridePendingTransition(R.anim.from_left, R.anim.from_right);
            }
        });
        GPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isLocationEnabled())
                    showAlert();
                else {
                    Geo_Status = 1;
                    try {
                        // Updates at most every 1000 ms or 5 m; locationListenerGPS removes itself
                        // after the first position. SecurityException is thrown when location
                        // permission has not been granted.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, locationListenerGPS);
                        progressDialog_geo = ProgressDialog.show(Main_Menu_Activity.this, "Geolocalizzazione in corso", "Attendere prego...");
                    }catch (SecurityException ex){
                        Toast.makeText(getApplicationContext(), R.string.Permessi_GPS, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Sb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isLocationEnabled())
                    showAlert();
                else {
                    if (SPP_STATUS == 1 && Stato_Connessione_Modulo == 1) {
                        Cmd_db.openToWrite();
                        // The module's answer, reply 41, only updates the static coordinates; it
                        // is not stored or uploaded.
                        Cmd_Request = REQUEST_COORDINATES;
                        Cmd_db.insert(Cmd_Request);
                        Cmd_db.close();
                        BT_pending_command = 41;
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.Connected_Device, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Exit.setOnClickListener(new View.OnClickListener() { //RITORNO ALLA MAIN ACTIVITY
            @Override
            public void onClick(View v) {
                b_dialog.cancel();
            }
        });
        b_dialog.show();
    }

    /**
     * Erogazioni chooser: the second button opens the editor for the selected module, the first
     * reads the values from the device.
     */
    public void Change_Magazzino(){
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflator = getLayoutInflater();
        View dialogLayout = inflator.inflate(R.layout.cust_dialog_tristate, null);
        alert.setView(dialogLayout);
        TextView title = new TextView(this);
        // You can customize your Title here
        title.setText(getString(R.string.Download_Mag));
        title.setBackgroundColor(Color.parseColor("#1099cc"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        alert.setCustomTitle(title);
        alert.setMessage(getString(R.string.Download_Mag_Msg));
        // Set Positive Button
        Button Button_Pos = (Button) dialogLayout.findViewById(R.id.btnMobile);
        Button Button_Neg = (Button) dialogLayout.findViewById(R.id.btnFisso);
        Button Esci = (Button) dialogLayout.findViewById(R.id.btnEsci);
        Button_Neg.setText(R.string.Download_POS);
        Button_Pos.setText(R.string.Download_NEG);
        Esci.setText(getString(R.string.Butt_Exit));
        final AlertDialog b_dialog = alert.create();
        b_dialog.onBackPressed();

        b_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                b_dialog.cancel();
            }
        });
        Button_Neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the erogazioni editor for the selected module
                if(Module_selected!=0) {

                    Intent Replenish = new Intent(getApplicationContext(), Modifica_Erogazioni_Activity.class);
                    if (Module_selected > 0) {
                        Replenish.putExtra("PHONE_NUMBER", Modulo_Lista.get(Module_selected - 1));
                        // Plain machines pass 0 shots, the row's stock threshold and GRUPPO from
                        // the row's limit flag ("1" gives TRUE). With no flags loaded, offline
                        // screens derive GRUPPO from the offline mode, prepaid giving FALSE, and
                        // online screens report a parameter error.
                        if(!Macchina_di_Gruppo) {
                            Replenish.putExtra("BATTUTE", 0);
                            Replenish.putExtra("SOTTOSCORTA", Modulo_Lista_Sottoscorta.get(Module_selected - 1));
                            if (!Modulo_Lista_Mode.isEmpty()) {
                                if ((Modulo_Lista_Mode.get(Module_selected - 1)).equals("1")) {
                                    Replenish.putExtra("GRUPPO", "TRUE");
                                } else {
                                    Replenish.putExtra("GRUPPO", "FALSE");
                                }
                                startActivityForResult(Replenish, REQUEST_EROGAZIONI);
                                overridePendingTransition(R.anim.from_left, R.anim.from_right);
                            } else {
                                if (Customer_Mode.equals("OFFLINE")) {
                                    if (OfflineActivity.Off_Line_Mode.toUpperCase().equals("PREPAGATO")) {
                                        Replenish.putExtra("GRUPPO", "FALSE");
                                    } else {
                                        Replenish.putExtra("GRUPPO", "TRUE");
                                    }
                                    startActivityForResult(Replenish, REQUEST_EROGAZIONI);
                                    overridePendingTransition(R.anim.from_left, R.anim.from_right);
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.Errore_Parametri, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }else{ //Macchina di gruppo lascia vuoto il parametro
                            // Group machines pass the shared shot count and an empty stock
                            // threshold.
                            Replenish.putExtra("BATTUTE", Modulo_Lista_Battute.get(0));
                            Replenish.putExtra("SOTTOSCORTA", "");
                            Replenish.putExtra("GRUPPO", "TRUE");
                            startActivityForResult(Replenish, REQUEST_EROGAZIONI);
                            overridePendingTransition(R.anim.from_left, R.anim.from_right);
                        }
                    }
                }else{
                    Toast.makeText(getApplicationContext(), R.string.Select_Device, Toast.LENGTH_SHORT).show();
                }
                b_dialog.cancel();
            }
        });
        Button_Pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read erogazioni from the device
                if(SPP_STATUS == 1 && Stato_Connessione_Modulo== 1 && Module_selected!=0) {
                    // Reading requires a live link and a selected module.
                    Request_Erogazioni();
                }else{
                    if(Module_selected==0){
                        Toast.makeText(getApplicationContext(), R.string.Select_Device, Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(getApplicationContext(), R.string.Connected_Device, Toast.LENGTH_SHORT).show();
                    }
                }
                b_dialog.cancel();
            }
        });
        Esci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b_dialog.cancel();
            }
        });
        b_dialog.show();
    }

    /**
     * Shows values 0 to 7 of Erogazioni and can upload them: with a module phone of at least
     * twelve characters, eight server URLs are queued, one per value with a one-based three-digit
     * index, e.g. value 150 at index 0 ends "*2|220|150|0|001*", and then the reset-all command is
     * queued for the device.
     */
    public void Display_Erog(){

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflator = getLayoutInflater();
        View dialogLayout = inflator.inflate(R.layout.display_erogazioni, null);
        alert.setView(dialogLayout);
        ListView Erogazioni_ListView = (ListView) dialogLayout.findViewById(R.id.listview_erogazioni);
        ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        // Each row needs its own map, so a fresh one is made after every add.
        for(int i = 0; i<8;i++) {
                map.put("Parametro", Integer.toString(i));
                map.put("Valore", Integer.toString(Erogazioni[i]));
                listItem.add(map);
                map = new HashMap<String, String>();
        }
        // a SimpleAdapter
        SimpleAdapter Erogazioni_Adapter = new SimpleAdapter(getApplicationContext(),
                listItem,
                R.layout.listview_row_parameters,
                new String[] {"Parametro","Valore"},
                new int[] {R.id.Erogazioni_Address,R.id.Erogazioni_Value });

        Erogazioni_ListView.setAdapter(Erogazioni_Adapter);
        TextView title = new TextView(this);
        // You can customize your Title here
        title.setText("EROGAZIONI");
        title.setBackgroundColor(Color.parseColor("#1099cc"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        alert.setCustomTitle(title);

        // Set Positive Button
        Button Upgrade = (Button) dialogLayout.findViewById(R.id.dialog_upgrade_server);
        Button Exit = (Button) dialogLayout.findViewById(R.id.dialog_erog_exit);
        final AlertDialog b_dialog = alert.create();
        b_dialog.onBackPressed();
        b_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
            }
        });
        Upgrade.setOnClickListener(new View.OnClickListener() { //INVIO MESSAGGIO
            @Override
            public void onClick(View v) {
                if (BT_Device_Phone_Number.length() >= 12) {
                    Msg_db.openToWrite();
                    // Scrivi Server
                    for (int i = 1; i <= 8; i++) {
                        String Index = String.format("%03d", i);
                        Cmd_Request = URL_Activation + CMD_EROGAZIONI_PHONE + BT_Device_Phone_Number
                                + CMD_EROGAZIONI_DATA
                                + Integer.toString(Erogazioni[i - 1]) + "|" + "0" + "|" + Index + "*";
                        Msg_db.insert(Cmd_Request);
                    }
                    Msg_db.close();
                    // Cancella record attuali
                    Cmd_db.openToWrite();
                    Cmd_Request = CMD_RESET_ALL_DATA;
                    BT_pending_command = 33;
                    Cmd_db.insert(Cmd_Request);
                    Cmd_db.close();
                } else{
                    Toast.makeText(getApplicationContext(), R.string.Errore_Parametri, Toast.LENGTH_SHORT).show();
                }
                b_dialog.cancel();
            }
        });

        Exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b_dialog.cancel();
            }
        });
        b_dialog.show();
    }

    /**
     * Replaces the server list with one row built from the connected module's last status reply,
     * and clears the server-derived lists so row 1 now means this module.
     */
    public void Refresh_Table (){
        lview_moduli = (ListView) this.findViewById(R.id.Customer_Device);
        ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Modulo_Lista.clear();
        Modulo_Lista_Battute.clear();
        Modulo_Lista_Sottoscorta.clear();

        Modulo_Battute.clear();
        Modulo_Phone.clear();
        Modulo_Stato.clear();
        Modulo_Modello.clear();
        Modulo_Gruppo.clear();
        Modulo_Matricola.clear();
        Modulo_Lavaggio.clear();
        Modulo_Sottoscorta.clear();
        Modulo_Mode.clear();
        Modulo_Latitude.clear();
        Modulo_Longitude.clear();

        // Inactive module (flag "0"): key image, no number, nothing selected; otherwise lock
        // image, the module phone and selection 1.
        if(BT_Device_Activation_Status.equals("0")){
            map.put("Immagine", R.drawable.key_image + "");
        }else {
            map.put("Immagine", R.drawable.klock_image + "");
            map.put("Numero", BT_Device_Phone_Number);
        }
        map.put("Modello","");
        map.put("Matricola","-");

        listItem.add(map);
        map = new HashMap<String, String>();
        // Row 0 of the per-row lists now holds this module's shot count, stock threshold and
        // phone.
        Modulo_Lista_Battute.add(0,BT_device_Shot);
        Modulo_Lista_Sottoscorta.add(0,BT_Device_Understock);
        Modulo_Lista.add(0, BT_Device_Phone_Number);
        SimpleAdapter mSimpleAdapter = new SimpleAdapter(this, listItem,
                R.layout.listview_row_moduli,
                new String[] {"Immagine", "Numero", "Modello", "Matricola"},
                new int[] {R.id.stato_image_modulo,  R.id.Modulo_Numero, R.id.Modulo_Modello, R.id.Modulo_Matricola}
        );
        lview_moduli.setAdapter(mSimpleAdapter);
        if(!BT_Device_Activation_Status.equals("0")) {
            lview_moduli.requestFocusFromTouch();
            lview_moduli.setSelection(1);
            Module_selected = 1;
        }else{
            Module_selected = 0;
            lview_moduli.setSelection(0);
        }
    }
    /**
     * Upgrade target chooser from R.array.Device_List: the chosen position plus one is passed as
     * "Selection". The loop is stopped before UpgradeActivity starts and onResume restarts it.
     */
    private void Select_Device_to_Upgrade(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Seleziona il dispositivo da aggiornare:");

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.spinner_dialog_upgrade, null);
        final Spinner spinner = (Spinner)layout.findViewById(R.id.dialog_spinner);
        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                upgrade_handler.removeCallbacks(runnable_Code);
                Intent Aggiornamento = new Intent(getApplicationContext(), UpgradeActivity.class);
                Aggiornamento.putExtra("Device", ModuleType);
                Aggiornamento.putExtra("Selection", String.valueOf(spinner.getSelectedItemPosition()+1));
                dialog.cancel();
                startActivity(Aggiornamento);
                Main_Menu_Activity.this.overridePendingTransition(R.anim.from_left, R.anim.from_right);
            }
        });
        builder.setNegativeButton("ESCI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
        // Initializing an ArrayAdapter
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.Device_List, R.layout.spinner_drop_filtro_upgrade );
        // setting drop down resource
        adapter.setDropDownViewResource(R.layout.spinner_drop_filtro_upgrade);
        // Data to spinner
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        //Spinner item selection listener
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private final LocationListener locationListenerBest = new LocationListener() {
        public void onLocationChanged(Location location) {
            longitudeBest = location.getLongitude();
            latitudeBest = location.getLatitude();
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "Best Provider update" + longitudeBest + "," + latitudeBest,
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private final LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            longitudeNetwork = location.getLongitude();
            latitudeNetwork = location.getLatitude();
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "Network Provider update" + longitudeNetwork + "," + latitudeNetwork,
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * One-shot GPS listener: the first position is stored as floats, updates stop, and when a
     * module is known the position goes to Geo_db and a server URL with "&comando=042" carrying
     * latitude|longitude is queued.
     */
    private final LocationListener locationListenerGPS = new LocationListener() {
        public void onLocationChanged(Location location) {
            // A float keeps about seven significant digits, so the stored coordinates are rounded
            // to that precision.
            longitudeGPS = (float) location.getLongitude();
            latitudeGPS = (float) location.getLatitude();
            runOnUiThread(new Runnable() {
                public void run() {
                    locationManager.removeUpdates(locationListenerGPS);
                    Geo_Status = 0;
                    if (progressDialog_geo != null) {
                        progressDialog_geo.dismiss();
                    }
                    // Show Position
                    Toast.makeText(getApplicationContext(), "GPS Acquisito :" + longitudeGPS+","+latitudeGPS, Toast.LENGTH_SHORT).show();
                    // Write in Local DB
                    if(BT_Device_Name.length()!=0) {
                        Geo_db.openToWrite();
                        // Stored under the module phone and customer id; the map button later
                        // reads it back by the same phone.
                        Geo_db.insert(BT_Device_Name, "0", "0", String.valueOf(latitudeGPS), String.valueOf(longitudeGPS), Customer_Id);
                        Geo_db.close();
                        // Queue the coordinates for the server
                        String GPS_Msg = CMD_ASW_CHANGE_PARAMETER +
                                BT_Device_Name +
                                CMD_ASW_SEND_COORDINATES +
                                String.valueOf(latitudeGPS) + "|" +
                                String.valueOf(longitudeGPS) + "*";
                        Msg_db.openToWrite();
                        Msg_db.insert(GPS_Msg);
                        Msg_db.close();
                        // A stored position makes the map button available at once.
                        ImageButton button_geolocation = (ImageButton)findViewById(R.id.imageButton_Geo);
                        button_geolocation.setVisibility(View.VISIBLE);
                    }else{
                        Toast.makeText(getApplicationContext(), "Nessun dispositivo associato per la geolocalizzazione", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
}
