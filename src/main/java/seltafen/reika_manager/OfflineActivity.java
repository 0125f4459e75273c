/*
 * Android settings screen that collects a device's phone number, three numeric settings and four
 * spinner choices, then closes with a result code for the activity that opened it. The "Mode"
 * intent extra picks one of two variants: "Offline" (data download, permanent activation) or any
 * other value (forced reset, forced activation), and that choice changes button labels, the
 * operator spinner's visibility, the phone checks and the result codes. Inputs start locked, the
 * first activation press unlocks them, and later presses validate them and ask for confirmation in
 * a yes/no dialog. Entered values are copied into public static fields, and the caller reads them
 * there after the result.
 */
package seltafen.reika_manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.ParsePosition;

public class OfflineActivity extends AppCompatActivity {

    /**
     * Filled from the intent in onCreate and compared with "Offline" by every mode-dependent
     * branch, including those in click handlers that run later.
     */
    private String        Mode                    = "";
    private TextView      SIM,Operator;
    private Spinner       sItems1,sItems2,sItems3,sItems4;
    /**
     * False until the first press of the activation button, which only unlocks the inputs. Every
     * later press validates the inputs and opens a confirmation dialog.
     */
    private boolean       Enable_Status           = false;
    /**
     * Lets the first position-0 callback from the type spinner pass without enabling the wash
     * field, so the field stays locked after onCreate until activation. The flag is cleared by
     * that first callback.
     */
    private boolean       First_Start             = true;
    private EditText      Offline_Phone,Offline_Sottoscorta,Offline_Lavaggio,Offline_Erogazioni;

