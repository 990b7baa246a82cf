package com.valdetia.raskils.raskils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Challenge;
import com.valdetia.raskils.model.Contact;
import com.valdetia.raskils.model.Follower;
import com.valdetia.raskils.model.Gear;
import com.valdetia.raskils.model.Profile;
import com.valdetia.raskils.model.Sport;
import com.valdetia.raskils.model.Sticker;
import com.valdetia.raskils.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * State shared by every screen. The start values are those of a fresh start (the logout in
 * FragmentProfileSponsorGridView puts most of them back).
 */
public class RKSyncData {

    // Facebook read permissions: for sign-in and invites, and for the friends list
    public static final List<String> FACEBOOK_API_PERMISSIONS = Arrays.asList("public_profile", "email");
    public static final List<String> FACEBOOK_API_PERMISSIONS_FRIENDS = Arrays.asList("user_friends");
    public static boolean linkedToFacebook = false;

    // fonts, set by SplashScreenActivity
    public static Typeface oswaldRegularFont;
    public static Typeface oswaldBoldFont;
    public static Typeface oswaldThinFont;
    public static Typeface helveticaBoldFont;
    public static Typeface helveticaThinFont;

    // fade of the "stoked" picture, set by loadAnimations
    public static Animation animationFadeIn;
    public static Animation animationFadeOut;

    // users and profiles
    public static User currentUser = new User();
    public static User currentViewUser = new User();
    public static Profile currentViewProfile = new Profile();
    // 0 not following, 1 following, 2 my own profile
    public static int currentViewUserRelationship = 0;

    // sports: the user's sports, and the sport id (1..8) chosen in Schwag
    public static ArrayList<Sport> listSports = new ArrayList<>();
    public static int currentSportIndex = 1;

    // follow lists
    public static ArrayList<Follower> followerFollowingBackArrayList = new ArrayList<>();
    public static ArrayList<Follower> followerNotFollowingArrayList = new ArrayList<>();
    public static ArrayList<Contact> contactArrayList = new ArrayList<>();
    public static String searchPath = "";
    public static boolean resultsFollowDisplaying = false;
    public static String resultsTitle = "";

    // challenges, stickers and gear
    public static boolean challengeSelected = true;
    public static Challenge currentChallenge = null;
    public static Sticker currentSticker = null;
    public static int currentChallengeIndex = 0;
    public static int currentStickerIndex = 0;
    // where FragmentGetAChallengeOrSticker was opened from: 1 Home, 2 Schwag or The Drop
    public static int getAChallengeOrStickerFrom = 1;
    public static ArrayList<Gear> gearArrayList = new ArrayList<>();
    public static int currentGearPos = 0;
    public static Bitmap bmGear = null;

    // images and files
    public static String selectedImagePath = "";
    public static String selectedProfileImagePath = "";
    public static String currentImagePath = "";
    public static Uri currentImageUri = null;
    public static boolean pictureTaken = false;
    public static boolean deleteImage = false;
    public static boolean savePicsToPhone = true;
    // profile screen that asked for a picture: 1 FragmentProfile, 2 FragmentProfilePictureGridView,
    // 3 FragmentProfileEntryGridView, 4 FragmentProfileFollowers, 5 FragmentProfileMyGear
    public static int currentScreen = 0;

    // navigation
    public static boolean tabHomeActivating = false;
    public static boolean tabProfileActivating = false;
    public static boolean theUpSelected = true;
    public static boolean theDropCallsPickSports = false;
    public static boolean mainActivityCallsPickSports = false;
    public static boolean goToProfileEntriesGridFromPicturesGrid = true;
    public static int heightOfCommentList = 0;

    // popups showing
    public static boolean popupProgressIsShowing = false;
    public static boolean popupPreCameraInSwagChallengeIsShowing = false;
    public static boolean popupPreCameraInSwagStickerIsShowing = false;
    public static boolean popupPreCameraInGetChallengeOrStickerIsShowing = false;
    public static boolean popupPreCameraInCameraIsShowing = false;
    public static boolean popupPreCameraInChallengeStickerIsShowing = false;

    /**
     * Loads the two fade animations from res/anim.
     */
    public static void loadAnimations(Context context) {
        animationFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        animationFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
    }
}
