/*
 * Shows rows of up to three post thumbnails from GridEntry items and loads each image from its URL
 * with Ion. Tapping a thumbnail fetches that post as JSON by its id. If the reply carries a
 * non-null "Message", the text is shown in a popup; otherwise the parsed Post is opened in
 * FragmentCommentsOfAPost through the shared FragmentHome.mParentFragment. PopUpNotification keeps
 * at most one popup from this adapter open by dismissing the previous one before showing a new one
 * centered over the activity.
 */
package com.valdetia.raskils.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.GridEntry;
import com.valdetia.raskils.model.Post;
import com.valdetia.raskils.raskils.FragmentCommentsOfAPost;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.RKSyncData;

import java.net.UnknownHostException;
import java.util.ArrayList;

public class EntryGridArrayAdapter extends ArrayAdapter<GridEntry> {
    private final LayoutInflater mInflater;
    private static final float ROTATE_FROM = 0.0f;
    private static final float ROTATE_TO = -10.0f * 360.0f;
    /**
     * Rebuilt on every getView, then shared by the up to three image loads of that row.
     */
    RotateAnimation rotateAnimation;
    
    public EntryGridArrayAdapter(Context context) {
        super(context, R.layout.list_view_grid_entry_row);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }    
    
    /**
     * Appends to the existing items, so repeated calls accumulate; a null list adds nothing.
     */
    public void setData(ArrayList<GridEntry> gridEntries) {
    	if (gridEntries != null) {
    		for (GridEntry appEntry : gridEntries) {
    			add(appEntry);
    		}
    	}
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	// A new row and holder are made on every call, and convertView is not consulted.
    	ViewHolder holder = new ViewHolder();

        // Ten counterclockwise turns (-3600 degrees) around the image's center, played while Ion
        // loads.
        rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);       

    	View rowView = mInflater.inflate(R.layout.list_view_grid_entry_row, null);
    	holder.ivPicture1 = (ImageView) rowView.findViewById(R.id.iv_grid_1);
	    holder.ivPicture2 = (ImageView) rowView.findViewById(R.id.iv_grid_2);
	    holder.ivPicture3 = (ImageView) rowView.findViewById(R.id.iv_grid_3);
    		 
    	final GridEntry item = getItem(position);		
	    // Each slot loads only when its entry exists; a missing entry leaves that ImageView as the
	    // layout inflated it.
	    if (item.getEntry1() != null) {
	    	 // The URL is cleaned first: spaces become %20 and double quotes are dropped, so "a
	    	 // b.jpg" wrapped in quotes loads as a%20b.jpg. The same drawable is both placeholder
	    	 // and error image, so a failed load looks the same as a pending one.
	    	 Ion.with(getContext().getApplicationContext()).load(item.getEntry1().getUrl().replace(" ", "%20").replace("\"", ""))
	         .setHeader("Content-Type", "application/json")
	    	 .withBitmap()
	    	 .placeholder(R.drawable.img_load_error)
			 .animateLoad(rotateAnimation)
			 .error(R.drawable.img_load_error)
	         .intoImageView(holder.ivPicture1);
	    }
	    if (item.getEntry2() != null) {
	    	 Ion.with(getContext().getApplicationContext()).load(item.getEntry2().getUrl().replace(" ", "%20").replace("\"", ""))
	         .setHeader("Content-Type", "application/json")
	    	 .withBitmap()
	    	 .placeholder(R.drawable.img_load_error)
			 .animateLoad(rotateAnimation)
			 .error(R.drawable.img_load_error)
	         .intoImageView(holder.ivPicture2);
	    }
	    if (item.getEntry3() != null) {
	    	 Ion.with(getContext().getApplicationContext()).load(item.getEntry3().getUrl().replace(" ", "%20").replace("\"", ""))
	         .setHeader("Content-Type", "application/json")
	    	 .withBitmap()
	    	 .placeholder(R.drawable.img_load_error)
			 .animateLoad(rotateAnimation)
			 .error(R.drawable.img_load_error)
	         .intoImageView(holder.ivPicture3);
	    }
	    
