/*
 * Robolectric tests of the home list: The UP against My Feed, paging, the stats popup, stokes by
 * button and by double tap, comments and @mentions. Each test builds its data on the backend with
 * TestApp helpers (newAccount, newPost, follow, stoke, comment), signs in, finds rows by caption
 * with waitRow, and checks both the views and the backend's JSON from TestApp.call. The private
 * steps at the end open a post's comments, scroll to the list's header or footer, tap a mention
 * and read stokers from the list's items. Each test runs after TestApp.freshProcess and ends with
 * TestApp.quiet.
 */
package com.valdetia.raskils;

import static com.valdetia.raskils.TestApp.comment;
import static com.valdetia.raskils.TestApp.follow;
import static com.valdetia.raskils.TestApp.newPost;
import static com.valdetia.raskils.TestApp.scrollUntil;
import static com.valdetia.raskils.TestApp.shows;
import static com.valdetia.raskils.TestApp.stoke;
import static com.valdetia.raskils.TestApp.text;
import static com.valdetia.raskils.TestApp.theUp;
import static com.valdetia.raskils.TestApp.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdetia.raskils.model.Post;
import com.valdetia.raskils.model.Stoke;
import com.valdetia.raskils.raskils.FragmentCommentsOfAPost;
import com.valdetia.raskils.raskils.FragmentGetAChallengeOrSticker;
import com.valdetia.raskils.raskils.FragmentProfilePictureGridView;
import com.valdetia.raskils.raskils.FragmentRaskils;
import com.valdetia.raskils.raskils.FragmentStokesOfAPost;

