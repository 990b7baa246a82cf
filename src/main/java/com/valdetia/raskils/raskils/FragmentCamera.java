/*
 * Lets the user pick or shoot a picture, choose a sport and caption, and upload it as a multipart
 * post. The picture's presence, path and delete flag live in RKSyncData rather than in this
 * fragment, so a picture chosen earlier survives leaving the tab and is shown again by
 * onCreateView. Control runs from a button click to a system picker or the camera, back through
 * onActivityResult into showPicture, then from post to the Ion upload. The upload callback clears
 * the shared picture and challenge or sticker state and switches to the home fragment.
 */
package com.valdetia.raskils.raskils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.adapter.PostArrayAdapter;
import com.valdetia.raskils.model.Sport;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * The camera tab: choose an existing picture or take one, add a caption and one of the user's
 * sports, and post it for RKSyncData.currentUser. When "Get it" chose a challenge or sticker
 * (RKSyncData.currentChallengeIndex / currentStickerIndex, catalogue ids, 0 when none), the post
 * is that challenge's or sticker's entry. After posting, The UP opens.
 *
 * The picture comes back through MainActivity.onActivityResult, which hands REQUEST_PICTURE on to
 * the current fragment. RKSyncData.pictureTaken tells whether a picture is ready,
 * currentImagePath is its file and deleteImage whether that file is the app's own (a shot or a
 * copy) to delete after posting unless savePicsToPhone.
 */
public class FragmentCamera extends Fragment implements View.OnClickListener {

    public static final String TAG = "FragmentCamera";

    /** Request code of the picture chooser and of the camera. */
    public static final int REQUEST_PICTURE = 8;

    /**
     * Static, so all instances share one value. Each onCreate that has arguments overwrites it,
     * and the tab buttons pass it on to the next screen's newInstance.
     */
    public static MainActivity.PlaceholderFragment mParentFragment;

    /** true: start by choosing an existing picture (the pre-camera popup's button). */
    private boolean chooseExisting = false;

    private ImageButton ibTabHome, ibTabSchwag, ibTabCamera, ibTabRaskils, ibTabSkull;
    private ImageButton ibChooseExisting, ibTakePicture, ibPost;
    private ImageView ivPicture;
    private EditText etCaption;
    private Spinner spSports;
    private TextView tvEntry;
    private ProgressBar pbPosting;

    /** Sport ids in the order of the spinner rows. */
    private ArrayList<Integer> sportIds = new ArrayList<Integer>();

    private PopupWindow popupNotificationWindow;
    private View popupNotificationView;
    private TextView tvTitleNotification, tvBodyNotification;
    private ImageButton ibOK;

