/*
 * Binds a list of Post objects to feed rows. setData appends posts, and getView builds each row:
 * it inflates the layout, loads the post picture and any challenge or sticker badge through Ion,
 * and fills in the uploader name, linked text, stoke count and comment count. A user can stoke a
 * post by pressing its button or double-tapping the picture; the count and button change at once,
 * a request goes out, and the callback either rolls the row back (possibly showing a popup through
 * PopUpNotification) or appends a local Stoke. Navigation taps clear RKSyncData.tabHomeActivating
 * and switch fragments through MainActivity.PlaceholderFragment, and the static
 * challengeOrStickActive flag decides how comment screens are opened.
 */
package com.valdetia.raskils.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.Post;
import com.valdetia.raskils.model.Stoke;
import com.valdetia.raskils.raskils.FragmentCommentsOfAPost;
import com.valdetia.raskils.raskils.FragmentGetAChallengeOrSticker;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.FragmentProfilePictureGridView;
import com.valdetia.raskils.raskils.FragmentStokesOfAPost;
import com.valdetia.raskils.raskils.MainActivity;
import com.valdetia.raskils.raskils.RKSyncData;
import com.valdetia.raskils.utils.MyClickableSpan;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeoutException;

/**
 * Rows are rebuilt on every getView call; the adapter itself keeps only popup state, the shared
 * tap counter and the current rotate animation.
 */
public class PostArrayAdapter extends ArrayAdapter<Post> {
    private final LayoutInflater mInflater;
    /**
     * Groups one row's views with its stoked flag; getView makes a new holder for each row it
     * builds, and the row's listeners capture it, so the flag lives with that row rather than with
     * the Post.
     */
    public static class ViewHolder
    {
        public TextView tvFullNameOfUploader;
        public TextView tvChallengeOrSticker;
        public ImageView ivPicture;
        public ImageView ivPictureStoked;
        public TextView tvComment;
        public TextView tvNumberOfStokes;
        public TextView tvStokeCount;
        public ImageButton ibSoIam;
        public TextView tvNumberOfComments;
        public TextView tvCommentCount;
        public ImageButton ibComment;
        public ImageButton ibChallengeOrSticker;
        /**
         * Set when the current user's stoke is found in the post or optimistically on a stoke tap;
         * it blocks picture taps from stoking again and is reset to false when the request fails.
         */
        public boolean stoked = false;
    }
    /**
     * Static, so the value written by the most recently constructed adapter applies to every
     * instance; when true, comment screens open with their last argument true and the badge button
     * gets no click listener.
     */
    public static boolean challengeOrStickActive = false;
    /**
     * Static and assigned only by the one-argument constructor; getView hands it to
     * MyClickableSpan.addClickablePart, so an adapter built with the two-argument constructor uses
     * whatever Activity was stored before.
     */
    private static Activity mActivity;
    /**
     * Popup widgets, replaced on each PopUpNotification call after the previous window is
     * dismissed.
     */
    private TextView tvTitleNotification, tvBodyNotification;
    private ImageButton ibOK;
    private LayoutInflater notificationLayoutInflater;
    private View popupNotificationView;
    private PopupWindow popupNotificationWindow;
    /**
     * Counts picture taps for the double-tap stoke; one counter serves every row of this adapter
     * and is reset to 0 either by a second tap or by a runnable posted 400 ms after the first.
     */
    private int tap = 0;

    /**
     * Stores the Activity for span building and clears challengeOrStickActive for every adapter.
     */
    public PostArrayAdapter(Activity context) {
        super(context, R.layout.listview_post_row);
        mActivity = context;
        mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        challengeOrStickActive = false;
    }
    /**
     * Copies fromChallengeOrSticker into the shared static flag and leaves mActivity untouched.
     */
    public PostArrayAdapter(Context context, boolean fromChallengeOrSticker) {
        super(context, R.layout.listview_post_row);
        mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        challengeOrStickActive = fromChallengeOrSticker;
    }
    /**
     * Appends each post in list order through ArrayAdapter.add, keeping existing items and adding
     * duplicates again; a null list changes nothing.
     */
    public void setData(ArrayList<Post> list) {
        if(list != null) {
            for (Post appEntry : list) {
                add(appEntry);
            }
        }
    }
    /**
     * Replaced on every getView call and shared by all Ion loads of the row being built, including
     * that row's long-press reload.
     */
    RotateAnimation rotateAnimation;
    private static final float ROTATE_FROM = 0.0f;
    /**
     * Spins the placeholder from 0 to -3600 degrees, ten full turns counter-clockwise, around the
     * view's centre given by the two 0.5f pivots.
     */
    private static final float ROTATE_TO = -3600.0f;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        holder = new ViewHolder();

