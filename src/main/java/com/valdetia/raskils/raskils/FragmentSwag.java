/*
 * Shows a list of either challenges or stickers for the sport picked in a spinner. Each list is
 * loaded as a JSON array from a remote API with Ion, parsed into model objects, sorted by start
 * date string in descending order and handed to the matching adapter. The shared static fields in
 * RKSyncData decide the mode (challengeSelected) and the current sport (currentSportIndex, which
 * is 1-based while spinner positions are 0-based). Bottom tab buttons swap in sibling fragments
 * through the static parent fragment. A popup reports an unknown-host network error.
 */
package com.valdetia.raskils.raskils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.adapter.ChallengeAdapter;
import com.valdetia.raskils.adapter.SportsSpinnerSwagAdapter;
import com.valdetia.raskils.adapter.StickerAdapter;
import com.valdetia.raskils.model.Challenge;
import com.valdetia.raskils.model.Sticker;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A ListFragment whose list adapter is fixed in onCreate. It also acts as the click listener for
 * the five tab buttons created in onCreateView.
 */
public class FragmentSwag extends ListFragment implements View.OnClickListener {
    public static final String TAG = "FragmentSwag";
    /**
     * Static, so every instance shares the last parent read in onCreate. onClick calls
     * switchFragment on it, so it must be set before any tab is tapped.
     */
    public static MainActivity.PlaceholderFragment mParentFragment;
    private ChallengeAdapter challengeAdapter;
    private StickerAdapter stickerAdapter;
    private Spinner spSports;
    private ImageView ivHeader;
    private ProgressBar pbLoading;
    /**
     * The five ibTab buttons belong to this fragment's layout. ibOK belongs to the popup view and
     * is looked up again each time a popup is built.
     */
    private ImageButton ibTabHome,ibTabSchwag, ibTabCamera, ibTabRaskils, ibTabSkull, ibOK;
    private LayoutInflater notificationLayoutInflater;
    /**
     * Replaced by a new PopupWindow each time PopUpNotification shows one. onClick and the OK
     * button dismiss whichever window is stored here.
     */
    public PopupWindow popupNotificationWindow;
    private View popupNotificationView;
    private TextView tvTitleNotification, tvBodyNotification;

    /**
     * The backing lists are cleared and rebuilt on each successful response, then sorted in place
     * and passed to the adapters' setData.
     */
    private ArrayList<Challenge> challengeArrayList = new ArrayList<Challenge>();
    private ArrayList<Sticker> stickerArrayList = new ArrayList<Sticker>();

    /**
     * Spinner position p maps to sport index p + 1. For example, "SKATEBOARD" at position 3 is
     * sport 4, and that number is sent in the request URL.
     */
    String[] sportsList = {"BMX", "CLIMBING","DOWNHILL MNT. BIKE", "SKATEBOARD" ,
            "SKI", "SNOWBOARD", "SURF", "LIFESTYLE"};

