/*
 * Feeds a ViewPager with one page per gear entry. An entry whose id is 0 is an editable new-gear
 * form; any other entry shows the saved title, a linkified description and a remote picture. When
 * FragmentProfileMyGear.isMe is set, tapping a page's picture records its position and opens an
 * image chooser whose result goes to the activity under REQUEST_GEAR_IMAGE. The add button
 * validates the form and PUTs the gear JSON; on a numeric reply it uploads the file at
 * RKSyncData.selectedImagePath under that id and then asks FragmentProfileMyGear to reload. Page
 * count comes from the constructor's list, while page content is read by position from
 * RKSyncData.gearArrayList, so both must hold the same entries in the same order.
 */
package com.valdetia.raskils.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Gear;
import com.valdetia.raskils.raskils.FragmentProfileMyGear;
import com.valdetia.raskils.raskils.MainActivity;
import com.valdetia.raskils.raskils.RKSyncData;
import com.valdetia.raskils.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class GearAdapter extends PagerAdapter {
    private Activity mActivity;

    private ArrayList<Gear> gearArrayList = new ArrayList<Gear>();

    private LayoutInflater inflater;

    RotateAnimation rotateAnimation;

    private static final float ROTATE_FROM = 0.0f;
    /**
     * -3600 degrees, ten counterclockwise turns, used as the loading spinner on each remote
     * picture.
     */
    private static final float ROTATE_TO = -360.0f * 10.0f;

    public GearAdapter(Activity activity, ArrayList<Gear> gearArrayList) {
        this.mActivity = activity;
        // The list is kept by reference, so the caller's later changes show up in getCount; the
        // pager still only notices them after notifyDataSetChanged.
        this.gearArrayList = gearArrayList;
    }

    @Override
    public int getCount() {
        return gearArrayList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so a page matches its key only
        // by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // A new animation is made for each page, so pages loading at the same time do not share
        // one animation object.
        rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with attachToRoot false so that the container's layout params apply; the
        // PagerAdapter contract then requires the view to be added by hand, as done below.
        View viewLayout = inflater.inflate(R.layout.view_pager_gear, container, false);

        TextView tvGearTitle = (TextView) viewLayout.findViewById(R.id.tv_new_gear_title);
        TextView tvGearDescription = (TextView) viewLayout.findViewById(R.id.tv_new_gear_description);

        final EditText edGearTitle = (EditText) viewLayout.findViewById(R.id.ed_new_gear_title);
        final EditText edGearDescription = (EditText) viewLayout.findViewById(R.id.ed_new_gear_description);

        final ImageView ivGearPicture = (ImageView) viewLayout.findViewById(R.id.iv_new_gear);
        final ImageButton ibGearAdd = (ImageButton) viewLayout.findViewById(R.id.ib_new_gear_add);

        // Gives each page's picture a distinct tag, e.g. position 3 gives "image_view_gear3", so
        // one page's image can be told apart from the others.
        ivGearPicture.setTag("image_view_gear" + position);

        // Id 0 marks the unsaved entry: its read-only texts are hidden and the edit fields and add
        // button are shown instead. A picture already chosen in RKSyncData.bmGear is displayed;
        // otherwise the ImageView stays as inflated.
        if (RKSyncData.gearArrayList.get(position).getId() == 0) {
            tvGearTitle.setVisibility(View.GONE);
            tvGearDescription.setVisibility(View.GONE);

            edGearTitle.setVisibility(View.VISIBLE);
            edGearDescription.setVisibility(View.VISIBLE);

            ibGearAdd.setVisibility(View.VISIBLE);

            if (RKSyncData.bmGear != null) {
                ivGearPicture.setImageBitmap(RKSyncData.bmGear);
            }
        } else {
            tvGearTitle.setText(RKSyncData.gearArrayList.get(position).getName());
            tvGearDescription.setText(RKSyncData.gearArrayList.get(position).getDescription());
            // Turns web addresses, emails, phone numbers and map addresses in the description into
            // tappable links.
            Linkify.addLinks(tvGearDescription, Linkify.ALL);

            // The stored URL has its spaces encoded and its double quotes removed before loading,
            // e.g. my gear.png becomes my%20gear.png. The timeout is 60 * 60 * 1000 = 3,600,000
            // ms, one hour. A placeholder shows while the picture loads and a separate error image
            // shows if it fails.
            Ion.with(mActivity)
                    .load(RKSyncData.gearArrayList.get(position).getUrl().replace(" ", "%20").replace("\"", ""))
                    .setTimeout(60 * 60 * 1000)
                    .withBitmap()
                    .placeholder(R.drawable.img_load_error)
                    .error(R.drawable.img_load_error_picture)
                    .animateLoad(rotateAnimation)
                    .intoImageView(ivGearPicture);

        }

        if (FragmentProfileMyGear.isMe) {
            ivGearPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled so that a second tap cannot launch another chooser.
                    ivGearPicture.setEnabled(false);

                    // Records in shared state which page started the image request.
                    RKSyncData.currentGearPos = position;

                    Intent pickIntent = new Intent();
                    pickIntent.setType("image/*");
                    pickIntent.setAction(Intent.ACTION_GET_CONTENT);

                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // The chooser offers content pickers for any image type and adds the camera
                    // capture intent as an extra initial choice.
                    Intent chooserIntent = Intent.createChooser(pickIntent, "Select or pick a image...");
                    chooserIntent.putExtra
                            (
                                    Intent.EXTRA_INITIAL_INTENTS,
                                    new Intent[] { takePhotoIntent }
                            );
                    mActivity.startActivityForResult(chooserIntent, MainActivity.REQUEST_GEAR_IMAGE);
                }
            });
        }

        ibGearAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: a title that is blank after trimming is reported first,
                // then missing upload readiness; a request is sent only when both pass.
                if (edGearTitle.getText().toString().trim().isEmpty()) {
                    FragmentProfileMyGear.PopUpNotification("Raskils", "Please enter the gear type", false);
                } else if (!FragmentProfileMyGear.readyToUploadGear) {
                    FragmentProfileMyGear.PopUpNotification("Raskils", "Please upload the gear", false);
                } else {
                    RKSyncData.tabHomeActivating = true;

                    // getCurrentFocus can return null when no view has focus, so hiding the
                    // keyboard is wrapped and a failure is only logged.
                    try {
                        // Hide keyboard...
                        InputMethodManager input = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        input.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The progress bar is shown and the button disabled before the request, so the
                    // same gear cannot be submitted twice; the button comes back once the PUT
                    // reply is handled.
                    FragmentProfileMyGear.ProgressBarVisible(mActivity, true);
                    ibGearAdd.setEnabled(false);

                    JsonObject json = new JsonObject();

                    // Type and name both take the trimmed title, and sponsorid and userid both
                    // take the current user's id; the remaining fields are constants set here.
                    json.addProperty("type", edGearTitle.getText().toString().trim());
                    json.addProperty("name", edGearTitle.getText().toString().trim());
                    json.addProperty("brand", "Icon");
                    json.addProperty("modelyear", 2014);
                    json.addProperty("model", "Handwrapper");
                    json.addProperty("description", edGearDescription.getText().toString().trim());
                    json.addProperty("sportid", 0);
                    json.addProperty("sponsorid", RKSyncData.currentUser.getUserId());
                    json.addProperty("url", "http://hurley.com/");
                    json.addProperty("buybutton", "images.payments.example/images/buybutton/123?customer=sportsapp");
                    json.addProperty("athletereview", "Totally tubular gloves dude!");
                    json.addProperty("userid", RKSyncData.currentUser.getUserId());

                    Ion.with(mActivity.getApplicationContext())
                            .load("PUT", "http://api.sportsapp.example/Api/Gear")
                            .setHeader("Content-Type", "application/json")
                            .setJsonObjectBody(json)
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                    // A numeric reply is taken as the new gear's id; any other
                                    // reply shows the network pop-up, and no image is uploaded.
                                    if (StringUtils.isNumeric(result)) {
                                        String gearId = result;
                                        // The image is sent as multipart under names built from
                                        // that id: id 57 gives the name gear_57 and the file part
                                        // gear_57.jpeg, read from the file at
                                        // RKSyncData.selectedImagePath.
                                        Ion.with(mActivity.getApplicationContext())
                                                .load("http://api.sportsapp.example/api/gear/UploadGearImage/" + gearId)
                                                .setMultipartParameter("name", "gear_" + gearId)
                                                .setMultipartParameter("mimeType", "image/png")
                                                .setMultipartFile("gear_" + gearId + ".jpeg", new File(RKSyncData.selectedImagePath))
                                                .asJsonObject()
                                                .setCallback(new FutureCallback<JsonObject>() {
                                                    @Override
                                                    public void onCompleted(Exception e, JsonObject result) {
                                                        // Upload complete
                                                        if (result == null) {
                                                            // A null JSON result means the upload failed;
                                                            // updateGear still runs afterwards, so the gear list
                                                            // is reloaded whether or not the picture arrived.
                                                            try {
                                                                FragmentProfileMyGear.PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
                                                            } catch (Exception e1) {
                                                                e1.printStackTrace();
                                                            }
                                                        }
                                                        FragmentProfileMyGear.updateGear();
                                                    }
                                                });
                                    } else {
                                        try {
                                            FragmentProfileMyGear.PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    // Re-enabled as soon as the PUT reply is handled, before the
                                    // image upload started above has finished.
                                    ibGearAdd.setEnabled(true);
                                }
                            });
                }
            }
        });

        container.addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of view_pager_gear to be a RelativeLayout; any other root
        // type would throw a ClassCastException here.
        container.removeView((RelativeLayout) object);
    }
}
