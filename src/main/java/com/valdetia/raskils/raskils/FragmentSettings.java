/*
 * Shows and edits the signed-in user's settings. The save-pictures toggle is read from and written
 * to MyDBHandler and mirrored in RKSyncData.savePicsToPhone, which FragmentCamera reads after
 * posting. Linking runs in three asynchronous steps: a Facebook session opens, a Graph me request
 * yields the account id, and saveFacebookToken sends the token and id to the server, storing them
 * on RKSyncData.currentUser and in the local database once the request completes without an
 * exception. The link toggle is disabled during this sequence and is re-enabled through
 * showLinked. Logging out resets the shared RKSyncData fields and finishes the activity.
 */
package com.valdetia.raskils.raskils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.User;
import com.valdetia.raskils.sqlite.MyDBHandler;

import java.util.ArrayList;

/**
 * The settings of the signed-in user, opened from the edit button of the own profile: save
 * pictures to phone, Link To Facebook, and log out.
 */
public class FragmentSettings extends Fragment implements View.OnClickListener {

    public static final String TAG = "FragmentSettings";
    /**
     * Static and shared by all instances. onCreate reads it from the arguments without a null
     * check, so this fragment must be created through newInstance.
     */
    public static MainActivity.PlaceholderFragment mParentFragment;

    private ImageButton ibTabHome;
    private ImageButton ibTabSchwag;
    private ImageButton ibTabCamera;
    private ImageButton ibTabRaskils;
    private ImageButton ibTabSkull;

    private ToggleButton tbSavePicsToPhone;
    private ToggleButton tbLinkToFacebook;
    private Button btnLogOut;

    /**
     * Stays null until onCreateView runs, so the click handlers and the save callback rely on the
     * view having been built.
     */
    private MyDBHandler dbHandler = null;

    private PopupWindow popupNotificationWindow;
    private LayoutInflater notificationLayoutInflater;
    private View popupNotificationView;
    private TextView tvTitleNotification;
    private TextView tvBodyNotification;
    private ImageButton ibOK;

    // Required empty constructor
    public FragmentSettings() {
    }

