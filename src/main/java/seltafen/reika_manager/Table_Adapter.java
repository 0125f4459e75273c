/*
 * Supplies the rows of the device-selection list from productList. getCount and getItem read that
 * list directly, and getItemId returns the position. getView inflates the listview_row layout only
 * when no recycled row is offered, and caches its five TextViews in a ViewHolder stored as the
 * row's tag. A reused row only has its text reset from the Model at the new position.
 */
package seltafen.reika_manager;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Classe per il riempimento della tabella dell'activity di selezione del device
 */

public class Table_Adapter extends BaseAdapter {

	Activity activity;
	/**
	 * Every call reads this list directly, so items added or removed later change the count and
	 * the rows drawn on the next refresh.
	 */
	public ArrayList<Model> productList;

	public Table_Adapter(Activity activity, ArrayList<Model> productList) {
		super();
		this.activity = activity;
		this.productList = productList;
	}
	
	@Override
	public int getCount() {
		return productList.size();
	}

	@Override
	public Object getItem(int position) {
		return productList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the index, so it does not follow an item if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();

		ViewHolder holder = null;
		// A null convertView means no row is free for reuse: inflate one and look up its views
		// once, so later reuse skips the findViewById calls.
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.listview_row, null);
			holder = new ViewHolder();
            holder.D_Battute = (TextView) convertView.findViewById(R.id.N_Battute);
			holder.D_Ragione_Sociale = (TextView) convertView.findViewById(R.id.Company);
			holder.D_City= (TextView) convertView.findViewById(R.id.Company_City);
			holder.D_Prov= (TextView) convertView.findViewById(R.id.Company_Region);
			holder.D_Phone= (TextView) convertView.findViewById(R.id.Company_Phone);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
			
		}
		
		Model p = productList.get(position);
		// All five fields are written on every call, so no text from the row's previous position
		// remains.
		holder.D_Battute.setText(p.getS_Battute().toString());
		holder.D_Ragione_Sociale.setText(p.getS_Company().toString());
		holder.D_City.setText(p.getS_Company_City().toString());
		holder.D_Prov.setText(p.getS_Company_Region().toString());
		holder.D_Phone.setText(p.getS_Company_Phone().toString());
		
		return convertView;
	}

	private class ViewHolder {
		TextView D_Battute;
		TextView D_Ragione_Sociale;
		TextView D_City;
		TextView D_Prov;
		TextView D_Phone;
	}
}
