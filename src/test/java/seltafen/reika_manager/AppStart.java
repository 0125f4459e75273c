package seltafen.reika_manager;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start command (README: mvn -B -ntp test -Dtest=AppStart), left out of the default test run:
 * with the stand-ins of Banco up, MainActivity runs until First_Logged_Activity shows, then what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends Banco {

    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in on 127.0.0.1:" + server.getPort() + ", firmware by FTP from " + avviaFtp());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity: " + testo(main, R.id.Software_Rel));
        attendiAvvio(main, First_Logged_Activity.class);
        First_Logged_Activity home = segui(main, First_Logged_Activity.class);
        System.out.println("First_Logged_Activity shows:");
        int[][] sezioni = {{R.id.Anagrafica_Clienti, R.id.textView3}, {R.id.Anagrafica_Moduli, R.id.textView4},
                {R.id.imageButton_offline, R.id.textView2}};
        for (int[] sezione : sezioni) {
            System.out.println("  [" + ((TextView) home.findViewById(sezione[1])).getText() + "] "
                    + (visibile(home, sezione[0]) ? "visible" : "hidden"));
        }
    }
}
