/*
 * Fills a list with one row per Sticker. getView inflates a row, loads the sticker image from its
 * URL with Ion, shows the name, the description and a shortened sport name, and attaches click
 * handlers. Tapping the image, name or description opens FragmentGetAChallengeOrSticker for that
 * sticker. The get-it button opens a full-screen pre-camera popup, posts a follower link between
 * the current user and the sticker's sponsor, and records the chosen sticker in shared RKSyncData
 * fields.
 */
package com.valdetia.raskils.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Sport;
import com.valdetia.raskils.model.Sticker;
import com.valdetia.raskils.raskils.FragmentCamera;
import com.valdetia.raskils.raskils.FragmentGetAChallengeOrSticker;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.FragmentSwag;
import com.valdetia.raskils.raskils.MainActivity;
import com.valdetia.raskils.raskils.RKSyncData;
import com.valdetia.raskils.utils.Log;

import java.util.ArrayList;

public class StickerAdapter extends ArrayAdapter<Sticker> {

    private final LayoutInflater mInflater;
    /**
     * Kept because the popup is shown on this activity's window (its decor view), which the
     * application context passed to the superclass cannot supply.
     */
    private Activity mActivity;
    /**
     * Static, so every StickerAdapter instance shares one popup reference; PopupPreCamera
     * dismisses whatever it holds before replacing it.
     */
    public static PopupWindow popupPreCameraWindow = null;
    private View popupPreCameraView;
    private LayoutInflater preCameraLayoutInflater;

    /**
     * Rows are inflated through the application context, while the activity itself is used only
     * for the popup and the follower request.
     */
    public StickerAdapter(Activity activity) {
        super(activity.getApplicationContext(), R.layout.list_challenges_row);
        this.mActivity = activity;
        this.mInflater = (LayoutInflater) activity.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends each sticker after whatever the adapter already holds, without clearing it first; a
     * null list leaves the adapter unchanged.
     */
    public void setData(ArrayList<Sticker> data) {
        if (data != null) {
            for (Sticker appEntry : data) {
                add(appEntry);
            }
        }
    }

    /**
     * Inflates a fresh row on every call and discards the view passed in, so ViewHolder only
     * groups this row's widgets locally and is never stored as a tag.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();
        view = mInflater.inflate(R.layout.list_challenges_row, null);
        holder.ibColorUrl = (ImageButton) view.findViewById(R.id.ib_challenge_color_url);
        holder.tvStickerName = (TextView) view.findViewById(R.id.tv_challenge_name);
        holder.tvStickerDescription = (TextView) view.findViewById(R.id.tv_challenge_description);
        holder.tvStickerSportName = (TextView) view.findViewById(R.id.tv_sport_challenge_sticker);
        holder.ibGetIt = (ImageButton) view.findViewById(R.id.ib_get_it_in_challenge);


        final Sticker item = getItem(position);
        // The URL is cleaned the same way for the log and for the load: spaces become %20 and
        // double quotes are stripped, so a quoted value like "my pic.png" becomes my%20pic.png.
        Log.d(item.getColorUrl().replace(" ", "%20").replace("\"", ""));
        // The timeout is 60 * 60 * 1000 ms, which is one hour; the same error image serves both as
        // the loading placeholder and as the failure image.
        Ion.with(getContext().getApplicationContext())
                .load(item.getColorUrl().replace(" ", "%20").replace("\"", ""))
                .setTimeout(60 * 60 * 1000)
                .withBitmap()
                .placeholder(R.drawable.img_load_error)
                .placeholder(R.drawable.img_load_error)
                .error(R.drawable.img_load_error)
                .intoImageView(holder.ibColorUrl);


        holder.tvStickerName.setText(item.getName());
        holder.tvStickerDescription.setText(item.getDescription());
        String sportName = Sport.getSportName(item.getSportId());
        // Names longer than 11 characters keep their first 9 characters plus "...", so a 13-letter
        // name shows as 12 characters, while an 11-character name is shown whole.
        if (sportName.length() > 11)
            sportName = sportName.substring(0, 9).concat("...");
        holder.tvStickerSportName.setText(sportName);
        // The image, name and description all run the same action: open the detail fragment for
        // this row's sticker, passing FragmentHome's parent fragment, a null slot and the code 2
        // as given.
        holder.ibColorUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.PlaceholderFragment.switchFragment(FragmentGetAChallengeOrSticker.newInstance(FragmentHome.mParentFragment, null, item, 2), "FragmentHome");
            }
        });
        holder.tvStickerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.PlaceholderFragment.switchFragment(FragmentGetAChallengeOrSticker.newInstance(FragmentHome.mParentFragment, null, item, 2), "FragmentHome");
            }
        });
        holder.tvStickerDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.PlaceholderFragment.switchFragment(FragmentGetAChallengeOrSticker.newInstance(FragmentHome.mParentFragment, null, item, 2), "FragmentHome");
            }
        });

        holder.ibGetIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is shown before the POST is sent, and the callback ignores both the
                // result and any exception, so the popup never waits on or reacts to the network.
                PopupPreCamera(mActivity);
                JsonObject body = new JsonObject();
                // The JSON body links the signed-in user as follower with this sticker's sponsor
                // as followed.
                body.addProperty("follower", RKSyncData.currentUser.getUserId());
                body.addProperty("followed", item.getSponsorId());
                Ion.with(mActivity.getApplicationContext())
                        .load("http://api.sportsapp.example/api/Follower")
                        .setHeader("Content-Type", "application/json")
                        .setJsonObjectBody(body)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                            }
                        });

                // These shared fields carry the selection to later screens: the popup is marked as
                // showing, this sticker's id becomes current, and the challenge index is reset to
                // 0.
                RKSyncData.popupPreCameraInSwagStickerIsShowing = true;
                RKSyncData.currentStickerIndex = item.getStickerId();
                RKSyncData.currentChallengeIndex = 0;

            }
        });

        return view;
    }


    /**
     * Plain bundle of one row's widgets, filled in getView and dropped when that call returns.
     */
    public static class ViewHolder {
        ImageButton ibColorUrl;
        TextView tvStickerName;
        TextView tvStickerDescription;
        TextView tvStickerSportName;
        ImageButton ibGetIt;
    }

    @Override
    public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
    }
        /**
         * Keeps at most one tracked popup: any showing popup in the static field is dismissed
         * first, then a new one is built and stored. The flag is never changed, so the build
         * branch runs on every call.
         */
        private void PopupPreCamera(Activity activity) {
            boolean showPopupWindow = true; // always true

            if (popupPreCameraWindow != null && popupPreCameraWindow.isShowing())
                popupPreCameraWindow.dismiss();
            if (showPopupWindow) {
                preCameraLayoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                popupPreCameraView = preCameraLayoutInflater.inflate(R.layout.pop_up_pre_camera, null);
                // MATCH_PARENT in both directions makes the popup cover the screen, and false
                // makes it non-focusable.
                popupPreCameraWindow = new PopupWindow(popupPreCameraView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, false); // displays as a pop up
                ImageButton ibChooseExisting = (ImageButton) popupPreCameraView.findViewById(R.id.ib_pre_camera_choose_existing);
                // The choose-existing listener is built from this new popup and from
                // FragmentSwag's parent fragment and tag.
                ibChooseExisting.setOnClickListener(FragmentCamera.chooseExistingListener(popupPreCameraWindow, FragmentSwag.mParentFragment, FragmentSwag.TAG));
                // Anchored to the activity's decor view and centred with no x or y offset.
                popupPreCameraWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            }
    }
}
