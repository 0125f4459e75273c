package seltafen.reika_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sync, search, customer menu, call, documents, credit and the server message queue, against the company server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest extends Banco {

    private static ListAdapter lista(android.app.Activity a, int id) {
        return ((ListView) a.findViewById(id)).getAdapter();
    }

    private static String campo(ListAdapter adapter, int row, String key) {
        return String.valueOf(((Map<?, ?>) adapter.getItem(row)).get(key));
    }

    private Main_Menu_Activity menuCaricato(String cliente, int moduli) {
        Main_Menu_Activity menu = menu("ONLINE", cliente);
        attendi(() -> lista(menu, R.id.Customer_Device) != null && lista(menu, R.id.Customer_Device).getCount() == moduli);
        return menu;
    }

    @Test
    public void syncStoresTheCustomersAndReturnsHome() {
        MainActivity main = sincronizza(home());
        assertEquals("Database Clienti Creato", toast());
        segui(main, First_Logged_Activity.class);
        DB_Clienti db = new DB_Clienti(RuntimeEnvironment.getApplication()).openToRead();
        Cursor c = db.query_Filter("Societa", "");
        assertEquals(4, c.getCount());
        c.moveToFirst();
        assertEquals("Bar Centrale", c.getString(c.getColumnIndex("Societa")));
        assertEquals("3335550001", c.getString(c.getColumnIndex("Licenza")));
        assertEquals("7", c.getString(c.getColumnIndex("CustomerId")));
        c.close();
        db.close();
    }

    @Test
    public void syncGoesOnWhenTheNetworkDropsAndSurvivesAnIncompleteCustomer() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rete = cm.getActiveNetworkInfo();
        MainActivity main = avviaSync(home());
        shadowOf(cm).setActiveNetworkInfo(null);
        attendiAvvio(main, First_Logged_Activity.class);
        segui(main, First_Logged_Activity.class);
        shadowOf(cm).setActiveNetworkInfo(rete);

        server.dati.getJSONArray("clienti").getJSONObject(0).remove("company_cellulare");
        MainActivity rifiutata = avviaSync(home());
        attendi(() -> "Credenziali non corrette, verificare".equals(toast()));
        gira(500);
        assertNull(shadowOf(rifiutata).peekNextStartedActivity());
    }

    @Test
    public void searchByCityListsTheMatchesAndOpensTheCustomerMenu() {
        First_Logged_Activity home = home();
        sincronizza(home);
        tocca(home.findViewById(R.id.Anagrafica_Clienti));
        Select_Customer_Activity clienti = Robolectric.buildActivity(Select_Customer_Activity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        attendi(() -> lista(clienti, R.id.customer_view_table) != null && lista(clienti, R.id.customer_view_table).getCount() == 4);

        EditText cerca = clienti.findViewById(R.id.Search_Company);
        cerca.setText("Milano");
        shadowOf(clienti).setCurrentFocus(cerca);
        cerca.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AlertDialog filtro = dialogo();
        assertEquals("Ricerca per :", shadowOf(filtro).getTitle().toString());
        ((Spinner) filtro.findViewById(R.id.dialog_spinner)).setSelection(1);
        filtro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        attendi(() -> lista(clienti, R.id.customer_view_table).getCount() == 2);
        assertEquals("Bar Centrale", campo(lista(clienti, R.id.customer_view_table), 0, "SOCIETA"));
        assertEquals("Ufficio Verdi", campo(lista(clienti, R.id.customer_view_table), 1, "SOCIETA"));

        clicRiga(clienti.findViewById(R.id.customer_view_table), 0);
        Intent scelto = shadowOf(clienti).getNextStartedActivity();
        assertEquals("7", scelto.getStringExtra("DB_customerID"));
        assertEquals("ONLINE", scelto.getStringExtra("Mode"));
        assertEquals("3335550001", scelto.getStringExtra("DB_Mobile"));

        cerca.setText("Napoli");
        cerca.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        attendi(() -> lista(clienti, R.id.customer_view_table).getCount() == 0);
        assertEquals("La ricerca non ha dato risultati", toast());
    }

    @Test
    public void menuListsTheCustomerModulesWithModelNamesAndShowsTheMapOnlyForAStoredPosition() {
        Main_Menu_Activity menu = menuCaricato("7", 2);
        ListAdapter moduli = lista(menu, R.id.Customer_Device);
        assertEquals("393331112222", campo(moduli, 0, "Numero"));
        assertEquals("Mitaca I3", campo(moduli, 0, "Modello"));
        assertEquals("MT-1001", campo(moduli, 0, "Matricola"));
        assertEquals(String.valueOf(R.drawable.klock_image), campo(moduli, 0, "Immagine"));
        assertEquals("Lavazza EP2500", campo(moduli, 1, "Modello"));
        assertEquals(String.valueOf(R.drawable.key_image), campo(moduli, 1, "Immagine"));
        assertEquals("Bar Centrale", testo(menu, R.id.Cliente_Name));
        assertFalse(visibile(menu, R.id.imageButton_Geo));

        new DB_Geo(menu).openToWrite().insert("393331113333", "0", "0", "45.1", "9.2", "7");
        Main_Menu_Activity again = menuCaricato("7", 2);
        assertTrue(visibile(again, R.id.imageButton_Geo));
    }

    @Test
    public void customerIconDialsMobileOrLandlineAndToastsWithoutTelephony() {
        Main_Menu_Activity menu = menu("ONLINE", "7");
        menu.findViewById(R.id.image_Cliente).performClick();
        clic(dialogo(), R.id.btnMobile);
        assertEquals("Telefono non disponibile", toast());

        shadowOf(menu.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        clic(dialogo(), R.id.btnMobile);
        Intent dial = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:3335550001", dial.getDataString());
        menu.findViewById(R.id.image_Cliente).performClick();
        clic(dialogo(), R.id.btnFisso);
        assertEquals("tel:0255501234", shadowOf(menu).getNextStartedActivity().getDataString());
    }

    private void documenti(Main_Menu_Activity menu, int bottone) {
        menu.findViewById(R.id.button_fatture).performClick();
        clic(dialogo(), bottone);
    }

    @Test
    public void documentsListDdtWithCausaleNamesAndInvoicesOrToastNone() {
        Main_Menu_Activity menu = menu("ONLINE", "7");
        documenti(menu, R.id.btnFisso);
        DDT_Activity ddt = segui(menu, DDT_Activity.class);
        attendi(() -> lista(ddt, R.id.ddt_view_table) != null);
        assertEquals(2, lista(ddt, R.id.ddt_view_table).getCount());
        assertEquals("Conto deposito", campo(lista(ddt, R.id.ddt_view_table), 0, "Causale"));
        assertEquals("", campo(lista(ddt, R.id.ddt_view_table), 1, "Causale"));

        documenti(menu, R.id.btnMobile);
        Fatture_Activity fatture = segui(menu, Fatture_Activity.class);
        attendi(() -> lista(fatture, R.id.ddt_view_table) != null);
        assertEquals("F-1", campo(lista(fatture, R.id.ddt_view_table), 0, "Numero"));
        assertEquals("99.00", campo(lista(fatture, R.id.ddt_view_table), 1, "Importo"));

        Main_Menu_Activity senza = menu("ONLINE", "9");
        documenti(senza, R.id.btnFisso);
        segui(senza, DDT_Activity.class);
        attendi(() -> "Nessun DDT presente".equals(toast()));
        documenti(senza, R.id.btnMobile);
        segui(senza, Fatture_Activity.class);
        attendi(() -> "Nessuna fattura presente".equals(toast()));
        assertTrue(tuttoChiuso());
    }

    /** Selects a module of the list (the Bluetooth picker it opens is left unanswered) and opens the credit editor. */
    private Modifica_Erogazioni_Activity modifica(Main_Menu_Activity menu, int riga) {
        clicRiga(menu.findViewById(R.id.Customer_Device), riga);
        shadowOf(menu).getNextStartedActivityForResult();
        menu.findViewById(R.id.button_carica_erogazioni).performClick();
        clic(dialogo(), R.id.btnFisso);
        return segui(menu, Modifica_Erogazioni_Activity.class);
    }

    private static void invia(String valore, int bottone) {
        AlertDialog dialog = dialogo();
        ((EditText) dialog.findViewById(R.id.editText_Battute)).setText(valore);
        clic(dialog, bottone);
    }

    @Test
    public void creditIsAddedOrSetOnTheServerForGroupAndSingleModules() throws Exception {
        Main_Menu_Activity gruppo = menuCaricato("8", 1);
        Modifica_Erogazioni_Activity g = modifica(gruppo, 0);
        assertEquals("500", ((EditText) dialogo().findViewById(R.id.editText_Battute)).getText().toString());
        assertEquals("TRUE", g.getIntent().getStringExtra("GRUPPO"));
        invia("25", R.id.dialog_neut_btn);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(g.isFinishing());
        attendi(() -> "Erogazioni modulo 393331114444: 525".equals(toast()));
        attendi(g::isFinishing);
        modifica(gruppo, 0);
        invia("40", R.id.dialog_pos_btn);
        attendi(() -> "Erogazioni modulo 393331114444: 40".equals(toast()));
        assertEquals("0", server.modulo("393331115555").getString("battute"));

        Main_Menu_Activity menu = menuCaricato("7", 2);
        assertEquals("TRUE", modifica(menu, 1).getIntent().getStringExtra("GRUPPO"));
        invia("50", R.id.dialog_neut_btn);
        attendi(() -> "Erogazioni modulo 393331113333: 200".equals(toast()));

        assertEquals("FALSE", modifica(menu, 0).getIntent().getStringExtra("GRUPPO"));
        invia("75", R.id.dialog_pos_btn);
        attendi(() -> "Erogazioni modulo 393331112222: 75".equals(toast()));
        assertEquals("10", server.modulo("393331112222").getString("battute_sottoscorta"));
        assertTrue(tuttoChiuso());
    }

    @Test
    public void creditChangeForAnUnknownModuleFailsAndAnEmptyValueSendsNothing() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Modifica_Erogazioni_Activity.class);
        i.putExtra("PHONE_NUMBER", "390000000000");
        i.putExtra("GRUPPO", "FALSE");
        i.putExtra("SOTTOSCORTA", "5");
        Robolectric.buildActivity(Modifica_Erogazioni_Activity.class, i).setup();
        invia("10", R.id.dialog_neut_btn);
        attendi(() -> "Aggiornamento erogazioni non riuscito".equals(toast()));

        org.robolectric.shadows.ShadowToast.reset();
        i.putExtra("PHONE_NUMBER", "393331112222");
        Modifica_Erogazioni_Activity vuoto = Robolectric.buildActivity(Modifica_Erogazioni_Activity.class, i).setup().get();
        invia("", R.id.dialog_neut_btn);
        gira(2000);
        assertTrue(vuoto.isFinishing());
        assertNull(toast());
        assertEquals("300", server.modulo("393331112222").getString("battute"));
    }

    private static long messaggiInCoda() {
        DB_Messaggi db = new DB_Messaggi(RuntimeEnvironment.getApplication()).openToRead();
        long n = db.getProfilesCount();
        db.close();
        return n;
    }

    @Test
    public void queuedMessagesAreSentByTheMenuLoopAndStayWhileTheServerFails() throws Exception {
        String msg = "http://www.server.example/api/__controllo_internet.php?action=risposta&phone=393331112222&comando=006&stringa=*2|006|1|0|5|10|0*";
        new DB_Messaggi(RuntimeEnvironment.getApplication()).openToWrite().insert(msg);
        menuCaricato("7", 2);
        attendi(() -> messaggiInCoda() == 0);
        assertEquals("/api/__controllo_internet.php?action=risposta&phone=393331112222&comando=006&stringa=*2|006|1|0|5|10|0*",
                server.messaggi.get(0));

        server.stop();
        new DB_Messaggi(RuntimeEnvironment.getApplication()).openToWrite().insert(msg);
        long prima = volley();
        menu("ONLINE", "7");
        gira(3000);
        assertEquals(1, messaggiInCoda());
        // the module list's two queues and one for the messages, whatever the retries
        attendi(() -> volley() - prima <= 12);
    }
}
