/*
 * Fills a list with one row per Stoke, showing the stoker's full name, username and a rough
 * elapsed time since the stoke. getView parses the stoke's timestamp string and the current local
 * time field by field, then walks nested comparisons from year down to minute to choose one phrase
 * such as "3 months", "5 hours" or "just now". Tapping the full name or the username stores a
 * minimal User in RKSyncData.currentViewUser and opens that user's profile grid fragment.
 */
package com.valdetia.raskils.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Stoke;
import com.valdetia.raskils.model.User;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.FragmentProfilePictureGridView;
import com.valdetia.raskils.raskils.MainActivity;
import com.valdetia.raskils.raskils.RKSyncData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StokeArrayAdapter extends ArrayAdapter<Stoke> {

    private final LayoutInflater mInflater;

    /**
     * The inflater comes from the same context the adapter is built with and is reused for every
     * row.
     */
    public StokeArrayAdapter(Context context) {
        super(context, R.layout.listview_stoke_row);
        this.mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends each stoke after the current contents without clearing them first; a null list is
     * ignored.
     */
    public void setData(ArrayList<Stoke> data) {
        if (data != null) {
            for (Stoke appEntry : data) {
                add(appEntry);
            }
        }
    }
    /**
     * Inflates a new row on every call and replaces the view passed in, so holders are never
     * reused.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();
        view = mInflater.inflate(R.layout.listview_stoke_row, null);
        holder.tvFullNameOfStoker = (TextView) view.findViewById(R.id.tv_full_name_of_stoker);
        holder.tvUsernameOfStoker = (TextView) view.findViewById(R.id.tv_username_of_stoker);
        holder.tvTimeStoked = (TextView) view.findViewById(R.id.tv_time_stoked);
        final Stoke item = getItem(position);

        holder.tvFullNameOfStoker.setText(item.getFirstName() + " " + item.getLastName());
        holder.tvUsernameOfStoker.setText(item.getUsername());
        // Now is formatted in the device's default time zone with the same layout the stoke date
        // is read in, so both strings can be cut at the same offsets.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String ts = sdf.format(new Date());
        // The stoke date must be at least 19 characters long with digits at positions 0-3, 5-6,
        // 8-9, 11-12, 14-15 and 17-18; otherwise substring or parseInt throws while the row is
        // being built.
        int yearPost = Integer.parseInt(item.getDate().substring(0,4));
        int monthPost = Integer.parseInt(item.getDate().substring(5,7));
        int dayPost = Integer.parseInt(item.getDate().substring(8,10));
        int hourPost = Integer.parseInt(item.getDate().substring(11,13));
        int minutePost = Integer.parseInt(item.getDate().substring(14,16));
        Integer secondPost = Integer.parseInt(item.getDate().substring(17,19));
        int yearNow = Integer.parseInt(ts.substring(0,4));
        int monthNow = Integer.parseInt(ts.substring(5,7));
        int dayNow = Integer.parseInt(ts.substring(8,10));
        int hourNow = Integer.parseInt(ts.substring(11,13));
        int minuteNow = Integer.parseInt(ts.substring(14,16));
        Integer secondNow = Integer.parseInt(ts.substring(17,19));
        String returnString = "";
        // A post from an earlier year is measured here. A gap of two or more years reports only
        // the year count, so year 3 against year 5 gives "2 years".
        if (yearPost < yearNow) {
            if (yearNow - yearPost > 1)
                returnString = String.valueOf(yearNow - yearPost).concat(" years");
            else {
                // One year apart with a later month now: month 2 posted and month 5 now gives "1
                // year 3 months".
                if (monthNow > monthPost) {
                    if (monthNow - monthPost > 1)
                        returnString ="1 year " + String.valueOf(monthNow - monthPost).concat(" months");
                    else
                        returnString ="1 year " +String.valueOf(monthNow - monthPost).concat(" month");
                } else {
                    // One year apart with an earlier month now counts months across the year end:
                    // month 11 posted and month 2 now gives 12 - 11 + 2 = 3, so "3 months".
                    if (monthNow == monthPost)
                        returnString = "1 year";
                    else {
                        if (12 - monthPost + monthNow > 1)
                            returnString = String.valueOf(12 - monthPost + monthNow).concat(" months");
                        else {
                            // Reached only when the posted month is 12 and the current month is 1;
                            // it falls back to days.
                            if (dayNow >= dayPost)
                                returnString ="1 month";
                            else {
                                // Day borrowing assumes 31-day months: day 28 posted and day 3 now
                                // gives 31 - 28 + 3 = 6, so "6 days".
                                if (31 - dayPost + dayNow > 1)
                                    returnString = String.valueOf(31 - dayPost + dayNow).concat(" days");
                                else {
                                    if (hourNow >= hourPost)
                                        returnString = "1 day";
                                    else {
                                        // Hours wrap across midnight the same way: hour 22 posted
                                        // and hour 1 now gives 24 - 22 + 1 = 3, so "3 hours".
                                        if (24 - hourPost + hourNow > 1)
                                            returnString = String.valueOf(24 - hourPost + hourNow).concat(" hours");
                                        else {
                                            if (minuteNow >= minutePost)
                                                returnString = "1 hour";
                                            else {
                                                // Minutes wrap across the hour: minute 58 posted and
                                                // minute 1 now gives 60 - 58 + 1 = 3, so "3
                                                // minutes"; a result of 1 or less becomes "just
                                                // now".
                                                if (60 - minutePost + minuteNow > 1)
                                                    returnString = String.valueOf(60 - minutePost + minuteNow).concat(" minutes");
                                                else
                                                    returnString = "just now";
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // The same year is handled here, and so is any post year later than now. Only an
            // earlier posted month counts as a month gap; any other month, including a later one,
            // drops to the day comparison.
            if (monthPost < monthNow) {
                if (monthNow - monthPost > 1)
                    returnString = String.valueOf(monthNow - monthPost).concat(" months");
                else {
                    // Months one apart with the day reached or passed count as "1 month";
                    // otherwise the same 31-day borrow as above applies.
                    if (dayNow >= dayPost)
                        returnString = "1 month";
                    else {
                        if (31 - dayPost + dayNow > 1)
                            returnString = String.valueOf(31 - dayPost + dayNow).concat(" days");
                        else {
                            if (hourNow >= hourPost)
                                returnString = "1 day";
                            else {
                                if (24 - hourPost + hourNow > 1)
                                    returnString = String.valueOf(24 - hourPost + hourNow).concat(" hours");
                                else {
                                    if (minuteNow >= minutePost)
                                        returnString = "1 hour";
                                    else {
                                        if (60 - minutePost + minuteNow > 1)
                                            returnString = String.valueOf(60 - minutePost + minuteNow).concat(" minutes");
                                        else
                                            returnString = "just now";
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                // Within the same month, a gap of two or more days reports days only, so day 4
                // posted and day 9 now gives "5 days".
                if (dayPost < dayNow) {
                    if (dayNow - dayPost > 1)
                        returnString = String.valueOf(dayNow - dayPost).concat(" days");
                    else {
                        // This branch words single units as "a day" and "an hour", while the
                        // branches above use "1 day" and "1 hour".
                        if (hourNow >= hourPost)
                            returnString = "a day";
                        else {
                            if (24 - hourPost + hourNow > 1)
                                returnString = String.valueOf(24 - hourPost + hourNow).concat(" hours");
                            else {
                                if (minuteNow >= minutePost)
                                    returnString = "an hour";
                                else {
                                    if (60 - minutePost + minuteNow > 1)
                                        returnString = String.valueOf(60 - minutePost + minuteNow).concat(" minutes");
                                    else
                                        returnString = "just now";
                                }
                            }
                        }
                    }
                } else {
                    // Same day with an earlier posted hour: a gap of two or more hours reports
                    // hours, while a one-hour gap checks whether the minute has come round yet.
                    if (hourPost < hourNow) {
                        if (hourNow - hourPost > 1)
                            returnString = String.valueOf(hourNow - hourPost).concat(" hours");
                        else {
                            if (minuteNow >= minutePost)
                                returnString = "an hour";
                            else {
                                if (60 - minutePost + minuteNow > 1)
                                    returnString = String.valueOf(60 - minutePost + minuteNow).concat(" minutes");
                                else
                                    returnString = "just now";
                            }
                        }
                    } else {
                        // Same hour: only a gap of two or more minutes is shown as a count; a
                        // one-minute gap, zero, or a posted minute later than now all give "just
                        // now".
                        if (minutePost < minuteNow) {
                            if (minuteNow - minutePost > 1)
                                returnString = String.valueOf(minuteNow - minutePost).concat(" minutes");
                            else
                                returnString = "just now";
                        } else
                            returnString = "just now";
                    }
                }
            }
        }
        // Exactly one branch above sets the text, so the initial empty string is never displayed.
        holder.tvTimeStoked.setText(returnString);

        // Clears the home-tab flag and stores a User built from this stoke's username, names and
        // id, with empty strings and false in the other slots, before swapping to the profile grid
        // under the "FragmentHome" tag.
        holder.tvFullNameOfStoker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RKSyncData.tabHomeActivating = false;
                RKSyncData.currentViewUser = new User(item.getUsername(), "", "", item.getFirstName(),
                        item.getLastName(), "", item.getUserId(), false);
                MainActivity.PlaceholderFragment.switchFragment(FragmentProfilePictureGridView.newInstance(FragmentHome.mParentFragment, item.getUserId()), "FragmentHome");
            }
        });
        // Runs the same steps as the full-name handler, so tapping either text opens the same
        // profile.
        holder.tvUsernameOfStoker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RKSyncData.tabHomeActivating = false;
                RKSyncData.currentViewUser = new User(item.getUsername(), "", "", item.getFirstName(),
                        item.getLastName(), "", item.getUserId(), false);
                MainActivity.PlaceholderFragment.switchFragment(FragmentProfilePictureGridView.newInstance(FragmentHome.mParentFragment, item.getUserId()), "FragmentHome");
            }
        });
        return view;
    }

    /**
     * Bundle of the row's three text views, filled per call in getView and never attached to the
     * view.
     */
    public static class ViewHolder {
        public TextView tvFullNameOfStoker;
        public TextView tvUsernameOfStoker;
        public TextView tvTimeStoked;

    }
}
