/*
 * Fills a mixed list of section headers, challenges and stickers from ChallengeSticker items.
 * getView picks the row type from the item's title: an empty title gives a data row, any other
 * title a header image. Data rows branch on the object type: a challenge or sticker row loads its
 * image, shows its name and description, and on tap rebuilds a Challenge or Sticker from the item
 * to open FragmentGetAChallengeOrSticker. The get-it button shows a pre-camera popup, posts a
 * follow request to the sponsor, and writes the chosen id into RKSyncData. The popup field is
 * static, shared by all instances of this class.
 */
package com.valdetia.raskils.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Challenge;
import com.valdetia.raskils.model.ChallengeSticker;
import com.valdetia.raskils.model.Sport;
import com.valdetia.raskils.model.Sticker;
import com.valdetia.raskils.raskils.FragmentCamera;
import com.valdetia.raskils.raskils.FragmentChallengeSticker;
import com.valdetia.raskils.raskils.FragmentGetAChallengeOrSticker;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.RKSyncData;

import java.util.ArrayList;

public class ChallengeStickerAdapter extends ArrayAdapter<ChallengeSticker> {

	/**
	 * An Activity is needed for the popup's window; rows and image loads use the application
	 * context.
	 */
	private Activity mActivity;
	private final LayoutInflater mInflater;

