/*
 * Lists contacts as rows showing name and phone, each with an invite button that opens an SMS app
 * addressed to that phone with a prefilled invite text. Callers fill the adapter through setData.
 * The list then calls getView for each position, which inflates a fresh row, binds the Contact at
 * that position and alternates the row background color.
 */
package com.valdetia.raskils.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Contact;

import java.util.ArrayList;

public class ContactAdapter extends ArrayAdapter<Contact> {    
    private final LayoutInflater mInflater;
	private static final float ROTATE_FROM = 0.0f;
    private static final float ROTATE_TO = -10.0f * 360.0f;
    RotateAnimation rotateAnimation;
    private Context mContext;
    
    public ContactAdapter(Context context) {
        super(context, R.layout.listview_contact_row);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Spins from 0 to -10 × 360 = -3600 degrees, which is ten counterclockwise turns, around
        // the view's own center because both pivots are 0.5 of its size.
        rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);   
        mContext = context;
    }    
    
    /**
     * Appends to the items already held, so repeated calls accumulate; a null list adds nothing.
     */
    public void setData(ArrayList<Contact> contacts) {
    	if (contacts != null) {
    		for (Contact appEntry : contacts) {
    			add(appEntry);
    		}
    	}
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Every call inflates a new row and fills a new holder, and convertView is not consulted,
    	// so each row owns its own views and listener.
    	ViewHolder holder = new ViewHolder();
    	View rowView = mInflater.inflate(R.layout.listview_contact_row, null);
    	holder.tvContactName = (TextView) rowView.findViewById(R.id.tv_contact_name);
	    holder.tvContactNumber = (TextView) rowView.findViewById(R.id.tv_contact_number);
    	holder.ibInvite = (ImageButton) rowView.findViewById(R.id.ib_contact_invite);
    	
    	final Contact item = getItem(position);
    	holder.tvContactName.setText(item.getName());
    	holder.tvContactNumber.setText(item.getPhone());
    	holder.ibInvite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with the smsto scheme targets a messaging app, and the "sms_body"
				// extra prefills the text. For example, phone 5551234 gives smsto:5551234.
				Uri uri = Uri.parse("smsto:" + item.getPhone());
				final Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra("sms_body", mContext.getString(R.string.invite_message));
				mContext.startActivity(it);	
			}
		});
    	// Odd positions are white and even ones use list_view_odd_color, so position 0 takes the
    	// resource color, 1 is white and 2 takes the resource color again.
    	rowView.setBackgroundColor(position % 2 == 1 ? Color.WHITE : mContext.getResources().getColor(R.color.list_view_odd_color));
    	return rowView;
    }
   
	public static class ViewHolder {
		TextView tvContactName, tvContactNumber;
    	ImageButton ibInvite;
	}
}
