/*
 * Turns a comment string into styled, clickable text and runs the popups those clicks need.
 * addClickablePart unescapes the comment, links a leading author name to a given profile, and
 * marks each @mention as a green link. Clicking a mention sends the name to a follower search
 * service. The callback then either opens the matching profile through MainActivity's fragment
 * switcher or shows a notification popup. ProgressBarVisible and PopUpNotification keep their
 * windows in static fields, so all spans in the process share one progress overlay and one
 * notification window.
 */
package com.valdetia.raskils.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.R;
import com.valdetia.raskils.model.User;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.FragmentProfilePictureGridView;
import com.valdetia.raskils.raskils.MainActivity;
import com.valdetia.raskils.raskils.RKSyncData;

import org.apache.commons.lang.StringEscapeUtils;

public class MyClickableSpan {

    /**
     * Notification popup state. Each PopUpNotification call that shows a popup reinflates the
     * layout and overwrites all of these, so they refer to the most recent popup.
     */
    private static PopupWindow popupNotificationWindow;
    private static View popupNotificationView;
    private static LayoutInflater notificationLayoutInflater;
    private static TextView tvTitleNotification;
    private static TextView tvBodyNotification;
    private static ImageButton ibOK;

    /**
     * Progress overlay state, overwritten each time ProgressBarVisible shows the overlay; the
     * window field is what the next call dismisses.
     */
    private static PopupWindow popupProgressBarWindow;
    private static View popupProgressBarView;
    private static LayoutInflater progressBarLayoutInflater;
    private static ProgressBar progressBar;

