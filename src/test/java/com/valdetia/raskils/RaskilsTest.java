/*
 * Checks the Raskils tab's three screens, The Scene, The Drop and The Follow, against the backend.
 * Each test makes accounts and activity through TestApp, signs in, opens a screen through the
 * shared step helpers, and compares rows built from the list adapters with what should show.
 * recordRequests hooks Ion's default HTTP client to log each request as text, so tests can check
 * what was or was not sent. Images are told apart by the resource id Robolectric records for their
 * drawable, with 0 when a view has none.
 */
package com.valdetia.raskils;

import static com.valdetia.raskils.TestApp.comment;
import static com.valdetia.raskils.TestApp.follow;
import static com.valdetia.raskils.TestApp.followerStatus;
import static com.valdetia.raskils.TestApp.newPost;
import static com.valdetia.raskils.TestApp.stoke;
import static com.valdetia.raskils.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.raskils.FragmentChallengeSticker;
import com.valdetia.raskils.raskils.FragmentCommentsOfAPost;
import com.valdetia.raskils.raskils.FragmentFollow;
import com.valdetia.raskils.raskils.FragmentGetAChallengeOrSticker;
import com.valdetia.raskils.raskils.FragmentRaskils;
import com.valdetia.raskils.raskils.PickSportsActivity;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

/** Issue 8, jobs 1-3: the Raskils tab's The Scene, The Drop and The Follow. */
@RunWith(RobolectricTestRunner.class)
public class RaskilsTest {

    @Before
    public void freshProcess() {
        TestApp.freshProcess();
    }

    @After
    public void defaultFacebookUser() {
        // Cleared after every test, because one test points it at a temporary file.
        System.clearProperty("raskils.facebook");
        TestApp.quiet();
    }

    // ---- job 1: The Scene

    @Test
    public void sceneShowsCommentsMentionsStokesAndFollowersNewestFirstAndARowOpensItsPost() throws Exception {
        String me = TestApp.unique("scene"), fan = TestApp.unique("fan");
        int meId = TestApp.newAccount(me, "pw", 4), fanId = TestApp.newAccount(fan, "pw", 4);
        int post = newPost(meId, 4, "my line", null, 0);
        comment(post, fanId, "sick line");
        // More than a second between events keeps their times apart, which the newest-first order
        // checked below depends on.
        Thread.sleep(1100);
        comment(post, fanId, "filmed by @" + me);
        Thread.sleep(1100);
        stoke(post, fanId);
        Thread.sleep(1100);
        follow(fanId, meId);

        Host host = raskils(me);
        ListView list = host.fragment(FragmentRaskils.class).getListView();
        String name = "First" + fan + " Last";
        assertEquals(List.of(name + " started following you", name + " is stoked on your pic",
                name + " dropped your name: filmed by @" + me, name + " said: sick line"), sceneTexts(host, list, 4));

        // Row 1 is the stoke, and its image opens the stoked post.
        row(list, 1).findViewById(R.id.iv_scene).performClick();
        assertTrue(host.waitFor(() -> host.fragment(FragmentCommentsOfAPost.class) != null && host.findText("my line") != null, 10000));
    }

    @Test
    public void sceneFollowerRowFollowsBackOrUnfollowsOnTheBackend() {
        String me = TestApp.unique("scene"), a = TestApp.unique("fan"), b = TestApp.unique("fan");
        int meId = TestApp.newAccount(me, "pw", 4), aId = TestApp.newAccount(a, "pw", 4), bId = TestApp.newAccount(b, "pw", 4);
        follow(aId, meId);
        follow(bId, meId);
        follow(meId, bId);
        Host host = raskils(me);
        ListView list = host.fragment(FragmentRaskils.class).getListView();
        List<String> texts = sceneTexts(host, list, 2);
        // Rows are found by their text because the order of the two follows is not fixed here.
        ImageView followA = (ImageView) row(list, texts.indexOf("First" + a + " Last started following you")).findViewById(R.id.iv_scene);
        ImageView followB = (ImageView) row(list, texts.indexOf("First" + b + " Last started following you")).findViewById(R.id.iv_scene);
        assertTrue(host.waitFor(() -> image(followA) == R.drawable.btn_follow_back && image(followB) == R.drawable.btn_follow_back_followed, 10000));

        followA.performClick();
        followB.performClick();
        assertTrue(host.waitFor(() -> image(followA) == R.drawable.btn_follow_back_followed && image(followB) == R.drawable.btn_follow_back, 10000));
        assertEquals("true", followerStatus(meId, aId));
        assertEquals("false", followerStatus(meId, bId));
    }

