package com.valdetia.raskils.raskils;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.adapter.SceneAdapter;
import com.valdetia.raskils.model.Image;
import com.valdetia.raskils.model.Post;
import com.valdetia.raskils.model.Scene;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.regex.Pattern;

/*
 * Fragment for the raskils tab.
 */
public class FragmentRaskils extends ListFragment implements View.OnClickListener {
    public static final String TAG = "FragmentRaskils";
    /**
     * This is static, so all instances share it, and each onCreate overwrites it with the parent
     * from its own arguments.
     */
    public static MainActivity.PlaceholderFragment mParentFragment;
    private static Random randomGenerator;
    private ListView lvPosts;
    private SceneAdapter sceneAdapter;
    private ArrayList<Scene> sceneArrayList = new ArrayList<Scene>();
    private ImageButton ibTabHome;
    private ImageButton ibTabSchwag;
    private ImageButton ibTabCamera;
    private ImageButton ibTabSkull;
    private ImageButton ibTheDrop;
    private ImageButton ibTheScene;
    private ImageButton ibTheFollow;
    private ProgressBar pbLoading;//Progress bar for the list.
    private ImageButton ibTabRaskils;
    //Notification
    private LayoutInflater notificationLayoutInflater;
    private View popupNotificationView;
    private PopupWindow popupNotificationWindow;
    private TextView tvTitleNotification;
    private TextView tvBodyNotification;
    private ImageButton ibOK;

    /*
     *This takes a parent fragment as a parameter so that we can make the fragment
     *context available from the currently running activity.
     */
    public static final FragmentRaskils newInstance(MainActivity.PlaceholderFragment parent) {
        FragmentRaskils fragment = new FragmentRaskils();
        Bundle bundle = new Bundle();
        // The parent goes into the arguments Bundle, so its class must be Serializable. onCreate
        // reads it back under this same key.
        bundle.putSerializable("mParentFragment", parent);
        fragment.setArguments(bundle);
        return fragment;
    }