    /**
     * The parent is passed through the arguments bundle under the key "mParentFragment".
     * putSerializable needs a Serializable value, so the parent type has to implement
     * Serializable.
     */
    public static final FragmentSwag newInstance(MainActivity.PlaceholderFragment parentFragment)
    {
        FragmentSwag f = new FragmentSwag();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mParentFragment", parentFragment);
        f.setArguments(bundle);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retrieve data from Activity on creation
        mParentFragment = (MainActivity.PlaceholderFragment) getArguments().getSerializable("mParentFragment");
        super.onCreate(savedInstanceState);
        // Both adapters are created before onCreateView fills one of them. Only the one chosen by
        // challengeSelected becomes the list adapter, so the mode is fixed for the lifetime of
        // this instance.
        challengeAdapter = new ChallengeAdapter(getActivity());
        stickerAdapter = new StickerAdapter(getActivity());
        if(RKSyncData.challengeSelected){
            setListAdapter(challengeAdapter);
        }
        else{
            setListAdapter(stickerAdapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the spinner to the stored sport, e.g. index 4 becomes position 3. The listener
        // compares position + 1 with currentSportIndex, so a selection that matches the stored
        // sport starts no second request after the one from onCreateView.
        spSports.setSelection(RKSyncData.currentSportIndex - 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_swag, container, false);
        spSports = (Spinner)v.findViewById(R.id.spSwagPickSport);
        ivHeader = (ImageView)v.findViewById(R.id.iv_swag_challenge_or_sticker_header);
        pbLoading = (ProgressBar) v.findViewById(R.id.progressBar);


        ibTabHome = (ImageButton)v.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton)v.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton)v.findViewById(R.id.ib_tab_camera);
        ibTabRaskils = (ImageButton)v.findViewById(R.id.ib_tab_raskils);
        ibTabSkull = (ImageButton)v.findViewById(R.id.ib_tab_skull);

        // Shows the swag tab in its selected state, since this fragment is that tab's screen.
        ibTabSchwag.setImageResource(R.drawable.btn_schwag_selected);

        ibTabHome.setOnClickListener(this);
        ibTabSchwag.setOnClickListener(this);
        ibTabCamera.setOnClickListener(this);
        ibTabRaskils.setOnClickListener(this);
        ibTabSkull.setOnClickListener(this);


        spSports.setAdapter(new SportsSpinnerSwagAdapter(
                getActivity().getApplicationContext(),
                R.layout.spin_sports_swag_row,
                sportsList
        ));


        // Reloads the list when the user picks a different sport. Choosing the sport that is
        // already current does nothing.
        spSports.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // The shared index is updated before the request starts, so any callback still
                // pending for an earlier sport can see that it is stale.
                if(position + 1 != RKSyncData.currentSportIndex){
                    RKSyncData.currentSportIndex = position + 1;
                    if(RKSyncData.challengeSelected){
                            pbLoading.setVisibility(View.VISIBLE);
                            challengeAdapter.clear();
                            Log.i(TAG, " " + RKSyncData.currentSportIndex);
                            // The sport is captured at request time. Say the user picks BMX (1)
                            // and then SKI (5): when the BMX response arrives, 1 differs from 5
                            // and it is dropped before it touches the list or the progress bar.
                            final int sportIndex = RKSyncData.currentSportIndex;
                            // The URL ends with the 1-based sport index, e.g. spinner position 2
                            // requests /api/Challenge/3.
                            Ion.with(getActivity().getApplicationContext())
                                    .load("http://api.sportsfeed.example/api/Challenge/" +
                                            RKSyncData.currentSportIndex)
                                    .setHeader("Content-Type", "application/json")
                                    .asJsonArray()
                                    .setCallback(new FutureCallback<JsonArray>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonArray jsonArray) {
                                            if(sportIndex != RKSyncData.currentSportIndex) return;
                                            // Ion passes a null array when the request or parsing
                                            // fails, with the cause in e.
                                            if(jsonArray != null) {
                                                challengeArrayList.clear();
                                                JsonObject jsonObject;
                                                Challenge newChallenge;
                                                // Each element must be an object carrying every key
                                                // read below with a non-null value. Gson's get
                                                // returns null for a missing key, and calling
                                                // getAsString or getAsInt on it throws inside this
                                                // callback.
                                                for(int i = 0; i < jsonArray.size(); i++){
                                                    newChallenge = new Challenge();
                                                    jsonObject = jsonArray.get(i).getAsJsonObject();
                                                    newChallenge.setObjType(jsonObject.get("objtype").getAsString());
                                                    newChallenge.setId(jsonObject.get("id").getAsInt());
                                                    // The same "id" value is stored both as the generic
                                                    // id and as the challenge id.
                                                    newChallenge.setChallengeId(jsonObject.get("id").getAsInt());
                                                    newChallenge.setName(jsonObject.get("name").getAsString());
                                                    newChallenge.setDescription(jsonObject.get("description").getAsString());
                                                    newChallenge.setBrand(jsonObject.get("brand").getAsString());
                                                    newChallenge.setSportId(jsonObject.get("sportid").getAsInt());
                                                    newChallenge.setSponsorId(jsonObject.get("sponsorid").getAsInt());
                                                    newChallenge.setUrl(jsonObject.get("url").getAsString());
                                                    newChallenge.setColorUrl(jsonObject.get("colorurl").getAsString());
                                                    newChallenge.setStartDate(jsonObject.get("startdate").getAsString());
                                                    newChallenge.setEndDate(jsonObject.get("enddate").getAsString());
                                                    newChallenge.setKoth(jsonObject.get("koth").getAsBoolean());
                                                    challengeArrayList.add(newChallenge);
                                                }
                                                // Comparing rhs to lhs reverses natural String
                                                // order, so the greatest start string comes first.
                                                // This is newest-first only if the server's format
                                                // sorts correctly as text.
                                                Collections.sort(challengeArrayList, new Comparator<Challenge>() {
                                                    @Override
                                                    public int compare(Challenge lhs, Challenge rhs) {
                                                        return rhs.getStartDate().compareTo(lhs.getStartDate());
                                                    }
                                                });
                                                // The adapter is cleared once more right before the
                                                // new data is set, so only the freshly sorted list
                                                // is shown.
                                                challengeAdapter.clear();
                                                challengeAdapter.setData(challengeArrayList);
                                                pbLoading.setVisibility(View.GONE);
                                            }
                                            else{
                                                // Only an unknown host gets a popup. Any other
                                                // failure just hides the progress bar and leaves the
                                                // list empty.
                                                if (e instanceof UnknownHostException) {
                                                    PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", true);
                                                }
                                                pbLoading.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                    }
                    else{
                        // The sticker branch has the same flow as the challenge branch, but uses
                        // the Stickers endpoint and the sticker adapter and list.
                        pbLoading.setVisibility(View.VISIBLE);
                        stickerAdapter.clear();
                        Log.i(TAG, " " + RKSyncData.currentSportIndex);
                        final int sportIndex = RKSyncData.currentSportIndex;
                        Ion.with(getActivity().getApplicationContext())
                                .load("http://api.sportsfeed.example/api/Stickers/" +
                                        RKSyncData.currentSportIndex)
                                .setHeader("Content-Type", "application/json")
                                .asJsonArray()
                                .setCallback(new FutureCallback<JsonArray>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonArray jsonArray) {
                                        if(sportIndex != RKSyncData.currentSportIndex) return;
                                        if(jsonArray != null) {
                                            stickerArrayList.clear();
                                            JsonObject jsonObject;
                                            Sticker newSticker;
                                            for(int i = 0; i < jsonArray.size(); i++){
                                                newSticker = new Sticker();
                                                jsonObject = jsonArray.get(i).getAsJsonObject();
                                                newSticker.setObjType(jsonObject.get("objtype").getAsString());
                                                newSticker.setId(jsonObject.get("id").getAsInt());
                                                // As with challenges, "id" fills both the generic id
                                                // and the sticker id. Stickers have no "koth" field
                                                // to read.
                                                newSticker.setStickerId(jsonObject.get("id").getAsInt());
                                                newSticker.setName(jsonObject.get("name").getAsString());
                                                newSticker.setDescription(jsonObject.get("description").getAsString());
                                                newSticker.setBrand(jsonObject.get("brand").getAsString());
                                                newSticker.setSportId(jsonObject.get("sportid").getAsInt());
                                                newSticker.setSponsorId(jsonObject.get("sponsorid").getAsInt());
                                                newSticker.setUrl(jsonObject.get("url").getAsString());
                                                newSticker.setColorUrl(jsonObject.get("colorurl").getAsString());
                                                newSticker.setStartDate(jsonObject.get("startdate").getAsString());
                                                newSticker.setEndDate(jsonObject.get("enddate").getAsString());
                                                stickerArrayList.add(newSticker);
                                            }

                                            // Same descending text order on the start string as
                                            // for challenges.
                                            Collections.sort(stickerArrayList, new Comparator<Sticker>() {
                                                @Override
                                                public int compare(Sticker lhs, Sticker rhs) {
                                                    return rhs.getStartDate().compareTo(lhs.getStartDate());
                                                }
                                            });
                                            stickerAdapter.clear();
                                            stickerAdapter.setData(stickerArrayList);
                                            pbLoading.setVisibility(View.GONE);
                                        }
                                        else{
                                            if (e instanceof UnknownHostException) {
                                                PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", true);
                                            }
                                            pbLoading.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {}
        });


        // Initial load when the view is created. It uses the stored sport index and picks the
        // header image from the mode. Unlike the spinner callbacks, these callbacks do not compare
        // the sport index before applying the response.
        if(RKSyncData.challengeSelected){
                ivHeader.setImageResource(R.drawable.img_swag_header_challenge);
                pbLoading.setVisibility(View.VISIBLE);
                challengeAdapter.clear();
            
            Ion.with(getActivity().getApplicationContext())
                    .load("http://api.sportsfeed.example/api/Challenge/" +
                            RKSyncData.currentSportIndex)
                    .setHeader("Content-Type", "application/json")
                    .asJsonArray()
                    .setCallback(new FutureCallback<JsonArray>() {
                        @Override
                        public void onCompleted(Exception e, JsonArray jsonArray) {
                            // The parsing, sorting and error handling here match the
                            // spinner-driven challenge request.
                            if(jsonArray != null) {
                                challengeArrayList.clear();
                                JsonObject jsonObject;
                                Challenge newChallenge;
                                for(int i = 0; i < jsonArray.size(); i++){
                                    newChallenge = new Challenge();
                                    jsonObject = jsonArray.get(i).getAsJsonObject();
                                    newChallenge.setObjType(jsonObject.get("objtype").getAsString());
                                    newChallenge.setId(jsonObject.get("id").getAsInt());
                                    newChallenge.setChallengeId(jsonObject.get("id").getAsInt());
                                    newChallenge.setName(jsonObject.get("name").getAsString());
                                    newChallenge.setDescription(jsonObject.get("description").getAsString());
                                    newChallenge.setBrand(jsonObject.get("brand").getAsString());
                                    newChallenge.setSportId(jsonObject.get("sportid").getAsInt());
                                    newChallenge.setSponsorId(jsonObject.get("sponsorid").getAsInt());
                                    newChallenge.setUrl(jsonObject.get("url").getAsString());
                                    newChallenge.setColorUrl(jsonObject.get("colorurl").getAsString());
                                    newChallenge.setStartDate(jsonObject.get("startdate").getAsString());
                                    newChallenge.setEndDate(jsonObject.get("enddate").getAsString());
                                    newChallenge.setKoth(jsonObject.get("koth").getAsBoolean());
                                    challengeArrayList.add(newChallenge);
                                }
                                Collections.sort(challengeArrayList, new Comparator<Challenge>() {
                                    @Override
                                    public int compare(Challenge lhs, Challenge rhs) {
                                        return rhs.getStartDate().compareTo(lhs.getStartDate());
                                    }
                                });
                                challengeAdapter.clear();
                                challengeAdapter.setData(challengeArrayList);
                                pbLoading.setVisibility(View.GONE);
                            }
                            else{
                                if (e instanceof UnknownHostException) {
                                    PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", true);
                                }
                                pbLoading.setVisibility(View.GONE);
                            }
                        }
                    });
        }
        else{
                // The sticker header and sticker endpoint are used when challenges are not
                // selected.
                ivHeader.setImageResource(R.drawable.img_swag_header_stickers);
                pbLoading.setVisibility(View.VISIBLE);
                stickerAdapter.clear();
            Ion.with(getActivity().getApplicationContext())
                    .load("http://api.sportsfeed.example/api/Stickers/" +
                            RKSyncData.currentSportIndex)
                    .setHeader("Content-Type", "application/json")
                    .asJsonArray()
                    .setCallback(new FutureCallback<JsonArray>() {
                        @Override
                        public void onCompleted(Exception e, JsonArray jsonArray) {
                            // The sticker response is handled exactly like the spinner-driven
                            // sticker request, without the stale-sport check.
                            if(jsonArray != null) {
                                stickerArrayList.clear();
                                JsonObject jsonObject;
                                Sticker newSticker;
                                for(int i = 0; i < jsonArray.size(); i++){
                                    newSticker = new Sticker();
                                    jsonObject = jsonArray.get(i).getAsJsonObject();
                                    newSticker.setObjType(jsonObject.get("objtype").getAsString());
                                    newSticker.setId(jsonObject.get("id").getAsInt());
                                    newSticker.setStickerId(jsonObject.get("id").getAsInt());
                                    newSticker.setName(jsonObject.get("name").getAsString());
                                    newSticker.setDescription(jsonObject.get("description").getAsString());
                                    newSticker.setBrand(jsonObject.get("brand").getAsString());
                                    newSticker.setSportId(jsonObject.get("sportid").getAsInt());
                                    newSticker.setSponsorId(jsonObject.get("sponsorid").getAsInt());
                                    newSticker.setUrl(jsonObject.get("url").getAsString());
                                    newSticker.setColorUrl(jsonObject.get("colorurl").getAsString());
                                    newSticker.setStartDate(jsonObject.get("startdate").getAsString());
                                    newSticker.setEndDate(jsonObject.get("enddate").getAsString());
                                    stickerArrayList.add(newSticker);
                                }
                                Collections.sort(stickerArrayList, new Comparator<Sticker>() {
                                    @Override
                                    public int compare(Sticker lhs, Sticker rhs) {
                                        return rhs.getStartDate().compareTo(lhs.getStartDate());
                                    }
                                });
                                stickerAdapter.clear();
                                stickerAdapter.setData(stickerArrayList);
                                pbLoading.setVisibility(View.GONE);
                            }
                            else{
                                if (e instanceof UnknownHostException) {
                                    PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", true);
                                }
                                pbLoading.setVisibility(View.GONE);
                            }
                        }
                    });
        }

        return v;
    }


    @Override
    public void onClick(View v) {
        // Every tab branch sets this flag, so any tab tap closes a popup that is showing. Taps on
        // other views leave it false.
        boolean killOffPreviousNotifications = false;
        if(v == ibTabHome){
            killOffPreviousNotifications = true;
            // tabHomeActivating is set true for the home tab and false for the raskils and skull
            // tabs. The camera tab leaves it unchanged.
            RKSyncData.tabHomeActivating = true;
            mParentFragment.switchFragment(FragmentHome.newInstance(mParentFragment), TAG);
        }
        else if (v == ibTabSchwag){
            // The swag tab is the current screen, so it switches nothing and only closes the
            // popup.
            killOffPreviousNotifications = true;
            //do nothing
        }
        else if (v == ibTabCamera){
            killOffPreviousNotifications = true;
            // The camera fragment is created with false as its second argument. The tag passed is
            // this fragment's TAG.
            mParentFragment.switchFragment(FragmentCamera.newInstance(mParentFragment, false), TAG);
        }
        else if (v == ibTabRaskils){
            killOffPreviousNotifications = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), TAG);
        }
        else if (v == ibTabSkull){
            killOffPreviousNotifications = true;
            RKSyncData.tabHomeActivating = false;
            // The profile grid fragment is created with 0 as its second argument.
            mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0), TAG);
        }
        if(killOffPreviousNotifications){
            // A null window means no popup has been created in this instance yet.
            if(popupNotificationWindow != null) {
                if(popupNotificationWindow.isShowing()){
                    popupNotificationWindow.dismiss();
                }
            }
        }
    }

