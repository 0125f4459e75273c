/*
 * Covers pieces that the job tests don't reach: the customer table adapter, the GATT name lookup,
 * the I5 parameter labels, the module reply parser, the firmware pager and the technician phone
 * rules. Each test builds what it needs under Robolectric and asserts on the return values or on
 * static fields of the app classes (Slot_Parameters.Value, the Upgrade_Manager flags,
 * OfflineActivity.Off_Line_Phone), which outlive a single test. The helpers menu() and toast()
 * come from Banco.
 */
package seltafen.reika_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.device.Modulo_Stub;

/** The library parts, and the rules the jobs rest on that no job test takes. */
@RunWith(RobolectricTestRunner.class)
public class RegoleTest extends Banco {

    @Test
    public void tableAdapterFillsACustomerRow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ArrayList<Model> rows = new ArrayList<>(Arrays.asList(new Model("120", "Bar Centrale", "Milano", "MI", "0255501234")));
        // getView gets no recycled view and no parent, so the adapter must inflate a fresh row.
        // The checks show that the first, second and fifth Model arguments land in the count,
        // company and phone fields.
        View row = new Table_Adapter(activity, rows).getView(0, null, null);
        assertEquals("120", ((TextView) row.findViewById(R.id.N_Battute)).getText().toString());
        assertEquals("Bar Centrale", ((TextView) row.findViewById(R.id.Company)).getText().toString());
        assertEquals("0255501234", ((TextView) row.findViewById(R.id.Company_Phone)).getText().toString());
    }

    @Test
    public void gattLookupNamesKnownUuidsAndFallsBackForOthers() {
        assertEquals("Custom Device", SampleGattAttributes.lookup(SampleGattAttributes.CUSTOM_DEVICE, "?"));
        assertEquals("Counter Notify", SampleGattAttributes.lookup("00001524-1212-efde-1523-785feabcd124", "?"));
        // The same UUID in upper case gets the caller's default, so the lookup matches the
        // lowercase text exactly and does not fold case.
        assertEquals("Sconosciuto", SampleGattAttributes.lookup("00001524-1212-EFDE-1523-785FEABCD124", "Sconosciuto"));
    }

    @Test
    public void i5GroupsAndLabels() {
        HashMap<String, List<String>> i5 = Parametri_I5.getData();
        // The map has eight groups, and each group's label list is indexed from 0, so get(2) is
        // its third label.
        assertEquals(8, i5.size());
        assertEquals(10, i5.get("Parametri Service").size());
        assertEquals("Tempo erogazione solubile(s)", i5.get("Espresso Macchiato").get(2));
        assertEquals("Tempo lavaggio solubile(s)", i5.get("Parametri Generali").get(1));
    }

    @Test
    public void parserRejectsMalformedFrames() {
        Main_Menu_Activity menu = menu("OFFLINE", "");
        // Seeding slot 3 with a known 7 lets the test show afterwards that the rejected 804 frame
        // wrote nothing into it.
        Slot_Parameters.Value[3][0] = 7;
        // Each of these frames returns -1: a reply type other than 2, no '+' separators, command
        // 004 with no fields, and a slot frame whose first value is 12345.
        assertEquals(-1, menu.Parser_Module_Command("*3+101+REIKA-SW2.0.09+1+0+5+10+0+0+20*"));
        assertEquals(-1, menu.Parser_Module_Command("*2101*"));
        assertEquals(-1, menu.Parser_Module_Command("*2+004*"));
        assertEquals(-1, menu.Parser_Module_Command("*2+804+003+12345+1+2+3+4+5+6+7+8+9*"));
        assertEquals(7, Slot_Parameters.Value[3][0]);
        // A 101 status frame also fails when one field is 12345. The same slot frame with small
        // values returns 0 and fills all ten entries of slot 3.
        assertEquals(-1, menu.Parser_Module_Command("*2+101+REIKA-SW2.0.09+1+0+12345+10+0+0+20*"));
        assertEquals(0, menu.Parser_Module_Command("*2+804+003+1+2+3+4+5+6+7+8+9+10*"));
        assertEquals(10, Slot_Parameters.Value[3][9]);
    }

    @Test
    public void upgradePagesAPartialLastPageAndEndsWithTheCrcOfTheWholeFile() {
        // 1300 bytes give two full 512-byte pages plus a last page of 1300 - 1024 = 276 bytes. The
        // i*7 pattern keeps neighbouring bytes different, so a shifted copy would not match.
        byte[] data = new byte[1300];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        System.arraycopy(data, 0, Upgrade_Manager.Firmware_Data, 0, data.length);
        Upgrade_Manager.Data_Size = data.length;
        Upgrade_Manager.Upgrade_Good = false;
        Upgrade_Manager.Start_Upgrade = true;
        List<String> frames = new ArrayList<>();
        // Each tick runs the state machine once, and the test plays the module: it takes a ready
        // frame, clears Data_Ready and sets Data_Confirmed as the acknowledgement. The 20 ticks
        // bound the loop if Upgrade_Good never comes.
        for (int tick = 0; tick < 20 && !Upgrade_Manager.Upgrade_Good; tick++) {
            Upgrade_Manager.Run_Code();
            if (Upgrade_Manager.Data_Ready) {
                Upgrade_Manager.Data_Ready = false;
                // ISO-8859-1 maps each byte to one char, so the payload compares byte for byte as
                // text. Only the header up to ';' is kept in the list.
                String frame = new String(Upgrade_Manager.Frame_Data, StandardCharsets.ISO_8859_1);
                frames.add(frame.substring(0, frame.indexOf(';') + 1));
                if (frame.startsWith("REIKA_PAGE:2,")) {
                    // The header "REIKA_PAGE:2,276;" is 17 characters, so the last page's data
                    // starts at offset 17 and must equal file bytes 1024 to 1299.
                    assertEquals(new String(data, 1024, 276, StandardCharsets.ISO_8859_1), frame.substring(17, 17 + 276));
                }
                Upgrade_Manager.Data_Confirmed = true;
            }
        }
        assertEquals(Arrays.asList("REIKA_PAGE:0,512;", "REIKA_PAGE:1,512;", "REIKA_PAGE:2,276;",
                "REIKA_END:1300," + Modulo_Stub.crc16(data) + ";"), frames);
        assertTrue(Upgrade_Manager.Upgrade_Good);
        // Upgrade_Good is static, so it is cleared here to keep later tests from starting with a
        // finished upgrade.
        Upgrade_Manager.Upgrade_Good = false;
    }

    /** Tech mode: the phone as typed, with TIM unless told otherwise; true when the confirmation shows. */
    private static boolean tecnico(String telefono, int operatore) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OfflineActivity.class).putExtra("Mode", "Tech");
        OfflineActivity o = Robolectric.buildActivity(OfflineActivity.class, i).setup().get();
        View attiva = o.findViewById(R.id.button_Offline_Active_forced);
        attiva.performClick();
        ((EditText) o.findViewById(R.id.editText_offline_phone)).setText(telefono);
        ((Spinner) o.findViewById(R.id.spinner_offline_Operatore)).setSelection(operatore);
        // The first click happens before the fields are filled. Clearing the shadow toasts here
        // means that only a toast from the second click, made with the typed phone and operator,
        // can make the result false.
        org.robolectric.shadows.ShadowToast.reset();
        attiva.performClick();
        return toast() == null;
    }

    @Test
    public void techPhoneRules() {
        // As asserted: 12 digits starting 39 pass with operator 0 and are stored as typed; 44 in
        // front fails with operator 0; ten digits fail with operator 2; 15 digits pass with
        // operator 2; 16 digits fail with operator 0.
        assertTrue(tecnico("393331234567", 0));
        assertEquals("393331234567", OfflineActivity.Off_Line_Phone);
        assertFalse(tecnico("443331234567", 0));
        assertFalse(tecnico("3331234567", 2));
        assertTrue(tecnico("350000000000003", 2));
        assertEquals("350000000000003", OfflineActivity.Off_Line_Phone);
        assertFalse(tecnico("3933312345678901", 0));
    }

    @Test
    public void isNumericTakesTheWholeStringOnly() {
        // A leading minus counts as numeric, but a leading plus and a trailing letter both fail,
        // so the whole string must parse.
        assertTrue(OfflineActivity.isNumeric("0123"));
        assertTrue(OfflineActivity.isNumeric("-5"));
        assertFalse(OfflineActivity.isNumeric("+39"));
        assertFalse(OfflineActivity.isNumeric("12a"));
    }
}
