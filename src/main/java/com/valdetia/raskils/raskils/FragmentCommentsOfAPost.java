package com.valdetia.raskils.raskils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.adapter.CommentArrayAdapter;
import com.valdetia.raskils.model.Comment;
import com.valdetia.raskils.model.Post;
import com.valdetia.raskils.model.Stoke;
import com.valdetia.raskils.utils.MyClickableSpan;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeoutException;

/**
 * Acts as its own click listener for the five tab buttons, the picture, the uploader name and the
 * send button; onClick tells them apart by comparing the view reference.
 */
public class FragmentCommentsOfAPost extends Fragment implements View.OnClickListener {

    /**
     * Rotation range for the spinner shown while the picture reloads: from 0 to -3600 degrees is
     * ten counter-clockwise turns.
     */
    private static final float ROTATE_FROM = 0.0f;
    private static final float ROTATE_TO = -3600.0f;
    private ImageButton ibTabHome;
    private ImageButton ibTabSchwag;
    private ImageButton ibTabCamera;
    private ImageButton ibTabRaskils;
    private ImageButton ibTabSkull;
    private ListView lvComments;

    private EditText edComment;
    private TextView tvComment;
    private TextView tvFullNameOfUploader;
    private TextView tvNumberOfStokes;
    private TextView tvStokeCount;
    private TextView tvNumberOfComments;
    private TextView tvCommentCount;
    private TextView tvChallengeOrSticker;
    private TextView tvNumberOfCommentsOnComments;
    public ImageView ivPictureStoked;
    private ImageView ivPicture;
    private ImageButton ibSoIam;
    private ImageButton ibChallengeOrSticker;
    private ImageButton ibComment;
    private ImageButton ibSendIt;
    /**
     * Created only in onActivityCreated, so the comment callbacks that refill it depend on that
     * step having run.
     */
    private CommentArrayAdapter commentArrayAdapter;
    /**
     * Header and footer rows are inflated in onCreateView without a parent and attached to the
     * list only in onActivityCreated; the header holds the post details and the footer holds the
     * comment input.
     */
    private View rlHeaderList;
    private View rlFooterList;
    /**
     * Replaced by the deserialized post in onCreate; every count and list on screen is read from
     * this object.
     */
    private Post post = new Post();
    private PopupWindow popupNotificationWindow;
    private ImageButton ibOK;
    private TextView tvTitleNotification;
    private TextView tvBodyNotification;
    private View popupNotificationView;
    private LayoutInflater notificationLayoutInflater;
    public static final String TAG = "FragmentCommentsOfAPost";
    /**
     * Read from the arguments; when true, the challenge or sticker badge gets no tap listener, so
     * it does not navigate.
     */
    private boolean fromChallengeOrSticker = false;
    /**
     * True once the current user has stoked, either found among the post's stokes or set at once
     * by a tap; it blocks the double-tap path and is reset to false only when a stoke request
     * fails.
     */
    private boolean stoked = false;
    /**
     * Tap counter for double-tap detection on the picture; it only ever holds 0, 1 or 2.
     */
    private int tap = 0;

    /**
     * Stores the parent fragment, the post and the flag under "mParentFragment", "post" and
     * "fromChallengeOrSticker", the same keys onCreate reads back; the parent and the post go in
     * as Serializable values.
     */
    public static final FragmentCommentsOfAPost newInstance(
            MainActivity.PlaceholderFragment parentFragment, Post post,
            boolean fromChallengeOrSticker
    ) {
        FragmentCommentsOfAPost f = new FragmentCommentsOfAPost();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mParentFragment", parentFragment);
        bundle.putSerializable("post", post);
        f.setArguments(bundle);
        bundle.putBoolean("fromChallengeOrSticker", fromChallengeOrSticker);
        return f;
    }

