/*
 * Runs the app's entry screen, where a user signs in or creates an account, either with a username
 * and password or through a Facebook session. Each path shows a popup form and sends requests to
 * the backend with Ion. On success it fills the shared RKSyncData.currentUser and
 * RKSyncData.listSports from the JSON reply and stores the user through MyDBHandler. It then opens
 * MainActivity when the sports list holds at least one entry, or PickSportsActivity when it is
 * empty, and finishes this activity. Errors appear in a second, centered popup built by
 * PopUpNotification, and the Facebook path runs through onLoginWithFacebookClicked, statusCallback
 * and onActivityResult, with the signIn field choosing between sign in and sign up once the
 * session opens.
 */
package com.valdetia.raskils.raskils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Sport;
import com.valdetia.raskils.sqlite.MyDBHandler;

import java.net.UnknownHostException;

/**
 * Acts as the click listener for the two main-screen buttons, and onClick tells them apart by
 * reference. Buttons inside the popups get their own anonymous listeners instead.
 */
public class LoginActivity extends Activity implements View.OnClickListener{

    private final String TAG = "LoginActivity";
    /**
     * Disabled while the sign-in popup is open so a second popup cannot be stacked from it. The
     * popup's cancel button re-enables it.
     */
    private ImageButton ibSignIn;
    private ImageButton ibSignUp;
    private ImageButton ibSignUpWithFacebook;
    /**
     * Looked up in the sign-in popup each time that popup is built. Its listener sets signIn to
     * true before starting the Facebook flow.
     */
    private ImageButton ibLoginWithFacebook;
    /**
     * Created in onCreate. The success paths hand the filled current user to its addSavedUser.
     */
    private MyDBHandler dbHandler = null;
    /**
     * Overlay shown behind an open form popup and hidden again by the cancel buttons. Success
     * paths leave it visible because the activity finishes right after.
     */
    private RelativeLayout rlBackgroundDim;

    //for pop up window
    private LayoutInflater layoutInflater;
    private LayoutInflater notificationLayoutInflater;
    /**
     * Holds whichever form popup is open, sign in or sign up. Opening either one replaces it, and
     * the success callbacks dismiss it before leaving the screen.
     */
    private PopupWindow popupLoginWindow;
    /**
     * The most recent notification popup. PopUpNotification dismisses it before building the next
     * one, so notifications do not pile up.
     */
    private PopupWindow popupNotificationWindow;
    /**
     * Submit button inside the sign-in popup. It is disabled while the login request is in flight
     * and re-enabled by the failure branches.
     */
    private ImageButton ibPopUpSignIn;
    private ImageButton ibCancelPopUpSignIn;
    private ImageButton ibPopUpSignUp;
    private ImageButton ibCancelPopUpSignUp;
    private ImageButton ibOK;
    /**
     * Root view of the current form popup, shared by the sign-in and sign-up layouts. The EditText
     * and button fields are looked up in it whenever a popup is built.
     */
    private View popupLoginView;
    private View popupNotificationView;

    /**
     * Filled when the sign-in popup is built and read when its submit button is tapped.
     */
    private EditText edUsernameSignIn;
    private EditText edPasswordSignIn;
    /**
     * Sign-up inputs. They are set only once the sign-up popup has been built in onClick.
     */
    private EditText edUsernameSignUp;
    private EditText edPasswordSignUp;
    private EditText edRetypePasswordSignUp;
    private EditText edFirstNameSignUp;
    private EditText edLastNameSignUp;
    private EditText edEmailSignUp;
    /**
     * Title and body views of the latest notification popup, refilled on each PopUpNotification
     * call.
     */
    private TextView tvTitleNotification;
    private TextView tvBodyNotification;

    //facebook sign in variable
    private boolean signIn = true; //sign in
    /**
     * Access token of the open Facebook session, captured in statusCallback. After a Facebook
     * sign-up it is stored on the current user and sent to SaveFBToken, and it stays empty until a
     * session opens.
     */
    private String facebookToken = "";
    /**
     * Facebook user id, saved just before the Facebook sign-up request so the nested callbacks can
     * still reach it after that request returns.
     */
    private String facebookId = "";