    /**
     * These statics are overwritten by each validating press before the checks run, so they hold
     * the last entered text even when validation fails. In non-offline mode the phone value may
     * already carry the "39" prefix added during validation.
     */
    public static String Off_Line_Phone             = "";
    public static String Off_Line_Sottoscorta       = "";
    public static String Off_Line_Lavaggio          = "";
    public static String Off_Line_Mode              = "";
    public static String Off_Line_Type              = "";
    public static String Off_Line_Machine           = "";
    public static String Off_Line_Battute           = "";
    public static String Off_Line_Operator          = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offline);

        // The caller has to supply this extra, because equals is invoked on it right away with no
        // null check.
        Mode   = getIntent().getStringExtra("Mode");

        SIM               = (TextView) findViewById(R.id.textView12);

        if(Mode.equals("Offline") ){
            SIM.setText(getString(R.string.SIM_Offline));
        }else{
            SIM.setText(getString(R.string.SIM_Online));
        }

        // Defaults: empty phone, under-stock 10, wash 5, dispensing count 0. The empty phone fails
        // validation until the user types a number.
        Offline_Phone = (EditText) findViewById(R.id.editText_offline_phone);
        Offline_Phone.setText("");

            Offline_Sottoscorta = (EditText) findViewById(R.id.editText_offline_understock);
            Offline_Sottoscorta.setText("10");

            Offline_Lavaggio = (EditText) findViewById(R.id.editText_offline_ontime);
            Offline_Lavaggio.setText("5");

            Offline_Erogazioni = (EditText) findViewById(R.id.editText_offline_erogazioni);
            Offline_Erogazioni.setText("0");

        Offline_Phone.requestFocus();

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.Operative_Mode, R.layout.spinner_offline);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_drop_filtro);
        // Apply the adapter to the spinner
        sItems1  = (Spinner) findViewById(R.id.spinner_offline_mode);
        sItems1.setAdapter(adapter);

        // Selections on this spinner need no reaction. Its value is read only when the activation
        // button validates.
        sItems1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

            // Create an ArrayAdapter using the string array and a default spinner layout
            adapter = ArrayAdapter.createFromResource(this,
                    R.array.Machine_Type, R.layout.spinner_offline);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(R.layout.spinner_drop_filtro);
            // Apply the adapter to the spinner
            sItems3  = (Spinner) findViewById(R.id.spinner_offline_machine);
            sItems3.setAdapter(adapter);

            // No reaction is needed here either. The type spinner's listener enables and resets
            // this machine spinner.
            sItems3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Create an ArrayAdapter using the string array and a default spinner layout
            adapter = ArrayAdapter.createFromResource(this,
                    R.array.Offline_Device_Type, R.layout.spinner_offline);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(R.layout.spinner_drop_filtro);
            // Apply the adapter to the spinner
            sItems2  = (Spinner) findViewById(R.id.spinner_offline_typo);
            sItems2.setAdapter(adapter);

            // Ties the machine spinner and the wash field to the device type. The first entry
            // locks the machine spinner and resets it to its first item, and any other entry
            // unlocks it and locks the wash field.
            sItems2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(position==0) {
                        sItems3.setSelection(0);
                        sItems3.setEnabled(false);
                        // The spinner fires this callback once after layout with position 0, after
                        // onCreate has locked every input. Skipping it here keeps the wash field
                        // locked. Later returns to position 0 unlock the field.
                        if(!First_Start) {
                            Offline_Lavaggio.setEnabled(true);
                        }else{
                            First_Start  = false;
                        }
                    }else{
                        sItems3.setEnabled(true);

                        Offline_Lavaggio.setEnabled(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Create an ArrayAdapter using the string array and a default spinner layout
            adapter = ArrayAdapter.createFromResource(this,
                    R.array.GSM_Operator, R.layout.spinner_offline);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(R.layout.spinner_drop_filtro);
            // Apply the adapter to the spinner
            sItems4  = (Spinner) findViewById(R.id.spinner_offline_Operatore);
            sItems4.setAdapter(adapter);

        // The operator spinner is shown only outside Offline mode. The enable call here is undone
        // by the lock-all block below. In Offline mode the spinner is hidden but still holds a
        // selection, and the activation handler reads it into Off_Line_Operator.
        if(!Mode.equals("Offline") ) {
            sItems4.setEnabled(true);
        }else{
            sItems4.setVisibility(View.INVISIBLE);
            Operator = (TextView) findViewById(R.id.textView14);
            Operator.setVisibility(View.INVISIBLE);
        }

        sItems4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Every input starts locked, and the first press of the activation button unlocks them.
        sItems1.setEnabled(false);
        sItems2.setEnabled(false);
            sItems3.setEnabled(false);
        sItems4.setEnabled(false);
        Offline_Phone.setEnabled(false);
        Offline_Sottoscorta.setEnabled(false);
        Offline_Lavaggio.setEnabled(false);
        Offline_Erogazioni.setEnabled(false);


        /* ******************************************************************* */
        /* Reika_IP Definition                                                 */
        /*                                                                     */
        /* Add listeners on reset / data download button                       */
        /*                                                                     */
        /* ******************************************************************* */
        Button btnRestart = (Button) findViewById(R.id.button_reset);
        if (Mode.equals("Offline")) {
            btnRestart.setText(getString(R.string.Data_Download));
        }else{
            btnRestart.setText(getString(R.string.Forced_Reset));
        }
        // In Offline mode the download request returns result 170 with no confirmation. In the
        // other mode Confirm_Reset asks first and returns 90 only if the user confirms.
        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Mode.equals("Offline")) {
                    Confirm_Reset();
                }else{
                    setResult(170);
                    finish();
                    overridePendingTransition(R.anim.from_left, R.anim.from_right);
                }
            }
        });

        /* ******************************************************************* */
        /* Reika_IP Definition                                                 */
        /*                                                                     */
        /* Add listeners on activation button                                  */
        /*                                                                     */
        /* ******************************************************************* */
        Button btnForce = (Button) findViewById(R.id.button_Offline_Active_forced);
        if (Mode.equals("Offline")) {
            btnForce.setText(getString(R.string.Offline_Activation));
        }else{
            btnForce.setText(getString(R.string.Force_Activation));
        }
        // Two-stage handler. With Enable_Status false it unlocks the inputs and sets the flag.
        // With the flag set it copies the inputs to the statics, validates them, and either shows
        // an error toast or opens the mode's confirmation dialog.
        btnForce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Enable_Status) {
                    if (Mode.equals("Offline")) {
                            // The values are copied before validation, so a failed attempt still
                            // leaves its text in the static fields.
                            Off_Line_Phone        = Offline_Phone.getText().toString();
                            Off_Line_Sottoscorta  = Offline_Sottoscorta.getText().toString();
                            Off_Line_Lavaggio     = Offline_Lavaggio.getText().toString();
                            Off_Line_Mode         = sItems1.getSelectedItem().toString();
                            Off_Line_Type         = sItems2.getSelectedItem().toString();
                            Off_Line_Machine      = sItems3.getSelectedItem().toString();
                            Off_Line_Operator     = sItems4.getSelectedItem().toString();
                            Off_Line_Battute      = Offline_Erogazioni.getText().toString();

                            // Every check runs and only sets the flag, so a single toast covers
                            // any number of bad fields. In Offline mode the phone only has to be
                            // non-empty and numeric, with no length or prefix rule.
                            boolean error  = false;

                            if(!Off_Line_Phone.isEmpty() && isNumeric(Off_Line_Phone)){
                            }else{
                                error  =  true;
                            }

                        if(!Off_Line_Sottoscorta.isEmpty() && isNumeric(Off_Line_Sottoscorta)){
                        }else{
                            error  =  true;
                        }

                        if(!Off_Line_Lavaggio.isEmpty() && isNumeric(Off_Line_Lavaggio)){
                        }else{
                            error  =  true;
                        }

                        if(!Off_Line_Battute.isEmpty() && isNumeric(Off_Line_Battute)){
                        }else{
                            error  =  true;
                        }

                            if(error){
                                Toast.makeText(getApplicationContext(), R.string.Errore_Parametri, Toast.LENGTH_SHORT).show();
                            }else{
                                Confirm_Offline_Perm_Activation();
                            }
                    }else{
                        Off_Line_Phone        = Offline_Phone.getText().toString();
                        Off_Line_Sottoscorta  = Offline_Sottoscorta.getText().toString();
                        Off_Line_Lavaggio     = Offline_Lavaggio.getText().toString();
                        Off_Line_Mode         = sItems1.getSelectedItem().toString();
                        Off_Line_Type         = sItems2.getSelectedItem().toString();
                        Off_Line_Machine      = sItems3.getSelectedItem().toString();
                        Off_Line_Operator     = sItems4.getSelectedItem().toString();
                        Off_Line_Battute      = Offline_Erogazioni.getText().toString();

                        boolean error  = false;

                        // Phone rules for the non-offline mode, traced: "3331234567" (10 digits,
                        // operator not JOIN) becomes "393331234567". The same number with JOIN
                        // fails because it lacks "39" and is shorter than 15. "443331234567" fails
                        // for the same reason, and "393331234567" passes. Any 15-digit number
                        // passes, and 16 or more digits always fail.
                        if(!Off_Line_Phone.isEmpty() && isNumeric(Off_Line_Phone)){

                            // The length limit is checked before the prefix is added, and a number
                            // of 10 digits or fewer grows to at most 12, so prepending cannot push
                            // a passing number past 15.
                            if((Off_Line_Phone.length()>15)){
                                error  =  true;
                            }

                            // Short numbers get the "39" prefix unless the operator is JOIN
                            if((Off_Line_Phone.length()<=10) && (!Off_Line_Operator.equals("JOIN"))){
                                    Off_Line_Phone="39"+Off_Line_Phone;
                            }else if(!Off_Line_Phone.startsWith("39") && (Off_Line_Phone.length()<15)) {
                                    error = true;
                            }
                        }else{
                            error  =  true;
                        }

                        if(!Off_Line_Sottoscorta.isEmpty() && isNumeric(Off_Line_Sottoscorta)){
                        }else{
                            error  =  true;
                        }

                        if(!Off_Line_Lavaggio.isEmpty() && isNumeric(Off_Line_Lavaggio)){
                        }else{
                            error  =  true;
                        }

                        if(!Off_Line_Battute.isEmpty() && isNumeric(Off_Line_Battute)){
                        }else{
                            error  =  true;
                        }

                        // Errors stay on this screen with a toast. Only valid input reaches the
                        // dialog that returns result 165.
                        if(error){
                            Toast.makeText(getApplicationContext(), R.string.Errore_Parametri, Toast.LENGTH_SHORT).show();
                        }else{
                            Confirm_Offline_Activation();
                        }
                    }
                }else{
                    // The pressed button only unlocks inputs here and validates nothing. The
                    // machine spinner is unlocked only when the type reads "Slot", which locks the
                    // wash field. Any other type leaves the machine spinner as it is and unlocks
                    // the wash field.
                    sItems1.setEnabled(true);
                    sItems2.setEnabled(true);

                    if(sItems2.getSelectedItem().toString().equals("Slot")) {
                        sItems3.setEnabled(true);
                        Offline_Lavaggio.setEnabled(false);
                    }else{
                        Offline_Lavaggio.setEnabled(true);
                    }

                    sItems4.setEnabled(true);
                    Offline_Phone.setEnabled(true);
                    Offline_Sottoscorta.setEnabled(true);
                    Offline_Erogazioni.setEnabled(true);

                    // From now on each press of this button validates instead of unlocking.
                    Enable_Status = true;
                }
            }
        });


        btnRestart.setVisibility(View.VISIBLE);
        btnForce.setVisibility(View.VISIBLE);
    }



    /**
     * The caller gets result code 0, which equals RESULT_CANCELED, and the same slide animation as
     * the other exits.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setResult(0);
        finish();
        overridePendingTransition(R.anim.from_left, R.anim.from_right);
    }

    /**
     * Parses from index 0 with the default locale's NumberFormat and reports true only when the
     * parse consumed the whole string. For "12a" the parse stops at index 2, which differs from
     * length 3, so the result is false. An empty string leaves the index at 0, equal to its
     * length, so it counts as numeric, which is why every caller also checks isEmpty. A minus
     * sign, a decimal separator or grouping separators of the default locale also pass.
     */
    public static boolean isNumeric(String str) {
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        formatter.parse(str, pos);
        return str.length() == pos.getIndex();
    }

    /***************************************************************************/
    /* Reika_IP Implementation                                                 */
    /*                                                                         */
    /* Dialog reset                                                            */
    /*                                                                         */
    /* Param :                                                                 */
    /*                                                                         */
    /* Returns: void                                                           */
    /*                                                                         */
    /***************************************************************************/
    public void Confirm_Reset(){
        // Yes/no dialog for the forced reset. Its buttons come from the inflated custom layout,
        // and the title is a styled TextView. Confirming closes the dialog and ends the activity
        // with result 90. Declining only closes the dialog, so the user stays on this screen.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        LayoutInflater factory = getLayoutInflater();
        final View textEntryView  = factory.inflate(R.layout.cust_dialog_yes_no, null);

        // this is set the view from XML inside AlertDialog
        builder.setView(textEntryView);

        TextView title = new TextView(this);
        // You Can Customise your Title here
        title.setText(getString((R.string.Reset_Device)));
        title.setBackgroundColor(Color.parseColor("#1099cc"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);

        builder.setCustomTitle(title);

        builder.setMessage(getString(R.string.Reset_Device_messagge));

        // The buttons are looked up in the inflated dialog view, because they belong to the
        // dialog's layout and not to the activity's.
        final Button btnOk   = (Button) textEntryView.findViewById(R.id.btnOk);
        final Button btnExit = (Button) textEntryView.findViewById(R.id.btnExit);
        final AlertDialog dialog = builder.create();


        dialog.onBackPressed();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                dialog.cancel();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The dialog is closed before finish, so it does not stay shown over an activity
                // that is ending.
                dialog.cancel();
                setResult(90);
                finish();
                overridePendingTransition(R.anim.from_left, R.anim.from_right);
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Declining returns to the screen with every input and the Enable_Status flag
                // unchanged.
                dialog.cancel();
            }
        });

        dialog.show();

        return;
    }

    /***************************************************************************/
    /* Reika_IP Implementation                                                 */
    /*                                                                         */
    /* Dialog permanent offline activation                                     */
    /*                                                                         */
    /* Param :                                                                 */
    /*                                                                         */
    /* Returns: void                                                           */
    /*                                                                         */
    /***************************************************************************/
    public void Confirm_Offline_Perm_Activation(){
        // Same dialog layout and flow as Confirm_Reset, with the permanent-activation texts.
        // Confirming ends the activity with result 85, and the caller can read the validated
        // values from the static fields.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        LayoutInflater factory = getLayoutInflater();
        final View textEntryView  = factory.inflate(R.layout.cust_dialog_yes_no, null);

        // this is set the view from XML inside AlertDialog
        builder.setView(textEntryView);

        TextView title = new TextView(this);
        // You Can Customise your Title here
        title.setText(getString((R.string.Act_Offline_Perm_Title)));
        title.setBackgroundColor(Color.parseColor("#1099cc"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);

        builder.setCustomTitle(title);

        builder.setMessage(getString(R.string.Act_Offline_Perm_Messagge));

        final Button btnOk   = (Button) textEntryView.findViewById(R.id.btnOk);
        final Button btnExit = (Button) textEntryView.findViewById(R.id.btnExit);
        final AlertDialog dialog = builder.create();


        dialog.onBackPressed();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                dialog.cancel();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.cancel();
                // Result 85 is the code for Offline-mode activation. The non-offline variant
                // returns 165.
                setResult(85);
                finish();
                overridePendingTransition(R.anim.from_left, R.anim.from_right);
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();

        return;
    }

    /***************************************************************************/
    /* Reika_IP Implementation                                                 */
    /*                                                                         */
    /* Dialog forced offline activation                                        */
    /*                                                                         */
    /* Param :                                                                 */
    /*                                                                         */
    /* Returns: void                                                           */
    /*                                                                         */
    /***************************************************************************/
    public void Confirm_Offline_Activation(){
        // Same dialog flow again, used by the non-offline activation after its phone checks pass.
        // Confirming ends the activity with result 165, and declining keeps the user on the
        // screen.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        LayoutInflater factory = getLayoutInflater();
        final View textEntryView  = factory.inflate(R.layout.cust_dialog_yes_no, null);

        // this is set the view from XML inside AlertDialog
        builder.setView(textEntryView);

        TextView title = new TextView(this);
        // You Can Customise your Title here
        title.setText(getString((R.string.Act_Offline_Title)));
        title.setBackgroundColor(Color.parseColor("#1099cc"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);

        builder.setCustomTitle(title);

        builder.setMessage(getString(R.string.Act_Offline_Messagge));

        final Button btnOk   = (Button) textEntryView.findViewById(R.id.btnOk);
        final Button btnExit = (Button) textEntryView.findViewById(R.id.btnExit);
        final AlertDialog dialog = builder.create();


        dialog.onBackPressed();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                dialog.cancel();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.cancel();
                // By this point Off_Line_Phone holds the possibly "39"-prefixed number that passed
                // validation.
                setResult(165);
                finish();
                overridePendingTransition(R.anim.from_left, R.anim.from_right);
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();

        return;
    }
}
