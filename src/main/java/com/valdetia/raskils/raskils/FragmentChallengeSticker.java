/*
 * Shows a list of challenges and stickers fetched from a server, filtered to the sports the user
 * has picked, plus tab buttons that swap in other screens. onCreateView inflates the layout,
 * attaches a ChallengeStickerAdapter to the list, starts the asynchronous request in reloadScreen
 * and calls updateSports. reloadScreen rebuilds a full static list with two title-only marker
 * entries. It then copies into the shown list only the markers and the entries whose sport id is
 * in RKSyncData.listSports. updateSports reapplies that filter to the cached full list without a
 * new request. The lists, adapter and sports label are static, so updateSports needs onCreateView
 * to have run first.
 */
package com.valdetia.raskils.raskils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.adapter.ChallengeStickerAdapter;
import com.valdetia.raskils.model.ChallengeSticker;
import com.valdetia.raskils.model.Sport;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Random;

public class FragmentChallengeSticker extends Fragment implements
        View.OnClickListener {

    public static final String TAG = "FragmentChallengeSticker";
    /**
     * Static, so it is shared by every instance. onCreate fills it from the arguments, and onClick
     * passes it on to each screen it switches to.
     */
    public static MainActivity.PlaceholderFragment mParentFragment;

    private TextView tvBodyNotification;
    private TextView tvTitleNotification;
    private LayoutInflater notificationLayoutInflater;
    private View popupNotificationView;
    /**
     * Stays null until PopUpNotification first runs. onClick checks it before dismissing.
     */
    public PopupWindow popupNotificationWindow;
    /**
     * Static so the static updateSports can write to it. It holds the label from the most recently
     * created view.
     */
    private static TextView tvSports;
    private ImageButton ibOK;
    private ImageButton ibTabHome;
    private ImageButton ibTabSchwag;
    private ImageButton ibTabCamera;
    private ImageButton ibTabSkull;
    private ImageButton ibTabRaskils;
    private ImageButton ibTheDrop;
    private ImageButton ibTheScene;
    private ImageButton ibTheFollow;
    /**
     * Static for the same reason as tvSports. Both reloadScreen and updateSports replace its
     * contents.
     */
    private static ChallengeStickerAdapter challengeStickerAdapter;
    private ListView lvChallengeSticker;
    /**
     * The filtered list handed to the adapter. It is rebuilt from allChallengeStickerArrayList
     * whenever the filter runs.
     */
    private static ArrayList<ChallengeSticker> challengeStickerArrayList = new ArrayList<ChallengeSticker>();
    /**
     * Every parsed entry plus the two marker entries, in response order. It is kept so
     * updateSports can refilter without fetching again.
     */
    private static ArrayList<ChallengeSticker> allChallengeStickerArrayList = new ArrayList<ChallengeSticker>();
    private static Random randomGenerator;

    /**
     * Puts the parent into the argument bundle with putSerializable, so onCreate can read it back.
     * This means PlaceholderFragment must be Serializable.
     */
    public static final FragmentChallengeSticker newInstance(MainActivity.PlaceholderFragment parentFragment)
    {
        FragmentChallengeSticker f = new FragmentChallengeSticker();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mParentFragment", parentFragment);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Read before super.onCreate. A fragment created without newInstance has no arguments, so
        // this line would throw.
        mParentFragment = (MainActivity.PlaceholderFragment) getArguments().getSerializable("mParentFragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.fragment_raskils_the_drop,
                container, false);

        tvSports = (TextView) rootView.findViewById(R.id.tv_sports);
        ibTabHome = (ImageButton) rootView.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton) rootView.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton) rootView.findViewById(R.id.ib_tab_camera);
        ibTabRaskils = (ImageButton) rootView.findViewById(R.id.ib_tab_raskils);
        ibTabSkull = (ImageButton) rootView.findViewById(R.id.ib_tab_skull);
        ibTheDrop = (ImageButton) rootView.findViewById(R.id.ib_raskils_the_drop);
        ibTheScene = (ImageButton) rootView.findViewById(R.id.ib_raskils_the_scene);
        ibTheFollow = (ImageButton) rootView.findViewById(R.id.ib_raskils_the_follow);

        // Marks this screen's sub-tab and its main tab as the selected ones.
        ibTheDrop.setImageResource(R.drawable.btn_raskils_the_drop_selected);

        lvChallengeSticker = (ListView) rootView.findViewById(R.id.lv_challenge_sticker);

        ibTabRaskils.setImageResource(R.drawable.btn_raskils_selected);

        // The adapter must exist before reloadScreen and updateSports run, because both write into
        // it.
        challengeStickerAdapter = new ChallengeStickerAdapter(getActivity());
        lvChallengeSticker.setAdapter(challengeStickerAdapter);

        // Load information
        reloadScreen();

        // Change the text of the Sports field
        updateSports();

        // ibTheDrop gets no listener, so tapping the sub-tab already shown does nothing.
        ibTheScene.setOnClickListener(this);
        ibTheFollow.setOnClickListener(this);
        ibTabHome.setOnClickListener(this);
        ibTabSchwag.setOnClickListener(this);
        ibTabCamera.setOnClickListener(this);
        ibTabRaskils.setOnClickListener(this);
        ibTabSkull.setOnClickListener(this);
        tvSports.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    public void reloadScreen()
    {
        // Appends the current user's id to the request path. The callback gets either a parsed
        // object or an exception.
        Ion.with(getActivity().getApplicationContext()).load("https://api.sportapp.example/api/Notification/Updates/" + RKSyncData.currentUser.getUserId()).setHeader("Content-Type", "application/json").asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // Lists change only on a result. With no result, only an UnknownHostException
                // produces a popup; any other failure leaves the current list as it was.
                if (result != null){
                    // Sport ids of the user's chosen sports, used by the contains check in the
                    // filter below.
                    ArrayList<Integer> listSportIndexes = new ArrayList<Integer>();
                    int i;
                    for (i = 0; i < RKSyncData.listSports.size(); i++){
                        int sportId = RKSyncData.listSports.get(i).getSportId();
                        listSportIndexes.add(sportId);
                    }

                    // Clear
                    challengeStickerArrayList.clear();
                    // Both lists are cleared first, so repeated reloads do not stack duplicates.
                    allChallengeStickerArrayList.clear();

                    // A title-only marker placed ahead of current challenges and stickers. The
                    // list order ends up as marker, Challenges, Stickers, second marker,
                    // ExpiringChallenges, ExpiringStickers.
                    ChallengeSticker newSchwag = new ChallengeSticker();
                    newSchwag.setTitle("NewSchwag");
                    allChallengeStickerArrayList.add(newSchwag);

                    // The response must hold all four arrays, and every entry all eleven fields. A
                    // missing one makes the chained call throw inside the callback.
                    JsonArray newChallenges = result.getAsJsonArray("Challenges");
                    // Each entry is copied field by field into a new ChallengeSticker. The same
                    // mapping is repeated for the other three arrays.
                    for(i = 0; i < newChallenges.size(); i++) {
                        JsonObject anObject = newChallenges.get(i).getAsJsonObject();
                        ChallengeSticker aChallengeSticker = new ChallengeSticker();
                        aChallengeSticker.setObjType(anObject.get("objtype").getAsString());
                        aChallengeSticker.setId(anObject.get("id").getAsInt());
                        aChallengeSticker.setName(anObject.get("name").getAsString());
                        aChallengeSticker.setDescription(anObject.get("description").getAsString());
                        aChallengeSticker.setBrand(anObject.get("brand").getAsString());
                        aChallengeSticker.setSportId(anObject.get("sportid").getAsInt());
                        aChallengeSticker.setSponsorId(anObject.get("sponsorid").getAsInt());
                        aChallengeSticker.setUrl(anObject.get("url").getAsString());
                        aChallengeSticker.setColorUrl(anObject.get("colorurl").getAsString());
                        aChallengeSticker.setStartDate(anObject.get("startdate").getAsString());
                        aChallengeSticker.setEndDate(anObject.get("enddate").getAsString());
                        allChallengeStickerArrayList.add(aChallengeSticker);
                    }

                    // Stickers are appended after challenges, so the adapter sees them in that
                    // order within the section.
                    JsonArray newStickers = result.getAsJsonArray("Stickers");
                    for(i = 0; i < newStickers.size(); i++) {
                        JsonObject anObject = newStickers.get(i).getAsJsonObject();
                        ChallengeSticker aChallengeSticker = new ChallengeSticker();
                        aChallengeSticker.setObjType(anObject.get("objtype").getAsString());
                        aChallengeSticker.setId(anObject.get("id").getAsInt());
                        aChallengeSticker.setName(anObject.get("name").getAsString());
                        aChallengeSticker.setDescription(anObject.get("description").getAsString());
                        aChallengeSticker.setBrand(anObject.get("brand").getAsString());
                        aChallengeSticker.setSportId(anObject.get("sportid").getAsInt());
                        aChallengeSticker.setSponsorId(anObject.get("sponsorid").getAsInt());
                        aChallengeSticker.setUrl(anObject.get("url").getAsString());
                        aChallengeSticker.setColorUrl(anObject.get("colorurl").getAsString());
                        aChallengeSticker.setStartDate(anObject.get("startdate").getAsString());
                        aChallengeSticker.setEndDate(anObject.get("enddate").getAsString());
                        allChallengeStickerArrayList.add(aChallengeSticker);
                    }

                    // The second marker separates current items from expiring ones.
                    ChallengeSticker expiringSoon = new ChallengeSticker();
                    expiringSoon.setTitle("ExpiringSoon");
                    allChallengeStickerArrayList.add(expiringSoon);

                    JsonArray expiringChallenges = result.getAsJsonArray("ExpiringChallenges");
                    for(i = 0; i < expiringChallenges.size(); i++) {
                        JsonObject anObject = expiringChallenges.get(i).getAsJsonObject();
                        ChallengeSticker aChallengeSticker = new ChallengeSticker();
                        aChallengeSticker.setObjType(anObject.get("objtype").getAsString());
                        aChallengeSticker.setId(anObject.get("id").getAsInt());
                        aChallengeSticker.setName(anObject.get("name").getAsString());
                        aChallengeSticker.setDescription(anObject.get("description").getAsString());
                        aChallengeSticker.setBrand(anObject.get("brand").getAsString());
                        aChallengeSticker.setSportId(anObject.get("sportid").getAsInt());
                        aChallengeSticker.setSponsorId(anObject.get("sponsorid").getAsInt());
                        aChallengeSticker.setUrl(anObject.get("url").getAsString());
                        aChallengeSticker.setColorUrl(anObject.get("colorurl").getAsString());
                        aChallengeSticker.setStartDate(anObject.get("startdate").getAsString());
                        aChallengeSticker.setEndDate(anObject.get("enddate").getAsString());
                        allChallengeStickerArrayList.add(aChallengeSticker);
                    }

                    JsonArray expiringStickers = result.getAsJsonArray("ExpiringStickers");
                    for(i = 0; i < expiringStickers.size(); i++) {
                        JsonObject anObject = expiringStickers.get(i).getAsJsonObject();
                        ChallengeSticker aChallengeSticker = new ChallengeSticker();
                        aChallengeSticker.setObjType(anObject.get("objtype").getAsString());
                        aChallengeSticker.setId(anObject.get("id").getAsInt());
                        aChallengeSticker.setName(anObject.get("name").getAsString());
                        aChallengeSticker.setDescription(anObject.get("description").getAsString());
                        aChallengeSticker.setBrand(anObject.get("brand").getAsString());
                        aChallengeSticker.setSportId(anObject.get("sportid").getAsInt());
                        aChallengeSticker.setSponsorId(anObject.get("sponsorid").getAsInt());
                        aChallengeSticker.setUrl(anObject.get("url").getAsString());
                        aChallengeSticker.setColorUrl(anObject.get("colorurl").getAsString());
                        aChallengeSticker.setStartDate(anObject.get("startdate").getAsString());
                        aChallengeSticker.setEndDate(anObject.get("enddate").getAsString());
                        allChallengeStickerArrayList.add(aChallengeSticker);
                    }

                    // Keeps entries whose sport id matches a chosen sport, and keeps both markers
                    // by title. For example, with chosen ids {3, 5}, an entry with sport id 3
                    // stays and one with id 7 is dropped. A marker stays even when its section
                    // ends up empty.
                    for (i = 0; i < allChallengeStickerArrayList.size(); i++){
                        if (listSportIndexes.contains(allChallengeStickerArrayList.get(i).getSportId())
                                || allChallengeStickerArrayList.get(i).getTitle().equals("NewSchwag")
                                || allChallengeStickerArrayList.get(i).getTitle().equals("ExpiringSoon")){
                            challengeStickerArrayList.add(allChallengeStickerArrayList.get(i));
                        }
                    }

                    challengeStickerAdapter.clear();
                    challengeStickerAdapter.setData(challengeStickerArrayList);
                }
                else if(e instanceof UnknownHostException) {
                    // Passes isProblem false, so any popup already showing is replaced rather than
                    // kept.
                    PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.", false);
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // Only the five main tabs set this. Sub-tab switches and the sports label leave any popup
        // open.
        boolean dismissPopUpNotification = false;

        if (v == ibTabHome)
        {
            dismissPopUpNotification = true;
            // Home sets tabHomeActivating true, while Schwag and Skull set it false. Camera and
            // Raskils leave it unchanged.
            RKSyncData.tabHomeActivating = true;
            // Each switch passes this screen's name as the second argument.
            MainActivity.PlaceholderFragment.switchFragment(FragmentHome.newInstance(mParentFragment), "FragmentChallengeSticker");
        }
        else if (v == ibTabSchwag)
        {
            dismissPopUpNotification = true;
            RKSyncData.tabHomeActivating = false;
            MainActivity.PlaceholderFragment.switchFragment(FragmentPreSchwag.newInstance(mParentFragment), "FragmentChallengeSticker");
        }
        else if (v == ibTabCamera)
        {
            dismissPopUpNotification = true;
            MainActivity.PlaceholderFragment.switchFragment(FragmentCamera.newInstance(mParentFragment, false), "FragmentChallengeSticker");
        }
        else if (v == ibTabRaskils)
        {
            // This is the tab already shown, so only the popup is dismissed.
            dismissPopUpNotification = true;
        }
        else if (v == ibTabSkull)
        {
            dismissPopUpNotification = true;
            RKSyncData.tabHomeActivating = false;
            MainActivity.PlaceholderFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0) , "FragmentChallengeSticker");

        }

        else if (v == ibTheScene)
        {
            MainActivity.PlaceholderFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), "FragmentChallengeSticker");
        }

        else if (v == ibTheFollow)
        {
            MainActivity.PlaceholderFragment.switchFragment(FragmentFollow.newInstance(mParentFragment), "FragmentChallengeSticker");
        }

        else if (v == tvSports)
        {
            // A disabled label ignores taps until updateSports re-enables it, so repeated taps
            // cannot launch a second picker.
            tvSports.setEnabled(false);
            // Set true here; updateSports resets it to false.
            RKSyncData.theDropCallsPickSports = true;
            Intent goToPickSports = new Intent(getActivity(), PickSportsActivity.class);
            startActivity(goToPickSports);
        }

        // The null check is needed because the popup only exists after PopUpNotification has run
        // once.
        if (dismissPopUpNotification && popupNotificationWindow != null && popupNotificationWindow.isShowing())
        {
            popupNotificationWindow.dismiss();
        }
    }

    /**
     * With isProblem false, any existing popup is dismissed and a new one is always shown. With
     * isProblem true, nothing is shown while another popup is visible. The only call in this class
     * passes false.
     */
    @SuppressWarnings("static-access")
    private void PopUpNotification(String title, String body, boolean isProblem)
    {
        // The network callback can arrive after the fragment has left its activity; getActivity is
        // then null, so nothing is shown.
        if (getActivity() == null) return;
        boolean promptPopUpNotification = true;

        if (popupNotificationWindow != null)
        {
            if (!isProblem)
                popupNotificationWindow.dismiss();
            else
                if (popupNotificationWindow.isShowing())
                    promptPopUpNotification = false;
        }

        if (promptPopUpNotification)
        {
            // Each call inflates a new view and builds a new window, overwriting the field that
            // held the previous one.
            notificationLayoutInflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification,null);
            // The last argument makes the window non-focusable.
            popupNotificationWindow = new PopupWindow(
                    popupNotificationView,
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    false
            );

            // Assign values for views of the pop up window
            tvTitleNotification = (TextView) popupNotificationView.findViewById(R.id.tv_title_notification);
            tvBodyNotification = (TextView) popupNotificationView.findViewById(R.id.tv_body_notification);
            ibOK = (ImageButton) popupNotificationView.findViewById(R.id.ib_ok);

            tvTitleNotification.setText(title);
            tvBodyNotification.setText(body);

            ibOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Dismisses whatever window the field refers to when OK is tapped. If another
                    // popup replaced this one meanwhile, that newer window is the one dismissed.
                    popupNotificationWindow.dismiss();
                }
            });

            // Centred over the whole activity window, using the decor view as the anchor.
            popupNotificationWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Sets the label from RKSyncData.listSports and refilters the cached full list. Three chosen
     * sports give a random one's name followed by " +2". One sport gives just its name. With none,
     * the label keeps its old text. It relies on the static label and adapter set in onCreateView.
     */
    public static void updateSports()
    {
        RKSyncData.theDropCallsPickSports = false;

        if (RKSyncData.listSports.size() > 1) {
            // A new Random on each call, so the sport named in the label can change between calls.
            randomGenerator = new Random();
            int randomIndex = randomGenerator.nextInt(RKSyncData.listSports.size());
            Sport selectedSport = RKSyncData.listSports.get(randomIndex);
            tvSports.setText(Sport.getSportName(selectedSport.getSportId()) + " +" + (RKSyncData.listSports.size() - 1));
        }
        else if (RKSyncData.listSports.size() == 1)
            tvSports.setText(Sport.getSportName(RKSyncData.listSports.get(0).getSportId()));

        // Re-enables the label that onClick disabled before opening the picker.
        tvSports.setEnabled(true);

        ArrayList<Integer> listSportIndexes = new ArrayList<Integer>();
        int i;
        for (i = 0; i < RKSyncData.listSports.size(); i++){
            int sportId = RKSyncData.listSports.get(i).getSportId();
            listSportIndexes.add(sportId);
        }

        // Filters the same way as reloadScreen, but from the cached list. If the choice goes from
        // {3} to {3, 5}, entries with sport id 5 appear without a new request. Before any reload
        // completes, the cached list is whatever the static field last held.
        challengeStickerArrayList.clear();
        for (i = 0; i < allChallengeStickerArrayList.size(); i++){
            if (listSportIndexes.contains(allChallengeStickerArrayList.get(i).getSportId())
                    || allChallengeStickerArrayList.get(i).getTitle().equals("NewSchwag")
                    || allChallengeStickerArrayList.get(i).getTitle().equals("ExpiringSoon")){
                challengeStickerArrayList.add(allChallengeStickerArrayList.get(i));
            }
        }

        // The adapter is emptied before it receives the refiltered list.
        challengeStickerAdapter.clear();
        challengeStickerAdapter.setData(challengeStickerArrayList);
    }
}
