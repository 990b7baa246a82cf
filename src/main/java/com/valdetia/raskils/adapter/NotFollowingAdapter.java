/*
 * An ArrayAdapter that binds Follower entries to rows showing a full name and an "@username".
 * Tapping either name writes the chosen user into the shared static fields of RKSyncData and then
 * switches to a profile picture grid fragment. When RKSyncData.currentViewUserRelationship is 2,
 * the row's follow button posts a follower/followed JSON pair through Ion. On a "true" reply it
 * moves the item between two shared RKSyncData lists and refreshes the followers fragment; on any
 * other reply it shows a centered popup.
 */
package com.valdetia.raskils.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Follower;
import com.valdetia.raskils.model.User;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.FragmentProfileFollowers;
import com.valdetia.raskils.raskils.FragmentProfilePictureGridView;
import com.valdetia.raskils.raskils.MainActivity;
import com.valdetia.raskils.raskils.RKSyncData;

import java.util.ArrayList;

public class NotFollowingAdapter extends ArrayAdapter<Follower> {
    /**
     * These popup fields are rebuilt on every PopUpNotification call. The window is kept so that
     * the next call can dismiss the previous one first.
     */
    private LayoutInflater notificationLayoutInflater;
    private PopupWindow popupNotificationWindow;
    private TextView tvTitleNotification;
    private TextView tvBodyNotification;
    private ImageButton ibOK;
    private View popupNotificationView;

    private final LayoutInflater mInflater;
    private Context mContext;

    /**
     * PopUpNotification casts getContext() to Activity, so the context passed here must be an
     * Activity for the error popup to appear.
     */
    public NotFollowingAdapter(Context context) {
        super(context, R.layout.listview_not_following_row);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Pivots at the view's center (0.5f relative on both axes) and turns from 0 to -3600
        // degrees, which is ten counter-clockwise turns.
        rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mContext = context;
    }
    /**
     * Appends to any entries already held rather than replacing them. A null list is ignored, and
     * the same Follower passed twice is added twice.
     */
    public void setData(ArrayList<Follower> data) {
        if (data != null) {
            for (Follower appEntry : data) {
                add(appEntry);
            }
        }
    }

    RotateAnimation rotateAnimation;
    private static final float ROTATE_FROM = 0.0f;
    private static final float ROTATE_TO = -360.0f * 10.0f;

    /**
     * A new holder is built on every getView call and is never stored on the row's tag.
     */
    public static class ViewHolder {
        TextView tvFollowerFullName;
        TextView tvFollowerUsername;
        ImageButton ibFollow;
    }

    /**
     * Inflates a fresh row on every call, so no state carries over between rows.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();
        View view;
        view = mInflater.inflate(R.layout.listview_not_following_row, null);
        holder.tvFollowerFullName = (TextView) view.findViewById(R.id.tv_follow_full_name);
        holder.tvFollowerUsername = (TextView) view.findViewById(R.id.tv_follow_username);
        holder.ibFollow = (ImageButton) view.findViewById(R.id.ib_follower_state);
        // The item must not be null, because its names and username are read right away.
        final Follower item = getItem(position);

        // With first name A, last name B and username c, the row reads "A B" and "@c".
        holder.tvFollowerFullName.setText(item.getFirstName() + " " + item.getLastName());
        holder.tvFollowerUsername.setText("@" + item.getUsername());
        // This no-op listener stays in place unless the relationship check below replaces it.
        holder.ibFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
            }
        });
        holder.tvFollowerFullName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared state is set before the fragment switch. The User gets only the
                // username, names and id, with its other string fields empty and its boolean
                // false.
                RKSyncData.tabHomeActivating = true;
                RKSyncData.currentViewUser = new User(
                        item.getUsername(),
                        "",
                        "",
                        item.getFirstName(),
                        item.getLastName(),
                        "",
                        item.getId(),
                        false
                );

                // The new fragment is built from FragmentHome.mParentFragment and the row's id,
                // and the switch is tagged "FragmentHome".
                MainActivity.PlaceholderFragment.switchFragment(FragmentProfilePictureGridView.newInstance(FragmentHome.mParentFragment, item.getId()), "FragmentHome");
            }
        });
        // Does the same as the full-name handler, so either label opens the profile.
        holder.tvFollowerUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RKSyncData.tabHomeActivating = true;
                RKSyncData.currentViewUser = new User(
                        item.getUsername(),
                        "",
                        "",
                        item.getFirstName(),
                        item.getLastName(),
                        "",
                        item.getId(),
                        false
                );

                MainActivity.PlaceholderFragment.switchFragment(FragmentProfilePictureGridView.newInstance(FragmentHome.mParentFragment, item.getId()), "FragmentHome");
            }
        });

        // The relationship is checked when the row is bound, so a later change takes effect only
        // after the row is bound again.
        if(RKSyncData.currentViewUserRelationship == 2) {
            holder.ibFollow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    holder.ibFollow.setEnabled(false);
                    // The body is {"follower": current user id, "followed": row user id}.
                    JsonObject newUserFollowerJson = new JsonObject();
                    newUserFollowerJson.addProperty("follower", Integer.valueOf(RKSyncData.currentUser.getUserId()));
                    newUserFollowerJson.addProperty("followed", Integer.valueOf(item.getId()));

                    Ion.with(NotFollowingAdapter.this.getContext().getApplicationContext())
                            .load("https://api.service.example/api/Follower")
                            .setHeader("Content-Type", "application/json")
                            .setJsonObjectBody(newUserFollowerJson)
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                    // Only the exact string "true" counts as success. A null
                                    // result, for example when e is set, or any other text goes to
                                    // the popup branch.
                                    if ("true".equals(result)) {
                                        // Move to following
                                        RKSyncData.followerFollowingBackArrayList.add(item);
                                        // ArrayList.remove(Object) matches by equals, so only a
                                        // Follower equal to this item is removed. The lists change
                                        // first and the display is refreshed after.
                                        RKSyncData.followerNotFollowingArrayList.remove(item);

                                        // Update displays
                                        FragmentProfileFollowers.updateData();
                                    }
                                    else {

                                        try { // Some method that shows a popup window
                                            PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                    holder.ibFollow.setEnabled(true);
                                }
                            });
                    return;
                }
            });
        }
        return view;
    }

    /**
     * Dismisses any open popup, then inflates a new one. It is created non-focusable (the false
     * argument), shown centered on the activity's decor view, and closes when OK is tapped.
     */
    public void PopUpNotification(String title, String body) {
        if (popupNotificationWindow != null)
            popupNotificationWindow.dismiss();
        notificationLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
        popupNotificationWindow = new PopupWindow(popupNotificationView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, false);
        tvTitleNotification = (TextView) popupNotificationView.findViewById(R.id.tv_title_notification);
        tvBodyNotification = (TextView) popupNotificationView.findViewById(R.id.tv_body_notification);
        ibOK = (ImageButton) popupNotificationView.findViewById(R.id.ib_ok);

        tvTitleNotification.setText(title);
        tvBodyNotification.setText(body);

        ibOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupNotificationWindow.dismiss();
            }
        });
        popupNotificationWindow.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
