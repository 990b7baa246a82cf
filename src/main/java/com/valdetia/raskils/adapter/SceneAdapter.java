/*
 * Shows an activity feed in which each Scene renders as a sentence naming a user, chosen by its
 * type, plus an image. For type 4 (a new follower) the image serves as a follow-back toggle. Its
 * state is first fetched from the server, and then a tap sends a POST or DELETE that follows or
 * unfollows that user. For other types, a tap on the image opens the comments screen of the
 * scene's post. Network failures surface through PopUpNotification, which shows a single centred
 * popup and replaces any earlier one.
 */
package com.valdetia.raskils.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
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

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Scene;
import com.valdetia.raskils.model.User;
import com.valdetia.raskils.raskils.FragmentCommentsOfAPost;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.RKSyncData;
import com.valdetia.raskils.utils.MyClickableSpan;

import java.net.UnknownHostException;
import java.util.ArrayList;

public class SceneAdapter extends ArrayAdapter<Scene> {
	
	/**
	 * Static, so every SceneAdapter shares one activity reference and each new adapter overwrites
	 * it; it is passed to Ion and to MyClickableSpan.
	 */
	private static Activity mActivity;
	private final LayoutInflater mInflater;
	RotateAnimation rotateAnimation;
	private static final float ROTATE_FROM = 0.0f;
	/**
	 * Gives -3600 degrees, ten counter-clockwise turns per run of the loading animation.
	 */
	private static final float ROTATE_TO = -10.0f * 360.0f;
	/**
	 * The popup fields hold only the most recent notification, so PopUpNotification can dismiss it
	 * before it shows another.
	 */
	private LayoutInflater notificationLayoutInflater;
    private View popupNotificationView;
    private PopupWindow popupNotificationWindow;
    private TextView tvTitleNotification;
    private TextView tvBodyNotification;
    private ImageButton ibOK;
	
	/**
	 * Holds the sentence view and the image view of one row; the click and network callbacks
	 * capture this holder to update the image and its tag.
	 */
	public static class ViewHolder {
		public TextView tvScene;
		public ImageView ivScene;
	}
	

	public SceneAdapter(Activity activity) {
		super(activity, R.layout.listview_scene_row);
		mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActivity = activity;
	}
	
