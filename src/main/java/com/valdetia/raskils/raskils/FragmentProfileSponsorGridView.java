/*
 * Shows the sponsors tab of a user profile as a list: a header view carries the profile summary
 * (name, counts, follow button, and either a member or a premium layout), and each row below pairs
 * up to two sponsors. newInstance packs the parent fragment and user id into the arguments,
 * onCreate reads them back, and onCreateView binds the header, sets the follow buttons from
 * RKSyncData.currentViewUserRelationship and then calls reloadScreen. reloadScreen fills the
 * header from RKSyncData.currentViewProfile and fetches the sponsors with Ion. onClick sends tab
 * and header taps to the parent's switchFragment, and the follow buttons' tags choose between
 * follow, unfollow, sign-out or settings. Request failures reach the user through
 * PopUpNotification.
 */
package com.valdetia.raskils.raskils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.valdetia.raskils.adapter.SponsorGridArrayAdapter;
import com.valdetia.raskils.model.GridSponsor;
import com.valdetia.raskils.model.Sponsor;
import com.valdetia.raskils.model.User;
import com.valdetia.raskils.sqlite.MyDBHandler;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Random;

public class FragmentProfileSponsorGridView extends Fragment implements View.OnClickListener
{
	public static final String TAG = "FragmentProfileEntryGridView";
	/**
	 * Static, so it is shared by every instance and overwritten each time onCreate runs; every
	 * navigation in onClick goes through it.
	 */
	public static MainActivity.PlaceholderFragment mParentFragment;
	private ImageButton ibTabHome;
	private ImageButton ibTabSchwag;
	private ImageButton ibTabCamera;
	private ImageButton ibTabRaskils;
	private ImageButton ibTabSkull;
	private ProgressBar pbLoading;
	private View rlHeaderList;
	
	private TextView tvFullName;
	private ImageButton ibFollow;
	private TextView tvNumberOfPics;
	private TextView tvNumberOfPicsName;
	private TextView tvNumberOfStoked;
	private TextView tvNumberOfStokedName;
	private TextView tvNumberOfEntries;
	private TextView tvNumberOfEntriesName;
	/**
	 * Created in onCreateView; only the sign-out branch of onClick uses it, to delete the saved
	 * user.
	 */
	private MyDBHandler dbHandler = null;
	private int numberOfPostsInTheUp = 0;

	private RelativeLayout rlTabEntries;
	private RelativeLayout rlTabSponsors;
	
	private RelativeLayout rlProfileMember;
	private RelativeLayout rlProfilePremium;
	private ImageView ivProfileImage;
	private TextView tvFullNamePremium;
	private ImageButton ibFollowPremium;
	private TextView tvMySponsorsMy;
	private TextView tvMySponsorsSponsors;
	private TextView tvMyGearMy;
	private TextView tvMyGearGear;
	
	private PopupWindow popupNotificationWindow;
	private LayoutInflater notificationLayoutInflater;
	private View popupNotificationView;
	
	private TextView tvTitleNotification;
	private TextView tvBodyNotification;
	private ImageButton ibOK;
	
	private static Random randomGenerator;
	private SponsorGridArrayAdapter sponsorGridArrayAdapter;
	private ListView lvSponsors;
	
	private final int step = 10;
	private int userId = 0;
	/**
	 * Set to true only when onCreateView finds that the profile shown is the current user's own.
	 */
	private boolean isMe = false;
	
	/**
	 * Holds the sponsors paired into rows; rebuilt from sponsorArrayList on each reloadScreen
	 * response.
	 */
	private ArrayList<GridSponsor> gridSponsorArrayList = new ArrayList<GridSponsor>();
	/**
	 * Holds the parsed sponsors in server order; both lists are cleared at the start of every
	 * reloadScreen.
	 */
	private ArrayList<Sponsor> sponsorArrayList = new ArrayList<Sponsor>();
	// Required empty constructor
    public FragmentProfileSponsorGridView(){}
    
