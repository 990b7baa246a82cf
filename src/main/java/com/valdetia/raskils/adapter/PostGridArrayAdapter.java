/*
 * Shows a list of grid rows, each with up to three post thumbnails, and opens the comments screen
 * for whichever post is tapped. setData appends rows to the adapter. getView inflates a fresh row
 * layout, starts an Ion bitmap load for every slot whose post is non-null, and attaches a click
 * listener to all three image views. A click clears RKSyncData.tabHomeActivating and then asks the
 * shared FragmentHome.mParentFragment to switch to a FragmentCommentsOfAPost built for that slot's
 * post.
 */
package com.valdetia.raskils.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.GridRow;
import com.valdetia.raskils.raskils.FragmentCommentsOfAPost;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.RKSyncData;

import java.util.ArrayList;

/**
 * Each GridRow item fills one three-column row; a slot whose post is null keeps whatever image the
 * row layout gives its ImageView.
 */
public class PostGridArrayAdapter extends ArrayAdapter<GridRow> {

	private final LayoutInflater mInflater;
	RotateAnimation rotateAnimation;
	private static final float ROTATE_FROM = 0.0f;
	/**
	 * Gives -3600 degrees, so the loading spinner turns ten full times counter-clockwise over one
	 * run of the animation.
	 */
	private static final float ROTATE_TO = -10.0f * 360.0f;
	/**
	 * Holds the three slot views of one inflated row; a new holder is made on every getView call,
	 * so it only keeps those lookups together.
	 */
	public static class ViewHolder {
		ImageView ivPicture1;
		ImageView ivPicture2;
		ImageView ivPicture3;
	}


	public PostGridArrayAdapter(Context context) {
		super(context, R.layout.listview_grid_row);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Appends each entry after whatever the adapter already holds, so callers that want to replace
	 * the contents must clear it first; a null list leaves the adapter unchanged.
	 */
	public void setData(final ArrayList<GridRow> list) {
		
		if(list != null) {
			for (final GridRow appEntry : list) {
				add(appEntry);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = new ViewHolder();
		
        // Pivots at 0.5 of the view's own width and height, so the image spins around its centre;
        // this one instance is shared by the loads of all three slots in this row.
        rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, 
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Inflating with a null parent gives an unattached view, so the layout params of the row's
		// root come from the ListView rather than from a parent.
		View vi = mInflater.inflate(R.layout.listview_grid_row, null);
		holder.ivPicture1 = (ImageView) vi.findViewById(R.id.iv_grid_1);
		holder.ivPicture2 = (ImageView) vi.findViewById(R.id.iv_grid_2);
		holder.ivPicture3 = (ImageView) vi.findViewById(R.id.iv_grid_3);
			
			
		final GridRow item = getItem(position);
		// The path is cleaned before loading: a space becomes %20 and double quotes are dropped,
		// so "a b.jpg" loads as a%20b.jpg; each picture is resized to 150x150 and centre-cropped,
		// with the same drawable used as placeholder and error image.
		if(item.getPost1() != null) {
			Ion.with(getContext().getApplicationContext())
			.load(item.getPost1().getImage().getPath()
					.replace(" ", "%20")
					.replace("\"", ""))
			.setHeader("Content-Type", "application/json")
			.withBitmap()
			.placeholder(R.drawable.img_load_error)
			.resize(150, 150)
			.centerCrop()
			.animateLoad(rotateAnimation)
			.error(R.drawable.img_load_error)
			.intoImageView(holder.ivPicture1);
		}
		
		if(item.getPost2() != null) {
			Ion.with(getContext().getApplicationContext())
			.load(item.getPost2().getImage().getPath()
					.replace(" ", "%20")
					.replace("\"", ""))
			.setHeader("Content-Type", "application/json")
			.withBitmap()
			.placeholder(R.drawable.img_load_error)
			.resize(150, 150)
			.centerCrop()
			.animateLoad(rotateAnimation)
			.error(R.drawable.img_load_error)
			.intoImageView(holder.ivPicture2);
		}
		
		if(item.getPost3() != null) {
			Ion.with(getContext().getApplicationContext())
			.load(item.getPost3().getImage().getPath()
					.replace(" ", "%20")
					.replace("\"", ""))
			.setHeader("Content-Type", "application/json")
			.withBitmap()
			.placeholder(R.drawable.img_load_error)
			.resize(150, 150)
			.centerCrop()
			.animateLoad(rotateAnimation)
			.error(R.drawable.img_load_error)
			.intoImageView(holder.ivPicture3);
		}
		
		// Listeners go on all three slots, even empty ones, so each handler rechecks its post for
		// null; tapping an empty slot does nothing.
		holder.ivPicture1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(item.getPost1() != null) {
					// The flag is cleared before the fragment switch; the switch goes through the
					// static parent fragment under the tag "FragmentHome", with false as the third
					// argument to newInstance.
					RKSyncData.tabHomeActivating = false;
					FragmentHome.mParentFragment
					  .switchFragment(
							  FragmentCommentsOfAPost
							  .newInstance(
									  FragmentHome.mParentFragment, item.getPost1(), false),
									  "FragmentHome");
				}
			}
		});
		
		holder.ivPicture2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(item.getPost2() != null) {
					RKSyncData.tabHomeActivating = false;
					FragmentHome.mParentFragment
					  .switchFragment(
							  FragmentCommentsOfAPost
							  .newInstance(
									  FragmentHome.mParentFragment, item.getPost2(), false),
									  "FragmentHome");
				}
			}
		});

		
		holder.ivPicture3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(item.getPost3() != null) {
					RKSyncData.tabHomeActivating = false;
					FragmentHome.mParentFragment
					  .switchFragment(
							  FragmentCommentsOfAPost
							  .newInstance(
									  FragmentHome.mParentFragment, item.getPost3(), false),
									  "FragmentHome");
				}
			}
		});

		return vi;
	}
}