    /**
     * Prepares only the two main buttons, the overlay and the database handler. All popup views
     * are built later, on demand, in onClick.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests made
        // after the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        // Applies the fade animations to the transition into this screen.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        ibSignIn = (ImageButton)findViewById(R.id.ib_sign_in);
        ibSignUp = (ImageButton)findViewById(R.id.ib_sign_up);
        // Built once per activity instance and reused by each success callback below.
        dbHandler = new MyDBHandler(getApplicationContext(), null, null, MyDBHandler.DATABASE_VERSION);
        rlBackgroundDim = (RelativeLayout)findViewById(R.id.rl_background_dim);
        // These are the only two views that route clicks to this activity's onClick.
        ibSignIn.setOnClickListener(this);
        ibSignUp.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    /**
     * Opens the sign-in or sign-up popup for the tapped main button and wires up that popup's
     * buttons. All network work happens inside those nested listeners.
     */
    @Override
    public void onClick(View view) {
        // Compared by identity. Any other view passed here matches neither branch and nothing
        // happens.
        if (view == ibSignIn) {
            // Blocks repeated taps from opening several popups. Cancel re-enables it, while
            // success leaves it disabled because the activity finishes.
            ibSignIn.setEnabled(false);
            rlBackgroundDim.setVisibility(View.VISIBLE);
            layoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            // A new popup view is inflated on every open, so text typed into an earlier popup is
            // not carried over.
            popupLoginView = layoutInflater.inflate(R.layout.pop_up_login, null);
            // The final true makes the popup focusable, so its EditText fields can take keyboard
            // input.
            popupLoginWindow = new PopupWindow(popupLoginView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            // Looked up in the popup view rather than the activity layout. R.id.ib_sign_in names a
            // button in both layouts, so the search root decides which button is returned.
            ibPopUpSignIn = (ImageButton)popupLoginView.findViewById(R.id.ib_sign_in);
            ibCancelPopUpSignIn = (ImageButton)popupLoginView.findViewById(R.id.ib_cancel);
            edUsernameSignIn = (EditText)popupLoginView.findViewById(R.id.ed_username);
            edPasswordSignIn = (EditText)popupLoginView.findViewById(R.id.ed_password);
            ibLoginWithFacebook = (ImageButton)popupLoginView.findViewById(R.id.ib_login_with_facebook);

            ibPopUpSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both fields must be non-empty. Unlike the sign-up check, no trim is applied,
                    // so a username made only of spaces passes.
                    if (!edUsernameSignIn.getText().toString().equals("") && !edPasswordSignIn.getText().toString().equals("")) {
                        // Stored on the shared current user before the request, because the reply
                        // handling below never sets a password. It stays set even if the login
                        // then fails.
                        RKSyncData.currentUser.setPassword(edPasswordSignIn.getText().toString());
                        // Disabled to stop duplicate submits while waiting. The failure branches
                        // turn it back on.
                        ibPopUpSignIn.setEnabled(false);

                        // Sends the credentials as query parameters of a GET. The username has
                        // quote-backslash pairs removed and the password has double quotes
                        // removed, then Uri.encode escapes the rest. For example, the password p"w
                        // d becomes pw d, which is sent as pw%20d.
                        Ion.with(getApplicationContext())
                                .load("https://api.backend.example/api/account/login?login="+Uri.encode(edUsernameSignIn.getText().toString().replace("\"\\", "").replace("\\\"", ""))+"&password="+Uri.encode(edPasswordSignIn.getText().toString().replace("\"", "")))
                                .setHeader("Content-Type", "application/json")
                                .asJsonObject()
                                .setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {
                                        // Ion gives a null result when the request or JSON parsing
                                        // fails, with e holding the cause. Any non-null object is
                                        // taken as a successful login.
                                        if (result != null) {
                                            // Closes the form popup before moving to the next
                                            // screen.
                                            if (popupLoginWindow != null) {
                                                popupLoginWindow.dismiss();
                                            }
                                            // If a field read below is JSON null, getAsInt or
                                            // getAsString throws UnsupportedOperationException. It
                                            // is caught and logged, the fields after it keep their
                                            // earlier values, and the save and navigation below
                                            // still run.
                                            try {
                                                // Sports are appended to RKSyncData.listSports
                                                // without clearing it first. A reply with two sports
                                                // adds two Sport objects, copied from their id,
                                                // userid, sportid and isprimary fields.
                                                JsonArray listSports = result.getAsJsonArray("Sports");
                                                for (int count = 0; count < listSports.size(); count++) {
                                                    JsonElement sportObject = listSports.get(count);
                                                    Sport newSport = new Sport();
                                                    newSport.setId(sportObject.getAsJsonObject().get("id").getAsInt());
                                                    newSport.setUserId(sportObject.getAsJsonObject().get("userid").getAsInt());
                                                    newSport.setSportId(sportObject.getAsJsonObject().get("sportid").getAsInt());
                                                    newSport.setIsPrimary(sportObject.getAsJsonObject().get("isprimary").getAsBoolean());
                                                    RKSyncData.listSports.add(newSport);
                                                }

                                                // Copies the account fields into the shared current
                                                // user, which later screens and addSavedUser read.
                                                RKSyncData.currentUser.setUserId(result.get("id").getAsInt());
                                                // A JSON null facebookid, and likewise fbtoken on
                                                // the next line, becomes an empty string instead of
                                                // throwing.
                                                RKSyncData.currentUser.setFacebookId(result.get("facebookid").isJsonNull() ? "" : result.get("facebookid").getAsString());
                                                RKSyncData.currentUser.setFacebookToken(result.get("fbtoken").isJsonNull() ? "" : result.get("fbtoken").getAsString());
                                                RKSyncData.currentUser.setEmail(result.get("Email").getAsString());
                                                RKSyncData.currentUser.setUsername(result.get("Username").getAsString());
                                                RKSyncData.currentUser.setFirstName(result.get("Firstname").getAsString());
                                                RKSyncData.currentUser.setLastName(result.get("LastName").getAsString());
                                                // The value of addressonfile goes into setNewAccount
                                                // as it stands.
                                                RKSyncData.currentUser.setNewAccount(result.get("addressonfile").getAsBoolean());

                                            } catch (UnsupportedOperationException ue) {
                                                ue.printStackTrace();
                                            }
                                            // Sits outside the try block, so it runs even when
                                            // parsing stopped part way and the user is only partly
                                            // filled.
                                            dbHandler.addSavedUser(RKSyncData.currentUser);

                                            //if successfully login, check to see if there is a sport selected. If no, go to the select screen, if yes, go to main activity
                                            if (RKSyncData.listSports.size() > 0) {
                                                Intent mainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
                                                startActivity(mainActivityIntent);
                                                // finish removes the login screen from the back
                                                // stack, so pressing back on the next screen does
                                                // not return here.
                                                finish();
                                            } else {
                                                Intent pickSportIntent = new Intent(LoginActivity.this, PickSportsActivity.class);
                                                startActivity(pickSportIntent);
                                                finish();
                                            }
                                        } else if (e instanceof UnknownHostException) { //no internet connection
                                            try {
                                                PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                                                // Turned back on so the user can retry once the
                                                // connection is restored.
                                                ibPopUpSignIn.setEnabled(true);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        } else { //login failed
                                            try { //show pop up - wrong password/username
                                                // Shown for any failed login that is not an
                                                // unknown-host error, then the submit button is
                                                // turned back on.
                                                PopUpNotification("RASKILS - Wrong Password", "Sorry Bro, wrong password or username.");
                                                ibPopUpSignIn.setEnabled(true);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                });
                    } else {
                        try { //show pop up - missing info
                            // Shown when either field is empty. The submit button was never
                            // disabled on this path, so re-enabling it changes nothing.
                            PopUpNotification("RASKILS - Input Error", "Sorry Bro, Please enter your username and password!");
                            ibPopUpSignIn.setEnabled(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            ibCancelPopUpSignIn.setOnClickListener(new View.OnClickListener() { //cancel button on pop up window
                @Override
                public void onClick(View view) {
                    // Restores the main screen so the popup can be opened again: the overlay is
                    // hidden and the opener button re-enabled.
                    rlBackgroundDim.setVisibility(View.GONE);
                    ibSignIn.setEnabled(true);
                    popupLoginWindow.dismiss();
                }
            });
            ibLoginWithFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // statusCallback reads signIn later, once the session opens, to take the
                    // sign-in branch.
                    signIn = true;
                    onLoginWithFacebookClicked();
                }
            });
            // Anchors the popup below the sign-in button, 25 pixels lower than the default
            // drop-down position.
            popupLoginWindow.showAsDropDown(ibSignIn, 0, 25);
        } else if (view == ibSignUp) {
            // Follows the same steps as sign in: disable the opener, dim the background, and build
            // a fresh popup stored in the shared popupLoginWindow field.
            ibSignUp.setEnabled(false);
            rlBackgroundDim.setVisibility(View.VISIBLE);
            layoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            popupLoginView = layoutInflater.inflate(R.layout.pop_up_sign_up, null);
            popupLoginWindow = new PopupWindow(popupLoginView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            ibPopUpSignUp = (ImageButton)popupLoginView.findViewById(R.id.ib_sign_up);
            ibCancelPopUpSignUp = (ImageButton)popupLoginView.findViewById(R.id.ib_cancel);
            ibSignUpWithFacebook = (ImageButton)popupLoginView.findViewById(R.id.ib_sign_up_with_facebook);
            edEmailSignUp = (EditText)popupLoginView.findViewById(R.id.ed_email);
            edUsernameSignUp = (EditText)popupLoginView.findViewById(R.id.ed_username);
            edPasswordSignUp = (EditText)popupLoginView.findViewById(R.id.ed_password);
            edRetypePasswordSignUp = (EditText)popupLoginView.findViewById(R.id.ed_retype_password);
            edFirstNameSignUp = (EditText)popupLoginView.findViewById(R.id.ed_first_name);
            edLastNameSignUp = (EditText)popupLoginView.findViewById(R.id.ed_last_name);

            // Checks whether the name is free as soon as the username field loses focus, giving
            // feedback before submit.
            edUsernameSignUp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    if (!focused) {
                        // Blank or whitespace-only names are not sent for checking.
                        if (!edUsernameSignUp.getText().toString().trim().equals("")) {
                            // Double quotes are removed and the rest URI-encoded before the name
                            // is placed in the path.
                            Ion.with(getApplicationContext())
                                    .load("https://api.backend.example/api/Profile/UsernameInUse/" + Uri.encode(edUsernameSignUp.getText().toString().replace("\"", "")))
                                    .setHeader("Content-Type", "application/json")
                                    .asString()
                                    .setCallback(new FutureCallback<String>() {
                                        @Override
                                        public void onCompleted(Exception e, String s) {
                                            // The server replies "1" when the name is taken. Any
                                            // other reply counts as available and shows nothing.
                                            if (s != null) {
                                                if (s.equals("1")) {
                                                    PopUpNotification("RASKILS - Someone Beat You To It", "This account name is already in use please choose another.");
                                                }
                                            } else {
                                                // A failed check is only logged, and the user sees
                                                // no message.
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    }
                }
            });
            ibSignUpWithFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false sends statusCallback into the Facebook sign-up branch.
                    signIn = false;
                    onLoginWithFacebookClicked();
                }
            });

            //perform sign up
            ibPopUpSignUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All six fields must contain non-whitespace text. If any is blank, the
                    // fill-in message at the outer else is shown.
                    if (!edUsernameSignUp.getText().toString().trim().equals("") && !edPasswordSignUp.getText().toString().trim().equals("") && !edRetypePasswordSignUp.getText().toString().trim().equals("") && !edFirstNameSignUp.getText().toString().trim().equals("") && !edLastNameSignUp.getText().toString().trim().equals("") && !edEmailSignUp.getText().toString().trim().equals("")) {
                        // Compared exactly, without trimming, so "abc" and "abc " count as
                        // different passwords.
                        if (edPasswordSignUp.getText().toString().equals(edRetypePasswordSignUp.getText().toString())) {
                            // The name is checked again at submit time, since the focus check may
                            // not have run yet or the name may have been taken since.
                            Ion.with(getApplicationContext())
                                    .load("https://api.backend.example/api/Profile/UsernameInUse/"+Uri.encode(edUsernameSignUp.getText().toString().replace("\"", "")))
                                    .setHeader("Content-Type", "application/json")
                                    .asString()
                                    .setCallback(new FutureCallback<String>() {
                                        @Override
                                        public void onCompleted(Exception e, String s) {
                                            if (s != null) {
                                                // "1" means the name is taken, so a message is shown
                                                // and no account is created.
                                                if (s.equals("1")) {
                                                    PopUpNotification("RASKILS - Someone Beat You To It", "This account name is already in use please choose another.");
                                                } else {

                                                    //create JsonObject to send as body
                                                    JsonObject newUser = new JsonObject();
                                                    // Field values are sent as typed, without the quote
                                                    // stripping used for the login URL. Gson escapes
                                                    // them when the body is written.
                                                    newUser.addProperty("username", edUsernameSignUp.getText().toString());
                                                    newUser.addProperty("password", edPasswordSignUp.getText().toString());
                                                    newUser.addProperty("email", edEmailSignUp.getText().toString());
                                                    newUser.addProperty("first_name", edFirstNameSignUp.getText().toString());
                                                    newUser.addProperty("last_name", edLastNameSignUp.getText().toString());
                                                    // Marks every account created from this screen with
                                                    // the same source value.
                                                    newUser.addProperty("source", "RaskilsMobile");

                                                    // POST that creates the account. Its reply is read
                                                    // with the same fields as the login reply.
                                                    Ion.with(getApplicationContext())
                                                            .load("POST", "https://api.backend.example/api/Account/")
                                                            .setHeader("Content-Type","application/json")
                                                            .setJsonObjectBody(newUser)
                                                            .asJsonObject()
                                                            .setCallback(new FutureCallback<JsonObject>() {
                                                                @Override
                                                                public void onCompleted(Exception e, JsonObject result) {
                                                                    // Same handling as a login reply, except fbtoken is
                                                                    // not read, so the current user keeps whatever token
                                                                    // it already held.
                                                                    if (result != null) {
                                                                        if (popupLoginWindow != null) {
                                                                            popupLoginWindow.dismiss();
                                                                        }
                                                                        try {
                                                                            // Appends the new account's sports to the shared
                                                                            // list without clearing it, one Sport object per
                                                                            // array entry.
                                                                            JsonArray listSports = result.getAsJsonArray("Sports");
                                                                            for (int count = 0; count < listSports.size(); count++) {
                                                                                JsonElement sportObject = listSports.get(count);
                                                                                Sport newSport = new Sport();
                                                                                newSport.setId(sportObject.getAsJsonObject().get("id").getAsInt());
                                                                                newSport.setUserId(sportObject.getAsJsonObject().get("userid").getAsInt());
                                                                                newSport.setSportId(sportObject.getAsJsonObject().get("sportid").getAsInt());
                                                                                newSport.setIsPrimary(sportObject.getAsJsonObject().get("isprimary").getAsBoolean());
                                                                                RKSyncData.listSports.add(newSport);
                                                                            }

                                                                            // A JSON null in any field read below throws
                                                                            // UnsupportedOperationException, which the catch
                                                                            // logs before saving and routing continue.
                                                                            RKSyncData.currentUser.setUserId(result.get("id").getAsInt());
                                                                            RKSyncData.currentUser.setFacebookId(result.get("facebookid").isJsonNull() ? "" : result.get("facebookid").getAsString());
                                                                            RKSyncData.currentUser.setEmail(result.get("Email").getAsString());
                                                                            RKSyncData.currentUser.setUsername(result.get("Username").getAsString());
                                                                            RKSyncData.currentUser.setFirstName(result.get("Firstname").getAsString());
                                                                            RKSyncData.currentUser.setLastName(result.get("LastName").getAsString());
                                                                            RKSyncData.currentUser.setNewAccount(result.get("addressonfile").getAsBoolean());

                                                                        } catch (UnsupportedOperationException ue) {
                                                                            ue.printStackTrace();
                                                                        }
                                                                        // Saved after the try block, so a partly parsed user
                                                                        // is stored too.
                                                                        dbHandler.addSavedUser(RKSyncData.currentUser);

                                                                        //if successfully login, check to see if there is a sport selected. If no, go to the select screen, if yes, go to main activity
                                                                        if (RKSyncData.listSports.size() > 0) {
                                                                            Intent mainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
                                                                            startActivity(mainActivityIntent);
                                                                            finish();
                                                                        } else {
                                                                            Intent pickSportIntent = new Intent(LoginActivity.this, PickSportsActivity.class);
                                                                            startActivity(pickSportIntent);
                                                                            finish();
                                                                        }
                                                                    } else if (e instanceof UnknownHostException) { //no internet connection
                                                                        PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                                                                    }
                                                                }
                                                            });
                                                }
                                            } else {
                                                // If the username check fails, the error is logged
                                                // and the account request is never sent.
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        } else {
                            // Shown when the two password fields differ.
                            PopUpNotification("RASKILS - Missing Info", "Your passwords must match.");
                        }
                    } else {
                        // Shown when at least one of the six fields is blank.
                        PopUpNotification("RASKILS - Missing Info", "Dude, fill in ALL the boxes, Gracias!");
                    }
                }
            });

            //cancel button on pop up window
            ibCancelPopUpSignUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hides the overlay and re-enables the sign-up opener, then closes the popup.
                    rlBackgroundDim.setVisibility(View.GONE);
                    ibSignUp.setEnabled(true);
                    popupLoginWindow.dismiss();
                }
            });
            // Anchors the popup under the sign-up button with the same 25 pixel offset.
            popupLoginWindow.showAsDropDown(ibSignUp, 0, 25);
        }
    }

    /**
     * Builds a fresh notification popup from the two strings and shows it centered over the
     * window. It can be called while a form popup is open and sits on top of it.
     */
    public void PopUpNotification(String _title, String _body) {
        if (popupNotificationWindow != null) { //if pop up notification window in on the screen, close it first, then show a new one.
            popupNotificationWindow.dismiss();
        }
        //show notification on screen
        notificationLayoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // The layout is inflated again on every call, so each notification gets new views.
        popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
        // Created non-focusable, unlike the form popups, so it does not take keyboard focus.
        popupNotificationWindow = new PopupWindow(popupNotificationView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);

        //put additional info
        tvTitleNotification = (TextView)popupNotificationView.findViewById(R.id.tv_title_notification);
        tvBodyNotification = (TextView)popupNotificationView.findViewById(R.id.tv_body_notification);
        ibOK = (ImageButton)popupNotificationView.findViewById(R.id.ib_ok);

        //fill in info
        tvTitleNotification.setText(_title);
        tvBodyNotification.setText(_body);

        ibOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses whichever popup the field holds at tap time. That is this one unless a
                // newer call replaced it, and in that case this one was already dismissed.
                popupNotificationWindow.dismiss();
            }
        });

        // Centered on the decor view, so it lands mid-screen whichever form popup is showing.
        popupNotificationWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    /**
     * Starts the Facebook login. With no active session, a new one is created and made active, and
     * it is opened at once if it loaded a cached token. An existing session is closed and its
     * token cleared instead, so each tap begins a fresh login.
     */
    public void onLoginWithFacebookClicked() {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(this);
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            }
        } else {
            session.closeAndClearTokenInformation();
        }

        // A new session that is neither open nor closed is opened for read with statusCallback.
        // Otherwise, as with a cleared old session, openActiveSession makes a new active session
        // and may show the login UI, because its second argument is true.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }
    }
    /**
     * Receives each Facebook session state change. It acts only while the session is open and
     * ignores opening, closed and failed states.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        public void call(Session session, SessionState state, Exception exception) {
            if (session.isOpened()) {
                // Saved for the sign-up branch, which stores it on the user and sends it to
                // SaveFBToken.
                facebookToken = session.getAccessToken();
                // require extended permission
                session.requestNewReadPermissions(new Session.NewPermissionsRequest(LoginActivity.this, RKSyncData.FACEBOOK_API_PERMISSIONS));

                // make request to the /me API
                Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                    public void onCompleted(GraphUser user, Response response) {
                        // signIn holds the value set by whichever Facebook button was tapped last.
                        if (signIn) { //for sign in
                            // Facebook sign-in posts type "facebook" with the Facebook user id to
                            // the account endpoint, in place of a username and password.
                            JsonObject loginObj = new JsonObject();
                            loginObj.addProperty("type", "facebook");
                            loginObj.addProperty("id", user.getId());

                            Ion.with(getApplicationContext())
                                    .load("POST", "https://api.backend.example/api/Account/")
                                    .setHeader("Content-Type", "application/json")
                                    .setJsonObjectBody(loginObj)
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            if (result != null) {
                                                // A reply with a Message key is treated as having no
                                                // linked account. Linking instructions are shown and
                                                // the form popup stays open.
                                                if (result.has("Message")) {
                                                    PopUpNotification("RASKILS - Notification", "To use the Facebook login you need to link your account. Login with your username and password, then go to the Settings page on your profile and turn the Link To Facebook button on.");
                                                } else {
                                                    if (popupLoginWindow != null) {
                                                        popupLoginWindow.dismiss();
                                                    }
                                                    // FBID and fbtoken are read here without null
                                                    // checks, and the save and navigation sit inside the
                                                    // try. A JSON null field therefore skips both and is
                                                    // only logged.
                                                    try {
                                                        // Appends each returned sport to the shared list,
                                                        // just as the password login does.
                                                        JsonArray listSports = result.getAsJsonArray("Sports");
                                                        for (int count = 0; count < listSports.size(); count++) {
                                                            JsonElement sportObject = listSports.get(count);
                                                            Sport newSport = new Sport();
                                                            newSport.setId(sportObject.getAsJsonObject().get("id").getAsInt());
                                                            newSport.setUserId(sportObject.getAsJsonObject().get("userid").getAsInt());
                                                            newSport.setSportId(sportObject.getAsJsonObject().get("sportid").getAsInt());
                                                            newSport.setIsPrimary(sportObject.getAsJsonObject().get("isprimary").getAsBoolean());
                                                            RKSyncData.listSports.add(newSport);
                                                        }

                                                        RKSyncData.currentUser.setUserId(result.get("id").getAsInt());
                                                        RKSyncData.currentUser.setFacebookId(result.get("FBID").getAsString());
                                                        RKSyncData.currentUser.setFacebookToken(result.get("fbtoken").getAsString());
                                                        RKSyncData.currentUser.setEmail(result.get("Email").getAsString());
                                                        RKSyncData.currentUser.setUsername(result.get("Username").getAsString());
                                                        RKSyncData.currentUser.setFirstName(result.get("Firstname").getAsString());
                                                        RKSyncData.currentUser.setLastName(result.get("LastName").getAsString());
                                                        RKSyncData.currentUser.setNewAccount(result.get("addressonfile").getAsBoolean());
                                                        dbHandler.addSavedUser(RKSyncData.currentUser);

                                                        //if successfully login, check to see if there is a sport selected. If no, go to the select screen, if yes, go to main activity
                                                        if (RKSyncData.listSports.size() > 0) {
                                                            Intent mainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
                                                            startActivity(mainActivityIntent);
                                                            finish();
                                                        } else {
                                                            Intent pickSportIntent = new Intent(LoginActivity.this, PickSportsActivity.class);
                                                            startActivity(pickSportIntent);
                                                            finish();
                                                        }
                                                    } catch (UnsupportedOperationException ue) {
                                                        ue.printStackTrace();
                                                    }
                                                }
                                            } else if (e instanceof UnknownHostException) { //no internet connection
                                                // Both showing the message and re-enabling the
                                                // sign-in submit button run inside the try. Any
                                                // exception from either is logged.
                                                try {
                                                    PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                                                    ibPopUpSignIn.setEnabled(true);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            } else { //login failed
                                                // Any other failure is taken to mean no account is
                                                // linked to this Facebook id.
                                                try { //show pop up - no matching account linked to facebook
                                                    PopUpNotification("RASKILS", "To use the Facebook login you need to link your account to Facebook. Login with your username and password, then go to the Settings page on your profile and turn the Link To Facebook button on.");
                                                    ibPopUpSignIn.setEnabled(true);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                    });

                        } else { //for sign up
                            // sign up only if facebook shares the user's email
                            boolean canSignUp = true;
                            // Reading the email throws NullPointerException when Facebook did not
                            // share one. The catch turns that into canSignUp = false, and the user
                            // sees no message.
                            try {
                                user.asMap().get("email").toString();
                            } catch (NullPointerException ne) {
                                ne.printStackTrace();
                                canSignUp = false;
                            }
                            if (canSignUp) {
                                //create JsonObject to send as body
                                JsonObject newUser = new JsonObject();
                                // The username is the display name with spaces removed and
                                // lowercased, so "A B C" becomes "abc". This name is not sent to
                                // UsernameInUse before posting.
                                newUser.addProperty("username", user.getName().replace(" ", "").toLowerCase());
                                // Each Facebook sign-up sends this same fixed password value.
                                newUser.addProperty("password", "<facebook-signup-password>");
                                newUser.addProperty("email", user.asMap().get("email").toString());
                                newUser.addProperty("first_name", user.getFirstName());
                                newUser.addProperty("last_name", user.getLastName());
                                newUser.addProperty("source", "RaskilsMobile");
                                // Kept in a field because the nested callbacks run after this
                                // method has returned.
                                facebookId = user.getId();

                                Ion.with(getApplicationContext())
                                        .load("POST", "https://api.backend.example/api/Account/")
                                        .setHeader("Content-Type", "application/json")
                                        .setJsonObjectBody(newUser)
                                        .asJsonObject()
                                        .setCallback(new FutureCallback<JsonObject>() {
                                            @Override
                                            public void onCompleted(Exception e, JsonObject result) {
                                                if (result != null) {
                                                    if (popupLoginWindow != null) {
                                                        popupLoginWindow.dismiss();
                                                    }
                                                    try {
                                                        // Appends the new account's sports to the shared
                                                        // list, one Sport per array entry.
                                                        JsonArray listSports = result.getAsJsonArray("Sports");
                                                        for (int count = 0; count < listSports.size(); count++) {
                                                            JsonElement sportObject = listSports.get(count);
                                                            Sport newSport = new Sport();
                                                            newSport.setId(sportObject.getAsJsonObject().get("id").getAsInt());
                                                            newSport.setUserId(sportObject.getAsJsonObject().get("userid").getAsInt());
                                                            newSport.setSportId(sportObject.getAsJsonObject().get("sportid").getAsInt());
                                                            newSport.setIsPrimary(sportObject.getAsJsonObject().get("isprimary").getAsBoolean());
                                                            RKSyncData.listSports.add(newSport);
                                                        }

                                                        RKSyncData.currentUser.setUserId(result.get("id").getAsInt());
                                                        // The Facebook id and token come from this
                                                        // activity's fields, not from the reply.
                                                        RKSyncData.currentUser.setFacebookId(facebookId);
                                                        RKSyncData.currentUser.setFacebookToken(facebookToken);
                                                        RKSyncData.currentUser.setEmail(result.get("Email").getAsString());
                                                        RKSyncData.currentUser.setUsername(result.get("Username").getAsString());
                                                        RKSyncData.currentUser.setFirstName(result.get("Firstname").getAsString());
                                                        RKSyncData.currentUser.setLastName(result.get("LastName").getAsString());
                                                        RKSyncData.currentUser.setNewAccount(result.get("addressonfile").getAsBoolean());
                                                        // Saved inside the try, so a JSON null field earlier
                                                        // in the block skips the save, the token upload and
                                                        // the navigation.
                                                        dbHandler.addSavedUser(RKSyncData.currentUser);

                                                        // Sends the token and Facebook id, each URI-encoded,
                                                        // to SaveFBToken under the new user id. The reply is
                                                        // ignored and navigation does not wait for it.
                                                        Ion.with(getApplicationContext())
                                                                .load("https://api.backend.example/api/Profile/SaveFBToken/" + RKSyncData.currentUser.getUserId() + "?fbtoken=" + Uri.encode(facebookToken) + "&fbid=" + Uri.encode(facebookId))
                                                                .setHeader("Content-Type", "application/json")
                                                                .asString()
                                                                .setCallback(new FutureCallback<String>() {
                                                                    @Override
                                                                    public void onCompleted(Exception e, String s) {
                                                                    }
                                                                });

                                                        //if successfully login, check to see if there is a sport selected. If no, go to the select screen, if yes, go to main activity
                                                        if (RKSyncData.listSports.size() > 0) {
                                                            Intent mainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
                                                            startActivity(mainActivityIntent);
                                                            finish();
                                                        } else {
                                                            Intent pickSportIntent = new Intent(LoginActivity.this, PickSportsActivity.class);
                                                            startActivity(pickSportIntent);
                                                            finish();
                                                        }
                                                    } catch (UnsupportedOperationException ue) {
                                                        ue.printStackTrace();
                                                    }
                                                } else if (e instanceof UnknownHostException) { //no internet connection
                                                    PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                                                }
                                            }
                                        });
                            }
                        }
                        // Runs as soon as the profile reply is handled, before any account request
                        // it queued has returned. Those Ion callbacks do not use the session, and
                        // clearing the token makes the next Facebook tap start a new login.
                        session.closeAndClearTokenInformation();
                    }
                });
                // Sends the profile request without blocking the caller. Its result arrives in the
                // GraphUserCallback above.
                request.executeAsync();
            }
        }
    };

    /**
     * Passes the result of the Facebook login screen to the active session so it can finish
     * opening and call statusCallback. It relies on onLoginWithFacebookClicked having already set
     * an active session.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
}
