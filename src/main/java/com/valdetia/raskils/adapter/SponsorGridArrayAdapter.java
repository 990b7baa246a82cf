/*
 * Shows sponsor logos two per row, loading each non-null sponsor's logo URL with Ion into its
 * column. setData appends rows. getView inflates a fresh row for each position and starts up to
 * two image loads that share one rotating loading animation. The class also offers
 * PopUpNotification, which replaces any previous popup with a new centred one showing a title and
 * a body.
 */
package com.valdetia.raskils.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.GridSponsor;

import java.util.ArrayList;

/**
 * Each GridSponsor item fills one two-column row, and a null sponsor leaves that column with the
 * layout's own image.
 */
public class SponsorGridArrayAdapter extends ArrayAdapter<GridSponsor> {

	private final LayoutInflater mInflater;
	RotateAnimation rotateAnimation;
	private static final float ROTATE_FROM = 0.0f;
	/**
	 * Gives -3600 degrees, ten counter-clockwise turns while a logo loads.
	 */
	private static final float ROTATE_TO = -10.0f * 360.0f;
	/**
	 * These fields keep the last popup so that the next PopUpNotification call can dismiss it
	 * first.
	 */
	private LayoutInflater notificationLayoutInflater;
    private View popupNotificationView;
    private PopupWindow popupNotificationWindow;
    private TextView tvTitleNotification;
    private TextView tvBodyNotification;
    private ImageButton ibOK;
	public static class ViewHolder {
		ImageView ivPicture1;
		ImageView ivPicture2;
	}


	public SponsorGridArrayAdapter(Context context) {
		super(context, R.layout.listview_grid_sponsor_row);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Appends after the existing entries; a null list changes nothing.
	 */
	public void setData(final ArrayList<GridSponsor> list) {
		
		if(list != null) {
			for (final GridSponsor appEntry : list) {
				add(appEntry);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = new ViewHolder();
		
        // The rotation pivots at the image centre and is shared by both columns of this row.
        rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, 
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		View vi = mInflater.inflate(R.layout.listview_grid_sponsor_row, null);
		holder.ivPicture1 = (ImageView) vi.findViewById(R.id.iv_grid_1);
		holder.ivPicture2 = (ImageView) vi.findViewById(R.id.iv_grid_2);
			
			
		final GridSponsor item = getItem(position);
		// The logo URL gets spaces encoded as %20 and double quotes stripped, for example "my
		// logo.png" becomes my%20logo.png; one drawable serves as both placeholder and error
		// image, with no resizing.
		if(item.getSponsor1() != null) {
			Ion.with(getContext().getApplicationContext())
			.load(item.getSponsor1().getLogoUrl()
					.replace(" ", "%20")
					.replace("\"", ""))
			.setHeader("Content-Type", "application/json")
			.withBitmap()
			.placeholder(R.drawable.img_load_error)
			.animateLoad(rotateAnimation)
			.error(R.drawable.img_load_error)
			.intoImageView(holder.ivPicture1);
		}
		
		if(item.getSponsor2() != null) {
			Ion.with(getContext().getApplicationContext())
			.load(item.getSponsor2().getLogoUrl()
					.replace(" ", "%20")
					.replace("\"", ""))
			.setHeader("Content-Type", "application/json")
			.withBitmap()
			.placeholder(R.drawable.img_load_error)
			.animateLoad(rotateAnimation)
			.error(R.drawable.img_load_error)
			.intoImageView(holder.ivPicture2);
		}
		
		return vi;
	}
	
	/**
	 * Dismisses any previous popup, inflates pop_up_notification, fills in the title and body, and
	 * wires OK to dismiss it; the new window wraps its content and is not focusable.
	 */
	public void PopUpNotification(String title, String body) {

        if(popupNotificationWindow != null) {
         popupNotificationWindow.dismiss();
        }

        notificationLayoutInflater
                = (LayoutInflater) getContext()
                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);

        popupNotificationWindow = new PopupWindow(
                popupNotificationView,
                LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT, false);
        
        tvTitleNotification = (TextView) popupNotificationView
        		.findViewById(R.id.tv_title_notification);
        tvBodyNotification = (TextView) popupNotificationView
        		.findViewById(R.id.tv_body_notification);
        ibOK = (ImageButton) popupNotificationView.findViewById(R.id.ib_ok);
        
        tvTitleNotification.setText(title);
        tvBodyNotification.setText(body);
        
        ibOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
             popupNotificationWindow.dismiss();
            }});

        // The adapter's context must be an Activity, because the popup is anchored centred on that
        // activity's decor view; any other Context fails this cast.
        popupNotificationWindow.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.CENTER, 0, 0);

       }
}