    /**
     * The parent is stored with putSerializable, so PlaceholderFragment must be Serializable; this
     * is the way to build the fragment, because onCreate reads both values from the arguments.
     */
    public static final FragmentProfileSponsorGridView newInstance(MainActivity.PlaceholderFragment parentFragment, int userId)
	{
		FragmentProfileSponsorGridView f = new FragmentProfileSponsorGridView();
		Bundle bundle = new Bundle();
		bundle.putSerializable("mParentFragment", parentFragment);
		
		bundle.putInt("userId", userId);
		f.setArguments(bundle);
		
		return f;
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
    	// getArguments() is dereferenced directly, so a fragment made with the bare constructor
    	// and given no arguments fails here.
    	mParentFragment = (MainActivity.PlaceholderFragment)getArguments().getSerializable("mParentFragment");
		
    	// This value is replaced in onCreateView by the current user's id when the profile is the
    	// user's own.
    	userId = getArguments().getInt("userId");
		super.onCreate(savedInstanceState);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_profile_sponsors, container, false);
        // Inflated with no parent so it can be handed to addHeaderView; all header widgets below
        // are looked up in this view, not in v.
        rlHeaderList = getActivity().getLayoutInflater().inflate(R.layout.listview_profile_sponsors_header, null);
        
        dbHandler = new MyDBHandler(getActivity(), null, null, MyDBHandler.DATABASE_VERSION);