    /**
     * Parent used for the tab, profile and stokes-list navigation; the badge tap uses
     * FragmentHome's parent instead.
     */
    private MainActivity.PlaceholderFragment mParentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate runs; a missing flag reads as false, so the
        // badge stays tappable.
        mParentFragment = (MainActivity.PlaceholderFragment) getArguments().getSerializable("mParentFragment");
        post = (Post) getArguments().getSerializable("post");
        if (getArguments().getBoolean("fromChallengeOrSticker")) {
            fromChallengeOrSticker = true;
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v;

        v = inflater.inflate(R.layout.fragment_comments_of_a_picture, container, false);

        // Header and footer are inflated here so their children can be looked up below, before the
        // list shows them.
        rlHeaderList = getActivity().getLayoutInflater().inflate(R.layout.listview_comment_header, null);
        rlFooterList = getActivity().getLayoutInflater().inflate(R.layout.listview_comment_footer, null);

        ibTabHome = (ImageButton) v.findViewById(R.id.ib_tab_home);
        ibTabSchwag = (ImageButton) v.findViewById(R.id.ib_tab_schwag);
        ibTabCamera = (ImageButton) v.findViewById(R.id.ib_tab_camera);
        ibTabRaskils = (ImageButton) v.findViewById(R.id.ib_tab_raskils);
        ibTabSkull = (ImageButton) v.findViewById(R.id.ib_tab_skull);
        lvComments = (ListView) v.findViewById(R.id.lv_comments);
        // Draws the Home tab as the selected tab on this screen.
        ibTabHome.setImageResource(R.drawable.btn_home_selected);
        tvFullNameOfUploader = (TextView) rlHeaderList.findViewById(R.id.tv_full_name_of_uploader);
        tvChallengeOrSticker = (TextView) rlHeaderList.findViewById(R.id.tv_challenge_or_sticker);
        ivPicture = (ImageView) rlHeaderList.findViewById(R.id.iv_picture);
        ivPictureStoked = (ImageView) rlHeaderList.findViewById(R.id.iv_picture_stoked);
        tvComment = (TextView) rlHeaderList.findViewById(R.id.tv_comment);
        tvNumberOfStokes = (TextView) rlHeaderList.findViewById(R.id.tv_number_of_stoke);
        tvStokeCount = (TextView) rlHeaderList.findViewById(R.id.tv_stoke_count);
        ibSoIam = (ImageButton) rlHeaderList.findViewById(R.id.ib_so_i_am);
        tvNumberOfComments = (TextView) rlHeaderList.findViewById(R.id.tv_number_of_comment);
        tvCommentCount = (TextView) rlHeaderList.findViewById(R.id.tv_comment_count);
        ibChallengeOrSticker = (ImageButton) rlHeaderList.findViewById(R.id.ib_challenge_or_sticker);
        ibComment = (ImageButton) rlHeaderList.findViewById(R.id.ib_comment);
        tvNumberOfCommentsOnComments = (TextView) rlHeaderList.findViewById(R.id.tv_number_of_comments_on_comments);
        edComment = (EditText) rlFooterList.findViewById(R.id.ed_comment_out);
        ibSendIt = (ImageButton) rlFooterList.findViewById(R.id.ib_send_it);

        // Opening this screen clears the shared home-tab flag; only the Home tab branch in onClick
        // sets it back to true.
        RKSyncData.tabHomeActivating = false;

        ivPicture.setOnClickListener(this);
        ibTabHome.setOnClickListener(this);
        ibTabSchwag.setOnClickListener(this);
        ibTabCamera.setOnClickListener(this);
        ibTabRaskils.setOnClickListener(this);
        ibTabSkull.setOnClickListener(this);
        tvFullNameOfUploader.setOnClickListener(this);

        // set name of uploader
        tvFullNameOfUploader.setText(
                post.getUser().getFirstName() +
                        " " +
                        post.getUser().getLastName());

        // rotating the image by its center
        rotateAnimation = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);


