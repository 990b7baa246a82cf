/*
 * Shows one user's profile screen with a swipeable gear pager, counters, follow controls and tab
 * navigation. newInstance packs the parent fragment and a user id into the arguments, onCreate
 * copies them into static fields, and onCreateView binds the views, sets the follow buttons from
 * RKSyncData.currentViewUserRelationship and calls reloadScreen. For premium profiles,
 * reloadScreen fetches the user's gear into RKSyncData.gearArrayList and a GearAdapter; updateGear
 * later refetches into that same adapter. The static methods setGear, setIvProfileImage and
 * updateGear work only through static view fields, so they need onCreateView to have run. The
 * follow buttons' tag strings ("follow", "following", "logout") act as the state that onClick
 * branches on, while shared data lives in RKSyncData.
 */
package com.valdetia.raskils.raskils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.adapter.GearAdapter;
import com.valdetia.raskils.model.Gear;
import com.valdetia.raskils.sqlite.MyDBHandler;

import java.io.File;
import java.net.UnknownHostException;

/**
 * The fragment is its own click listener, so every view registered at the end of onCreateView is
 * handled by the single onClick method, which tells sources apart by comparing references.
 */
public class FragmentProfileMyGear extends Fragment implements OnClickListener {

    private MyDBHandler dbHandler = null;
    private RelativeLayout rlTabEntries;
    private RelativeLayout rlTabSponsors;
    private ImageButton ibTabHome;
    private ImageButton ibTabSchwag;
    private ImageButton ibTabCamera;
    private ImageButton ibTabRaskils;
    private ImageButton ibTabSkull;
    private TextView tvFullName;
    private ImageButton ibFollow;
    /**
     * Static because the static gear-loading callbacks read its tag to decide whether the viewer
     * owns the profile. It holds the button from the most recently created view.
     */
    private static ImageButton ibFollowPremium;
    private TextView tvUnlockMessage;
    private ImageButton ibPromoteUser;
    private TextView tvNumberOfPics;
    private TextView tvNumberOfStoked;
    private TextView tvNumberOfStokedName;
    private TextView tvNumberOfEntries;
    /**
     * Static so the static upload and reload methods can build request URLs. onCreate sets it from
     * the arguments, and onCreateView replaces it with the signed-in user's id when the
     * relationship code is 2.
     */
    private static int userId = 0;
    /**
     * Reset to false in every onCreateView and set to true only on the own-profile branch.
     */
    public static boolean isMe = false;
    /**
     * Passed as the tag argument of every switchFragment call made from this screen.
     */
    public final static String TAG = "FragmentProfileEntryGridView";
    /**
     * Restored from the arguments in onCreate and used for every navigation, including inside
     * network callbacks.
     */
    public static MainActivity.PlaceholderFragment mParentFragment;
    /**
     * Set by setGear once a picked bitmap is placed in the pager. It is cleared again by
     * onCreateView and updateGear.
     */
    public static boolean readyToUploadGear = false;
    private RelativeLayout rlProfileMember;
    private RelativeLayout rlProfilePremium;
    /**
     * Static so setIvProfileImage can load the uploaded image into it without a fragment instance.
     */
    private static ImageView ivProfileImage;
    private TextView tvFullNamePremium;
    private TextView tvMyGearMy;
    private TextView tvMyGearGear;
    /**
     * The notification popup fields are static and shared, so only one notification window is
     * tracked at a time. A new one replaces the reference held here.
     */
    private static LayoutInflater notificationLayoutInflater;
    private static View popupNotificationView;
    private static PopupWindow popupNotificationWindow;
    private static TextView tvTitleNotification;
    private static TextView tvBodyNotification;
    private static ImageButton ibOK;
    /**
     * Public and static so setGear and updateGear can page it and look up its child views.
     */
    public static ViewPager vpGears;
    private final int step = 10;
    /**
     * Created in reloadScreen's callback. updateGear calls notifyDataSetChanged on it, so
     * updateGear depends on that callback having assigned it first.
     */
    private static GearAdapter gearAdapter;
    private TextView tvNumberOfPicsName;
    private TextView tvNumberOfEntriesName;
    /**
     * The progress popup fields are likewise static, letting ProgressBarVisible be called from any
     * callback with only a Context.
     */
    private static LayoutInflater progressBarLayoutInflater;
    private static View popupProgressBarView;
    private static PopupWindow popupProgressBarWindow;
    private static ProgressBar progressBar;
    private RelativeLayout rlNormalUser;

