/*
 * Offers one general group of two labels. As a side effect it seeds row 0 of Slot_Parameters: both
 * slots get type 0, and their values come from the first two entries of the static Parameters
 * array.
 */
package seltafen.reika_manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Parametri_Mod {
    public static long[] Parameters = {0x00,0x00,0,0};

    public final int N_of_Parameters;

    public Parametri_Mod() {
        N_of_Parameters = 2;
    }

    public static LinkedHashMap<String, List<String>> getData(){
        LinkedHashMap<String, List<String>> expandableListDetail = new LinkedHashMap<String, List<String>>();

        List<String> G_Param = new ArrayList<String>();
        Slot_Parameters.Data_Type[0][0]=0x00;
        Slot_Parameters.Data_Type[0][1]=0x00;
        // The cast keeps only the low 32 bits of each long.
        Slot_Parameters.Value[0][0]=(int)Parameters[0];
        Slot_Parameters.Value[0][1]=(int)Parameters[1];
        G_Param.add("Sottoscorta (erogazioni)");
        G_Param.add("Lavaggio (s)");

        expandableListDetail.put("Parametri Generali",G_Param);

        return expandableListDetail;

    }
}