    /**
     * The parent travels as a Serializable argument, read back in onCreate. When chooseExisting is
     * true, the picker opens as soon as the view is built.
     */
    public static final FragmentCamera newInstance(MainActivity.PlaceholderFragment parentFragment, boolean chooseExisting) {
        FragmentCamera f = new FragmentCamera();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mParentFragment", parentFragment);
        bundle.putBoolean("chooseExisting", chooseExisting);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Click listener for the pre-camera popup's choose-existing button: dismisses the popup,
     * lowers its flags and opens this screen on the picture chooser.
     */
    public static View.OnClickListener chooseExistingListener(final PopupWindow popup,
            final MainActivity.PlaceholderFragment parentFragment, final String tag) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // All four pre-camera popup flags are cleared whichever popup was showing, so no
                // screen keeps believing one is still open.
                RKSyncData.popupPreCameraInSwagChallengeIsShowing = false;
                RKSyncData.popupPreCameraInSwagStickerIsShowing = false;
                RKSyncData.popupPreCameraInGetChallengeOrStickerIsShowing = false;
                RKSyncData.popupPreCameraInChallengeStickerIsShowing = false;
                RKSyncData.tabHomeActivating = false;
                PostArrayAdapter.challengeOrStickActive = false;
                // The caller's tag is passed through, not this class's TAG.
                MainActivity.PlaceholderFragment.switchFragment(newInstance(parentFragment, true), tag);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments, as when the fragment is not created through newInstance,
        // mParentFragment keeps the value set by the last instance and chooseExisting stays false.
        if (getArguments() != null) {
            mParentFragment = (MainActivity.PlaceholderFragment) getArguments().getSerializable("mParentFragment");
            chooseExisting = getArguments().getBoolean("chooseExisting");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_camera, container, false);

        ibTabHome = (ImageButton) v.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton) v.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton) v.findViewById(R.id.ib_tab_camera);
        ibTabRaskils = (ImageButton) v.findViewById(R.id.ib_tab_raskils);
        ibTabSkull = (ImageButton) v.findViewById(R.id.ib_tab_skull);

        ivPicture = (ImageView) v.findViewById(R.id.iv_camera_picture);
        ibChooseExisting = (ImageButton) v.findViewById(R.id.ib_camera_choose_existing);
        ibTakePicture = (ImageButton) v.findViewById(R.id.ib_camera_take_picture);
        etCaption = (EditText) v.findViewById(R.id.et_camera_caption);
        spSports = (Spinner) v.findViewById(R.id.sp_camera_sports);
        tvEntry = (TextView) v.findViewById(R.id.tv_camera_entry);
        ibPost = (ImageButton) v.findViewById(R.id.ib_camera_post);
        pbPosting = (ProgressBar) v.findViewById(R.id.pb_camera_posting);

        // the user's sports
        sportIds.clear();
        // sportIds and sportNames are filled in the same loop, so spinner row i maps to
        // sportIds.get(i). For example, sports with ids 3 and 7 give rows 0 and 1, and choosing
        // row 1 posts sportid 7.
        ArrayList<String> sportNames = new ArrayList<String>();
        for (Sport sport : RKSyncData.listSports) {
            sportIds.add(sport.getSportId());
            sportNames.add(Sport.getSportName(sport.getSportId()));
        }
        ArrayAdapter<String> sportsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sportNames);
        sportsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSports.setAdapter(sportsAdapter);

        // what the post will be the entry for, if anything
        if (RKSyncData.currentChallengeIndex != 0) {
            // The challenge is tested first, so when both indexes are non-zero the label says
            // challenge. Both ids are still sent by post.
            tvEntry.setText("ENTRY FOR THE CHALLENGE");
            tvEntry.setVisibility(View.VISIBLE);
        } else if (RKSyncData.currentStickerIndex != 0) {
            tvEntry.setText("ENTRY FOR THE STICKER");
            tvEntry.setVisibility(View.VISIBLE);
        } else {
            tvEntry.setVisibility(View.GONE);
        }

        // a picture chosen earlier and not posted yet
        if (RKSyncData.pictureTaken) {
            // The file at currentImagePath is decoded again each time the view is rebuilt. The
            // bitmap itself is not kept.
            showPicture();
        }

        ibChooseExisting.setOnClickListener(this);
        ibTakePicture.setOnClickListener(this);
        ibPost.setOnClickListener(this);
        ibTabHome.setOnClickListener(this);
        ibTabSchwag.setOnClickListener(this);
        ibTabCamera.setOnClickListener(this);
        ibTabRaskils.setOnClickListener(this);
        ibTabSkull.setOnClickListener(this);

        if (chooseExisting) {
            // The flag is lowered before the picker opens, so a later onCreateView of this same
            // instance does not open the chooser again.
            chooseExisting = false;
            chooseExistingPicture();
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // Any click other than Post closes an open notification. Post leaves it, because post
        // dismisses the old popup itself whenever it shows a new one.
        boolean dismissPopUpNotification = true;

        if (v == ibTabHome) {
            // Only the way to Home raises tabHomeActivating. Every other tab lowers it.
            RKSyncData.tabHomeActivating = true;
            MainActivity.PlaceholderFragment.switchFragment(FragmentHome.newInstance(mParentFragment), TAG);
        } else if (v == ibTabSchwag) {
            RKSyncData.tabHomeActivating = false;
            MainActivity.PlaceholderFragment.switchFragment(FragmentPreSchwag.newInstance(mParentFragment), TAG);
        } else if (v == ibTabCamera) {
            // already on this tab
        } else if (v == ibTabRaskils) {
            RKSyncData.tabHomeActivating = false;
            MainActivity.PlaceholderFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), TAG);
        } else if (v == ibTabSkull) {
            RKSyncData.tabHomeActivating = false;
            MainActivity.PlaceholderFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0), TAG);
        } else if (v == ibChooseExisting) {
            chooseExistingPicture();
        } else if (v == ibTakePicture) {
            takePicture();
        } else if (v == ibPost) {
            dismissPopUpNotification = false;
            post();
        }

        if (dismissPopUpNotification && popupNotificationWindow != null && popupNotificationWindow.isShowing()) {
            popupNotificationWindow.dismiss();
        }
    }

    /** Opens the picture chooser (ACTION_GET_CONTENT, image/*). */
    private void chooseExistingPicture() {
        Intent chooseImage = new Intent();
        chooseImage.setType("image/*");
        chooseImage.setAction(Intent.ACTION_GET_CONTENT);
        // Started on the activity rather than on this fragment, so the result reaches
        // MainActivity.onActivityResult first. The picker and the camera share REQUEST_PICTURE, so
        // one handler covers both.
        MainActivity.mActionBarActivity.startActivityForResult(Intent.createChooser(chooseImage, "Select a picture..."), REQUEST_PICTURE);
    }

    /** Opens the camera, which returns its picture as a bitmap. */
    private void takePicture() {
        // No output file is passed, so the result comes back inside the returned Intent for
        // getImagePath to turn into a file.
        Intent takeImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        MainActivity.mActionBarActivity.startActivityForResult(takeImage, REQUEST_PICTURE);
    }

    /**
     * Reached through MainActivity.onActivityResult, whose getImagePath turns the picker's or the
     * camera's result into a file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, another request code or a null Intent returns early and leaves the
        // current picture and flags unchanged.
        if (requestCode != REQUEST_PICTURE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        RKSyncData.currentImagePath = ((MainActivity) getActivity()).getImagePath(data);
        RKSyncData.currentImageUri = Uri.fromFile(new File(RKSyncData.currentImagePath));
        // File.length is 0 for a file that does not exist, so an unreadable result leaves
        // pictureTaken false and leads to the popup. currentImagePath has already been overwritten
        // by then.
        RKSyncData.pictureTaken = new File(RKSyncData.currentImagePath).length() > 0;

        if (RKSyncData.pictureTaken) {
            showPicture();
        } else {
            PopUpNotification("RASKILS - No Picture", "Sorry Bro, that picture could not be read. Please choose another one.");
        }
    }

    /** Shows RKSyncData.currentImagePath, scaled down to about MainActivity.IMAGE_MAX_SIZE pixels. */
    private void showPicture() {
        // ivPicture is null until onCreateView has run. When decodeImage yields null, the view
        // keeps whatever image it showed before.
        Bitmap bitmap = ivPicture == null ? null : MainActivity.decodeImage(RKSyncData.currentImagePath, MainActivity.IMAGE_MAX_SIZE);
        if (bitmap != null) {
            ivPicture.setImageBitmap(bitmap);
        }
    }

    /** Posts the picture; without one, shows the notification popup. */
    private void post() {
        // The flag alone is not enough: the file is also checked for existence, because it can be
        // gone since the flag was set.
        if (!RKSyncData.pictureTaken || RKSyncData.currentImagePath == null || !new File(RKSyncData.currentImagePath).exists()) {
            PopUpNotification("RASKILS - No Picture", "Sorry Bro, choose or take a picture first.");
            return;
        }
        // Empty when RKSyncData.listSports is empty, in which case the spinner has no rows either.
        if (sportIds.isEmpty()) {
            PopUpNotification("RASKILS - No Sport Chosen", "Sorry Bro, pick your sports first.");
            return;
        }

        // getSelectedItemPosition returns -1 when nothing is selected. Taking the maximum with 0
        // falls back to the first sport.
        int sportId = sportIds.get(Math.max(spSports.getSelectedItemPosition(), 0));
        final File image = new File(RKSyncData.currentImagePath);

        // Post stays disabled while an upload runs, so a second tap cannot send the picture twice.
        // It is re-enabled only on failure, because success replaces the screen.
        ibPost.setEnabled(false);
        pbPosting.setVisibility(View.VISIBLE);

        // The file object is captured before the request, so the callback deletes that same file
        // even if the shared path changes meanwhile. When no challenge or sticker was chosen,
        // challengeid and stickerid go out as "0".
        Ion.with(getActivity().getApplicationContext())
                .load("http://api.photo-app.example/api/posts/Upload/" + RKSyncData.currentUser.getUserId())
                .setMultipartParameter("text", etCaption.getText().toString())
                .setMultipartParameter("sportid", String.valueOf(sportId))
                .setMultipartParameter("challengeid", String.valueOf(RKSyncData.currentChallengeIndex))
                .setMultipartParameter("stickerid", String.valueOf(RKSyncData.currentStickerIndex))
                .setMultipartFile("image", image)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Success means only that a JSON object came back. Its content is not
                        // inspected.
                        if (result != null) {
                            // A file is deleted only when it is the app's own (deleteImage) and
                            // the user does not keep pictures. A picture picked from the phone is
                            // left alone.
                            if (!RKSyncData.savePicsToPhone && RKSyncData.deleteImage) {
                                image.delete();
                            }

                            // The shared state is cleared even when the fragment is no longer
                            // attached, so the next camera screen starts empty and the next post
                            // is not an entry for the same challenge or sticker.
                            RKSyncData.currentChallengeIndex = 0;
                            RKSyncData.currentStickerIndex = 0;
                            RKSyncData.pictureTaken = false;
                            RKSyncData.currentImagePath = "";
                            RKSyncData.currentImageUri = null;
                            RKSyncData.deleteImage = false;

                            // The user may have left during the upload. isAdded keeps the callback
                            // from switching screens or touching views of a detached fragment.
                            if (isAdded()) {
                                // The UP, where the new post stands
                                RKSyncData.theUpSelected = true;
                                RKSyncData.tabHomeActivating = true;
                                MainActivity.PlaceholderFragment.switchFragment(FragmentHome.newInstance(mParentFragment), TAG);
                            }
                        } else if (isAdded()) {
                            ibPost.setEnabled(true);
                            pbPosting.setVisibility(View.GONE);
                            // UnknownHostException is read as no network. Any other failure,
                            // including a null result with no exception, gets the generic message.
                            if (e instanceof UnknownHostException) {
                                PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                            } else {
                                PopUpNotification("RASKILS - Something Went Wrong", "Your picture could not be posted. Please try again.");
                            }
                        }
                    }
                });
    }

    /**
     * Any earlier popup is dismissed first, so at most one shows at a time. The new window is not
     * focusable and is centred, with ibPost lending its window. getActivity is used here, so this
     * may only run while the fragment is attached, which the upload callback checks with isAdded.
     */
    private void PopUpNotification(String title, String body) {
        if (popupNotificationWindow != null) {
            popupNotificationWindow.dismiss();
        }

        LayoutInflater notificationLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
        popupNotificationWindow = new PopupWindow(popupNotificationView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);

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

        popupNotificationWindow.showAtLocation(ibPost, Gravity.CENTER, 0, 0);
    }
}
