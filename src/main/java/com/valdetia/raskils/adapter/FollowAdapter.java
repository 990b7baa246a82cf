/*
 * Lists followers with their full name, username and a follow button whose image and action depend
 * on the Follower type. Tapping the button sends a follow (POST) or unfollow (DELETE) to the
 * Follower API naming the current user and this row's user. On a "true" reply it updates the
 * Follower's type, image and tag; any other reply shows a network popup. Tapping the name or
 * username stores the user in RKSyncData.currentViewUser and opens their picture grid through
 * FragmentHome.mParentFragment.
 */
package com.valdetia.raskils.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Follower;
import com.valdetia.raskils.model.User;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.FragmentProfilePictureGridView;
import com.valdetia.raskils.raskils.RKSyncData;

import java.util.ArrayList;

public class FollowAdapter extends ArrayAdapter<Follower> {    
    private final LayoutInflater mInflater;
    private static final float ROTATE_FROM = 0.0f;
    private static final float ROTATE_TO = -10.0f * 360.0f;
    RotateAnimation rotateAnimation;
    private Context mContext;
    
    public FollowAdapter(Context context) {
        super(context, R.layout.listview_follower_row);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);   
        mContext = context;
    }    
    
    /**
     * Appends to the existing items, so repeated calls accumulate; a null list adds nothing.
     */
    public void setData(ArrayList<Follower> followers) {
    	if(followers!=null) {
	    	for (Follower appEntry : followers) {
	    		add(appEntry);
	    	}
    	}
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Final so the network callbacks can still reach this row's button after getView returns;
    	// a new row and holder are made on every call.
    	final ViewHolder holder = new ViewHolder();
    	 		 
    	 View rowView = mInflater.inflate(R.layout.listview_follower_row, null);
    	 holder.tvFollowerFullName = (TextView) rowView.findViewById(R.id.tv_follow_full_name);
    	 holder.tvFollowerUsername = (TextView) rowView.findViewById(R.id.tv_follow_username);
    	 holder.ibFollow = (ImageButton) rowView.findViewById(R.id.ib_follower_state);
    	
    	 final Follower item = getItem(position);
    	 holder.tvFollowerFullName.setText(item.getFirstName() + " " + item.getLastName());
    	 holder.tvFollowerUsername.setText(item.getUsername());

     	// Each of the four types maps to its own image. The tag records what a tap will do: the
     	// first two types get "follow" and the last two get "following". A type outside the four
     	// keeps the layout image and sets no tag.
     	if(item.getType() == Follower.NOT_FOLLOW_NOT_FOLLOWING) {
     		holder.ibFollow.setImageResource(R.drawable.btn_raskils_follow_0);
     		holder.ibFollow.setTag("follow");
     	}
     	if(item.getType() == Follower.FOLLOW_NOT_FOLLOWING) {
     		holder.ibFollow.setImageResource(R.drawable.btn_raskils_follow_1);
     		holder.ibFollow.setTag("follow");
     	}
     	if(item.getType() == Follower.NOT_FOLLOW_FOLLOWING) {
     		holder.ibFollow.setImageResource(R.drawable.btn_raskils_follow_2);
     		holder.ibFollow.setTag("following");
     	}
     	if(item.getType() == Follower.FOLLOW_FOLLOWING) {
     		holder.ibFollow.setImageResource(R.drawable.btn_raskils_follow_3);
     		holder.ibFollow.setTag("following");
     	}
     	holder.ibFollow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The tag, not the type, picks the action, so both callbacks update the tag
				// together with the type.
				if(holder.ibFollow.getTag().equals("follow")) {
					// The button stays disabled until the callback runs, which blocks a second
					// request for the same row while one is in flight.
					holder.ibFollow.setEnabled(false);
			    	// create json body for post follow
			        JsonObject json = new JsonObject();
			        
			        // The body is {"follower": current user's id, "followed": this row's id}, so
			        // RKSyncData.currentUser must already be set.
			        json.addProperty("follower", RKSyncData.currentUser.getUserId());
			        json.addProperty("followed", item.getId());

			        // upload to API	        	
			        Ion.with(getContext().getApplicationContext()).load("https://api.service.example/api/Follower")
			        .setHeader("Content-Type", "application/json")
			        .setJsonObjectBody(json)
			        .asString()
			        .setCallback(new FutureCallback<String>() {
			        	@Override	        	
			        	public void onCompleted(Exception e, final String state) {
			        		// Only the exact string "true" counts as success; any other reply,
			        		// including null when the request fails, goes to the popup.
			        		if ("true".equals(state)) {
			        			// set button image and tag
			        			if(item.getType() == Follower.NOT_FOLLOW_NOT_FOLLOWING) {
			        				// The new type is chosen from the old one:
			        				// NOT_FOLLOW_NOT_FOLLOWING becomes NOT_FOLLOW_FOLLOWING (image
			        				// 2), and any other type becomes FOLLOW_FOLLOWING (image 3).
			        				// Writing to item keeps the change in the adapter's data, so a
			        				// later getView draws the same state.
			        				item.setType(Follower.NOT_FOLLOW_FOLLOWING);
			        				holder.ibFollow.setImageResource(R.drawable.btn_raskils_follow_2);
			        			} else {
			        				item.setType(Follower.FOLLOW_FOLLOWING);
			        				holder.ibFollow.setImageResource(R.drawable.btn_raskils_follow_3);  
			        			}
			        			holder.ibFollow.setTag("following");
			        		}
	
			        		else {
			        			try {
									// Shown for every reply that is not "true", whatever the
									// actual cause.
									PopUpNotification("RASKILS - No Network Connection","Please check your network connection and try again.");
								} catch (Exception e1) {
									e1.printStackTrace();
								}
			        		}
			        		// Re-enabled on success and on failure alike.
			        		holder.ibFollow.setEnabled(true);
			        	}
			        });
				} else {
					holder.ibFollow.setEnabled(false);
					// create json body for post unfollow
			        JsonObject json = new JsonObject();
			        
			        // Same body as a follow, sent with the DELETE method.
			        json.addProperty("follower", RKSyncData.currentUser.getUserId());
			        json.addProperty("followed", item.getId());

			        // upload to API	        	
			        Ion.with(getContext().getApplicationContext()).load("DELETE", "https://api.service.example/api/Follower")
			        .setHeader("Content-Type", "application/json")
			        .setJsonObjectBody(json)
			        .asString()
			        .setCallback(new FutureCallback<String>() {
			        	@Override	        	
			        	public void onCompleted(Exception e, final String state) {
			        		if ("true".equals(state)) {
			        			// set button image and tag
			        			if(item.getType() == Follower.NOT_FOLLOW_FOLLOWING) {
			        				// NOT_FOLLOW_FOLLOWING goes back to NOT_FOLLOW_NOT_FOLLOWING
			        				// (image 0), and any other type, such as FOLLOW_FOLLOWING,
			        				// becomes FOLLOW_NOT_FOLLOWING (image 1).
			        				item.setType(Follower.NOT_FOLLOW_NOT_FOLLOWING);
			        				holder.ibFollow.setImageResource(R.drawable.btn_raskils_follow_0);  
			        			} else {
			        				item.setType(Follower.FOLLOW_NOT_FOLLOWING);
			        				holder.ibFollow.setImageResource(R.drawable.btn_raskils_follow_1);  
			        			}
			        			// The tag returns to "follow", so the next tap sends a follow
			        			// again.
			        			holder.ibFollow.setTag("follow");
			        		}		        		
			        		else {
			        			try {
									PopUpNotification("RASKILS - No Network Connection","Please check your network connection and try again.");
								} catch (Exception e1) {
									e1.printStackTrace();
								}
			        		} 
			        		holder.ibFollow.setEnabled(true);
			        	}
			        });
				}
					
			}
		});
     	holder.tvFollowerFullName.setOnClickListener(new OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				RKSyncData.tabHomeActivating = false;
 				// Builds a User from the follower's username, names and id, with empty strings for
 				// the other text fields. It is stored before the fragment switch.
 				RKSyncData.currentViewUser = new User(item.getUsername(),"","",item.getFirstName(),item.getLastName(), "",item.getId(), false);
 				FragmentHome.mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(FragmentHome.mParentFragment, item.getId()), "FragmentHome");
 			}
 		});
        // The username behaves exactly like the full name: it stores the viewed user and opens the
        // grid for this follower's id.
        holder.tvFollowerUsername.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
				// show user picture as grid view!				
				RKSyncData.tabHomeActivating = false;
				RKSyncData.currentViewUser = new User(item.getUsername(),"","",item.getFirstName(),item.getLastName(), "",item.getId(), false);
				FragmentHome.mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(FragmentHome.mParentFragment, item.getId()), "FragmentHome");
            }
        });
     	// Odd positions are white and even ones use list_view_odd_color; for example, position 4
     	// gets the resource color.
     	rowView.setBackgroundColor(position % 2 == 1 ? Color.WHITE : mContext.getResources().getColor(R.color.list_view_odd_color));
     	return rowView;
    }

   
	public static class ViewHolder {
		TextView tvFollowerFullName, tvFollowerUsername;
    	ImageButton ibFollow;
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
     * Any earlier popup from this adapter is dismissed first, so only the newest message shows.
     */
    public void PopUpNotification(String title, String body) {
    	if(popupNotificationWindow != null) {
    		popupNotificationWindow.dismiss();
    	}
    	notificationLayoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	    
	    ibOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupNotificationWindow.dismiss();			
			}
		});
      
      // The cast requires an Activity context; the popup is centered on that activity's decor
      // view.
      popupNotificationWindow.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    
 }