    /**
     * boldText must be non-null and is taken to be the start of comment; "" skips the name
     * styling. The returned builder holds the unescaped text, in which the mentions are found.
     */
    public static SpannableStringBuilder addClickablePart(String comment, String boldText, final int userId, final User user, final Activity context) {

        // Unescaping happens before the builder is made and before mentions are scanned, so every
        // span index refers to the text the builder holds. For example, a literal backslash-n in
        // the stored comment becomes one newline character, which also ends a mention.
        comment = StringEscapeUtils.unescapeJava(comment);
        SpannableStringBuilder commentSpan = new SpannableStringBuilder(comment);

        // boldText's length sets how far the name spans reach, and it must not exceed the
        // unescaped comment's length, or setSpan throws IndexOutOfBoundsException. For boldText
        // "Ann" on "Ann nice pic", characters 0 to 2 get the Oswald face and the profile link.
        if (!boldText.equals("")) {
            commentSpan.setSpan(new CustomTypefaceSpan("", RKSyncData.oswaldRegularFont), 0, boldText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Clicking the leading name opens that user's profile
            commentSpan.setSpan(new ClickableSpan() {

                @Override

                public void onClick(View widget) {

                    // Clears the home-tab flag, records the passed user as the one being viewed,
                    // and swaps in a picture grid under the home fragment. The grid opens with the
                    // separately passed userId, not the id held by user.
                    RKSyncData.tabHomeActivating = false;
                    RKSyncData.currentViewUser = user;
                    MainActivity.PlaceholderFragment.switchFragment(FragmentProfilePictureGridView.newInstance(FragmentHome.mParentFragment, userId), "FragmentHome");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Black and not underlined, so the author name does not look like a link.
                    ds.setColor(Color.rgb(0, 0, 0));
                    ds.setUnderlineText(false);
                }
            }, 0, boldText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Each '@' opens a mention, restarting it if one is already open, and the next terminator
        // closes it. The span covers the '@' up to but not including the terminator. Example: in
        // "hi @anna, ok" the '@' is at 3 and the comma at 8, so "@anna" gets span 3 to 8. In
        // "@@bob " the second '@' restarts the mention, giving "@bob".
        if (comment.contains("@")) {
            boolean start = false;
            int startSpan = 0;
            for (int i = 0; i < comment.length(); i++) {

                if (comment.charAt(i) == '@') {
                    start = true;
                    startSpan = i;
                }

                // Terminators are newline, space, NUL and the punctuation listed. Anything else,
                // including digits, underscores, hyphens and non-ASCII letters, stays part of the
                // name. A terminator right after '@', as in "@ ", closes a mention of just "@",
                // which then searches for an empty name.
                if (start && (comment.charAt(i) == '\n'
                        || comment.charAt(i) == '!'
                        || comment.charAt(i) == '\"'
                        || comment.charAt(i) == '?'
                        || comment.charAt(i) == ' '
                        || comment.charAt(i) == '.'
                        || comment.charAt(i) == '\''
                        || comment.charAt(i) == ','
                        || comment.charAt(i) == '\0'
                        || comment.charAt(i) == ')'
                        || comment.charAt(i) == '('
                    )
                    ) {
                    final String clickString = comment.substring(startSpan, i); // This is the @_ part
                    commentSpan.setSpan(new ClickableSpan() { // SPAN THAT DEALS WITH CLICK

                        @Override

                        public void onClick(View widget) {

                            // Shows the full-screen overlay before the request; the callback hides
                            // it as its first step.
                            ProgressBarVisible(context, true);

                            // The request body is {"names": name}, with the leading '@' dropped
                            // and the name lowercased, so "@Anna" sends "anna". The reply is read
                            // as a JSON array of user objects.
                            JsonObject json = new JsonObject();
                            json.addProperty("names", clickString.substring(1).toLowerCase());

                            // Sends the JSON body with a 20 second timeout. The callback receives
                            // either a result array or an exception.
                            Ion.with(context)
                                    .load("https://api.mention-search.example/api/Followersearch")
                                    .setHeader("Content-Type", "application/json")
                                    .setTimeout(20 * 1000)
                                    .setJsonObjectBody(json)
                                    .asJsonArray()
                                    .setCallback(new FutureCallback<JsonArray>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonArray result) {
                                            ProgressBarVisible(context, false);
                                            // userExisted stays false unless some entry's username
                                            // matches, so a null result and an array with no match
                                            // both end in the "User does not exist" popup.
                                            boolean userExisted = false;
                                            if (result != null) {
                                                for (int i = 0; i < result.size(); i ++ ) {
                                                    // The match is case-insensitive because both sides
                                                    // are lowercased, and the break means only the first
                                                    // matching entry is used. An entry missing username,
                                                    // id, firstname or lastname makes its getter call
                                                    // throw.
                                                    if (result.get(i).getAsJsonObject().get("username").getAsString().toLowerCase().equals(clickString.substring(1).toLowerCase())) {
                                                        userExisted = true;
                                                        RKSyncData.tabHomeActivating = false;
                                                        // The viewed user is rebuilt from the search result
                                                        // rather than taken from the span's arguments, so
                                                        // the profile opened is the mentioned user, not the
                                                        // comment's author.
                                                        User user = new User();
                                                        user.setUserId(result.get(i).getAsJsonObject().get("id").getAsInt());
                                                        user.setFirstName(result.get(i).getAsJsonObject().get("firstname").getAsString());
                                                        user.setLastName(result.get(i).getAsJsonObject().get("lastname").getAsString());
                                                        user.setUsername(result.get(i).getAsJsonObject().get("username").getAsString());
                                                        RKSyncData.currentViewUser = user;
                                                        MainActivity.PlaceholderFragment.switchFragment(FragmentProfilePictureGridView.newInstance(FragmentHome.mParentFragment, user.getUserId()), "FragmentHome");
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!userExisted) {
                                                // networkProblem false means any notification
                                                // already open is dismissed and replaced by this
                                                // one.
                                                PopUpNotification(context, "Raskils", "User does not exist", false);
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // Mention links get a colour distinct from the black author link, and
                            // no underline.
                            ds.setColor(Color.rgb(51, 204, 51)); // This is green
                            ds.setUnderlineText(false);
                        }
                    }, startSpan, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = false;
                }
            }
            // A mention still open after the loop runs to the end of the text. For example,
            // "thanks @bob" spans "@bob" from 7 to 11. This branch builds the same click behaviour
            // as above. Any exception while creating the span is printed and the mention is left
            // unstyled.
            if (start) {
                try {
                    final String clickString = comment.substring(startSpan, comment.length()); // This is the @_ part
                    commentSpan.setSpan(new ClickableSpan() { // SPAN THAT DEALS WITH CLICK

                        @Override

                        public void onClick(View widget) {

                            ProgressBarVisible(context, true);

                            JsonObject json = new JsonObject();
                            json.addProperty("names", clickString.substring(1).toLowerCase());

                            Ion.with(context)
                                    .load("https://api.mention-search.example/api/Followersearch")
                                    .setHeader("Content-Type", "application/json")
                                    .setTimeout(20 * 1000)
                                    .setJsonObjectBody(json)
                                    .asJsonArray()
                                    .setCallback(new FutureCallback<JsonArray>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonArray result) {
                                            ProgressBarVisible(context, false);
                                            boolean userExisted = false;
                                            if (result != null) {
                                                for (int i = 0; i < result.size(); i ++ ) {
                                                    if (result.get(i).getAsJsonObject().get("username").getAsString().toLowerCase().equals(clickString.substring(1).toLowerCase())) {
                                                        userExisted = true;
                                                        RKSyncData.tabHomeActivating = false;
                                                        RKSyncData.currentViewUser = user;
                                                        // The entry's id, names and username build the user
                                                        // that becomes currentViewUser, and its id opens the
                                                        // grid.
                                                        User userSearch = new User();
                                                        userSearch.setUserId(result.get(i).getAsJsonObject().get("id").getAsInt());
                                                        userSearch.setFirstName(result.get(i).getAsJsonObject().get("firstname").getAsString());
                                                        userSearch.setLastName(result.get(i).getAsJsonObject().get("lastname").getAsString());
                                                        userSearch.setUsername(result.get(i).getAsJsonObject().get("username").getAsString());
                                                        RKSyncData.currentViewUser = userSearch;
                                                        MainActivity.PlaceholderFragment.switchFragment(FragmentProfilePictureGridView.newInstance(FragmentHome.mParentFragment, userSearch.getUserId()), "FragmentHome");
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!userExisted) {
                                                PopUpNotification(context, "Raskils", "User does not exist", false);
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setColor(Color.rgb(51, 204, 51)); // This is green
                            ds.setUnderlineText(false);
                        }
                    }, startSpan, comment.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // ClickableSpans in the returned text only respond to taps when the TextView showing it
        // has a movement method such as LinkMovementMethod.
        return commentSpan;
    }

    /**
     * Shows a centred notification with a title, a body and an OK button. With networkProblem
     * true, nothing is shown while a notification is already on screen, so repeated network
     * notices don't stack. With false, any current notification is dismissed first and the new one
     * is shown.
     */
    private static void PopUpNotification(Context context, String title, String body, boolean networkProblem) {
        boolean show = true;
        if (popupNotificationWindow != null) {
            if (networkProblem) {
                if (popupNotificationWindow.isShowing()) {
                    show = false;
                }
            } else {
                popupNotificationWindow.dismiss();
            }
        }
        if (show) {
            // The layout is inflated afresh on every show, and the window is not focusable because
            // its last constructor argument is false.
            notificationLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupNotificationView = notificationLayoutInflater.inflate(R.layout.pop_up_notification, null);
            popupNotificationWindow = new PopupWindow(popupNotificationView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            tvTitleNotification = (TextView) popupNotificationView.findViewById(R.id.tv_title_notification);
            tvBodyNotification = (TextView) popupNotificationView.findViewById(R.id.tv_body_notification);
            ibOK = (ImageButton) popupNotificationView.findViewById(R.id.ib_ok);
            tvTitleNotification.setText(title);
            tvBodyNotification.setText(body);
            // OK dismisses whatever window the static field holds when it is tapped, which is the
            // newest notification.
            ibOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupNotificationWindow.dismiss();
                        }
                    }
            );
            // context must be an Activity, because its window's decor view anchors the popup; any
            // other Context type fails this cast with ClassCastException.
            popupNotificationWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Shows or hides the shared progress overlay and mirrors its state in
     * RKSyncData.popupProgressIsShowing. Any existing overlay is dismissed first, so two calls
     * with true leave only the second overlay on screen.
     */
    private static void ProgressBarVisible(Context context, boolean visible) {

        if (popupProgressBarWindow != null) {
            popupProgressBarWindow.dismiss();
        }

        if (visible) {
            RKSyncData.popupProgressIsShowing = true;
            progressBarLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupProgressBarView = progressBarLayoutInflater.inflate(R.layout.progress_bar_layout, null);
            // MATCH_PARENT in both directions makes the overlay cover the whole decor view while a
            // search runs.
            popupProgressBarWindow = new PopupWindow(popupProgressBarView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
            progressBar = (ProgressBar) popupProgressBarView.findViewById(R.id.progressBar);
            popupProgressBarWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } else {
            RKSyncData.popupProgressIsShowing = false;
            popupProgressBarWindow.dismiss();
        }
    }
}
