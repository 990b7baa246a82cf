/*
 * Shows the home screen: a list of posts whose header switches between two feeds, TheUp and
 * MyFeed, plus a bottom tab bar that swaps in other fragments through
 * MainActivity.PlaceholderFragment.switchFragment. All views, lists, counters and popups are
 * static, so the static entry points reloadScreen, reloadData and PopUpStats can run from outside
 * and from network callbacks, and onCreateView must assign the views before any of them runs.
 * onCreateView calls reloadScreen, which labels the sports, forces a refresh and calls reloadData;
 * reloadData or a header tap fetches the first page of the selected feed with Ion, and onScroll
 * fetches further pages of ten as the list nears its end. Results are appended to postArrayList or
 * myFeedArrayList and pushed into the shared adapter only if that feed is still the one selected
 * in RKSyncData.theUpSelected. A network failure raises one notification popup, and a successful
 * TheUp load raises a stats popup of notification counts above the tab bar.
 */
package com.valdetia.raskils.raskils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.valdetia.raskils.model.Post;
import com.valdetia.raskils.model.Sport;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Listens to its own header, tab and popup buttons through onClick and to list scrolling through
 * onScroll; state lives in static fields, so every instance made by newInstance reads and writes
 * the same lists, counters and views.
 */
public class FragmentHome extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener
{
    /**
     * Static so that reloadData and the network callbacks, which are static or outlive the
     * instance, can refill the same adapter the ListView shows; onCreate replaces it on each new
     * instance.
     */
    private static PostArrayAdapter postArrayAdapter;
    private ListView lvPosts;
    /**
     * Header row inflated in onCreateView; it holds ibTheUp and ibMyFeed, so the feed switch
     * scrolls with the list.
     */
    private View rlHeaderList;

    /**
     * Sports label written by reloadScreen.
     */
    private static TextView tvSports;
    private static ImageButton ibTheUp;
    private static ImageButton ibMyFeed;
    private static ImageButton ibOK;

    /**
     * Shown while a feed request is in flight, and hidden when the callback runs for the selected
     * feed or when the request fails.
     */
    private static ProgressBar pbLoading;

    /**
     * Activity captured in onCreate; used as the Ion context in reloadData and as the source of
     * the inflater and window for both popups.
     */
    private static Activity mActivity;

    /**
     * Notification popup pieces, rebuilt by PopUpNotification each time it shows; the window
     * reference is kept so later calls and tab taps can check and dismiss it.
     */
    private static View popupNotificationView;
    private static LayoutInflater notificationLayoutInflater;
    private static PopupWindow popupNotificationWindow;
    private static TextView tvTitleNotification;
    private static TextView tvBodyNotification;

    /**
     * Stats popup pieces, rebuilt on every PopUpStats call after the previous window is dismissed.
     */
    private static View popupStatsView;
    private static LayoutInflater statsLayoutInflater;
    private static PopupWindow popupStatsWindow;

    /**
     * Set when parsing TheUp fails, so tapping OK on the error popup calls reloadData again.
     */
    private static boolean needToReloadData = false;
    /**
     * Set by reloadScreen to make reloadData clear TheUp and fetch it from the start even when
     * posts are already loaded.
     */
    private static boolean refreshNewSports = false;
    private static Random randomGenerator;

    /**
     * Backing list for TheUp; it survives across instances, so reloadData skips the fetch while it
     * holds posts unless a refresh is forced.
     */
    private static ArrayList<Post> postArrayList = new ArrayList<Post>();
    /**
     * Backing list for MyFeed; it is cleared whenever MyFeed is selected, so it is fetched again
     * each time.
     */
    private static ArrayList<Post> myFeedArrayList = new ArrayList<Post>();

    /**
     * Number of TheUp posts received so far; it is sent as the count offset of the next page
     * request and grows by the size of each page. Example: a first load of 10 gives 10, and a next
     * page of 10 gives 20.
     */
    private static int numberOfPostsInTheUp = 0;
    private static int numberOfPostsInMyFeed = 0;
    /**
     * Page size sent as the limit of each paging request.
     */
    private static final int step = 10;

    /**
     * Offset of the last paging request started; it equals the matching count while a page is
     * loading, which blocks repeat requests, and goes back to 0 when a request fails so the next
     * scroll retries.
     */
    private static int postLoadingAt = 0;
    private static int myFeedLoadingAt = 0;

