/*
 * Shows one user's profile: a header with name, counters and a follow or edit button, above a
 * three-column grid of that user's posts fetched from a web service through Ion. onCreateView
 * builds the list with its header and footer and checks whether the viewed user is the signed-in
 * one. It then calls reloadScreen, which starts three separate requests: the profile, the
 * followers (which then fetches who the signed-in user follows) and the first posts. Results go
 * into static RKSyncData fields and into postArrayList and gridRowArrayList, which the footer
 * "more" button extends page by page. onClick switches fragments through the parent
 * PlaceholderFragment, toggles follow state, or opens an image chooser that the static
 * setIvProfileImage later completes with an upload.
 */
package com.valdetia.raskils.raskils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.valdetia.raskils.R;
import com.valdetia.raskils.adapter.PostGridArrayAdapter;
import com.valdetia.raskils.model.Follower;
import com.valdetia.raskils.model.GridRow;
import com.valdetia.raskils.model.Post;
import com.valdetia.raskils.model.Profile;
import com.valdetia.raskils.sqlite.MyDBHandler;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Random;

public class FragmentProfilePictureGridView extends Fragment implements View.OnClickListener	{
	public static final String TAG = "FragmentProfilePictureGridView";
	/**
	 * Static, so every instance shares the last parent fragment set in onCreate; onClick uses it
	 * to switch screens.
	 */
	public static MainActivity.PlaceholderFragment mParentFragment;
	private MyDBHandler dbHandler = null;
	/**
	 * Static so that the static setIvProfileImage can build the upload URL. A value of 0 means
	 * "the signed-in user" and is replaced with that user's id in onCreateView; each new instance
	 * overwrites it.
	 */
	private static int userId = 0;
	private RelativeLayout rlTabEntries, rlTabSponsors;
	private RelativeLayout rlProfileMember, rlProfilePremium;
	private ImageButton ibTabHome, ibTabSchwag, ibTabCamera, ibTabRaskils, ibTabSkull, ibProfileGridViewMore, ibFollow, ibFollowPremium;
	private ImageView ivProfileListView;
	/**
	 * Static so that setIvProfileImage, which has no fragment instance, can re-enable it and load
	 * the uploaded picture into it.
	 */
	private static ImageView ivProfileImage;
	private TextView tvFullName, tvFullNamePremium, tvNumberOfPics, tvNumberOfPicsName, tvNumberOfStoked, tvNumberOfStokedName, tvNumberOfEntries, tvNumberOfEntriesName, 
					tvMySponsorsMy, tvMySponsorsSponsors, tvMyGearMy, tvMyGearGear;
	
	private ProgressBar pbLoading;
	private ImageButton ibOK;
	private TextView tvTitleNotification, tvBodyNotification; 
	//PopUp Notification
	private LayoutInflater notificationLayoutInflater;
    private PopupWindow popupNotificationWindow;
	private View popupNotificationView;
		
    //Progress Bar
    private static LayoutInflater progressBarLayoutInflater;
    private static PopupWindow popupProgressBarWindow;
	private static View popupProgressBarView;
    private static ProgressBar progressBar;
    
    /**
     * Followers of the viewed user from the latest followers response, cleared and refilled in
     * that callback before being split into the two RKSyncData lists.
     */
    private ArrayList<Follower> followerArrayList = new ArrayList<Follower>();
    private static Random randomGenerator = null;
    
    /**
     * Header and footer rows of lvPosts; the header holds the profile details and the footer holds
     * the "more" button.
     */
    private View rlHeaderList, rlFooterList;
	/**
	 * Number of posts loaded so far, sent as the "count" offset when the next page is requested.
	 */
	private int numberOfPostsInTheUp = 0;
    /**
     * Page size sent as "limit" for each "more" request.
     */
    private final int step = 10;
    /**
     * True when the viewed profile is the signed-in user's own; reloadScreen uses it to pick the
     * fallback when the profile request fails.
     */
    private boolean isMe = false;
	/**
	 * Every post loaded so far, in server order; grid rows are always rebuilt from this whole
	 * list.
	 */
	private ArrayList<Post> postArrayList = new ArrayList<Post>();
	/**
	 * Rows of up to three posts that back the adapter; cleared and fully rebuilt after each load.
	 */
	private ArrayList<GridRow> gridRowArrayList = new ArrayList<GridRow>();
	private ListView lvPosts;
	private PostGridArrayAdapter postGridArrayAdapter;
	
	/**
	 * Puts the parent fragment (as a Serializable) and the user id into the arguments so they come
	 * back after re-creation. Pass id 0 to show the signed-in user's own profile.
	 */
	public static final FragmentProfilePictureGridView newInstance(MainActivity.PlaceholderFragment parentFragment, int id) {
        FragmentProfilePictureGridView f = new FragmentProfilePictureGridView();
        Bundle bdl = new Bundle();
        bdl.putSerializable("mParentFragment", parentFragment);
        
        bdl.putInt("userId", id);
        f.setArguments(bdl);
        return f;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Reads the arguments into the static fields before the list is built; onCreateView
		// depends on userId being set here.
		mParentFragment = (MainActivity.PlaceholderFragment) getArguments().getSerializable("mParentFragment");
		userId = getArguments().getInt("userId");
		super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_profile_picture_grid, container, false);
		
		// The header and footer are inflated without a parent, because the ListView adopts them
		// through addHeaderView and addFooterView.
		rlHeaderList = getActivity().getLayoutInflater().inflate(R.layout.listview_profile_pic_list_header, null);
		rlFooterList = getActivity().getLayoutInflater().inflate(R.layout.listview_grid_footer, null);
		
