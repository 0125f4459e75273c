package seltafen.reika_manager;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter di M8 e M9: le voci mostrano i valori dove ParametersActivity li modifica.
 */
public class CustomExpandableListAdapter_M8 extends CustomExpandableListAdapter {

    public CustomExpandableListAdapter_M8(Context context, List<String> expandableListTitle,
                                          HashMap<String, List<String>> expandableListDetail) {
        super(context, expandableListTitle, expandableListDetail);
    }

    // Gruppo 0 (Small Cup) -> [0][1], gruppo 1 (Long Cup) -> [2][1], gruppo 2 -> [11][voce]
    @Override
    protected String Valore(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return String.valueOf(Slot_Parameters.Value[0][1]);
        } else if (groupPosition == 1) {
            return String.valueOf(Slot_Parameters.Value[2][1]);
        }
        return String.valueOf(Slot_Parameters.Value[11][childPosition]);
    }
}
