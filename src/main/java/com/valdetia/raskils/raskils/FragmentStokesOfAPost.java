/*
 * Shows the stokes of one post, newest first, with their count, a back button and the app's tab
 * bar. newInstance packs the parent fragment and the stoke list into the arguments bundle, and
 * onCreate reads both back before building the adapter. onCreateView then sorts that list in place
 * by its date text and hands it to the adapter. Tab presses go through onClick, which asks the
 * parent fragment to switch to another tab's fragment and dismisses the notification popup if it
 * is showing.
 */
package com.valdetia.raskils.raskils;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdetia.raskils.R;
import com.valdetia.raskils.adapter.StokeArrayAdapter;
import com.valdetia.raskils.model.Stoke;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*
 * This fragment displays the stokes that a post has.
 */
public class FragmentStokesOfAPost extends ListFragment implements View.OnClickListener {
    public static final String TAG = "FragmentStokesOfAPost";
    private ImageButton ibTabHome;
    private ImageButton ibTabSchwag;
    private ImageButton ibTabCamera;
    private ImageButton ibTabSkull;
    private ImageButton ibBackFromStokes;
    private ImageButton ibTabRaskils;
    /**
     * The empty list is replaced in onCreate by the list from the arguments bundle, so it only
     * holds until then.
     */
    private ArrayList<Stoke> stokeArrayList = new ArrayList<Stoke>();//A array to the stokes for this post.
    private MainActivity.PlaceholderFragment mParentFragment;
    private StokeArrayAdapter stokeArrayAdapter;
    private ListView lvStokes;
    private TextView tvNumberOfStokes;

    //Notification
    private LayoutInflater notificationLayoutInflater;
    private View popupNotificationView;
    private PopupWindow popupNotificationWindow;
    private TextView tvTitleNotification;
    private TextView tvBodyNotification;
    private ImageButton ibOK;

    /**
     * Both values go into the bundle under the keys that onCreate reads back, so the key strings
     * must match in both places.
     */
    public static final FragmentStokesOfAPost newInstance(MainActivity.PlaceholderFragment parent, ArrayList<Stoke> stokeList) {
        FragmentStokesOfAPost fragment = new FragmentStokesOfAPost();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mParentFragment", parent);
        bundle.putSerializable("stokeArrayList", stokeList);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mParentFragment = (MainActivity.PlaceholderFragment) getArguments().getSerializable("mParentFragment");
        // Unchecked cast of the bundle entry; if the entry were absent this would be null, and the
        // size() call in onCreateView would then throw.
        stokeArrayList = (ArrayList<Stoke>) getArguments().getSerializable("stokeArrayList");
        super.onCreate(savedInstanceState);
        stokeArrayAdapter = new StokeArrayAdapter(getActivity());
        setListAdapter(stokeArrayAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stokes_of_a_picture, container, false);
        // Every time the view is built, the home flag is cleared; among this fragment's buttons,
        // only the home tab in onClick sets it back to true.
        RKSyncData.tabHomeActivating = false;
        ibTabHome = (ImageButton) view.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton) view.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton) view.findViewById(R.id.ib_tab_camera);
        ibTabRaskils = (ImageButton) view.findViewById(R.id.ib_tab_raskils);
        ibTabSkull = (ImageButton) view.findViewById(R.id.ib_tab_skull);
        // The home tab is drawn as the selected one while this screen is shown.
        ibTabHome.setImageResource(R.drawable.btn_home_selected);
        ibBackFromStokes = (ImageButton) view.findViewById(R.id.ib_back_from_stokes);
        tvNumberOfStokes = (TextView) view.findViewById(R.id.tv_number_of_stokes);
        // The count shown is just the list size, so a post with 3 stokes shows "3".
        tvNumberOfStokes.setText(String.valueOf(stokeArrayList.size()));

        ibBackFromStokes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back is left to the parent fragment, which is told this fragment's TAG.
                mParentFragment.backFragment(TAG);
            }
        });

        ibTabHome.setOnClickListener(this);
        ibTabSchwag.setOnClickListener(this);
        ibTabCamera.setOnClickListener(this);
        ibTabRaskils.setOnClickListener(this);
        ibTabSkull.setOnClickListener(this);

        //Now sort the list in the list adapter.
        Collections.sort(stokeArrayList, new Comparator<Stoke>() {
            public int compare(Stoke stoke1, Stoke stoke2) {//Returns < 0, 0, >0 if the first less than,equal to, greater than the second.
                //Reverse the operands of comparison to sort in decreasing order.
                return stoke2.getDate().compareTo(stoke1.getDate());//This compares the date of two stoke objects.
            }
        });

        //Add the array of the stokes for this post to the adapter.
        stokeArrayAdapter.clear();
        stokeArrayAdapter.setData(stokeArrayList);
        return view;
    }

    public void onClick(View v) {
        boolean shouldRemoveWindow = false;
        if (v == ibTabHome) {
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
            shouldRemoveWindow = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), TAG);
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view is fetched here because it exists only after onCreateView has returned the
        // layout.
        lvStokes = getListView();
    }
}