    /*
     * When creating, retrieve the parent fragment that is passed in and and set up the
     * ListView Adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is read before anything else runs because every navigation call in onClick goes
        // through this parent.
        mParentFragment = (MainActivity.PlaceholderFragment) getArguments().getSerializable("mParentFragment");

        super.onCreate(savedInstanceState);
        sceneAdapter = new SceneAdapter(getActivity());
        setListAdapter(sceneAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_raskils, container, false);
        //Enable tab bar buttons.
        ibTabHome = (ImageButton) view.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton) view.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton) view.findViewById(R.id.ib_tab_camera);
        ibTabRaskils = (ImageButton) view.findViewById(R.id.ib_tab_raskils);
        ibTabSkull = (ImageButton) view.findViewById(R.id.ib_tab_skull);
        pbLoading = (ProgressBar) view.findViewById(R.id.progressBar);
        //Top Raskils tab buttons
        ibTheDrop = (ImageButton) view.findViewById(R.id.ib_raskils_the_drop);
        ibTheScene = (ImageButton) view.findViewById(R.id.ib_raskils_the_scene);
        ibTheFollow = (ImageButton) view.findViewById(R.id.ib_raskils_the_follow);
        //Set the active tab highlighted.
        ibTheScene.setImageResource(R.drawable.btn_raskils_the_scene_selected);
        ibTabRaskils.setImageResource(R.drawable.btn_raskils_selected);

        // The fetch starts before the click listeners are attached. It runs again each time the
        // view is created, so coming back to this tab reloads the list.
        reloadScreen();

        ibTheDrop.setOnClickListener(this);
        ibTheFollow.setOnClickListener(this);
        ibTabHome.setOnClickListener(this);
        ibTabSchwag.setOnClickListener(this);
        ibTabCamera.setOnClickListener(this);
        ibTabRaskils.setOnClickListener(this);
        ibTabSkull.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        boolean shouldRemoveWindow = false;
        //Raskils buttons.
        if (v == ibTheFollow) {
            mParentFragment.switchFragment(FragmentFollow.newInstance(mParentFragment), TAG);
        }
        if (v == ibTheDrop) {
            mParentFragment.switchFragment(FragmentChallengeSticker.newInstance(mParentFragment), TAG);
        }
        //Tab bar buttons.
        else if (v == ibTabHome) {
            shouldRemoveWindow = true;
            RKSyncData.tabHomeActivating = true;
            mParentFragment.switchFragment(FragmentHome.newInstance(mParentFragment), TAG);
        } else if (v == ibTabSchwag) {
            shouldRemoveWindow = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentPreSchwag.newInstance(mParentFragment), TAG);
        } else if (v == ibTabCamera) {
            shouldRemoveWindow = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentCamera.newInstance(mParentFragment, false), TAG);
        } else if (v == ibTabRaskils) {
            // This tab is already shown, so pressing it only hides the popup and does not switch
            // fragments.
            shouldRemoveWindow = true;
        } else if (v == ibTabSkull) {
            shouldRemoveWindow = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0), TAG);
        }
        //Hide the pop up window if it is displayed and a tab button is pressed.
        if (shouldRemoveWindow && popupNotificationWindow != null && popupNotificationWindow.isShowing()) {
            popupNotificationWindow.dismiss();
        }
    }

    /*
     * This method gets the latest list of updates from the api and syncs the local
     * display with the list of notifications associated with this user.
     */
    public void reloadScreen() {
        pbLoading.setVisibility(View.VISIBLE);
        // Every call shows the spinner, and both callback branches hide it again, so any new exit
        // from the callback must also hide it.
        Ion.with(getActivity().getApplicationContext())
                .load("https://api.service.example/api/Notification/Updates/" + RKSyncData.currentUser.getUserId())
                .setHeader("Content-Type", "application/json")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            Log.i(TAG, result.toString());
                            // Clearing first stops a repeated reload from adding the same
                            // notifications twice.
                            sceneArrayList.clear();
                            //Comments on Image.
                            JsonArray jsonArrayOfCommentsOnPost = result.getAsJsonArray("PostComments");
                            for (int i = 0; i < jsonArrayOfCommentsOnPost.size(); i++) {
                                Image image = null;
                                Post post = null;
                                //The image of the post that is being commented on.
                                JsonObject jsonObjectOfImage = jsonArrayOfCommentsOnPost.get(i).getAsJsonObject().getAsJsonObject("image");
                                // The image and post are parsed once per entry, and the same
                                // objects are given to every comment scene from that post.
                                image = Image.getImageFromJsonObject(jsonObjectOfImage);
                                //The post that is being commented on.
                                JsonObject jsonObjectOfPost = jsonArrayOfCommentsOnPost.get(i).getAsJsonObject();
                                post = Post.getPostFromJsonObject(jsonObjectOfPost);
                                //All comments on this post.
                                JsonArray jsonArrayOfComments = jsonArrayOfCommentsOnPost.get(i).getAsJsonObject().get("comments").getAsJsonArray();
                                for (int j = 0; j < jsonArrayOfComments.size(); j++) {

                                    Scene scene = new Scene();
                                    //Set the comment on post
                                    String theComment = jsonArrayOfComments.get(j).getAsJsonObject().get("Text").getAsString();
                                    // A comment counts as a reply (type 2) when its text mentions
                                    // the current user: "@" and the whole name, not a longer one.
                                    if (theComment.matches("(?s).*@" + Pattern.quote(RKSyncData.currentUser.getUsername()) + "(?!\\w).*")) {//This is a reply.
                                        // Scene types used here: 1 for a comment, 2 for a reply, 3
                                        // for a stoke and 4 for a new follower.
                                        scene.setType(2);
                                    } else {
                                        scene.setType(1);
                                    }
                                    scene.setText(theComment);

                                    scene.setDate(jsonArrayOfComments.get(j).getAsJsonObject().get("date").getAsString());

                                    scene.setPostId(jsonArrayOfComments.get(j).getAsJsonObject().get("PostID").getAsInt());

                                    //Here we get the json object associated with the user who commented.
                                    JsonObject jsonObjectUser = jsonArrayOfComments.get(j).getAsJsonObject().get("User").getAsJsonObject();
                                    scene.setUserId(jsonObjectUser.get("id").getAsInt());
                                    scene.setUsername(jsonObjectUser.get("username").getAsString());
                                    scene.setFirstName(jsonObjectUser.get("firstname").getAsString());
                                    scene.setLastName(jsonObjectUser.get("lastname").getAsString());
                                    //Set the image and post of the scene.
                                    scene.setImage(image);
                                    scene.setPost(post);
                                    sceneArrayList.add(scene);
                                }
                            }
                            //This block of code gets the json array of all of the new followers.
                            JsonArray jsonArrayOfNewFollowers = result.getAsJsonArray("NewFollows");
                            //Add one scene for each user that is following you.
                            for (int i = 0; i < jsonArrayOfNewFollowers.size(); i++) {
                                Scene scene = new Scene();
                                scene.setType(4);
                                scene.setUserId(jsonArrayOfNewFollowers.get(i).getAsJsonObject().get("id").getAsInt());
                                scene.setUsername(jsonArrayOfNewFollowers.get(i).getAsJsonObject().get("username").getAsString());
                                scene.setFirstName(jsonArrayOfNewFollowers.get(i).getAsJsonObject().get("firstname").getAsString());
                                scene.setLastName(jsonArrayOfNewFollowers.get(i).getAsJsonObject().get("lastname").getAsString());
                                scene.setDate(jsonArrayOfNewFollowers.get(i).getAsJsonObject().get("date").getAsString());
                                sceneArrayList.add(scene);
                            }
                            //This block gets a json array of all the posts that users have stoked.
                            JsonArray jsonArrayOfListOfUsersThatHaveStokedYou = result.get("Stokes").getAsJsonArray();

                            for (int j = 0; j < jsonArrayOfListOfUsersThatHaveStokedYou.size(); j++) {
                                Image image = null;
                                Post post = null;
                                //The image that is being stoked.
                                JsonObject jsonObjectOfImage = jsonArrayOfListOfUsersThatHaveStokedYou.get(j).getAsJsonObject().getAsJsonObject("image");
                                image = Image.getImageFromJsonObject(jsonObjectOfImage);
                                //The post that is being stoked.
                                JsonObject jsonObjectOfPost = jsonArrayOfListOfUsersThatHaveStokedYou.get(j).getAsJsonObject();
                                post = Post.getPostFromJsonObject(jsonObjectOfPost);
                                //The objects of the users who have stoked you.
                                JsonArray jsonArrayOfUsersWhoHaveStokedThisPost = jsonArrayOfListOfUsersThatHaveStokedYou.get(j).getAsJsonObject().getAsJsonArray("stoked");
                                //Only the first user who stoked this post is used.
                                JsonObject jsonObjectOfOneUserWhoStoked = jsonArrayOfUsersWhoHaveStokedThisPost.get(0).getAsJsonObject();
                                Scene scene = new Scene();
                                scene.setType(3);
                                scene.setDate(jsonObjectOfOneUserWhoStoked.get("date").getAsString());
                                scene.setPostId(jsonObjectOfOneUserWhoStoked.get("postid").getAsInt());
                                scene.setUserId(jsonObjectOfOneUserWhoStoked.get("userid").getAsInt());
                                scene.setUsername(jsonObjectOfOneUserWhoStoked.get("username").getAsString());
                                scene.setFirstName(jsonObjectOfOneUserWhoStoked.get("firstname").getAsString());
                                scene.setLastName(jsonObjectOfOneUserWhoStoked.get("lastname").getAsString());
                                //Set the image of the post.
                                scene.setImage(image);
                                //Set the post attached to this notification.
                                scene.setPost(post);
                                sceneArrayList.add(scene);
                            }


                            //Now we order the list by date.
                            Collections.sort(sceneArrayList, new Comparator<Scene>() {
                                public int compare(Scene scene1, Scene scene2) {//Returns < 0, 0, >0 if the first less than,equal to, greater than the second.
                                    //Reverse the operands of comparison to sort in decreasing order.
                                    return scene2.getDate().compareTo(scene1.getDate());//This compares the date of two scene objects.
                                }
                            });

                            //Show the sorted list.
                            sceneAdapter.clear();
                            sceneAdapter.setData(sceneArrayList);
                            pbLoading.setVisibility(View.GONE);
                        } else {
                            // The callback gets a null result on any failure. Only an unknown host
                            // is reported as a network problem, and every other error shows the
                            // generic message.
                            if (e instanceof UnknownHostException) {
                                PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                            } else {
                                PopUpNotification("RASKILS - Something Went Wrong", "We encountered an error during a normal request. If this keeps happening contact info@service.example.");
                            }
                            pbLoading.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /*
     *This function will display errors when they happen to the user so they know what is going on.
     */
    private void PopUpNotification(String pNotificationTitle, String pNotificationMessage) {
        //Pop up window for displaying error messages.
        if (popupNotificationWindow != null) {
            // Only one popup is kept at a time, and this field always refers to the newest one.
            popupNotificationWindow.dismiss();//Dismiss the last one that was displayed then display the new one.
        }
        //Get the layout inflater and create your pop up view.
        notificationLayoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
        // The last argument is false, so the popup does not take focus.
        popupNotificationWindow = new PopupWindow(popupNotificationView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        //Provide access points to the ui elements in the popup notification window view.
        tvTitleNotification = (TextView) popupNotificationView.findViewById(R.id.tv_title_notification);
        tvBodyNotification = (TextView) popupNotificationView.findViewById(R.id.tv_body_notification);
        ibOK = (ImageButton) popupNotificationView.findViewById(R.id.ib_ok);
        //Set the values for the buttons and labels on the pop up window.
        tvTitleNotification.setText(pNotificationTitle);
        tvBodyNotification.setText(pNotificationMessage);
        //Give the ok button functionality.
        ibOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dismisses whichever popup the field holds when the button is pressed, which
                // is the one this button belongs to.
                popupNotificationWindow.dismiss();
            }
        });
        //Show the pop up view from the centre of the main window.
        popupNotificationWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
