/*
 * Shows challenges as list rows, each with an image loaded asynchronously by Ion, a name, a
 * description and a shortened sport name. Tapping the image, name or description replaces the home
 * screen with FragmentGetAChallengeOrSticker for that challenge. Tapping the get-it button opens a
 * full-screen pre-camera popup, then posts a follow request from the current user to the
 * challenge's sponsor, and then records in RKSyncData that the popup is showing and which
 * challenge is current. The popup is held in a static field, so opening it from any instance first
 * dismisses one already shown by this class.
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Challenge;
import com.valdetia.raskils.model.Sport;
import com.valdetia.raskils.raskils.FragmentCamera;
import com.valdetia.raskils.raskils.FragmentGetAChallengeOrSticker;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.FragmentSwag;
import com.valdetia.raskils.raskils.RKSyncData;

import java.util.ArrayList;

public class ChallengeAdapter extends ArrayAdapter<Challenge> {

	/**
	 * Kept as an Activity because the pre-camera popup needs its window; the list itself works
	 * with the application context.
	 */
	private Activity mActivity;
	private final LayoutInflater mInflater;

	/**
	 * The layout id given to super is only ArrayAdapter's default resource; getView inflates each
	 * row itself.
	 */
	public ChallengeAdapter(Activity c) {
		super(c.getApplicationContext(),
				R.layout.list_challenges_row);
		mActivity = c;
		mInflater = (LayoutInflater) c.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Appends to the current contents without clearing them, so passing the same list twice shows
	 * each challenge twice; a null list adds nothing. By ArrayAdapter's default each add also
	 * notifies the attached list.
	 */
	public void setData(ArrayList<Challenge> data) {
		if (data != null) {
			for (Challenge appEntry : data) {
				add(appEntry);
			}
		}
	}

	/**
	 * Populate new items in the list.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated and bound on every call, so nothing carries over from a
		// previously shown row.
		ViewHolder holder = new ViewHolder();

		View rowView = mInflater.inflate(
				R.layout.list_challenges_row, null);

		holder.ibColorUrl = (ImageButton) rowView
				.findViewById(R.id.ib_challenge_color_url);
		holder.tvChallengeName = (TextView) rowView
				.findViewById(R.id.tv_challenge_name);
		holder.tvChallengeDescription = (TextView) rowView
				.findViewById(R.id.tv_challenge_description);
		holder.tvChallengeSportName = (TextView) rowView
				.findViewById(R.id.tv_sport_challenge_sticker);
		holder.ibGetIt = (ImageButton) rowView
				.findViewById(R.id.ib_get_it_in_challenge);

		final Challenge item = getItem(position);
		
		// Spaces become %20 and double quotes are removed before loading. The timeout is
		// 60*60*1000 ms, one hour, and the error image also serves as the placeholder while
		// loading.
		Ion.with(getContext().getApplicationContext())
				.load(item.getColorUrl().replace(" ", "%20").replace("\"", ""))
				.setTimeout(60*60*1000)
				.withBitmap()
				.placeholder(R.drawable.img_load_error)
				.error(R.drawable.img_load_error)
				.intoImageView(holder.ibColorUrl);

		holder.tvChallengeName.setText(item.getName());

		holder.tvChallengeDescription.setText(item.getDescription());
		String sport = Sport.getSportName(item.getSportId());
		// Shorten long sport names to fit the row
		if(sport.length() > 11)
		{
			// Names longer than 11 characters keep their first 9 plus "...", e.g. "Snowboarding"
			// (12) becomes "Snowboard..."; a name of exactly 11 characters is left whole.
			sport = sport.substring(0, 9).concat("...");
		}
		holder.tvChallengeSportName.setText(sport);

		// The image, name and description listeners are identical: each captures this row's item
		// and opens it as a challenge with a null sticker.
		holder.ibColorUrl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FragmentHome.mParentFragment
						.switchFragment(
								FragmentGetAChallengeOrSticker
										.newInstance(
												FragmentHome.mParentFragment,
												item, null, 2),
								"FragmentHome");
			}
		});

		holder.tvChallengeName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FragmentHome.mParentFragment
						.switchFragment(
								FragmentGetAChallengeOrSticker
										.newInstance(
												FragmentHome.mParentFragment,
												item, null, 2),
								"FragmentHome");
			}
		});

		holder.tvChallengeDescription
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						FragmentHome.mParentFragment
								.switchFragment(
										FragmentGetAChallengeOrSticker
												.newInstance(
														FragmentHome.mParentFragment,
														item, null, 2),
										"FragmentHome");
					}
				});

		holder.ibGetIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup appears before the request is sent; the request runs asynchronously
				// and its outcome, success or failure, is never checked, so the shared state below
				// is set either way.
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

				// The sticker index is reset to 0 so no earlier sticker selection stays alongside
				// this challenge's id.
				RKSyncData.popupPreCameraInSwagChallengeIsShowing = true;
				RKSyncData.currentChallengeIndex = item.getChallengeId();
				RKSyncData.currentStickerIndex = 0;

			}
		});

		return rowView;
	}

	/**
	 * Holds the row's views only for the duration of one getView call.
	 */
	public static class ViewHolder {
		ImageButton ibColorUrl;
		TextView tvChallengeName;
		TextView tvChallengeDescription;
		TextView tvChallengeSportName;
		ImageButton ibGetIt;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	private View popupPreCameraView;
	private LayoutInflater preCameraLayoutInflater;
	/**
	 * Public and static, so one popup is tracked for this class across all its instances and other
	 * classes can reach it.
	 */
	public static PopupWindow popupPreCameraWindow;

	private void PopupPreCamera(Activity activity) {
		boolean showPopupWindow = true;
		// Dismissing first keeps at most one popup from this class on screen before the field is
		// overwritten with a new window.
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

			// The window was created non-focusable; the choose-existing button gets
			// FragmentCamera's listener, given the popup itself plus FragmentSwag's parent
			// fragment and tag.
			ImageButton ibChooseExisting = (ImageButton) popupPreCameraView
					.findViewById(R.id.ib_pre_camera_choose_existing);
			ibChooseExisting.setOnClickListener(FragmentCamera.chooseExistingListener(popupPreCameraWindow, FragmentSwag.mParentFragment, FragmentSwag.TAG));

			// Anchored to the activity's decor view and centred with no offset.
			popupPreCameraWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	}

}
