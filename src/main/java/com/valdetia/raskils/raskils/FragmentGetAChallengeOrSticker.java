/*
 * Shows one challenge or sticker, whichever was last passed to newInstance, as a header with its
 * name, description, sport and picture, above a paged list of posts fetched from the server.
 * newInstance records the selection in RKSyncData and in the static isTheChallenge flag.
 * onCreateView reads them back to fill the header and request the first 25 posts. onScroll then
 * asks for 10 more each time the bottom of the list is reached, gated by numberOfPostsInTheUp and
 * postLoadingAt. onClick handles the back and tab buttons through the parent fragment, and the
 * get-it button opens a full-screen camera-choice popup and sends a follow request for the
 * sponsor.
 */
package com.valdetia.raskils.raskils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.adapter.PostArrayAdapter;
import com.valdetia.raskils.model.Challenge;
import com.valdetia.raskils.model.Post;
import com.valdetia.raskils.model.Sport;
import com.valdetia.raskils.model.Sticker;

import java.util.ArrayList;
import java.util.Random;

/**
 * Registered as the click listener for all seven buttons and as the scroll listener of the post
 * list. onClick therefore tells the buttons apart by comparing the source view with the stored
 * fields.
 */
public class FragmentGetAChallengeOrSticker extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener {
    public static final String TAG = "FragmentGetAChallengeOrSticker";
    private ImageView ivColorUrl;
    /**
     * Static so that the static reloadScreen can reach it. It holds the view from the most recent
     * onCreateView.
     */
    private static TextView tvSports;
    private TextView tvName, tvDescription, tvSportName;
    private ImageButton ibGetIt, ibBack;
    private ImageButton ibTabHome, ibTabSchwag, ibTabCamera, ibTabRaskils, ibTabSkull;
    private ProgressBar pbLoading;
    /**
     * Static and shared by every instance. Each onCreate overwrites it with the parent stored in
     * that instance's arguments, and all navigation in onClick goes through it.
     */
    public static MainActivity.PlaceholderFragment mParentFragment;
    /**
     * Static, so the reference stays reachable apart from any one instance. onClick dismisses this
     * window when a tab button is pressed.
     */
    public static PopupWindow popupPreCameraWindow;
    private View rlHeaderList, popupPreCameraView;
    private ListView lvPosts;
    private LayoutInflater preCameraLayoutInflater;
    private static Random randomGenerator;
    /**
     * Static because newInstance sets it before the fragment object is used. onCreateView and
     * onScroll read it to choose between the challenge and sticker endpoints.
     */
    private static boolean isTheChallenge = true; // true: challenge, false: sticker
    /**
     * Set when a challenge paging request returns an empty page; after that onScroll sends no more
     * requests. onCreateView resets it to false.
     */
    private boolean stopAutoReload = false;
    /**
     * Posts received so far, with duplicates by id dropped. Its size is sent as the count offset
     * of every paging request.
     */
    private ArrayList<Post> postArrayList = new ArrayList<Post>();
    private PostArrayAdapter postArrayAdapter;
    /**
     * Running total of post entries the server returned, duplicates included. While it is zero,
     * onScroll never pages.
     */
    private int numberOfPostsInTheUp = 0;
    /**
     * Page sizes: 25 posts for the first request and 10 for each later one.
     */
    private final int firstStep = 25, step = 10;
    /**
     * Holds the value of numberOfPostsInTheUp when the last page request was sent. While the two
     * are equal, a request is in flight or the last page added nothing, so onScroll sends no
     * request.
     */
    private int postLoadingAt = 0;
    int mLastFirstVisibleItem, mLastVisibleItemCount;