    // ---- job 2: The Drop

    @Test
    public void dropListsMySportsChallengesAndStickersUnderTheirHeadersAndItsLabelOpensPickSports() {
        String me = TestApp.unique("drop");
        TestApp.newAccount(me, "pw", 7);
        Host host = drop(me);
        ListView list = host.fragment(FragmentChallengeSticker.class).getView().findViewById(R.id.lv_challenge_sticker);
        List<String> rows = dropRows(host, list);
        // The list opens with a header row.
        assertEquals("NEW", rows.get(0));
        int expiring = rows.indexOf("EXPIRING");
        // Positions compared with the EXPIRING header show which section each item landed in: two
        // under NEW, one under EXPIRING.
        assertTrue(rows.toString(), 0 < rows.indexOf("Dawn Patrol|SURF") && rows.indexOf("Dawn Patrol|SURF") < expiring);
        assertTrue(rows.toString(), 0 < rows.indexOf("Tidewater Wave|SURF") && rows.indexOf("Tidewater Wave|SURF") < expiring);
        assertTrue(rows.toString(), expiring < rows.indexOf("Barrel Hunter|SURF"));
        assertEquals("SURF", text(host.view(R.id.tv_sports)));

        host.click(R.id.tv_sports);
        assertTrue(host.waitFor(() -> host.activity() instanceof PickSportsActivity, 10000));
    }

    @Test
    public void dropGetItFollowsTheSponsorAndOpensThePreCameraPopupAndARowOpensItsSticker() {
        String me = TestApp.unique("drop");
        int meId = TestApp.newAccount(me, "pw", 7);
        // Recording starts before sign-in, so every request from then on is captured.
        List<String> sent = recordRequests();
        Host host = drop(me);
        ListView list = host.fragment(FragmentChallengeSticker.class).getView().findViewById(R.id.lv_challenge_sticker);
        List<String> rows = dropRows(host, list);

        row(list, rows.indexOf("Dawn Patrol|SURF")).findViewById(R.id.ib_get_it_in_challenge_sticker).performClick();
        // The logged request must match exactly, including its body, and the backend must agree
        // that the user now follows the sponsor.
        assertTrue(host.waitFor(() -> host.view(R.id.ib_pre_camera_choose_existing) != null
                && sent.contains("POST http://api.sportapp.example/api/Follower {\"follower\":" + meId + ",\"followed\":501}")
                && "true".equals(followerStatus(meId, 501)), 10000)); // 501: Dawn Patrol's sponsor

        host.back();
        // Back closes the pre-camera popup.
        assertNull(host.view(R.id.ib_pre_camera_choose_existing));
        // Tapping a row's name, not its button, opens that item's detail screen.
        row(list, rows.indexOf("Tidewater Wave|SURF")).findViewById(R.id.tv_challenge_sticker_name).performClick();
        assertTrue(host.waitFor(() -> host.fragment(FragmentGetAChallengeOrSticker.class) != null && host.findText("Tidewater Wave") != null, 10000));
    }

    // ---- job 3: The Follow

    @Test
    public void followSearchShowsEachUsersStateAndFollowAndUnfollowChangeItOnTheBackend() {
        String me = TestApp.unique("fme"), tag = TestApp.unique("fol");
        int meId = TestApp.newAccount(me, "pw", 4), followed = TestApp.newAccount(tag + "a", "pw", 4);
        int follower = TestApp.newAccount(tag + "b", "pw", 4), stranger = TestApp.newAccount(tag + "c", "pw", 4);
        follow(meId, followed);
        follow(follower, meId);
        List<String> sent = recordRequests();

        Host host = theFollow(me);
        host.type(R.id.ed_search, tag);
        host.click(R.id.ib_search);
        ListView list = results(host, "Search", 3);
        View a = row(list, 0), b = row(list, 1), c = row(list, 2);
        assertEquals(List.of("First" + tag + "a Last", tag + "a"), List.of(text(a.findViewById(R.id.tv_follow_full_name)), text(a.findViewById(R.id.tv_follow_username))));
        assertEquals(List.of(R.drawable.btn_raskils_follow_2, R.drawable.btn_raskils_follow_1, R.drawable.btn_raskils_follow_0),
                List.of(image(a.findViewById(R.id.ib_follower_state)), image(b.findViewById(R.id.ib_follower_state)), image(c.findViewById(R.id.ib_follower_state))));

        // Each tap toggles: a is unfollowed, b is followed back so both follow each other
        // (follow_3), and c is followed.
        a.findViewById(R.id.ib_follower_state).performClick();
        b.findViewById(R.id.ib_follower_state).performClick();
        c.findViewById(R.id.ib_follower_state).performClick();
        assertTrue(host.waitFor(() -> image(a.findViewById(R.id.ib_follower_state)) == R.drawable.btn_raskils_follow_0
                && image(b.findViewById(R.id.ib_follower_state)) == R.drawable.btn_raskils_follow_3
                && image(c.findViewById(R.id.ib_follower_state)) == R.drawable.btn_raskils_follow_2, 10000));
        assertEquals(List.of("false", "true", "true"), List.of(followerStatus(meId, followed), followerStatus(meId, follower), followerStatus(meId, stranger)));
        // Exactly three Follower calls, one per tap, with no repeats.
        assertEquals(sent.toString(), 3, sent.stream().filter(r -> r.matches("(POST|DELETE) https://api\\.service\\.example/api/Follower .*")).count());
    }

