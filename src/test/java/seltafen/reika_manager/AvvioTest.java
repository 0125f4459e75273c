package seltafen.reika_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the start asks the server for the section flags and opens home with the buttons they allow. */
@RunWith(RobolectricTestRunner.class)
public class AvvioTest extends Banco {

    private First_Logged_Activity avvio() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Rel: 1.5.6", testo(main, R.id.Software_Rel));
        attendiAvvio(main, First_Logged_Activity.class);
        assertTrue(main.isFinishing());
        return segui(main, First_Logged_Activity.class);
    }

    @Test
    public void startOpensHomeWithEverySectionTheServerAllows() {
        First_Logged_Activity home = avvio();
        assertTrue(visibile(home, R.id.Anagrafica_Clienti));
        assertTrue(visibile(home, R.id.Anagrafica_Moduli));
        assertTrue(visibile(home, R.id.imageButton_offline));
        assertEquals("backoffice@mail.example", home.getSharedPreferences("Credenziali", 0).getString("Username", ""));
    }

    @Test
    public void offlineFlagZeroHidesTheTechnicalAreaAlsoAfterASync() throws Exception {
        server.dati.put("flag_sezione_offline", 0);
        First_Logged_Activity home = avvio();
        assertTrue(visibile(home, R.id.Anagrafica_Clienti));
        assertFalse(visibile(home, R.id.imageButton_offline));
        assertFalse(visibile(home, R.id.textView2));

        First_Logged_Activity dopoSync = segui(sincronizza(home), First_Logged_Activity.class);
        assertFalse(visibile(dopoSync, R.id.imageButton_offline));
    }
}