        ibTabHome = (ImageButton)v.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton)v.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton)v.findViewById(R.id.ib_tab_camera);
        ibTabRaskils = (ImageButton)v.findViewById(R.id.ib_tab_raskils);
        ibTabSkull = (ImageButton)v.findViewById(R.id.ib_tab_skull);
        
        pbLoading = (ProgressBar)v.findViewById(R.id.progressBar);
        
        tvFullName = (TextView) rlHeaderList.findViewById(R.id.tv_profile_full_name);
        ibFollow = (ImageButton) rlHeaderList.findViewById(R.id.ib_profile_follow);
        tvNumberOfPics = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_pics);
        tvNumberOfStoked = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_stoked);
        tvNumberOfStokedName = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_stoked_name);
        tvNumberOfEntries = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_entries);
        
        rlTabEntries = (RelativeLayout) rlHeaderList.findViewById(R.id.rl_profile_tab_entries);
        rlTabSponsors = (RelativeLayout) rlHeaderList.findViewById(R.id.rl_profile_tab_my_sponsors);
        
        rlProfileMember = (RelativeLayout) rlHeaderList.findViewById(R.id.rlProfileMember);
        rlProfilePremium = (RelativeLayout) rlHeaderList.findViewById(R.id.rlProfilePremium);
        ivProfileImage = (ImageView) rlHeaderList.findViewById(R.id.iv_profile_image);
        tvFullNamePremium = (TextView) rlHeaderList.findViewById(R.id.tv_profile_full_name_premium);
        ibFollowPremium = (ImageButton) rlHeaderList.findViewById(R.id.ib_profile_follow_premium);
        tvMySponsorsMy = (TextView) rlHeaderList.findViewById(R.id.tv_my_sponsors_my);
        tvMySponsorsSponsors = (TextView) rlHeaderList.findViewById(R.id.tv_my_sponsors_sponsors);
        tvMyGearMy = (TextView) rlHeaderList.findViewById(R.id.tv_my_gear_my);
        tvMyGearGear = (TextView) rlHeaderList.findViewById(R.id.tv_my_gear_gear);
        
        tvNumberOfPicsName = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_pics_name);
        tvNumberOfEntriesName = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_entries_name);
        
        lvSponsors = (ListView)v.findViewById(R.id.lv_grid_sponsors);
        sponsorGridArrayAdapter = new SponsorGridArrayAdapter(getActivity());
        // The header is added before setAdapter because older ListView versions reject
        // addHeaderView once an adapter is set. It occupies list position 0, which shifts the
        // adapter rows by one.
        lvSponsors.addHeaderView(rlHeaderList);
        lvSponsors.setAdapter(sponsorGridArrayAdapter);
        
        // Per the branch comment, 2 means the user's own profile and 1 means already following;
        // any other value leaves both buttons' image and tag as the layout defines them.
        if (RKSyncData.currentViewUserRelationship == 2)
        {
        	//viewing my own profile
        	userId = RKSyncData.currentUser.getUserId();
        	isMe = true;
        	ibFollow.setImageResource(R.drawable.btn_edit_profile);
        	ibFollowPremium.setImageResource(R.drawable.btn_edit_profile);
        	// The "logout" tag drives onClick: on the member button it signs out, on the premium
        	// button it opens settings.
        	ibFollow.setTag("logout");
        	ibFollowPremium.setTag("logout");
        }
        else if (RKSyncData.currentViewUserRelationship == 1)
        {
        	ibFollow.setImageResource(R.drawable.btn_profile_following);
        	ibFollowPremium.setImageResource(R.drawable.btn_profile_following);
        	ibFollow.setTag("following");
        	ibFollowPremium.setTag("following");
        }
        
        // Called after every header view is bound, because reloadScreen writes to them straight
        // away.
        reloadScreen();
        
        tvNumberOfPics.setOnClickListener(this);
        tvNumberOfPicsName.setOnClickListener(this);
        tvMyGearMy.setOnClickListener(this);
        tvNumberOfStoked.setOnClickListener(this);
        tvNumberOfStokedName.setOnClickListener(this);
        tvMyGearGear.setOnClickListener(this);
        ibFollow.setOnClickListener(this);
        ibFollowPremium.setOnClickListener(this);
        ibTabHome.setOnClickListener(this);
        ibTabSchwag.setOnClickListener(this);
        ibTabCamera.setOnClickListener(this);
        ibTabRaskils.setOnClickListener(this);
        tvNumberOfStoked.setOnClickListener(this);
        tvNumberOfStokedName.setOnClickListener(this);
        ibTabSkull.setOnClickListener(this);   

        return v;
    }    
    
    /**
     * Shows the progress bar and marks the skull tab and the My Sponsors labels as selected. It
     * then picks the premium or member header, fills in the name and counts, and starts an
     * asynchronous sponsor request. The progress bar is hidden only inside that request's
     * callback.
     */
    public void reloadScreen()
    {
    	pbLoading.setVisibility(View.VISIBLE);
		ibTabSkull.setImageResource(R.drawable.btn_skull_selected);
		
		tvMySponsorsMy.setTextColor(getActivity().getResources().getColor(R.color.text_color_tab_selected));
		tvMySponsorsSponsors.setTextColor(getActivity().getResources().getColor(R.color.text_color_tab_selected));
		
		// Premium profiles show the sponsors tab and the premium header with a photo; the others
		// show the entries tab and the member header.
		if(RKSyncData.currentViewProfile.isPremium())
		{
			rlTabEntries.setVisibility(View.GONE);
			rlTabSponsors.setVisibility(View.VISIBLE);
			
			rlProfileMember.setVisibility(View.GONE);
			rlProfilePremium.setVisibility(View.VISIBLE);
			
			// Spaces in the image path become %20 and double quotes are removed before loading;
			// the upload placeholder appears while loading and again on error.
			Ion.with(getActivity())
			.load(RKSyncData.currentViewProfile.getProfileImage().replace(" ", "%20").replace("\"", ""))
			.setHeader("Content-Type", "application/json")
			.withBitmap()
			.placeholder(R.drawable.img_upload_profile)
			.error(R.drawable.img_upload_profile)
			.intoImageView(ivProfileImage);
		}
		else
		{
			rlTabEntries.setVisibility(View.VISIBLE);
			rlTabSponsors.setVisibility(View.GONE);
			
			rlProfilePremium.setVisibility(View.GONE);
			rlProfileMember.setVisibility(View.VISIBLE);
		}
		
		tvFullName.setText(RKSyncData.currentViewProfile.getFirstName().toUpperCase() + " " + RKSyncData.currentViewProfile.getLastName().toUpperCase());
		tvNumberOfPics.setText(String.valueOf(RKSyncData.currentViewProfile.getStokedCount()));
		// The follower count is the sum of followers who are followed back and followers who are
		// not.
		tvNumberOfStoked.setText(String.valueOf(RKSyncData.followerFollowingBackArrayList.size() + RKSyncData.followerNotFollowingArrayList.size()));
		// Entries count stickers plus challenges.
		tvNumberOfEntries.setText(String.valueOf(RKSyncData.currentViewProfile.getStickers().size() + RKSyncData.currentViewProfile.getChallenges().size()));
		
		tvFullNamePremium.setText(RKSyncData.currentViewProfile.getFirstName().toUpperCase() + " " + RKSyncData.currentViewProfile.getLastName().toUpperCase());
		
		// Both lists are cleared before the request so that a reload does not append to the
		// previous results; the callback fills them again.
		gridSponsorArrayList.clear();
		sponsorArrayList.clear();
		
		Ion.with(getActivity())
		.load("http://api.sportsapp.example/api/profile/GetSponsors/" + RKSyncData.currentViewProfile.getId())
		.setHeader("Content-Type", "application/json")
		.asJsonArray()
		.setCallback(new FutureCallback<JsonArray>()
		{
		    @Override
		    public void onCompleted(Exception e, JsonArray jsonArray)
		    {
		    	// A null array marks a failed request. Only an UnknownHostException shows the
		    	// popup; any other failure just hides the progress bar below.
		    	if (jsonArray != null)
		    	{
			        try
					{
			        	for (int i = 0; i < jsonArray.size(); i++)
						{
			        		// Every element is parsed first, so the pairing loops below work on
			        		// the complete list.
			        		sponsorArrayList.add(Sponsor.getSponsorFromJsonObject(jsonArray.get(i).getAsJsonObject()));
						}
			        	
			        	// two sponsors per grid row
			        	for (int i = 0; i <= sponsorArrayList.size() - 2; i = i + 2)
			        	{
			        		GridSponsor gridSponsor = new GridSponsor();
			        		
			        		gridSponsor.setSponsor1(sponsorArrayList.get(i));
			        		gridSponsor.setSponsor2(sponsorArrayList.get(i + 1));
			        		
			        		gridSponsorArrayList.add(gridSponsor);
			        	}
			        	
			        	// odd count: last row holds a single sponsor
			        	if (gridSponsorArrayList.size() * 2 < sponsorArrayList.size())
			        	{
			        		GridSponsor gridSponsor = new GridSponsor();
			        		gridSponsor.setSponsor1(sponsorArrayList.get(gridSponsorArrayList.size() * 2));
			        		
			        		gridSponsorArrayList.add(gridSponsor);
			        	}
			        	
			        	// The adapter's old rows are dropped before the new row list is handed
			        	// over.
			        	sponsorGridArrayAdapter.clear();
			        	sponsorGridArrayAdapter.setData(gridSponsorArrayList);
					} 
			        catch (UnsupportedOperationException e1)
					{
						// If parsing throws partway through, the sponsors parsed so far stay in
						// sponsorArrayList, but no rows are built and the adapter keeps its
						// previous content.
						e1.printStackTrace();
						pbLoading.setVisibility(View.GONE);
					}
		    	}
		    	else
				{
					if (e instanceof UnknownHostException)
					{
						try {
							PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
		    	
		    	// This runs on every callback path, so the spinner from reloadScreen never stays
		    	// up.
		    	pbLoading.setVisibility(View.GONE);
		    }
		});
    }

	/**
	 * Compares the tapped view by identity against each widget. shouldDismissPopup is set for
	 * navigations so that a notification does not stay over the next screen. The home tab sets
	 * RKSyncData.tabHomeActivating to true; the other navigations set it to false.
	 */
	@Override
	public void onClick(View view)
	{
		boolean shouldDismissPopup = false;
		
		if (view == ibTabHome)
		{
			shouldDismissPopup = true;
			RKSyncData.tabHomeActivating = true;
			mParentFragment.switchFragment(FragmentHome.newInstance(mParentFragment), TAG);
		}
		else if (view == ibTabSchwag)
		{
			shouldDismissPopup = true;
			RKSyncData.tabHomeActivating = false;
			mParentFragment.switchFragment(FragmentPreSchwag.newInstance(mParentFragment), TAG);
		}
		else if (view == ibTabCamera)
		{
			shouldDismissPopup = true;
			RKSyncData.tabHomeActivating = false;
			mParentFragment.switchFragment(FragmentCamera.newInstance(mParentFragment, false), TAG);
		}
		else if (view == ibTabRaskils)
		{
			shouldDismissPopup = true;
			RKSyncData.tabHomeActivating = false;
			mParentFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), TAG);
		}
		else if (view == ibTabSkull)
		{
			shouldDismissPopup = true;
			// On the user's own profile the skull tab only dismisses the popup. Otherwise it opens
			// the picture grid with user id 0.
			if (RKSyncData.currentViewUserRelationship != 2)
			{
				RKSyncData.tabHomeActivating = false;
				mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0), TAG);
			}
		}
		else if (view == tvNumberOfStoked || view == tvNumberOfStokedName)
		{
			shouldDismissPopup = true;
			RKSyncData.tabHomeActivating = false;
			mParentFragment.switchFragment(FragmentProfileFollowers.newInstance(mParentFragment, userId), TAG);
		}
        else if (view == ibFollow)
        {
        	// The button is disabled until the callback re-enables it, which blocks repeat taps
        	// while the request is in flight. The body carries the follower and followed ids.
        	if (ibFollow.getTag().equals("follow"))
        	{
        		ibFollow.setEnabled(false);
        		JsonObject jsonObjectBody = new JsonObject();
    			jsonObjectBody.addProperty("follower", RKSyncData.currentUser.getUserId());
    			jsonObjectBody.addProperty("followed", RKSyncData.currentViewProfile.getId());
        		
        		Ion.with(getActivity().getApplicationContext())
    			.load("http://api.sportsapp.example/api/Follower")
    			.setHeader("Content-Type", "application/json")
    			.setJsonObjectBody(jsonObjectBody)
    		    .asString()
    		    .setCallback(new FutureCallback<String>()
    		    {
    		        @Override
    		        public void onCompleted(Exception e, String state)
    		        {
    		        	// Success is the literal reply "true". Any other text, or null on failure,
    		        	// shows the no-network popup.
    		        	if ("true".equals(state))
    		        	{
    		        		ibFollow.setImageResource(R.drawable.btn_profile_following);
    		        		ibFollow.setTag("following");
    		        		
    		        		// Updating the shared relationship keeps other screens consistent; 1
    		        		// matches the "following" state used in onCreateView.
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
        		JsonObject jsonObjectBody = new JsonObject();
    			jsonObjectBody.addProperty("follower", RKSyncData.currentUser.getUserId());
    			jsonObjectBody.addProperty("followed", RKSyncData.currentViewProfile.getId());
        		
        		Ion.with(getActivity().getApplicationContext())
    			.load("DELETE", "http://api.sportsapp.example/api/Follower")
    			.setHeader("Content-Type", "application/json")
    			.setJsonObjectBody(jsonObjectBody)
    		    .asString()
    		    .setCallback(new FutureCallback<String>()
    		    {
    		        @Override
    		        public void onCompleted(Exception e, String state)
    		        {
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
				// LoginActivity is started first. After that, the saved user is deleted and the
				// shared RKSyncData state is reset to its defaults, so the next login starts
				// fresh.
				Intent i = new Intent(getActivity(), LoginActivity.class);
				startActivity(i);
				dbHandler.deleteSavedUser();
				
				RKSyncData.currentUser = new User();
				RKSyncData.currentSportIndex = 1;
				RKSyncData.listSports = new ArrayList<>();
				RKSyncData.heightOfCommentList = 0;
				RKSyncData.currentChallengeIndex = 0;
				RKSyncData.currentStickerIndex = 0;
				RKSyncData.currentImagePath = "";
				RKSyncData.currentImageUri = null;
				RKSyncData.pictureTaken = false;
				
				RKSyncData.currentChallenge = null;
				RKSyncData.currentSticker = null;
				RKSyncData.getAChallengeOrStickerFrom = 1;
				RKSyncData.mainActivityCallsPickSports = false;
				RKSyncData.tabHomeActivating = false;
				RKSyncData.challengeSelected = true;
				RKSyncData.popupPreCameraInSwagChallengeIsShowing = false;
				RKSyncData.popupPreCameraInSwagStickerIsShowing = false;
				RKSyncData.popupPreCameraInGetChallengeOrStickerIsShowing = false;
				RKSyncData.popupPreCameraInCameraIsShowing = false;
				RKSyncData.popupPreCameraInChallengeStickerIsShowing = false;
				
				// Finishing the activity takes the profile off the back stack, so Back from the
				// login screen does not return here.
				getActivity().finish();
	        }
        }
        else if (view == ibFollowPremium)
        {
        	// Mirrors the member button's follow and unfollow branches, but updates only
        	// ibFollowPremium; the member button keeps its own image and tag.
        	if (ibFollowPremium.getTag().equals("follow"))
        	{
        		ibFollowPremium.setEnabled(false);
        		JsonObject jsonObjectBody = new JsonObject();
    			jsonObjectBody.addProperty("follower", RKSyncData.currentUser.getUserId());
    			jsonObjectBody.addProperty("followed", RKSyncData.currentViewProfile.getId());
        		
        		Ion.with(getActivity().getApplicationContext())
    			.load("http://api.sportsapp.example/api/Follower")
    			.setHeader("Content-Type", "application/json")
    			.setJsonObjectBody(jsonObjectBody)
    		    .asString()
    		    .setCallback(new FutureCallback<String>()
    		    {
    		        @Override
    		        public void onCompleted(Exception e, String state)
    		        {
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
        		JsonObject jsonObjectBody = new JsonObject();
    			jsonObjectBody.addProperty("follower", RKSyncData.currentUser.getUserId());
    			jsonObjectBody.addProperty("followed", RKSyncData.currentViewProfile.getId());
        		
        		Ion.with(getActivity().getApplicationContext())
    			.load("DELETE", "http://api.sportsapp.example/api/Follower")
    			.setHeader("Content-Type", "application/json")
    			.setJsonObjectBody(jsonObjectBody)
    		    .asString()
    		    .setCallback(new FutureCallback<String>()
    		    {
    		        @Override
    		        public void onCompleted(Exception e, String state)
    		        {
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
        		// On the premium layout the "logout" tag opens settings instead of signing out.
        		shouldDismissPopup = true;
				RKSyncData.tabHomeActivating = false;
				mParentFragment.switchFragment(FragmentSettings.newInstance(mParentFragment), TAG);
	        }
        }
		else if (view == tvNumberOfStoked || view == tvNumberOfStokedName)
		{
			shouldDismissPopup = true;
			RKSyncData.tabHomeActivating = false;
			mParentFragment.switchFragment(FragmentProfileFollowers.newInstance(mParentFragment, userId), TAG);
		}
		else if (view == tvNumberOfPics || view == tvNumberOfPicsName)
		{
			// The RKSyncData flag chooses whether the pictures count leads to the picture grid or
			// to the profile screen; neither branch changes tabHomeActivating or dismisses the
			// popup.
			if (RKSyncData.goToProfileEntriesGridFromPicturesGrid)
			{
				mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, userId), TAG);
			}
			else
			{
				mParentFragment.switchFragment(FragmentProfile.newInstance(mParentFragment, userId), TAG);
			}
		}
		else if (view == tvMyGearMy || view == tvMyGearGear)
		{
			shouldDismissPopup = true;
			RKSyncData.tabHomeActivating = false;
			mParentFragment.switchFragment(FragmentProfileMyGear.newInstance(mParentFragment, userId), TAG);
		}

		// The popup is dismissed only when a navigation happened and a popup exists and is
		// currently showing.
		if (shouldDismissPopup && popupNotificationWindow != null && popupNotificationWindow.isShowing())
		{
			popupNotificationWindow.dismiss();
		}
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);
    }

	/**
	 * With inTheBackground false, any existing popup is dismissed and replaced. With true, a popup
	 * that is already showing is kept and no new one appears. Every call in this class passes
	 * false. The field always refers to the most recent popup window.
	 */
	private void PopUpNotification(String title, String body, boolean inTheBackground)
	{
		boolean shouldPopUp = true;
		if (popupNotificationWindow != null)
		{
			if (!inTheBackground)
			{
				popupNotificationWindow.dismiss();
			}
			else if (popupNotificationWindow.isShowing())
            {
            	shouldPopUp = false;
            }
		}
		
		if (shouldPopUp)
		{
	    	notificationLayoutInflater = (LayoutInflater)getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);  
			// Built as not focusable, so taps outside it still reach the screen; the OK button is
			// the way to close it from inside.
			popupNotificationWindow = new PopupWindow(popupNotificationView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);         
	         
			tvTitleNotification = (TextView)popupNotificationView.findViewById(R.id.tv_title_notification);
			tvBodyNotification = (TextView)popupNotificationView.findViewById(R.id.tv_body_notification);
			ibOK = (ImageButton)popupNotificationView.findViewById(R.id.ib_ok);
			
			tvTitleNotification.setText(title);
			tvBodyNotification.setText(body);
			
			ibOK.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Dismisses whatever window the field holds at the moment of the tap, which is
					// this popup unless a later call has replaced it.
					popupNotificationWindow.dismiss();
				}
			});
			
			try
			{
				// Centered on the activity's decor view. A RuntimeException, such as a bad window
				// token once the activity window is gone, is logged instead of crashing.
				popupNotificationWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			}
			catch (RuntimeException e) { e.printStackTrace(); }
		}
	}
}
