/*
 * Shows a profile's entries as a list of grid rows, three entries per row, under a header that
 * holds the name, the counts, the profile image and a follow or edit button, all read from the
 * shared RKSyncData state. onCreate reads the parent fragment and user id from the arguments, and
 * onCreateView wires the views and calls reloadScreen. reloadScreen fills the header, splits the
 * profile's challenges and stickers into rows, and shows the challenge rows first. onClick routes
 * taps: tab and count taps hand a new fragment to the parent's switchFragment, the follow buttons
 * send follow or unfollow requests through Ion, and on one's own profile an image tap opens an
 * image chooser. The static setIvProfileImage runs after an image is chosen; it uploads the file
 * behind a full-screen progress popup and reloads the image, using the static userId and
 * ivProfileImage set by the most recently created instance.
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
import com.valdetia.raskils.adapter.EntryGridArrayAdapter;
import com.valdetia.raskils.model.Challenge;
import com.valdetia.raskils.model.Entry;
import com.valdetia.raskils.model.GridEntry;
import com.valdetia.raskils.model.Sticker;
import com.valdetia.raskils.sqlite.MyDBHandler;

import java.io.File;
import java.util.ArrayList;

/**
 * The fragment is the one click listener for every tappable view in the layout and the header, and
 * onClick tells the views apart by reference.
 */
public class FragmentProfileEntryGridView extends Fragment implements View.OnClickListener {

    //region Public Static Variable(s)
    public static final String TAG = "FragmentProfileEntryGridView";
    /**
     * Static, so each new instance overwrites it in onCreate, and the static upload path and every
     * click handler use whichever parent was set last.
     */
    public static MainActivity.PlaceholderFragment mParentFragment;
    //endregion

    //region Private Static Variable(s)
    private static int userId = 0;

    /**
     * Static because the static ProgressBarVisible builds and shows this popup; ProgressBarVisible
     * replaces these fields on each show, so only the latest window is tracked.
     */
    private static View popupProgressBarView;
    private static PopupWindow popupProgressBarWindow;
    private static LayoutInflater progressBarLayoutInflater;
    private static ProgressBar progressBar;

    /**
     * Static so setIvProfileImage can reach it without an instance; it points at the header image
     * of the most recently created view and stays null until onCreateView has run once.
     */
    private static ImageView ivProfileImage;
    //endregion

    //region Private Variable(s)
    private MyDBHandler dbHandler = null;

    /**
     * Header view inflated on its own and added to lvEntries, so the name, counts and tabs scroll
     * with the grid rows instead of staying fixed above the list.
     */
    private View rlHeaderList;

    private ImageButton ibTabHome;
    private ImageButton ibTabSchwag;
    private ImageButton ibTabCamera;
    private ImageButton ibTabRaskils;
    private ImageButton ibTabSkull;

    private ImageButton ibFollow;
    private TextView tvFullName;
    private TextView tvNumberOfPics;
    private TextView tvNumberOfStoked;
    private TextView tvNumberOfStokedName;
    private TextView tvNumberOfEntries;
    private RelativeLayout rlTabEntries;
    private RelativeLayout rlTabSponsors;
    private RelativeLayout rlProfileMember;
    private RelativeLayout rlProfilePremium;
    private TextView tvNumberOfPicsName;
    private TextView tvNumberOfEntriesName;

    private TextView tvFullNamePremium;
    private ImageButton ibFollowPremium;

    private ImageButton ibEntriesTabChallenge;
    private ImageButton ibEntriesTabSticker;
    private ImageView ivEntriesTabChallenge;
    private ImageView ivEntriesTabSticker;
    private TextView tvNumberOfChallenges;
    private TextView tvNumberOfStickers;

    private TextView tvMyGearMy;
    private TextView tvMyGearGear;

    private ListView lvEntries;

    private LayoutInflater notificationLayoutInflater;
    private PopupWindow popupNotificationWindow;
    private View popupNotificationView;
    private TextView tvTitleNotification;
    private TextView tvBodyNotification;
    private ImageButton ibOK;

    /**
     * Rows of up to three entries built by reloadScreen; the adapter is fed one of these two lists
     * depending on the active entries tab, so both stay ready to swap in without being rebuilt.
     */
    private ArrayList<GridEntry> challengeGridEntryArrayList = new ArrayList<>();
    private ArrayList<GridEntry> stickerGridEntryArrayList = new ArrayList<>();