        // set the challenge or sticker of the picture
        if (post.getChallenge() != null) {
            // If a post has both a challenge and a sticker, this block runs first and the sticker
            // block below overwrites the label and the badge image, so the sticker is what shows.
            tvChallengeOrSticker.setText("Entered a " + post.getChallenge().getBrand() + " Challenge");
            // The URL is cleaned by encoding spaces as %20 and removing double quotes; the timeout
            // of 60 * 60 * 1000 ms is one hour, and the same drawable is shown while loading and
            // on error.
            Ion.with(getActivity().getApplicationContext())
                    .load(post.getChallenge().getUrl().replace(" ", "%20").replace("\"", ""))
                    .setTimeout(60 * 60 * 1000)
                    .withBitmap()
                    .placeholder(R.drawable.img_load_error_challenge_sticker)
                    .error(R.drawable.img_load_error_challenge_sticker)
                        .intoImageView(ibChallengeOrSticker);
        }
        if (post.getSticker() != null) {
            tvChallengeOrSticker.setText("Entered a " + post.getSticker().getBrand() + " Sticker");
            Ion.with(getActivity().getApplicationContext())
                    .load(post.getSticker().getUrl().replace(" ", "%20").replace("\"", ""))
                    .setTimeout(60 * 60 * 1000)
                    .withBitmap()
                    .placeholder(R.drawable.img_load_error_challenge_sticker)
                    .error(R.drawable.img_load_error_challenge_sticker)
                        .intoImageView(ibChallengeOrSticker);
        }
        // With neither a challenge nor a sticker the label is removed from the layout.
        if (post.getSticker() == null && post.getChallenge() == null) {
            tvChallengeOrSticker.setVisibility(View.GONE);
        }

        // set the image
        Ion.with(getActivity().getApplicationContext())
                .load(post.getImage().getPath().replace(" ", "%20").replace("\"", ""))
                .setTimeout(60 * 60 * 1000)
                .withBitmap()
                .placeholder(R.drawable.img_load_error)
                .error(R.drawable.img_load_error_picture)
                    .intoImageView(ivPicture);

