/*
 * Drives firmware updates end to end. UpgradeActivity fetches a file from the FTP server that
 * Banco's avviaFtp sets up, saves it into external storage and records the release, and the bytes
 * then reach the stub module in pages, where the received bytes and frames are checked. The
 * @Before method fills the server with two module builds and one slot build and clears the static
 * flags of UpgradeActivity and Upgrade_Manager, because those flags persist across tests. Further
 * tests cover no network, a missing release, a corrupted page and the map screen.
 */
package seltafen.reika_manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import stubs.device.Modulo_Stub;

/** Firmware by FTP into external storage, then to the module in pages; the map. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends Banco {

    /**
     * 1024 bytes fill exactly two 512-byte pages, and the fixed seed 1 gives the same bytes on
     * every run.
     */
    private final byte[] nuovo = new byte[1024];
    /**
     * This is where the downloaded module firmware is expected to land in the emulated external
     * storage.
     */
    private final File scaricato = new File(Environment.getExternalStorageDirectory(), "REIKA/Firmware_Modulo.bin");

    @Before
    public void firmware() throws Exception {
        new Random(1).nextBytes(nuovo);
        File cartella = avviaFtp();
        // Compared as strings, "1.0.10" sorts before "1.0.2", so expecting 1.0.10 as the chosen
        // release shows that version parts are compared as numbers.
        Files.write(new File(cartella, "NMOD_1.0.2.bin").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(cartella, "NMOD_1.0.10.bin").toPath(), nuovo);
        // The NSLOT file has the highest version, yet it must not be taken as a module update.
        Files.write(new File(cartella, "NSLOT_9.9.9.bin").toPath(), new byte[] {4});
        // These static flags outlive a test, so each test starts from 0 or false here.
        UpgradeActivity.Go_Upgrade = 0;
        Upgrade_Manager.Upgrade_Good = false;
        Upgrade_Manager.Start_Upgrade = false;
        Upgrade_Manager.Upgrade_Mode = false;
    }

    /** Runs UpgradeActivity to its end, as Android would destroy it once finished. */
    private static UpgradeActivity scarica(Intent intent) {
        ActivityController<UpgradeActivity> c = Robolectric.buildActivity(UpgradeActivity.class, intent).setup();
        // attendi polls until the activity calls finish. The pause, stop and destroy that follow
        // imitate what Android does to a finished activity, so its teardown code runs.
        attendi(() -> c.get().isFinishing());
        c.pause().stop().destroy();
        return c.get();
    }

    private static Intent modulo() {
        return new Intent(RuntimeEnvironment.getApplication(), UpgradeActivity.class).putExtra("Device", "REIKA_MODULE1").putExtra("Selection", "1");
    }

    /** From the connected menu: Aggiornamento, Modulo, download, then back in the menu. */
    private void aggiorna(Main_Menu_Activity menu) {
        menu.findViewById(R.id.button_upgrade).performClick();
        ok(dialogo());
        // The menu is paused while UpgradeActivity runs and resumed afterwards, as when the user
        // leaves it and comes back. The activity is built from the intent that the menu actually
        // started, as recorded by its shadow.
        controller(menu).pause();
        scarica(shadowOf(menu).getNextStartedActivity());
        // The tests expect 0x55 once a firmware file is ready, 0xAA when none can be found, and 0
        // after a failed transfer.
        assertEquals(0x55, UpgradeActivity.Go_Upgrade);
        controller(menu).resume();
    }

    private Main_Menu_Activity collegato() throws Exception {
        Main_Menu_Activity menu = menu("OFFLINE", "");
        menu.findViewById(R.id.imageButton_BT).performClick();
        return collega(menu, "REIKA_MODULE1");
    }

    private static boolean esito(int messaggio) {
        AlertDialog d = dialogo();
        // The null and isShowing checks let attendi poll this before any dialog exists. The
        // message is then compared as text with the resource string.
        return d != null && d.isShowing() && shadowOf(d).getMessage() != null
                && RuntimeEnvironment.getApplication().getString(messaggio).equals(shadowOf(d).getMessage().toString());
    }

    @Test
    public void newestModuleFirmwareIsDownloadedAndSentToTheModuleInPages() throws Exception {
        Main_Menu_Activity menu = collegato();
        aggiorna(menu);
        // Both the file on disk and the stored release name show that the 1.0.10 build was chosen.
        assertArrayEquals(nuovo, Files.readAllBytes(scaricato.toPath()));
        assertEquals("1.0.10", menu.getSharedPreferences("Firmware_Release", 0).getString("Release", ""));
        attendi(() -> esito(R.string.upgrade_ok));
        // The stub appends each page it accepts, so equal arrays mean that all 1024 bytes arrived
        // in order and unchanged.
        assertArrayEquals(nuovo, modulo.firmware_ricevuto.toByteArray());
        assertTrue(modulo.ricevuti.contains("REIKA_PAGE:1,512;"));
        assertTrue(modulo.ricevuti.contains(fine()));
    }

    private String fine() {
        // The end frame carries the total of 1024 bytes and the CRC-16 of the whole file, computed
        // here with the stub's own function.
        return "REIKA_END:1024," + Modulo_Stub.crc16(nuovo) + ";";
    }

    @Test
    public void withoutNetworkTheStoredFirmwareIsUsedAndWithNoneTheUpgradeStops() throws Exception {
        // A null active network makes the app see no connection, so it has to use the file already
        // in storage.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        scaricato.getParentFile().mkdirs();
        Files.write(scaricato.toPath(), nuovo);
        scarica(modulo());
        assertEquals(0x55, UpgradeActivity.Go_Upgrade);
        // Data_Size equals the stored file's length, which shows that the file was loaded from
        // storage.
        assertEquals(1024, Upgrade_Manager.Data_Size);

        scaricato.delete();
        scarica(modulo());
        // With the file deleted as well, the activity ends with 0xAA and shows the message toast.
        assertEquals(0xAA, UpgradeActivity.Go_Upgrade);
        assertEquals("Rete assente e nessun firmware in memoria", toast());
    }

    @Test
    public void noReleaseOnTheServerKeepsTheStoredFirmwareAndSendsIt() throws Exception {
        // Selection "3" reads its own storage file, and the server holds no file for it, only NMOD
        // and NSLOT builds.
        File carimali = new File(Environment.getExternalStorageDirectory(), "REIKA/Firmware_Carimali.bin");
        carimali.getParentFile().mkdirs();
        Files.write(carimali.toPath(), nuovo);
        scarica(modulo().putExtra("Selection", "3"));
        // The FTP failure is shown, but the stored file is neither deleted nor overwritten and is
        // still loaded: 1024 bytes and 0x55.
        assertTrue(ShadowToast.showedToast("FTP ERROR"));
        assertArrayEquals(nuovo, Files.readAllBytes(carimali.toPath()));
        assertEquals(0x55, UpgradeActivity.Go_Upgrade);
        assertEquals(1024, Upgrade_Manager.Data_Size);
    }

    @Test
    public void corruptedPageFailsTheCrcAndTheAppShowsTheFailure() throws Exception {
        Main_Menu_Activity menu = collegato();
        // The stub flips bits in the first byte of page 1, so its CRC over what it received no
        // longer matches the end frame and it answers REIKA_FAIL.
        modulo.pagina_corrotta = 1;
        aggiorna(menu);
        // The whole file is still sent, and the failure only shows after the CRC check on the end
        // frame.
        attendi(() -> modulo.ricevuti.contains(fine()));
        attendi(() -> esito(R.string.upgrade_fail));
        assertEquals(0, UpgradeActivity.Go_Upgrade);
    }

    @Test
    public void mapMarksTheDeviceWithACircleAndZoomsOnIt() {
        // 45.5 and 9.25 are exact as binary floats, so they reach the map unchanged and the
        // snippet prints them as "45.5" and "9.25".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra("LAT", 45.5f).putExtra("LON", 9.25f).putExtra("Device_Name", "393331112222");
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        attendi(() -> map[0] != null);
        Marker marker = map[0].getMarkers().get(0);
        assertEquals("Dispositivo:393331112222", marker.getTitle());
        assertEquals("LAT:45.5 LONG:9.25", marker.getSnippet());
        assertEquals(45.5, marker.getPosition().latitude, 1e-6);
        // The camera centres on the device at zoom 12, and a circle of radius 1000 shares the
        // marker's centre.
        assertEquals(12, map[0].getCameraPosition().zoom, 0);
        assertEquals(9.25, map[0].getCameraPosition().target.longitude, 1e-6);
        assertEquals(1000, map[0].getCircles().get(0).getRadius(), 0);
        assertEquals(45.5, map[0].getCircles().get(0).getCenter().latitude, 1e-6);
    }
}
