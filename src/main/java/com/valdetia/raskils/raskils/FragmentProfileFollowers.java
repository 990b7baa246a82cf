/*
 * Shows a profile's followers screen: a header built from a separate layout (name, counters,
 * follow or edit button, profile image) is added to a ListView, and two adapters take turns on
 * that list, one for the RKSyncData followers list the code labels following-back and one for the
 * list labelled not-following. Data comes from static RKSyncData fields. Several of this class's
 * fields are static (list, adapters, sub-tab counters, profile image), so the static methods
 * updateData and setIvProfileImage act on the views of the most recently created instance;
 * onCreate and then onCreateView must have run before they are called. onClick compares the
 * clicked view against each widget in turn and either navigates through
 * mParentFragment.switchFragment, sends a follow (POST) or unfollow (DELETE) request and flips the
 * button's tag, or opens an image chooser for the user's own profile. setIvProfileImage then
 * uploads the chosen image and reloads it.
 */
package com.valdetia.raskils.raskils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.valdetia.raskils.R;
import com.valdetia.raskils.adapter.FollowingBackAdapter;
import com.valdetia.raskils.adapter.NotFollowingAdapter;
import com.valdetia.raskils.sqlite.MyDBHandler;

import java.io.File;
import java.util.Random;

/**
 * A single onClick serves every header, sub-tab and bottom-tab view that onCreateView registers.
 */
public class FragmentProfileFollowers extends Fragment implements View.OnClickListener{
    /**
     * Inflated from its own layout and added as the list header, so it scrolls with the rows;
     * every profile widget is looked up inside it rather than in the fragment's root view.
     */
    private  View
            rlHeaderList
    ;
    /**
     * The five ib_tab buttons live in the root view and the rest live in the header. ibFollow and
     * ibFollowPremium are handled the same way, and their tag string ("follow", "following" or
     * "logout") decides what a tap does.
     */
    private ImageButton
        ibTabHome,
        ibTabSchwag,
        ibTabCamera,
        ibTabRaskils,
        ibTabSkull,

            ibEntriesTabSticker,
            ibEntriesTabChallenge,
            ibFollow,
            ibFollowPremium
    ;
    /**
     * Each counter and its label are registered separately, and onClick treats the two alike, so
     * tapping either one opens the same screen.
     */
    private TextView
            tvFullName,
            tvFullNamePremium,
            tvNumberOfPics,
            tvNumberOfStoked,
            tvNumberOfStokedName,
            tvNumberOfEntries,
            tvMySponsorsMy,tvMySponsorsSponsors,
            tvMyGearMy,tvMyGearGear,tvNumberOfPicsName,tvNumberOfEntriesName
    ;
    /**
     * reloadScreen shows exactly one of rlProfileMember and rlProfilePremium, depending on whether
     * the viewed profile is premium.
     */
    private RelativeLayout
            rlTabEntries,
            rlTabSponsors,
            rlProfileMember,
            rlProfilePremium
    ;
    /**
     * Sub-tab indicators whose images onClick swaps when the list switches adapters.
     */
    private ImageView
            ivEntriesTabSticker,
            ivEntriesTabChallenge
    ;
    /**
     * Static, so it refers to the list of whichever instance last ran onCreateView.
     */
    private static
            ListView lvEntries
    ;
    /**
     * Passed as the tag argument to every switchFragment call in onClick.
     */
    public static final String
            TAG = "FragmentProfileEntryGridView"
    ;
    /**
     * Opened again on every onCreateView, using the version constant that MyDBHandler exposes.
     */
    private MyDBHandler
       dbHandler = null
    ;
    private int
            numberOfPostsInTheUp = 0
    ;
    private final int
            step = 10
    ;
    /**
     * Set to true only when currentViewUserRelationship is 2, the same case that turns the follow
     * buttons into edit buttons.
     */
    private boolean
            isMe = false
    ;
    /**
     * Restored from the arguments in onCreate; every navigation in onClick goes through its
     * switchFragment.
     */
    public static MainActivity.PlaceholderFragment
            mParentFragment
    ;
    /**
     * Static so that the static updateData can refill them; each onCreate replaces both with new
     * adapters tied to the current activity.
     */
    private static FollowingBackAdapter followingBackAdapter;
    private static NotFollowingAdapter notFollowingAdapter;
    /**
     * Puts the parent fragment and the user id into the arguments bundle, which the framework
     * keeps across fragment recreation and which onCreate reads back. The parent is stored with
     * putSerializable, so it has to be Serializable.
     */
    public static final FragmentProfileFollowers newInstance(MainActivity.PlaceholderFragment parentFragment,int userId)
    {
        FragmentProfileFollowers f = new FragmentProfileFollowers();

        // Adding parent to the fragment
        Bundle bdl = new Bundle();
        bdl.putSerializable("mParentFragment", parentFragment);

        // Adding user id to the fragment
        bdl.putInt("userId", userId);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needs the fragment to have been built through newInstance; otherwise getArguments
        // returns null and this line throws.
        mParentFragment = (MainActivity.PlaceholderFragment) getArguments().getSerializable("mParentFragment");
        userId = getArguments().getInt("userId");
        super.onCreate(savedInstanceState);

        // The adapters are created here, before onCreateView attaches the following-back adapter
        // to the list.
        followingBackAdapter = new FollowingBackAdapter(getActivity());
        notFollowingAdapter = new NotFollowingAdapter(getActivity());
    }

