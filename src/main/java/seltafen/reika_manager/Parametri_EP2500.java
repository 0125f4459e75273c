/*
 * Builds the eight parameter groups as an ordered map from group title to parameter labels for an
 * expandable list, and while doing so writes a type code for each parameter slot into the shared
 * Slot_Parameters.Data_Type table. The row of Data_Type matches the group's position in the map:
 * rows 0 to 5 are the beverage groups, row 6 the general parameters and row 7 the service
 * parameters. Because getData overwrites these rows, it has to run before any code that reads
 * Data_Type for these groups.
 */
package seltafen.reika_manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Parametri_EP2500 {

    /**
     * Matches the eight groups that getData puts into the map; it is a non-final static, so any
     * code can reassign it.
     */
    public static int N_of_Parameters = 8;

    public static LinkedHashMap<String,List<String>> getData(){
        LinkedHashMap<String, List<String>> expandableListDetail = new LinkedHashMap<String, List<String>>();

        // Each beverage row gets type 0 in all ten slots, including slots past the end of its
        // label list (three or five entries), so no slot in rows 0 to 5 keeps an earlier code.
        for (int i = 0; i < 10; i++){
            Slot_Parameters.Data_Type[0][i]=0;
        }
        List<String> Espresso = new ArrayList<String>();
        Espresso.add("Temperatura(\u00b0C)");
        Espresso.add("Tempo erog. caffè(s)");
        Espresso.add("Dose acqua H2O(cc)");

        for (int i = 0; i < 10; i++){
            Slot_Parameters.Data_Type[1][i]=0;
        }
        List<String> Big_Cup = new ArrayList<String>();
        Big_Cup.add("Temperatura(\u00b0C)");
        Big_Cup.add("Tempo erog. caffè(s)");
        Big_Cup.add("Dose H2O caffè(cc)");

        for (int i = 0; i < 10; i++){
            Slot_Parameters.Data_Type[2][i]=0;
        }
        List<String> Espresso_M = new ArrayList<String>();
        Espresso_M.add("Temperatura(\u00b0C)");
        Espresso_M.add("Tempo erog. caffè(s)");
        Espresso_M.add("Dose H2O caffè(cc)");
        Espresso_M.add("Tempo erog. solubile(s)");
        Espresso_M.add("Dose H2O solubile(cc)");

        for (int i = 0; i < 10; i++){
            Slot_Parameters.Data_Type[3][i]=0;
        }
        List<String> Cappuccino = new ArrayList<String>();
        Cappuccino.add("Temperatura(\u00b0C)");
        Cappuccino.add("Tempo erog. caffè(s)");
        Cappuccino.add("Dose H2O caffè(cc)");
        Cappuccino.add("Tempo erog. solubile(s)");
        Cappuccino.add("Dose H2O solubile(cc)");

        for (int i = 0; i < 10; i++){
            Slot_Parameters.Data_Type[4][i]=0;
        }
        List<String> Lungo_M = new ArrayList<String>();
        Lungo_M.add("Temperatura(\u00b0C)");
        Lungo_M.add("Tempo erog. caffè(s)");
        Lungo_M.add("Dose H2O caffè(cc)");
        Lungo_M.add("Tempo erog. solubile(s)");
        Lungo_M.add("Dose H2O solubile(cc)");

        for (int i = 0; i < 10; i++){
            Slot_Parameters.Data_Type[5][i]=0;
        }
        List<String> Lungo = new ArrayList<String>();
        Lungo.add("Temperatura(\u00b0C)");
        Lungo.add("Tempo erogazione H2O(s)");
        Lungo.add("Dose H2O(cc)");

        // Only slots 0 to 8 of row 6 are written here: the three seconds-based settings get type
        // 1, the rest type 0, and slot 9 keeps whatever value it already had.
        List<String> G_Param = new ArrayList<String>();
        Slot_Parameters.Data_Type[6][0]=1;
        G_Param.add("Ritardo Solubile(s)");
        Slot_Parameters.Data_Type[6][1]=1;
        G_Param.add("Tempo lavaggio(s)");
        Slot_Parameters.Data_Type[6][2]=1;
        G_Param.add("Tempo preinfusione(s)");
        Slot_Parameters.Data_Type[6][3]=0;
        G_Param.add("Tempo ON ventola(min)");
        Slot_Parameters.Data_Type[6][4]=0;
        G_Param.add("Tempo Refill(min)");
        Slot_Parameters.Data_Type[6][5]=0;
        G_Param.add("Tempo standby(min)");
        Slot_Parameters.Data_Type[6][6]=0;
        G_Param.add("Pulizia Solubile");
        Slot_Parameters.Data_Type[6][7]=0;
        G_Param.add("Decalcificazione");
        Slot_Parameters.Data_Type[6][8]=0;
        G_Param.add("Cassetto Pieno");

        // Every service slot gets type 2, one code for all ten entries of S_Param.
        for (int i = 0; i < 10; i++){
            Slot_Parameters.Data_Type[7][i]=2;
        }
        List<String> S_Param = new ArrayList<String>();
        S_Param.add("Flussometro");
        S_Param.add("Telemetria");
        S_Param.add("Pulizia Mixer");
        S_Param.add("Bypass Micro Porta");
        S_Param.add("Bypass Micro Cassetto");
        S_Param.add("Bypass Micro Capsule");
        S_Param.add("Bypass Sensore Livello");
        S_Param.add("Decalcificazione");
        S_Param.add("Sottoscorta");
        S_Param.add("Blocco Macchina");

        // Insertion order into the LinkedHashMap fixes the display order and has to follow the
        // Data_Type row order used above.
        expandableListDetail.put("Espresso", Espresso);
        expandableListDetail.put("Espresso Lungo", Big_Cup);
        expandableListDetail.put("Espresso Macchiato",Espresso_M);
        expandableListDetail.put("Cappuccino",Cappuccino);
        expandableListDetail.put("Latte Macchiato",Lungo_M);
        expandableListDetail.put("Bevande Calde",Lungo);
        expandableListDetail.put("Parametri Generali",G_Param);
        expandableListDetail.put("Parametri Service",S_Param);

        return expandableListDetail;
    }
}
