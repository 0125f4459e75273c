/*
 * Builds a map of the same eight group titles used by the EP2500 builder, with shorter label lists
 * that leave out the water dose entries. Unlike the other builders it neither writes to
 * Slot_Parameters nor exposes a parameter count, and it returns a plain HashMap.
 */
package seltafen.reika_manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Parametri_I5 {
    public static HashMap<String,List<String>> getData(){
        // A HashMap does not keep insertion order, so iterating this map yields the groups in hash
        // order rather than in the order of the put calls below, unlike the LinkedHashMap-based
        // builders.
        HashMap<String, List<String>> expandableListDetail = new HashMap<String, List<String>>();

        List<String> Espresso = new ArrayList<String>();
        Espresso.add("Temperatura(\u00b0C)");
        Espresso.add("Tempo erogazione caffè(s)");

        List<String> Big_Cup = new ArrayList<String>();
        Big_Cup.add("Temperatura(\u00b0C)");
        Big_Cup.add("Tempo erogazione caffè(s)");

        List<String> Espresso_M = new ArrayList<String>();
        Espresso_M.add("Temperatura(\u00b0C)");
        Espresso_M.add("Tempo erogazione caffè(s)");
        Espresso_M.add("Tempo erogazione solubile(s)");

        List<String> Cappuccino = new ArrayList<String>();
        Cappuccino.add("Temperatura(\u00b0C)");
        Cappuccino.add("Tempo erogazione caffè(s)");
        Cappuccino.add("Tempo erogazione solubile(s)");

        List<String> Lungo_M = new ArrayList<String>();
        Lungo_M.add("Temperatura(\u00b0C)");
        Lungo_M.add("Tempo erogazione caffè(s)");
        Lungo_M.add("Tempo erogazione solubile(s)");

        List<String> Lungo = new ArrayList<String>();
        Lungo.add("Temperatura(\u00b0C)");
        Lungo.add("Tempo erogazione H2O(s)");

        // Nine general labels and ten service labels, the same counts as the EP2500 builder, with
        // only the wash-time label worded differently.
        List<String> G_Param = new ArrayList<String>();
        G_Param.add("Ritardo Solubile(s)");
        G_Param.add("Tempo lavaggio solubile(s)");
        G_Param.add("Tempo preinfusione(s)");
        G_Param.add("Tempo ON ventola(min)");
        G_Param.add("Tempo Refill(min)");
        G_Param.add("Tempo standby(min)");
        G_Param.add("Pulizia Solubile");
        G_Param.add("Decalcificazione");
        G_Param.add("Cassetto Pieno");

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

        // Keys are the same titles as in the EP2500 builder, so a caller can look up groups by the
        // same strings.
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