        // keep comments old date -> new date
        // load comments
        Ion.with(getActivity().getApplicationContext())
                .load("http://api.backend.example/api/comments/" + post.getId())
                .setHeader("Content-Type", "application/json")
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {
                        // A null result means the request failed or the body was not a JSON array;
                        // the user gets a popup and the comments passed in with the post stay on
                        // screen.
                        if (result == null){
                            PopUpNotification(
                                    "RASKILS - Error",
                                    "Cannot load more comments!"
                            );
                        } else {
                                // The server list replaces the local one only when it has three or
                                // more entries; with 0, 1 or 2 returned, nothing on screen
                                // changes.
                                if (result.size() > 2){
                                    ArrayList<Comment> commentArrayList = new ArrayList<>();

                                    // Each array element is read as a JSON object and turned into
                                    // a Comment; with Gson, an element that is not an object makes
                                    // getAsJsonObject throw.
                                    for (int i = 0; i < result.size(); i++) {
                                        commentArrayList.add(Comment.getCommentFromJsonObject(result.get(i).getAsJsonObject()));
                                    }

                                    // Sorts oldest first, the same order onActivityCreated uses
                                    // for the comments passed in.
                                    Collections.sort(commentArrayList, new Comparator<Comment>() {
                                        @Override
                                        public int compare(Comment lhs, Comment rhs) {
                                            return lhs.getDate().compareTo(rhs.getDate());
                                        }
                                    });

                                    // The old list is cleared before the new one is set, and the
                                    // stored comment count is set to the new list size.
                                    post.getComments().clear();
                                    post.setComments(commentArrayList);
                                    post.setCommentCount(post.getComments().size());

                                    tvNumberOfCommentsOnComments.setText(String.valueOf(post.getComments().size()));

                                    // The adapter is refilled from the post's list, so the rows
                                    // and both counters show the same number of comments.
                                    commentArrayAdapter.clear();
                                    commentArrayAdapter.setData(post.getComments());

                                    edComment.setText("");
                                    tvNumberOfComments.setText(String.valueOf(post.getComments().size()));
                                }

                        }
                    }
                });

        // Clickable spans only react to taps when the TextView has LinkMovementMethod set.
        tvComment.setMovementMethod(LinkMovementMethod.getInstance());
        tvComment.setText(
                // parse the clickable string
                MyClickableSpan.addClickablePart(
                        post.getText(),
                        "",
                        0,
                        null,
                        getActivity()),
                TextView.BufferType.SPANNABLE);

        // set the number of so I am + comments
        tvNumberOfStokes.setText(String.valueOf(post.getStokes().size()));
        // Initial counts come from the post that was passed in; the comment download may replace
        // them later.
        tvNumberOfComments.setText(String.valueOf(post.getComments().size()));
        // change the image of so I am button from so I am to so I am selected if user stoked
        if (post.getStokes().size() == 0)
            ibSoIam.setImageResource(R.drawable.btn_be_first);
        else
            for (Stoke stoke : post.getStokes()) {
                // When a stoke by the current user is found, the button shows the selected image,
                // is tagged "yes" and disabled, and stoked blocks the double-tap path.
                if (stoke.getUserId() == RKSyncData.currentUser.getUserId())  {
                    ibSoIam.setImageResource(R.drawable.btn_so_i_am_selected);
                    ibSoIam.setTag("yes");
                    ibSoIam.setEnabled(false);
                    stoked = true;
                }
            }

        // set number of comments on header when opening fragment
        tvNumberOfCommentsOnComments.setText(String.valueOf(post.getComments().size()));

        ibSoIam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set right away so a double tap on the picture cannot send a second stoke while
                // this one is pending.
                stoked = true;

                ibSoIam.setImageResource(R.drawable.btn_so_i_am_selected);
                ibSoIam.setEnabled(false);

                // Shows the count plus one before the reply: with 4 stokes the label reads 5 at
                // once, while the post's list still holds 4 until the request succeeds.
                tvNumberOfStokes.setText(String.valueOf(post.getStokes().size()+1));

                // Flashes the overlay picture in and out as feedback for the stoke.
                animationFlickeringImage(ivPictureStoked);

                // send stoke request
                Ion.with(getActivity().getApplicationContext())
                        .load("http://api.backend.example/api/Posts/?postid=" + post.getId() +
                                        "&userid=" + RKSyncData.currentUser.getUserId()
                        )
                        .setHeader("Content-Type", "application/json")
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // On failure the screen is rolled back: the label returns from 5
                                // to 4, the button is enabled again, and it shows the be-first
                                // image if the list is empty or the plain image otherwise.
                                // Unknown-host and timeout errors show a popup; any other
                                // exception is only printed.
                                if(result == null)
                                {
                                    if(e instanceof UnknownHostException || e instanceof TimeoutException){
                                        PopUpNotification(
                                                "RASKILS - No Network Connection",
                                                "Please check your network connection and try again."
                                        );
                                    } else {
                                        e.printStackTrace();
                                    }
                                    // Set default status and enable So I am's button
                                    // no stokes
                                    if (post.getStokes().size()==0)
                                        ibSoIam.setImageResource(R.drawable.btn_be_first);
                                    else
                                        ibSoIam.setImageResource(R.drawable.btn_so_i_am);
                                    ibSoIam.setEnabled(true);
                                    stoked = false;

                                    // restore number of stokes
                                    tvNumberOfStokes.setText(String.valueOf(post.getStokes().size()));
                                } else {
                                    // Then store it.
                                    Stoke newStoke = new Stoke();
                                    // On success a Stoke is built from the current user and added
                                    // to the post, so the list size now matches the label shown;
                                    // the date uses the pattern year-month-day 'T'
                                    // hour:minute:second in the device's default time zone, with
                                    // no zone suffix.
                                    newStoke.setPostId(post.getId());
                                    newStoke.setFirstName(RKSyncData.currentUser.getFirstName());
                                    newStoke.setLastName(RKSyncData.currentUser.getLastName());
                                    newStoke.setUsername(RKSyncData.currentUser.getUsername());
                                    newStoke.setUserId(RKSyncData.currentUser.getUserId());
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    newStoke.setDate(dateFormat.format(new Date()));

                                    // update to post model
                                    post.getStokes().add(newStoke);
                                }
                            }
                        });
            }
        });
        // Listener handling long press on the image to reload it
        ivPicture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press shows a toast and reloads the picture, spinning the placeholder
                // with rotateAnimation while it loads.
                Toast.makeText(
                        getActivity().getApplicationContext(),
                        "Reloading images!",
                        Toast.LENGTH_SHORT).show();
                Ion.with(getActivity().getApplicationContext())
                        .load(post.getImage().getPath()
                                .replace(" ", "%20")
                                .replace("\"", ""))
                        .setHeader("Content-Type", "application/json")
                        .withBitmap()
                        .placeholder(R.drawable.img_load_error)
                        .animateLoad(rotateAnimation)
                        .error(R.drawable.img_load_error_picture)
                        .intoImageView(ivPicture);
                // Returns false, so the long press is reported as not consumed.
                return false;
            }
        });

        // Listener handling tapping on the tab of numbers of stokes to switch to stokes list fragment
        tvNumberOfStokes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the stoke number and its label open the stokes list with the post's current
                // stokes, including any stoke added since the screen opened.
                RKSyncData.tabHomeActivating = false;
                mParentFragment.switchFragment(
                        FragmentStokesOfAPost.newInstance(
                                mParentFragment,
                                post.getStokes()),
                        TAG);
            }
        });

        // Listener handling tapping on the tab of numbers of stokes to switch to stokes list fragment
        tvStokeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RKSyncData.tabHomeActivating = false;
                mParentFragment.switchFragment(
                        FragmentStokesOfAPost.newInstance(
                                mParentFragment,
                                post.getStokes()),
                        TAG);
            }
        });

        // Listener sending comment
        ibSendIt.setOnClickListener(this);

        // Listener handling tapping on challenge or sticker
        if (!fromChallengeOrSticker) {
            // The badge is tappable only when this screen was not opened from a challenge or
            // sticker screen and the post has one of them; otherwise no listener is set.
            if (post.getChallenge() != null || post.getSticker() != null) {
                ibChallengeOrSticker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (post.getChallenge() != null) {
                            RKSyncData.tabHomeActivating = false;
                            // Navigates through FragmentHome's static parent fragment with the tag
                            // "FragmentHome", not through this fragment's own parent and TAG.
                            FragmentHome.mParentFragment.switchFragment(
                                    FragmentGetAChallengeOrSticker.newInstance(
                                            FragmentHome.mParentFragment,
                                            post.getChallenge(),
                                            null,
                                            1), "FragmentHome");
                        }
                        // If both are set, both switches run one after the other, and the sticker
                        // screen is the last one opened.
                        if (post.getSticker() != null) {
                            RKSyncData.tabHomeActivating = false;
                            FragmentHome.mParentFragment.switchFragment(
                                    FragmentGetAChallengeOrSticker.newInstance(
                                            FragmentHome.mParentFragment,
                                            null,
                                            post.getSticker(),
                                            1), "FragmentHome");
                        }
                    }
                });
            }
        }

        return v;
    }

    @Override
    public void onClick(final View v) {
        // Set only by the branches that leave this screen; the cleanup at the end of the method
        // checks it.
        boolean hideKeyboardAndPopup = false;

        if (v == ibSendIt){

            // Blank or whitespace-only input is rejected with a popup and no request is sent.
            if (edComment.getText().toString().trim().equals("")) {
                PopUpNotification(
                        "RASKILS - Input Invalid",
                        "Please leave your comment."
                );
            } else {

                // The button stays disabled until the callback, which enables it again on both
                // success and failure, so repeated taps cannot send the same comment twice while a
                // request is pending.
                ibSendIt.setEnabled(false);

                // send POST comments
                JsonObject json = new JsonObject();

                // Request body holds the post id, the comment text as typed (not trimmed) and the
                // current user id.
                json.addProperty("postid", post.getId());
                json.addProperty("text", edComment.getText().toString());
                json.addProperty("userid", RKSyncData.currentUser.getUserId());

                Ion.with(getActivity().getApplicationContext())
                        .load("http://api.backend.example/api/comments")
                        .setHeader("Content-Type", "application/json")
                        .setJsonObjectBody(json)
                        .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Any failure shows the no-network popup whatever its cause; an exception
                        // thrown while showing the popup is printed, not thrown on.
                        if(result == null)
                        {
                            try {
                                PopUpNotification(
                                        "RASKILS - No Network Connection",
                                        "Please check your network connection and try again."
                                );
                            } catch (Exception eChild) {
                                eChild.printStackTrace();
                            }
                        }
                        else {
                            // sent comment up to server then show it on list view

                            // success => storing new comment to model
                            Comment newComment = Comment.getCommentFromJsonObject(result);

                            // update comment of the post
                            ArrayList<Comment> comments = post.getComments();
                            comments.add(newComment);
                            post.setComments(comments);

                            tvNumberOfCommentsOnComments.setText(String.valueOf(post.getComments().size()));

                            commentArrayAdapter.clear();
                            commentArrayAdapter.setData(post.getComments());

                            edComment.setText("");
                            tvNumberOfComments.setText(String.valueOf(post.getComments().size()));

                            // Hide keyboard after sending comment
                            try {
                                // Hides the keyboard once the comment is posted; an exception,
                                // such as the one thrown when no view has focus, is caught and
                                // printed.
                                InputMethodManager input = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                                input.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                            } catch (Exception eChild) {
                                eChild.printStackTrace();
                            }
                        }

                        ibSendIt.setEnabled(true);

                    }
                });
            }

        } else if (v == ibTabHome) {
            // Each navigation branch swaps the parent's content and passes TAG, sets the home-tab
            // flag to true only for Home, and asks for keyboard and popup cleanup below.
            hideKeyboardAndPopup = true;
            RKSyncData.tabHomeActivating = true;
            mParentFragment.switchFragment(
                    FragmentHome.newInstance(mParentFragment),
                    TAG);
        } else if (v == ibTabSchwag) {
            hideKeyboardAndPopup = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(
                    FragmentPreSchwag.newInstance(mParentFragment),
                    TAG);
        } else if (v == ibTabCamera) {
            hideKeyboardAndPopup = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(
                    FragmentCamera.newInstance(mParentFragment, false),
                    TAG);
        } else if (v == ibTabRaskils) {
            hideKeyboardAndPopup = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(
                    FragmentRaskils.newInstance(mParentFragment),
                    TAG);
        } else if (v == ibTabSkull) {
            hideKeyboardAndPopup = true;
            RKSyncData.tabHomeActivating = false;
            mParentFragment.switchFragment(
                    FragmentProfilePictureGridView.newInstance(mParentFragment, 0),
                    TAG);
        } else if (v == tvFullNameOfUploader) {
            hideKeyboardAndPopup = true;
            RKSyncData.tabHomeActivating = false;
            // Opens the uploader's profile using the post's user id.
            mParentFragment.switchFragment(
                    FragmentProfile.newInstance(mParentFragment,post.getUserId()),
                    TAG);
        } else if (v == ivPicture) {
            // Magic here handling double tapping on the image to do "Stoke me"

            if (!stoked) {
                // Double tap: the first tap schedules a reset of tap to 0 after 400 ms, and a
                // second tap before that reset stokes. Taps at 0 ms and 250 ms stoke; taps at 0 ms
                // and 500 ms count as two single taps. The whole path is skipped once stoked is
                // true.
                tap++;
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        tap = 0;
                    }
                };
                if (tap == 1) {
                    handler.postDelayed(r, 400);
                } else if (tap == 2) {
                    tap = 0;

                    stoked = true;

                    ibSoIam.setImageResource(R.drawable.btn_so_i_am_selected);
                    ibSoIam.setEnabled(false);

                    tvNumberOfStokes.setText(String.valueOf(post.getStokes().size() + 1));

                    animationFlickeringImage(ivPictureStoked);

                    // send stoke request
                    Ion.with(getActivity().getApplicationContext())
                            .load("http://api.backend.example/api/Posts/?postid=" + post.getId() +
                                            "&userid=" + RKSyncData.currentUser.getUserId()
                            )
                            .setHeader("Content-Type", "application/json")
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    // Same rollback as the button path: the label returns to the
                                    // list size, the button is enabled again, and stoked is
                                    // cleared so the user can retry.
                                    if (result == null) {
                                        if (e instanceof UnknownHostException || e instanceof TimeoutException) {
                                            PopUpNotification(
                                                    "RASKILS - No Network Connection",
                                                    "Please check your network connection and try again."
                                            );
                                        } else {
                                            e.printStackTrace();
                                        }
                                        // Set default status and enable So I am's button
                                        // no stokes
                                        if (post.getStokes().size() == 0)
                                            ibSoIam.setImageResource(R.drawable.btn_be_first);
                                        else
                                            ibSoIam.setImageResource(R.drawable.btn_so_i_am);
                                        ibSoIam.setEnabled(true);
                                        stoked = false;

                                        // restore number of stokes
                                        tvNumberOfStokes.setText(String.valueOf(post.getStokes().size()));
                                    } else {
                                        // Then store it.
                                        Stoke newStoke = new Stoke();
                                        // Same success handling as the button path: the new Stoke
                                        // joins the post's list, so its size matches the label.
                                        newStoke.setPostId(post.getId());
                                        newStoke.setFirstName(RKSyncData.currentUser.getFirstName());
                                        newStoke.setLastName(RKSyncData.currentUser.getLastName());
                                        newStoke.setUsername(RKSyncData.currentUser.getUsername());
                                        newStoke.setUserId(RKSyncData.currentUser.getUserId());
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        newStoke.setDate(dateFormat.format(new Date()));

                                        // update to post model
                                        post.getStokes().add(newStoke);
                                    }
                                }
                            });
                }
            }
        }
        // Runs only when leaving through a tab or the uploader's name; hides the keyboard and
        // closes any popup so neither stays over the next screen.
        if (hideKeyboardAndPopup) {
            // Hide keyboard and popup when leaving this screen
            try {
                InputMethodManager input = (InputMethodManager) getActivity().
                        getSystemService(getActivity().INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (popupNotificationWindow != null)
                if (popupNotificationWindow.isShowing())
                    popupNotificationWindow.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, after onCreateView has inflated the header and footer this method
        // attaches.
        commentArrayAdapter = new CommentArrayAdapter(getActivity());

        // The header and footer are added before setAdapter, and the header carries the post's own
        // views above the comments.
        lvComments.addHeaderView(rlHeaderList);
        lvComments.addFooterView(rlFooterList);

        lvComments.setAdapter(commentArrayAdapter);

        // Sorts the post's comment list in place, oldest first, so the post object itself is
        // reordered, not just the view.
        Collections.sort(post.getComments(), new Comparator<Comment>() {
            @Override
            public int compare(Comment lhs, Comment rhs) {
                return lhs.getDate().compareTo(rhs.getDate());
            }
        });
        commentArrayAdapter.clear();
        commentArrayAdapter.setData(post.getComments());
    }

    /**
     * Keeps at most one popup on screen: any earlier one is dismissed, and a fresh view is
     * inflated and shown centered on the activity's decor view, with OK closing it.
     */
    public void PopUpNotification(String title, String body){

        // Dismiss if anything is showing.
        if (popupNotificationWindow != null) {
            popupNotificationWindow.dismiss();
        }

        notificationLayoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        popupNotificationView = notificationLayoutInflater.inflate(
                R.layout.pop_up_notification,
                null);
        // The last argument, false, makes the popup non-focusable.
        popupNotificationWindow = new PopupWindow(
                popupNotificationView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false);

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

        popupNotificationWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    /**
     * Created in onCreateView and used by the long-press reload as the loading animation.
     */
    RotateAnimation rotateAnimation;
    /**
     * Fades the image in and shows it; 300 ms after the fade-in ends, the image fades out and is
     * hidden. The listener is set on the shared RKSyncData fade-in animation after it has started,
     * and each call replaces the listener left by the one before.
     */
    public void animationFlickeringImage(final ImageView imageView) {
        // flicker the image: fade in, then fade out after a short delay

        imageView.startAnimation(RKSyncData.animationFadeIn);
        imageView.setVisibility(View.VISIBLE);

        RKSyncData.animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // set starting delay time

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageView.startAnimation(RKSyncData.animationFadeOut);
                        // The view is set to GONE in the same step as the fade-out starts.
                        imageView.setVisibility(View.GONE);
                    }
                }, 300);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
    }
}