	/**
	 * Appends to the current contents without clearing; a null list is ignored.
	 */
	public void setData(final ArrayList<Scene> list) {
		
		if(list != null) {
			for (final Scene appEntry : list) {
				add(appEntry);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = new ViewHolder();
		
        // Pivots at the centre of the image; it is recreated on each getView and used only by this
        // row's image load.
        rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, 
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		View vi = mInflater.inflate(R.layout.listview_scene_row, null);
		holder.tvScene = (TextView) vi.findViewById(R.id.tv_scene);
		holder.ivScene = (ImageView) vi.findViewById(R.id.iv_scene);
			
			
		final Scene item = getItem(position);
		
		// The full name is used twice: as the start of the sentence, and as the substring that
		// becomes clickable.
		String nameLink = item.getFirstName() + " " + item.getLastName();
		String temp = "";
		// For example, a type 3 scene from "A B" gives "A B is stoked on your pic", while types 1
		// and 2 append the scene text after the fixed phrase; any other type leaves the text
		// empty.
		switch (item.getType()) {
		case 1:
			temp = nameLink + " said: ";
			temp += item.getText();
			break;

		case 2:
			temp = nameLink + " dropped your name: ";
			temp += item.getText();
			break;

		case 3:
			temp = nameLink + " is stoked on your pic";
			break;


		case 4:
			temp = nameLink + " started following you";
			break;
		}
		// LinkMovementMethod is needed for clickable spans in a TextView to receive taps.
		holder.tvScene.setMovementMethod(LinkMovementMethod.getInstance());
		// A User is built from the scene's own fields, with empty strings for the values the scene
		// does not carry, and is passed along with the link text so the name span has a user to
		// act on.
		User user = new User(item.getUsername(), 
				"", "", item.getFirstName(), item.getLastName(), "", 
				item.getUserId(), false);
		holder.tvScene.setText(MyClickableSpan.addClickablePart(temp, nameLink, item.getUserId(), user, mActivity), TextView.BufferType.SPANNABLE);
		
		
		// The path gets spaces encoded as %20 and double quotes removed before loading; the same
		// drawable is used as placeholder and error image, and the image is not resized.
		if(item.getImage() != null) {
			Ion.with(getContext().getApplicationContext())
			.load(item.getImage().getPath()
					.replace(" ", "%20")
					.replace("\"", ""))
			.setHeader("Content-Type", "application/json")
			.withBitmap()
			.placeholder(R.drawable.img_load_error)
			.animateLoad(rotateAnimation)
			.error(R.drawable.img_load_error)
			.intoImageView(holder.ivScene);
		}
		
		// Only follow scenes ask the server whether the current user already follows the scene's
		// user; until the callback runs, the image has no "follow" or "following" tag.
		if(item.getType() == 4) {
			Ion.with(mActivity)
			.load("http://api.social-app.example"
					+ "/api/profile/GetFollowerStatus/?follower="
					+ RKSyncData.currentUser.getUserId()
					+ "&followed="
					+ item.getUserId())
			.setHeader("Content-Type", "application/json")
			.asString()
			.setCallback(new FutureCallback<String>() {

				@Override
				public void onCompleted(Exception e, String result) {
					// A literal "true" body means the current user already follows back; any other
					// non-null body shows the follow-back button.
					if(result != null) {
						if(result.equals("true")) {
							holder.ivScene.setImageResource(R.drawable.btn_follow_back_followed);
							holder.ivScene.setTag("following");
						}
						else {
							holder.ivScene.setTag("follow");
							holder.ivScene.setImageResource(R.drawable.btn_follow_back);
						}
					}
					else {
						holder.ivScene.setTag("follow");
						holder.ivScene.setImageResource(R.drawable.btn_follow_back);
						
						if (e instanceof UnknownHostException) {
							PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
						}
					}
				}
			});
		}
		
		// For follow scenes, the tag decides the action: "follow" sends a POST, and any other tag
		// sends a DELETE.
		holder.ivScene.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(item.getType() == 4) {
					// The image stays disabled until the request's callback re-enables it, which
					// blocks a second tap while a request is in flight.
					holder.ivScene.setEnabled(false);
					if(holder.ivScene.getTag().equals("follow")) {
						holder.ivScene.setEnabled(false);
						JsonObject json = new JsonObject();
						// Both ids are sent as JSON numbers through Integer.valueOf, which throws
						// NumberFormatException if an id is not numeric.
						json.addProperty("follower", Integer.valueOf(RKSyncData.currentUser.getUserId()));
						json.addProperty("followed", Integer.valueOf(item.getUserId()));

						Ion.with(getContext().getApplicationContext())
						.load("https://api.social-app.example"
								+ "/api/Follower")
						.setHeader("Content-Type", "application/json")
						.setJsonObjectBody(json)
						.asString()
						.setCallback(new FutureCallback<String>() {

							@Override
							public void onCompleted(Exception e, String result) {
								// "true".equals(result) also covers a null result, so a failed
								// request lands in the else branch without a null check.
								if("true".equals(result)) {
									holder.ivScene.setImageResource(R.drawable.btn_follow_back_followed);
									holder.ivScene.setTag("following");
								}
								else {
									// On failure the button returns to its unfollowed state, and
									// the popup call is wrapped so that an exception from showing
									// it cannot stop the re-enable below.
									holder.ivScene.setImageResource(R.drawable.btn_follow_back);
									holder.ivScene.setTag("follow");
									try {
										PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
								holder.ivScene.setEnabled(true);
							}
						});
					}
					else {
						holder.ivScene.setEnabled(false);
						JsonObject json = new JsonObject();
						json.addProperty("follower", Integer.valueOf(RKSyncData.currentUser.getUserId()));
						json.addProperty("followed", Integer.valueOf(item.getUserId()));

						Ion.with(getContext().getApplicationContext())
						.load("DELETE", "https://api.social-app.example"
								+ "/api/Follower")
						.setHeader("Content-Type", "application/json")
						.setJsonObjectBody(json)
						.asString()
						.setCallback(new FutureCallback<String>() {

							@Override
							public void onCompleted(Exception e, String result) {
								if("true".equals(result)) {
									holder.ivScene.setImageResource(R.drawable.btn_follow_back);
									holder.ivScene.setTag("follow");
								}
								else {
									// On failure the button stays "following", since the unfollow
									// did not go through.
									holder.ivScene.setImageResource(R.drawable.btn_follow_back_followed);
									holder.ivScene.setTag("following");
									
									try {
										PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
								holder.ivScene.setEnabled(true);
							}
						});
						
					}
				}
				else {
					// For every other type the image opens the comments of the scene's post,
					// clearing the home-tab flag before the switch, the same way the post grid
					// does.
					RKSyncData.tabHomeActivating = false;
					FragmentHome.mParentFragment
					  .switchFragment(
							  FragmentCommentsOfAPost
							  .newInstance(
									  FragmentHome.mParentFragment, item.getPost(), false),
									  "FragmentHome");
				}
			}
		});
		
		return vi;
	}
	
	/**
	 * Each call dismisses the previous popup and builds a new one from pop_up_notification with
	 * the given title and body, wrapped to its content; the OK button dismisses it.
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

        // getContext() must be an Activity for this cast; the constructor passes one, so the popup
        // is anchored centred on that activity's decor view.
        popupNotificationWindow.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.CENTER, 0, 0);

       }
}
