/*
 * Tests the app start under Robolectric. MainActivity must finish by opening
 * First_Logged_Activity, whose section buttons follow flags returned by the server object
 * inherited from Banco. One test sets flag_sezione_offline to 0 and expects the offline section
 * hidden both at start and after sincronizza(). Another denies the three permissions and expects
 * the start to stop with a single toast and no activity launched with a component.
 */
package seltafen.reika_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The start asks the server for the section flags and opens home with the buttons they allow. */
@RunWith(RobolectricTestRunner.class)
public class AvvioTest extends Banco {

    /**
     * Shared start path: checks the version label, waits for the start to finish, asserts that
     * MainActivity is finishing and returns the First_Logged_Activity it started.
     */
    private First_Logged_Activity avvio() {
        MainActivity main = apri(MainActivity.class, null);
        // Exact text match, so this assertion must change whenever the release label changes.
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
        // The start must leave the username in the "Credenziali" preferences, where other screens
        // such as Fatture_Activity read it.
        assertEquals("backoffice@mail.example", home.getSharedPreferences("Credenziali", 0).getString("Username", ""));
        // The test passes only if tuttoChiuso() also holds after a normal start.
        assertTrue(tuttoChiuso());
    }

    @Test
    public void offlineFlagZeroHidesTheTechnicalAreaAlsoAfterASync() throws Exception {
        // Set before avvio(), so the very first response already carries 0.
        server.dati.put("flag_sezione_offline", 0);
        First_Logged_Activity home = avvio();
        assertTrue(visibile(home, R.id.Anagrafica_Clienti));
        assertFalse(visibile(home, R.id.imageButton_offline));
        assertFalse(visibile(home, R.id.textView2));

        // The flag must still hide the offline section on the home screen reached after
        // sincronizza().
        First_Logged_Activity dopoSync = segui(sincronizza(home), First_Logged_Activity.class);
        assertFalse(visibile(dopoSync, R.id.imageButton_offline));
    }

    @Test
    public void deniedPermissionsStopTheStartWithOneMessage() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Answers the latest permission request three times, each time with a single denial.
        for (int i = 0; i < 3; i++) {
            ShadowActivity.PermissionsRequest richiesta = shadowOf(c.get()).getLastRequestedPermission();
            c.get().onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
        }
        gira(500);
        // After the third denial MainActivity must already be finishing.
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        gira(2000);
        // Exactly one toast in total, across all denials and the teardown.
        assertEquals(1, ShadowToast.shownToastCount());
        for (Intent avviata = shadowOf(c.get()).getNextStartedActivity(); avviata != null; avviata = shadowOf(c.get()).getNextStartedActivity()) {
            assertNull(avviata.getComponent()); // the permission requests only
        }
    }
}
