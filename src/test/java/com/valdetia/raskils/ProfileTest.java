/*
 * Exercises the profile screens against the backend. Each test builds accounts, posts, follows and
 * gear through TestApp or direct API calls, signs in and moves around by tapping views. It waits
 * with await, which fails with the screen's name and texts after 15 s. Lists are often read by
 * asking the adapter for a freshly built row instead of an on-screen child, so rows need not be
 * laid out. account writes the static lastPost, and the one test that adds Ion middleware removes
 * it again in finally.
 */
package com.valdetia.raskils;

import static com.valdetia.raskils.TestApp.follow;
import static com.valdetia.raskils.TestApp.followerStatus;
import static com.valdetia.raskils.TestApp.imageWidth;
import static com.valdetia.raskils.TestApp.newPost;
import static com.valdetia.raskils.TestApp.promote;
import static com.valdetia.raskils.TestApp.stoke;
import static com.valdetia.raskils.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.SimpleCancellable;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.raskils.*;

import host.Host;

import java.net.UnknownHostException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Profiles (picture grid, list view), entries, sponsors, followers and My Gear. Accounts are in sport 3, shown as "First<name> Last". */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @After
    public void quiet() {
        TestApp.quiet();
    }

    /**
     * Id of the newest post made through account; being static, it holds whatever the last call
     * set, even one from an earlier test.
     */
    private static int lastPost;

    @Test
    public void authorsProfileShowsNameCountsPictureAndPagesWithMore() {
        String b = TestApp.unique("pb"), a = TestApp.unique("pa");
        int bid = account(b, true, 13), aid = TestApp.newAccount(a, "pw", 3);
        // a stokes b's last post and follows b before signing in, so the counts shown on b's
        // profile already include both.
        stoke(lastPost, aid);
        follow(aid, bid);
        Host host = TestApp.signIn(a, "pw");
        openAuthor(host, b);
        await(host, () -> "1".equals(text(host.view(R.id.tv_profile_number_of_pics)))
                && "1".equals(text(host.view(R.id.tv_profile_number_of_stoked))));
        await(host, () -> imageWidth(host.view(R.id.iv_profile_image)) == 96);
        ListView grid = (ListView) host.view(R.id.lv_grid_images);
        // rows leaves out header and footer views; four data rows come before any paging.
        await(host, () -> rows(grid) == 4);
        // Selecting the last item scrolls the grid to its end, where the more button appears.
        grid.setSelection(grid.getCount() - 1);
        await(host, () -> host.view(R.id.ib_grid_view_more) != null);
        View more = host.view(R.id.ib_grid_view_more);
        more.performClick();
        // The click adds one row, and the button then hides.
        await(host, () -> rows(grid) == 5);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void followAndUnfollowOfAnAuthorShowOnReturnToTheProfile() {
        String b = TestApp.unique("pb"), a = TestApp.unique("pa");
        int bid = account(b, false, 1), aid = TestApp.newAccount(a, "pw", 3);
        Host host = TestApp.signIn(a, "pw");
        openAuthor(host, b);
        host.click(R.id.ib_profile_follow);
        await(host, () -> followShows(host, R.drawable.btn_profile_following));
        // Going back and reopening reads the profile again, so the following image must come from
        // the backend and not from the earlier tap.
        host.back();
        openAuthor(host, b);
        await(host, () -> followShows(host, R.drawable.btn_profile_following));
        // followerStatus(follower, followed) answers "true" or "false" as a string.
        assertEquals("true", followerStatus(aid, bid));
        host.click(R.id.ib_profile_follow);
        await(host, () -> followShows(host, R.drawable.btn_profile_follow));
        assertEquals("false", followerStatus(aid, bid));
    }

    @Test
    public void ownProfileFromTheSkullTabPagesItsListViewOnScroll() {
        String a = TestApp.unique("pa");
        account(a, false, 13);
        Host host = TestApp.signIn(a, "pw");
        skull(host, a);
        host.click(R.id.ib_profile_list_view);
        await(host, () -> host.fragment(FragmentProfile.class) != null
                && rows((ListView) host.view(R.id.lv_profile_posts)) == 10);
        ListView list = (ListView) host.view(R.id.lv_profile_posts);
        // Scrolls one item at a time, settling 200 ms each step. It stops once the count leaves
        // 10, which means the next page was asked for, or at the last item.
        for (int i = 0; i < list.getCount() && rows(list) == 10; i++) {
            list.setSelection(i);
            host.settle(200);
        }
        // 13 is every post the account made.
        await(host, () -> rows(list) == 13);
    }

    @Test
    public void backBeforeOwnProfileHasLoadedLeavesItsAnswersUnused() {
        String a = TestApp.unique("pa");
        account(a, false, 1);
        Host host = TestApp.signIn(a, "pw");
        // performClick on the view, then back at once, so the profile's answers arrive after the
        // screen has been left.
        host.view(R.id.ib_tab_skull).performClick();
        host.back();
        // The 2 s settle gives those answers time to arrive; the profile must not come back.
        host.settle(2000);
        assertTrue(host.fragment(FragmentHome.class) != null && host.fragment(FragmentProfilePictureGridView.class) == null);
    }

    @Test
    public void entriesShowChallengesAndStickersAndATileOpensItsPost() {
        Host host = authorWithEntries(false);
        host.click(R.id.tv_profile_number_of_entries);
        await(host, () -> host.fragment(FragmentProfileEntryGridView.class) != null);
        assertEquals("1", text(host.view(R.id.tv_entries_tab_number_of_challenges)));
        assertEquals("1", text(host.view(R.id.tv_entries_tab_number_of_stickers)));
        tile(host).performClick();
        await(host, () -> host.fragment(FragmentCommentsOfAPost.class) != null
                && host.findText("Entered a Gritline Wheels Challenge") != null && host.findText("pic 19") != null);
        host.back();
        // Back returns to the entries grid, and the sticker tab swaps its content, so tile is read
        // again.
        host.click(R.id.ib_entries_tab_sticker);
        tile(host).performClick();
        await(host, () -> host.findText("Entered a Summit Supply Sticker") != null && host.findText("pic 37") != null);
    }

    @Test
    public void anEntryWhosePostIsGoneShowsTheBackendsMessage() {
        Host host = authorWithEntries(false);
        // the post is gone from the server after the profile was read (the app has no call that deletes posts)
        RKSyncData.currentViewProfile.getChallenges().get(0).setPostId(999999999);
        host.click(R.id.tv_profile_number_of_entries);
        await(host, () -> host.fragment(FragmentProfileEntryGridView.class) != null);
        tile(host).performClick();
        await(host, () -> host.findText("This post does not exist.") != null);
        assertTrue(host.findText("RASKILS - Error") != null && host.fragment(FragmentProfileEntryGridView.class) != null);
    }

    @Test
    public void premiumAuthorsSponsorsShowTheirLogos() {
        Host host = authorWithEntries(true);
        host.click(R.id.tv_my_sponsors_sponsors);
        // Child 1 is read as the row holding the logos, so two children must be laid out before it
        // is taken.
        await(host, () -> host.fragment(FragmentProfileSponsorGridView.class) != null
                && ((ListView) host.view(R.id.lv_grid_sponsors)).getChildCount() == 2);
        View logos = ((ListView) host.view(R.id.lv_grid_sponsors)).getChildAt(1);
        await(host, () -> imageWidth(logos.findViewById(R.id.iv_grid_1)) == 120
                && imageWidth(logos.findViewById(R.id.iv_grid_2)) == 120);
    }

    @Test
    public void ownFollowersListThoseIFollowBackAndThoseIDont() {
        String[] names = {TestApp.unique("pa"), TestApp.unique("px"), TestApp.unique("py")};
        // The followers screen reuses the entries screen's tab ids: the challenge tab lists
        // followers followed back (px) and the sticker tab those not followed back (py).
        Host host = followers(names);
        assertEquals("1", text(host.view(R.id.tv_entries_tab_number_of_challenges)));
        assertEquals("1", text(host.view(R.id.tv_entries_tab_number_of_stickers)));
        assertTrue(host.findText("@" + names[1]) != null && host.findText("@" + names[2]) == null);
        host.click(R.id.ib_entries_tab_sticker);
        await(host, () -> host.findText("@" + names[2]) != null && host.findText("@" + names[1]) == null);
    }

    @Test
    public void followersButtonsMoveTheUserBetweenTheTwoLists() {
        String[] names = {TestApp.unique("pa"), TestApp.unique("px"), TestApp.unique("py")};
        Host host = followers(names);
        int[] ids = {id(names[0]), id(names[1]), id(names[2])};
        host.click(R.id.ib_entries_tab_sticker);
        await(host, () -> followerButton(host, names[2]) != null);
        // Following py back moves it to the first list, whose count goes from 1 to 2.
        followerButton(host, names[2]).performClick();
        await(host, () -> "2".equals(text(host.view(R.id.tv_entries_tab_number_of_challenges))));
        host.click(R.id.ib_entries_tab_challenge);
        await(host, () -> followerButton(host, names[2]) != null);
        // Unfollowing px moves it out of the first list. The sticker count ends at 1: py left that
        // list and px joined it.
        followerButton(host, names[1]).performClick();
        await(host, () -> "1".equals(text(host.view(R.id.tv_entries_tab_number_of_stickers))));
        assertNull(host.findText("@" + names[1]));
        // The backend agrees: pa now follows py and no longer follows px.
        assertEquals("true", followerStatus(ids[0], ids[2]));
        assertEquals("false", followerStatus(ids[0], ids[1]));
    }

    @Test
    public void twoQuickTapsInAFollowersListMoveBothUsers() {
        String[] names = {TestApp.unique("pa"), TestApp.unique("px"), TestApp.unique("py"), TestApp.unique("pz"), TestApp.unique("pw")};
        Host host = followers(names);
        tapFollowerRows(host, 0, 1, 2); // unfollows px, pz and pw, each before the others are answered
        // Three followed back and one not become 0 and 4 after the three unfollows, and every tap
        // has to count.
        await(host, () -> "0".equals(text(host.view(R.id.tv_entries_tab_number_of_challenges)))
                && "4".equals(text(host.view(R.id.tv_entries_tab_number_of_stickers))));
        host.click(R.id.ib_entries_tab_sticker);
        tapFollowerRows(host, 1, 2, 3); // follows the three back
        // names[2] is the follower never followed back; seeing it still listed, with the sticker
        // count at 1, shows row 0 was left alone.
        await(host, () -> "3".equals(text(host.view(R.id.tv_entries_tab_number_of_challenges))) && host.findText("@" + names[2]) != null);
        assertEquals("1", text(host.view(R.id.tv_entries_tab_number_of_stickers)));
    }

    @Test
    public void premiumOwnGearShowsItsPagesWithPictures() {
        String a = TestApp.unique("pa"), gear = TestApp.unique("Board");
        int aid = account(a, true, 0);
        // Stores the gear straight on the backend with PUT /Api/Gear; the page shows its
        // description "fast " plus the gear name.
        TestApp.call("PUT", "/Api/Gear", "{type:'" + gear + "',name:'" + gear + "',brand:'b',modelyear:1,model:'m',description:'fast "
                + gear + "',sportid:0,sponsorid:0,url:'http://api.backend.example/images/logo_tide.png',buybutton:'',athletereview:'',userid:" + aid + "}");
        Host host = TestApp.signIn(a, "pw");
        skull(host, a);
        ViewPager pager = myGear(host);
        await(host, () -> gearPage(pager, 0) != null && host.findText("fast " + gear) != null
                && gear.equals(((TextView) gearPage(pager, 0).findViewById(R.id.tv_new_gear_title)).getText().toString()));
        await(host, () -> imageWidth(pager.findViewWithTag("image_view_gear0")) == 120);
        // Two pages: the stored gear and a last page for adding gear, whose title field is
        // visible.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, gearPage(pager, 1).findViewById(R.id.ed_new_gear_title).getVisibility());
    }

    @Test
    public void lockedGearShowsTheMessageForAnotherUserAndUnlocksOwnThroughPromote() {
        String b = TestApp.unique("pb"), a = TestApp.unique("pa");
        account(b, false, 1);
        int aid = TestApp.newAccount(a, "pw", 3);
        Host host = TestApp.signIn(a, "pw");
        openAuthor(host, b);
        myGear(host);
        await(host, () -> host.findText("This user has not unlocked the My Gear feature") != null);
        // Another user's locked gear offers no promote button.
        assertNull(host.view(R.id.ib_promote_user));
        skull(host, a);
        myGear(host);
        // On the own locked My Gear, ib_promote_user promotes the account and returns to the
        // profile in its premium form.
        host.click(R.id.ib_promote_user);
        await(host, () -> host.fragment(FragmentProfilePictureGridView.class) != null
                && host.view(R.id.tv_profile_full_name_premium) != null);
        assertTrue(TestApp.call("GET", "/api/User/" + aid, null).contains("\"Premium\":true"));
        assertTrue(myGear(host).isShown());
    }

    @Test
    public void addingGearWithoutTitleOrPictureShowsThePopup() {
        String a = TestApp.unique("pa");
        int aid = account(a, true, 0);
        Host host = TestApp.signIn(a, "pw");
        skull(host, a);
        ViewPager pager = myGear(host);
        await(host, () -> gearPage(pager, 0) != null);
        View page = gearPage(pager, 0);
        // With an empty title the popup asks for the type; ib_ok closes it before the second try.
        page.findViewById(R.id.ib_new_gear_add).performClick();
        await(host, () -> host.findText("Please enter the gear type") != null);
        host.click(R.id.ib_ok);
        ((EditText) page.findViewById(R.id.ed_new_gear_title)).setText("Wheels");
        page.findViewById(R.id.ib_new_gear_add).performClick();
        // With a title but no picture the second message shows, and the backend holds no gear for
        // the user ("[]").
        await(host, () -> host.findText("Please upload the gear") != null);
        assertEquals("[]", TestApp.call("GET", "/api/Gear/GetUserGearById/" + aid, null));
    }

    @Test
    public void gearWhosePictureFailsToUploadSaysSo() throws Exception {
        String a = TestApp.unique("pa");
        account(a, true, 0);
        Host host = TestApp.signIn(a, "pw");
        skull(host, a);
        ViewPager pager = myGear(host);
        await(host, () -> gearPage(pager, 0) != null);
        View page = gearPage(pager, 0);
        page.findViewById(R.id.iv_new_gear).performClick();
        TestApp.answerPicker(host, TestApp.pngFile(60, 60));
        ((EditText) page.findViewById(R.id.ed_new_gear_title)).setText("Wheels");
        // Ion's default client for the application, which the app's requests go through.
        AsyncHttpClient client = Ion.getDefault(RuntimeEnvironment.getApplication()).getHttpClient();
        SimpleMiddleware noNetworkForThePicture = new SimpleMiddleware() {
            @Override
            public Cancellable getSocket(GetSocketData data) {
                // Returning null leaves every request except the gear image upload to the other
                // middleware and the normal connection.
                if (!data.request.getUri().getPath().contains("UploadGearImage")) return null;
                // Reports the connect as failed with UnknownHostException, as a failed name lookup
                // would, so the app takes its network-error path.
                data.connectCallback.onConnectCompleted(new UnknownHostException(), null);
                // COMPLETED tells the client this middleware has handled the socket request.
                return SimpleCancellable.COMPLETED;
            }
        };
        client.insertMiddleware(noNetworkForThePicture);
        try {
            page.findViewById(R.id.ib_new_gear_add).performClick();
            await(host, () -> host.findText("Please check your network connection and try again.") != null);
        } finally {
            // Removed in finally so the middleware does not stay on the shared default Ion client
            // after the test.
            client.getMiddleware().remove(noNetworkForThePicture);
        }
    }

    // ---- steps

    /** A new account in sport 3, premium or not, with that many pictures; answers its id. */
    private static int account(String name, boolean premium, int posts) {
        int id = TestApp.newAccount(name, "pw", 3);
        if (premium) promote(id);
        // Posts are made in order, each overwriting lastPost, so it ends as the id of the last
        // one.
        for (int i = 0; i < posts; i++) lastPost = newPost(id, 3, "pic " + i, null, 0);
        return id;
    }

    /** Runs the app until done holds, for up to 15 s; fails showing the screen. */
    private static void await(Host host, BooleanSupplier done) {
        if (!host.waitFor(done, 15000)) fail(host.screen() + " " + host.texts());
    }

    /** The skull tab: ends on the own profile with its name read. */
    private static void skull(Host host, String name) {
        host.click(R.id.ib_tab_skull);
        profileOf(host, name);
    }

    /** Taps the author's name on their post in The UP; ends on their profile with its name read. */
    private static void openAuthor(Host host, String name) {
        await(host, () -> authorName(host, name) != null);
        authorName(host, name).performClick();
        profileOf(host, name);
    }

    private static void profileOf(Host host, String name) {
        // The header shows the full name in upper case, so finding it means the profile data has
        // loaded, not just the fragment.
        await(host, () -> host.fragment(FragmentProfilePictureGridView.class) != null
                && host.findText(("First" + name + " Last").toUpperCase()) != null);
    }

    private static View authorName(Host host, String name) {
        // Scans The UP's rows, each freshly built from the adapter; it answers null when the list
        // is missing or no row has the author, which keeps await polling.
        ListView list = (ListView) host.view(R.id.lv_home_post);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // The view returned belongs to a row built just for this lookup, not the one laid out
            // on screen.
            View v = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_full_name_of_uploader);
            if (v != null && text(v).equals("First" + name + " Last")) return v;
        }
        return null;
    }

    /** Signs in and opens the profile of an author who entered challenge 19 (Gritline Wheels) and sticker 37 (Summit Supply). */
    private static Host authorWithEntries(boolean premium) {
        String b = TestApp.unique("pb"), a = TestApp.unique("pa");
        int bid = account(b, premium, 0);
        // Each post is tied to an entry through the field name and id passed last.
        newPost(bid, 3, "pic 19", "challengeid", 19);
        newPost(bid, 3, "pic 37", "stickerid", 37);
        TestApp.newAccount(a, "pw", 3);
        Host host = TestApp.signIn(a, "pw");
        openAuthor(host, b);
        return host;
    }

    /** The first tile of the entries grid, made by the grid's adapter. */
    private static View tile(Host host) {
        ListView list = (ListView) host.view(R.id.lv_grid_entries);
        return list.getAdapter().getView(1, null, list).findViewById(R.id.iv_grid_1);
    }

    /** names[0] is followed by all the others, and follows names[1] and names[3..] back; signs in as names[0] and opens its followers. */
    private static Host followers(String[] names) {
        int a = TestApp.newAccount(names[0], "pw", 3), x = TestApp.newAccount(names[1], "pw", 3), y = TestApp.newAccount(names[2], "pw", 3);
        follow(x, a);
        follow(a, x);
        follow(y, a);
        // From the fourth name on, each extra user is set up like names[1]: following pa and
        // followed back.
        for (int i = 3; i < names.length; i++) {
            int other = TestApp.newAccount(names[i], "pw", 3);
            follow(other, a);
            follow(a, other);
        }
        Host host = TestApp.signIn(names[0], "pw");
        skull(host, names[0]);
        // the grid counts the followers, then splits them by the users I follow: the followers screen shows that split
        await(host, () -> String.valueOf(names.length - 1).equals(text(host.view(R.id.tv_profile_number_of_stoked)))
                && RKSyncData.followerFollowingBackArrayList.size() + RKSyncData.followerNotFollowingArrayList.size() == names.length - 1);
        // Tapping the followers label opens the followers screen, which is ready once a username
        // row shows.
        host.click(R.id.tv_profile_number_of_stoked_name);
        await(host, () -> host.fragment(FragmentProfileFollowers.class) != null && host.view(R.id.tv_follow_username) != null);
        return host;
    }

    private static View followerButton(Host host, String name) {
        TextView t = host.findText("@" + name);
        // The username text sits two levels below its row, so the row is its grandparent, and the
        // button is looked up inside that row.
        return t == null ? null : ((View) t.getParent().getParent()).findViewById(R.id.ib_follower_state);
    }

    /** Taps the follow buttons of those rows of the followers list showing, one right after the other. */
    private static void tapFollowerRows(Host host, int... rows) {
        // The followers list reuses lv_grid_entries; positions are shifted by its header count so
        // row 0 is the first follower.
        ListView list = (ListView) host.view(R.id.lv_grid_entries);
        for (int row : rows) {
            // Each tap goes to a freshly built row view, so later taps do not wait for the list to
            // redraw after the earlier ones.
            list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).findViewById(R.id.ib_follower_state).performClick();
        }
    }

    /** Opens My Gear from the profile showing; answers its pager. */
    private static ViewPager myGear(Host host) {
        await(host, () -> host.fragment(FragmentProfilePictureGridView.class) != null && host.view(R.id.tv_my_gear_gear) != null);
        host.click(R.id.tv_my_gear_gear);
        await(host, () -> host.fragment(FragmentProfileMyGear.class) != null);
        // Looks the pager up inside the My Gear fragment's own view, not the whole screen.
        return (ViewPager) host.fragment(FragmentProfileMyGear.class).getView().findViewById(R.id.vp_my_gear_gears);
    }

    private static View gearPage(ViewPager pager, int i) {
        // A page is found by the tag on its picture and is that picture's parent; it is null until
        // the page exists.
        View picture = pager.findViewWithTag("image_view_gear" + i);
        return picture == null ? null : (View) picture.getParent();
    }

    private static boolean followShows(Host host, int drawable) {
        View button = host.view(R.id.ib_profile_follow);
        // Robolectric's shadow gives the resource id the drawable was made from, which tells the
        // follow and following images apart.
        return button != null && shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId() == drawable;
    }

    private static int id(String username) {
        // Gets the account id by logging in through the API with the shared password pw.
        return new JsonParser().parse(TestApp.call("GET", "/api/account/login?login=" + username + "&password=pw", null))
                .getAsJsonObject().get("id").getAsInt();
    }

    private static int rows(ListView list) {
        // Counts only data rows: with one header and no footer, a getCount of 11 gives 10.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
