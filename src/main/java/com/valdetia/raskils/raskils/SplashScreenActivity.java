/*
 * Shows the splash layout, loads shared typefaces and animations into static RKSyncData fields,
 * and reads the picture-saving setting and any saved user from the local database. After DELAY
 * milliseconds it picks the next screen. With no saved user it opens LoginActivity. With a saved
 * user it downloads that user's sports with Ion: a non-empty list fills RKSyncData.listSports and
 * opens MainActivity, while an empty list, a failed request or a null JSON field opens
 * PickSportsActivity. Each route finishes this activity, and PopUpNotification is a separate
 * helper that shows a centred message popup.
 */
package com.valdetia.raskils.raskils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Sport;
import com.valdetia.raskils.sqlite.MyDBHandler;


public class SplashScreenActivity extends Activity {

    public static final String TAG = "SplashScreenActivity";

    /**
     * Milliseconds passed to postDelayed, so routing begins half a second after onCreate.
     */
    public static final int DELAY = 500;

    /**
     * Kept between calls so PopUpNotification can dismiss the popup it showed last before showing
     * a new one.
     */
    private PopupWindow             popupNotificationWindow;
    private LayoutInflater          notificationLayoutInflater;
    private View                    popupNotificationView;

    private TextView                tvTitleNotification, tvBodyNotification;
    private ImageButton             ibOK;

    //fields
    Handler handler;
    /**
     * Set to true just before each navigation; both delayed runnables check it before doing
     * anything, so a runnable that runs after navigation has begun starts nothing more.
     */
    private boolean startIntent = false;

    private MyDBHandler dbHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView adds content, otherwise the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_screen);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        //fonts
        RKSyncData.oswaldRegularFont = Typeface.createFromAsset(getAssets(), "fonts/Oswald-Regular.ttf");
        // These typefaces and the animations below are kept in static RKSyncData fields, so later
        // screens use them without loading the asset files again.
        RKSyncData.oswaldBoldFont = Typeface.createFromAsset(getAssets(), "fonts/Oswald-Bold.ttf");
        RKSyncData.oswaldThinFont = Typeface.createFromAsset(getAssets(), "fonts/Oswald-Light.ttf");
        RKSyncData.helveticaBoldFont = Typeface.createFromAsset(getAssets(), "fonts/Helvetica-Bold.ttf");
        RKSyncData.helveticaThinFont = Typeface.createFromAsset(getAssets(), "fonts/HelveticaWorld-Regular.ttf");
        RKSyncData.loadAnimations(getApplicationContext());

        // The constructor ignores the name and version arguments and always opens its own database
        // file at its own version, so the nulls here have no effect.
        dbHandler = new MyDBHandler(getApplicationContext(), null, null, MyDBHandler.DATABASE_VERSION);
        // On first launch this read also writes the default value of true into the settings table.
        RKSyncData.savePicsToPhone = dbHandler.getSavePicsToPhone();

        // Returns null when no user row is stored. This check and the assignment below each run
        // the query separately.
        if(dbHandler.getSavedUser() != null) {
            RKSyncData.currentUser = dbHandler.getSavedUser();

            // new Handler() binds to the main thread's looper, so the runnable and its navigation
            // run on the UI thread.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!startIntent) {
                        // GET request for the current user's sports, keyed by the saved user id,
                        // read as a JSON array; the callback decides which screen comes next.
                        Ion.with(getApplicationContext())
                                .load("http://api.sportsapp.example/api/Sports/" + RKSyncData.currentUser.getUserId())
                                .setHeader("Content-Type", "application/json")
                                .asJsonArray()
                                .setCallback(new FutureCallback<JsonArray>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonArray result) {
                                        // Ion passes a null result with a non-null exception when
                                        // the request or JSON parsing fails, which leads to the
                                        // else branch below.
                                        if(result != null) {
                                            try {
                                                if (result.size() > 0) {
                                                    // Cleared first so that loading again replaces the
                                                    // shared list instead of appending duplicates.
                                                    RKSyncData.listSports.clear();
                                                    for (int i = 0; i < result.size(); i++) {

                                                        JsonElement jelem = result.get(i);
                                                        Sport sportItem = new Sport();
                                                        // Each element must be an object with id, userid,
                                                        // sportid and isprimary; a field holding JSON null
                                                        // makes getAsInt or getAsBoolean throw
                                                        // UnsupportedOperationException, which the catch
                                                        // below handles.
                                                        sportItem.setId(jelem.getAsJsonObject().get("id").getAsInt());
                                                        sportItem.setUserId(jelem.getAsJsonObject().get("userid").getAsInt());
                                                        sportItem.setSportId(jelem.getAsJsonObject().get("sportid").getAsInt());
                                                        sportItem.setIsPrimary(jelem.getAsJsonObject().get("isprimary").getAsBoolean());
                                                        RKSyncData.listSports.add(sportItem);
                                                    }

                                                    startIntent = true;
                                                    Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                    // finish() removes the splash from the back stack,
                                                    // so Back from the next screen does not return here.
                                                    finish();

                                                } else {
                                                    // The server returned an empty array, so the user
                                                    // has no sports yet and is sent to choose some.
                                                    startIntent = true;
                                                    Intent intent = new Intent(SplashScreenActivity.this, PickSportsActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            } catch (UnsupportedOperationException e1) {
                                                // Any sports added before the failing element remain
                                                // in listSports.
                                                e1.printStackTrace();
                                                startIntent = true;
                                                Intent intent = new Intent(SplashScreenActivity.this, PickSportsActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        } else {
                                            startIntent = true;
                                            Intent intent = new Intent(SplashScreenActivity.this, PickSportsActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                });
                    }
                }
            }, DELAY);

        } else {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!startIntent) {
                        // No saved user row, so the user must log in first.
                        startIntent = true;
                        Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }, DELAY);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    /**
     * Replaces any popup this activity is showing with a new one that shows title and body,
     * centred over the whole window and closed by its OK button.
     */
    public void PopUpNotification(String title, String body) {
        if (popupNotificationWindow != null) {
            popupNotificationWindow.dismiss(); //dismissing the existing popup window, if any
        }

        notificationLayoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE); //getting an instance of the Layout Inflater

        popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null); //inflating the notification UI layout

        // Not focusable, so the popup does not take key focus; the OK button is the only dismissal
        // this code sets up.
        popupNotificationWindow = new PopupWindow(popupNotificationView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);

        tvTitleNotification   = (TextView)   popupNotificationView.findViewById(R.id.tv_title_notification);
        tvBodyNotification    = (TextView)    popupNotificationView.findViewById(R.id.tv_body_notification);
        ibOK                = (ImageButton)             popupNotificationView.findViewById(R.id.ib_ok);

        //set title and body in the fields
        tvTitleNotification.setText(title);
        tvBodyNotification.setText(body);

        ibOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupNotificationWindow.dismiss(); //dismisses the popup window
            }
        });

        // The decor view supplies the window token, and Gravity.CENTER with zero offsets puts the
        // popup in the middle of the screen.
        popupNotificationWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0); //finally displays the popup window containing the notification
    }
}
