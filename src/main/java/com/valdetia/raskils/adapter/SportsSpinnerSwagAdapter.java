/*
 * Renders the sport spinner rows as fixed upper-case labels chosen by position, using the same
 * position-to-sport order as the image spinner. Both the closed view and the drop-down rows come
 * from getCustomView, which inflates spin_sports_swag_row for each call. The strings given to the
 * constructor set the item count, while the shown text comes from the switch.
 */
package com.valdetia.raskils.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valdetia.raskils.R;

public class SportsSpinnerSwagAdapter  extends ArrayAdapter<String>{
	private final LayoutInflater mInflater;

	public SportsSpinnerSwagAdapter(Context context, int textViewResourceId,
			String[] sports) {
		super(context, textViewResourceId, sports);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return getCustomView(position, convertView, parent);
	}

	/**
	 * Position 0 shows "BMX" and position 7 shows "LIFESTYLE"; a position beyond 7 keeps whatever
	 * text the layout defines.
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent) {

		View vi = mInflater.inflate(R.layout.spin_sports_swag_row, parent, false);
		
		final TextView tvSport = (TextView) vi.findViewById(R.id.tv_sport_spin_swag);
		// sport ids start at 1
		switch (position + 1) {
		case 1:
			tvSport.setText("BMX");
			break;
		case 2:
			tvSport.setText("CLIMBING");
			break;
		case 3:
			tvSport.setText("DOWNHILL MNT. BIKE");
			break;
		case 4:
			tvSport.setText("SKATEBOARD");
			break;
		case 5:
			tvSport.setText("SKI");
			break;
		case 6:
			tvSport.setText("SNOWBOARD");
			break;
		case 7:
			tvSport.setText("SURF");
			break;
		case 8:
			tvSport.setText("LIFESTYLE");
			
			break;

		default:
			break;
		}
		

		return vi;
	}
}
