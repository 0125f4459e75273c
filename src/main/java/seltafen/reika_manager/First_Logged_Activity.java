/*
 * Shows a landing menu whose buttons appear according to two string extras in the launching
 * intent, and opens a different screen from each visible button. "Flag_Anagrafica" controls the
 * customer and module buttons with their labels, and "Flag_Offline" controls the offline button
 * and its label; any value other than "1" hides them. Each button acts on touch-down rather than
 * on click: it tints itself gray, starts its target screen, and clears the tint on touch-up.
 */
package seltafen.reika_manager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class First_Logged_Activity extends AppCompatActivity {
    /**
     * Copies of the two intent flags; only the exact string "1" counts as enabled.
     */
    private String Flag_An_Store="";
    private String Flag_Off_Store="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first__logged_);
        Intent intentElem=getIntent();
        Flag_An_Store=intentElem.getStringExtra("Flag_Anagrafica");
        Flag_Off_Store=intentElem.getStringExtra("Flag_Offline");
        final ImageButton clientiButton = (ImageButton)findViewById(R.id.Anagrafica_Clienti);
        final ImageButton moduliButton = (ImageButton)findViewById(R.id.Anagrafica_Moduli);
        final ImageButton offlineButton = (ImageButton)findViewById(R.id.imageButton_offline);
        final TextView T3=(TextView)findViewById(R.id.textView2);
        final TextView T1=(TextView)findViewById(R.id.textView3);
        final TextView T2=(TextView)findViewById(R.id.textView4);
        // INVISIBLE keeps each hidden view's layout space, so the buttons that stay visible do not
        // move.
        if(!Flag_An_Store.equals("1")){
            clientiButton.setVisibility(View.INVISIBLE);
            moduliButton.setVisibility(View.INVISIBLE);
            T1.setVisibility(View.INVISIBLE);
            T2.setVisibility(View.INVISIBLE);

        }
        if(!Flag_Off_Store.equals("1")){
            offlineButton.setVisibility(View.INVISIBLE);
            T3.setVisibility(View.INVISIBLE);
        }
        // The screen opens on ACTION_DOWN, as soon as the finger touches. Returning true for the
        // down event claims the gesture, which is what lets the matching ACTION_UP reach this
        // listener to clear the tint.
        clientiButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // An alpha-150 gray filter marks the pressed state; the same color with alpha
                    // 0 on touch-up makes the filter fully transparent again.
                    clientiButton.setColorFilter(Color.argb(150, 155, 155, 155));
                    clientiButton.destroyDrawingCache();
                    moduliButton.destroyDrawingCache();
                    Intent intentElem1 = new Intent(getApplicationContext(), Select_Customer_Activity.class);
                    // Request code 3 tags this launch, and the slide animation pair replaces the
                    // default transition.
                    startActivityForResult(intentElem1,3);
                    overridePendingTransition(R.anim.from_left, R.anim.from_right);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    clientiButton.setColorFilter(Color.argb(0, 155, 155, 155));
                    return true;
                }
                // Other actions, such as MOVE or CANCEL, are not consumed and leave the filter as
                // it is.
                return false;
            }
        });
        moduliButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    moduliButton.setColorFilter(Color.argb(150, 155, 155, 155));
                    Intent intentElem1 = new Intent(getApplicationContext(), MainActivity.class);
                    // The module screen gets mode "SYNC" under key DB_Access_Mode and is started
                    // with request code 4.
                    intentElem1.putExtra("DB_Access_Mode","SYNC");
                    startActivityForResult(intentElem1,4);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    moduliButton.setColorFilter(Color.argb(0, 155, 155, 155));
                    return true;
                }
                return false;
            }
        });

        offlineButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    offlineButton.setColorFilter(Color.argb(150, 155, 155, 155));
                    // The offline entry opens the main menu with fixed customer extras instead of
                    // a chosen customer: shot "0", "--" for city and country, empty phone, ID and
                    // mobile, and Mode "OFFLINE". Plain startActivity is used, so no result comes
                    // back here.
                    Intent intentElem1 = new Intent(getApplicationContext(), Main_Menu_Activity.class);
                    intentElem1.putExtra("DB_shot","0");
                    intentElem1.putExtra("DB_name","AREA TECNICA");
                    intentElem1.putExtra("DB_city","--");
                    intentElem1.putExtra("DB_country","--");
                    intentElem1.putExtra("DB_phone","");
                    intentElem1.putExtra("DB_customerID","");
                    intentElem1.putExtra("Mode","OFFLINE");
                    intentElem1.putExtra("DB_Mobile","");

                    startActivity(intentElem1);
                    overridePendingTransition(R.anim.from_left, R.anim.from_right);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    offlineButton.setColorFilter(Color.argb(0, 155, 155, 155));
                    return true;
                }
                return false;
            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    public void onBackPressed() {
        // After the activity is finished, the override swaps the default exit animation for the
        // slide pair used when opening screens.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.from_left, R.anim.from_right);

    }
}