    /**
     * A single adapter serves the list; onClick swaps its data between the two row lists.
     */
    private EntryGridArrayAdapter entryGridArrayAdapter;
    //endregion

    //region Public Static Method(s)
    public static final FragmentProfileEntryGridView newInstance(MainActivity.PlaceholderFragment parentFragment, int userId) {

        // The parent fragment goes into the arguments bundle as a Serializable, so it must
        // implement Serializable; onCreate reads it back under the same "mParentFragment" key.
        FragmentProfileEntryGridView fragment = new FragmentProfileEntryGridView();

        Bundle parentFragmentBundle = new Bundle();
        parentFragmentBundle.putSerializable("mParentFragment", parentFragment);

        parentFragmentBundle.putInt("userId", userId);
        fragment.setArguments(parentFragmentBundle);

        return fragment;
    }
    //endregion

    //region Public Method(s)
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Arguments are read before super.onCreate. Both targets are static, so they are shared
        // with the static setIvProfileImage and with any other instance of this fragment.
        mParentFragment = (MainActivity.PlaceholderFragment) getArguments().getSerializable("mParentFragment"); // This enables us to access the parent fragments functions.
        userId = getArguments().getInt("userId");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_profile_entries, container, false);

        // Inflated without a parent because the list attaches it as a header further down.
        rlHeaderList = getActivity().getLayoutInflater().inflate(R.layout.listview_profile_entries_list_header, null);

        dbHandler = new MyDBHandler(getActivity(), null, null, MyDBHandler.DATABASE_VERSION);

        ibTabHome = (ImageButton) v.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton) v.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton) v.findViewById(R.id.ib_tab_camera);
        ibTabRaskils = (ImageButton) v.findViewById(R.id.ib_tab_raskils);
        ibTabSkull = (ImageButton) v.findViewById(R.id.ib_tab_skull);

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

        ibEntriesTabChallenge = (ImageButton) rlHeaderList.findViewById(R.id.ib_entries_tab_challenge);
        ibEntriesTabSticker = (ImageButton) rlHeaderList.findViewById(R.id.ib_entries_tab_sticker);
        tvNumberOfChallenges = (TextView) rlHeaderList.findViewById(R.id.tv_entries_tab_number_of_challenges);
        tvNumberOfStickers = (TextView) rlHeaderList.findViewById(R.id.tv_entries_tab_number_of_stickers);
        ivEntriesTabChallenge = (ImageView) rlHeaderList.findViewById(R.id.iv_entries_tab_challenge);
        ivEntriesTabSticker = (ImageView) rlHeaderList.findViewById(R.id.iv_entries_tab_sticker);

        tvMyGearMy = (TextView) rlHeaderList.findViewById(R.id.tv_my_gear_my);
        tvMyGearGear = (TextView) rlHeaderList.findViewById(R.id.tv_my_gear_gear);

        tvNumberOfPicsName = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_pics_name);
        tvNumberOfEntriesName = (TextView) rlHeaderList.findViewById(R.id.tv_profile_number_of_entries_name);

        lvEntries = (ListView) v.findViewById(R.id.lv_grid_entries);
        entryGridArrayAdapter = new EntryGridArrayAdapter(getActivity());

        // The header is added before setAdapter, which is the order ListView requires on older
        // platform versions; adding it afterwards throws there.
        lvEntries.addHeaderView(rlHeaderList);
        lvEntries.setAdapter(entryGridArrayAdapter);

        // Relationship 2 is handled as one's own profile: the id switches to the signed-in user,
        // and both follow buttons become edit buttons tagged "logout", which onClick routes to
        // settings. Relationship 1 marks a followed user. Any other value leaves the buttons'
        // image and tag as the header layout inflated them.
        if (RKSyncData.currentViewUserRelationship == 2) {

            // From here on userId is the signed-in user's id, whatever the arguments held, so the
            // follower, gear and upload calls use it.
            userId = RKSyncData.currentUser.getUserId();

            ibFollow.setImageResource(R.drawable.btn_edit_profile);
            ibFollowPremium.setImageResource(R.drawable.btn_edit_profile);

            // The tag, not the image, drives onClick. The "logout" tag on ibFollowPremium also
            // decides whether tapping the profile image opens the image chooser.
            ibFollow.setTag("logout");
            ibFollowPremium.setTag("logout");
        }
        else if (RKSyncData.currentViewUserRelationship == 1) {

            ibFollow.setImageResource(R.drawable.btn_profile_following);
            ibFollowPremium.setImageResource(R.drawable.btn_profile_following);

            ibFollow.setTag("following");
            ibFollowPremium.setTag("following");
        }

        // Any exception from reloadScreen is printed and the two name fields fall back to
        // currentViewUser. Fields that reloadScreen had already set before it threw keep their
        // values.
        try {
            reloadScreen();
        }
        catch (Exception e) {

            e.printStackTrace();

            tvFullName.setText(RKSyncData.currentViewUser.getFirstName().toUpperCase() + " " + RKSyncData.currentViewUser.getLastName().toUpperCase());
            tvFullNamePremium.setText(RKSyncData.currentViewUser.getFirstName().toUpperCase() + " " + RKSyncData.currentViewUser.getLastName().toUpperCase());
        }
        // End of try/catch.

        tvNumberOfPics.setOnClickListener(this);
        tvNumberOfPicsName.setOnClickListener(this);
        tvMyGearMy.setOnClickListener(this);
        tvNumberOfStoked.setOnClickListener(this);
        tvNumberOfStokedName.setOnClickListener(this);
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

        // Listeners are attached only after the header is filled, so by the time a tap reaches
        // onClick the row lists have been built or the fallback has run.
        return v;
    }

    /**
     * Refreshes the header and both row lists from RKSyncData.currentViewProfile and resets the
     * list to the challenge rows. The row lists are cleared first, so a repeated call rebuilds
     * them instead of appending to them.
     */
    public void reloadScreen() {

        // Marks the skull tab and the entries count as the selected section.
        ibTabSkull.setImageResource(R.drawable.btn_skull_selected);
        tvNumberOfEntries.setTextColor(getActivity().getResources().getColor(R.color.text_color_tab_selected));
        tvNumberOfEntriesName.setTextColor(getActivity().getResources().getColor(R.color.text_color_tab_selected));

        tvNumberOfChallenges.setText(String.valueOf(RKSyncData.currentViewProfile.getChallenges().size()));
        tvNumberOfStickers.setText(String.valueOf(RKSyncData.currentViewProfile.getStickers().size()));

        // Premium and member profiles differ only in which header block is visible and in the
        // premium block loading the profile image. Both branches keep the entries tab visible and
        // the sponsors tab hidden.
        if (RKSyncData.currentViewProfile.isPremium()) {

            rlTabEntries.setVisibility(View.VISIBLE);
            rlTabSponsors.setVisibility(View.GONE);

            rlProfileMember.setVisibility(View.GONE);
            rlProfilePremium.setVisibility(View.VISIBLE);

            // Spaces in the stored image string become %20 and double quotes are stripped before
            // loading. noCache forces a fresh fetch, so a newly uploaded image shows.
            // img_load_error is shown while loading and img_upload_profile if loading fails.
            Ion.with(this.getActivity())
                    .load(RKSyncData.currentViewProfile.getProfileImage().replace(" ", "%20").replace("\"", ""))
                    .setHeader("Content-Type", "application/json")
                    .noCache()
                    .withBitmap()
                    .placeholder(R.drawable.img_load_error)
                    .error(R.drawable.img_upload_profile)
                    .intoImageView(ivProfileImage);
        }
        else {

            rlTabEntries.setVisibility(View.VISIBLE);
            rlTabSponsors.setVisibility(View.GONE);

            rlProfilePremium.setVisibility(View.GONE);
            rlProfileMember.setVisibility(View.VISIBLE);
        }

        tvFullName.setText(RKSyncData.currentViewProfile.getFirstName().toUpperCase() + " " + RKSyncData.currentViewProfile.getLastName().toUpperCase());
        tvNumberOfPics.setText(String.valueOf(RKSyncData.currentViewProfile.getStokedCount())); // Stoked count in this case is pic count.
        // The stoked count is the total of both follower lists: the followers who are followed
        // back and those who are not.
        tvNumberOfStoked.setText(String.valueOf(RKSyncData.followerFollowingBackArrayList.size() + RKSyncData.followerNotFollowingArrayList.size()));
        tvNumberOfEntries.setText(String.valueOf(RKSyncData.currentViewProfile.getStickers().size() + RKSyncData.currentViewProfile.getChallenges().size()));
        tvFullNamePremium.setText(RKSyncData.currentViewProfile.getFirstName().toUpperCase() + " " + RKSyncData.currentViewProfile.getLastName().toUpperCase());

        challengeGridEntryArrayList.clear();
        stickerGridEntryArrayList.clear();

        // Full rows come first: i steps 0, 3, 6 and so on while three challenges remain from i.
        // With 7 challenges the bound is 4, so i takes 0 and 3 and two rows hold items 0 to 5.
        // With 0 challenges the bound is -3 and no row is made.
        for (int i = 0; i <= RKSyncData.currentViewProfile.getChallenges().size() - 3; i += 3) {

            GridEntry gridEntry = new GridEntry();

            gridEntry.setEntry1(Entry.getEntryFromChallenge(RKSyncData.currentViewProfile.getChallenges().get(i)));
            gridEntry.setEntry2(Entry.getEntryFromChallenge(RKSyncData.currentViewProfile.getChallenges().get(i + 1)));
            gridEntry.setEntry3(Entry.getEntryFromChallenge(RKSyncData.currentViewProfile.getChallenges().get(i + 2)));

            challengeGridEntryArrayList.add(gridEntry);
        }

        // Builds a leftover row for the 1 or 2 challenges past the last full row. With 7
        // challenges, 2 rows cover 6, and 7 - 6 = 1, so one row holds only entry1 at index 6. With
        // 8 the remainder is 2, and entry1 and entry2 take indexes 6 and 7. With 6 nothing is left
        // and no row is added. entry3 is never set here.
        if (challengeGridEntryArrayList.size() * 3 < RKSyncData.currentViewProfile.getChallenges().size()) {

            GridEntry gridEntry = new GridEntry();

            if (RKSyncData.currentViewProfile.getChallenges().size() - (challengeGridEntryArrayList.size() * 3) == 1) {

                gridEntry.setEntry1(Entry.getEntryFromChallenge(RKSyncData.currentViewProfile.getChallenges().get(challengeGridEntryArrayList.size() * 3)));
            }
            else {

                gridEntry.setEntry1(Entry.getEntryFromChallenge(RKSyncData.currentViewProfile.getChallenges().get(challengeGridEntryArrayList.size() * 3)));
                gridEntry.setEntry2(Entry.getEntryFromChallenge(RKSyncData.currentViewProfile.getChallenges().get((challengeGridEntryArrayList.size() * 3) + 1)));
            }
            // End of if/else;

            challengeGridEntryArrayList.add(gridEntry);
        } // End of if.

        // Stickers are split into rows the same way as the challenges above, with
        // getEntryFromSticker converting each item.
        for (int i = 0; i <= RKSyncData.currentViewProfile.getStickers().size() - 3; i += 3) {

            GridEntry gridEntry = new GridEntry();

            gridEntry.setEntry1(Entry.getEntryFromSticker(RKSyncData.currentViewProfile.getStickers().get(i)));
            gridEntry.setEntry2(Entry.getEntryFromSticker(RKSyncData.currentViewProfile.getStickers().get(i + 1)));
            gridEntry.setEntry3(Entry.getEntryFromSticker(RKSyncData.currentViewProfile.getStickers().get(i + 2)));

            stickerGridEntryArrayList.add(gridEntry);
        }

        if (stickerGridEntryArrayList.size() * 3 < RKSyncData.currentViewProfile.getStickers().size()) {

            GridEntry gridEntry = new GridEntry();

            if (RKSyncData.currentViewProfile.getStickers().size() - (stickerGridEntryArrayList.size() * 3) == 1) {

                gridEntry.setEntry1(Entry.getEntryFromSticker(RKSyncData.currentViewProfile.getStickers().get(stickerGridEntryArrayList.size() * 3)));
            }
            else {

                gridEntry.setEntry1(Entry.getEntryFromSticker(RKSyncData.currentViewProfile.getStickers().get(stickerGridEntryArrayList.size() * 3)));
                gridEntry.setEntry2(Entry.getEntryFromSticker(RKSyncData.currentViewProfile.getStickers().get((stickerGridEntryArrayList.size() * 3) + 1)));
            }
            // End of if/else;

            stickerGridEntryArrayList.add(gridEntry);
        } // End of if.

        // Challenge rows are shown by default. The active tab's indicator gets the drawable named
        // unselected, the same pairing the tab handlers in onClick use. The sticker indicator is
        // not touched here.
        ivEntriesTabChallenge.setImageResource(R.drawable.img_profile_entries_tab_unselected);
        entryGridArrayAdapter.clear();
        entryGridArrayAdapter.setData(challengeGridEntryArrayList);
    }

    /**
     * Runs once the chosen path is in RKSyncData.selectedProfileImagePath. It re-enables the image
     * that was disabled when the chooser opened. When the path is still empty, because nothing was
     * stored after the tap cleared it, it does nothing more.
     */
    public static void setIvProfileImage() {

        ivProfileImage.setEnabled(true);

        if (!RKSyncData.selectedProfileImagePath.isEmpty()) {

            // The progress popup covers the screen during the upload, and tabHomeActivating stays
            // true until the callback clears it.
            ProgressBarVisible(MainActivity.mActionBarActivity, true);
            RKSyncData.tabHomeActivating = true;

            // Uploads the file as multipart with a name built from the static userId. The same id
            // is in the request path, so onCreate or onCreateView must already have set it.
            Ion.with(MainActivity.mActionBarActivity.getApplicationContext())
                    .load("http://api.backend.example/api/profile/UploadProfileImage/" + userId + "?key=YOUR_API_KEY")
                    .setMultipartParameter("name", "profile_" + userId)
                    .setMultipartParameter("mimeType", "image/png")
                    .setMultipartFile("profile_" + userId + ".jpeg", new File(RKSyncData.selectedProfileImagePath))
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {

                            // The local file is deleted only when the settings say not to keep
                            // pictures and the image is marked for deletion. This check runs
                            // whether or not the upload succeeded.
                            if (!RKSyncData.savePicsToPhone && RKSyncData.deleteImage) {

                                File file = new File(RKSyncData.selectedProfileImagePath);
                                file.delete();
                            }
                            // End of if.

                            ProgressBarVisible(MainActivity.mActionBarActivity, false);
                            RKSyncData.tabHomeActivating = false;

                            // On failure the result is null and the previous image string stays.
                            // Otherwise the server's reply becomes the new image string, and its
                            // quotes are stripped on the next load.
                            if (result != null) RKSyncData.currentViewProfile.setProfileImage(result);

                            // Reloads from the stored string in both cases, so after a failed
                            // upload the old image is fetched again.
                            Ion.with(MainActivity.mActionBarActivity)
                                    .load(RKSyncData.currentViewProfile.getProfileImage().replace(" ", "%20").replace("\"", ""))
                                    .setHeader("Content-Type", "application/json")
                                    .noCache()
                                    .withBitmap()
                                    .placeholder(R.drawable.img_load_error)
                                    .error(R.drawable.img_upload_profile)
                                    .intoImageView(ivProfileImage);
                        } // End of onCompleted().
                    });
        } // End of if.
    }

    /**
     * Navigation branches set dismiss, so an open notification popup closes after the switch. The
     * follow and unfollow requests, the entries tabs, the pictures count and the image chooser
     * leave the popup open.
     */
    @Override
    public void onClick(View view) {

        boolean dismiss = false;

        if (view == ibTabHome) {

            dismiss = true;

            // Only the home tab sets tabHomeActivating to true. The other navigation branches
            // clear it, except the pictures count, which leaves it unchanged.
            RKSyncData.tabHomeActivating = true;

            mParentFragment.switchFragment(FragmentHome.newInstance(mParentFragment), TAG);

        }
        else if (view == ibTabSchwag) {

            dismiss = true;

            RKSyncData.tabHomeActivating = false;

            mParentFragment.switchFragment(FragmentPreSchwag.newInstance(mParentFragment), TAG);
        }
        else if (view == ibTabCamera) {

            dismiss = true;

            RKSyncData.tabHomeActivating = false;

            mParentFragment.switchFragment(FragmentCamera.newInstance(mParentFragment, false), TAG);
        }
        else if (view == ibTabRaskils) {

            dismiss = true;

            RKSyncData.tabHomeActivating = false;

            mParentFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), TAG);
        }
        else if (view == ibTabSkull) {

            dismiss = true;

            // On one's own profile the skull tab does nothing beyond closing the popup. Otherwise
            // it opens the pictures grid with user id 0.
            if (RKSyncData.currentViewUserRelationship != 2) {

                RKSyncData.tabHomeActivating = false;

                mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0), TAG);
            }
            // End of if.
        }
        else if (view == ibFollow) {

            // The button's tag holds its state: "follow" sends a POST, "following" sends a DELETE
            // with the same follower and followed ids, and "logout" opens settings.
            if (ibFollow.getTag().equals("follow")) {

                // Disabled until the reply arrives, so repeated taps don't send duplicate
                // requests. The callback re-enables it after both success and failure.
                ibFollow.setEnabled(false);

                JsonObject relationship = new JsonObject();
                relationship.addProperty("follower", RKSyncData.currentUser.getUserId());
                relationship.addProperty("followed", RKSyncData.currentViewProfile.getId());

                Ion.with(getActivity().getApplicationContext())
                        .load("http://api.backend.example/api/Follower")
                        .setHeader("Content-Type", "application/json")
                        .setJsonObjectBody(relationship)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String state) {

                                // Only the exact body "true" counts as success. A null state from
                                // a failed request, or any other body, shows the no-network popup
                                // and leaves the tag unchanged. On success only this button's
                                // image and tag change; ibFollowPremium keeps its old tag.
                                if ("true".equals(state)) {

                                    ibFollow.setImageResource(R.drawable.btn_profile_following);
                                    ibFollow.setTag("following");

                                    RKSyncData.currentViewUserRelationship = 1;
                                }
                                else {

                                    try {

                                        // Passing false makes PopUpNotification replace any popup
                                        // that is already open.
                                        PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
                                    } catch (Exception notificationExcep) {

                                        notificationExcep.printStackTrace();
                                    } // End of try/catch.
                                } // End of if/else.

                                ibFollow.setEnabled(true);

                            } // End of onCompleted().
                        });
            }
            else if (ibFollow.getTag().equals("following")) {

                ibFollow.setEnabled(false);

                JsonObject relationship = new JsonObject();
                relationship.addProperty("follower", RKSyncData.currentUser.getUserId());
                relationship.addProperty("followed", RKSyncData.currentViewProfile.getId());

                Ion.with(getActivity().getApplicationContext())
                        .load("DELETE", "http://api.backend.example/api/Follower")
                        .setHeader("Content-Type", "application/json")
                        .setJsonObjectBody(relationship)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String state) {

                                if ("true".equals(state)) {

                                    ibFollow.setImageResource(R.drawable.btn_profile_follow);
                                    ibFollow.setTag("follow");

                                    // Relationship 0 means not followed, which matches the
                                    // "follow" tag just set.
                                    RKSyncData.currentViewUserRelationship = 0;
                                }
                                else {

                                    try {

                                        PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
                                    }
                                    catch (Exception notificationExcep) {

                                        notificationExcep.printStackTrace();
                                    } // End of try/catch.
                                } // End of if/else.

                                ibFollow.setEnabled(true);

                            } // End of onCompleted().
                        });
            }
            else if (ibFollow.getTag().equals("logout")) {

                dismiss = true;

                RKSyncData.tabHomeActivating = false;

                mParentFragment.switchFragment(FragmentSettings.newInstance(mParentFragment), TAG);
            } // End of if/else.
        }
        else if ((view == tvNumberOfStoked) || (view == tvNumberOfStokedName)) {

            dismiss = true;

            RKSyncData.tabHomeActivating = false;

            // Opens the follower list for userId, which on one's own profile is the signed-in
            // user's id set in onCreateView.
            mParentFragment.switchFragment(FragmentProfileFollowers.newInstance(mParentFragment, userId), TAG);
        }
        else if (view == ibFollowPremium) {

            // Handles follow, unfollow and settings the same way as ibFollow, but changes only the
            // premium header's button.
            if (ibFollowPremium.getTag().equals("follow")) {

                ibFollowPremium.setEnabled(false);

                JsonObject relationship = new JsonObject();
                relationship.addProperty("follower", RKSyncData.currentUser.getUserId());
                relationship.addProperty("followed", RKSyncData.currentViewProfile.getId());

                Ion.with(getActivity().getApplicationContext())
                        .load("http://api.backend.example/api/Follower")
                        .setHeader("Content-Type", "application/json")
                        .setJsonObjectBody(relationship)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String state) {

                                if ("true".equals(state)) {

                                    ibFollowPremium.setImageResource(R.drawable.btn_profile_following);
                                    ibFollowPremium.setTag("following");

                                    RKSyncData.currentViewUserRelationship = 1;
                                }
                                else {

                                    try {

                                        PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
                                    }
                                    catch (Exception notificationExcep) {

                                        notificationExcep.printStackTrace();
                                    } // End of try/catch.
                                } // End of if/else.

                                ibFollowPremium.setEnabled(true);

                            } // End of onCompleted().
                        });
            }
            else if (ibFollowPremium.getTag().equals("following")) {

                ibFollowPremium.setEnabled(false);

                JsonObject relationship = new JsonObject();
                relationship.addProperty("follower", RKSyncData.currentUser.getUserId());
                relationship.addProperty("followed", RKSyncData.currentViewProfile.getId());

                Ion.with(getActivity().getApplicationContext())
                        .load("DELETE", "http://api.backend.example/api/Follower")
                        .setHeader("Content-Type", "application/json")
                        .setJsonObjectBody(relationship)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String state) {

                                if ("true".equals(state)) {

                                    ibFollowPremium.setImageResource(R.drawable.btn_profile_follow);
                                    ibFollowPremium.setTag("follow");

                                    RKSyncData.currentViewUserRelationship = 0;
                                }
                                else {

                                    try {

                                        PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
                                    }
                                    catch (Exception notificationExcep) {

                                        notificationExcep.printStackTrace();
                                    } // End of try/catch.
                                } // End of if/else.

                                ibFollowPremium.setEnabled(true);
                            } // End of onCompleted().
                        });
            }
            else if (ibFollowPremium.getTag().equals("logout")) {

                dismiss = true;

                RKSyncData.tabHomeActivating = false;

                mParentFragment.switchFragment(FragmentSettings.newInstance(mParentFragment), TAG);
            } // End of if/else.
        }
        else if (view == ibEntriesTabSticker) {

            // Switching tabs clears the adapter and hands it the prebuilt sticker rows; no row is
            // rebuilt.
            entryGridArrayAdapter.clear();
            entryGridArrayAdapter.setData(stickerGridEntryArrayList);

            // The tapped tab's indicator takes the drawable named unselected and the other tab
            // takes the selected one, which matches the default set in reloadScreen.
            ivEntriesTabSticker.setImageResource(R.drawable.img_profile_entries_tab_unselected);
            ivEntriesTabChallenge.setImageResource(R.drawable.img_profile_entries_tab_selected);
        }
        else if (view == ibEntriesTabChallenge) {

            entryGridArrayAdapter.clear();
            entryGridArrayAdapter.setData(challengeGridEntryArrayList);

            ivEntriesTabSticker.setImageResource(R.drawable.img_profile_entries_tab_selected);
            ivEntriesTabChallenge.setImageResource(R.drawable.img_profile_entries_tab_unselected);
        }
        else if ((view == tvNumberOfPics) || (view == tvNumberOfPicsName)) {

            // The flag picks either the pictures grid or the plain profile screen for userId. This
            // branch neither closes the popup nor changes tabHomeActivating.
            if (RKSyncData.goToProfileEntriesGridFromPicturesGrid) {

                mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, userId), TAG);
            }
            else {

                mParentFragment.switchFragment(FragmentProfile.newInstance(mParentFragment, userId), TAG);
            }
            // End of if/else.
        }
        else if ((view == tvMyGearMy) || (view == tvMyGearGear)) {

            dismiss = true;

            RKSyncData.tabHomeActivating = false;

            mParentFragment.switchFragment(FragmentProfileMyGear.newInstance(mParentFragment, userId), TAG);
        }
        else if (view == ivProfileImage) {

            // Uses the premium button's tag as the own-profile check, because onCreateView tags
            // both buttons "logout" only for relationship 2.
            if (ibFollowPremium.getTag().toString().equals("logout")) {

                // Stays disabled until setIvProfileImage runs after the chooser returns, which
                // blocks a second chooser in the meantime.
                ivProfileImage.setEnabled(false);

                // The path is cleared first, so setIvProfileImage can tell from an empty path that
                // no new image was stored.
                RKSyncData.currentScreen = 3;
                RKSyncData.selectedProfileImagePath = "";

                Intent pickIntent = new Intent();
                pickIntent.setType("image/*");
                pickIntent.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser offers gallery pickers from pickIntent, plus the camera capture
                // intent added through EXTRA_INITIAL_INTENTS.
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Intent chooserIntent = Intent.createChooser(pickIntent, "Select or pick a image...");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,new Intent[]{takePhotoIntent});

                // Started from the activity rather than the fragment, so the result arrives in the
                // activity's onActivityResult under REQUEST_PROFILE_IMAGE.
                getActivity().startActivityForResult(chooserIntent, MainActivity.REQUEST_PROFILE_IMAGE);
            }
            // End of if.
        }
        // End of if/else.

        if (dismiss && (popupNotificationWindow != null && popupNotificationWindow.isShowing())) {

            // Closes a notification left from a failed follow request when this screen is being
            // left.
            popupNotificationWindow.dismiss();
        } // End of if.
    }

    /**
     * Adds nothing beyond the base class behaviour.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }
    //endregion

    //region Private Method(s)
    private void PopUpNotification(String title, String body, boolean noNetworkConnection) {

        // noNetworkConnection decides how an existing popup is handled. False always replaces it.
        // True keeps a popup that is showing and skips the new message, so identical warnings
        // don't stack. A popup that is dismissed or was never shown is rebuilt in both cases.
        boolean canShow = true;

        if (popupNotificationWindow != null) {

            if (!noNetworkConnection) {

                popupNotificationWindow.dismiss();
            }
            else if (popupNotificationWindow.isShowing()) {

                canShow = false;
            }
            // End of if/else.
        } // End of if.

        if (canShow) {

            //instantiate the popup notificationWindow layout
            notificationLayoutInflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
            // Built with focusable set to false. Besides ibOK, the navigation branches in onClick
            // and the next call that replaces it dismiss it.
            popupNotificationWindow = new PopupWindow(popupNotificationView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

            //creating the notificationView components
            tvTitleNotification = (TextView) popupNotificationView.findViewById(R.id.tv_title_notification); // title
            tvBodyNotification = (TextView) popupNotificationView.findViewById(R.id.tv_body_notification); // body
            ibOK = (ImageButton) popupNotificationView.findViewById(R.id.ib_ok); // button

            tvTitleNotification.setText(title);
            tvBodyNotification.setText(body);

            //listener for button
            ibOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    popupNotificationWindow.dismiss();
                } // End of onClick().
            });

            // A RuntimeException while showing is printed and swallowed here, so the follow
            // callback goes on to re-enable its button.
            try {

                popupNotificationWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            } // End of try.
            catch (RuntimeException e) {

                e.printStackTrace();
            } // End of try/catch.
        } // End of if.
    }

    /**
     * Shows or hides the full-screen progress popup. currentActivity must be an Activity, because
     * showing casts it to one to get its decor view.
     */
    private static void ProgressBarVisible(Context currentActivity, boolean setVisible) {

        // Any earlier window is dismissed first, so repeated show calls leave at most one progress
        // popup on screen.
        if (popupProgressBarWindow != null)
            popupProgressBarWindow.dismiss();

        if (setVisible) {

            // The flag in RKSyncData mirrors whether this popup is up.
            RKSyncData.popupProgressIsShowing = true;

            //instantiate the popup progress bar layout
            progressBarLayoutInflater = (LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupProgressBarView = progressBarLayoutInflater.inflate(R.layout.progress_bar_layout, null);
            // MATCH_PARENT in both directions lays the progress view over the whole window while
            // the upload runs.
            popupProgressBarWindow = new PopupWindow(popupProgressBarView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

            //creating the progress bar component
            progressBar = (ProgressBar) popupProgressBarView.findViewById(R.id.progressBar); // progress bar

            popupProgressBarWindow.showAtLocation(((Activity) currentActivity).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
        else {

            RKSyncData.popupProgressIsShowing = false;

            // Hiding keeps the window object, so the next show call dismisses it again before
            // building a new one.
            popupProgressBarWindow.dismiss();
        } // End of if/else.
    }
    //endregion
}