import host.Host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void freshProcess() {
        TestApp.freshProcess();
    }

    @After
    public void quiet() {
        TestApp.quiet();
    }

    @Test
    public void theUpShowsPostsOfMySportsAndMyFeedThoseOfWhomIFollow() {
        String me = TestApp.unique("up"), rider = TestApp.unique("rider"), friend = TestApp.unique("friend");
        int meId = TestApp.newAccount(me, "pw", 1, 5), riderId = TestApp.newAccount(rider, "pw", 5);
        int friendId = TestApp.newAccount(friend, "pw", 6);
        follow(meId, friendId);
        String upText = TestApp.unique("up post "), feedText = TestApp.unique("feed post ");
        int up = newPost(riderId, 5, upText, null, 0);
        newPost(friendId, 6, feedText, null, 0);
        // One stoke and one comment on the up post give the counts of 1 asserted on its row.
        stoke(up, friendId);
        comment(up, friendId, "nice");

        Host host = TestApp.signIn(me, "pw");
        // Either of my two sports may be named first, so the label may be BMX +1 or SKI +1.
        assertTrue(text(host.view(R.id.tv_sports)).matches("(BMX|SKI) \\+1"));
        theUp(host);
        View row = waitRow(host, upText);
        assertEquals("First" + rider + " Last", text(row.findViewById(R.id.tv_full_name_of_uploader)));
        assertEquals("1", text(row.findViewById(R.id.tv_number_of_stoke)));
        assertEquals("1", text(row.findViewById(R.id.tv_number_of_comment)));
        ImageView picture = (ImageView) row.findViewById(R.id.iv_picture);
        // Polls until the loaded picture has the 320-pixel width posts are made with, showing the
        // image itself arrived.
        assertTrue("picture", host.waitFor(() -> picture.getDrawable().getIntrinsicWidth() == 320, 10000));
        assertFalse(shows(host, feedText));

        // The buttons sit in the list header, so header scrolls to it before clicking.
        header(host, R.id.ib_my_feed);
        waitRow(host, feedText);
        assertFalse(shows(host, upText));
        header(host, R.id.ib_the_up);
        waitRow(host, upText);
        assertFalse(shows(host, feedText));
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageWithoutRepeatingAPostAlsoAfterGoingHomeAgain() {
        String me = TestApp.unique("pager");
        int meId = TestApp.newAccount(me, "pw", 8);
        // Twelve posts is more than the first page, so a second page exists to load.
        for (int i = 0; i < 12; i++) newPost(meId, 8, "page " + i, null, 0);
        Host host = TestApp.signIn(me, "pw");
        theUp(host);
        for (int round = 0; round < 2; round++) {
            ListView list = (ListView) host.view(R.id.lv_home_post);
            // The item at position 0 is the header, which the id loop skips, so 11 items are ten
            // posts.
            assertTrue(host.waitFor(() -> list.getCount() == 11, 15000));
            newPost(meId, 8, "newest", null, 0); // the next page now starts with a post already shown
            // scrollUntil scrolls until the list holds more than the first page.
            assertTrue("next page", scrollUntil(host, list, () -> list.getCount() > 11));
            Set<Integer> ids = new HashSet<>();
            // Starts at 1 to skip the header; HashSet.add returns false on a repeated id, failing
            // the test.
            for (int i = 1; i < list.getCount(); i++) assertTrue("repeated", ids.add(((Post) list.getItemAtPosition(i)).getId()));
            // The second round runs after going home again, which adds a second "newest" post and
            // reloads the list; the list view is looked up again each round for that reason.
            host.click(R.id.ib_tab_home);
        }
    }

    @Test
    public void statsPopupShowsMyCountsAndItsIconsOpenTheRaskilsTab() {
        String me = TestApp.unique("stats"), fan = TestApp.unique("fan");
        int meId = TestApp.newAccount(me, "pw", 2), fanId = TestApp.newAccount(fan, "pw", 2);
        int post = newPost(meId, 2, "look", null, 0);
        stoke(post, fanId);
        comment(post, fanId, "wow");
        comment(post, fanId, "again");
        follow(fanId, meId);
        Host host = TestApp.signIn(me, "pw");
        theUp(host);
        // The popup appears some time after The UP opens, so its view is polled until present and
        // showing 2, the two comments made above.
        assertTrue(host.waitFor(() -> host.view(R.id.tv_pop_up_notification_message) != null
                && text(host.view(R.id.tv_pop_up_notification_message)).equals("2"), 10000));
        assertEquals("1", text(host.view(R.id.tv_pop_up_notification_stoke)));
        assertEquals("1", text(host.view(R.id.tv_pop_up_notification_follow)));
        host.click(R.id.iv_pop_up_notification_follow);
        assertTrue(host.waitFor(() -> host.fragment(FragmentRaskils.class) != null, 10000));
        // The Raskils tab replaces the home screen, so the popup's view is gone.
        assertNull(host.view(R.id.tv_pop_up_notification_message));
    }

    @Test
    public void stokeButtonCountsMeOnceTheBackendKeepsItAndTheStokesListNamesMe() {
        String me = TestApp.unique("stoker"), rider = TestApp.unique("rider");
        int riderId = TestApp.newAccount(rider, "pw", 6);
        TestApp.newAccount(me, "pw", 6);
        String caption = TestApp.unique("stoke me ");
        int post = newPost(riderId, 6, caption, null, 0);
        Host host = TestApp.signIn(me, "pw");
        theUp(host);
        View row = waitRow(host, caption);
        assertEquals("0", text(row.findViewById(R.id.tv_number_of_stoke)));
        row.findViewById(R.id.ib_so_i_am).performClick();
        // The count rises to 1 at once on the click, with no wait, before the backend answers.
        assertEquals("1", text(row.findViewById(R.id.tv_number_of_stoke)));
        // Polls the post's JSON until it names me as a stoker, proving the stoke was sent.
        assertTrue(host.waitFor(() -> onePost(post).contains("\"username\":\"" + me + "\""), 10000));

        host.click(R.id.ib_tab_home);
        row = waitRow(host, caption);
        assertEquals("1", text(row.findViewById(R.id.tv_number_of_stoke)));
        // After the reload the button is disabled, so the same user cannot stoke twice.
        assertFalse(row.findViewById(R.id.ib_so_i_am).isEnabled());
        row.findViewById(R.id.tv_number_of_stoke).performClick();
        assertTrue(host.waitFor(() -> host.fragment(FragmentStokesOfAPost.class) != null, 10000));
        assertEquals("1", text(host.view(R.id.tv_number_of_stokes)));
        assertEquals(me, text(waitRow(host, "First" + me + " Last").findViewById(R.id.tv_username_of_stoker)));
    }

    @Test
    public void aDoubleTapOnThePictureStokesButTwoSlowTapsDoNot() {
        String me = TestApp.unique("tapper");
        TestApp.newAccount(me, "pw", 6);
        String caption = TestApp.unique("tap me ");
        int post = newPost(TestApp.newAccount(TestApp.unique("rider"), "pw", 6), 6, caption, null, 0);
        Host host = openComments(me, caption);
        View picture = host.view(R.id.iv_picture);
        picture.performClick();
        // Each 600 ms pause makes the two clicks count as separate taps, so neither stokes.
        host.settle(600);
        picture.performClick();
        host.settle(600);
        assertEquals("0", text(host.view(R.id.tv_number_of_stoke)));
        picture.performClick();
        // Two clicks with no pause between them count as a double tap and stoke at once.
        picture.performClick();
        assertEquals("1", text(host.view(R.id.tv_number_of_stoke)));
        assertTrue(host.waitFor(() -> onePost(post).contains("\"username\":\"" + me + "\""), 10000));
        // The 500 ms pause lets the tap handling finish before the count is clicked.
        host.settle(500);
        host.click(R.id.tv_number_of_stoke);
        assertTrue(host.waitFor(() -> host.fragment(FragmentStokesOfAPost.class) != null, 10000));
        assertEquals(me, text(waitRow(host, "First" + me + " Last").findViewById(R.id.tv_username_of_stoker)));
    }

    @Test
    public void aStokeTheBackendTakesIsKeptOnThePostShownByTheButtonAndByADoubleTap() {
        String me = TestApp.unique("keeper");
        TestApp.newAccount(me, "pw", 6);
        int riderId = TestApp.newAccount(TestApp.unique("rider"), "pw", 6);
        String byButton = TestApp.unique("button "), byTaps = TestApp.unique("taps ");
        newPost(riderId, 6, byButton, null, 0);
        newPost(riderId, 6, byTaps, null, 0);
        Host host = TestApp.signIn(me, "pw");
        theUp(host);
        waitRow(host, byButton).findViewById(R.id.ib_so_i_am).performClick();
        View picture = waitRow(host, byTaps).findViewById(R.id.iv_picture);
        picture.performClick();
        picture.performClick();
        ListView list = (ListView) host.view(R.id.lv_home_post);
        // Both the button and the double tap must leave exactly me in the stokes of the Post
        // object the list holds, not only in the backend.
        assertTrue(host.waitFor(() -> stokers(list, byButton).equals(List.of(me)) && stokers(list, byTaps).equals(List.of(me)), 10000));
    }

    @Test
    public void aFeedBadgeOpensItsChallengeAlsoAfterAChallengesPostsWereShown() {
        String me = TestApp.unique("badge"), rider = TestApp.unique("rider");
        TestApp.newAccount(me, "pw", 3);
        String caption = TestApp.unique("entry ");
        // Made with challenge id 19, so the row shows a challenge badge.
        newPost(TestApp.newAccount(rider, "pw", 3), 3, caption, "challengeid", 19);
        Host host = TestApp.signIn(me, "pw");
        theUp(host);
        waitRow(host, caption).findViewById(R.id.ib_challenge_or_sticker).performClick();
        assertTrue(host.waitFor(() -> host.fragment(FragmentGetAChallengeOrSticker.class) != null, 10000));
        // The challenge page lists the entry too; clicking its poster's name leaves the page
        // through a profile before going home.
        waitRow(host, caption).findViewById(R.id.tv_full_name_of_uploader).performClick();
        assertTrue(host.waitFor(() -> host.fragment(FragmentProfilePictureGridView.class) != null, 10000));
        host.click(R.id.ib_tab_home);
        // After a challenge's posts were shown, the badge on the home row must still open its
        // challenge.
        waitRow(host, caption).findViewById(R.id.ib_challenge_or_sticker).performClick();
        assertTrue(host.waitFor(() -> host.fragment(FragmentGetAChallengeOrSticker.class) != null, 10000));
    }

    @Test
    public void commentsOfAPostAreListedAndSendItAddsOneTheBackendKeeps() {
        String me = TestApp.unique("talker"), rider = TestApp.unique("rider");
        int riderId = TestApp.newAccount(rider, "pw", 3);
        TestApp.newAccount(me, "pw", 3);
        String caption = TestApp.unique("talk to me ");
        int post = newPost(riderId, 3, caption, null, 0);
        comment(post, riderId, "first words");
        Host host = openComments(me, caption);
        // The comment made on the backend must be listed with its poster's username.
        assertEquals(rider, text(waitRow(host, "first words").findViewById(R.id.tv_username_of_commentator)));

        String words = TestApp.unique("my words ");
        // The comment field is in the list's footer, so footer scrolls to it before typing.
        footer(host).type(R.id.ed_comment_out, words);
        host.click(R.id.ib_send_it);
        assertEquals(me, text(waitRow(host, words).findViewById(R.id.tv_username_of_commentator)));
        assertTrue(TestApp.call("GET", "/api/comments/" + post, null).contains(words));
    }

    @Test
    public void anEmptyCommentIsNotSent() {
        String me = TestApp.unique("quiet");
        TestApp.newAccount(me, "pw", 3);
        String caption = TestApp.unique("say nothing ");
        int post = newPost(TestApp.newAccount(TestApp.unique("rider"), "pw", 3), 3, caption, null, 0);
        Host host = openComments(me, caption);
        // Three spaces only, which must be refused like an empty comment.
        footer(host).type(R.id.ed_comment_out, "   ");
        host.click(R.id.ib_send_it);
        assertTrue(host.waitForText("Please leave your comment."));
        // Waits a second so a comment sent in spite of the refusal would reach the backend before
        // it is read.
        host.settle(1000);
        // The backend's list of comments for the post must still be empty.
        assertEquals("[]", TestApp.call("GET", "/api/comments/" + post, null));
    }

    @Test
    public void aMentionOpensThatUsersProfileAndAnUnknownNameSaysUserDoesNotExist() {
        String me = TestApp.unique("reader"), rider = TestApp.unique("rider"), pal = TestApp.unique("pal");
        int riderId = TestApp.newAccount(rider, "pw", 7);
        TestApp.newAccount(me, "pw", 7);
        TestApp.newAccount(pal, "pw", 7);
        String caption = TestApp.unique("riding with @nobody");
        int post = newPost(riderId, 7, caption, null, 0);
        comment(post, riderId, "thanks @" + pal + " for the shot");
        Host host = TestApp.signIn(me, "pw");
        theUp(host);
        // The caption's only mention is @nobody, for whom no account was made.
        clickMention((TextView) waitRow(host, caption).findViewById(R.id.tv_comment));
        assertTrue(host.waitForText("User does not exist"));

        // Closes the "User does not exist" popup before going on.
        host.click(R.id.ib_ok);
        waitRow(host, caption).findViewById(R.id.ib_comment).performClick();
        clickMention((TextView) waitRow(host, "for the shot").findViewById(R.id.tv_comment_of_commentator));
        assertTrue(host.waitFor(() -> host.fragment(FragmentProfilePictureGridView.class) != null, 10000));
        // The profile's header shows the full name in upper case.
        assertTrue(host.waitForText(("First" + pal + " Last").toUpperCase()));
    }

    @Test
    public void aMentionAfterABackslashIsMarkedOverItsName() {
        String me = TestApp.unique("cheer"), rider = TestApp.unique("rider");
        int riderId = TestApp.newAccount(rider, "pw", 7);
        TestApp.newAccount(me, "pw", 7);
        String caption = TestApp.unique("who shot this ");
        newPost(riderId, 7, caption, null, 0);
        Host host = openComments(me, caption);
        // The Java literal is \o/ with one backslash, placed before the mention in the same
        // comment.
        footer(host).type(R.id.ed_comment_out, "\\o/ ask @" + rider + " about it");
        host.click(R.id.ib_send_it);
        Spanned shown = (Spanned) ((TextView) waitRow(host, "ask @" + rider).findViewById(R.id.tv_comment_of_commentator)).getText();
        ClickableSpan mention = shown.getSpans(0, shown.length(), ClickableSpan.class)[0];
        // The first clickable span must cover exactly "@" + rider, not text shifted by the
        // backslash.
        assertEquals("@" + rider, shown.subSequence(shown.getSpanStart(mention), shown.getSpanEnd(mention)).toString());
    }

    // ---- steps

    /** Signs in and opens the comments of the post with that caption from The UP. */
    private static Host openComments(String user, String caption) {
        Host host = TestApp.signIn(user, "pw");
        theUp(host);
        // Opens comments from the row's comment button, then waits up to 10 s for the comments
        // fragment.
        waitRow(host, caption).findViewById(R.id.ib_comment).performClick();
        assertTrue(host.waitFor(() -> host.fragment(FragmentCommentsOfAPost.class) != null, 10000));
        return host;
    }

    /** Scrolls the comments to their footer (the comment field). */
    private static Host footer(Host host) {
        ListView list = (ListView) host.view(R.id.lv_comments);
        // The last item is the footer with the comment field; selecting it brings the field into
        // view.
        list.setSelection(list.getCount() - 1);
        // The 300 ms pause lets the list lay out the footer before the caller types into it.
        host.settle(300);
        return host;
    }

    /** Scrolls the home list to its header and clicks the header's button. */
    private static void header(Host host, int button) {
        ((ListView) host.view(R.id.lv_home_post)).setSelection(0);
        // The 300 ms pause lets the header be laid out before its button is clicked.
        host.settle(300);
        host.click(button);
    }

    /** Taps the first @name of the text as a finger would. */
    private static void clickMention(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        // Calls the span's onClick directly with the TextView, as a touch on it would; with no
        // clickable span the index 0 throws.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
    }

    /** The usernames of those stoked on the post with that caption, as the list holds it. */
    private static List<String> stokers(ListView list, String caption) {
        List<String> names = new ArrayList<>();
        // Walks every position, header included, since the post may be anywhere in the list.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // The instanceof check skips the header and any item that is not a Post.
            if (item instanceof Post && caption.equals(((Post) item).getText())) {
                for (Stoke stoke : ((Post) item).getStokes()) names.add(stoke.getUsername());
            }
        }
        // Empty when no post has that caption; names from all posts with that caption are joined.
        return names;
    }

    private static String onePost(int post) {
        // Fetches one post by id with showx=false; tests search its JSON for a stoker's username.
        return TestApp.call("GET", "/api/posts?postid=" + post + "&showx=false", null);
    }
}