    /**
     * With isNoNetwork true, a network popup that is already on screen is kept and no second one
     * is stacked on it. With false, any existing window is dismissed and replaced. In both cases a
     * new window is built each time one is shown.
     */
    private void PopUpNotification(String title, String body, boolean isNoNetwork){
        // Callbacks can arrive after the fragment has left its activity. The inflater and the
        // decor view below both need the activity.
        if(getActivity() == null) return;
        boolean show = true;
        if(popupNotificationWindow != null){
            if(!isNoNetwork){
                popupNotificationWindow.dismiss();
            }
            else{
                // a network popup already on screen is not shown twice
                if(popupNotificationWindow.isShowing()){
                    show = false;
                }
            }
        }

        if(show){
            // The popup layout is inflated with no parent, since the PopupWindow hosts it.
            notificationLayoutInflater = (LayoutInflater)getActivity()
                    .getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupNotificationView =
                    notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
            // The window wraps its content and is created non-focusable.
            popupNotificationWindow = new PopupWindow(popupNotificationView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);

            tvTitleNotification = (TextView)popupNotificationView.findViewById(R.id.tv_title_notification);
            tvBodyNotification = (TextView)popupNotificationView.findViewById(R.id.tv_body_notification);

            ibOK = (ImageButton)popupNotificationView.findViewById(R.id.ib_ok);

            tvTitleNotification.setText(title);
            tvBodyNotification.setText(body);

            ibOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the window stored in the field, which is the one most recently
                    // created.
                    popupNotificationWindow.dismiss();
                }
            });
            // The popup is centred over the activity's decor view with no offset.
            popupNotificationWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }
}