    /**
     * Holds the id from the arguments. When the viewed profile is the user's own, it is
     * overwritten with the current user's id, and it is then used in the upload URL and in the
     * navigation calls.
     */
    private static int userId = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View v = inflater.inflate(R.layout.fragment_profile_followers, container, false);
        // Inflated with no parent because ListView.addHeaderView supplies the layout parameters.
        rlHeaderList = getActivity().getLayoutInflater().inflate(R.layout.listview_profile_followers_header, null);

        dbHandler = new MyDBHandler(getActivity(), null, null, MyDBHandler.DATABASE_VERSION);

        // Initialize all the buttons
        ibTabHome = (ImageButton)v.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton) v.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton)v.findViewById(R.id.ib_tab_camera);
        ibTabRaskils= (ImageButton)v.findViewById(R.id.ib_tab_raskils);
        ibTabSkull= (ImageButton)v.findViewById(R.id.ib_tab_skull);

        tvFullName = (TextView)rlHeaderList.findViewById(R.id.tv_profile_full_name);
        ibFollow = (ImageButton)rlHeaderList.findViewById(R.id.ib_profile_follow);
        tvNumberOfPics = (TextView)rlHeaderList.findViewById(R.id.tv_profile_number_of_pics);
        tvNumberOfStoked = (TextView)rlHeaderList.findViewById(R.id.tv_profile_number_of_stoked);
        tvNumberOfStokedName= (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_stoked_name);
        tvNumberOfEntries = (TextView)rlHeaderList.findViewById(R.id.tv_profile_number_of_entries);
        rlTabEntries = (RelativeLayout)rlHeaderList.findViewById(R.id.rl_profile_tab_entries);
        rlTabSponsors = (RelativeLayout)rlHeaderList.findViewById(R.id.rl_profile_tab_my_sponsors);
        rlProfileMember= (RelativeLayout)rlHeaderList.findViewById(R.id.rlProfileMember);
        rlProfilePremium= (RelativeLayout)rlHeaderList.findViewById(R.id.rlProfilePremium);
        ivProfileImage= (ImageView)rlHeaderList.findViewById(R.id.iv_profile_image);
        tvFullNamePremium= (TextView)rlHeaderList.findViewById(R.id.tv_profile_full_name_premium);
        ibFollowPremium = (ImageButton)rlHeaderList.findViewById(R.id.ib_profile_follow_premium);

        ibEntriesTabChallenge = (ImageButton)rlHeaderList.findViewById(R.id.ib_entries_tab_challenge);
        ibEntriesTabSticker = (ImageButton)rlHeaderList.findViewById(R.id.ib_entries_tab_sticker);
        tvNumberOfChallenges = (TextView) rlHeaderList.findViewById(R.id.tv_entries_tab_number_of_challenges);
        tvNumberOfStickers = (TextView)rlHeaderList.findViewById(R.id.tv_entries_tab_number_of_stickers);
        ivEntriesTabChallenge = (ImageView)rlHeaderList.findViewById(R.id.iv_entries_tab_challenge);
        ivEntriesTabSticker = (ImageView)rlHeaderList.findViewById(R.id.iv_entries_tab_sticker);

        tvMySponsorsMy = (TextView)rlHeaderList.findViewById(R.id.tv_my_sponsors_my);
        tvMySponsorsSponsors = (TextView)rlHeaderList.findViewById(R.id.tv_my_sponsors_sponsors);
        tvMyGearMy= (TextView)rlHeaderList.findViewById(R.id.tv_my_gear_my);
        tvMyGearGear= (TextView)rlHeaderList.findViewById(R.id.tv_my_gear_gear);
        tvNumberOfPicsName= (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_pics_name);
        tvNumberOfEntriesName= (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_entries_name);

        // The header is added before setAdapter because older Android versions reject
        // addHeaderView once an adapter is set. The list starts on the following-back data.
        lvEntries = (ListView)v.findViewById(R.id.lv_grid_entries);
        lvEntries.addHeaderView(rlHeaderList);
        lvEntries.setAdapter(followingBackAdapter);
        // Relationship 2 (the user's own profile) gives both buttons the edit image and the tag
        // "logout", which onClick uses both to open settings and to allow the profile image to be
        // changed. Relationship 1 gives them the following image and tag. Any other value leaves
        // the images and tags as the layout defines them.
        if(RKSyncData.currentViewUserRelationship==2)
        {
            userId = RKSyncData.currentUser.getUserId();
            isMe = true;
            ibFollow.setImageResource(R.drawable.btn_edit_profile);
            ibFollowPremium.setImageResource(R.drawable.btn_edit_profile);
            ibFollow.setTag("logout");
            ibFollowPremium.setTag("logout");
        }
        else if(RKSyncData.currentViewUserRelationship==1)
        {
            ibFollow.setImageResource(R.drawable.btn_profile_following);
            ibFollowPremium.setImageResource(R.drawable.btn_profile_following);
            ibFollow.setTag("following");
            ibFollowPremium.setTag("following");
        }

        // If reloadScreen throws partway, for example because the profile or a list is missing,
        // only the two name fields are filled, from currentViewUser; counters and images keep
        // whatever reloadScreen had set before it failed.
        try {
            reloadScreen();
        }catch (Exception e)
        {
            e.printStackTrace();
            tvFullName.setText(
                    RKSyncData.currentViewUser.getFirstName().toUpperCase()+" "+
                            RKSyncData.currentViewUser.getLastName().toUpperCase()
            );
            tvFullNamePremium.setText(
                    RKSyncData.currentViewUser.getFirstName().toUpperCase()+" "+
                            RKSyncData.currentViewUser.getLastName().toUpperCase()
            );
        }

        // Listeners are registered after the header has been filled, and all of them point to this
        // fragment's onClick.
        tvNumberOfEntriesName.setOnClickListener(this);
        tvNumberOfEntries.setOnClickListener(this);
        tvMySponsorsMy.setOnClickListener(this);
        tvMySponsorsSponsors.setOnClickListener(this);
        tvNumberOfPics.setOnClickListener(this);
        tvNumberOfPicsName.setOnClickListener(this);
        tvMyGearMy.setOnClickListener(this);
        tvMyGearGear.setOnClickListener(this);
        ibEntriesTabChallenge.setOnClickListener(this);
        ibEntriesTabSticker.setOnClickListener(this);
        ibFollow.setOnClickListener(this);
        ibFollowPremium.setOnClickListener(this);
        ibTabHome.setOnClickListener(this);
        ibTabSchwag.setOnClickListener(this);
        ibTabCamera.setOnClickListener(this);
        ibTabRaskils.setOnClickListener(this);
        ibTabSkull.setOnClickListener(this);
        ivProfileImage.setOnClickListener(this);

        return v;
    }

    /**
     * Fills the header from RKSyncData.currentViewProfile and the two follower lists, marks the
     * skull tab as selected, and puts the following-back data back into its adapter. It calls
     * getActivity, so the fragment must be attached.
     */
    public void reloadScreen()
    {
        ibTabSkull.setImageResource(R.drawable.btn_skull_selected);
        tvNumberOfStoked.setTextColor(getActivity().getResources().getColor(R.color.text_color_tab_selected));
        tvNumberOfStokedName.setTextColor(getActivity().getResources().getColor(R.color.text_color_tab_selected));
        // The challenge counter holds the following-back count and the sticker counter holds the
        // not-following count. With 3 and 5 followers they read "3" and "5", and the total set
        // below reads "8".
        tvNumberOfChallenges.setText(String.valueOf(RKSyncData.followerFollowingBackArrayList.size()));
        tvNumberOfStickers.setText(String.valueOf(RKSyncData.followerNotFollowingArrayList.size()));

        // Only the premium branch loads a profile image into ivProfileImage; the member branch
        // only switches which header block is visible.
        if (RKSyncData.currentViewProfile.isPremium())
        {
            rlTabEntries.setVisibility(View.VISIBLE);
            rlTabSponsors.setVisibility(View.GONE);


            rlProfileMember.setVisibility(View.GONE);
            rlProfilePremium.setVisibility(View.VISIBLE);


            Ion.with(getActivity())
                    .load(RKSyncData.currentViewProfile.getProfileImage().replace(" ", "%20").replace("\"", ""))
                    .setHeader("Content-Type", "application/json")
                    .noCache()
                    .withBitmap()
                    .placeholder(R.drawable.img_load_error)
                    .error(R.drawable.img_upload_profile)
                    .intoImageView(ivProfileImage)
            ;

        }
        else
        {
            rlTabEntries.setVisibility(View.VISIBLE);
            rlTabSponsors.setVisibility(View.GONE);

            rlProfilePremium.setVisibility(View.GONE);
            rlProfileMember.setVisibility(View.VISIBLE);
        }


        tvFullName.setText(
            RKSyncData.currentViewProfile.getFirstName().toUpperCase()+" "+
            RKSyncData.currentViewProfile.getLastName().toUpperCase()
        );

        // The pics counter shows the profile's stoked count.
        tvNumberOfPics.setText(
            String.valueOf(RKSyncData.currentViewProfile.getStokedCount())
        );

        // The total shown is the sum of both follower lists.
        tvNumberOfStoked.setText(
            String.valueOf(RKSyncData.followerFollowingBackArrayList.size()
            + RKSyncData.followerNotFollowingArrayList.size())
        );


        // The entries counter adds the sticker and challenge counts; 2 stickers and 4 challenges
        // show "6".
        tvNumberOfEntries.setText(
            String.valueOf(RKSyncData.currentViewProfile.getStickers().size() +
                    RKSyncData.currentViewProfile.getChallenges().size())
        );

        tvFullNamePremium.setText(
            RKSyncData.currentViewProfile.getFirstName().toUpperCase()+" "+
            RKSyncData.currentViewProfile.getLastName().toUpperCase()
        );


        // Resets the challenge indicator and refills the following-back adapter, which
        // onCreateView set as the first adapter on the list. The adapter is cleared before it
        // receives the list.
        ivEntriesTabChallenge.setImageResource(R.drawable.img_profile_entries_tab_unselected);
        followingBackAdapter.clear();
        followingBackAdapter.setData(RKSyncData.followerFollowingBackArrayList);
    }

    /**
     * Static, so it works without an instance: it uses the static ivProfileImage and
     * MainActivity.mActionBarActivity as its context. It first re-enables the image that onClick
     * disabled. If selectedProfileImagePath is still the empty string onClick left there, it
     * stops. Otherwise it shows the progress popup, uploads the file as multipart to the upload
     * endpoint for userId, and once the upload completes it reloads the image.
     */
    static public   void setIvProfileImage()
    {
        // Enable image button
        ivProfileImage.setEnabled(true);
        // Check to see if user did not exit profile screen
        if(!RKSyncData.selectedProfileImagePath.isEmpty()) {
            // Profile is loading
            ProgressBarVisible(MainActivity.mActionBarActivity,true);
            // Stays true for as long as the upload runs; the completion callback sets it back to
            // false.
            RKSyncData.tabHomeActivating = true;
            // Upload image file
            Ion.with(MainActivity.mActionBarActivity.getApplicationContext())
                    .load("http://api.example/api/profile/UploadProfileImage/"
                            + userId + "?key=YOUR_API_KEY")
                    .setMultipartParameter("name", "profile_" + userId)
                    .setMultipartParameter("mimeType", "image/png")
                    .setMultipartFile("profile_" + userId + ".jpeg", new File(RKSyncData.selectedProfileImagePath))
                    .asString()

                        // Add completed call back to the script
                    .setCallback(new FutureCallback<String>() {
                        // Runs on success and on failure alike. On failure e is set and result is
                        // null.
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // Remove temporary file from storage
                            if (!RKSyncData.savePicsToPhone && RKSyncData.deleteImage) {
                                File file = new File(RKSyncData.selectedProfileImagePath);
                                file.delete();
                            }
                            // Progress bar finished
                            ProgressBarVisible(MainActivity.mActionBarActivity,false);
                            RKSyncData.tabHomeActivating = false;

                            // Show the new profile image
                            if (result != null) RKSyncData.currentViewProfile.setProfileImage(result);

                            // The URL is cleaned of spaces and quotes in the same way as in
                            // reloadScreen.
                            Ion.with(MainActivity.mActionBarActivity)
                                    .load(RKSyncData.currentViewProfile.getProfileImage().replace(" ", "%20").replace("\"", ""))
                                    .setHeader("Content-Type", "application/json")
                                    .withBitmap()
                                    .placeholder(R.drawable.img_load_error)
                                    .error(R.drawable.img_upload_profile)
                                    .intoImageView(ivProfileImage)
                            ;
                        }
                    });
        }
    }
    /**
     * Each branch compares view identity. Branches that leave this screen set dismissPopUpWindow
     * so that a visible notification popup closes at the end. The follow, sub-tab and
     * profile-image branches leave it false.
     */
    @Override
    public void onClick(View v)
    {
        boolean dismissPopUpWindow = false;
        if(v == ibTabHome)
        {
            dismissPopUpWindow = true;
            RKSyncData.tabHomeActivating = true;
            // The home tab is the only navigation here that sets tabHomeActivating to true; the
            // other tabs set it to false.
            mParentFragment.switchFragment(FragmentHome.newInstance(mParentFragment), TAG);
        }

        else if(v == ibTabSchwag)
        {
            dismissPopUpWindow = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentPreSchwag.newInstance(mParentFragment), TAG);
        }
        else if(v == ibTabCamera)
        {
            dismissPopUpWindow = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentCamera.newInstance(mParentFragment,false), TAG);
        }
        else if(v == ibTabRaskils)
        {
            dismissPopUpWindow = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), TAG);
        }
        else if(v == ibTabSkull)
        {
            dismissPopUpWindow = true;
            // On the user's own profile (relationship 2) the skull tab only closes the popup.
            // Otherwise it opens the picture grid with user id 0.
            if(RKSyncData.currentViewUserRelationship!=2) {
                RKSyncData.tabHomeActivating = false;
                mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0), TAG);
            }
        }
        else if(v == ibFollow)
        {
            // Follow: the button is disabled until the response arrives, so a second tap cannot
            // send a duplicate request. The JSON body names both users, for example
            // {"follower":7,"followed":12}.
            if(ibFollow.getTag().equals("follow"))
            {
                ibFollow.setEnabled(false);
                JsonObject data = new JsonObject();
                data.addProperty("follower",RKSyncData.currentUser.getUserId());
                data.addProperty("followed",RKSyncData.currentViewProfile.getId());
                Ion.with(getActivity().getApplicationContext())
                        .load("http://api.example/api/Follower")
                        .setHeader("Content-Type", "application/json")
                        .setJsonObjectBody(data)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String state) {
                                // Only the exact body "true" counts as success. A null state,
                                // which is what a failed request gives, falls through to the error
                                // popup without throwing.
                                if("true".equals(state))
                                {
                                    ibFollow.setImageResource(R.drawable.btn_profile_following);
                                    ibFollow.setTag("following");
                                    // The shared relationship value is updated so that other
                                    // screens reading RKSyncData see the new state.
                                    RKSyncData.currentViewUserRelationship = 1;
                                }
                                else
                                {
					                // If the fragment was detached before the response came back,
					                // getActivity inside PopUpNotification returns null; the
					                // exception is caught and logged here.
					                try {
                                        // Displaying message
                                        PopUpNotification("RASKILS - No Network Connection","Please check your network " +
                                                "connection and try again.",false);
					                }
					                catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                                // Re-enabled after both outcomes, so a failed request can be
                                // retried.
                                ibFollow.setEnabled(true);
                            }
                        });
            }
            else if(ibFollow.getTag().equals("following"))
            {
                // Unfollow sends the same JSON body with DELETE. On success the button goes back
                // to the follow image and tag, and the relationship becomes 0.
                ibFollow.setEnabled(false);
                JsonObject data = new JsonObject();
                data.addProperty("follower",RKSyncData.currentUser.getUserId());
                data.addProperty("followed",RKSyncData.currentViewProfile.getId());
                Ion.with(getActivity().getApplicationContext())
                        .load("DELETE","http://api.example/api/Follower")
                        .setHeader("Content-Type", "application/json")
                        .setJsonObjectBody(data)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String state) {
                                if("true".equals(state))
                                {
                                    ibFollow.setImageResource(R.drawable.btn_profile_follow);
                                    ibFollow.setTag("follow");
                                    RKSyncData.currentViewUserRelationship = 0;
                                }
                                else
                                {
                                    try {
                                        // Displaying message
                                        PopUpNotification("RASKILS - No Network Connection","Please check your network " +
                                                "connection and try again.",false);
					                }
					                catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                                ibFollow.setEnabled(true);
                            }
                        });
            }
            else if(ibFollow.getTag().equals("logout"))
            {
                dismissPopUpWindow = true;
                RKSyncData.tabHomeActivating = false;
                mParentFragment.switchFragment(FragmentSettings.newInstance(mParentFragment), TAG);
            }
        }
        else if(v == ibFollowPremium)
        {
            // Same flow as ibFollow, but it changes only the premium header's button.
            if(ibFollowPremium.getTag().equals("follow"))
            {
                ibFollowPremium.setEnabled(false);
                JsonObject data = new JsonObject();
                data.addProperty("follower",RKSyncData.currentUser.getUserId());
                data.addProperty("followed",RKSyncData.currentViewProfile.getId());
                Ion.with(getActivity().getApplicationContext())
                        .load("http://api.example/api/Follower")
                        .setHeader("Content-Type", "application/json")
                        .setJsonObjectBody(data)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String state) {
                                if("true".equals(state))
                                {
                                    ibFollowPremium.setImageResource(R.drawable.btn_profile_following);
                                    ibFollowPremium.setTag("following");
                                    RKSyncData.currentViewUserRelationship = 1;
                                }
                                else
                                {
					                try {
                                        // Displaying message
                                        PopUpNotification("RASKILS - No Network Connection","Please check your network " +
                                                "connection and try again.",false);
					                }
					                catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                                ibFollowPremium.setEnabled(true);
                            }
                        });
            }
            else if(ibFollowPremium.getTag().equals("following"))
            {
                ibFollowPremium.setEnabled(false);
                JsonObject data = new JsonObject();
                data.addProperty("follower",RKSyncData.currentUser.getUserId());
                data.addProperty("followed",RKSyncData.currentViewProfile.getId());
                Ion.with(getActivity().getApplicationContext())
                        .load("DELETE","http://api.example/api/Follower")
                        .setHeader("Content-Type", "application/json")
                        .setJsonObjectBody(data)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String state) {
                                if("true".equals(state))
                                {
                                    ibFollowPremium.setImageResource(R.drawable.btn_profile_follow);
                                    ibFollowPremium.setTag("follow");
                                    RKSyncData.currentViewUserRelationship = 0;
                                }
                                else
                                {
					                try {
                                        // Displaying message
                                        PopUpNotification("RASKILS - No Network Connection","Please check your network " +
                                                "connection and try again.",false);
					                }
					                catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                                ibFollowPremium.setEnabled(true);
                            }
                        });
            }
            else if(ibFollowPremium.getTag().equals("logout"))
            {
                dismissPopUpWindow = true;
                RKSyncData.tabHomeActivating = false;
                mParentFragment.switchFragment(FragmentSettings.newInstance(mParentFragment), TAG);
            }
        }
        else if(v == ibEntriesTabSticker)
        {
            // Sticker sub-tab: the list switches to the not-following adapter, which is then
            // cleared and refilled, and the two indicator images swap.
            lvEntries.setAdapter(notFollowingAdapter);
            notFollowingAdapter.clear();
            notFollowingAdapter.setData(RKSyncData.followerNotFollowingArrayList);
            ivEntriesTabSticker.setImageResource(R.drawable.img_profile_entries_tab_unselected);
            ivEntriesTabChallenge.setImageResource(R.drawable.img_profile_entries_tab_selected);
        }
        else if(v == ibEntriesTabChallenge)
        {
            // Challenge sub-tab: the list switches back to the following-back adapter, with the
            // indicators swapped the other way.
            lvEntries.setAdapter(followingBackAdapter);
            followingBackAdapter.clear();
            followingBackAdapter.setData(RKSyncData.followerFollowingBackArrayList);
            ivEntriesTabSticker.setImageResource(R.drawable.img_profile_entries_tab_selected);
            ivEntriesTabChallenge.setImageResource(R.drawable.img_profile_entries_tab_unselected);
        }
        else if(v == tvNumberOfEntries || v == tvNumberOfEntriesName)
        {
            dismissPopUpWindow = true;
            RKSyncData.tabHomeActivating = false;
            // Set before the entries grid opens; the pics branch below reads this flag to choose
            // its destination.
            RKSyncData.goToProfileEntriesGridFromPicturesGrid = true;
            mParentFragment.switchFragment(FragmentProfileEntryGridView.newInstance(mParentFragment, userId), TAG);
        }
        else if(v == tvMySponsorsMy || v == tvMySponsorsSponsors)
        {
            dismissPopUpWindow = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentProfileSponsorGridView.newInstance(mParentFragment, userId), TAG);
        }
        else if(v == tvNumberOfPics || v == tvNumberOfPicsName)
        {
            // Check if we need to go back to entries grid or just back to profile
            if (RKSyncData.goToProfileEntriesGridFromPicturesGrid)
            {
                mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, userId), TAG);
            }
            else
            {
                // Set fragment and add fragment to back stack
                mParentFragment.switchFragment(FragmentProfile.newInstance(mParentFragment, userId), TAG);
            }
        }
        else if(v == tvMyGearMy || v == tvMyGearGear)
        {
            dismissPopUpWindow = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentProfileMyGear.newInstance(mParentFragment, userId), TAG);
        }
        else if(v == ivProfileImage)
        {
            // Check to see if user selected their own profile
            if(ibFollowPremium.getTag().toString().equals("logout")) {
                // Disable image view button so user cant call this method more then once
                ivProfileImage.setEnabled(false);
                // Empty string variable for setting image in next step
                RKSyncData.currentScreen = 4;
                // Emptied so that setIvProfileImage skips the upload unless a new path is stored
                // after this.
                RKSyncData.selectedProfileImagePath = "";
                // Pick and take photo
                Intent getIntent = new Intent();
                getIntent.setType("image/*");
                getIntent.setAction(Intent.ACTION_GET_CONTENT);


                Intent takePhotoIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);


                // The gallery pick is the chooser's main intent and camera capture is added as an
                // extra initial option, so a single dialog offers both.
                Intent chooserIntent = Intent.createChooser(getIntent, "Select or pick a image...");
                chooserIntent.putExtra
                        (
                            Intent.EXTRA_INITIAL_INTENTS,
                            new Intent[] { takePhotoIntent }
                        );


                // Used to request new intent and get back new intent on mainActivity
                getActivity().startActivityForResult(chooserIntent, MainActivity.REQUEST_PROFILE_IMAGE);
            }
        }


        // Only navigation branches reach this point with the flag set; it closes a notification
        // left open.
        if(dismissPopUpWindow) {
            // Close notification pop up
            if (popupNotificationWindow != null && popupNotificationWindow.isShowing()) {
                popupNotificationWindow.dismiss();
            }
        }
    }
    /**
     * Static so that the static updateData can set them.
     */
    private  static TextView
            tvNumberOfChallenges,
            tvNumberOfStickers
    ;
    /**
     * Refills both adapters and both sub-tab counters from the RKSyncData lists. The statics are
     * only set once onCreate and onCreateView have run at least once, so calling it before then
     * throws.
     */
    public static  void updateData()
    {
        notFollowingAdapter.clear();
        notFollowingAdapter.setData(RKSyncData.followerNotFollowingArrayList);

        followingBackAdapter.clear();
        followingBackAdapter.setData(RKSyncData.followerFollowingBackArrayList);

        tvNumberOfChallenges.setText(String.valueOf(RKSyncData.followerFollowingBackArrayList.size()));
        tvNumberOfStickers.setText(String.valueOf(RKSyncData.followerNotFollowingArrayList.size()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    private  View
            popupNotificationView

    ;
    private  ImageButton
            ibOK
    ;
    private static ImageView
            ivProfileImage
    ;
    private TextView
            tvTitleNotification,
            tvBodyNotification
    ;
    private  LayoutInflater
            notificationLayoutInflater
    ;
    private  PopupWindow
            popupNotificationWindow
    ;
    /**
     * With networkError false, any existing popup is dismissed and a new one is built. With true,
     * a popup already showing is left as it is and nothing new appears. Every call in this class
     * passes false.
     */
    private void PopUpNotification(String title,String body,boolean networkError)
    {
        boolean launch = true;
        if(popupNotificationWindow != null)
        {
            // For a network error, leave a visible popup alone
            if(!networkError)
            {
                popupNotificationWindow.dismiss();
            }
            else if(popupNotificationWindow.isShowing())
            {
                launch = false;
            }
        }

        if(launch)
        {
            // Initialize
            notificationLayoutInflater = (LayoutInflater) getActivity()
                    .getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent because the PopupWindow hosts the view.
            popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
            // Sized to its content and not focusable, so the screen underneath still takes
            // touches.
            popupNotificationWindow = new PopupWindow(
                    popupNotificationView,
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    false);

            // Find views
            tvTitleNotification = (TextView) popupNotificationView.findViewById(R.id.tv_title_notification);
            tvBodyNotification = (TextView) popupNotificationView.findViewById(R.id.tv_body_notification);
            ibOK = (ImageButton) popupNotificationView.findViewById(R.id.ib_ok);

            // Set text fields
            tvTitleNotification.setText(title);
            tvBodyNotification.setText(body);

            // Add event listener
            ibOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    popupNotificationWindow.dismiss();
                }
            });

            // Show pop up
            try {
                // showAtLocation throws a RuntimeException when the activity's window can no
                // longer show popups, for example while it is finishing; the error is logged and
                // no popup appears.
                popupNotificationWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            }catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Static progress popup state, shared by every instance and used by the static
     * setIvProfileImage.
     */
    private static PopupWindow popupProgressBarWindow;
    private static LayoutInflater progressBarLayoutInflater;
    private static View popupProgressBarView;
    private static ProgressBar progressBar;
    private static Random randomGenerator;
    /**
     * Any existing progress popup is dismissed first, so at most one is showing. Showing it builds
     * a new full-screen popup over the decor view, and RKSyncData.popupProgressIsShowing follows
     * whether the popup is visible or hidden.
     */
    private static void ProgressBarVisible(Context context,boolean visible)
    {
        if(popupProgressBarWindow != null)
        {
            popupProgressBarWindow.dismiss();
        }


        if(visible) {



            // Set that  pop up is showing
            RKSyncData.popupProgressIsShowing = true;
            // The context must be an Activity, because it is cast to one to reach its window;
            // setIvProfileImage passes MainActivity.mActionBarActivity.
            progressBarLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupProgressBarView = progressBarLayoutInflater.inflate(R.layout.progress_bar_layout, null);
            // MATCH_PARENT in both directions makes the popup cover the whole window.
            popupProgressBarWindow = new PopupWindow(
                    popupProgressBarView,
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    false);
            progressBar = (ProgressBar) popupProgressBarView.findViewById(R.id.progressBar);
            popupProgressBarWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
        else
        {
            // Set that pop up is not showing
            RKSyncData.popupProgressIsShowing = false;
            // Hiding reaches this line only after the first block has already dismissed a non-null
            // window.
            popupProgressBarWindow.dismiss();
        }
    }
}
