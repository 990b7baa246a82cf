/*
 * Lets the user find people to follow and invite friends: it shows the people the current user
 * follows and is followed by, runs name searches, matches Facebook friends or phone contacts, and
 * sends invites. reloadScreen fills followerArrayList from two chained HTTP calls. Every search
 * result takes its follow state from that list before being shown through followAdapter. Facebook
 * flows open a fresh session, let a status callback do the work, then log out. Static view fields
 * and RKSyncData flags let setResultsVisible toggle the results panel and restore it when the
 * fragment is recreated.
 */
package com.valdetia.raskils.raskils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.valdetia.raskils.R;
import com.valdetia.raskils.adapter.ContactAdapter;
import com.valdetia.raskils.adapter.FollowAdapter;
import com.valdetia.raskils.model.Follower;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list fragment whose list adapter is swapped between followAdapter (people) and contactAdapter
 * (phone contacts), depending on which action last ran.
 */
public class FragmentFollow extends ListFragment implements View.OnClickListener {

    public static final  String             TAG                       = "FragmentFollow";
    /**
     * Static, so the static setResultsVisible and every instance share it; it is reassigned from
     * the arguments in each onCreate and used to switch tabs and screens.
     */
    public static       MainActivity.PlaceholderFragment mParentFragment;
    /**
     * Merged follow relationships for the current user, built by reloadScreen; search callbacks
     * read it to set each result's follow type.
     */
    private             ArrayList<Follower> followerArrayList         = new ArrayList<Follower>();
    /**
     * Holds the latest search or friend-match results; each search callback clears it before
     * refilling, so only one result set is kept.
     */
    private             ArrayList<Follower> searchFollowerArrayList   = new ArrayList<Follower>();
    private             FollowAdapter       followAdapter;
    private             ContactAdapter      contactAdapter;
    private static      Random              randomGenerator;
    private             ImageButton         ibTheFollow, ibTabHome, ibTheScene, ibTheDrop, ibSearch, ibTabSkull, ibTabCamera, ibTabSchwag, ibTabRaskils,
                                            ibOK, ibBackFromResults;
    private             EditText            edSearchText;
    private             ProgressBar         pbLoading;
    private             RelativeLayout      rlProgressBar;
    private             LinearLayout        llFindFacebook, llFindContacts, llInviteFacebook, llInviteContacts, llConnectNearby, llConnectInterests;
    private static LinearLayout llResults, llSearchBlock;
    private static ScrollView   svOptions;
    private static TextView     tvResultsTitle, tvTitle;
    private View                              popupNotificationView;
    private PopupWindow                       popupNotificationWindow;
    private TextView                          tvTitleNotification, tvBodyNotification;
    private LayoutInflater                    notificationLayoutInflater;
    /**
     * Runs for the invite flow on each session state change; nothing happens until the session
     * reports open.
     */
    private Session.StatusCallback statusCallback          = new Session.StatusCallback() {
        // Sends a Facebook app invite request once the session is open
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (session.isOpened()) {
                // Asks for the extra read permissions in RKSyncData before building the dialog,
                // using the main activity as the permission host.
                session.requestNewReadPermissions(new Session.NewPermissionsRequest(MainActivity.mActionBarActivity, RKSyncData.FACEBOOK_API_PERMISSIONS));
                Bundle params = new Bundle();
                params.putString("message", getString(R.string.invite_message));

                // The requests dialog reports either an error, or a bundle whose "request" entry
                // is null when the user closed it without sending.
                final WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getActivity(), session, params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                                Toast.makeText(getActivity().getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A missing request id means the dialog closed without an error but
                            // nothing was sent, so it is reported as cancelled rather than sent.
                            final String requestId = values.getString("request");
                            if (requestId != null) {
                                Toast.makeText(getActivity().getApplicationContext(), "Request sent", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity().getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Runs on every outcome: the spinner is hidden and the session is logged
                        // out, so the next invite starts from a new login.
                        rlProgressBar.setVisibility(View.GONE);
                        logOutFacebook();
                    }
                }).build();
                requestsDialog.show();
            }
        }
    };
    /**
     * Runs for the "find Facebook friends" flow: once the session is open it fetches the friend
     * list and sends the names to the follower search.
     */
    private Session.StatusCallback getFriendCallback       = new Session.StatusCallback() {
        // Creates a new Request configured to retrieve a
        // user's friend list
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (session.isOpened()) {
                rlProgressBar.setVisibility(View.VISIBLE);
                // Friend listing needs its own permission set, so it is requested before the Graph
                // call is made.
                session.requestNewReadPermissions(new Session.NewPermissionsRequest(MainActivity.mActionBarActivity, RKSyncData.FACEBOOK_API_PERMISSIONS_FRIENDS));
                new Request(session, "/me/friends", null, HttpMethod.GET, new Request.Callback() {
                    // After the friends request has completed, we
                    // parse the response
                    @Override
                    public void onCompleted(Response response) {
                        try {
                            // Parses the raw response text; a missing "data" array or a bad body
                            // throws into the catch below, which only hides the spinner.
                            JSONObject json = new JSONObject(response.getRawResponse());
                            JSONArray friends = json.getJSONArray("data");
                            // Joins friend names with commas and no trailing comma, so friends a,
                            // b and c give "a,b,c"; the loop adds a comma after every name except
                            // the last.
                            String searchPath = "";
                            if (friends.length() > 0) {
                                for (int i = 0; i < friends.length(); i++) {
                                    JSONObject friend = friends.getJSONObject(i);
                                    if (i < (friends.length()) - 1) {
                                        searchPath += friend.getString("name") + ",";
                                    } else searchPath += friend.getString("name");
                                }
                                // Switches to the results panel titled "Facebook" before the
                                // search returns, so the spinner shows over the results view.
                                setResultsVisible(true, "Facebook");
                                JsonObject o = new JsonObject();
                                o.addProperty("names", searchPath);
                                Ion.with(getActivity().getApplicationContext()).load("http://api.followapp.example/api/Followersearch").setHeader("Content-Type", "application/json").setJsonObjectBody(o).asJsonArray().setCallback(
                                new FutureCallback<JsonArray>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonArray jsonArray) {
                                        // A null array means the request failed; only an
                                        // unknown-host error gets a popup, and other failures just
                                        // hide the spinner.
                                        if (jsonArray != null) {

                                            searchFollowerArrayList.clear();
                                            for (int i = 0; i < jsonArray.size(); i++) {
                                                // Each match starts as neither following nor
                                                // followed; the inner loop then copies the type from
                                                // the matching id in followerArrayList, and with
                                                // duplicate ids the last match wins.
                                                Follower follower = Follower.getFollowerFromJsonObject(jsonArray.get(i).getAsJsonObject(), Follower.NOT_FOLLOW_NOT_FOLLOWING);
                                                for (int j = 0; j < followerArrayList.size(); j++) {
                                                    if (followerArrayList.get(j).getId() == follower.getId()) {
                                                        follower.setType(followerArrayList.get(j).getType());
                                                    }
                                                }
                                                searchFollowerArrayList.add(follower);
                                            }
                                            // Clearing the adapter before setData means stale rows
                                            // from an earlier search never mix with the new ones.
                                            followAdapter.clear();
                                            followAdapter.setData(searchFollowerArrayList);
                                            rlProgressBar.setVisibility(View.GONE);
                                        } else {
                                            if (e instanceof java.net.UnknownHostException) {
                                                PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                                            }
                                            rlProgressBar.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            } else {
                                // No friends: the results panel still opens titled "Facebook", but
                                // the list stays empty.
                                rlProgressBar.setVisibility(View.GONE);
                                setResultsVisible(true, "Facebook");
                            }
                        } catch (Exception e) {
                            // Any parse or lookup failure ends quietly with the spinner hidden;
                            // logOutFacebook below still runs.
                            rlProgressBar.setVisibility(View.GONE);
                        }
                        // Called as soon as the Graph response is handled, before the follower
                        // search returns; the search only needs the names already collected.
                        logOutFacebook();
                    }
                }).executeAsync();
            }
        }
    };

    /**
     * Passes the parent through the argument bundle as a Serializable, so onCreate can restore it
     * after the fragment is rebuilt.
     */
    public static final FragmentFollow newInstance(MainActivity.PlaceholderFragment parent) {
        FragmentFollow f = new FragmentFollow();

        Bundle bundle = new Bundle();
        bundle.putSerializable("mParentFragment", parent);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the static parent is set before any other lifecycle code
        // can use it.
        mParentFragment = (MainActivity.PlaceholderFragment) getArguments().getSerializable("mParentFragment");
        super.onCreate(savedInstanceState);
        followAdapter = new FollowAdapter(getActivity());
        // The follow adapter is the default list; contactAdapter is only attached when contact
        // invites are shown.
        setListAdapter(followAdapter);
        contactAdapter = new ContactAdapter(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears the profile-tab flag that other screens set while a tab switch is in progress.
        RKSyncData.tabProfileActivating = false;
        // If results were on screen before recreation, an empty title makes setResultsVisible
        // reuse the title saved in RKSyncData.
        if (RKSyncData.resultsFollowDisplaying) {
            setResultsVisible(true, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_raskils_follow, container, false);

        ibTabHome = (ImageButton) v.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton) v.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton) v.findViewById(R.id.ib_tab_camera);
        ibTabRaskils = (ImageButton) v.findViewById(R.id.ib_tab_raskils);
        ibTabSkull = (ImageButton) v.findViewById(R.id.ib_tab_skull);
        pbLoading = (ProgressBar) v.findViewById(R.id.progressBar);
        ibTheDrop = (ImageButton) v.findViewById(R.id.ib_raskils_the_drop);
        ibTheScene = (ImageButton) v.findViewById(R.id.ib_raskils_the_scene);
        ibTheFollow = (ImageButton) v.findViewById(R.id.ib_raskils_the_follow);
        edSearchText = (EditText) v.findViewById(R.id.ed_search);
        ibSearch = (ImageButton) v.findViewById(R.id.ib_search);
        rlProgressBar = (RelativeLayout) v.findViewById(R.id.rl_main_progress_bar);
        llFindFacebook = (LinearLayout) v.findViewById(R.id.ll_follow_find_facebook);
        llFindContacts = (LinearLayout) v.findViewById(R.id.ll_follow_find_contacts);
        llInviteFacebook = (LinearLayout) v.findViewById(R.id.ll_follow_invite_facebook);
        llInviteContacts = (LinearLayout) v.findViewById(R.id.ll_follow_invite_contacts);
        llConnectNearby = (LinearLayout) v.findViewById(R.id.ll_follow_connect_nearby);
        llConnectInterests = (LinearLayout) v.findViewById(R.id.ll_follow_connect_interests);
        llSearchBlock = (LinearLayout) v.findViewById(R.id.llSearchBlock);
        llResults = (LinearLayout) v.findViewById(R.id.ll_follow_results);
        svOptions = (ScrollView) v.findViewById(R.id.sv_follow_options);
        tvResultsTitle = (TextView) v.findViewById(R.id.tv_follow_results_title);
        tvTitle = (TextView) v.findViewById(R.id.tv_follow_title);
        ibBackFromResults = (ImageButton) v.findViewById(R.id.ib_back_from_results);
        // Marks this screen's section and tab buttons as selected.
        ibTheFollow.setImageResource(R.drawable.btn_raskils_the_follow_selected);
        ibTabRaskils.setImageResource(R.drawable.btn_raskils_selected);
        // Loading starts only after every view is bound, because reloadScreen and its callbacks
        // use pbLoading.
        reloadScreen();

        ibTheScene.setOnClickListener(this);
        ibTheDrop.setOnClickListener(this);
        ibSearch.setOnClickListener(this);
        ibTabHome.setOnClickListener(this);
        ibTabSchwag.setOnClickListener(this);
        ibTabCamera.setOnClickListener(this);
        ibTabRaskils.setOnClickListener(this);
        ibTabSkull.setOnClickListener(this);
        llFindFacebook.setOnClickListener(this);
        llFindContacts.setOnClickListener(this);
        llInviteFacebook.setOnClickListener(this);
        llInviteContacts.setOnClickListener(this);
        llConnectNearby.setOnClickListener(this);
        llConnectInterests.setOnClickListener(this);
        ibBackFromResults.setOnClickListener(this);
        // The enter key in the search box runs the same search as the search button, and returning
        // true consumes the key.
        edSearchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Run the search when the "enter" key is pressed
                boolean ret = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    onSearchClicked();
                    ret = true;
                }
                return ret;
            }
        });

        // Reset here too, since onCreateView runs whenever the view is rebuilt and the flag must
        // not carry over.
        RKSyncData.tabProfileActivating = false;
        return v;
    }

    @Override
    public void onClick(View view) {
        // Set only for the bottom tab buttons, which leave this screen and so also close any open
        // notification popup.
        boolean shouldDismissPopup = false;
        // getCurrentFocus can be null when no view has focus, so hiding the keyboard is wrapped
        // and failures are only printed.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Dispatches by comparing the clicked view with the bound fields; views with no match,
        // such as ibTheFollow, fall through and do nothing.
        if (view == ibSearch) {
            onSearchClicked();
        } else if (view == llInviteFacebook) {
            sendInviteRequestFacebook();
        } else if (view == llInviteContacts) {
            sendInviteRequestContacts();
        } else if (view == llFindFacebook) {
            getFriendsFacebook();
        } else if (view == llFindContacts) {
            getFriendsContacts();
        } else if (view == ibBackFromResults) {
            setResultsVisible(false, "");
        } else if (view == ibTheScene) {
            // Each switch passes "FragmentFollow" as the tag of the screen being left.
            mParentFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), "FragmentFollow");
        } else if (view == ibTheDrop) {
            mParentFragment.switchFragment(FragmentChallengeSticker.newInstance(mParentFragment), "FragmentFollow");
        } else if (view == ibTabHome) {
            shouldDismissPopup = true;
            RKSyncData.tabHomeActivating = true;
            mParentFragment.switchFragment(FragmentHome.newInstance(mParentFragment), "FragmentFollow");
        } else if (view == ibTabSchwag) {
            shouldDismissPopup = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentPreSchwag.newInstance(mParentFragment), "FragmentFollow");
        } else if (view == ibTabCamera) {
            shouldDismissPopup = true;
            mParentFragment.switchFragment(FragmentCamera.newInstance(mParentFragment, false), "FragmentFollow");
        } else if (view == ibTabRaskils) {
            // The tab for this screen only closes the popup and keyboard; it does not reload or
            // switch.
            shouldDismissPopup = true;
        } else if (view == ibTabSkull) {
            shouldDismissPopup = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0), "FragmentFollow");
        }
        if (shouldDismissPopup) {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The popup is created lazily by PopUpNotification, so it may still be null here.
            if (popupNotificationWindow != null && popupNotificationWindow.isShowing()) {
                popupNotificationWindow.dismiss();
            }
        }
    }

    public void reloadScreen() {
        pbLoading.setVisibility(View.VISIBLE);
        // Step one loads the people the current user follows; step two, the followers request,
        // starts only after this one succeeds.
        Ion.with(getActivity().getApplicationContext()).load("http://api.followapp.example/api/profile/UsersIFollow/" + RKSyncData.currentUser.getUserId()).setHeader("Content-Type", "application/json").asJsonArray().setCallback(
        new FutureCallback<JsonArray>() {
            @Override
            public void onCompleted(Exception e, JsonArray result) {
                // The fragment may have been detached while the request ran; without an activity
                // the views and context can't be used, so the result is dropped.
                if (getActivity() == null) return;
                if (result != null) {
                    followerArrayList.clear();
                    for (int i = 0; i < result.size(); i++) {
                        // Everyone the user follows starts as following but not followed back; the
                        // followers pass may upgrade them.
                        followerArrayList.add(Follower.getFollowerFromJsonObject(result.get(i).getAsJsonObject(), Follower.NOT_FOLLOW_FOLLOWING));
                    }
                    Ion.with(getActivity().getApplicationContext()).load("http://api.followapp.example/api/profile/getfollowers/" + RKSyncData.currentUser.getUserId()).setHeader("Content-Type", "application/json").asJsonArray().setCallback(
                    new FutureCallback<JsonArray>() {
                        @Override
                        public void onCompleted(Exception e, JsonArray result) {
                            if (result != null) {
                                for (int i = 0; i < result.size(); i++) {
                                    // followerExisted with change set turns an entry into a mutual
                                    // follow; unmatched followers are added as followed but not
                                    // following back, so a user in both lists appears once.
                                    if (!followerExisted(followerArrayList, result.get(i).getAsJsonObject().get("id").getAsInt(), true))
                                        followerArrayList.add(Follower.getFollowerFromJsonObject(result.get(i).getAsJsonObject(), Follower.FOLLOW_NOT_FOLLOWING));

                                }
                                pbLoading.setVisibility(View.GONE);
                            } else {
                                // Both failure branches hide the progress bar, so it never stays
                                // visible after a finished request.
                                if (e instanceof java.net.UnknownHostException) {
                                    PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                                }
                                pbLoading.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    if (e instanceof java.net.UnknownHostException) {
                        PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                    }
                    pbLoading.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shows a centered title-and-body popup with an OK button; it is created fresh on every call.
     */
    private void PopUpNotification(String title, String body) {
        if (getActivity() == null) return;
        // Dismissing the previous popup first keeps at most one notification on screen.
        if (popupNotificationWindow != null) popupNotificationWindow.dismiss();
        notificationLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
        // The last argument makes the popup non-focusable, so it does not take keyboard focus from
        // the screen behind it.
        popupNotificationWindow = new PopupWindow(popupNotificationView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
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
        // Showing can throw a RuntimeException, for example when the activity window is not ready;
        // it is only printed and the popup stays hidden.
        try {
            popupNotificationWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns whether any entry has the given id, stopping at the first match; when change is true
     * that entry is also marked as a mutual follow.
     */
    private boolean followerExisted(ArrayList<Follower> sourceFollowerArrayList, int followedId, boolean change) {
        boolean result = false;
        for (int i = 0; i < sourceFollowerArrayList.size(); i++) {
            if (sourceFollowerArrayList.get(i).getId() == followedId) {
                if (change) sourceFollowerArrayList.get(i).setType(Follower.FOLLOW_FOLLOWING);
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Static so other code can toggle the panel without an instance; it works only on the views
     * bound by the last onCreateView, and the flag and title in RKSyncData let the state survive
     * recreation.
     */
    public static void setResultsVisible(boolean resultsVisible, String title) {
        if (resultsVisible) {
            RKSyncData.resultsFollowDisplaying = true;
            tvTitle.setVisibility(View.GONE);
            llSearchBlock.setVisibility(View.GONE);
            svOptions.setVisibility(View.GONE);
            llResults.setVisibility(View.VISIBLE);
            // An empty title reuses the last saved title, for example "Facebook" after recreation;
            // a non-empty one is shown and saved for next time.
            if (!title.isEmpty()) {
                tvResultsTitle.setText(title);
                RKSyncData.resultsTitle = title;
            } else {
                tvResultsTitle.setText(RKSyncData.resultsTitle);
            }

        } else {
            RKSyncData.resultsFollowDisplaying = false;
            tvTitle.setVisibility(View.VISIBLE);
            llSearchBlock.setVisibility(View.VISIBLE);
            svOptions.setVisibility(View.VISIBLE);
            llResults.setVisibility(View.GONE);
        }
    }

    /**
     * Shows name-search results in the follow list, or a popup if the box is blank.
     */
    private void onSearchClicked() {
        // Reattaches followAdapter in case contactAdapter was showing from a contact invite.
        setListAdapter(followAdapter);
        followAdapter.clear();
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Checks the trimmed text, so input of only spaces counts as empty and gets the popup
        // instead of a request.
        if (!edSearchText.getText().toString().trim().equals("")) {
            setResultsVisible(true, "Search");
            pbLoading.setVisibility(View.VISIBLE);
            JsonObject o = new JsonObject();
            // Sends the untrimmed text as "names", the same field the Facebook and contact
            // searches fill with comma-joined names.
            o.addProperty("names", edSearchText.getText().toString());
            Ion.with(getActivity().getApplicationContext()).load("http://api.followapp.example/api/Followersearch").setHeader("Content-Type", "application/json").setJsonObjectBody(o).asJsonArray().setCallback(
            new FutureCallback<JsonArray>() {
                @Override
                public void onCompleted(Exception e, JsonArray jsonArray) {
                    if (jsonArray != null) {
                        searchFollowerArrayList.clear();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            // Each result's follow type is resolved the same way as in the other
                            // searches: the default type is replaced by the type of any matching
                            // id in followerArrayList.
                            Follower follower = Follower.getFollowerFromJsonObject(jsonArray.get(i).getAsJsonObject(), Follower.NOT_FOLLOW_NOT_FOLLOWING);
                            for (int j = 0; j < followerArrayList.size(); j++) {
                                if (followerArrayList.get(j).getId() == follower.getId()) {
                                    follower.setType(followerArrayList.get(j).getType());
                                }
                            }
                            searchFollowerArrayList.add(follower);
                        }
                        followAdapter.clear();
                        followAdapter.setData(searchFollowerArrayList);
                        pbLoading.setVisibility(View.GONE);
                    } else {
                        if (e instanceof java.net.UnknownHostException) {
                            PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                        }
                        pbLoading.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Blank input: the results panel is not opened and no request is sent.
            PopUpNotification("RASKILS - Input Invalid", "Please input your keyword.");
        }
    }

    /**
     * Opens a fresh Facebook session for reading; when it opens, statusCallback shows the invite
     * dialog.
     */
    public void sendInviteRequestFacebook() {
        // A new session replaces any earlier active one, so every invite needs a fresh login.
        Session session = new Session(MainActivity.mActionBarActivity);
        Session.setActiveSession(session);
        session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the login activity result to the active session; the open never completes and
        // the status callbacks don't fire without this.
        Session.getActiveSession().onActivityResult(MainActivity.mActionBarActivity, requestCode, resultCode, data);
    }

    /**
     * Shows the phone contacts in the list so the user can invite them.
     */
    private void sendInviteRequestContacts() {
        contactAdapter.clear();
        rlProgressBar.setVisibility(View.VISIBLE);
        setResultsVisible(true, "Invite Contacts");
        // Contacts are loaded only while the shared list is empty, so later calls reuse the cached
        // list.
        if (RKSyncData.contactArrayList.size() == 0) MainActivity.getContacts();
        rlProgressBar.setVisibility(View.GONE);
        // Swaps the list to contactAdapter; onSearchClicked, getFriendsFacebook and
        // getFriendsContacts swap back to followAdapter.
        setListAdapter(contactAdapter);
        contactAdapter.clear();
        contactAdapter.setData(RKSyncData.contactArrayList);
    }

    /**
     * Clears the follow list, then opens a fresh session whose callback, getFriendCallback,
     * fetches and matches the friend names.
     */
    public void getFriendsFacebook() {
        setListAdapter(followAdapter);
        followAdapter.clear();
        Session session = new Session(MainActivity.mActionBarActivity);
        Session.setActiveSession(session);
        session.openForRead(new Session.OpenRequest(this).setCallback(getFriendCallback));
    }

    /**
     * Matches the phone contacts' names against users through the follower search.
     */
    public void getFriendsContacts() {
        rlProgressBar.setVisibility(View.VISIBLE);
        setListAdapter(followAdapter);
        followAdapter.clear();
        setResultsVisible(true, "Phone Contacts");
        // Loads contacts when the cached list is empty; the names sent below come from
        // RKSyncData.searchPath rather than from this list.
        if (RKSyncData.contactArrayList.size() == 0) MainActivity.getContacts();
        JsonObject o = new JsonObject();
        // Spaces become commas and one pass collapses doubled commas, so "a, b" becomes "a,,b" and
        // then "a,b".
        o.addProperty("names", RKSyncData.searchPath.replace(" ", ",").replace(",,", ","));

        // The timeout is set in milliseconds: 60 * 60 * 1000 is 3,600,000 ms, one hour.
        Ion.with(getActivity().getApplicationContext()).load("http://api.followapp.example/api/Followersearch").setHeader("Content-Type", "application/json").setTimeout(60 * 60 * 1000).setJsonObjectBody(o).asJsonArray().setCallback(
        new FutureCallback<JsonArray>() {
            @Override
            public void onCompleted(Exception e, JsonArray jsonArray) {
                if (jsonArray != null) {
                    searchFollowerArrayList.clear();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        Follower follower = Follower.getFollowerFromJsonObject(jsonArray.get(i).getAsJsonObject(), Follower.NOT_FOLLOW_NOT_FOLLOWING);
                        for (int j = 0; j < followerArrayList.size(); j++) {
                            if (followerArrayList.get(j).getId() == follower.getId()) {
                                follower.setType(followerArrayList.get(j).getType());
                            }
                        }
                        searchFollowerArrayList.add(follower);
                    }
                    // The adapter was cleared before the request was sent, so only this call fills
                    // it here.
                    followAdapter.setData(searchFollowerArrayList);
                    rlProgressBar.setVisibility(View.GONE);
                } else {
                    if (e instanceof java.net.UnknownHostException) {
                        PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                    }
                    rlProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Ends any Facebook login so that the next invite or friend lookup opens a new session.
     */
    private void logOutFacebook() {
        Session session = Session.getActiveSession();
        // A session that is already closed is left as it is; an open one has its token cleared and
        // is closed.
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
                session.close();
            }
        } else {
            // With no active session, a new one is made active and closed at once, so
            // getActiveSession afterwards returns a closed session rather than null.
            session = new Session(MainActivity.mActionBarActivity);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
            session.close();
        }
    }

}