    /**
     * Bottom tab bar; each tap is handled in onClick and replaces this screen.
     */
    private static ImageButton ibTabHome;
    private static ImageButton ibTabSchwag;
    private static ImageButton ibTabCamera;
    private static ImageButton ibTabRaskils;
    private static ImageButton ibTabSkull;

    /**
     * Set from the arguments in every onCreate and passed on to each fragment that the tab bar or
     * the stats popup switches to.
     */
    public static MainActivity.PlaceholderFragment mParentFragment;


    /**
     * Tag handed to switchFragment for every switch made from this screen.
     */
    public static final String TAG = "FragmentHome";

    /**
     * Stores the parent in the argument bundle as a Serializable so that onCreate can read it
     * back.
     */
    public static final FragmentHome newInstance(MainActivity.PlaceholderFragment parentFragment)
    {
        FragmentHome f = new FragmentHome();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mParentFragment", parentFragment);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Expects the bundle set by newInstance; a fragment created any other way has no arguments
        // to read.
        mParentFragment = (MainActivity.PlaceholderFragment)this.getArguments().getSerializable("mParentFragment");

        super.onCreate(savedInstanceState);
        mActivity = getActivity();

        // A fresh adapter for this instance; the static post lists survive, and reloadData pushes
        // them into this adapter.
        postArrayAdapter = new PostArrayAdapter(getActivity());

        // With no sports in RKSyncData, the user is sent to SplashScreenActivity and this activity
        // is finished.
        if(RKSyncData.listSports.size() == 0)
        {
            Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
            startActivity(intent);
            getActivity().finish();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_home, container, false);


        // Inflated with no parent because ListView.addHeaderView attaches it.
        rlHeaderList = getActivity().getLayoutInflater().inflate(R.layout.listview_home_header, null);


        // The feed buttons come from the header row, not from the fragment layout.
        ibTheUp = (ImageButton) rlHeaderList.findViewById(R.id.ib_the_up);
        ibMyFeed = (ImageButton) rlHeaderList.findViewById(R.id.ib_my_feed);

        tvSports = (TextView) v.findViewById(R.id.tv_sports);

        ibTabHome = (ImageButton) v.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton) v.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton) v.findViewById(R.id.ib_tab_camera);
        ibTabRaskils = (ImageButton) v.findViewById(R.id.ib_tab_raskils);
        ibTabSkull = (ImageButton) v.findViewById(R.id.ib_tab_skull);


        pbLoading = (ProgressBar) v.findViewById(R.id.progressBar);


        lvPosts = (ListView) v.findViewById(R.id.lv_home_post);
        // The header is added before setAdapter, which older ListView versions require; it counts
        // as one item in the totals that onScroll receives.
        lvPosts.addHeaderView(rlHeaderList);
        lvPosts.setAdapter(postArrayAdapter);
        // Scroll callbacks drive paging in onScroll.
        lvPosts.setOnScrollListener(this);

        // Must come after every static view above is assigned, because reloadScreen writes
        // tvSports and reloadData touches pbLoading, ibTheUp, ibMyFeed and the adapter.
        reloadScreen();

        // Restores the header buttons for the feed selected before; the selected button is
        // disabled, so tapping it again does nothing.
        if(RKSyncData.theUpSelected)
        {
            ibTheUp.setImageResource(R.drawable.btn_the_up_selected);
            ibTabHome.setImageResource(R.drawable.btn_home_selected);

            ibTheUp.setEnabled(false);
            ibMyFeed.setEnabled(true);
        }
        else
        {
            ibMyFeed.setImageResource(R.drawable.btn_my_feed_selected);
            ibTabHome.setImageResource(R.drawable.btn_home_selected);

            ibTheUp.setEnabled(true);
            ibMyFeed.setEnabled(false);
        }

        ibTheUp.setOnClickListener(this);
        ibMyFeed.setOnClickListener(this);

        ibTabHome.setOnClickListener(this);
        ibTabSchwag.setOnClickListener(this);
        ibTabCamera.setOnClickListener(this);
        ibTabRaskils.setOnClickListener(this);
        ibTabSkull.setOnClickListener(this);


        // Marks the home tab as current, which lets PopUpStats show its popup; each other tab
        // clears it.
        RKSyncData.tabHomeActivating = true;

        return v;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    /**
     * Loads the selected feed into the adapter. For TheUp it fetches only when the list is empty
     * or reloadScreen forced a refresh, and otherwise leaves the adapter as it is; for MyFeed it
     * resets the list, counters and header buttons and fetches the first page. Parsed posts are
     * added to the feed's list in the Ion callback, but the adapter is updated only if that feed
     * is still selected.
     */
    public static void reloadData()
    {
        if(RKSyncData.theUpSelected)
        {
            if(postArrayList.size() == 0 || refreshNewSports)
            {
                // A forced refresh restarts paging: the list is emptied and the offset reset, so
                // onScroll can page again once the first page sets the count.
                if(refreshNewSports)
                {
                    postArrayList.clear();
                    postLoadingAt = 0;
                }

                // Cleared before the request, so a later reloadData without a new reloadScreen
                // does not fetch again.
                refreshNewSports = false;

                pbLoading.setVisibility(View.VISIBLE);

                // The ClassCastException handler treats a failure while building the request as a
                // lost connection.
                try
                {
                    Ion.with(mActivity)
                            .load("https://api.service.example/api/TheUP/" + RKSyncData.currentUser.getUserId())
                            .setHeader("Content-Type", "application/json")
                            .asJsonArray()
                            .setCallback(new FutureCallback<JsonArray>() {
                                @Override
                                public void onCompleted(Exception e, JsonArray jsonArray) {
                                    // A null array means the request failed, and e holds the
                                    // cause.
                                    if (jsonArray != null) {
                                        try {
                                            for (int i = 0; i < jsonArray.size(); i++) {
                                                // Posts are appended, not replaced; the list was
                                                // emptied earlier if a refresh was forced.
                                                postArrayList.add(Post.getPostFromJsonObject(jsonArray.get(i).getAsJsonObject()));
                                            }

                                            // The user may have switched to MyFeed while the
                                            // request ran; then the posts stay in the list, but
                                            // the adapter keeps showing MyFeed.
                                            if(RKSyncData.theUpSelected)
                                            {
                                                // Seeds the paging count with the size of the first
                                                // page; onScroll pages only while this is above 0.
                                                numberOfPostsInTheUp = jsonArray.size();

                                                postArrayAdapter.clear();
                                                postArrayAdapter.setData(postArrayList);
                                                pbLoading.setVisibility(View.GONE);
                                            }

                                            // Runs after every successfully parsed TheUp load,
                                            // whichever feed is selected at that moment.
                                            PopUpStats();
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                            // A parse failure drops the partial list and flags a
                                            // retry, which the OK button on the popup carries out.
                                            postArrayList.clear();

                                            needToReloadData = true;

                                            // A NullPointerException while showing the popup is
                                            // swallowed, so the callback ends quietly.
                                            try
                                            {
                                                PopUpNotification("MYAPP - Something Went Wrong", "We encountered an error during a normal request. If this keeps happening contact info@contact.example.", true);
                                            } catch (NullPointerException ne) {}
                                        }
                                    } else {
                                        // Only an unreachable host raises a popup; any other
                                        // failure just hides the spinner.
                                        if(e instanceof UnknownHostException)
                                        {
                                            PopUpNotification("MYAPP - No Network Connection", "Please check your network connection and try again.",true);
                                        }

                                        pbLoading.setVisibility(View.GONE);
                                    }
                                }
                            });
                }
                catch (ClassCastException ce)
                {
                    PopUpNotification("MYAPP - No Network Connection", "Please check your network connection and try again.",true);
                    pbLoading.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            // MyFeed selection: paging restarts, both lists are emptied, and the header shows
            // MyFeed as selected and disabled.
            myFeedLoadingAt = 0;

            myFeedArrayList.clear();
            numberOfPostsInMyFeed = myFeedArrayList.size();
            postArrayList.clear();

            ibTheUp.setImageResource(R.drawable.btn_the_up);
            ibMyFeed.setImageResource(R.drawable.btn_my_feed_selected);

            ibTheUp.setEnabled(true);
            ibMyFeed.setEnabled(false);

            RKSyncData.theUpSelected = false;
            pbLoading.setVisibility(View.GONE);

            postArrayAdapter.clear();
            // The adapter shows the now empty MyFeed list until the fetch completes.
            postArrayAdapter.setData(myFeedArrayList);

            if(myFeedArrayList.size() == 0)
            {
                pbLoading.setVisibility(View.VISIBLE);

                // Uses the stored activity as the context, since this method is static and has no
                // getActivity.
                Ion.with(mActivity)
                        .load("https://api.service.example/api/Posts/" + RKSyncData.currentUser.getUserId())
                        .setHeader("Content-Type", "application/json")
                        .asJsonArray()
                        .setCallback(new FutureCallback<JsonArray>() {
                            @Override
                            public void onCompleted(Exception e, JsonArray jsonArray) {
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        myFeedArrayList.add(Post.getPostFromJsonObject(jsonArray.get(i).getAsJsonObject()));
                                    }

                                    // Unlike the TheUp load, PopUpStats runs here only when MyFeed
                                    // is still selected.
                                    if(!RKSyncData.theUpSelected)
                                    {
                                        // Seeds MyFeed paging the same way the first TheUp page
                                        // does.
                                        numberOfPostsInMyFeed = jsonArray.size();

                                        postArrayAdapter.clear();
                                        postArrayAdapter.setData(myFeedArrayList);
                                        pbLoading.setVisibility(View.GONE);

                                        PopUpStats();
                                    }
                                } else {
                                    if(e instanceof UnknownHostException)
                                    {
                                        PopUpNotification("MYAPP - No Network Connection", "Please check your network connection and try again.",true);
                                    }

                                    pbLoading.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            else
            {
                postArrayAdapter.clear();
                postArrayAdapter.setData(myFeedArrayList);
            }
        }
    }

    /**
     * Handles the two header feed buttons and the five tab buttons by comparing the view with each
     * field; any tab tap dismisses both popups at the end.
     */
    @Override
    public void onClick(View view)
    {
        boolean dismiss = false;

        // Selecting TheUp empties both lists and restarts paging, so the first page is fetched
        // again every time.
        if(view == ibTheUp)
        {
            // Clear arraylists;
            postArrayList.clear();
            myFeedArrayList.clear();

            // Resets the paging count to 0, so onScroll stays idle until the first page arrives.
            numberOfPostsInTheUp = postArrayList.size();

            postLoadingAt = 0;

            ibTheUp.setImageResource(R.drawable.btn_the_up_selected);
            ibMyFeed.setImageResource(R.drawable.btn_my_feed);

            ibTheUp.setEnabled(false);
            ibMyFeed.setEnabled(true);

            RKSyncData.theUpSelected = true;
            // The spinner is hidden first and shown again only if a fetch starts.
            pbLoading.setVisibility(View.GONE);

            postArrayAdapter.clear();
            postArrayAdapter.setData(postArrayList);

            if(postArrayList.size() == 0)
            {
                pbLoading.setVisibility(View.VISIBLE);

                // The callback matches the TheUp load in reloadData, except that it does not call
                // PopUpStats.
                Ion.with(getActivity().getApplicationContext())
                        .load("https://api.service.example/api/TheUP/" + RKSyncData.currentUser.getUserId())
                        .setHeader("Content-Type", "application/json")
                        .asJsonArray()
                        .setCallback(new FutureCallback<JsonArray>() {
                            @Override
                            public void onCompleted(Exception e, JsonArray jsonArray){
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        postArrayList.add(Post.getPostFromJsonObject(jsonArray.get(i).getAsJsonObject()));
                                    }

                                    if(RKSyncData.theUpSelected)
                                    {
                                        numberOfPostsInTheUp = jsonArray.size();

                                        postArrayAdapter.clear();
                                        postArrayAdapter.setData(postArrayList);
                                        pbLoading.setVisibility(View.GONE);
                                    }
                                } else {
                                    if(e instanceof UnknownHostException)
                                    {
                                        PopUpNotification("MYAPP - No Network Connection", "Please check your network connection and try again.",true);
                                    }

                                    pbLoading.setVisibility(View.GONE);
                                }
                            }
                        });
            }
        }
        else if(view == ibMyFeed)
        {
            // Same reset and fetch as the MyFeed branch of reloadData.
            myFeedLoadingAt = 0;

            myFeedArrayList.clear();
            numberOfPostsInMyFeed = myFeedArrayList.size();
            postArrayList.clear();

            ibTheUp.setImageResource(R.drawable.btn_the_up);
            ibMyFeed.setImageResource(R.drawable.btn_my_feed_selected);

            ibTheUp.setEnabled(true);
            ibMyFeed.setEnabled(false);

            RKSyncData.theUpSelected = false;
            pbLoading.setVisibility(View.GONE);

            postArrayAdapter.clear();
            postArrayAdapter.setData(myFeedArrayList);

            if(myFeedArrayList.size() == 0)
            {
                pbLoading.setVisibility(View.VISIBLE);

                Ion.with(getActivity().getApplicationContext())
                        .load("https://api.service.example/api/Posts/" + RKSyncData.currentUser.getUserId())
                        .setHeader("Content-Type", "application/json")
                        .asJsonArray()
                        .setCallback(new FutureCallback<JsonArray>() {
                            @Override
                            public void onCompleted(Exception e, JsonArray jsonArray){
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        myFeedArrayList.add(Post.getPostFromJsonObject(jsonArray.get(i).getAsJsonObject()));
                                    }

                                    if(!RKSyncData.theUpSelected)
                                    {
                                        numberOfPostsInMyFeed = jsonArray.size();

                                        postArrayAdapter.clear();
                                        postArrayAdapter.setData(myFeedArrayList);
                                        pbLoading.setVisibility(View.GONE);
                                    }
                                } else {
                                    if(e instanceof UnknownHostException)
                                    {
                                        PopUpNotification("MYAPP - No Network Connection", "Please check your network connection and try again.",true);
                                    }

                                    pbLoading.setVisibility(View.GONE);
                                }
                            }
                        });
            }
            else
            {
                postArrayAdapter.clear();
                postArrayAdapter.setData(myFeedArrayList);
            }
        }
        else if(view == ibTabHome)
        {
            // Even the home tab replaces this screen with a new instance, whose onCreateView runs
            // reloadScreen and so fetches TheUp again.
            dismiss = true;
            RKSyncData.tabHomeActivating = true;

            MainActivity.PlaceholderFragment.switchFragment(FragmentHome.newInstance(mParentFragment), FragmentHome.TAG);
        }
        else if(view == ibTabSchwag)
        {
            dismiss = true;
            // Every other tab clears the flag, so a stats response that arrives later is not shown
            // over the new screen.
            RKSyncData.tabHomeActivating = false;

            MainActivity.PlaceholderFragment.switchFragment(FragmentPreSchwag.newInstance(mParentFragment), FragmentHome.TAG);
        }
        else if(view == ibTabCamera)
        {
            dismiss = true;
            RKSyncData.tabHomeActivating = false;

            MainActivity.PlaceholderFragment.switchFragment(FragmentCamera.newInstance(mParentFragment, false), FragmentHome.TAG);
        }
        else if(view == ibTabRaskils)
        {
            dismiss = true;
            RKSyncData.tabHomeActivating = false;

            MainActivity.PlaceholderFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), FragmentHome.TAG);
        }
        else if(view == ibTabSkull)
        {
            dismiss = true;
            RKSyncData.tabHomeActivating = false;

            MainActivity.PlaceholderFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0), FragmentHome.TAG);
        }

        // Both popups are shown on the activity window rather than inside this fragment, so they
        // would stay visible over the next screen unless they are dismissed here.
        if(dismiss)
        {
            if(popupNotificationWindow != null && popupNotificationWindow.isShowing())
            {
                popupNotificationWindow.dismiss();
            }

            if(popupStatsWindow != null && popupStatsWindow.isShowing())
            {
                popupStatsWindow.dismiss();
            }
        }
    }

    /**
     * The scroll state is not used; paging relies on onScroll alone.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Starts the next page request when the list scrolls to the point where exactly three items
     * lie beyond the visible range.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Position one past the last visible row, header included. Example: with the header plus
        // 10 posts, totalItemCount is 11, so paging starts when firstVisibleItem +
        // visibleItemCount equals 8, for example when rows 0 to 7 are visible.
        final int lastItem = firstVisibleItem + visibleItemCount;

        if(lastItem == totalItemCount - 3) {
            if(RKSyncData.theUpSelected) {
                // Needs a first page to have arrived and no request yet at this offset; setting
                // postLoadingAt to the count blocks repeats while scrolling. Example: a count of
                // 10 with postLoadingAt 0 requests count=10 and limit=10 and sets postLoadingAt to
                // 10.
                if(numberOfPostsInTheUp > 0 && postLoadingAt < numberOfPostsInTheUp)
                {
                    postLoadingAt = numberOfPostsInTheUp;
                    pbLoading.setVisibility(View.VISIBLE);

                    Ion.with(getActivity().getApplicationContext())
                            .load("https://api.service.example/api/TheUP/PostPaging/" + RKSyncData.currentUser.getUserId() + "?count=" + numberOfPostsInTheUp + "&limit=" + step)
                            .setHeader("Content-Type", "application/json")
                            .asJsonArray()
                            .setCallback(new FutureCallback<JsonArray>() {
                                @Override
                                public void onCompleted(Exception e, JsonArray jsonArray){
                                    if (jsonArray != null) {
                                        for (int i = 0; i < jsonArray.size(); i++) {
                                            // A post whose id already appears in the list is
                                            // skipped, so overlapping pages add no duplicate rows.
                                            boolean existed = false;
                                            Post post = Post.getPostFromJsonObject(jsonArray.get(i).getAsJsonObject());

                                            for(Post item : postArrayList)
                                            {
                                                if(item.getId() == post.getId())
                                                {
                                                    existed = true;
                                                }
                                            }

                                            if(!existed)
                                            {
                                                postArrayList.add(post);
                                            }
                                        }

                                        // The count grows by the full page size, skipped posts
                                        // included, and becomes the offset of the next request; an
                                        // empty page leaves it equal to postLoadingAt, which stops
                                        // further paging.
                                        numberOfPostsInTheUp = numberOfPostsInTheUp + jsonArray.size();

                                        if(RKSyncData.theUpSelected)
                                        {
                                            postArrayAdapter.clear();
                                            postArrayAdapter.setData(postArrayList);
                                            pbLoading.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if(e instanceof UnknownHostException)
                                        {
                                            PopUpNotification("MYAPP - No Network Connection", "Please check your network connection and try again.",true);
                                        }

                                        // Resetting the offset lets the next scroll to the trigger
                                        // point retry the same page.
                                        postLoadingAt = 0;
                                        pbLoading.setVisibility(View.GONE);
                                    }
                                }
                            });
                }
            }
            else
            {
                // MyFeed paging follows the same rules, with its own count and offset.
                if(numberOfPostsInMyFeed > 0 && myFeedLoadingAt < numberOfPostsInMyFeed)
                {
                    myFeedLoadingAt = numberOfPostsInMyFeed;
                    pbLoading.setVisibility(View.VISIBLE);

                    Ion.with(getActivity().getApplicationContext())
                            .load("https://api.service.example/api/posts/PostPaging/" + RKSyncData.currentUser.getUserId() + "?count=" + numberOfPostsInMyFeed + "&limit=" + step)
                            .setHeader("Content-Type", "application/json")
                            .asJsonArray()
                            .setCallback(new FutureCallback<JsonArray>() {
                                @Override
                                public void onCompleted(Exception e, JsonArray jsonArray){
                                    if (jsonArray != null) {
                                        for (int i = 0; i < jsonArray.size(); i++) {
                                            boolean existed = false;
                                            Post post = Post.getPostFromJsonObject(jsonArray.get(i).getAsJsonObject());

                                            for(Post item : myFeedArrayList)
                                            {
                                                if(item.getId() == post.getId())
                                                {
                                                    existed = true;
                                                }
                                            }

                                            if(!existed) {
                                                myFeedArrayList.add(post);
                                            }
                                        }

                                        // Same counting rule as the TheUp pages: the full page
                                        // size is added.
                                        numberOfPostsInMyFeed = numberOfPostsInMyFeed + jsonArray.size();

                                        if(!RKSyncData.theUpSelected)
                                        {
                                            postArrayAdapter.clear();
                                            postArrayAdapter.setData(myFeedArrayList);
                                            pbLoading.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if(e instanceof UnknownHostException)
                                        {
                                            PopUpNotification("MYAPP - No Network Connection", "Please check your network connection and try again.",true);
                                        }

                                        // Lets the next scroll retry this MyFeed page.
                                        myFeedLoadingAt = 0;
                                        pbLoading.setVisibility(View.GONE);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Marks the home tab as active, refreshes the sports label from RKSyncData.listSports, forces
     * a TheUp refresh and calls reloadData; it relies on onCreateView having assigned the static
     * views.
     */
    public static void reloadScreen()
    {
        RKSyncData.tabHomeActivating = true;

        // With several sports, the label shows one sport chosen at random plus how many others
        // there are. Example: with 4 sports and random index 2, it reads that sport's name
        // followed by " +3".
        if (RKSyncData.listSports.size() > 1)
        {
            randomGenerator = new Random();
            int randomIndex = randomGenerator.nextInt(RKSyncData.listSports.size());

            Sport randomSport = RKSyncData.listSports.get(randomIndex);

            tvSports.setText(Sport.getSportName(randomSport.getSportId()) + " +" + String.valueOf(RKSyncData.listSports.size() - 1));
        }
        else if(RKSyncData.listSports.size() == 1)
        {
            tvSports.setText(Sport.getSportName(RKSyncData.listSports.get(0).getSportId()));
        }

        if(tvSports != null) tvSports.setEnabled(true);

        // Forces reloadData to clear TheUp and fetch it again from offset 0.
        refreshNewSports = true;

        reloadData();
    }

    /**
     * Shows a centred popup with a title, a body and an OK button on the activity's decor view.
     * With networkProblem set, a popup that is already showing is left in place and no new one is
     * made, so repeated failures show a single popup; otherwise the old window is dismissed and
     * replaced.
     */
    private static void PopUpNotification(String title, String body, boolean networkProblem)
    {
        boolean show = true;

        if(popupNotificationWindow != null)
        {
            if(!networkProblem) popupNotificationWindow.dismiss();
            else
            {
                if(popupNotificationWindow.isShowing()) show = false;
            }
        }

        if(show)
        {
            notificationLayoutInflater = (LayoutInflater) mActivity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
            // Not focusable, so the popup does not take input focus from the activity.
            popupNotificationWindow = new PopupWindow(popupNotificationView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);

            tvTitleNotification = (TextView) popupNotificationView.findViewById(R.id.tv_title_notification);
            tvBodyNotification = (TextView) popupNotificationView.findViewById(R.id.tv_body_notification);
            ibOK = (ImageButton) popupNotificationView.findViewById(R.id.ib_ok);

            tvTitleNotification.setText(title);
            tvBodyNotification.setText(body);

            // OK retries a failed TheUp load when needToReloadData is set, then closes the popup;
            // the flag is cleared once reloadData has started its request, and a failure in that
            // request sets it again from the callback.
            ibOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {

                    if(needToReloadData)
                    {
                        reloadData();
                        needToReloadData = false;
                    }

                    popupNotificationWindow.dismiss();
                }
            });

            popupNotificationWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Builds the stats popup, requests the user's notification counts and, if the home tab is
     * still current when they arrive, shows the counts above the tab bar for five seconds. Tapping
     * any of its four icons opens FragmentRaskils. Any exception while building the popup or
     * wiring its buttons is printed, and nothing is shown.
     */
    public static void PopUpStats()
    {
        // Only one stats window exists at a time; the old one is dismissed before its references
        // are replaced.
        if(popupStatsWindow != null) popupStatsWindow.dismiss();

        try
        {
            statsLayoutInflater = (LayoutInflater) mActivity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupStatsView = statsLayoutInflater.inflate(R.layout.pop_up_home_notification, null);
            popupStatsWindow = new PopupWindow(popupStatsView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);

            final TextView tvDropCount = (TextView) popupStatsView.findViewById(R.id.tv_pop_up_notification_drop);
            final TextView tvStokeCount = (TextView) popupStatsView.findViewById(R.id.tv_pop_up_notification_stoke);
            final TextView tvMessageCount = (TextView) popupStatsView.findViewById(R.id.tv_pop_up_notification_message);
            final TextView tvFollowCount = (TextView) popupStatsView.findViewById(R.id.tv_pop_up_notification_follow);

            final ImageView ivPopUpNotificationDrop = (ImageView) popupStatsView.findViewById(R.id.iv_pop_up_notification_drop);
            final ImageView ivPopUpNotificationStoke = (ImageView) popupStatsView.findViewById(R.id.iv_pop_up_notification_stoke);
            final ImageView ivPopUpNotificationMessage = (ImageView) popupStatsView.findViewById(R.id.iv_pop_up_notification_message);
            final ImageView ivPopUpNotificationFollow = (ImageView) popupStatsView.findViewById(R.id.iv_pop_up_notification_follow);

            // Offsets for showAtLocation taken from the ibTabRaskils button: y raises the popup
            // from the bottom by the button's height, and x, passed negated, shifts it sideways by
            // two sevenths of the width using integer division. Example: a width of 140 gives 140
            // / 7 * 2 = 40, and a width of 145 also gives 40.
            final int y = ibTabRaskils.getHeight();

            final int x = (ibTabRaskils.getWidth() / 7) * 2;

            Ion.with(mActivity.getApplicationContext())
                    .load("https://api.service.example/api/notification/counts/" + RKSyncData.currentUser.getUserId())
                    .setHeader("Content-Type", "application/json")
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject jsonObject) {
                            if (jsonObject != null) {
                                try {
                                    // Each count must be present and numeric; getAsInt on a
                                    // missing or non-numeric field throws, which the catch below
                                    // reports as a general error.
                                    tvDropCount.setText(String.valueOf(jsonObject.get("dropcount").getAsInt()));
                                    tvStokeCount.setText(String.valueOf(jsonObject.get("stokedcount").getAsInt()));
                                    tvMessageCount.setText(String.valueOf(jsonObject.get("commentcount").getAsInt()));
                                    tvFollowCount.setText(String.valueOf(jsonObject.get("followcount").getAsInt()));

                                    // Shows the popup only if the home tab is still current; a tab
                                    // switch clears the flag while the request is pending.
                                    if(RKSyncData.tabHomeActivating)
                                    {
                                        popupStatsWindow.showAtLocation(tvDropCount, Gravity.BOTTOM, -x, y);

                                        Handler handler = new Handler();

                                        // Hide the stats popup again after five seconds
                                        handler.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run() {
                                                if(popupStatsWindow != null)
                                                {
                                                    popupStatsWindow.dismiss();
                                                }
                                            }
                                        }, 5000);
                                    }
                                }
                                catch(Exception ce)
                                {
                                    ce.printStackTrace();

                                    PopUpNotification("MYAPP - Something Went Wrong", "We encountered an error during a normal request. If this keeps happening contact info@contact.example.", true);
                                }

                            } else {
                                if(e instanceof UnknownHostException)
                                {
                                    PopUpNotification("MYAPP - No Network Connection", "Please check your network connection and try again.",true);
                                }
                            }
                        }
                    });

            // Each icon disables all four icons so a second tap cannot start another switch,
            // clears the home flag, opens FragmentRaskils and then dismisses both popups.
            ivPopUpNotificationDrop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    ivPopUpNotificationDrop.setEnabled(false);
                    ivPopUpNotificationStoke.setEnabled(false);
                    ivPopUpNotificationMessage.setEnabled(false);
                    ivPopUpNotificationFollow.setEnabled(false);

                    RKSyncData.tabHomeActivating = false;

                    MainActivity.PlaceholderFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), FragmentHome.TAG);

                    if(popupNotificationWindow != null && popupNotificationWindow.isShowing()) popupNotificationWindow.dismiss();
                    if(popupStatsWindow != null && popupStatsWindow.isShowing()) popupStatsWindow.dismiss();
                }
            });

            // Same handling as the drop icon.
            ivPopUpNotificationStoke.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    ivPopUpNotificationDrop.setEnabled(false);
                    ivPopUpNotificationStoke.setEnabled(false);
                    ivPopUpNotificationMessage.setEnabled(false);
                    ivPopUpNotificationFollow.setEnabled(false);

                    RKSyncData.tabHomeActivating = false;

                    MainActivity.PlaceholderFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), FragmentHome.TAG);

                    if(popupNotificationWindow != null && popupNotificationWindow.isShowing()) popupNotificationWindow.dismiss();
                    if(popupStatsWindow != null && popupStatsWindow.isShowing()) popupStatsWindow.dismiss();
                }
            });

            // Same handling as the drop icon.
            ivPopUpNotificationMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    ivPopUpNotificationDrop.setEnabled(false);
                    ivPopUpNotificationStoke.setEnabled(false);
                    ivPopUpNotificationMessage.setEnabled(false);
                    ivPopUpNotificationFollow.setEnabled(false);

                    RKSyncData.tabHomeActivating = false;

                    MainActivity.PlaceholderFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), FragmentHome.TAG);

                    if(popupNotificationWindow != null && popupNotificationWindow.isShowing()) popupNotificationWindow.dismiss();
                    if(popupStatsWindow != null && popupStatsWindow.isShowing()) popupStatsWindow.dismiss();
                }
            });

            // Same handling as the drop icon.
            ivPopUpNotificationFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    ivPopUpNotificationDrop.setEnabled(false);
                    ivPopUpNotificationStoke.setEnabled(false);
                    ivPopUpNotificationMessage.setEnabled(false);
                    ivPopUpNotificationFollow.setEnabled(false);

                    RKSyncData.tabHomeActivating = false;

                    MainActivity.PlaceholderFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), FragmentHome.TAG);

                    if(popupNotificationWindow != null && popupNotificationWindow.isShowing()) popupNotificationWindow.dismiss();
                    if(popupStatsWindow != null && popupStatsWindow.isShowing()) popupStatsWindow.dismiss();
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


}
