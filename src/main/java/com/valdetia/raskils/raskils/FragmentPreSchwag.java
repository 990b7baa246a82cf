/*
 * Dialog fragment that lets the user pick a sport from a fixed spinner list, then opens the swag
 * screen in challenge or sticker mode. The spinner writes its position into
 * RKSyncData.currentSportIndex as a 1-based index, and onStart restores the selection by
 * subtracting one. The Challenges and Stickers buttons differ only in the
 * RKSyncData.challengeSelected value they set before switching. Events shows a toast.
 */
package com.valdetia.raskils.raskils;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.valdetia.raskils.R;
import com.valdetia.raskils.adapter.SportsSpinnerAdapter;

public class FragmentPreSchwag extends DialogFragment implements View.OnClickListener{

    public static final String TAG = "FragmentPreSchwag";
    /**
     * Filled in onCreate from the arguments. onClick passes FragmentHome.mParentFragment instead
     * of this field.
     */
    public static MainActivity.PlaceholderFragment mParentFragment;
    private ImageButton ibChallenges, ibStickers, ibEvents;
    private Spinner spSports;
    /**
     * The array order fixes the spinner positions: position 0 is "BMX", stored as index 1.
     */
    String[] sportsList = {"BMX", "CLIMBING", "DOWNHILL MNT. BIKE", "SKATEBOARD", "SKI", "SNOWBOARD", "SURF", "LIFESTYLE"};

    public static final FragmentPreSchwag newInstance(MainActivity.PlaceholderFragment parentFragment)
    {
        FragmentPreSchwag f = new FragmentPreSchwag();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mParentFragment", parentFragment);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        mParentFragment = (MainActivity.PlaceholderFragment) getArguments().getSerializable("mParentFragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so the spinner exists here. A stored index of 4 selects
        // position 3, "SKATEBOARD".
        spSports.setSelection(RKSyncData.currentSportIndex - 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.fragment_pre_schwag,
                container, false);

        spSports = (Spinner) rootView.findViewById(R.id.spSports);
        ibChallenges = (ImageButton) rootView.findViewById(R.id.ib_pre_schwag_challenges);
        ibStickers = (ImageButton) rootView.findViewById(R.id.ib_pre_schwag_stickers);
        ibEvents = (ImageButton) rootView.findViewById(R.id.ib_pre_schwag_events);

        spSports.setAdapter(new SportsSpinnerAdapter(getActivity().getApplicationContext(), R.layout.spin_sports_row, sportsList));

        spSports.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored one higher than the position, for example position 0 becomes 1.
                RKSyncData.currentSportIndex = position + 1;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ibChallenges.setOnClickListener(this);
        ibStickers.setOnClickListener(this);
        ibEvents.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v)
    {
        if (v == ibChallenges)
        {
            // The flag is set before the switch, and it is the only difference from the Stickers
            // branch.
            RKSyncData.challengeSelected = true;
            MainActivity.PlaceholderFragment.switchFragment(FragmentSwag.newInstance(FragmentHome.mParentFragment), "FragmentPreSchwag");
        }
        else if (v == ibStickers)
        {
            RKSyncData.challengeSelected = false;
            MainActivity.PlaceholderFragment.switchFragment(FragmentSwag.newInstance(FragmentHome.mParentFragment), "FragmentPreSchwag");
        }
        else if (v == ibEvents)
        {
            Toast.makeText(getActivity().getApplicationContext(), "Feature coming soon!", Toast.LENGTH_SHORT).show();
        }
    }
}
