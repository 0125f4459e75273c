/*
 * Produces the same three groups and Data_Type codes as the M8 builder: a single water dose label
 * for each of the two cup sizes plus two general settings. All ten slots of Data_Type rows 0 to 2
 * are set to type 0 before the map is returned.
 */
package seltafen.reika_manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Parametri_M9 {

    public static int N_of_Parameters = 12;

    public static LinkedHashMap<String,List<String>> getData(){
        LinkedHashMap<String, List<String>> expandableListDetail = new LinkedHashMap<String, List<String>>();

        for (int i = 0; i < 10; i++){
            Slot_Parameters.Data_Type[0][i]=0;
        }

        List<String> C1 = new ArrayList<String>();
        C1.add("Dose H20 (s)");

        for (int i = 0; i < 10; i++){
            Slot_Parameters.Data_Type[1][i]=0;
        }
        List<String> C2 = new ArrayList<String>();
        C2.add("Dose H20 (s)");

        for (int i = 0; i < 10; i++){
            Slot_Parameters.Data_Type[2][i]=0;
        }
        List<String> G_Param = new ArrayList<String>();
        Slot_Parameters.Data_Type[2][0]=0;
        G_Param.add("Tempo di Standby (min)");
        Slot_Parameters.Data_Type[2][1]=0;
        G_Param.add("Temperatura Caldaia (°C)");

        // Group order in the returned map follows these put calls.
        expandableListDetail.put("Small Cup", C1);
        expandableListDetail.put("Long Cup", C2);
        expandableListDetail.put("Parametri Generali",G_Param);

        return expandableListDetail;

    }
}
