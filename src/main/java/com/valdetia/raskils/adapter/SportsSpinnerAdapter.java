/*
 * Renders every row of the sports spinner, both the closed view and the drop-down, as an image
 * picked by position. getView and getDropDownView both delegate to getCustomView, which inflates
 * spin_sports_row and maps the position to one of eight sport drawables. The strings passed to the
 * constructor set the item count but are not drawn.
 */
package com.valdetia.raskils.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.valdetia.raskils.R;

public class SportsSpinnerAdapter extends ArrayAdapter<String>{
	private final LayoutInflater mInflater;

	public SportsSpinnerAdapter(Context context, int textViewResourceId,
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
	 * A new row is inflated with the parent for layout params but not attached to it; positions 0
	 * to 7 map to the eight sports, and any later position keeps the layout's default image.
	 */
	public View getCustomView(int position, View convertView, ViewGroup parent) {

		View vi = mInflater.inflate(R.layout.spin_sports_row, parent, false);
		
		final ImageView sportImage = (ImageView) vi.findViewById(R.id.iv_sport);
		// sport ids start at 1
		switch (position + 1) {
		case 1:
			sportImage.setImageResource(R.drawable.img_pre_swag_spin_bmx);
			break;
		case 2:
			sportImage.setImageResource(R.drawable.img_pre_swag_spin_climbing);
			break;
		case 3:
			sportImage.setImageResource(R.drawable.img_pre_swag_spin_downhill_mnt_bike);
			break;
		case 4:
			sportImage.setImageResource(R.drawable.img_pre_swag_spin_skateboard);
			break;
		case 5:
			sportImage.setImageResource(R.drawable.img_pre_swag_spin_ski);
			break;
		case 6:
			sportImage.setImageResource(R.drawable.img_pre_swag_spin_snowboard);
			break;
		case 7:
			sportImage.setImageResource(R.drawable.img_pre_swag_spin_surf);
			break;
		case 8:
			sportImage.setImageResource(R.drawable.img_pre_swag_spin_lifestyle);
			
			break;

		default:
			break;
		}
		

		return vi;
	}
}