	    // Every image gets a listener, but the entry check inside makes a tap on an empty slot do
	    // nothing.
	    holder.ivPicture1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	if (item.getEntry1() != null) {
		        	// A GET for the post with this id and showx=false; the reply is handled in the
		        	// callback below.
		        	Ion.with(getContext()).load("http://api.service.example/api/posts?postid="+item.getEntry1().getPostId() + "&showx=false")
		        	.setHeader("Content-Type", "application/json")
		        	.asJsonObject()
		        	.setCallback(new FutureCallback<JsonObject>() {
		        		@Override
		        		public void onCompleted(final Exception e, final JsonObject result) {
		        			// A null result means the request failed. Only UnknownHostException
		        			// shows a message, and any other failure gets no visible reaction.
		        			if (result != null) {
		        				try {
									// Gson's get returns null for a missing key. A reply without
									// "Message" therefore throws NullPointerException here and
									// goes to the catch, which opens the post just like a
									// JSON-null Message does.
									if(result.get("Message").isJsonNull() == false) {
										PopUpNotification("RASKILS - Error",result.get("Message").getAsString());
									}
									else {
					        			final Post post = Post.getPostFromJsonObject(result);
					        			
					
										// open comments of the post
										RKSyncData.tabHomeActivating = false;
										// Clears RKSyncData.tabHomeActivating and then asks the
										// parent fragment to show this post's comments under the
										// tag "FragmentHome".
										FragmentHome.mParentFragment.switchFragment(FragmentCommentsOfAPost.newInstance(FragmentHome.mParentFragment, post, false), "FragmentHome");
									}
								} catch (NullPointerException e1) {

		        				// Reached when the reply has no "Message" member, and it follows
		        				// the same path as the JSON-null branch above.
		        				final Post post = Post.getPostFromJsonObject(result);
		        				
		
								// open comments of the post
								RKSyncData.tabHomeActivating = false;
								FragmentHome.mParentFragment.switchFragment(FragmentCommentsOfAPost.newInstance(FragmentHome.mParentFragment, post, false), "FragmentHome");

								}								
	        					
		        			} 
		        			else if (e instanceof UnknownHostException) {
		        				// Error No network
		        				try {
									PopUpNotification("RASKILS - No Network Connection","Please check your network connection and try again.");
								} catch (Exception e1) {
									e1.printStackTrace();
								}
		        			}		        		}
		        	});
		    	}
			}
		});
	    
	    // Same request and reply handling as the first image, but for entry 2.
	    holder.ivPicture2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	if (item.getEntry2() != null) {
		        	Ion.with(getContext()).load("http://api.service.example/api/posts?postid="+item.getEntry2().getPostId() + "&showx=false")
		        	.setHeader("Content-Type", "application/json")
		        	.asJsonObject()
		        	.setCallback(new FutureCallback<JsonObject>() {
		        		@Override
		        		public void onCompleted(final Exception e, final JsonObject result) {
		        			if (result != null) {
		        				try {
									if(result.get("Message").isJsonNull() == false) {
										PopUpNotification("RASKILS - Error",result.get("Message").getAsString());
									}
									else {
				        				final Post post = Post.getPostFromJsonObject(result);
				                		
				
										// open comments of the post
										RKSyncData.tabHomeActivating = false;
										FragmentHome.mParentFragment.switchFragment(FragmentCommentsOfAPost.newInstance(FragmentHome.mParentFragment, post, false), "FragmentHome");
									}
		        			} catch (NullPointerException e1) {
		        				final Post post = Post.getPostFromJsonObject(result);
								// open comments of the post
								RKSyncData.tabHomeActivating = false;
								FragmentHome.mParentFragment.switchFragment(FragmentCommentsOfAPost.newInstance(FragmentHome.mParentFragment, post, false), "FragmentHome");
		        			}
		        			} 
		        			else if (e instanceof UnknownHostException) {
		        				// Error No network
		        				try {
									PopUpNotification("RASKILS - No Network Connection","Please check your network connection and try again.");
								} catch (Exception e1) {
									e1.printStackTrace();
								}
		        			}		        		}
		        	});
		    	}
			}
		});
	    // Same request and reply handling as the first image, but for entry 3.
	    holder.ivPicture3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	if (item.getEntry3() != null) {
		        	Ion.with(getContext()).load("http://api.service.example/api/posts?postid="+item.getEntry3().getPostId() + "&showx=false")
		        	.setHeader("Content-Type", "application/json")
		        	.asJsonObject()
		        	.setCallback(new FutureCallback<JsonObject>() {
		        		@Override
		        		public void onCompleted(final Exception e, final JsonObject result) {
		        			if (result != null) {
		        				try {
									if(result.get("Message").isJsonNull() == false) {
										PopUpNotification("RASKILS - Error",result.get("Message").getAsString());
									}
									else {
										final Post post = Post.getPostFromJsonObject(result);
										
										
										// open comments of the post
										RKSyncData.tabHomeActivating = false;
										FragmentHome.mParentFragment.switchFragment(FragmentCommentsOfAPost.newInstance(FragmentHome.mParentFragment, post, false), "FragmentHome");
									}
								} catch (NullPointerException e1) {
									final Post post = Post.getPostFromJsonObject(result);									
	                				// open comments of the post
									RKSyncData.tabHomeActivating = false;
									FragmentHome.mParentFragment.switchFragment(FragmentCommentsOfAPost.newInstance(FragmentHome.mParentFragment, post, false), "FragmentHome");
								}
		        			} 
		        			else if (e instanceof UnknownHostException) {
		        				// Error No network
		        				try {
									PopUpNotification("RASKILS - No Network Connection","Please check your network connection and try again.");
								} catch (Exception e1) {
									e1.printStackTrace();
								}
		        			}		        		}
		        	});
		    	}
			}
		});
    	return rowView;
    }
    
    
    //
    ///// Notification Pop up ////////
    //
    private PopupWindow popupNotificationWindow;
    private View popupNotificationView;
    private LayoutInflater notificationLayoutInflater;
    private TextView tvTitleNotification, tvBodyNotification;
    private ImageButton ibOK;
    
    /**
     * Dismisses any popup still showing from this adapter first, so repeated errors replace each
     * other instead of stacking.
     */
    public void PopUpNotification(String title, String body) {
    	if(popupNotificationWindow != null) {
    		popupNotificationWindow.dismiss();
    	}
    	notificationLayoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      	// Inflated without a parent. The window below wraps its content and is created
      	// non-focusable (the false argument).
      	popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);		
      	
          // Creating the Pop up View!
    	popupNotificationWindow = new PopupWindow(
      		  popupNotificationView, 
      		  LayoutParams.WRAP_CONTENT,  
                     LayoutParams.WRAP_CONTENT,
                     false);
	    // What Views are in the Pop up?
    	tvTitleNotification = (TextView) popupNotificationView.findViewById(R.id.tv_title_notification);
    	tvBodyNotification = (TextView) popupNotificationView.findViewById(R.id.tv_body_notification);
	    ibOK = (ImageButton)popupNotificationView.findViewById(R.id.ib_ok);
	    
	    // Set title and body for Pop up
	    tvTitleNotification.setText(title);
	    tvBodyNotification.setText(body);
	    
	    // OK dismisses whichever window the field holds, which is always the one this call just
	    // created.
	    ibOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupNotificationWindow.dismiss();			
			}
		});
      
      // Anchors at the center of the activity's decor view. The cast requires the adapter to be
      // built with an Activity context, or it throws ClassCastException.
      popupNotificationWindow.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    
	/**
	 * Holds the three image slots of one row, left to right as entries 1 to 3.
	 */
	public static class ViewHolder {
		ImageView ivPicture1, ivPicture2, ivPicture3;
	}

}