    /**
     * The parent fragment travels as a Serializable and the user id as an int. onCreate reads both
     * back under the same keys.
     */
    public static final FragmentProfileMyGear newInstance(MainActivity.PlaceholderFragment parentFragment, int userId) {
        FragmentProfileMyGear f = new FragmentProfileMyGear();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mParentFragment", parentFragment);
        bundle.putInt("userId", userId);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both values go into static fields, so the most recently created instance overwrites
        // whatever an earlier one stored.
        mParentFragment = (MainActivity.PlaceholderFragment) getArguments().getSerializable("mParentFragment");
        userId = getArguments().getInt("userId");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_my_gear, container, false);

        // The database helper is opened with MyDBHandler.DATABASE_VERSION and null for the second
        // and third arguments, as given.
        dbHandler = new MyDBHandler(getActivity(), null, null, MyDBHandler.DATABASE_VERSION);

        ibTabHome = (ImageButton) v.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton) v.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton) v.findViewById(R.id.ib_tab_camera);
        ibTabRaskils = (ImageButton) v.findViewById(R.id.ib_tab_raskils);
        ibTabSkull = (ImageButton) v.findViewById(R.id.ib_tab_skull);
        tvFullName = (TextView) v.findViewById(R.id.tv_profile_full_name);
        ibFollow = (ImageButton) v.findViewById(R.id.ib_profile_follow);
        tvNumberOfPics = (TextView) v.findViewById(R.id.tv_profile_number_of_pics);
        tvNumberOfStoked = (TextView) v.findViewById(R.id.tv_profile_number_of_stoked);
        tvNumberOfStokedName = (TextView) v.findViewById(R.id.tv_profile_number_of_stoked_name);
        tvNumberOfEntries = (TextView) v.findViewById(R.id.tv_profile_number_of_entries);
        rlTabEntries = (RelativeLayout) v.findViewById(R.id.rl_profile_tab_entries);
        rlTabSponsors = (RelativeLayout) v.findViewById(R.id.rl_profile_tab_my_sponsors);
        rlProfileMember = (RelativeLayout) v.findViewById(R.id.rlProfileMember);
        rlProfilePremium = (RelativeLayout) v.findViewById(R.id.rlProfilePremium);
        ivProfileImage = (ImageView) v.findViewById(R.id.iv_profile_image);
        tvFullNamePremium = (TextView) v.findViewById(R.id.tv_profile_full_name_premium);
        ibFollowPremium = (ImageButton) v.findViewById(R.id.ib_profile_follow_premium);
        tvMyGearMy = (TextView) v.findViewById(R.id.tv_my_gear_my);
        tvMyGearGear = (TextView) v.findViewById(R.id.tv_my_gear_gear);
        tvNumberOfPicsName = (TextView) v.findViewById(R.id.tv_profile_number_of_pics_name);
        tvNumberOfEntriesName = (TextView) v.findViewById(R.id.tv_profile_number_of_entries_name);
        tvUnlockMessage = (TextView) v.findViewById(R.id.tv_my_gear_title);
        ibPromoteUser = (ImageButton) v.findViewById(R.id.ib_promote_user);
        vpGears = (ViewPager) v.findViewById(R.id.vp_my_gear_gears);
        rlNormalUser = (RelativeLayout) v.findViewById(R.id.rl_my_gear_normal_user);

        // Clears any pending gear bitmap so a freshly built view never starts in the
        // ready-to-upload state.
        readyToUploadGear = false;
        RKSyncData.bmGear = null;

        isMe = false;
        // Code 2 is treated as the viewer's own profile: userId becomes the signed-in user's id,
        // and both follow buttons turn into edit-profile buttons tagged "logout". Code 1 marks
        // them "following". Any other value leaves the image and tag that the layout provides.
        if (RKSyncData.currentViewUserRelationship == 2) {
            userId = RKSyncData.currentUser.getUserId();
            isMe = true;
            ibFollow.setImageResource(R.drawable.btn_edit_profile);
            ibFollowPremium.setImageResource(R.drawable.btn_edit_profile);
            ibFollow.setTag("logout");
            ibFollowPremium.setTag("logout");
            isMe = true;
        } else if (RKSyncData.currentViewUserRelationship == 1) {
            ibFollow.setImageResource(R.drawable.btn_profile_following);
            ibFollowPremium.setImageResource(R.drawable.btn_profile_following);
            ibFollow.setTag("following");
            ibFollowPremium.setTag("following");
            isMe = false;
        }

        // If reloadScreen throws, the names are filled from currentViewUser instead of
        // currentViewProfile, so at least the header shows something.
        try {
            reloadScreen();
        } catch (Exception e) {
            e.printStackTrace();
            tvFullName.setText(RKSyncData.currentViewUser.getFirstName().toUpperCase() + " " + RKSyncData.currentViewUser.getLastName().toUpperCase());
            tvFullNamePremium.setText(RKSyncData.currentViewUser.getFirstName().toUpperCase() + " " + RKSyncData.currentViewUser.getLastName().toUpperCase());
        }

        // Listeners are attached after the first fill, so every tap goes to onClick below.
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
        ibTabSkull.setOnClickListener(this);
        tvNumberOfEntries.setOnClickListener(this);
        tvNumberOfEntriesName.setOnClickListener(this);
        ivProfileImage.setOnClickListener(this);
        ibPromoteUser.setOnClickListener(this);

        return v;
    }

    /**
     * Fills the header and counters from RKSyncData.currentViewProfile. It switches between the
     * premium and member layouts and, for premium profiles, starts the asynchronous gear fetch
     * that populates the pager.
     */
    public void reloadScreen() {

        // Highlights the skull tab and the two My Gear labels as the selected section.
        ibTabSkull.setImageResource(R.drawable.btn_skull_selected);
        tvMyGearMy.setTextColor(getActivity().getResources().getColor(R.color.text_color_tab_selected));
        tvMyGearGear.setTextColor(getActivity().getResources().getColor(R.color.text_color_tab_selected));

        // Premium profiles show the premium header and the gear pager, and load the profile image
        // with no cache. Spaces become %20 and double quotes are stripped, so a stored value such
        // as "my pic.png" wrapped in quotes loads as my%20pic.png.
        if (RKSyncData.currentViewProfile.isPremium()) {
            rlTabEntries.setVisibility(View.VISIBLE);
            rlTabSponsors.setVisibility(View.GONE);
            rlProfileMember.setVisibility(View.GONE);
            rlProfilePremium.setVisibility(View.VISIBLE);
            vpGears.setVisibility(View.VISIBLE);
            rlNormalUser.setVisibility(View.GONE);
            Ion.with(getActivity())
                    .load(RKSyncData.currentViewProfile.getProfileImage().replace(" ", "%20").replace("\"", ""))
                    .setHeader("Content-Type", "application/json")
                    .noCache()
                    .withBitmap().placeholder(R.drawable.img_load_error).error(R.drawable.img_upload_profile).intoImageView(ivProfileImage);
        } else {
            // Member profiles hide the pager and show the normal-user panel instead.
            vpGears.setVisibility(View.GONE);
            rlNormalUser.setVisibility(View.VISIBLE);
            rlTabEntries.setVisibility(View.VISIBLE);
            rlTabSponsors.setVisibility(View.GONE);
            rlProfilePremium.setVisibility(View.GONE);
            rlProfileMember.setVisibility(View.VISIBLE);
        }

        tvFullName.setText(RKSyncData.currentViewProfile.getFirstName().toUpperCase() + " " + RKSyncData.currentViewProfile.getLastName().toUpperCase());
        tvNumberOfPics.setText(String.valueOf(RKSyncData.currentViewProfile.getStokedCount()));
        // The follower counter is the sum of the two follower lists. For example, 3 followers
        // followed back plus 4 not followed back shows 7.
        tvNumberOfStoked.setText(String.valueOf(RKSyncData.followerFollowingBackArrayList.size() + RKSyncData.followerNotFollowingArrayList.size()));
        // The entries counter adds stickers and challenges, for example 2 stickers and 5
        // challenges show 7.
        tvNumberOfEntries.setText(String.valueOf(RKSyncData.currentViewProfile.getStickers().size() + RKSyncData.currentViewProfile.getChallenges().size()));
        tvFullNamePremium.setText(RKSyncData.currentViewProfile.getFirstName().toUpperCase() + " " + RKSyncData.currentViewProfile.getLastName().toUpperCase());

        // A second premium check starts the gear request. The progress popup is shown here and
        // hidden on both the success and the failure path of the callback.
        if (RKSyncData.currentViewProfile.isPremium()) {

            ProgressBarVisible(MainActivity.mActionBarActivity, true);

            Ion.with(getActivity().getApplicationContext())
                    .load("http://api.service.example/api/Gear/GetUserGearById/" + userId)
                    .setHeader("Content-Type", "application/json")
                    .asJsonArray()
                    .setCallback(new FutureCallback<JsonArray>() {
                        @Override
                        public void onCompleted(Exception e, JsonArray jsonArray) {
                            // The shared list is cleared before the result is checked, so a failed
                            // request leaves the pager data empty rather than stale.
                            RKSyncData.gearArrayList.clear();
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    RKSyncData.gearArrayList.add(Gear.getGearFromJsonObject(jsonArray.get(i).getAsJsonObject()));
                                }
                                // The owner gets an extra blank Gear appended as the last page,
                                // which serves as the slot for adding gear. With 3 items from the
                                // server the list holds 4, and the blank sits at index 3.
                                if (ibFollowPremium.getTag().toString().equals("logout")){
                                    RKSyncData.gearArrayList.add(new Gear());
                                }
                                // A new adapter is built over the shared list on each reload, and
                                // the pager returns to the first page.
                                gearAdapter = new GearAdapter(MainActivity.mActionBarActivity, RKSyncData.gearArrayList);
                                vpGears.setAdapter(gearAdapter);
                                vpGears.setCurrentItem(0);
                                ProgressBarVisible(MainActivity.mActionBarActivity, false);
                            } else {
                                // Only an unknown-host failure shows a popup, marked persistent so
                                // repeated failures do not stack windows. Any other failure just
                                // hides the spinner.
                                if (e instanceof UnknownHostException) {
                                    PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", true);
                                }
                                ProgressBarVisible(MainActivity.mActionBarActivity, false);
                            }
                        }
                    });

        } else if (RKSyncData.currentViewUserRelationship != 2) {
            // Another user's member profile hides the promote button and shows the locked message.
            // The viewer's own member profile keeps the promote button.
            ibPromoteUser.setVisibility(View.GONE);
            tvUnlockMessage.setText("This user has not unlocked the My Gear feature");
        }
    }

    /**
     * Marks the gear as ready to upload and jumps to the last page, the owner's blank slot. It
     * then finds that page's ImageView by a tag built from the index, for example tag
     * image_view_gear3 in a 4-item list, and shows RKSyncData.bmGear in it.
     */
    public static void setGear() {
        readyToUploadGear = true;
        vpGears.setCurrentItem(RKSyncData.gearArrayList.size() - 1);
        ImageView iv = (ImageView) vpGears.findViewWithTag("image_view_gear" + (RKSyncData.gearArrayList.size() - 1));
        iv.setImageBitmap(RKSyncData.bmGear);
    }

    /**
     * Re-enables the profile image that onClick disabled when the picker was launched. An empty
     * selectedProfileImagePath means nothing was picked, so nothing is uploaded.
     */
    public static void setIvProfileImage() {

        ivProfileImage.setEnabled(true);

        if (!(RKSyncData.selectedProfileImagePath.isEmpty())) {
            // The spinner and tabHomeActivating stay up for the whole multipart upload and are
            // both reset in the callback.
            ProgressBarVisible(MainActivity.mActionBarActivity, true);
            RKSyncData.tabHomeActivating = true;
            Ion.with(MainActivity.mActionBarActivity.getApplicationContext())
                    .load("http://api.service.example/api/profile/UploadProfileImage/" + userId + "?key=YOUR_API_KEY")
                    .setMultipartParameter("name", "profile_" + userId)
                    .setMultipartParameter("mimeType", "image/png")
                    .setMultipartFile("profile_" + userId + ".jpeg", new File(RKSyncData.selectedProfileImagePath))
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {

                            // The local image file is deleted only when pictures are not being
                            // saved to the phone and deleteImage is set.
                            if (!RKSyncData.savePicsToPhone) {
                                if (RKSyncData.deleteImage) {
                                    File file = new File(RKSyncData.selectedProfileImagePath);
                                    file.delete();
                                }
                            }

                            ProgressBarVisible(MainActivity.mActionBarActivity, false);
                            RKSyncData.tabHomeActivating = false;
                            // A non-null response string becomes the new profile image. On failure
                            // the old value is kept, and the image is reloaded from it either way.
                            if (result != null) RKSyncData.currentViewProfile.setProfileImage(result);
                            Ion.with(MainActivity.mActionBarActivity)
                                    .load(RKSyncData.currentViewProfile.getProfileImage().replace(" ", "%20").replace("\"", ""))
                                    .setHeader("Content-Type", "application/json")
                                    .noCache()
                                    .withBitmap().placeholder(R.drawable.img_load_error).error(R.drawable.img_upload_profile).intoImageView(ivProfileImage);
                        }
                    });
        }
    }

    /**
     * Runs after gear has been submitted. It discards the local image file under the same two
     * flags as the profile upload, clears the pending bitmap and ready flag, and refetches the
     * user's gear into the existing adapter.
     */
    public static void updateGear() {

        if (!RKSyncData.savePicsToPhone) {
            if (RKSyncData.deleteImage) {
                File file = new File(RKSyncData.selectedImagePath);
                file.delete();
            }
        }

        RKSyncData.bmGear = null;
        readyToUploadGear = false;

        // This request never shows the progress popup, only hides it, so any spinner already up is
        // dismissed once the list arrives.
        Ion.with(MainActivity.mActionBarActivity.getApplicationContext())
                .load("http://api.service.example/api/Gear/GetUserGearById/" + userId)
                .setHeader("Content-Type", "application/json")
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray jsonArray) {
                        RKSyncData.gearArrayList.clear();
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.size(); i++) {
                                RKSyncData.gearArrayList.add(Gear.getGearFromJsonObject(jsonArray.get(i).getAsJsonObject()));
                            }
                            if (ibFollowPremium.getTag().toString().equals("logout")){
                                RKSyncData.gearArrayList.add(new Gear());
                            }
                            // Reuses the adapter built by reloadScreen over the same list
                            // instance, then resets it on the pager so the pages are rebuilt.
                            gearAdapter.notifyDataSetChanged();
                            vpGears.setAdapter(gearAdapter);
                            // With the owner's trailing blank slot, size - 2 is the last real gear
                            // item. For example, 4 server items plus the blank gives size 5, so
                            // the pager lands on index 3.
                            vpGears.setCurrentItem(RKSyncData.gearArrayList.size() - 2);
                            ProgressBarVisible(MainActivity.mActionBarActivity, false);
                        } else {
                            if (e instanceof UnknownHostException) {
                                PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", true);
                            }
                            ProgressBarVisible(MainActivity.mActionBarActivity, false);
                        }
                        // tabHomeActivating is reset on both the success and the failure outcome.
                        RKSyncData.tabHomeActivating = false;
                    }
                });
    }

    /**
     * Navigation actions set dismissPopUp so that any notification window is closed after
     * switching screens. The follow and unfollow requests leave it false, so their error popups
     * stay visible.
     */
    @Override
    public void onClick(View view) {

        boolean dismissPopUp = false;

        // Only the home tab sets tabHomeActivating to true. The other tabs clear it.
        if (view == ibTabHome) {
            dismissPopUp = true;
            RKSyncData.tabHomeActivating = true;
            mParentFragment.switchFragment(FragmentHome.newInstance(mParentFragment), TAG);
        } else if (view == ibTabSchwag) {
            dismissPopUp = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentPreSchwag.newInstance(mParentFragment), TAG);
        } else if (view == ibTabCamera) {
            dismissPopUp = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentCamera.newInstance(mParentFragment, false), TAG);
        } else if (view == ibTabRaskils) {
            dismissPopUp = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), TAG);
        } else if (view == ibTabSkull) {
            // On the viewer's own profile (code 2) the skull tab does nothing, and on other
            // profiles it opens the picture grid with user id 0.
            dismissPopUp = true;
            if (RKSyncData.currentViewUserRelationship != 2) {
                RKSyncData.tabHomeActivating = false;
                mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0), TAG);
            }
        } else if (view == ibFollow) {
            // The button is disabled until the callback runs, which blocks duplicate requests.
            // Only the exact response string "true" counts as success, and any other string, or
            // null on failure, shows a non-persistent popup that replaces an open one.
            if (ibFollow.getTag().equals("follow")) {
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
                            @Override
                            public void onCompleted(Exception e, String state) {
                                if ("true".equals(state)) {
                                    // Only this button's image and tag change here, and the
                                    // premium button keeps its own state.
                                    ibFollow.setImageResource(R.drawable.btn_profile_following);
                                    ibFollow.setTag("following");
                                    RKSyncData.currentViewUserRelationship = 1;
                                } else {
                                    try {
                                        PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
                                    } catch (Exception er) {
                                        er.printStackTrace();
                                    }
                                }
                                ibFollow.setEnabled(true);
                            }
                        });
            } else if (ibFollow.getTag().equals("following")) {
                // Unfollow sends the same follower and followed body with the DELETE method. On
                // success the tag returns to "follow" and the relationship code becomes 0.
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
                            @Override
                            public void onCompleted(Exception e, String state) {
                                if ("true".equals(state)) {
                                    ibFollow.setImageResource(R.drawable.btn_profile_follow);
                                    ibFollow.setTag("follow");
                                    RKSyncData.currentViewUserRelationship = 0;
                                } else {
                                    try {
                                        PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
                                    } catch (Exception er) {
                                        er.printStackTrace();
                                    }
                                }
                                ibFollow.setEnabled(true);
                            }
                        });
            } else if (ibFollow.getTag().equals("logout")) {
                // On the viewer's own profile the edit button opens the settings screen.
                dismissPopUp = true;
                RKSyncData.tabHomeActivating = false;
                mParentFragment.switchFragment(FragmentSettings.newInstance(mParentFragment), TAG);
            }
        } else if (view == tvNumberOfEntries || view == tvNumberOfEntriesName) {
            dismissPopUp = true;
            RKSyncData.tabHomeActivating = false;
            // Sets the shared flag before navigating. The pics counter's click reads this flag to
            // choose its destination.
            RKSyncData.goToProfileEntriesGridFromPicturesGrid = true;
            mParentFragment.switchFragment(FragmentProfileEntryGridView.newInstance(mParentFragment, userId), TAG);
        } else if (view == tvNumberOfStoked || view == tvNumberOfStokedName) {
            dismissPopUp = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentProfileFollowers.newInstance(mParentFragment, userId), TAG);
        } else if (view == ibFollowPremium) {
            // Mirrors the ibFollow branches for the premium header's button, with the same request
            // bodies, "true" check and relationship codes.
            if (ibFollowPremium.getTag().equals("follow")) {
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
                            @Override
                            public void onCompleted(Exception e, String state) {
                                if ("true".equals(state)) {
                                    ibFollowPremium.setImageResource(R.drawable.btn_profile_following);
                                    ibFollowPremium.setTag("following");
                                    RKSyncData.currentViewUserRelationship = 1;
                                } else {
                                    try {
                                        PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
                                    } catch (Exception er) {
                                        er.printStackTrace();
                                    }
                                }
                                ibFollowPremium.setEnabled(true);
                            }
                        });
            } else if (ibFollowPremium.getTag().equals("following")) {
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
                            @Override
                            public void onCompleted(Exception e, String state) {
                                if ("true".equals(state)) {
                                    ibFollowPremium.setImageResource(R.drawable.btn_profile_follow);
                                    ibFollowPremium.setTag("follow");
                                    RKSyncData.currentViewUserRelationship = 0;
                                } else {
                                    try {
                                        PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
                                    } catch (Exception er) {
                                        er.printStackTrace();
                                    }
                                }
                                ibFollowPremium.setEnabled(true);
                            }
                        });
            } else if (ibFollowPremium.getTag().equals("logout")) {
                dismissPopUp = true;
                RKSyncData.tabHomeActivating = false;
                mParentFragment.switchFragment(FragmentSettings.newInstance(mParentFragment), TAG);
            }
        } else if (view == tvNumberOfPics || view == tvNumberOfPicsName) {
            // The pics counter opens the picture grid when the flag is set, and the plain profile
            // screen otherwise.
            if (RKSyncData.goToProfileEntriesGridFromPicturesGrid) {
                mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, userId), TAG);
            } else {
                mParentFragment.switchFragment(FragmentProfile.newInstance(mParentFragment, userId), TAG);
            }
        } else if (view == tvMyGearMy || view == tvMyGearGear) {
            //do nothing
        } else if (view == ivProfileImage) {
            // Only the owner, whose button tag is "logout", can change the profile image. The
            // image is disabled until setIvProfileImage re-enables it, and the path is cleared so
            // an abandoned pick uploads nothing.
            if (ibFollowPremium.getTag().toString().equals("logout")) {
                ivProfileImage.setEnabled(false);
                RKSyncData.currentScreen = 5;
                RKSyncData.selectedProfileImagePath = "";
                Intent pickIntent = new Intent();
                pickIntent.setType("image/*");
                pickIntent.setAction(Intent.ACTION_GET_CONTENT);
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The chooser offers gallery content and adds camera capture as an initial option.
                // The result goes to the activity under MainActivity.REQUEST_PROFILE_IMAGE.
                Intent chooserIntent = Intent.createChooser(pickIntent, "Select or pick a image...");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
                getActivity().startActivityForResult(chooserIntent, MainActivity.REQUEST_PROFILE_IMAGE);
            }
        } else if (view == ibPromoteUser) {

            // Any completion, whether success or failure, hides the spinner and moves to the
            // picture grid with user id 0, because the response object is not read.
            ProgressBarVisible(MainActivity.mActionBarActivity, true);

            Ion.with(getActivity().getApplicationContext())
                    .load("http://api.service.example/api/Profile/PromoteUser/" + userId + "?password=YOUR_API_KEY")
                    .setHeader("Content-Type", "application/json")
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject jsonObject) {
                            ProgressBarVisible(MainActivity.mActionBarActivity, false);
                            RKSyncData.tabHomeActivating = false;
                            mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0), TAG);
                        }
                    });
        }

        // The notification window is dismissed only if it exists and is showing, so a null or
        // already hidden window is left alone.
        if (dismissPopUp) {
            if ((popupNotificationWindow != null)) {
                if (popupNotificationWindow.isShowing()) {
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
     * A persistent call keeps an already showing window and skips creating a new one. A
     * non-persistent call dismisses any existing window first. In every other case a new window is
     * built, including when a previous persistent one exists but is hidden.
     */
    public static void PopUpNotification(String title, String body, boolean persistent) {

        boolean showWindow = true;

        if (popupNotificationWindow != null) {
            if (persistent) {
                if (popupNotificationWindow.isShowing()) {
                    showWindow = false;
                }
            } else {
                popupNotificationWindow.dismiss();
            }
        }

        if (showWindow) {
            notificationLayoutInflater = (LayoutInflater) MainActivity.mActionBarActivity.getBaseContext()
                    .getSystemService(MainActivity.mActionBarActivity.LAYOUT_INFLATER_SERVICE);
            popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
            // The window is created with focusable set to false. Only the OK button closes it,
            // apart from the navigation clicks in onClick.
            popupNotificationWindow = new PopupWindow(popupNotificationView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
            tvTitleNotification = (TextView) popupNotificationView.findViewById(R.id.tv_title_notification);
            tvBodyNotification = (TextView) popupNotificationView.findViewById(R.id.tv_body_notification);
            ibOK = (ImageButton) popupNotificationView.findViewById(R.id.ib_ok);
            tvTitleNotification.setText(title);
            tvBodyNotification.setText(body);
            ibOK.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupNotificationWindow.dismiss();
                }
            });
            // A runtime failure while attaching the window to the activity's decor view is printed
            // and ignored, so the caller continues.
            try {
                popupNotificationWindow.showAtLocation(MainActivity.mActionBarActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any previous spinner window is dismissed first, so only one is tracked at a time, and
     * RKSyncData.popupProgressIsShowing mirrors the requested state. The context is cast to
     * Activity to reach its decor view, so callers must pass an Activity.
     */
    public static void ProgressBarVisible(Context context, boolean visible) {
        if (popupProgressBarWindow != null) {
            popupProgressBarWindow.dismiss();
        }
        if (visible) {
            RKSyncData.popupProgressIsShowing = true;
            progressBarLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupProgressBarView = progressBarLayoutInflater.inflate(R.layout.progress_bar_layout, null);
            // The spinner window is full screen, set to MATCH_PARENT in both dimensions, and is
            // not focusable.
            popupProgressBarWindow = new PopupWindow(popupProgressBarView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
            progressBar = (ProgressBar) popupProgressBarView.findViewById(R.id.progressBar);
            popupProgressBarWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } else {
            RKSyncData.popupProgressIsShowing = false;
            popupProgressBarWindow.dismiss();
        }
    }
}