    @Test
    public void backBeforeTheFollowHasLoadedLeavesItsAnswerUnused() {
        String me = TestApp.unique("me");
        TestApp.newAccount(me, "pw", 3);
        Host host = raskils(me);
        host.view(R.id.ib_raskils_the_follow).performClick();
        // Back is pressed before The Follow's answers arrive; after the 2 s settle they must not
        // reopen it.
        host.back();
        host.settle(2000);
        assertTrue(host.fragment(FragmentRaskils.class) != null && host.fragment(FragmentFollow.class) == null);
    }

    @Test
    public void followEmptySearchIsNotSent() {
        String me = TestApp.unique("fme");
        TestApp.newAccount(me, "pw", 4);
        List<String> sent = recordRequests();
        Host host = theFollow(me);
        // A keyword of only spaces counts as empty here, so the app warns and sends nothing.
        host.type(R.id.ed_search, "   ");
        host.click(R.id.ib_search);
        assertTrue(host.waitForText("Please input your keyword."));
        assertNull(host.view(R.id.ll_follow_results));
        assertTrue(sent.toString(), sent.stream().noneMatch(r -> r.contains("Followersearch")));
    }

    @Test
    public void followFacebookFriendsListsThoseWhoUseTheAppAndTheInviteIsSent() throws Exception {
        String me = TestApp.unique("fme"), friend = TestApp.unique("fbf");
        TestApp.newAccount(me, "pw", 4);
        TestApp.newAccount(friend, "pw", 4);
        File fb = File.createTempFile("facebook", ".properties");
        // The properties file names a Facebook identity and two friends: one with the app user's
        // full name and one unique name that no account has.
        Files.writeString(fb.toPath(), "id=fb" + me + "\nname=Me\nfriends=First" + friend + " Last," + TestApp.unique("Nobody ") + "\n");
        System.setProperty("raskils.facebook", fb.getPath());

        Host host = theFollow(me);
        host.click(R.id.ll_follow_find_facebook);
        ListView list = results(host, "Facebook", 1);
        // Settles 500 ms more so a late second row would have time to show; exactly one must
        // remain.
        host.settle(500);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(friend, text(row(list, 0).findViewById(R.id.tv_follow_username)));

        host.click(R.id.ib_back_from_results);
        host.click(R.id.ll_follow_invite_facebook);
        assertTrue(host.waitFor(() -> "Request sent".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void followContactsListsThoseWhoUseTheAppAndInviteSendsAnSms() {
        String me = TestApp.unique("fme"), friend = TestApp.unique("cf"), other = TestApp.unique("Nobody");
        TestApp.newAccount(me, "pw", 4);
        TestApp.newAccount(friend, "pw", 4);
        String[][] contacts = {{"First" + friend, "555-0101"}, {other, "555-0102"}};
        // Robolectric's content resolver answers Phone.CONTENT_URI queries with this cursor:
        // column 0 is the name and column 1 the number.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, new BaseCursor() {
            // Starts before the first row, as a fresh cursor does.
            int at = -1;

            // Steps through the two contacts and answers false after the last one.
            @Override public boolean moveToNext() { return ++at < contacts.length; }
            @Override public String getString(int column) { return contacts[at][column]; }
            @Override public void close() { }
        });

        Host host = theFollow(me);
        host.click(R.id.ll_follow_find_contacts);
        ListView list = results(host, "Phone Contacts", 1);
        host.settle(500);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(friend, text(row(list, 0).findViewById(R.id.tv_follow_username)));

        host.click(R.id.ib_back_from_results);
        host.click(R.id.ll_follow_invite_contacts);
        // The invite list holds both contacts; row 1 is the one with no app account.
        list = results(host, "Invite Contacts", 2);
        View row = row(list, 1);
        assertEquals(List.of(other, "555-0102"), List.of(text(row.findViewById(R.id.tv_contact_name)), text(row.findViewById(R.id.tv_contact_number))));
        row.findViewById(R.id.ib_contact_invite).performClick();
        // Waits until host.external holds an intent, then takes the last one.
        assertTrue(host.waitFor(() -> !host.external.isEmpty(), 5000));
        Intent sms = host.external.get(host.external.size() - 1);
        assertEquals(List.of(Intent.ACTION_SENDTO, "smsto:555-0102", "Join me on Raskils!"),
                List.of(sms.getAction(), sms.getDataString(), sms.getStringExtra("sms_body")));
    }

    // ---- shared steps

    /** Signs in and opens the Raskils tab, which shows The Scene. */
    private static Host raskils(String user) {
        Host host = TestApp.signIn(user, "pw");
        host.click(R.id.ib_tab_raskils);
        assertTrue(host.waitFor(() -> host.fragment(FragmentRaskils.class) != null, 10000));
        return host;
    }

    private static Host drop(String user) {
        Host host = raskils(user);
        host.click(R.id.ib_raskils_the_drop);
        assertTrue(host.waitFor(() -> host.fragment(FragmentChallengeSticker.class) != null, 10000));
        return host;
    }

    /** The Follow, once it has loaded whom I follow and who follows me. */
    private static Host theFollow(String user) {
        Host host = raskils(user);
        host.click(R.id.ib_raskils_the_follow);
        assertTrue(host.waitFor(() -> host.fragment(FragmentFollow.class) != null && host.view(R.id.progressBar) == null, 10000));
        return host;
    }

    /** The Follow's results list under that title, once it holds at least count rows. */
    private static ListView results(Host host, String title, int count) {
        ListView list = host.fragment(FragmentFollow.class).getListView();
        // Waits for the title text and at least count adapter rows; on failure the message dumps
        // the screen's texts.
        assertTrue(host.texts().toString(), host.waitFor(() -> host.findText(title) != null && list.getAdapter().getCount() >= count, 15000));
        return list;
    }

    private static View row(ListView list, int i) {
        // Builds the row anew from the adapter with no recycled view.
        return list.getAdapter().getView(i, null, list);
    }

    private static List<String> sceneTexts(Host host, ListView list, int count) {
        // Waits for at least count rows, then reads every row's tv_scene text, so any extra rows
        // are included.
        assertTrue(host.texts().toString(), host.waitFor(() -> list.getAdapter().getCount() >= count, 15000));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts.add(text(row(list, i).findViewById(R.id.tv_scene)));
        return texts;
    }

    /** Each row of The Drop: "NEW" or "EXPIRING" for a header, else its name and sport. */
    private static List<String> dropRows(Host host, ListView list) {
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() >= 3, 15000));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            ImageView title = row.findViewById(R.id.iv_title_challenge_sticker_drop);
            // A row with the header image is a header: btn_the_drop_new_schwag marks NEW and any
            // other header image EXPIRING.
            rows.add(title != null ? (image(title) == R.drawable.btn_the_drop_new_schwag ? "NEW" : "EXPIRING")
                    : text(row.findViewById(R.id.tv_challenge_sticker_name)) + "|" + text(row.findViewById(R.id.tv_sport_challenge_sticker)));
        }
        return rows;
    }

    private static int image(View v) {
        Drawable d = ((ImageView) v).getDrawable();
        // 0 when the view has no drawable, so a comparison with a resource id fails instead of
        // throwing.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /** Every request the app sends from now on, as "METHOD URL BODY". */
    private static List<String> recordRequests() {
        // CopyOnWriteArrayList lets requests be added from the HTTP client's thread while the test
        // reads the list.
        List<String> sent = new CopyOnWriteArrayList<>();
        Ion.getDefault(RuntimeEnvironment.getApplication()).getHttpClient().insertMiddleware(new SimpleMiddleware() {
            @Override
            public Cancellable getSocket(GetSocketData data) {
                Object body = null;
                try {
                    // A missing body is logged as an empty string; get() gives the body's value.
                    body = data.request.getBody() == null ? "" : data.request.getBody().get();
                } catch (RuntimeException e) {
                    // a multipart body has no value to show
                }
                sent.add(data.request.getMethod() + " " + data.request.getUri() + " " + body);
                // Returning null lets the request go out normally, so the middleware only
                // observes.
                return null;
            }
        });
        return sent;
    }
}