    /**
     * The parent goes into the arguments bundle so that onCreate can read it back. The challenge
     * or sticker itself is stored in RKSyncData, not in the bundle. If both are non-null, the
     * sticker check runs second and wins. If both are null, RKSyncData and isTheChallenge keep
     * their earlier values.
     */
    public static final FragmentGetAChallengeOrSticker newInstance(MainActivity.PlaceholderFragment parentFragment,
                                                                  Challenge challenge, Sticker sticker, int getAChallengeOrStickerFrom) {
        // setting the parent fragment
        FragmentGetAChallengeOrSticker f = new FragmentGetAChallengeOrSticker();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mParentFragment", parentFragment);
        f.setArguments(bundle);

        // Clearing the other current item keeps only one of challenge or sticker set at a time,
        // together with the screen it was opened from.
        if (challenge != null) {
            isTheChallenge = true;
            RKSyncData.currentChallenge = challenge;
            RKSyncData.currentSticker = null;
            RKSyncData.getAChallengeOrStickerFrom = getAChallengeOrStickerFrom;
        }

        if (sticker != null) {
            isTheChallenge = false;
            RKSyncData.currentSticker = sticker;
            RKSyncData.currentChallenge = null;
            RKSyncData.getAChallengeOrStickerFrom = getAChallengeOrStickerFrom;
        }

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is read before super.onCreate. It restores the static parent from this instance's
        // arguments, so the most recently created instance decides which parent onClick navigates
        // through.
        mParentFragment = (MainActivity.PlaceholderFragment) getArguments().getSerializable("mParentFragment");
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, so a view that is rebuilt for the same instance
        // reuses this adapter and its data.
        postArrayAdapter = new PostArrayAdapter(getActivity(), true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // lvPosts is assigned in onCreateView, which runs before onActivityCreated, so the list
        // already exists when the scroll listener is attached here.
        lvPosts.setOnScrollListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_get_a_challenge_or_sticker, container, false);

        // header listview
        rlHeaderList = getActivity().getLayoutInflater().inflate(R.layout.listview_get_a_challenge_or_sticker_header, null);

        tvSports = (TextView) v.findViewById(R.id.tv_sports);
        ibTabHome = (ImageButton) v.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton) v.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton) v.findViewById(R.id.ib_tab_camera);
        ibTabRaskils = (ImageButton) v.findViewById(R.id.ib_tab_raskils);
        ibTabSkull = (ImageButton) v.findViewById(R.id.ib_tab_skull);
        pbLoading = (ProgressBar) v.findViewById(R.id.progressBar);
        lvPosts = (ListView) v.findViewById(R.id.lv_get_a_challenge_or_sticker);

        // header listview component
        ivColorUrl = (ImageView) rlHeaderList.findViewById(R.id.iv_challenge_or_sticker_color_url);
        tvName = (TextView) rlHeaderList.findViewById(R.id.tv_challenge_or_sticker_name);
        tvDescription = (TextView) rlHeaderList.findViewById(R.id.tv_challenge_or_sticker_description);
        tvSportName = (TextView) rlHeaderList.findViewById(R.id.tv_sport_challenge_sticker);
        ibGetIt = (ImageButton) rlHeaderList.findViewById(R.id.ib_get_it_in_challenge_or_sticker);
        ibBack = (ImageButton) rlHeaderList.findViewById(R.id.ib_back_from_challenge_or_sticker);

        // binding to the header listview
        lvPosts.addHeaderView(rlHeaderList);
        // The header is added before the adapter is set, which older Android versions require. It
        // then takes list position 0, so totalItemCount in onScroll is the post count plus one.
        lvPosts.setAdapter(postArrayAdapter);

        // button default
        ibTabHome.setImageResource(R.drawable.btn_home_selected);

        // Runs after tvSports is assigned above, because reloadScreen writes to that static field.
        reloadScreen();

        // Paging is re-enabled each time the view is created, for example after coming back from
        // another fragment.
        stopAutoReload = false;

        // The static flag set by newInstance picks which of the two parallel branches fills the
        // header and which endpoint serves the posts.
        if (isTheChallenge) {
            if (RKSyncData.currentChallenge != null) {

                tvName.setText(RKSyncData.currentChallenge.getName());
                tvDescription.setText(RKSyncData.currentChallenge.getDescription());
                String sportNameShow = Sport.getSportName(RKSyncData.currentChallenge.getSportId());
                // Names longer than 11 characters are cut to 9 plus an ellipsis, so the shown text
                // is at most 12 characters. For example, a 13-letter name keeps its first 9
                // letters followed by three dots.
                if (sportNameShow.length() > 11)
                    sportNameShow = sportNameShow.substring(0, 9).concat("...");
                tvSportName.setText(sportNameShow);

                // Spaces are percent-encoded and double quotes are removed from the stored URL.
                // For example, "x y.png" wrapped in quotes becomes x%20y.png.
                String picturePath = RKSyncData.currentChallenge.getColorUrl().replace(" ", "%20").replace("\"", "");

                // Loads the picture asynchronously into the header image with a timeout of 3600000
                // ms, one hour. The same error drawable is shown while loading and on failure.
                Ion.with(getActivity().getApplicationContext())
                        .load(picturePath)
                        .setTimeout(3600000)
                        .withBitmap()
                        .placeholder(R.drawable.img_load_error)
                        .error(R.drawable.img_load_error)
                        .intoImageView(ivColorUrl);
            }
            // initial loading
            if (postArrayList.size() == 0) {
                // The fetch runs only while the list is empty, so a view rebuilt for an instance
                // that already holds posts shows them without a new request. The first page asks
                // for firstStep posts from offset 0.
                pbLoading.setVisibility(View.VISIBLE);
                Ion.with(getActivity().getApplicationContext())
                        .load("http://api.photochallenge.example/api/UserChallenge/PostPaging/"
                                + RKSyncData.currentChallenge.getChallengeId() + "?count=" + postArrayList.size() + "&limit=" + firstStep)
                        .setHeader("Content-Type", "application/json")
                        .asJsonArray().setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {
                        // Ion passes a null result with the exception when the request fails, so
                        // the null check selects the error path.
                        if (result != null) {
                            for (int i = 0; i < result.size(); i++) {
                                postArrayList.add(Post.getPostFromJsonObject(result.get(i).getAsJsonObject()));
                            }

                            // Records how many posts the server returned. If the first page is
                            // empty this stays 0, and onScroll never requests another page.
                            numberOfPostsInTheUp = result.size();
                            // The adapter is cleared and then refilled from the whole list rather
                            // than appended to.
                            postArrayAdapter.clear();
                            postArrayAdapter.setData(postArrayList);
                            pbLoading.setVisibility(View.GONE);
                        } else {
                            try {
                                // Only an unknown-host failure shows the notification; any other
                                // error just hides the spinner.
                                if (e instanceof java.net.UnknownHostException) {
                                    PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            pbLoading.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } else {
            // Mirrors the challenge branch, using the sticker's fields for the header.
            if (RKSyncData.currentSticker != null) {
                tvName.setText(RKSyncData.currentSticker.getName());
                tvDescription.setText(RKSyncData.currentSticker.getDescription());
                String sportNameShow = Sport.getSportName(RKSyncData.currentSticker.getSportId());
                if (sportNameShow.length() > 11)
                    sportNameShow = sportNameShow.substring(0, 9).concat("...");
                tvSportName.setText(sportNameShow);

                String picturePath = RKSyncData.currentSticker.getColorUrl().replace(" ", "%20").replace("\"", "");

                Ion.with(getActivity().getApplicationContext())
                        .load(picturePath)
                        .setTimeout(3600000)
                        .withBitmap()
                        .placeholder(R.drawable.img_load_error)
                        .error(R.drawable.img_load_error)
                        .intoImageView(ivColorUrl);
            }

            // initial loading
            if (postArrayList.size() == 0) {
                // As in the challenge branch, this first request runs only for an empty list and
                // asks the sticker endpoint for firstStep posts from offset 0.
                pbLoading.setVisibility(View.VISIBLE);
                Ion.with(getActivity().getApplicationContext())
                        .load("http://api.photochallenge.example/api/UserSticker/PostPaging/"
                                + RKSyncData.currentSticker.getStickerId() + "?count=" + postArrayList.size() + "&limit=" + firstStep)
                        .setHeader("Content-Type", "application/json")
                        .asJsonArray().setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {
                        if (result != null) {
                            for (int i = 0; i < result.size(); i++) {
                                postArrayList.add(Post.getPostFromJsonObject(result.get(i).getAsJsonObject()));
                            }

                            // An empty first page leaves this at 0, which keeps onScroll from
                            // paging for this sticker.
                            numberOfPostsInTheUp = result.size();
                            postArrayAdapter.clear();
                            postArrayAdapter.setData(postArrayList);
                            pbLoading.setVisibility(View.GONE);
                        } else {
                            // Unlike the challenge branch, this call is not wrapped in a try
                            // block, so an exception thrown while building the popup propagates
                            // out of the callback.
                            if (e instanceof java.net.UnknownHostException) {
                                PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                            }

                            pbLoading.setVisibility(View.GONE);
                        }

                    }
                });
            }
        }


        // Every button shares this fragment as its listener; see onClick for how each one is
        // handled.
        ibGetIt.setOnClickListener(this);
        ibBack.setOnClickListener(this);

        ibTabHome.setOnClickListener(this);
        ibTabSchwag.setOnClickListener(this);
        ibTabCamera.setOnClickListener(this);
        ibTabRaskils.setOnClickListener(this);
        ibTabSkull.setOnClickListener(this);

        return v;
    }


    @Override
    public void onClick(View v) {
        // Only the tab buttons set this. The back and get-it buttons leave both popups as they
        // are.
        boolean isDismiss = false;

        if (v == ibBack) {

            // When the home tab is active, the screen that opened this one (recorded by
            // newInstance) decides where back goes. A value of 1 builds a new home fragment and 2
            // a new swag fragment; any other value leaves the screen unchanged.
            if (RKSyncData.tabHomeActivating) {
                switch (RKSyncData.getAChallengeOrStickerFrom) {
                    // back to tab home
                    case 1:
                        // Every path that leaves this screen clears this static adapter flag.
                        PostArrayAdapter.challengeOrStickActive = false;

                        mParentFragment.switchFragment(FragmentHome.newInstance(mParentFragment), FragmentGetAChallengeOrSticker.TAG);
                        break;
                    // back to tab schwag
                    case 2:
                        // Going back to swag also marks the home tab as inactive.
                        RKSyncData.tabHomeActivating = false;
                        PostArrayAdapter.challengeOrStickActive = false;

                        mParentFragment.switchFragment(FragmentSwag.newInstance(mParentFragment), FragmentGetAChallengeOrSticker.TAG);
                        break;

                    default:
                        break;
                }
            } else {
                // With the home tab inactive, back pops this fragment through the parent instead
                // of building a new one.
                PostArrayAdapter.challengeOrStickActive = false;
                mParentFragment.backFragment(FragmentGetAChallengeOrSticker.TAG);
            }


        } else if (v == ibGetIt) {
            //call pop up choose picture
            PopupPreCamera();
            // Marked as showing right after the popup is opened, before the follow request is
            // built.
            RKSyncData.popupPreCameraInGetChallengeOrStickerIsShowing = true;

            if (isTheChallenge) {
                if (RKSyncData.currentChallenge != null) {
                    // The request body pairs the current user as follower with the challenge's
                    // sponsor as followed. The empty callback ignores both the response and any
                    // error, so the popup stays open whether or not the follow succeeds.
                    JsonObject json = new JsonObject();
                    json.addProperty("follower", RKSyncData.currentUser.getUserId());
                    json.addProperty("followed", RKSyncData.currentChallenge.getSponsorId());

                    Ion.with(getActivity().getApplicationContext())
                            .load("http://api.photochallenge.example/api/Follower")
                            .setHeader("Content-Type", "application/json")
                            .setJsonObjectBody(json)
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                }
                            });

                    // Stores the challenge id as the current index and zeroes the sticker index,
                    // so only one of the two is set.
                    RKSyncData.currentChallengeIndex = RKSyncData.currentChallenge.getChallengeId();
                    RKSyncData.currentStickerIndex = 0;
                }
            } else {
                if (RKSyncData.currentSticker != null) {
                    // Same follow request as the challenge branch, with the sticker's sponsor as
                    // followed.
                    JsonObject json = new JsonObject();
                    json.addProperty("follower", RKSyncData.currentUser.getUserId());
                    json.addProperty("followed", RKSyncData.currentSticker.getSponsorId());

                    Ion.with(getActivity().getApplicationContext())
                            .load("http://api.photochallenge.example/api/Follower")
                            .setHeader("Content-Type", "application/json")
                            .setJsonObjectBody(json)
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                }
                            });

                    // In the sticker case the sticker id is kept and the challenge index is zeroed
                    // below.
                    RKSyncData.currentStickerIndex = RKSyncData.currentSticker.getStickerId();

                    RKSyncData.currentChallengeIndex = 0;
                }
            }


        } else if (v == ibTabHome) {
            // Each tab button sets isDismiss so that both popups are closed after switching
            // fragments. Home marks the home tab active; every other tab marks it inactive.
            isDismiss = true;
            PostArrayAdapter.challengeOrStickActive = false;
            RKSyncData.tabHomeActivating = true;

            mParentFragment.switchFragment(FragmentHome.newInstance(mParentFragment), FragmentGetAChallengeOrSticker.TAG);
        } else if (v == ibTabSchwag) {
            isDismiss = true;
            PostArrayAdapter.challengeOrStickActive = false;
            RKSyncData.tabHomeActivating = false;

            mParentFragment.switchFragment(FragmentPreSchwag.newInstance(mParentFragment), FragmentGetAChallengeOrSticker.TAG);
        } else if (v == ibTabCamera) {
            isDismiss = true;
            PostArrayAdapter.challengeOrStickActive = false;
            RKSyncData.tabHomeActivating = false;

            mParentFragment.switchFragment(FragmentCamera.newInstance(mParentFragment, false), FragmentGetAChallengeOrSticker.TAG);
        } else if (v == ibTabRaskils) {
            isDismiss = true;
            PostArrayAdapter.challengeOrStickActive = false;
            RKSyncData.tabHomeActivating = false;

            mParentFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), FragmentGetAChallengeOrSticker.TAG);
        } else if (v == ibTabSkull) {
            isDismiss = true;
            PostArrayAdapter.challengeOrStickActive = false;
            RKSyncData.tabHomeActivating = false;

            mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0), FragmentGetAChallengeOrSticker.TAG);
        }

        if (isDismiss) {

            // Each popup is dismissed only if it exists and is showing, since either one may never
            // have been opened.
            if (popupPreCameraWindow != null && popupPreCameraWindow.isShowing()) {
                popupPreCameraWindow.dismiss();
            }
            if (popupNotificationWindow != null && popupNotificationWindow.isShowing()) {
                popupNotificationWindow.dismiss();
            }
        }
    }


    /**
     * Static, so it runs without an instance, but it relies on an earlier onCreateView having set
     * tvSports. With several sports it shows a random one plus how many others there are; for
     * example, 4 sports give a name followed by +3. With one sport it shows only that name, and
     * with none the text is left unchanged.
     */
    public static void reloadScreen() {
        // set sports TextView
        if (RKSyncData.listSports.size() > 1) {
            // A new Random is created on each call, so the sport shown can differ each time the
            // screen is built.
            randomGenerator = new Random();
            int indexRandom = randomGenerator.nextInt(RKSyncData.listSports.size());
            Sport sport = RKSyncData.listSports.get(indexRandom);

            String sportNameShow = Sport.getSportName(sport.getSportId());
            tvSports.setText(sportNameShow + " +" + (RKSyncData.listSports.size() - 1));
        } else if (RKSyncData.listSports.size() == 1) {
            String sportNameShow = Sport.getSportName((RKSyncData.listSports.get(0)).getSportId());
            tvSports.setText(sportNameShow);
        }
        tvSports.setEnabled(true);
    }

    /**
     * Scroll state changes need no handling, because paging depends only on the visible positions
     * passed to onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Can fire many times while the bottom stays visible; the postLoadingAt gate limits that to
     * one request per page. The header counts in totalItemCount, so with the header and 25 posts
     * the end is reached when the first visible position plus the visible count equals 26.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // check if we reached end of the list
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            // reload content
            if (!stopAutoReload) {

                if (isTheChallenge) {
                    // A request goes out only if a page has been received and none is pending for
                    // the current total. Setting postLoadingAt to that total closes the gate. For
                    // example, after a first page of 25, this line makes both 25 and asks for 10
                    // posts from offset 25. Ten returned posts raise the total to 35, which
                    // reopens the gate.
                    if (numberOfPostsInTheUp > 0 && postLoadingAt < numberOfPostsInTheUp) {
                        postLoadingAt = numberOfPostsInTheUp;
                        pbLoading.setVisibility(View.VISIBLE);
                        // The offset is the list size, which leaves out dropped duplicates, while
                        // the gate total counts them.
                        Ion.with(getActivity().getApplicationContext())
                                .load("http://api.photochallenge.example/api/UserChallenge/PostPaging/"
                                        + RKSyncData.currentChallenge.getChallengeId() + "?count=" + postArrayList.size() + "&limit=" + step)
                                .setHeader("Content-Type", "application/json")
                                .asJsonArray().setCallback(new FutureCallback<JsonArray>() {
                            @Override
                            public void onCompleted(Exception e, JsonArray result) {
                                if (result != null) {
                                    for (int i = 0; i < result.size(); i++) {
                                        // Each new post is compared by id against every stored
                                        // post. A match is skipped here but still counted in
                                        // numberOfPostsInTheUp below.
                                        boolean isDuplicated = false;
                                        Post objPost = Post.getPostFromJsonObject(result.get(i).getAsJsonObject());
                                        for (Post checkObj : postArrayList) {
                                            if (checkObj.getId() == objPost.getId()) {
                                                // same, -> not add
                                                isDuplicated = true;
                                            }
                                        }
                                        if (!isDuplicated)
                                            postArrayList.add(objPost);
                                    }

                                    // An empty page stops paging for this view. The total also
                                    // stays unchanged, so the gate stays closed.
                                    if (result.size() == 0)
                                        stopAutoReload = true;

                                    numberOfPostsInTheUp = numberOfPostsInTheUp + result.size();
                                    postArrayAdapter.clear();
                                    postArrayAdapter.setData(postArrayList);

                                    pbLoading.setVisibility(View.GONE);
                                } else {
                                    if (e instanceof java.net.UnknownHostException) {
                                        PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                                    }

                                    // Resetting to 0 reopens the gate, so the same page is
                                    // requested again the next time the bottom is reached.
                                    postLoadingAt = 0;
                                    pbLoading.setVisibility(View.GONE);
                                }

                            }
                        });
                    }

                } else {
                    // Same gate and offset rules as the challenge branch, against the sticker
                    // endpoint and sticker id.
                    if (numberOfPostsInTheUp > 0 && postLoadingAt < numberOfPostsInTheUp) {
                        postLoadingAt = numberOfPostsInTheUp;
                        pbLoading.setVisibility(View.VISIBLE);
                        Ion.with(getActivity().getApplicationContext())
                                .load("http://api.photochallenge.example/api/UserSticker/PostPaging/"
                                        + RKSyncData.currentSticker.getStickerId() + "?count=" + postArrayList.size() + "&limit=" + step)
                                .setHeader("Content-Type", "application/json")
                                .asJsonArray().setCallback(new FutureCallback<JsonArray>() {
                            @Override
                            public void onCompleted(Exception e, JsonArray result) {
                                if (result != null) {
                                    for (int i = 0; i < result.size(); i++) {
                                        boolean isDuplicated = false;
                                        Post objPost = Post.getPostFromJsonObject(result.get(i).getAsJsonObject());
                                        for (Post checkObj : postArrayList) {
                                            if (checkObj.getId() == objPost.getId()) {
                                                // same, -> not add
                                                isDuplicated = true;
                                            }
                                        }
                                        if (result.size() == 0)
                                            stopAutoReload = true;
                                        if (!isDuplicated)
                                            postArrayList.add(objPost);
                                    }

                                    // Grows by the full page size, duplicates included, which
                                    // reopens the gate whenever the page was not empty.
                                    numberOfPostsInTheUp = numberOfPostsInTheUp + result.size();
                                    postArrayAdapter.clear();
                                    postArrayAdapter.setData(postArrayList);

                                    pbLoading.setVisibility(View.GONE);
                                } else {
                                    if (e instanceof java.net.UnknownHostException) {
                                        PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                                    }

                                    // As in the challenge branch, a failure reopens the gate so
                                    // the next scroll to the bottom retries.
                                    postLoadingAt = 0;
                                    pbLoading.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            }
        }
    }


    // pop up notification
    private View popupNotificationView;
    /**
     * Notification popup state, rebuilt on every call to PopUpNotification and also dismissed by
     * onClick when a tab is chosen.
     */
    private PopupWindow popupNotificationWindow;
    private TextView tvTitleNotification, tvBodyNotification;
    private ImageButton ibOK;
    private LayoutInflater notificationLayoutInflater;

    /**
     * Any earlier notification is dismissed first, so at most one stays on screen. A new window is
     * inflated each time, sized to its content and not focusable.
     */
    private void PopUpNotification(String title, String body) {
        if (popupNotificationWindow != null) {
            popupNotificationWindow.dismiss();
        }

        notificationLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
        popupNotificationWindow = new PopupWindow(popupNotificationView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

        // components
        tvTitleNotification = (TextView) popupNotificationView.findViewById(R.id.tv_title_notification);
        tvBodyNotification = (TextView) popupNotificationView.findViewById(R.id.tv_body_notification);
        ibOK = (ImageButton) popupNotificationView.findViewById(R.id.ib_ok);

        // Binding
        tvTitleNotification.setText(title);
        tvBodyNotification.setText(body);
        // The OK button only dismisses the window. Nothing else reacts to the notification being
        // closed.
        ibOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupNotificationWindow.dismiss();
            }
        });

        // Centered over the activity's decor view, so it appears in the middle of the whole screen
        // rather than over the list.
        popupNotificationWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }


    // pop up for pre camera to choose pictures
    private void PopupPreCamera() {
        // Any open pre-camera popup is closed and a new full-screen one is inflated, so repeated
        // presses of the get-it button do not stack windows.
        boolean isShow = true;

        if (popupPreCameraWindow != null && popupPreCameraWindow.isShowing()) {
            popupPreCameraWindow.dismiss();
        }
        if (isShow) {
            ImageButton ibChooseExisting;
            preCameraLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupPreCameraView = preCameraLayoutInflater.inflate(R.layout.pop_up_pre_camera, null);

            popupPreCameraWindow = new PopupWindow(popupPreCameraView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

            // ==================components declare ===========================
            ibChooseExisting = (ImageButton) popupPreCameraView.findViewById(R.id.ib_pre_camera_choose_existing);
            // The choose-existing button gets its listener from FragmentCamera, which receives
            // this popup window, the parent fragment and this fragment's tag.
            ibChooseExisting.setOnClickListener(FragmentCamera.chooseExistingListener(popupPreCameraWindow, mParentFragment, TAG));

            if (popupPreCameraWindow.isShowing()){
                popupPreCameraWindow.dismiss();
            }

            // Shown centered over the activity's decor view and filling the screen, since the
            // window is sized to match its parent in both directions.
            popupPreCameraWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved, so the post list and the paging counters are not restored from
        // the bundle.
        super.onSaveInstanceState(outState);
    }
}
