package seltafen.reika_manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Connection, dispensings, parameters, offline activation, lock, alarm and geolocation: the menu drives the module stand-in over Robolectric's Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends Banco {

    /** ONLINE menu of customer 7, first module clicked and connected. */
    private Main_Menu_Activity collegato(String firma) throws Exception {
        Main_Menu_Activity menu = menu("ONLINE", "7");
        attendi(() -> ((ListView) menu.findViewById(R.id.Customer_Device)).getCount() == 2);
        clicRiga(menu.findViewById(R.id.Customer_Device), 0);
        return collega(menu, firma);
    }

    /** OFFLINE menu (technical area), connected through the Bluetooth button. */
    private Main_Menu_Activity tecnico() throws Exception {
        Main_Menu_Activity menu = menu("OFFLINE", "");
        menu.findViewById(R.id.imageButton_BT).performClick();
        return collega(menu, "REIKA_MODULE1");
    }

    @Test
    public void pickedModuleIsConnectedAndShowsFirmwareAndSignal() throws Exception {
        Main_Menu_Activity menu = collegato("REIKA_MODULE1");
        assertEquals("Firmware:2.0.09", testo(menu, R.id.textView_Firm_Rel));
        assertEquals("-93 dbm", testo(menu, R.id.textView_Potenza_segnale));
        assertEquals("Collegato a REIKA", testo(menu, R.id.textView_BT));
        assertEquals("SIMCOMSPPFORAPP", modulo.ricevuti.get(0));
    }

    @Test
    public void slotMachineReadsExtraDataAndEverySlot() throws Exception {
        Main_Menu_Activity menu = collegato("REIKA_SLOT12");
        attendi(() -> Slot_Parameters.Value[7][9] == 79);
        gira(500);
        assertEquals(0, Slot_Parameters.Value[0][0]);
        assertEquals(69, Slot_Parameters.Value[6][9]);
        assertTrue(modulo.ricevuti.contains("*1+037#"));
        assertTrue(!modulo.ricevuti.contains("*1+804+008+0+0+0+0+0+0+0+0+0+0+0#"));
        assertEquals("Firmware:2.0.09", testo(menu, R.id.textView_Firm_Rel));
    }

    @Test
    public void dispensingsAreShownThenQueuedForTheServerAndResetOnTheModule() throws Exception {
        Main_Menu_Activity menu = collegato("REIKA_MODULE1");
        for (int i = 0; i < 8; i++) modulo.contatori[i] = 11 * (i + 1);
        menu.findViewById(R.id.button_carica_erogazioni).performClick();
        clic(dialogo(), R.id.btnMobile);
        attendi(() -> dialogo().findViewById(R.id.listview_erogazioni) != null);
        AlertDialog erogazioni = dialogo();
        ListView valori = erogazioni.findViewById(R.id.listview_erogazioni);
        for (int i = 0; i < 8; i++) {
            assertEquals(String.valueOf(11 * (i + 1)), ((Map<?, ?>) valori.getAdapter().getItem(i)).get("Valore"));
        }
        clic(erogazioni, R.id.dialog_upgrade_server);
        attendi(() -> modulo.ricevuti.contains("*1+033#") && server.messaggi.size() == 8);
        gira(1000);
        assertEquals(8, server.messaggi.size());
        assertArrayEquals(new int[8], modulo.contatori);
        assertTrue(server.messaggi.get(0).endsWith("phone=393331112222&comando=220&stringa=*2|220|11|0|001*"));
        assertTrue(server.messaggi.get(7).endsWith("phone=393331112222&comando=220&stringa=*2|220|88|0|008*"));
    }

    private static ParametersActivity parametri(Main_Menu_Activity menu) {
        menu.findViewById(R.id.button_cambia_parametri).performClick();
        return Robolectric.buildActivity(ParametersActivity.class,
                shadowOf(menu).peekNextStartedActivityForResult().intent).setup().get();
    }

    private static void voce(ParametersActivity p, int group, int child) {
        ExpandableListView list = p.findViewById(R.id.Parametri_Telemetrici);
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getAdapter().getView(flat, null, list), flat, flat);
    }

    private static void scegli(int position) {
        AlertDialog dialog = dialogo();
        ((Spinner) dialog.findViewById(R.id.dialog_spinner)).setSelection(position);
        gira(200);
        ok(dialog);
    }

    private static String valore(ParametersActivity p, int group, int child) {
        ExpandableListView list = p.findViewById(R.id.Parametri_Telemetrici);
        return ((TextView) list.getExpandableListAdapter().getChildView(group, child, false, null, list)
                .findViewById(android.R.id.text2)).getText().toString();
    }

    /** Confirms the parameters screen and hands its result back to the menu. */
    private static void conferma(Main_Menu_Activity menu, ParametersActivity p) {
        p.findViewById(R.id.button_aggiorna_param).performClick();
        ok(dialogo());
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent,
                shadowOf(p).getResultCode(), null);
    }

    @Test
    public void moduleUnderstockEditedAndWrittenToTheModule() throws Exception {
        Main_Menu_Activity menu = collegato("REIKA_MODULE1");
        ParametersActivity p = parametri(menu);
        assertEquals("MODULO REIKA", testo(p, R.id.Device_Name));
        assertEquals("10", valore(p, 0, 0));
        voce(p, 0, 0);
        ((EditText) dialogo().findViewById(R.id.Immetti_Testo)).setText("");
        ok(dialogo());
        assertEquals("10", valore(p, 0, 0));
        voce(p, 0, 0);
        AlertDialog dialog = dialogo();
        ((EditText) dialog.findViewById(R.id.Immetti_Testo)).setText("25");
        ok(dialog);
        assertEquals("25", valore(p, 0, 0));
        conferma(menu, p);
        attendi(() -> modulo.sottoscorta == 25 && server.messaggi.size() == 1);
        assertEquals(5, modulo.lavaggio);
        assertTrue(server.messaggi.get(0).contains("comando=006&stringa=*2|006|1|0|5|25|0*"));
    }

    private ParametersActivity slotLetti(Main_Menu_Activity menu, int slots) {
        String ultimo = String.format("*1+804+%03d+0+0+0+0+0+0+0+0+0+0+0#", slots - 1);
        attendi(() -> modulo.ricevuti.contains(ultimo) && Slot_Parameters.Value[slots - 1][0] == modulo.slot[slots - 1][0]);
        gira(500);
        return parametri(menu);
    }

    @Test
    public void ep2500SlotEditIsWrittenToEverySlot() throws Exception {
        Main_Menu_Activity menu = collegato("REIKA_SLOT12");
        ParametersActivity p = slotLetti(menu, 8);
        assertEquals("LAVAZZA EP2500", testo(p, R.id.Device_Name));
        assertEquals("0.06", valore(p, 6, 0));
        assertEquals("ON", valore(p, 7, 1));
        voce(p, 0, 0);
        scegli(3);
        assertEquals("90", valore(p, 0, 0));
        conferma(menu, p);
        attendi(() -> modulo.slot[0][0] == 90 && modulo.ricevuti.contains("*1+804+007+1+70+71+72+73+74+75+76+77+78+79#"));
        assertEquals(1, modulo.slot[0][1]);
        attendi(() -> server.messaggi.size() == 8);
    }

    @Test
    public void m9GeneralParameterIsWrittenToItsSlot() throws Exception {
        Main_Menu_Activity menu = collegato("REIKA_SLOT13");
        ParametersActivity p = slotLetti(menu, 12);
        assertEquals("MITACA M9", testo(p, R.id.Device_Name));
        assertEquals("111", valore(p, 2, 1));
        voce(p, 2, 0);
        scegli(1);
        assertEquals("480", valore(p, 2, 0));
        conferma(menu, p);
        attendi(() -> modulo.slot[11][0] == 480);
        assertEquals(111, modulo.slot[11][1]);
    }

    private OfflineActivity attivazione(Main_Menu_Activity menu, int bottone) {
        menu.findViewById(bottone).performClick();
        if (bottone == R.id.button_fatture) clic(dialogo(), R.id.btnMobile);
        OfflineActivity o = Robolectric.buildActivity(OfflineActivity.class,
                shadowOf(menu).peekNextStartedActivityForResult().intent).setup().get();
        o.findViewById(R.id.button_Offline_Active_forced).performClick();
        return o;
    }

    private static void attiva(Main_Menu_Activity menu, OfflineActivity o) {
        o.findViewById(R.id.button_Offline_Active_forced).performClick();
        clic(dialogo(), R.id.btnOk);
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, shadowOf(o).getResultCode(), null);
    }

    @Test
    public void techActivationChecksThePhoneAndSendsTheForcedActivationWithItsApn() throws Exception {
        Main_Menu_Activity menu = tecnico();
        OfflineActivity o = attivazione(menu, R.id.button_ddt);
        EditText telefono = o.findViewById(R.id.editText_offline_phone);
        telefono.setText("333-ABC");
        o.findViewById(R.id.button_Offline_Active_forced).performClick();
        assertEquals("Parametri non corretti", toast());
        telefono.setText("3331234567");
        attiva(menu, o);
        assertEquals(165, shadowOf(o).getResultCode());
        attendi(() -> modulo.ricevuti.contains(
                "*1+121+393331234567+5+10+0+http://www.server.example/api/__controllo_internet.php+ibox.tim.it+000+000#"));
        assertEquals("393331234567", modulo.telefono);
    }

    @Test
    public void offlineActivationResetsTheModuleAndActivatesTheChosenSlotMachine() throws Exception {
        Main_Menu_Activity menu = tecnico();
        OfflineActivity o = attivazione(menu, R.id.button_fatture);
        ((EditText) o.findViewById(R.id.editText_offline_phone)).setText("393339876543");
        ((Spinner) o.findViewById(R.id.spinner_offline_mode)).setSelection(1);
        ((Spinner) o.findViewById(R.id.spinner_offline_typo)).setSelection(1);
        ((Spinner) o.findViewById(R.id.spinner_offline_machine)).setSelection(7);
        attiva(menu, o);
        assertEquals(85, shadowOf(o).getResultCode());
        attendi(() -> modulo.ricevuti.contains("*1+832+393339876543+5+10+0+012+008#"));
        int reset = modulo.ricevuti.indexOf("*1+999#");
        assertTrue(reset > 0 && reset < modulo.ricevuti.indexOf("*1+832+393339876543+5+10+0+012+008#"));
        assertEquals(2, modulo.prepagato);
    }

    @Test
    public void lockAndUnlockChangeTheModuleAndToast() throws Exception {
        Main_Menu_Activity menu = tecnico();
        menu.findViewById(R.id.button_fatture).performClick();
        clic(dialogo(), R.id.btnFisso);
        clic(dialogo(), R.id.btnFisso);
        attendi(() -> "Dispositivo bloccato".equals(toast()));
        assertEquals(1, modulo.bloccato);
        menu.findViewById(R.id.button_fatture).performClick();
        clic(dialogo(), R.id.btnFisso);
        clic(dialogo(), R.id.btnMobile);
        attendi(() -> "Dispositivo sbloccato".equals(toast()));
        assertEquals(0, modulo.bloccato);
    }

    private static int icona(Main_Menu_Activity menu) {
        return shadowOf(((ImageView) menu.findViewById(R.id.imageView_alarm)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void alarmIconOpensTheDialogThatSwitchesTheModuleAlarm() throws Exception {
        Main_Menu_Activity menu = tecnico();
        menu.findViewById(R.id.imageView_alarm).performClick();
        clic(dialogo(), R.id.btnFisso);
        attendi(() -> "Allarme attivato".equals(toast()));
        assertEquals(1, modulo.allarme);
        assertEquals(R.drawable.alarm_on, icona(menu));
        menu.findViewById(R.id.imageView_alarm).performClick();
        clic(dialogo(), R.id.btnMobile);
        attendi(() -> "Allarme disattivato".equals(toast()));
        assertEquals(0, modulo.allarme);
        assertEquals(R.drawable.alarm_off, icona(menu));
    }

    /** GPS in the Storico dialog, a phone fix at 45.5, 9.25, and the menu loop sending the queued message. */
    private void fixGps(Main_Menu_Activity menu, AlertDialog storico) {
        clic(storico, R.id.dialog_geo_gps);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(9.25);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        attendi(() -> server.messaggi.size() == 1);
    }

    @Test
    public void gpsWithoutAFixGivesUpAfter200Seconds() {
        Main_Menu_Activity menu = menu("OFFLINE", "");
        menu.findViewById(R.id.button_storico).performClick();
        clic(dialogo(), R.id.dialog_geo_gps);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        assertNotEquals("Errore localizzazione GPS", toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Errore localizzazione GPS", toast());
    }

    @Test
    public void gpsFixWithNoModuleClickedGoesToTheFirstListedModule() {
        Main_Menu_Activity menu = menu("ONLINE", "7");
        attendi(() -> ((ListView) menu.findViewById(R.id.Customer_Device)).getCount() == 2);
        menu.findViewById(R.id.button_storico).performClick();
        fixGps(menu, dialogo());
        assertTrue(server.messaggi.get(0).endsWith("phone=393331112222&comando=042&stringa=*2|042|45.5|9.25*"));
        DB_Geo geo = new DB_Geo(menu).openToRead();
        Cursor c = geo.queryAll();
        assertTrue(c.moveToLast());
        assertEquals("393331112222", c.getString(c.getColumnIndex(DB_Geo.KEY_MODULO)));
        assertEquals("45.5", c.getString(c.getColumnIndex(DB_Geo.KEY_LAT_BS)));
        assertEquals("0", c.getString(c.getColumnIndex(DB_Geo.KEY_LONG_MOBILE)));
        c.close();
        geo.close();
    }

    @Test
    public void gpsFixIsStoredAndQueuedAndModulePositionGoesToTheMap() throws Exception {
        Main_Menu_Activity menu = collegato("REIKA_MODULE1");
        menu.findViewById(R.id.button_storico).performClick();
        AlertDialog storico = dialogo();
        fixGps(menu, storico);
        assertTrue(server.messaggi.get(0).endsWith("phone=393331112222&comando=042&stringa=*2|042|45.5|9.25*"));
        assertTrue(visibile(menu, R.id.imageButton_Geo));

        menu.findViewById(R.id.imageButton_Geo).performClick();
        Intent mappa = shadowOf(menu).getNextStartedActivity();
        assertEquals(45.5f, mappa.getFloatExtra("LAT", 0), 0);
        assertEquals(9.25f, mappa.getFloatExtra("LON", 0), 0);
        assertEquals("393331112222", mappa.getStringExtra("Device_Name"));

        clic(storico, R.id.dialog_geo_module);
        attendi(() -> modulo.ricevuti.contains("*1+041#"));
        gira(500);
        clic(storico, R.id.dialog_geo_map);
        mappa = shadowOf(menu).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), mappa.getComponent().getClassName());
        assertEquals(45.4642f, mappa.getFloatExtra("LAT", 0), 0);
        assertEquals(9.19f, mappa.getFloatExtra("LON", 0), 0);
    }
}
