/*
 * Shows a user's profile screen: a header with the name, counters and follow or edit buttons sits
 * above a list of that user's posts. The list loads a first page from the server and appends more
 * pages as the user scrolls near its end. The header reads the viewed profile, the viewing
 * relationship and the follower lists from RKSyncData, and follow or unfollow calls write the
 * relationship back there. Clicks move to sibling screens through the parent fragment's
 * switchFragment. The static userId, image view and progress popup let setIvProfileImage upload a
 * newly picked picture from outside this instance and refresh the header image.
 */
package com.valdetia.raskils.raskils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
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
import com.valdetia.raskils.adapter.PostArrayAdapter;
import com.valdetia.raskils.model.Post;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Random;

public class FragmentProfile extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener {
	
	public static final String TAG = "FragmentProfile";
	/**
	 * Static, so it is shared by every instance and overwritten in each onCreate; every navigation
	 * in onClick goes through it.
	 */
	public static MainActivity.PlaceholderFragment mParentFragment;
	
	private ImageButton ibTabHome, ibTabSchwag, ibTabCamera, ibTabRaskils, ibTabSkull; 
	private ListView lvPosts;
	private ImageButton ibFollow, ibFollowPremium, ibOK;
	private TextView tvFullName, tvFullNamePremium, tvTitleNotification, tvBodyNotification;
	private TextView tvNumberOfPics, tvNumberOfPicsName, tvNumberOfEntries, tvNumberOfEntriesName, tvNumberOfStoked, tvNumberOfStokedName;
	private ImageView ivProfileGridView;
	private TextView tvMySponsorsSponsors, tvMySponsorsMy, tvMyGearMy, tvMyGearGear;
	private RelativeLayout rlProfileMember, rlProfilePremium;
	private RelativeLayout rlTabEntries, rlTabSponsors;
	/**
	 * Static so the static setIvProfileImage can reach it; it holds the header image view of the
	 * most recently created view.
	 */
	private static ImageView ivProfileImage;
	private View rlProfileHeader;
    private ProgressBar pbLoading;
    /**
     * Full-screen popup shown while a profile image uploads; ProgressBarVisible replaces it each
     * time it is shown.
     */
    private static PopupWindow popupProgressBarWindow;
    private PopupWindow popupNotificationWindow;
    private static LayoutInflater progressBarLayoutInflater;
    private LayoutInflater notificationLayoutInflater;
    private View popupNotificationView;
    private static View popupProgressBarView;
    private static ProgressBar progressBar;
	
	int mLastFirstVisibleItem, mLastVisibleItemCount;
	
	/**
	 * Posts shown in the list; reloadScreen clears it, paging appends to it while skipping known
	 * ids, and the whole list is handed to the adapter after each load.
	 */
	private ArrayList<Post> postArrayList = new ArrayList<Post>();
	private static Random randomGenerator;
	private PostArrayAdapter postArrayAdapter;
	