		dbHandler = new MyDBHandler(this.getActivity(), null, null, MyDBHandler.DATABASE_VERSION);	
		
		ibTabHome = (ImageButton) v.findViewById(R.id.ib_tab_home);
		ibTabSchwag = (ImageButton) v.findViewById(R.id.ib_tab_schwag);
		ibTabCamera = (ImageButton) v.findViewById(R.id.ib_tab_camera);
		ibTabRaskils = (ImageButton) v.findViewById(R.id.ib_tab_raskils);
		ibTabSkull = (ImageButton) v.findViewById(R.id.ib_tab_skull);
		pbLoading = (ProgressBar) v.findViewById(R.id.progressBar);
		
		tvFullName = (TextView) rlHeaderList.findViewById(R.id.tv_profile_full_name);
		ibFollow = (ImageButton) rlHeaderList.findViewById(R.id.ib_profile_follow);
		tvNumberOfPics = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_pics);
		tvMySponsorsMy = (TextView) rlHeaderList.findViewById(R.id.tv_my_sponsors_my);
		tvMySponsorsSponsors = (TextView) rlHeaderList.findViewById(R.id.tv_my_sponsors_sponsors);
		tvMyGearMy = (TextView) rlHeaderList.findViewById(R.id.tv_my_gear_my);
		tvMyGearGear = (TextView) rlHeaderList.findViewById(R.id.tv_my_gear_gear);
		tvNumberOfPics = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_pics);
		tvNumberOfPicsName = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_pics_name);
		tvNumberOfStoked = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_stoked);
		tvNumberOfStokedName = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_stoked_name);
		tvNumberOfEntries = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_entries);
		tvNumberOfEntriesName = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_entries_name);
		
		ivProfileListView = (ImageView) rlHeaderList.findViewById(R.id.ib_profile_list_view);
		rlTabEntries = (RelativeLayout) rlHeaderList.findViewById(R.id.rl_profile_tab_entries);
		rlTabSponsors = (RelativeLayout) rlHeaderList.findViewById(R.id.rl_profile_tab_my_sponsors);
		ibProfileGridViewMore = (ImageButton) rlFooterList.findViewById(R.id.ib_grid_view_more);
		
		rlProfileMember = (RelativeLayout) rlHeaderList.findViewById(R.id.rlProfileMember);
		rlProfilePremium = (RelativeLayout) rlHeaderList.findViewById(R.id.rlProfilePremium);
		
		ivProfileImage = (ImageView) rlHeaderList.findViewById(R.id.iv_profile_image);				
		tvFullNamePremium = (TextView) rlHeaderList.findViewById(R.id.tv_profile_full_name_premium);
		ibFollowPremium = (ImageButton) rlHeaderList.findViewById(R.id.ib_profile_follow_premium);
		
		lvPosts = (ListView) v.findViewById(R.id.lv_grid_images);
		postGridArrayAdapter = new PostGridArrayAdapter(getActivity());
		// The header and footer are added before setAdapter, because older Android versions reject
		// addHeaderView after an adapter is set.
		lvPosts.addHeaderView(rlHeaderList);
		lvPosts.addFooterView(rlFooterList);
		lvPosts.setAdapter(postGridArrayAdapter);
		
		RKSyncData.goToProfileEntriesGridFromPicturesGrid = true;
		
		// Marks the skull tab and the pictures counter as the selected tab and view.
		ibTabSkull.setImageResource(R.drawable.btn_skull_selected);
		tvNumberOfPics.setTextColor(getActivity().getResources().getColor(R.color.text_color_tab_selected));
		tvNumberOfPicsName.setTextColor(getActivity().getResources().getColor(R.color.text_color_tab_selected));
		
		// Another user's profile: the follow state is reset to 0 and then asked from the service.
		// It becomes 1 only when the reply body is exactly "true". As used in this file,
		// currentViewUserRelationship means 0 not following, 1 following and 2 own profile.
		if (userId != 0 && RKSyncData.currentUser.getUserId() != userId)
        {
    		JsonObject json = new JsonObject();
    		json.addProperty("follower", RKSyncData.currentUser.getUserId());
    		json.addProperty("followed", userId);
    		RKSyncData.currentViewUserRelationship = 0;
    		
            Ion.with(getActivity().getApplicationContext())
            .load("http://api.service.example/api/profile/GetFollowerStatus/?follower=" + RKSyncData.currentUser.getUserId() + "&followed=" + userId)
            .setHeader("Content-Type", "application/json")
            .asString()
            .setCallback(new FutureCallback<String>() {
            	@Override
            	public void onCompleted(Exception e, String state) {
            		// A null reply means the request failed. Only an unknown-host failure shows
            		// the no-network notice; any other failure leaves the buttons as they were.
            		if (state != null)
            		{
	            		if (state.equals("true"))
	            		{
	            			ibFollow.setImageResource(R.drawable.btn_profile_following);	            				
	            			ibFollow.setTag("following");
	            			
	            			ibFollowPremium.setImageResource(R.drawable.btn_profile_following);
	            			ibFollowPremium.setTag("following");
	            			
	            			RKSyncData.currentViewUserRelationship = 1;
	            		}
            		}
            		else
            		{
            			if (e instanceof UnknownHostException)
            			{
            				PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
            			}
            		}
            	}
            });
        }
        else
        {
        	// Own profile, reached with id 0 or the signed-in id: userId is set to the real id so
        	// every later URL uses it. The "logout" tag makes both buttons open settings in
        	// onClick.
        	userId = RKSyncData.currentUser.getUserId();
        	isMe = true;
        	ibFollow.setImageResource(R.drawable.btn_edit_profile);
        	ibFollow.setTag("logout");
        	
        	ibFollowPremium.setImageResource(R.drawable.btn_edit_profile);
        	ibFollowPremium.setTag("logout");
        	
        	RKSyncData.currentViewUserRelationship = 2;
        }		
					
		// Runs after all views are found and before the listeners are set, because the request
		// callbacks write straight into these views.
		reloadScreen();
		
		tvMyGearMy.setOnClickListener(this);
		tvMyGearGear.setOnClickListener(this);
		
		tvMySponsorsMy.setOnClickListener(this);
		tvMySponsorsSponsors.setOnClickListener(this);
		
		tvNumberOfEntries.setOnClickListener(this);
		tvNumberOfEntriesName.setOnClickListener(this);
		
		tvNumberOfStoked.setOnClickListener(this);
		tvNumberOfStokedName.setOnClickListener(this);
		
		ibProfileGridViewMore.setOnClickListener(this);
		ivProfileListView.setOnClickListener(this);
		ibFollow.setOnClickListener(this);
		ibFollowPremium.setOnClickListener(this);
		
		ibTabHome.setOnClickListener(this);
		ibTabSchwag.setOnClickListener(this);
		ibTabCamera.setOnClickListener(this);
		ibTabRaskils.setOnClickListener(this);
		ibTabSkull.setOnClickListener(this);
		
		ivProfileImage.setOnClickListener(this);
		
    	RKSyncData.tabProfileActivating = true;
		
		return v;
	}
	
	/**
	 * Shows the full-screen overlay and the inline spinner, then starts three requests whose
	 * callbacks can finish in any order. The profile callback hides the overlay and the posts
	 * callback hides the spinner. The followers request runs a second, nested request. Calling it
	 * again restarts the post list from empty.
	 */
	public void reloadScreen()
	{
    	ProgressBarVisible(MainActivity.mActionBarActivity, true);			
		pbLoading.setVisibility(View.VISIBLE);		
		// Clears posts before loading so a reload does not append to the grid it replaces.
		postArrayList.clear();
		
        Ion.with(getActivity())
        .load("http://api.service.example/api/User/" + userId)
        .setHeader("Content-Type", "application/json")
        .asJsonObject()
        .setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
            	ProgressBarVisible(MainActivity.mActionBarActivity, false);
        		
                if (result != null)
                {
        			try {
        				// The parsed profile becomes the shared view profile that onClick later
        				// uses for follow requests and paging.
        				RKSyncData.currentViewProfile = new Profile();    	
        				RKSyncData.currentViewProfile = Profile.getProfileFromJsonObject(result);   
        				
        				// Premium profiles show the sponsors tab and the premium header block, and
        				// only they load the profile image. Other profiles show the entries tab
        				// and the member block.
        				if (RKSyncData.currentViewProfile.isPremium())
        		        {
        					rlTabEntries.setVisibility(View.GONE);
        					rlTabSponsors.setVisibility(View.VISIBLE);
        		        	
        					rlProfileMember.setVisibility(View.GONE);
        					rlProfilePremium.setVisibility(View.VISIBLE);

        					// The image URL has spaces turned into %20 and quotes removed before
        					// loading. noCache makes a freshly uploaded picture appear,
        					// img_load_error shows while loading and img_upload_profile shows on
        					// failure.
        					Ion.with(FragmentProfilePictureGridView.this.getActivity())
        					.load(RKSyncData.currentViewProfile.getProfileImage().replace(" ", "%20").replace("\"", ""))
        					.setHeader("Content-Type", "application/json")
        					.noCache()
        					.withBitmap()
        					.placeholder(R.drawable.img_load_error)
        					.error(R.drawable.img_upload_profile)
        					.intoImageView(ivProfileImage);
        		        }
        		        else
        		        {
        					rlTabEntries.setVisibility(View.VISIBLE);
        					rlTabSponsors.setVisibility(View.GONE);
        					
        					rlProfileMember.setVisibility(View.VISIBLE);
        					rlProfilePremium.setVisibility(View.GONE);
        				}

        				tvFullName.setText(RKSyncData.currentViewProfile.getFirstName().toUpperCase() + " " + RKSyncData.currentViewProfile.getLastName().toUpperCase());
        				// The pictures counter is filled from the profile's stoked count.
        				tvNumberOfPics.setText(String.valueOf(RKSyncData.currentViewProfile.getStokedCount()));
        				// Entries are stickers plus challenges, so for example 3 stickers and 2
        				// challenges show 5.
        				tvNumberOfEntries.setText(String.valueOf(RKSyncData.currentViewProfile.getStickers().size() + RKSyncData.currentViewProfile.getChallenges().size()));		
        				tvFullNamePremium.setText(RKSyncData.currentViewProfile.getFirstName().toUpperCase() + " " + RKSyncData.currentViewProfile.getLastName().toUpperCase());
					} catch (UnsupportedOperationException e1) {
						e1.printStackTrace();
					}
                }
                else
                {
                	// Profile request failed: for the own profile the names are fetched through
                	// the settings request. For another user, the names already held in
                	// RKSyncData.currentViewUser are shown.
                	if (isMe)
            		{
        				getProfileInformation();
            		}
            		else
            		{
            			tvFullName.setText(RKSyncData.currentViewUser.getFirstName().toUpperCase() + " " + RKSyncData.currentViewUser.getLastName().toUpperCase());            		
            			tvFullNamePremium.setText(RKSyncData.currentViewUser.getFirstName().toUpperCase() + " " + RKSyncData.currentViewUser.getLastName().toUpperCase());
            		}
                	
        			if (e instanceof UnknownHostException)
        			{
        				try {
							PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
        			} 
                }
            }        
        });		
		
        // Both shared follower lists are emptied before the requests so entries from a previously
        // viewed profile do not remain.
        RKSyncData.followerNotFollowingArrayList.clear();
        RKSyncData.followerFollowingBackArrayList.clear();
        
        Ion.with(getActivity())
        .load("http://api.service.example/api/profile/getfollowers/" + userId)
        .setHeader("Content-Type", "application/json")
        .asJsonArray()
        .setCallback(new FutureCallback<JsonArray>() {
            @Override
            public void onCompleted(Exception e, JsonArray result) {
                // Stops if the fragment is no longer attached, since the nested request below
                // needs getActivity().
                if (getActivity() == null) return;
                if (result != null)
                {
                	// The stoked counter shows how many followers the viewed user has.
                	tvNumberOfStoked.setText(String.valueOf(result.size()));                		
            		followerArrayList.clear();
                
            		for (int i = 0; i < result.size(); i++)
            		{
            			// Each follower starts with the FOLLOW_NOT_FOLLOWING state; the split
            			// below decides which shared list it joins.
            			followerArrayList.add(Follower.getFollowerFromJsonObject(result.get(i).getAsJsonObject(), Follower.FOLLOW_NOT_FOLLOWING));
            		}  
            		
            		// Runs only after the followers have arrived. It lists the users the signed-in
            		// user follows, not the users the viewed user follows.
            		Ion.with(getActivity().getApplicationContext())
                    .load("http://api.service.example/api/profile/UsersIFollow/" + RKSyncData.currentUser.getUserId())
                    .setHeader("Content-Type", "application/json")
                    .asJsonArray()
                    .setCallback(new FutureCallback<JsonArray>() {
                        @Override
                        public void onCompleted(Exception e, JsonArray result) {
                            if (result != null)
                            {
                        		ArrayList<Follower> followingArrayList = new ArrayList<Follower>();
                        		
                        		for (int i = 0; i < result.size(); i++)
                        		{
                        			followingArrayList.add(Follower.getFollowerFromJsonObject(result.get(i).getAsJsonObject(), Follower.NOT_FOLLOW_FOLLOWING));
                        		} 
                        		
                        		// Each follower whose id is among the signed-in user's followings
                        		// goes into followerFollowingBackArrayList, and the others into
                        		// followerNotFollowingArrayList. For example, with followers 4, 7
                        		// and 9 and followings 7 and 12, 7 goes to the first list and 4
                        		// and 9 to the second.
                        		for (int i = 0; i < followerArrayList.size(); i++)
                        		{
                        			boolean isExisted = followerExisted(followingArrayList, followerArrayList.get(i).getId());
                        			
                        			if (isExisted)
                        			{
                        				RKSyncData.followerFollowingBackArrayList.add(followerArrayList.get(i));
                        			}
                        			else
                        			{
                        				RKSyncData.followerNotFollowingArrayList.add(followerArrayList.get(i));
                        			}
                        		}                    		  		                            	 
                            	
                            }
                        }        
                    });	                		          		

                }
            }        
        });    	
        
		postArrayList.clear();
		
        Ion.with(getActivity().getApplicationContext())
		.load("http://api.service.example/api/Profile/GetPostsByUser/" + userId)
		.setHeader("Content-Type", "application/json")
		.asJsonArray()		
		.setCallback(new FutureCallback<JsonArray>() {
		    @Override
		    public void onCompleted(Exception e, JsonArray result) {
		    	// Rows are cleared even when the request fails, but the adapter is only refreshed
		    	// on success.
		    	gridRowArrayList.clear();
		    	
		        if (result != null)
		        {
		    		for (int i = 0; i < result.size(); i++)
		    		{
		    			postArrayList.add(Post.getPostFromJsonObject(result.get(i).getAsJsonObject()));
		    		}
		    		
		    		// Builds full rows of three. Stopping at size minus 3 keeps i + 2 in range, so
		    		// 7 posts give rows starting at 0 and 3 that cover posts 0 to 5.
		    		for (int i = 0; i <= postArrayList.size() - 3; i = i + 3)
		    		{
		    			GridRow gridRow = new GridRow();
		    			gridRow.setPost1(postArrayList.get(i));
		    			gridRow.setPost2(postArrayList.get(i + 1));
		    			gridRow.setPost3(postArrayList.get(i + 2));
		    			
		    			gridRowArrayList.add(gridRow);
		    		}
		    		
		    		// Adds one partial row for the remaining one or two posts. With 7 posts the
		    		// remainder is 1, so post 6 goes alone in slot 1; with 8 posts, posts 6 and 7
		    		// fill slots 1 and 2.
		    		if (gridRowArrayList.size() * 3 < postArrayList.size())
		    		{
		    			GridRow gridRow = new GridRow();
		    			
		    			if (postArrayList.size() - gridRowArrayList.size() * 3 == 1)
		    			{
		    				gridRow.setPost1(postArrayList.get(gridRowArrayList.size() * 3));
		    			}
		    			else
		    			{
		    				gridRow.setPost1(postArrayList.get(gridRowArrayList.size() * 3));
		    				gridRow.setPost2(postArrayList.get(gridRowArrayList.size() * 3 + 1));
		    			}		    			
		    			
		    			gridRowArrayList.add(gridRow);
		    		}
		    		
		        	// The next "more" request starts after the posts just received.
		        	numberOfPostsInTheUp = result.size();
		        	
		        	postGridArrayAdapter.clear();
		        	postGridArrayAdapter.setData(gridRowArrayList);
		        	
					pbLoading.setVisibility(View.GONE);
		        }
		        else
		        {
        			// Passing true means a notice that is already showing is kept rather than
        			// stacked over.
        			if (e instanceof UnknownHostException)
        			{
        				PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", true);
        			}
					pbLoading.setVisibility(View.GONE);
		        }
		    }    
		});
	}
	
	/**
	 * Fetches the signed-in user's settings using the id and the URL-encoded password, and writes
	 * them into RKSyncData.currentViewUser and a new minimal Profile. The JSON keys are read as
	 * "FirstName", "Lastname" and "id". If the request fails, the same fields are copied from
	 * RKSyncData.currentUser. Either way the header names are set and the relationship becomes 2.
	 */
	private void getProfileInformation()
	{
        Ion.with(getActivity().getApplicationContext())
        .load("https://api.service.example/api/settings/" + RKSyncData.currentUser.getUserId() + "?password=" + Uri.encode(RKSyncData.currentUser.getPassword()))
        .setHeader("Content-Type", "application/json")
        .asJsonObject()
        .setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result != null)
                {
                	Log.i(TAG, result.toString());
        			RKSyncData.currentViewUser.setUsername(RKSyncData.currentUser.getUsername());
        			// A missing key makes result.get return null, and the getAsString call on it
        			// throws, ending the callback here.
        			RKSyncData.currentViewUser.setFirstName(result.get("FirstName").getAsString());
        			RKSyncData.currentViewUser.setLastName(result.get("Lastname").getAsString());
        			RKSyncData.currentViewUser.setUserId(result.get("id").getAsInt());	
        			
        			Profile profile = new Profile();
        			profile.setId(result.get("id").getAsInt());
        			profile.setUsername(RKSyncData.currentUser.getUsername());
        			profile.setFirstName(result.get("FirstName").getAsString());
        			profile.setLastName(result.get("Lastname").getAsString());    			
        			RKSyncData.currentViewProfile = profile;
        			
            		tvFullName.setText(RKSyncData.currentViewUser.getFirstName().toUpperCase() + " " + RKSyncData.currentViewUser.getLastName().toUpperCase());            		
            		tvFullNamePremium.setText(RKSyncData.currentViewUser.getFirstName().toUpperCase() + " " + RKSyncData.currentViewUser.getLastName().toUpperCase());
            		
            		RKSyncData.currentViewUserRelationship = 2;
                }
                else
                {                	
        			RKSyncData.currentViewUser.setUsername(RKSyncData.currentUser.getUsername());
        			RKSyncData.currentViewUser.setFirstName(RKSyncData.currentUser.getFirstName());
        			RKSyncData.currentViewUser.setLastName(RKSyncData.currentUser.getLastName());
        			RKSyncData.currentViewUser.setUserId(RKSyncData.currentUser.getUserId());	
        			
        			Profile profile = new Profile();
        			profile.setId(RKSyncData.currentUser.getUserId());
        			profile.setUsername(RKSyncData.currentUser.getUsername());
        			profile.setFirstName(RKSyncData.currentUser.getFirstName());
        			profile.setLastName(RKSyncData.currentUser.getLastName());
        			RKSyncData.currentViewProfile = profile;
        			
            		tvFullName.setText(RKSyncData.currentViewUser.getFirstName().toUpperCase() + " " + RKSyncData.currentViewUser.getLastName().toUpperCase());            		
            		tvFullNamePremium.setText(RKSyncData.currentViewUser.getFirstName().toUpperCase() + " " + RKSyncData.currentViewUser.getLastName().toUpperCase());
            		
            		RKSyncData.currentViewUserRelationship = 2;
                	
        			// The names and profile above are set from local data before the notice, so
        			// the header still shows the user's name when offline.
        			if (e instanceof UnknownHostException)
        			{
        				PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", true);
        			}
                }
            }        
        });
	}
	
	/**
	 * Static, so it can be called without a fragment instance once an image has been picked. It
	 * re-enables the profile image, which onClick disabled when opening the chooser. If
	 * RKSyncData.selectedProfileImagePath is empty it does nothing more. Otherwise it uploads that
	 * file as multipart to the static userId, then reloads the picture.
	 */
	public static void setIvProfileImage()
	{		
		ivProfileImage.setEnabled(true);
		
		if (!RKSyncData.selectedProfileImagePath.isEmpty())
		{
			ProgressBarVisible(MainActivity.mActionBarActivity, true);			
			RKSyncData.tabHomeActivating = true;
            
			// Uses MainActivity.mActionBarActivity as the context, because a static method has no
			// fragment activity.
			Ion.with(MainActivity.mActionBarActivity.getApplicationContext())
			.load("http://api.service.example/api/profile/UploadProfileImage/" + userId + "?key=YOUR_API_KEY")
			.setMultipartParameter("name", "profile_" + userId)
			.setMultipartParameter("mimeType", "image/png")
			.setMultipartFile("profile_" + userId + ".jpeg", new File(RKSyncData.selectedProfileImagePath))
			.asString()
			.setCallback(new FutureCallback<String>() {
				@Override
				public void onCompleted(Exception e, String result) {				
					// The local file is deleted after any upload outcome, whenever saving to the
					// phone is off and the delete flag is on.
					if (RKSyncData.savePicsToPhone == false && RKSyncData.deleteImage == true)
					{
						File file = new File(RKSyncData.selectedProfileImagePath);
						file.delete();
					}
					
					ProgressBarVisible(MainActivity.mActionBarActivity, false);
					RKSyncData.tabHomeActivating = false;
					
		        	// The reply body is taken as the new image URL; on failure the previous URL is
		        	// loaded again.
		        	if (result != null) RKSyncData.currentViewProfile.setProfileImage(result);
        			
					Ion.with(MainActivity.mActionBarActivity)
					.load(RKSyncData.currentViewProfile.getProfileImage().replace(" ", "%20").replace("\"", ""))
					.setHeader("Content-Type", "application/json")
					.noCache()
					.withBitmap()
					.placeholder(R.drawable.img_load_error)
					.error(R.drawable.img_upload_profile)
					.intoImageView(ivProfileImage);
				}
			});
		}
	}

	/**
	 * Linear scan that returns true on the first entry with a matching id and false for an empty
	 * list. The parameter hides the field of the same name, so only the passed list is searched.
	 */
	private boolean followerExisted(ArrayList<Follower> followerArrayList, int id)
	{
		for (int i = 0; i < followerArrayList.size(); i++)
		{
			if (followerArrayList.get(i).getId() == id)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Finds the tapped view by identity. Taps that navigate set dismiss so a notice left on screen
	 * is closed before the next fragment shows. Follow taps only change state in place.
	 */
	@Override
	public void onClick(View v) {
		boolean dismiss = false;
		
		if (v == ibTabHome)
		{
			dismiss = true;
			RKSyncData.tabHomeActivating = true;
        	mParentFragment.switchFragment(FragmentHome.newInstance(mParentFragment), "FragmentProfilePictureGridView");
		}
		else if (v == ibTabSchwag)
		{
			dismiss = true;
        	RKSyncData.tabHomeActivating = false;

        	mParentFragment.switchFragment(FragmentPreSchwag.newInstance(mParentFragment), "FragmentProfilePictureGridView");
		}
		else if (v == ibTabCamera)
		{
			dismiss = true;
        	RKSyncData.tabHomeActivating = false;

			mParentFragment.switchFragment(FragmentCamera.newInstance(mParentFragment, false), "FragmentProfilePictureGridView");
		}
		else if (v == ibTabRaskils)
		{
			dismiss = true;
        	RKSyncData.tabHomeActivating = false;

			mParentFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), "FragmentProfilePictureGridView");
		}
		else if (v == ibTabSkull)
		{
			dismiss = true;
			
			// The skull tab opens the signed-in user's own profile (id 0) unless the own profile
			// is already showing.
			if (RKSyncData.currentViewUserRelationship != 2)
			{
				RKSyncData.tabHomeActivating = false;

				mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0), "FragmentProfilePictureGridView");
			}
		}
		else if (v == ibFollow)
		{
			// The tag holds the button state: "follow" sends a follow, "following" sends an
			// unfollow, and "logout" opens settings. The button is disabled during the request to
			// block repeat taps and is re-enabled in the callback whatever the outcome.
			if (ibFollow.getTag().equals("follow"))
			{
				ibFollow.setEnabled(false);
				
        		JsonObject json = new JsonObject();
        		json.addProperty("follower", RKSyncData.currentUser.getUserId());
        		json.addProperty("followed", RKSyncData.currentViewProfile.getId());
        		
                Ion.with(getActivity().getApplicationContext())
                .load("http://api.service.example/api/Follower")
                .setHeader("Content-Type", "application/json")
                .setJsonObjectBody(json)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @SuppressWarnings("null")
					@Override
                    public void onCompleted(Exception e, String state) {
                    	// Comparing on the literal copes with a null reply; any reply other than
                    	// "true", failure included, shows the no-network notice.
                    	if ("true".equals(state))
            			{
            				ibFollow.setImageResource(R.drawable.btn_profile_following);	            				
                			// Only this button's image and tag change; ibFollowPremium keeps its
                			// own state.
                			ibFollow.setTag("following");
                			
                			RKSyncData.currentViewUserRelationship = 1;
            			}
            			else
        				{
            				try {
            					PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
            				} catch (Exception e1) {
            					e1.printStackTrace();
            				}
        				}    
                    	
            			ibFollow.setEnabled(true);
                    }
                });
			}
			else if (ibFollow.getTag().equals("following"))
			{
				ibFollow.setEnabled(false);
				
        		JsonObject json = new JsonObject();
        		json.addProperty("follower", RKSyncData.currentUser.getUserId());
        		json.addProperty("followed", RKSyncData.currentViewProfile.getId());
        		
                Ion.with(getActivity().getApplicationContext())
                .load("DELETE", "http://api.service.example/api/Follower")
                .setHeader("Content-Type", "application/json")
                .setJsonObjectBody(json)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @SuppressWarnings("null")
					@Override
                    public void onCompleted(Exception e, String state) {
                		if ("true".equals(state))
            			{
            				ibFollow.setImageResource(R.drawable.btn_profile_follow);	            				
                			ibFollow.setTag("follow");
                			
                			RKSyncData.currentViewUserRelationship = 0;
            			}
            			else
        				{
            				try {
            					PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
            				} catch (Exception e1) {
            					e1.printStackTrace();
            				}
        				}    	
                		
            			ibFollow.setEnabled(true);
                    }
                });
			}	
			else if (ibFollow.getTag().equals("logout"))
			{
				dismiss = true;
				RKSyncData.tabHomeActivating = false;

				mParentFragment.switchFragment(FragmentSettings.newInstance(mParentFragment), "FragmentProfilePictureGridView");
			}

		}
		else if (v == ivProfileListView)
		{
			dismiss = true;
        	RKSyncData.tabHomeActivating = false;
        	
        	mParentFragment.switchFragment(FragmentProfile.newInstance(mParentFragment, userId), "FragmentProfilePictureGridView");
		}		
		else if (v == tvNumberOfStoked || v == tvNumberOfStokedName)
		{
			dismiss = true;
        	RKSyncData.tabHomeActivating = false;
        	
			mParentFragment.switchFragment(FragmentProfileFollowers.newInstance(mParentFragment, userId), "FragmentProfilePictureGridView");
		}
		else if (v == ibProfileGridViewMore)
		{
			// Disables the button until the reply arrives. The request asks for step posts after
			// numberOfPostsInTheUp; new posts are appended and all rows are rebuilt from the whole
			// list. For example, after 12 posts the URL has count=12&limit=10, and 10 more posts
			// give 22: seven full rows and a row holding only post 21.
			ibProfileGridViewMore.setEnabled(false);
			
			pbLoading.setVisibility(View.VISIBLE);
			gridRowArrayList.clear();
			
			try {
                Ion.with(getActivity().getApplicationContext())
				.load("http://api.service.example/api/profile/GetPostsByUserPaging/" + RKSyncData.currentViewProfile.getId() + "?count=" + numberOfPostsInTheUp + "&limit=" + step)		
                .setHeader("Content-Type", "application/json")
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
    				@Override
    				public void onCompleted(Exception e, JsonArray result) {
    					if (result != null)
    					{
    			    		for (int i = 0; i < result.size(); i++)
    			    		{
    			    			postArrayList.add(Post.getPostFromJsonObject(result.get(i).getAsJsonObject()));
    			    		}
    			    		
    			    		for (int i = 0; i <= postArrayList.size() - 3; i = i + 3)
    			    		{
    			    			GridRow gridRow = new GridRow();
    			    			gridRow.setPost1(postArrayList.get(i));
    			    			gridRow.setPost2(postArrayList.get(i + 1));
    			    			gridRow.setPost3(postArrayList.get(i + 2));
    			    			
    			    			gridRowArrayList.add(gridRow);
    			    		}
    			    		
    			    		if (gridRowArrayList.size() * 3 < postArrayList.size())
    			    		{
    			    			GridRow gridRow = new GridRow();
    			    			
    			    			if (postArrayList.size() - gridRowArrayList.size() * 3 == 1)
    			    			{
    			    				gridRow.setPost1(postArrayList.get(gridRowArrayList.size() * 3));
    			    			}
    			    			else
    			    			{
    			    				gridRow.setPost1(postArrayList.get(gridRowArrayList.size() * 3));
    			    				gridRow.setPost2(postArrayList.get(gridRowArrayList.size() * 3 + 1));
    			    			}		    			
    			    			
    			    			gridRowArrayList.add(gridRow);
    			    		}                		
    							
    			    		numberOfPostsInTheUp = numberOfPostsInTheUp + result.size();
    			        	
    			        	postGridArrayAdapter.clear();
    			        	postGridArrayAdapter.setData(gridRowArrayList);
    			        	
							pbLoading.setVisibility(View.GONE);
							
							// The footer button is hidden once the loaded count equals the
							// profile's post count.
							if (numberOfPostsInTheUp == RKSyncData.currentViewProfile.getPostCount())
							{
								ibProfileGridViewMore.setVisibility(View.GONE);
							}
    					}
    			        else
    			        {
                			if (e instanceof UnknownHostException)
                			{
                				PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", true);
                			}
    							pbLoading.setVisibility(View.GONE);
    			        }
						
						ibProfileGridViewMore.setEnabled(true);
    				}        
    			});	
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		else if (v == ibFollowPremium)
		{
			// Same flow as ibFollow, but it acts on the premium header's button and tag.
			if (ibFollowPremium.getTag().equals("follow"))
			{
				ibFollowPremium.setEnabled(false);
				
        		JsonObject json = new JsonObject();
        		json.addProperty("follower", RKSyncData.currentUser.getUserId());
        		json.addProperty("followed", RKSyncData.currentViewProfile.getId());
        		
                Ion.with(getActivity().getApplicationContext())
                .load("http://api.service.example/api/Follower")
                .setHeader("Content-Type", "application/json")
                .setJsonObjectBody(json)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @SuppressWarnings("null")
					@Override
                    public void onCompleted(Exception e, String state) {
                    	if ("true".equals(state))
            			{
                			ibFollowPremium.setImageResource(R.drawable.btn_profile_following);
                			ibFollowPremium.setTag("following");
                			
                			RKSyncData.currentViewUserRelationship = 1;
            			}
            			else
        				{
            				try {
            					PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
            				} catch (Exception e1) {
            					e1.printStackTrace();
            				}
        				}    
                    	
            			ibFollowPremium.setEnabled(true);
                    }
                });
			}
			else if (ibFollowPremium.getTag().equals("following"))
			{
				ibFollowPremium.setEnabled(false);
				
        		JsonObject json = new JsonObject();
        		json.addProperty("follower", RKSyncData.currentUser.getUserId());
        		json.addProperty("followed", RKSyncData.currentViewProfile.getId());
        		
                Ion.with(getActivity().getApplicationContext())
                .load("DELETE", "http://api.service.example/api/Follower")
                .setHeader("Content-Type", "application/json")
                .setJsonObjectBody(json)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @SuppressWarnings("null")
					@Override
                    public void onCompleted(Exception e, String state) {
                		if ("true".equals(state))
            			{
                			ibFollowPremium.setImageResource(R.drawable.btn_profile_follow);	            				
                			ibFollowPremium.setTag("follow");
                			
                			RKSyncData.currentViewUserRelationship = 0;
            			}
            			else
        				{
            				try {
            					PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
            				} catch (Exception e1) {
            					e1.printStackTrace();
            				}
        				}    	
                		
            			ibFollowPremium.setEnabled(true);
                    }
                });
			}	
			else if (ibFollowPremium.getTag().equals("logout"))
			{
				dismiss = true;
				RKSyncData.tabHomeActivating = false;

				mParentFragment.switchFragment(FragmentSettings.newInstance(mParentFragment), "FragmentProfilePictureGridView");
			}

		}
		else if (v == tvNumberOfEntries || v == tvNumberOfEntriesName)
		{
			dismiss = true;
        	RKSyncData.tabHomeActivating = false;
        	
			mParentFragment.switchFragment(FragmentProfileEntryGridView.newInstance(mParentFragment, userId), "FragmentProfilePictureGridView");
		}
		else if (v == tvMySponsorsMy || v == tvMySponsorsSponsors)
		{
			dismiss = true;
        	RKSyncData.tabHomeActivating = false;
        	
			mParentFragment.switchFragment(FragmentProfileSponsorGridView.newInstance(mParentFragment, userId), "FragmentProfilePictureGridView");
		}
		else if (v == tvMyGearMy || v == tvMyGearGear)
		{
			dismiss = true;
        	RKSyncData.tabHomeActivating = false;
        	
			mParentFragment.switchFragment(FragmentProfileMyGear.newInstance(mParentFragment, userId), "FragmentProfilePictureGridView");
		}
		else if (v == ivProfileImage)		
		{	
			// The premium button's tag is "logout" only on the own profile, so only then does
			// tapping the picture open a chooser. It offers gallery pick with camera capture as an
			// extra option. The result goes to the activity under REQUEST_PROFILE_IMAGE, and the
			// picture stays disabled until setIvProfileImage runs.
			if (ibFollowPremium.getTag().toString().equals("logout"))
			{
				ivProfileImage.setEnabled(false);            
				
				RKSyncData.currentScreen = 2;
				// The stored path is cleared so setIvProfileImage skips the upload if nothing new
				// gets picked.
				RKSyncData.selectedProfileImagePath = "";
				
				Intent intentPickPhoto = new Intent();
				intentPickPhoto.setType("image/*");
				intentPickPhoto.setAction(Intent.ACTION_GET_CONTENT);
				
				Intent intentFromCameraCapture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);  
				Intent chooserIntent = Intent.createChooser(intentPickPhoto, "Select or pick a image...");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentFromCameraCapture});  	     
				getActivity().startActivityForResult(chooserIntent, MainActivity.REQUEST_PROFILE_IMAGE);
			}
		}
		
		if (dismiss)
		{
			if (popupNotificationWindow != null)
			{
				if (popupNotificationWindow.isShowing())
				{
					popupNotificationWindow.dismiss();
				}				
			}
		}	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Shows a centred notice with an OK button. When networkError is true and a notice is already
	 * showing, nothing happens, so repeated network errors do not stack. Otherwise any earlier
	 * window is dismissed and replaced.
	 */
	private void PopUpNotification(String title, String body, boolean networkError)
	{
		boolean canShow = true;
		
		if (popupNotificationWindow != null)
		{
			if (networkError == false)
			{
				popupNotificationWindow.dismiss();
			}
			else if (popupNotificationWindow.isShowing() == true)
			{
				canShow = false;
			}
		}
		
		if (canShow)
		{
			notificationLayoutInflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
			// Created not focusable (last argument false), so the screen behind it still receives
			// touches.
			popupNotificationWindow = new PopupWindow(
					popupNotificationView, 
					LayoutParams.WRAP_CONTENT,  
					LayoutParams.WRAP_CONTENT,
					false);
	
			tvTitleNotification = (TextView) popupNotificationView.findViewById(R.id.tv_title_notification);
			tvBodyNotification = (TextView) popupNotificationView.findViewById(R.id.tv_body_notification);
			ibOK = (ImageButton) popupNotificationView.findViewById(R.id.ib_ok);
			
			tvTitleNotification.setText(title);
			tvBodyNotification.setText(body);
			
			ibOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupNotificationWindow.dismiss();
				}
						});
			
			
			// showAtLocation throws a RuntimeException such as WindowManager.BadTokenException
			// when the activity window is not ready; it is printed instead of crashing.
			try
			{
				popupNotificationWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			}
			catch(RuntimeException ex)
			{
			    ex.printStackTrace();
			}
		}
	}	
	
	/**
	 * Static full-screen progress overlay shared by every caller. Any window already shown is
	 * dismissed first, so at most one is on screen. RKSyncData.popupProgressIsShowing follows the
	 * requested state. The context must be an Activity, since its window is used as the anchor.
	 */
	private static void ProgressBarVisible(Context context, boolean visible)
    {
    	if (popupProgressBarWindow != null)
    	{
    		popupProgressBarWindow.dismiss();
    	}
    	
    	if (visible)
    	{
    		RKSyncData.popupProgressIsShowing = true;
    		
    		progressBarLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupProgressBarView = progressBarLayoutInflater.inflate(R.layout.progress_bar_layout, null);
			popupProgressBarWindow = new PopupWindow(
					popupProgressBarView, 
					LayoutParams.MATCH_PARENT,  
					LayoutParams.MATCH_PARENT,
					false);
			
			progressBar = (ProgressBar) popupProgressBarView.findViewById(R.id.progressBar);
			// MATCH_PARENT in both directions lets the overlay cover the whole window while a
			// request runs.
			popupProgressBarWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);	    			 
    	}
    	else
    	{
    		RKSyncData.popupProgressIsShowing = false;    		
        	popupProgressBarWindow.dismiss();
        }		
    }

}