    public static final FragmentSettings newInstance(MainActivity.PlaceholderFragment parentFragment) {
        FragmentSettings f = new FragmentSettings();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mParentFragment", parentFragment);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mParentFragment = (MainActivity.PlaceholderFragment) getArguments().getSerializable("mParentFragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        dbHandler = new MyDBHandler(getActivity().getApplicationContext(), null, null, MyDBHandler.DATABASE_VERSION);

        ibTabHome = (ImageButton) v.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton) v.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton) v.findViewById(R.id.ib_tab_camera);
        ibTabRaskils = (ImageButton) v.findViewById(R.id.ib_tab_raskils);
        ibTabSkull = (ImageButton) v.findViewById(R.id.ib_tab_skull);

        tbSavePicsToPhone = (ToggleButton) v.findViewById(R.id.tb_settings_save_pics_to_phone);
        tbLinkToFacebook = (ToggleButton) v.findViewById(R.id.tb_settings_link_to_facebook);
        btnLogOut = (Button) v.findViewById(R.id.btn_settings_log_out);

        // the settings belong to the own profile
        ibTabSkull.setImageResource(R.drawable.btn_skull_selected);

        // the stored setting (stored with its default if there is none yet)
        RKSyncData.savePicsToPhone = dbHandler.getSavePicsToPhone();
        // Link To Facebook is not reloaded from the database. It shows the shared flag as it
        // currently stands.
        tbSavePicsToPhone.setChecked(RKSyncData.savePicsToPhone);
        tbLinkToFacebook.setChecked(RKSyncData.linkedToFacebook);

        ibTabHome.setOnClickListener(this);
        ibTabSchwag.setOnClickListener(this);
        ibTabCamera.setOnClickListener(this);
        ibTabRaskils.setOnClickListener(this);
        ibTabSkull.setOnClickListener(this);
        tbSavePicsToPhone.setOnClickListener(this);
        tbLinkToFacebook.setOnClickListener(this);
        btnLogOut.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view) {
        // Only tab clicks dismiss an open notification. Toggle and log-out clicks leave it
        // showing.
        boolean shouldDismissPopup = false;

        if (view == ibTabHome) {
            shouldDismissPopup = true;
            RKSyncData.tabHomeActivating = true;
            mParentFragment.switchFragment(FragmentHome.newInstance(mParentFragment), TAG);
        } else if (view == ibTabSchwag) {
            shouldDismissPopup = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentPreSchwag.newInstance(mParentFragment), TAG);
        } else if (view == ibTabCamera) {
            shouldDismissPopup = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentCamera.newInstance(mParentFragment, false), TAG);
        } else if (view == ibTabRaskils) {
            shouldDismissPopup = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentRaskils.newInstance(mParentFragment), TAG);
        } else if (view == ibTabSkull) {
            shouldDismissPopup = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(FragmentProfilePictureGridView.newInstance(mParentFragment, 0), TAG);
        } else if (view == tbSavePicsToPhone) {
            // By the time onClick runs, the toggle has already flipped, so isChecked is the new
            // choice. It is written both to the shared flag, so FragmentCamera sees it at once,
            // and to the database, so it survives a restart.
            RKSyncData.savePicsToPhone = tbSavePicsToPhone.isChecked();
            dbHandler.updateSavePicsToPhone(RKSyncData.savePicsToPhone);
        } else if (view == tbLinkToFacebook) {
            // The toggle is disabled until showLinked runs, so a second tap cannot start a
            // parallel link or unlink.
            tbLinkToFacebook.setEnabled(false);
            // Checked after the tap means the user asks to link. Unchecked means unlink.
            if (tbLinkToFacebook.isChecked()) {
                linkToFacebook();
            } else {
                // unlinking saves an empty Facebook id and token
                saveFacebookToken("", "");
            }
        } else if (view == btnLogOut) {
            logOut();
        }

        if (shouldDismissPopup && popupNotificationWindow != null && popupNotificationWindow.isShowing()) {
            popupNotificationWindow.dismiss();
        }
    }

    /**
     * Signs in to Facebook, then saves the Facebook token and id of that account with the user's
     * account, so that the Facebook login opens it.
     */
    private void linkToFacebook() {
        // A fresh session is made active each time so onActivityResult below can route the login
        // result to it. Passing this fragment to OpenRequest sends that result to the fragment.
        Session session = new Session(getActivity());
        Session.setActiveSession(session);
        session.openForRead(new Session.OpenRequest(this).setCallback(linkCallback));
    }

    /**
     * The callback can fire for several session states. It acts only once the session is opened or
     * when an error arrives, and ignores other states.
     */
    private Session.StatusCallback linkCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, SessionState state, Exception exception) {
            if (session.isOpened()) {
                // The token is read before the me request, because the session is closed and its
                // token information cleared once that request completes.
                final String facebookToken = session.getAccessToken();

                Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (user != null) {
                            saveFacebookToken(facebookToken, user.getId());
                        } else {
                            showLinked();
                            PopUpNotification("RASKILS - Facebook", "Could not sign in to Facebook. Please try again.");
                        }
                        // Runs after either outcome, so the only token kept is the one passed on
                        // to saveFacebookToken.
                        session.closeAndClearTokenInformation();
                    }
                }).executeAsync();
            } else if (exception != null) {
                // showLinked puts the toggle back to the shared linked state, undoing the tap.
                showLinked();
                PopUpNotification("RASKILS - Facebook", "Could not sign in to Facebook. Please try again.");
            }
        }
    };

    /**
     * Serves both link and unlink, since an empty id and token mean unlink. Both values are
     * escaped with Uri.encode before going into the query. The response body is not read; success
     * is only the absence of an exception.
     */
    private void saveFacebookToken(final String facebookToken, final String facebookId) {
        Ion.with(MainActivity.mActionBarActivity.getApplicationContext())
                .load("http://api.service.example/api/Profile/SaveFBToken/" + RKSyncData.currentUser.getUserId()
                        + "?fbtoken=" + Uri.encode(facebookToken) + "&fbid=" + Uri.encode(facebookId))
                .setHeader("Content-Type", "application/json")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e == null) {
                            // Derived from the id: "" gives false and, for example, "123" gives
                            // true. Unlinking with "" therefore clears the flag.
                            RKSyncData.linkedToFacebook = !facebookId.isEmpty();
                            RKSyncData.currentUser.setFacebookId(facebookId);
                            RKSyncData.currentUser.setFacebookToken(facebookToken);
                            // Saved so the stored user keeps, or drops, the link across restarts.
                            dbHandler.updateSavedUser(RKSyncData.currentUser);
                        } else {
                            PopUpNotification("RASKILS - No Network Connection", "Please check your network connection and try again.");
                        }
                        // Runs on both outcomes, so the toggle matches RKSyncData.linkedToFacebook
                        // and is usable again. After a failure this flips it back.
                        showLinked();
                    }
                });
    }

    private void showLinked() {
        tbLinkToFacebook.setChecked(RKSyncData.linkedToFacebook);
        tbLinkToFacebook.setEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook session finishes its login only when it gets this result, and linkCallback
        // runs only after that.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(MainActivity.mActionBarActivity, requestCode, resultCode, data);
        }
    }

    /**
     * Forgets the signed-in user and goes back to the login, as the sponsors screen does.
     */
    private void logOut() {
        // The login screen is started first. Then the saved user is deleted and the shared fields
        // are set back to fixed values, so nothing from this user's picture, challenge, sticker or
        // popup state reaches the next sign-in in this process.
        Intent i = new Intent(getActivity(), LoginActivity.class);
        startActivity(i);
        dbHandler.deleteSavedUser();

        RKSyncData.currentUser = new User();
        RKSyncData.currentSportIndex = 1;
        RKSyncData.listSports = new ArrayList<>();
        RKSyncData.heightOfCommentList = 0;
        RKSyncData.currentChallengeIndex = 0;
        RKSyncData.currentStickerIndex = 0;
        RKSyncData.currentImagePath = "";
        RKSyncData.currentImageUri = null;
        RKSyncData.pictureTaken = false;

        RKSyncData.currentChallenge = null;
        RKSyncData.currentSticker = null;
        RKSyncData.getAChallengeOrStickerFrom = 1;
        RKSyncData.mainActivityCallsPickSports = false;
        RKSyncData.tabHomeActivating = false;
        RKSyncData.challengeSelected = true;
        RKSyncData.popupPreCameraInSwagChallengeIsShowing = false;
        RKSyncData.popupPreCameraInSwagStickerIsShowing = false;
        RKSyncData.popupPreCameraInGetChallengeOrStickerIsShowing = false;
        RKSyncData.popupPreCameraInCameraIsShowing = false;
        RKSyncData.popupPreCameraInChallengeStickerIsShowing = false;

        // Finishing the hosting activity means Back from the login screen does not return here.
        getActivity().finish();
    }

    /**
     * MainActivity.mActionBarActivity is used instead of getActivity, so a Facebook or network
     * callback that arrives after the fragment detached can still build the popup.
     */
    private void PopUpNotification(String title, String body) {
        if (popupNotificationWindow != null) {
            popupNotificationWindow.dismiss();
        }

        notificationLayoutInflater = (LayoutInflater) MainActivity.mActionBarActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
        popupNotificationWindow = new PopupWindow(popupNotificationView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);

        tvTitleNotification = (TextView) popupNotificationView.findViewById(R.id.tv_title_notification);
        tvBodyNotification = (TextView) popupNotificationView.findViewById(R.id.tv_body_notification);
        ibOK = (ImageButton) popupNotificationView.findViewById(R.id.ib_ok);

        tvTitleNotification.setText(title);
        tvBodyNotification.setText(body);

        ibOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupNotificationWindow.dismiss();
            }
        });

        // showAtLocation can throw a RuntimeException, such as WindowManager.BadTokenException,
        // when btnLogOut's window is gone. It is caught and logged.
        try {
            popupNotificationWindow.showAtLocation(btnLogOut, Gravity.CENTER, 0, 0);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