	/**
	 * Number of posts the server has returned so far, sent as the count offset of the next page;
	 * while it is 0, onScroll never requests a page.
	 */
	private int numberOfPostsInTheUp = 0;
	/**
	 * Page size sent as limit in each paging request.
	 */
	private final int step = 10;
	/**
	 * Static id of the profile whose posts load; it comes from the arguments, is replaced by the
	 * current user's id on one's own profile, and also builds the upload URL in setIvProfileImage.
	 */
	private static int userId = 0;
	/**
	 * Offset of the last page request started; repeated scroll callbacks at the same offset send
	 * nothing, and it resets to 0 on failure so the same page can be retried.
	 */
	private int postLoadingAt = 0;
	private boolean isMe = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment profile.
     */
    public static final FragmentProfile newInstance(MainActivity.PlaceholderFragment parentFragment, int userId) {
        // The parent is stored with putSerializable, so it must be Serializable; onCreate reads
        // both arguments back.
        FragmentProfile f = new FragmentProfile();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mParentFragment", parentFragment);
        bundle.putInt("userId", userId);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Read before super.onCreate; both targets are static, so this also changes what any older
    	// instance sees.
    	mParentFragment = (MainActivity.PlaceholderFragment)getArguments().getSerializable("mParentFragment");
    	userId = getArguments().getInt("userId");
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        
        // The header is inflated on its own, with no parent, and added to the list as a header
        // view so it scrolls with the posts.
        rlProfileHeader = getActivity().getLayoutInflater().inflate(R.layout.listview_profile_pic_list_header, null);
        
        ibTabHome = (ImageButton)v.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton)v.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton)v.findViewById(R.id.ib_tab_camera);
        ibTabRaskils = (ImageButton)v.findViewById(R.id.ib_tab_raskils);
        ibTabSkull = (ImageButton)v.findViewById(R.id.ib_tab_skull);
        pbLoading = (ProgressBar)v.findViewById(R.id.progressBar);
        lvPosts = (ListView)v.findViewById(R.id.lv_profile_posts);
        tvFullName = (TextView)rlProfileHeader.findViewById(R.id.tv_profile_full_name);
        ibFollow = (ImageButton)rlProfileHeader.findViewById(R.id.ib_profile_follow);
        tvNumberOfPics = (TextView)rlProfileHeader.findViewById(R.id.tv_profile_number_of_pics);
        tvNumberOfStoked = (TextView)rlProfileHeader.findViewById(R.id.tv_profile_number_of_stoked);
        tvNumberOfStokedName = (TextView)rlProfileHeader.findViewById(R.id.tv_profile_number_of_stoked_name);
        tvNumberOfEntries = (TextView)rlProfileHeader.findViewById(R.id.tv_profile_number_of_entries);
        ivProfileGridView = (ImageView)rlProfileHeader.findViewById(R.id.ib_profile_grid_view);
        rlTabEntries = (RelativeLayout)rlProfileHeader.findViewById(R.id.rl_profile_tab_entries);
        rlTabSponsors = (RelativeLayout)rlProfileHeader.findViewById(R.id.rl_profile_tab_my_sponsors);
        rlProfileMember = (RelativeLayout)rlProfileHeader.findViewById(R.id.rlProfileMember);
        rlProfilePremium = (RelativeLayout)rlProfileHeader.findViewById(R.id.rlProfilePremium);
        ivProfileImage = (ImageView)rlProfileHeader.findViewById(R.id.iv_profile_image);
        tvFullNamePremium = (TextView)rlProfileHeader.findViewById(R.id.tv_profile_full_name_premium);
        ibFollowPremium = (ImageButton)rlProfileHeader.findViewById(R.id.ib_profile_follow_premium);
        tvMySponsorsMy = (TextView)rlProfileHeader.findViewById(R.id.tv_my_sponsors_my);
        tvMySponsorsSponsors = (TextView)rlProfileHeader.findViewById(R.id.tv_my_sponsors_sponsors);
        tvMyGearMy = (TextView)rlProfileHeader.findViewById(R.id.tv_my_gear_my);
        tvMyGearGear = (TextView)rlProfileHeader.findViewById(R.id.tv_my_gear_gear);
        tvNumberOfPicsName = (TextView)rlProfileHeader.findViewById(R.id.tv_profile_number_of_pics_name);
        tvNumberOfEntriesName = (TextView)rlProfileHeader.findViewById(R.id.tv_profile_number_of_entries_name);
        
        // Marks the skull tab and the pics counter as the selected state when the screen opens.
        ibTabSkull.setImageResource(R.drawable.btn_skull_selected);
        tvNumberOfPics.setTextColor(getActivity().getResources().getColor(R.color.text_color_tab_selected));
        tvNumberOfPicsName.setTextColor(getActivity().getResources().getColor(R.color.text_color_tab_selected));
        
        // The header takes list position 0, so the totalItemCount that onScroll receives counts it
        // along with the posts.
        lvPosts.addHeaderView(rlProfileHeader);
        lvPosts.setOnScrollListener(this);
        
        postArrayAdapter = new PostArrayAdapter(getActivity());
        lvPosts.setAdapter(postArrayAdapter);
        
        // Relationship 2 means the viewed profile is the current user's own
        if (RKSyncData.currentViewUserRelationship == 2) {
        	// The id from the arguments is replaced, and the "logout" tag makes both follow
        	// buttons open settings in onClick instead of sending follow requests.
        	userId = RKSyncData.currentUser.getUserId();
        	isMe = true;
        	ibFollow.setImageResource(R.drawable.btn_edit_profile);
        	ibFollowPremium.setImageResource(R.drawable.btn_edit_profile);
        	ibFollow.setTag("logout");
        	ibFollowPremium.setTag("logout");
        } else if (RKSyncData.currentViewUserRelationship == 1) {
        	ibFollow.setImageResource(R.drawable.btn_profile_following);
        	ibFollowPremium.setImageResource(R.drawable.btn_profile_following);
        	ibFollow.setTag("following");
        	ibFollowPremium.setTag("following");
        }
        
        // Only exceptions thrown while reloadScreen runs are caught here; the fallback fills just
        // the names from currentViewUser and hides the spinner. The post callback runs later,
        // outside this try.
        try {
        	reloadScreen();
        } catch (Exception e) {
        	e.printStackTrace();
        	tvFullName.setText(RKSyncData.currentViewUser.getFirstName().toUpperCase() + " " + RKSyncData.currentViewUser.getLastName().toUpperCase());
        	tvFullNamePremium.setText(RKSyncData.currentViewUser.getFirstName().toUpperCase() + " " + RKSyncData.currentViewUser.getLastName().toUpperCase());
            pbLoading.setVisibility(View.GONE);
        }
        
        tvMyGearMy.setOnClickListener(this);
        tvMyGearGear.setOnClickListener(this);
        tvNumberOfEntries.setOnClickListener(this);
        tvNumberOfEntriesName.setOnClickListener(this);
        ivProfileGridView.setOnClickListener(this);
        tvNumberOfStoked.setOnClickListener(this);
        tvNumberOfStokedName.setOnClickListener(this);
        ibFollow.setOnClickListener(this);
        ibFollowPremium.setOnClickListener(this);
        ibTabHome.setOnClickListener(this);
        ibTabSchwag.setOnClickListener(this);
        ibTabCamera.setOnClickListener(this);
        ibTabRaskils.setOnClickListener(this);
        ibTabSkull.setOnClickListener(this);
        ivProfileImage.setOnClickListener(this);
        
        // Cleared each time the view is built.
        RKSyncData.goToProfileEntriesGridFromPicturesGrid = false;
        
        return v;
    }
	
	/**
	 * Fills the header from RKSyncData.currentViewProfile and restarts the post list from the
	 * first page. Premium profiles show the premium block and load their picture; other profiles
	 * show the member block. In both cases the entries tab is shown and the sponsors tab is
	 * hidden.
	 */
	public void reloadScreen () {
        pbLoading.setVisibility(View.VISIBLE);
        if (RKSyncData.currentViewProfile.isPremium()) {
        	rlTabEntries.setVisibility(View.VISIBLE);
        	rlTabSponsors.setVisibility(View.GONE);
        	rlProfileMember.setVisibility(View.GONE);
        	rlProfilePremium.setVisibility(View.VISIBLE);
     
            // The URL has spaces turned into %20 and double quotes removed, so a stored value with
            // quotes around "my pic.png" loads as my%20pic.png. noCache makes a replaced picture
            // at the same URL load again. The placeholder shows while loading and the error image
            // on failure.
            Ion.with(getActivity())
            .load(RKSyncData.currentViewProfile.getProfileImage().replace(" ", "%20").replace("\"", ""))
            .setHeader("Content-Type", "application/json")
            .noCache()
            .withBitmap()
            .placeholder(R.drawable.img_load_error)
            .error(R.drawable.img_upload_profile)
            .intoImageView(ivProfileImage);
        
        } else {
        	rlTabEntries.setVisibility(View.VISIBLE);
        	rlTabSponsors.setVisibility(View.GONE);
        	rlProfilePremium.setVisibility(View.GONE);
        	rlProfileMember.setVisibility(View.VISIBLE);
        }
        
    	tvFullName.setText(RKSyncData.currentViewProfile.getFirstName().toUpperCase() + " " + RKSyncData.currentViewProfile.getLastName().toUpperCase());
    	// The pics counter shows the profile's stoked count.
    	tvNumberOfPics.setText(String.valueOf(RKSyncData.currentViewProfile.getStokedCount()));
    	// Follower total is the sum of both follower lists, for example 3 following back plus 4
    	// not following shows 7.
    	tvNumberOfStoked.setText(String.valueOf(RKSyncData.followerFollowingBackArrayList.size() + RKSyncData.followerNotFollowingArrayList.size()));
    	// Entries count is stickers plus challenges, for example 2 plus 5 shows 7.
    	tvNumberOfEntries.setText(String.valueOf(RKSyncData.currentViewProfile.getStickers().size() + RKSyncData.currentViewProfile.getChallenges().size()));
    	tvFullNamePremium.setText(RKSyncData.currentViewProfile.getFirstName().toUpperCase() + " " + RKSyncData.currentViewProfile.getLastName().toUpperCase());
    	
    	// The list is cleared before the request, so it stays empty until the callback refills it.
    	postArrayList.clear();
    	Ion.with(getActivity().getApplicationContext())
    	.load("http://api.app.example/api/Profile/GetPostsByUser/" + userId)
    	.setHeader("Content-Type", "application/json")
    	.asJsonArray()
    	.setCallback(new FutureCallback<JsonArray>() {
    		@Override
    		public void onCompleted(Exception e, JsonArray postJsonArray) {
    			// A null array means the request failed and e holds the cause; only an
    			// UnknownHostException raises the popup, and any other failure just hides the
    			// spinner.
    			if (postJsonArray != null) {
    				for (int i = 0; i < postJsonArray.size(); i++) {
    					postArrayList.add(Post.getPostFromJsonObject(
    							postJsonArray.get(i).getAsJsonObject()));
    				}
    				// Sets the paging offset to the first page size, so 10 posts make the next
    				// request use count=10; an empty first page leaves it at 0 and paging stays
    				// off.
    				numberOfPostsInTheUp = postJsonArray.size();
    				// The adapter is cleared and then given the whole list, so it never holds a
    				// post twice.
    				postArrayAdapter.clear();
    				postArrayAdapter.setData(postArrayList);
    				pbLoading.setVisibility(View.GONE);
    			} else {
    				if (e instanceof UnknownHostException) {
    				       PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", true);
    				}
    				pbLoading.setVisibility(View.GONE);
    			}
    		}
    	});
    }
    
    /**
     * Static entry point run once a profile image has been chosen. It re-enables the image view
     * disabled in onClick and does nothing else when no path was selected. Otherwise it uploads
     * the file as multipart under the static userId while the full-screen progress popup shows on
     * MainActivity.mActionBarActivity, then reloads the header picture.
     */
    public static void setIvProfileImage() {
    	ivProfileImage.setEnabled(true);
    	if (!RKSyncData.selectedProfileImagePath.isEmpty()) {
    	    ProgressBarVisible(MainActivity.mActionBarActivity, true);
            // Held true while the upload runs and set back to false in the callback.
            RKSyncData.tabHomeActivating = true;
            
            Ion.with(MainActivity.mActionBarActivity.getApplicationContext())
            .load("http://api.app.example/api/profile/UploadProfileImage/" + userId + "?key=YOUR_API_KEY")
            .setMultipartParameter("name", "profile_" + userId)
            .setMultipartParameter("mimeType", "image/png")
            .setMultipartFile("profile_" + userId + ".jpeg", new File(RKSyncData.selectedProfileImagePath))
            .asString()
            .setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String url) {
       			 // The local file is deleted only when pictures are not saved to the phone and
       			 // deleteImage is set; this happens whether or not the upload succeeded.
       			 if (!RKSyncData.savePicsToPhone && RKSyncData.deleteImage) {
  					File file = new File(RKSyncData.selectedProfileImagePath);
  					file.delete();
  				 }
       			 
       			 ProgressBarVisible(MainActivity.mActionBarActivity, false);
                 RKSyncData.tabHomeActivating = false;
                 // The response text becomes the new image URL when present; on failure the old
                 // URL is kept. The reload below applies the same space and quote cleanup as
                 // reloadScreen.
                 if (url != null) RKSyncData.currentViewProfile.setProfileImage(url);
                 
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
     * Routes a click by comparing the clicked view with each field. Navigation passes
     * "FragmentProfile" to switchFragment and sets dismissPopUpWindow so an open notification
     * closes afterwards. Follow requests, the grid view and the profile image leave any open
     * notification in place.
     */
    @Override
	public void onClick(View v) {
    	boolean dismissPopUpWindow = false;
		if (v == ibTabHome) {
			dismissPopUpWindow = true;
			RKSyncData.tabHomeActivating = true;
			// Home is the only tab that sets tabHomeActivating to true; the other navigations set
			// it to false.
			mParentFragment.switchFragment(FragmentHome.newInstance(mParentFragment), "FragmentProfile");
		} else if (v == ibTabSchwag) {
			dismissPopUpWindow = true;
			RKSyncData.tabHomeActivating = false;
			mParentFragment.switchFragment(FragmentPreSchwag.newInstance(mParentFragment), "FragmentProfile");
		} else if (v == ibTabCamera) {
			dismissPopUpWindow = true;
			RKSyncData.tabHomeActivating = false;
			mParentFragment.switchFragment(FragmentCamera.newInstance(mParentFragment, false), "FragmentProfile");
		} else if (v == ibTabRaskils) {
			dismissPopUpWindow = true;
			RKSyncData.tabHomeActivating = false;
			mParentFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), "FragmentProfile");
		} else if (v == ibTabSkull) {
			dismissPopUpWindow = true;
			// On one's own profile this tab only closes the popup; otherwise it opens the picture
			// grid with 0 as its id argument.
			if (RKSyncData.currentViewUserRelationship != 2) {
				RKSyncData.tabHomeActivating = false;
				mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0), "FragmentProfile");
			}
		} else if (v == tvNumberOfStoked || v == tvNumberOfStokedName) {
			dismissPopUpWindow = true;
			RKSyncData.tabHomeActivating = false;
			mParentFragment.switchFragment(FragmentProfileFollowers.newInstance(mParentFragment, userId), "FragmentProfile");
		} else if (v == ibFollow) {
			// The button's tag drives it. "follow" sends a POST, "following" sends a DELETE with
			// the same body, and "logout" opens settings. The button stays disabled while a
			// request runs and is enabled again in the callback, whatever the outcome.
			if (ibFollow.getTag().equals("follow")) {
				ibFollow.setEnabled(false);
				// The body pairs the signed-in user with the viewed one, for example
				// {"follower":5,"followed":12}.
				JsonObject postData = new JsonObject();
				postData.addProperty("follower", RKSyncData.currentUser.getUserId());
				postData.addProperty("followed", userId);
				Ion.with(getActivity().getApplicationContext())
				.load("http://api.app.example/api/Follower")
				.setHeader("Content-Type", "application/json")
				.setJsonObjectBody(postData)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String state) {
						// Only the exact text "true" counts as success; null on a network failure
						// and any other reply show the popup. Calling equals on the literal keeps
						// a null reply from throwing.
						if ("true".equals(state)) {
							ibFollow.setImageResource(R.drawable.btn_profile_following);
							ibFollow.setTag("following");
							RKSyncData.currentViewUserRelationship = 1;
						} else {
							// PopUpNotification uses getActivity(), which is null once the
							// fragment has left its activity, so a late callback would throw here;
							// the catch only logs it.
							try {
								PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
						    } catch (Exception e1) {
						    	e1.printStackTrace();
						    }
						}
						ibFollow.setEnabled(true);
					}
				});
			} else if (ibFollow.getTag().equals("following")) {
				ibFollow.setEnabled(false);
				JsonObject postData = new JsonObject();
				postData.addProperty("follower", RKSyncData.currentUser.getUserId());
				postData.addProperty("followed", userId);
				// Ion's two-argument load sets the HTTP method, so this sends a DELETE to the same
				// endpoint.
				Ion.with(getActivity().getApplicationContext())
				.load("DELETE", "http://api.app.example/api/Follower")
				.setHeader("Content-Type", "application/json")
				.setJsonObjectBody(postData)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String state) {
						if ("true".equals(state)) {
							ibFollow.setImageResource(R.drawable.btn_profile_follow);
							ibFollow.setTag("follow");
							// Relationship 0 is stored after a successful unfollow, so later
							// screens read the new state from RKSyncData.
							RKSyncData.currentViewUserRelationship = 0;
						} else {
							try {
								PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
						    } catch (Exception e1) {
						    	e1.printStackTrace();
						    }
						}
						ibFollow.setEnabled(true);
					}
				});
			} else if (ibFollow.getTag().equals("logout")) {
				dismissPopUpWindow = true;
				RKSyncData.tabHomeActivating = false;
				mParentFragment.switchFragment(FragmentSettings.newInstance(mParentFragment), "FragmentProfile");
			}
		} else if (v == ivProfileGridView) {
			mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, userId), "FragmentProfile");
		} else if (v == ibFollowPremium) {
			// Mirrors the ibFollow branch, but only this button's image and tag change; ibFollow
			// keeps its old state.
			if (ibFollowPremium.getTag().equals("follow")) {
				ibFollowPremium.setEnabled(false);
				JsonObject postData = new JsonObject();
				postData.addProperty("follower", RKSyncData.currentUser.getUserId());
				postData.addProperty("followed", userId);
				Ion.with(getActivity().getApplicationContext())
				.load("http://api.app.example/api/Follower")
				.setHeader("Content-Type", "application/json")
				.setJsonObjectBody(postData)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String state) {
						if ("true".equals(state)) {
							ibFollowPremium.setImageResource(R.drawable.btn_profile_following);
							ibFollowPremium.setTag("following");
							RKSyncData.currentViewUserRelationship = 1;
						} else {
							try {
								PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
						    } catch (Exception e1) {
						    	e1.printStackTrace();
						    }
						}
						ibFollowPremium.setEnabled(true);
					}
				});
			} else if (ibFollowPremium.getTag().equals("following")) {
				ibFollowPremium.setEnabled(false);
				JsonObject postData = new JsonObject();
				postData.addProperty("follower", RKSyncData.currentUser.getUserId());
				postData.addProperty("followed", userId);
				Ion.with(getActivity().getApplicationContext())
				.load("DELETE", "http://api.app.example/api/Follower")
				.setHeader("Content-Type", "application/json")
				.setJsonObjectBody(postData)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String state) {
						if ("true".equals(state)) {
							ibFollowPremium.setImageResource(R.drawable.btn_profile_follow);
							ibFollowPremium.setTag("follow");
							RKSyncData.currentViewUserRelationship = 0;
						} else {
							try {
								PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
						    } catch (Exception e1) {
						    	e1.printStackTrace();
						    }
						}
						ibFollowPremium.setEnabled(true);
					}
				});
			} else if (ibFollowPremium.getTag().equals("logout")) {
				dismissPopUpWindow = true;
				RKSyncData.tabHomeActivating = false;
				mParentFragment.switchFragment(FragmentSettings.newInstance(mParentFragment), "FragmentProfile");
			}
		} else if (v == tvNumberOfEntries || v == tvNumberOfEntriesName) {
			dismissPopUpWindow = true;
			RKSyncData.tabHomeActivating = false;
			mParentFragment.switchFragment(FragmentProfileEntryGridView.newInstance(mParentFragment, userId), "FragmentProfile");
		} else if (v == tvMySponsorsMy || v == tvMySponsorsSponsors) {
			dismissPopUpWindow = true;
			RKSyncData.tabHomeActivating = false;
			mParentFragment.switchFragment(FragmentProfileSponsorGridView.newInstance(mParentFragment, userId), "FragmentProfile");
		} else if (v == tvMyGearMy || v == tvMyGearGear) {
			dismissPopUpWindow = true;
			RKSyncData.tabHomeActivating = false;
			mParentFragment.switchFragment(FragmentProfileMyGear.newInstance(mParentFragment, userId), "FragmentProfile");
		} else if (v == ivProfileImage) {
			// The picture can be changed only when the premium button carries the "logout" tag,
			// which onCreateView sets on one's own profile. The image view stays disabled until
			// setIvProfileImage enables it again, and the selected path is cleared first. The
			// chooser offers the gallery picker plus the camera, and it is started from the
			// activity with REQUEST_PROFILE_IMAGE, so the activity's onActivityResult receives the
			// result.
			if (ibFollowPremium.getTag().toString().equals("logout")) {
				ivProfileImage.setEnabled(false);
				RKSyncData.currentScreen = 1;
				RKSyncData.selectedProfileImagePath = "";
				Intent chooseImage = new Intent();    
	            chooseImage.setType("image/*");    
	            chooseImage.setAction(Intent.ACTION_GET_CONTENT);
	            Intent chooseCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            Intent chooserIntent = Intent.createChooser(chooseImage, "Select or pick a image...");
	            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ chooseCamera });
	            getActivity().startActivityForResult(chooserIntent, MainActivity.REQUEST_PROFILE_IMAGE);
			}
			
		}
		// Closes only a popup that is currently showing.
		if (dismissPopUpWindow) {
            if (popupNotificationWindow != null && popupNotificationWindow.isShowing()) {
            	popupNotificationWindow.dismiss();
            }
		}
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }

	/**
	 * Requests the next page when the last visible position equals total minus 3 exactly. For
	 * example, with the header plus 10 posts the total is 11, and first 0 with 8 visible gives 8
	 * == 8, which triggers a request.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem + visibleItemCount == totalItemCount - 3) {
			// A request needs a loaded first page and an offset not yet requested. postLoadingAt
			// is set before sending, so further scroll callbacks at that offset send nothing until
			// a success raises the offset.
			if (numberOfPostsInTheUp > 0 && postLoadingAt < numberOfPostsInTheUp) {
				postLoadingAt = numberOfPostsInTheUp;
				pbLoading.setVisibility(View.VISIBLE);
		    	// Asks for step posts after the ones already received, for example
		    	// count=10&limit=10 after a first page of 10.
		    	Ion.with(getActivity().getApplicationContext())
		    	.load("http://api.app.example/api/profile/GetPostsByUserPaging/" + userId + "?count="
		    			+ numberOfPostsInTheUp + "&limit=" + step)
		    	.setHeader("Content-Type", "application/json")
		    	.asJsonArray()
		    	.setCallback(new FutureCallback<JsonArray>() {
		    		@Override
		    		public void onCompleted(Exception e, JsonArray postJsonArray) {
		    			if (postJsonArray != null) {
		    				for (int i = 0; i < postJsonArray.size(); i++) {
		    					boolean postExisted = false;
		    					Post post = Post.getPostFromJsonObject(
		    							postJsonArray.get(i).getAsJsonObject());
		    					// Posts whose id is already in the list are skipped; the check
		    					// scans the whole list for each incoming post.
		    					for (Post mPost : postArrayList) {
		    						if (mPost.getId() == post.getId()) {
		    							postExisted = true;
		    						}
		    					}
		    					
		    					if (!postExisted) {
		    						postArrayList.add(post);
		    					}
		    				}
		    				// The offset grows by the full page size, duplicates included, so it
		    				// follows what the server returned rather than what was added. An
		    				// empty page leaves it equal to postLoadingAt, which stops further
		    				// requests.
		    				numberOfPostsInTheUp = numberOfPostsInTheUp + postJsonArray.size();
		    				postArrayAdapter.clear();
		    				postArrayAdapter.setData(postArrayList);
		    				pbLoading.setVisibility(View.GONE);
		    			} else {
		    				if (e instanceof UnknownHostException) {
		    				       PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", true);
		    				}
		    				// Reset so the next scroll to the threshold retries the same offset.
		    				postLoadingAt = 0;
		    				pbLoading.setVisibility(View.GONE);
		    			}
		    		}
		    	});
			}
		}
	}
    
	/**
	 * Builds a centered, non-focusable popup from pop_up_notification with the given title and
	 * body. A network-error call that finds a popup already showing creates nothing, so those
	 * messages never stack. Any other call dismisses the old popup first and then always builds a
	 * new one.
	 */
	private void PopUpNotification(String title, String body, boolean networkError) {
    	boolean createNewPopUp = true;
        if (popupNotificationWindow != null) {
        	if (!networkError) {
        		popupNotificationWindow.dismiss();
        	} else {
        		if (popupNotificationWindow.isShowing()) {
        			createNewPopUp = false;
        		}
        	}
        }
    	
    	if (createNewPopUp) {
			notificationLayoutInflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
			popupNotificationWindow = new PopupWindow(popupNotificationView,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
			tvTitleNotification = (TextView)popupNotificationView.findViewById(R.id.tv_title_notification);
			tvBodyNotification = (TextView)popupNotificationView.findViewById(R.id.tv_body_notification);
			ibOK = (ImageButton)popupNotificationView.findViewById(R.id.ib_ok);
			
			tvTitleNotification.setText(title);
			tvBodyNotification.setText(body);
			// OK dismisses whatever popupNotificationWindow holds when it is tapped, which is this
			// popup unless a newer one has replaced it.
			ibOK.setOnClickListener(new View.OnClickListener() { 
			    public void onClick(View v) {
					popupNotificationWindow.dismiss();
			    }
			});
			
			// showAtLocation throws a RuntimeException, such as a bad window token, when the
			// activity window is not attached; catching it keeps a late network callback from
			// crashing the app.
			try {
				popupNotificationWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		    } catch (RuntimeException e) {
		    	e.printStackTrace();
		    }
    	}
	}
	
	/**
	 * Shows or hides the static full-screen progress popup. Any previous popup is dismissed first,
	 * so only one is ever tracked. The context must be an Activity because of the cast below, and
	 * RKSyncData.popupProgressIsShowing follows the requested state.
	 */
	public static void ProgressBarVisible(Context c, boolean loading) {
		if (popupProgressBarWindow != null) {
			popupProgressBarWindow.dismiss();
		}
		if (loading) {
			RKSyncData.popupProgressIsShowing = true;
			progressBarLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupProgressBarView = progressBarLayoutInflater.inflate(R.layout.progress_bar_layout, null);
			popupProgressBarWindow = new PopupWindow(popupProgressBarView,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
			progressBar = (ProgressBar) popupProgressBarView.findViewById(R.id.progressBar);
			
			popupProgressBarWindow.showAtLocation(((Activity) c).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		} else {
			RKSyncData.popupProgressIsShowing = false;
			popupProgressBarWindow.dismiss();
		}
	}
}
