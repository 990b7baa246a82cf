package com.valdetia.raskils.raskils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Sport;

import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Lets the user choose one or more of the eight sports (ids 1 to 8, see Sport.getSportName),
 * saves the choice for RKSyncData.currentUser and refills RKSyncData.listSports.
 * Opened from the splash or the login it goes on to MainActivity; opened from The Drop
 * (RKSyncData.theDropCallsPickSports) it refreshes The Drop and finishes.
 */
public class PickSportsActivity extends Activity implements View.OnClickListener {

    public static final String TAG = "PickSportsActivity";

    /** One check box per sport; index i holds sport id i + 1. */
    private static final int[] SPORT_CHECK_BOX_IDS = {
            R.id.cb_pick_sport_1, R.id.cb_pick_sport_2, R.id.cb_pick_sport_3, R.id.cb_pick_sport_4,
            R.id.cb_pick_sport_5, R.id.cb_pick_sport_6, R.id.cb_pick_sport_7, R.id.cb_pick_sport_8
    };

    private CheckBox[] cbSports = new CheckBox[SPORT_CHECK_BOX_IDS.length];
    private ImageButton ibDone;

    private PopupWindow popupNotificationWindow;
    private View popupNotificationView;
    private TextView tvTitleNotification, tvBodyNotification;
    private ImageButton ibOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pick_sports);

        for (int i = 0; i < SPORT_CHECK_BOX_IDS.length; i++) {
            cbSports[i] = (CheckBox) findViewById(SPORT_CHECK_BOX_IDS[i]);
            cbSports[i].setText(Sport.getSportName(i + 1));
        }

        // mark the user's current sports
        for (Sport sport : RKSyncData.listSports) {
            if (sport.getSportId() >= 1 && sport.getSportId() <= cbSports.length) {
                cbSports[sport.getSportId() - 1].setChecked(true);
            }
        }

        ibDone = (ImageButton) findViewById(R.id.ib_pick_sports_done);
        ibDone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == ibDone) {
            JsonArray sports = new JsonArray();
            for (int i = 0; i < cbSports.length; i++) {
                if (cbSports[i].isChecked()) {
                    sports.add(new JsonPrimitive(i + 1));
                }
            }

            if (sports.size() == 0) {
                PopUpNotification("RASKILS - No Sport Chosen", "Sorry Bro, please pick at least one sport.");
                return;
            }

            ibDone.setEnabled(false);

            JsonObject json = new JsonObject();
            json.add("sports", sports);

            Ion.with(getApplicationContext())
                    .load("http://api.sportsapp.example/api/Sports/" + RKSyncData.currentUser.getUserId())
                    .setHeader("Content-Type", "application/json")
                    .setJsonObjectBody(json)
                    .asJsonArray()
                    .setCallback(new FutureCallback<JsonArray>() {
                        @Override
                        public void onCompleted(Exception e, JsonArray result) {
                            if (result != null && result.size() > 0) {
                                // same refill as SplashScreenActivity
                                RKSyncData.listSports.clear();
                                for (int i = 0; i < result.size(); i++) {
                                    JsonElement jelem = result.get(i);
                                    Sport sportItem = new Sport();
                                    sportItem.setId(jelem.getAsJsonObject().get("id").getAsInt());
                                    sportItem.setUserId(jelem.getAsJsonObject().get("userid").getAsInt());
                                    sportItem.setSportId(jelem.getAsJsonObject().get("sportid").getAsInt());
                                    sportItem.setIsPrimary(jelem.getAsJsonObject().get("isprimary").getAsBoolean());
                                    RKSyncData.listSports.add(sportItem);
                                }
                                goOn();
                            } else {
                                ibDone.setEnabled(true);
                                if (e instanceof UnknownHostException) {
                                    PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                                } else {
                                    PopUpNotification("RASKILS - Something Went Wrong", "Your sports could not be saved. Please try again.");
                                }
                            }
                        }
                    });
        }
    }

    /** After a successful save: back to The Drop, or on to MainActivity. */
    private void goOn() {
        if (RKSyncData.theDropCallsPickSports) {
            // The Drop is still on screen under this activity: refresh its label and list.
            FragmentChallengeSticker.updateSports();
        } else {
            Intent intent = new Intent(PickSportsActivity.this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (RKSyncData.theDropCallsPickSports) {
            // nothing changed; re-enables The Drop's sports label and lowers the flag
            FragmentChallengeSticker.updateSports();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (popupNotificationWindow != null && popupNotificationWindow.isShowing()) {
            popupNotificationWindow.dismiss();
        }
        super.onDestroy();
    }

    public void PopUpNotification(String title, String body) {
        if (popupNotificationWindow != null) {
            popupNotificationWindow.dismiss();
        }

        LayoutInflater notificationLayoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
        popupNotificationWindow = new PopupWindow(popupNotificationView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);

        tvTitleNotification = (TextView) popupNotificationView.findViewById(R.id.tv_title_notification);
        tvBodyNotification = (TextView) popupNotificationView.findViewById(R.id.tv_body_notification);
        ibOK = (ImageButton) popupNotificationView.findViewById(R.id.ib_ok);

        tvTitleNotification.setText(title);
        tvBodyNotification.setText(body);

        ibOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupNotificationWindow.dismiss();
            }
        });

        popupNotificationWindow.showAtLocation(ibDone, Gravity.CENTER, 0, 0);
    }
}