        View row = mInflater.inflate(R.layout.listview_post_row, null);

        holder.tvFullNameOfUploader = (TextView) row.findViewById(R.id.tv_full_name_of_uploader);
        holder.tvChallengeOrSticker = (TextView) row.findViewById(R.id.tv_challenge_or_sticker);
        holder.ivPicture = (ImageView) row.findViewById(R.id.iv_picture);
        holder.ivPictureStoked = (ImageView) row.findViewById(R.id.iv_picture_stoked);
        holder.tvComment = (TextView) row.findViewById(R.id.tv_comment);
        holder.tvNumberOfStokes = (TextView) row.findViewById(R.id.tv_number_of_stoke);
        holder.tvStokeCount = (TextView) row.findViewById(R.id.tv_stoke_count);
        holder.ibSoIam = (ImageButton) row.findViewById(R.id.ib_so_i_am);
        holder.tvNumberOfComments = (TextView) row.findViewById(R.id.tv_number_of_comment);
        holder.tvCommentCount = (TextView) row.findViewById(R.id.tv_comment_count);
        holder.ibComment = (ImageButton) row.findViewById(R.id.ib_comment);
        holder.ibChallengeOrSticker = (ImageButton) row.findViewById(R.id.ib_challenge_or_sticker);

        rotateAnimation =  new RotateAnimation(ROTATE_FROM, ROTATE_TO,Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        final Post item = getItem(position);
        // Spaces become %20 and double quotes are removed before loading, so a path like a b
        // becomes a%20b; the timeout is 3600000 ms (one hour), img_load_error shows while loading
        // and img_load_error_picture on failure.
        Ion.with(getContext().getApplicationContext())
                .load(item.getImage().getPath().replace(" ", "%20").replace("\"", ""))
                .setTimeout(3600000)
                .withBitmap()
                .placeholder(R.drawable.img_load_error)
                .error(R.drawable.img_load_error_picture)
                .animateLoad(rotateAnimation)
                .intoImageView(holder.ivPicture);
        holder.tvFullNameOfUploader.setText(item.getUser().getFirstName() + " " + item.getUser().getLastName());
        if(item.getChallenge() != null) {
            holder.tvChallengeOrSticker.setText("Entered a " + item.getChallenge().getBrand() + " Challenge");
            Ion.with(getContext().getApplicationContext())
                    .load(item.getChallenge().getUrl().replace(" ", "%20").replace("\"", ""))
                    .setTimeout(3600000)
                    .withBitmap()
                    .placeholder(R.drawable.img_load_error_challenge_sticker)
                    .animateLoad(rotateAnimation)
                    .error(R.drawable.img_load_error_challenge_sticker)
                    .intoImageView(holder.ibChallengeOrSticker);
        }
        // When a post has both a challenge and a sticker, this block runs second, so the sticker's
        // text and image are the ones left in the row.
        if(item.getSticker() != null){
            holder.tvChallengeOrSticker.setText("Scored a " + item.getSticker().getBrand() + " Sticker");
            Ion.with(getContext().getApplicationContext())
                    .load(item.getSticker().getUrl().replace(" ", "%20").replace("\"", ""))
                    .setTimeout(3600000)
                    .withBitmap()
                    .placeholder(R.drawable.img_load_error_challenge_sticker)
                    .animateLoad(rotateAnimation)
                    .error(R.drawable.img_load_error_challenge_sticker)
                    .intoImageView(holder.ibChallengeOrSticker);
        }
        // With neither, only the label is hidden; the badge button keeps whatever image the layout
        // gives it.
        if(item.getSticker() == null && item.getChallenge() == null){
            holder.tvChallengeOrSticker.setVisibility(View.GONE);
        }

        // Without LinkMovementMethod the clickable spans would be drawn but would not react to
        // taps.
        holder.tvComment.setMovementMethod(LinkMovementMethod.getInstance());
        // If building the spanned text throws, the raw text is logged under tag ABC and shown
        // without clickable parts.
        try {
            holder.tvComment.setText(MyClickableSpan.addClickablePart(item.getText(), "",0, null, mActivity), TextView.BufferType.SPANNABLE);
        }catch (Exception e) {
            e.printStackTrace();
            Log.i("ABC", item.getText());
            holder.tvComment.setText(item.getText(), TextView.BufferType.SPANNABLE);
        }

        // The stoke count is the size of the local stokes list, while the comment count is read
        // directly from the post.
        holder.tvNumberOfStokes.setText(String.valueOf(item.getStokes().size()));
        holder.tvNumberOfComments.setText(String.valueOf(item.getCommentCount()));

        // With no stokes the button shows the be-first image; otherwise it is marked selected,
        // tagged yes and disabled only when some stoke's user id matches the current user's, and
        // the layout image stays in place if none matches.
        if (item.getStokes().size() == 0){
            holder.ibSoIam.setImageResource(R.drawable.btn_be_first);
        } else {
            for (Stoke stoke : item.getStokes()) {
                if (stoke.getUserId() == RKSyncData.currentUser.getUserId()) {
                    holder.ibSoIam.setImageResource(R.drawable.btn_so_i_am_selected);
                    holder.ibSoIam.setTag("yes");
                    holder.ibSoIam.setEnabled(false);
                    holder.stoked = true;
                }
            }
        }

        // Tapping the name opens the uploader's picture grid, with RKSyncData.currentViewUser set
        // to the post's user before the switch.
        holder.tvFullNameOfUploader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RKSyncData.tabHomeActivating = false;
                RKSyncData.currentViewUser = item.getUser();
                MainActivity.PlaceholderFragment.switchFragment(FragmentProfilePictureGridView.newInstance(FragmentHome.mParentFragment, item.getUserId()),"FragmentHome");
            }
        });

        // The UI stokes first: the stoked flag, the selected image, the disabled button and a
        // count of size + 1 are set before any reply, while the post's stokes list changes only
        // after the server answers.
        holder.ibSoIam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.stoked = true;
                holder.ibSoIam.setImageResource(R.drawable.btn_so_i_am_selected);
                holder.ibSoIam.setEnabled(false);
                holder.tvNumberOfStokes.setText(String.valueOf(item.getStokes().size() + 1));
                animationFlickeringImage(holder.ivPictureStoked);
                // The post id and current user id travel as query parameters, and the reply is
                // parsed as a JSON object; only whether a result arrived is checked.
                Ion.with(getContext().getApplicationContext())
                        .load("http://api.photo-app.example/api/Posts/?postid=" + item.getId() + "&userid=" + RKSyncData.currentUser.getUserId())
                        .setHeader("Content-Type", "application/json")
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // A null result counts as failure: unknown-host and timeout errors
                                // show a popup, other errors are only printed. Image, enabled
                                // state, flag and count are then restored from the unchanged list,
                                // so a post with 3 stokes shows 4 on tap and 3 again after
                                // failure.
                                if (result == null) {
                                    if(e instanceof UnknownHostException || e instanceof TimeoutException){
                                        PopUpNotification("PHOTOAPP - No Network Connection", "Please check your network connection and try again.");
                                    } else {
                                        e.printStackTrace();
                                    }
                                    if (item.getStokes().size() == 0){
                                        holder.ibSoIam.setImageResource(R.drawable.btn_be_first);
                                    } else {
                                        holder.ibSoIam.setImageResource(R.drawable.btn_so_i_am);
                                    }
                                    holder.stoked = false;
                                    holder.ibSoIam.setEnabled(true);
                                    holder.tvNumberOfStokes.setText(String.valueOf(item.getStokes().size()));
                                } else {
                                    // Only a stoke the server accepted is kept as a local stoke
                                    final Stoke stoke = new Stoke();
                                    stoke.setPostId(item.getId());
                                    stoke.setFirstName(RKSyncData.currentUser.getFirstName());
                                    stoke.setLastName(RKSyncData.currentUser.getLastName());
                                    stoke.setUsername(RKSyncData.currentUser.getUsername());
                                    stoke.setUserId(RKSyncData.currentUser.getUserId());
                                    // The date uses the device's local time in a year-month-day T
                                    // hour-minute-second pattern, with no zone or milliseconds.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    stoke.setDate(sdf.format(new Date()));
                                    // Once appended, this stoke is included in later counts, in
                                    // the stokes screen and in rollbacks of any row showing the
                                    // same Post object.
                                    item.getStokes().add(stoke);
                                }
                            }
                        });
            }
        });

        // A long press reloads the main picture without the one-hour timeout used above, and the
        // toast shows a 1-based row number, so position 0 reads 1 - Reloading images!. Returning
        // false leaves the long click unconsumed, so the click listener still receives the release
        // as a tap.
        holder.ivPicture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getContext().getApplicationContext(), (position + 1) + " - Reloading images!", Toast.LENGTH_SHORT).show();
                Ion.with(getContext().getApplicationContext())
                   .load(item.getImage().getPath().replace(" ", "%20").replace("\"", ""))
                   .setHeader("Content-Type", "application/json")
                   .withBitmap()
                   .placeholder(R.drawable.img_load_error)
                   .animateLoad(rotateAnimation)
                   .animateLoad(rotateAnimation)
                   .error(R.drawable.img_load_error_picture)
                   .intoImageView(holder.ivPicture);
                return false;
            }
        });

        holder.ivPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the row is stoked, picture taps are ignored, and the tap counter is left as
                // it is.
                if(!holder.stoked) {
                    // A second tap within 400 ms stokes the post
                    tap++;
                    final Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            tap = 0;
                        }
                    };
                    // Trace: the first tap takes tap to 1 and schedules the reset; a second tap
                    // within 400 ms takes it to 2 and stokes; a tap after the reset starts again
                    // at 1. The scheduled reset still fires after a stoke and sets tap to 0 again.
                    if (tap == 1) {
                        handler.postDelayed(runnable, 400);
                    } else if (tap == 2) {
                        // From here the steps match the stoke button's listener: optimistic UI,
                        // the same request, and the same rollback or local append.
                        tap = 0;
                        holder.stoked = true;
                        holder.ibSoIam.setImageResource(R.drawable.btn_so_i_am_selected);
                        holder.ibSoIam.setEnabled(false);
                        holder.tvNumberOfStokes.setText(String.valueOf(item.getStokes().size() + 1));
                        animationFlickeringImage(holder.ivPictureStoked);
                        Ion.with(getContext().getApplicationContext())
                                .load("http://api.photo-app.example/api/Posts/?postid=" + item.getId() + "&userid=" + RKSyncData.currentUser.getUserId())
                                .setHeader("Content-Type", "application/json")
                                .asJsonObject()
                                .setCallback(new FutureCallback<JsonObject>() {
                                    @Override
                                    public void onCompleted(Exception e, JsonObject result) {
                                        if (result == null) {
                                            if(e instanceof UnknownHostException || e instanceof TimeoutException){
                                                PopUpNotification("PHOTOAPP - No Network Connection", "Please check your network connection and try again.");
                                            } else {
                                                e.printStackTrace();
                                            }
                                            if (item.getStokes().size() == 0){
                                                holder.ibSoIam.setImageResource(R.drawable.btn_be_first);
                                            } else {
                                                holder.ibSoIam.setImageResource(R.drawable.btn_so_i_am);
                                            }
                                            holder.stoked = false;
                                            holder.ibSoIam.setEnabled(true);
                                            holder.tvNumberOfStokes.setText(String.valueOf(item.getStokes().size()));
                                        } else {
                                            // On success the same local Stoke is built and
                                            // appended to the post's list as in the button's
                                            // callback.
                                            final Stoke stoke = new Stoke();
                                            stoke.setPostId(item.getId());
                                            stoke.setFirstName(RKSyncData.currentUser.getFirstName());
                                            stoke.setLastName(RKSyncData.currentUser.getLastName());
                                            stoke.setUsername(RKSyncData.currentUser.getUsername());
                                            stoke.setUserId(RKSyncData.currentUser.getUserId());
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                            stoke.setDate(sdf.format(new Date()));
                                            item.getStokes().add(stoke);
                                        }
                                    }
                                });
                    }
                }
            }
        });

        // Both stoke count views open the list of stokers, passing the post's current local stokes
        // list, which includes stokes appended after successful requests.
        holder.tvNumberOfStokes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RKSyncData.tabHomeActivating = false;
                MainActivity.PlaceholderFragment.switchFragment(FragmentStokesOfAPost.newInstance(FragmentHome.mParentFragment, item.getStokes()),"FragmentHome");
            }
        });

        holder.tvStokeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RKSyncData.tabHomeActivating = false;
                MainActivity.PlaceholderFragment.switchFragment(FragmentStokesOfAPost.newInstance(FragmentHome.mParentFragment, item.getStokes()),"FragmentHome");
            }
        });

        // The two branches differ only in the last argument given to FragmentCommentsOfAPost and
        // in whether the badge button gets a click listener at all.
        if(!challengeOrStickActive) {
            holder.ibChallengeOrSticker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A post with both a challenge and a sticker triggers two switches, and the
                    // sticker screen is opened last.
                    if (item.getChallenge() != null) {
                        RKSyncData.tabHomeActivating = false;
                        MainActivity.PlaceholderFragment.switchFragment(FragmentGetAChallengeOrSticker.newInstance(FragmentHome.mParentFragment, item.getChallenge(), null, 1), "FragmentHome");
                    }
                    if (item.getSticker() != null) {
                        RKSyncData.tabHomeActivating = false;
                        MainActivity.PlaceholderFragment.switchFragment(FragmentGetAChallengeOrSticker.newInstance(FragmentHome.mParentFragment, null, item.getSticker(), 1), "FragmentHome");
                    }
                }
            });

            // The comment count, its label and the comment button all open the same comments
            // screen for this post.
            holder.tvNumberOfComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RKSyncData.tabHomeActivating = false;
                    MainActivity.PlaceholderFragment.switchFragment(FragmentCommentsOfAPost.newInstance(FragmentHome.mParentFragment, item, false), "FragmentHome");
                }
            });

            holder.tvCommentCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RKSyncData.tabHomeActivating = false;
                    MainActivity.PlaceholderFragment.switchFragment(FragmentCommentsOfAPost.newInstance(FragmentHome.mParentFragment, item, false), "FragmentHome");
                }
            });

            holder.ibComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RKSyncData.tabHomeActivating = false;
                    MainActivity.PlaceholderFragment.switchFragment(FragmentCommentsOfAPost.newInstance(FragmentHome.mParentFragment, item, false), "FragmentHome");
                }
            });
        } else {
            // Same three targets as above, but the comments screen receives true, matching the
            // challenge-or-sticker mode.
            holder.tvNumberOfComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RKSyncData.tabHomeActivating = false;
                    MainActivity.PlaceholderFragment.switchFragment(FragmentCommentsOfAPost.newInstance(FragmentHome.mParentFragment, item, true), "FragmentHome");
                }
            });

            holder.tvCommentCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RKSyncData.tabHomeActivating = false;
                    MainActivity.PlaceholderFragment.switchFragment(FragmentCommentsOfAPost.newInstance(FragmentHome.mParentFragment, item, true), "FragmentHome");
                }
            });

            holder.ibComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RKSyncData.tabHomeActivating = false;
                    MainActivity.PlaceholderFragment.switchFragment(FragmentCommentsOfAPost.newInstance(FragmentHome.mParentFragment, item, true), "FragmentHome");
                }
            });
        }

        return row;
    }

    /**
     * Only delegates to ArrayAdapter, so it adds no behaviour of its own.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Dismisses any open popup first so only one shows, then builds a non-focusable window sized
     * to its content and centres it on the window's decor view; getContext() is cast to Activity,
     * so the adapter's context must be an Activity here.
     */
    public void PopUpNotification(String title, String body){
        if(popupNotificationWindow != null){
            popupNotificationWindow.dismiss();
        }
        notificationLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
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
                // Dismisses whatever window the field holds when OK is pressed, which is the most
                // recently created one.
                popupNotificationWindow.dismiss();
            }
        });
        popupNotificationWindow.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Fades the image in through the shared RKSyncData.animationFadeIn, then 300 ms after that
     * ends fades it out through animationFadeOut; each call replaces the listener on the shared
     * fade-in animation, so the most recent caller's image is the one hidden.
     */
    public void animationFlickeringImage(final ImageView imageView){
        imageView.startAnimation(RKSyncData.animationFadeIn);
        imageView.setVisibility(View.VISIBLE);
        RKSyncData.animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageView.startAnimation(RKSyncData.animationFadeOut);
                        // GONE is set right after the fade-out starts.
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