	/**
	 * The layout id passed to super is ArrayAdapter's default only; getView inflates one of two
	 * row layouts itself.
	 */
	public ChallengeStickerAdapter(Activity c) {
		super(c.getApplicationContext(),
				R.layout.listview_challenge_sticker_row);
		mActivity = c;
		mInflater = (LayoutInflater) c.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Appends without clearing, so repeated calls duplicate rows; null adds nothing. Header items
	 * must be included in the list in the order they should appear, since getView renders items
	 * purely by position.
	 */
	public void setData(ArrayList<ChallengeSticker> data) {
		if (data != null) {
			for (ChallengeSticker appEntry : data) {
				add(appEntry);
			}
		}
	}

	/**
	 * Populate new items in the list.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder is filled only on the data-row path; header rows use just the title image.
		ViewHolder holder = new ViewHolder();

		View rowView;

		// getTitle() must not return null, because the check below calls equals on it.
		final ChallengeSticker item = getItem(position);

		// Items without a title are regular rows, the others are section headers
		if (item.getTitle().equals("")) {

			// Data rows are inflated fresh on every call regardless of the view passed in.
			rowView = mInflater.inflate(
					R.layout.listview_challenge_sticker_row, null);

			holder.ibColorUrl = (ImageButton) rowView
					.findViewById(R.id.ib_challenge_sticker_color_url);
			holder.tvChallengeStickerName = (TextView) rowView
					.findViewById(R.id.tv_challenge_sticker_name);
			holder.tvChallengeStickerDescription = (TextView) rowView
					.findViewById(R.id.tv_challenge_sticker_description);
			holder.ibGetIt = (ImageButton) rowView
					.findViewById(R.id.ib_get_it_in_challenge_sticker);

			holder.tvChallengeStickerSport = (TextView) rowView
					.findViewById(R.id.tv_sport_challenge_sticker);

			// The sport label is set for every data row, even one whose object type matches
			// neither branch below.
			String sport = Sport.getSportName(item.getSportId());
			// Shorten long sport names to fit the row
			if(sport.length() > 11)
			{
				// Names longer than 11 characters become their first 9 plus "...", e.g.
				// "Snowboarding" becomes "Snowboard..."; names of 11 or fewer stay whole.
				sport = sport.substring(0, 9).concat("...");
			}
			holder.tvChallengeStickerSport.setText(sport);

			// The match is exact and case-sensitive; an object type other than "Challenge" or
			// "Sticker" leaves the row with its sport label only, no image, text or listeners.
			if (item.getObjType().equals("Challenge")) {
				// Spaces are encoded as %20 and double quotes removed; the timeout is one hour in
				// milliseconds.
				Ion.with(getContext().getApplicationContext())
						.load(item.getColorUrl().replace(" ", "%20")
								.replace("\"", ""))
						.setTimeout(60 * 60 * 1000).withBitmap()
						.placeholder(R.drawable.img_load_error)
						.error(R.drawable.img_load_error)
						.intoImageView(holder.ibColorUrl);

				holder.tvChallengeStickerName.setText(item.getName());

				holder.tvChallengeStickerDescription.setText(item
						.getDescription());
				
				holder.ibColorUrl.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Rebuilds a Challenge from the row item, using the item id as both id and
						// challengeId. The title is not copied. The three challenge
						// listeners build the same object, so a new field must be added to all
						// three.
						Challenge challenge = new Challenge();
						
						challenge.setObjType(item.getObjType());
						challenge.setId(item.getId());
						challenge.setChallengeId(item.getId());
						challenge.setName(item.getName());
						challenge.setDescription(item.getDescription());
						challenge.setBrand(item.getBrand());
						challenge.setSportId(item.getSportId());
						challenge.setSponsorId(item.getSponsorId());
						challenge.setUrl(item.getUrl());
						challenge.setColorUrl(item.getColorUrl());
						challenge.setStartDate(item.getStartDate());
						challenge.setEndDate(item.getEndDate());

						FragmentHome.mParentFragment.switchFragment(FragmentGetAChallengeOrSticker.newInstance(FragmentHome.mParentFragment, challenge, null, 2), "FragmentHome");
					}
				});
				
				// Same Challenge copy as the image listener, opened with a null sticker.
				holder.tvChallengeStickerName.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Challenge challenge = new Challenge();
						
						challenge.setObjType(item.getObjType());
						challenge.setId(item.getId());
						challenge.setChallengeId(item.getId());
						challenge.setName(item.getName());
						challenge.setDescription(item.getDescription());
						challenge.setBrand(item.getBrand());
						challenge.setSportId(item.getSportId());
						challenge.setSponsorId(item.getSponsorId());
						challenge.setUrl(item.getUrl());
						challenge.setColorUrl(item.getColorUrl());
						challenge.setStartDate(item.getStartDate());
						challenge.setEndDate(item.getEndDate());

						FragmentHome.mParentFragment.switchFragment(FragmentGetAChallengeOrSticker.newInstance(FragmentHome.mParentFragment, challenge, null, 2), "FragmentHome");
					}
				});
				
				// Sets id before object type, unlike the other two; the order of these setters
				// does not change the result.
				holder.tvChallengeStickerDescription.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Challenge challenge = new Challenge();
						challenge.setId(item.getId());
						challenge.setObjType(item.getObjType());
						challenge.setChallengeId(item.getId());
						challenge.setName(item.getName());
						challenge.setDescription(item.getDescription());
						challenge.setBrand(item.getBrand());
						challenge.setSportId(item.getSportId());
						challenge.setSponsorId(item.getSponsorId());
						challenge.setUrl(item.getUrl());
						challenge.setColorUrl(item.getColorUrl());
						challenge.setStartDate(item.getStartDate());
						challenge.setEndDate(item.getEndDate());
						
						FragmentHome.mParentFragment.switchFragment(FragmentGetAChallengeOrSticker.newInstance(FragmentHome.mParentFragment, challenge, null, 2), "FragmentHome");
					}
				});

				// Shows the popup first; the follow request is sent asynchronously and its
				// response and any error are ignored.
				holder.ibGetIt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PopupPreCamera(mActivity);
						String urlFollower = "http://api.sportapp.example/api/Follower";
						JsonObject json = new JsonObject();
						json.addProperty("follower", RKSyncData.currentUser.getUserId());
						json.addProperty("followed", item.getSponsorId());

						Ion.with(mActivity.getApplicationContext())
							.load(urlFollower).setHeader("Content-Type", "application/json")
							.setJsonObjectBody(json).asString()
							.setCallback(new FutureCallback<String>() {
	
								@Override
								public void onCompleted(Exception arg0, String arg1) {
									// Response is ignored
	
									}
						});

						// For a challenge the chosen id goes into the challenge index and the
						// sticker index is zeroed, the reverse of the sticker branch, so only one
						// index names the selection.
						RKSyncData.popupPreCameraInChallengeStickerIsShowing = true;
						RKSyncData.currentChallengeIndex = item.getId();
						RKSyncData.currentStickerIndex = 0;

					}
				});

			} else if (item.getObjType().equals("Sticker")) {
				// Loads the sticker image exactly as the challenge branch does.
				Ion.with(getContext().getApplicationContext())
						.load(item.getColorUrl().replace(" ", "%20")
								.replace("\"", ""))
						.setTimeout(60 * 60 * 1000).withBitmap()
						.placeholder(R.drawable.img_load_error)
						.error(R.drawable.img_load_error)
						.intoImageView(holder.ibColorUrl);

				holder.tvChallengeStickerName.setText(item.getName());

				holder.tvChallengeStickerDescription.setText(item
						.getDescription());
				
				// Builds a Sticker rather than a Challenge, with the item id as both id and
				// stickerId, and opens it with a null challenge; the title is not copied.
				holder.ibColorUrl.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Sticker sticker = new Sticker();
						sticker.setObjType(item.getObjType());
						sticker.setId(item.getId());
						sticker.setStickerId(item.getId());
						sticker.setName(item.getName());
						sticker.setDescription(item.getDescription());
						sticker.setBrand(item.getBrand());
						sticker.setSportId(item.getSportId());
						sticker.setSponsorId(item.getSponsorId());
						sticker.setUrl(item.getUrl());
						sticker.setColorUrl(item.getColorUrl());
						sticker.setStartDate(item.getStartDate());
						sticker.setEndDate(item.getEndDate());
						
						FragmentHome.mParentFragment
						.switchFragment(
								FragmentGetAChallengeOrSticker
										.newInstance(
												FragmentHome.mParentFragment,
												null, sticker, 2),
								"FragmentHome");
					}
				});
				
				
				// Identical to the image listener; a field added to the Sticker copy must be added
				// in all three sticker listeners.
				holder.tvChallengeStickerName.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Sticker sticker = new Sticker();
						sticker.setObjType(item.getObjType());
						sticker.setId(item.getId());
						sticker.setStickerId(item.getId());
						sticker.setName(item.getName());
						sticker.setDescription(item.getDescription());
						sticker.setBrand(item.getBrand());
						sticker.setSportId(item.getSportId());
						sticker.setSponsorId(item.getSponsorId());
						sticker.setUrl(item.getUrl());
						sticker.setColorUrl(item.getColorUrl());
						sticker.setStartDate(item.getStartDate());
						sticker.setEndDate(item.getEndDate());
						
						FragmentHome.mParentFragment
						.switchFragment(
								FragmentGetAChallengeOrSticker
										.newInstance(
												FragmentHome.mParentFragment,
												null, sticker, 2),
								"FragmentHome");
						

					}
				});
				
				// Third copy of the same Sticker construction and switch.
				holder.tvChallengeStickerDescription.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Sticker sticker = new Sticker();
						sticker.setObjType(item.getObjType());
						sticker.setId(item.getId());
						sticker.setStickerId(item.getId());
						sticker.setName(item.getName());
						sticker.setDescription(item.getDescription());
						sticker.setBrand(item.getBrand());
						sticker.setSportId(item.getSportId());
						sticker.setSponsorId(item.getSponsorId());
						sticker.setUrl(item.getUrl());
						sticker.setColorUrl(item.getColorUrl());
						sticker.setStartDate(item.getStartDate());
						sticker.setEndDate(item.getEndDate());
						
						FragmentHome.mParentFragment
						.switchFragment(
								FragmentGetAChallengeOrSticker
										.newInstance(
												FragmentHome.mParentFragment,
												null, sticker, 2),
								"FragmentHome");
						
					}
				});
				
				// Same popup and follow request as for challenges; only the shared indices written
				// afterwards differ.
				holder.ibGetIt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PopupPreCamera(mActivity);
						String urlFollower = "http://api.sportapp.example/api/Follower";
						JsonObject json = new JsonObject();
						json.addProperty("follower", RKSyncData.currentUser.getUserId());
						json.addProperty("followed", item.getSponsorId());

						Ion.with(mActivity.getApplicationContext())
							.load(urlFollower).setHeader("Content-Type", "application/json")
							.setJsonObjectBody(json).asString()
							.setCallback(new FutureCallback<String>() {
	
								@Override
								public void onCompleted(Exception arg0, String arg1) {
									// Response is ignored
	
									}
						});
						

						// The sticker index takes the item id and the challenge index is set to 0.
						RKSyncData.popupPreCameraInChallengeStickerIsShowing = true;
						RKSyncData.currentStickerIndex = item.getId();
						RKSyncData.currentChallengeIndex = 0;

					}
				});
			}

		} else {
			// Any non-empty title gives a header row; this layout has no holder and no listeners.
			rowView = mInflater.inflate(
					R.layout.listview_title_challenge_sticker_row, null);
			ImageView ivTitle = (ImageView) rowView
					.findViewById(R.id.iv_title_challenge_sticker_drop);

			// Only "NewSchwag" and "ExpiringSoon" pick an image; any other title keeps whatever
			// the layout provides.
			if (item.getTitle().equals("NewSchwag")) {
				ivTitle.setImageResource(R.drawable.btn_the_drop_new_schwag);
			} else if (item.getTitle().equals("ExpiringSoon")) {
				ivTitle.setImageResource(R.drawable.btn_the_drop_expiring_soon);
			}
		}

		return rowView;
	}

	/**
	 * Holds one data row's views only for the duration of one getView call.
	 */
	public static class ViewHolder {
		ImageButton ibColorUrl;
		TextView tvChallengeStickerName;
		TextView tvChallengeStickerDescription;
		ImageButton ibGetIt;
		TextView tvChallengeStickerSport;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	private View popupPreCameraView;
	private LayoutInflater preCameraLayoutInflater;
	/**
	 * Static and public, so opening the popup from any instance dismisses the one already tracked
	 * here.
	 */
	public static PopupWindow popupPreCameraWindow;

	private void PopupPreCamera(Activity activity) {
		boolean showPopupWindow = true;
		// Ensures at most one popup from this class is on screen before the field is replaced.
		if (popupPreCameraWindow != null && popupPreCameraWindow.isShowing()) {
			popupPreCameraWindow.dismiss();
		}

		if (showPopupWindow) {
			preCameraLayoutInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Inflate the layout
			popupPreCameraView = preCameraLayoutInflater.inflate(
					R.layout.pop_up_pre_camera, null);

			// The pop-up fills the screen.
			popupPreCameraWindow = new PopupWindow(popupPreCameraView,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);

			// The new window fills the screen and is non-focusable.
			ImageButton ibChooseExisting = (ImageButton) popupPreCameraView
					.findViewById(R.id.ib_pre_camera_choose_existing);
			// Unlike ChallengeAdapter, the choose-existing listener is handed
			// FragmentChallengeSticker's parent fragment and tag.
			ibChooseExisting.setOnClickListener(FragmentCamera.chooseExistingListener(popupPreCameraWindow, FragmentChallengeSticker.mParentFragment, FragmentChallengeSticker.TAG));

			// Centred over the activity's decor view with no offset.
			popupPreCameraWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	}
}
