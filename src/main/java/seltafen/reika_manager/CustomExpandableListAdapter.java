/*
 * Feeds an ExpandableListView from an ordered list of group titles and a map from each title to
 * its item labels. Each item shows its label plus its current value, read from Slot_Parameters at
 * the same group and item index. Group and item positions therefore also serve as array indices,
 * so the titles' order and each group's label list must line up with Slot_Parameters.Value and
 * Data_Type. Valore() is protected so a subclass can map positions to other cells.
 */
package seltafen.reika_manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Gruppi di parametri con, per ogni voce, il valore corrente di Slot_Parameters.
 */
public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> expandableListTitle;
    /**
     * Keyed by the exact strings in expandableListTitle. A title with no entry makes getChild and
     * getChildrenCount throw NullPointerException.
     */
    private final HashMap<String, List<String>> expandableListDetail;

    public CustomExpandableListAdapter(Context context, List<String> expandableListTitle,
                                       HashMap<String, List<String>> expandableListDetail) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.expandableListDetail = expandableListDetail;
    }

    // Valore in [gruppo][voce], mostrato secondo Data_Type: 0 intero, 1 millesimi, 2 on/off
    protected String Valore(int groupPosition, int childPosition) {
        // Read afresh on every bind, so calling notifyDataSetChanged() after Slot_Parameters
        // changes shows the new values.
        int Value = Slot_Parameters.Value[groupPosition][childPosition];
        switch (Slot_Parameters.Data_Type[groupPosition][childPosition]) {
            case 1:
                // Type 1 stores thousandths, shown with two decimals in the default locale: 1250
                // becomes 1.25 and 500 becomes 0.50.
                return String.format("%3.2f", Value / 1000.0f);
            case 2:
                // Any non-zero value counts as ON, not only 1.
                return Value != 0 ? "ON" : "OFF";
            default:
                // Type 0, and any type not listed above, prints the raw integer.
                return String.valueOf(Value);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return expandableListDetail.get(expandableListTitle.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, consistent with hasStableIds() returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as is. A new row is inflated from the platform's two-line
            // layout, where text1 holds the label and text2 holds the value.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText((String) getChild(groupPosition, childPosition));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(Valore(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return expandableListDetail.get(expandableListTitle.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return expandableListTitle.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return expandableListTitle.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so the same id can refer to a different item after the lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
