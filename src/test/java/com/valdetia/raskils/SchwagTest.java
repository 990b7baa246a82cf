/*
 * Robolectric tests of the Schwag tab and of the challenge or sticker screen, driven through
 * host.Host, with accounts and posts made straight on the backend replacement by TestApp. Each
 * test makes its own user, so names from TestApp.unique keep tests apart. Steps click a view and
 * then wait up to a time limit for a fragment or list row, and only then check texts, toasts or
 * the backend's follow status.
 */
package com.valdetia.raskils;

import static com.valdetia.raskils.TestApp.followerStatus;
import static com.valdetia.raskils.TestApp.newPost;
import static com.valdetia.raskils.TestApp.scrollUntil;
import static com.valdetia.raskils.TestApp.shows;
import static com.valdetia.raskils.TestApp.text;
import static com.valdetia.raskils.TestApp.theUp;
import static com.valdetia.raskils.TestApp.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonParser;
import com.valdetia.raskils.model.Post;
import com.valdetia.raskils.raskils.FragmentGetAChallengeOrSticker;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.FragmentPreSchwag;
import com.valdetia.raskils.raskils.FragmentSwag;

import host.Host;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SchwagTest {
    /**
     * Runs after every test, so requests still in flight cannot answer into the next test's
     * screens.
     */
    @After
    public void quiet() {
        TestApp.quiet();
    }

    @Test
    public void schwagListsTheChosenSportsChallengesOrStickersAndReloadsOnAnotherSport() {
        // Sport 7 becomes the account's sport and spinner position 6; Dawn Patrol and Barrel
        // Hunter must list, the sport-4 challenge must not.
        Host host = schwag(7);
        host.click(R.id.ib_pre_schwag_challenges);
        waitRow(host, "Dawn Patrol");
        assertTrue(shows(host, "Barrel Hunter"));
        assertFalse(shows(host, "Stair Set Showdown"));

        // Changing the Swag spinner to sport 4 (position 3) must reload the list, dropping sport
        // 7's rows.
        pick(host, R.id.spSwagPickSport, 4);
        waitRow(host, "Stair Set Showdown");
        assertFalse(shows(host, "Dawn Patrol"));
        host.back();
        // Back must land on the pre-Schwag chooser again, and the stickers list it opens must hold
        // none of the challenge rows loaded before.
        assertTrue(host.waitFor(() -> host.fragment(FragmentPreSchwag.class) != null, 10000));
        host.click(R.id.ib_pre_schwag_stickers);
        waitRow(host, "Kickflip Club");
        assertFalse(shows(host, "Stair Set Showdown"));
        assertFalse(shows(host, "Tidewater Wave"));
    }

    @Test
    public void eventsShowsFeatureComingSoon() {
        Host host = schwag(1);
        host.click(R.id.ib_pre_schwag_events);
        // Only a toast answers Events; the chooser must stay the current fragment.
        assertEquals("Feature coming soon!", ShadowToast.getTextOfLatestToast());
        assertNotNull(host.fragment(FragmentPreSchwag.class));
    }

    @Test
    public void aStickerShowsItsHeaderAndEntriesPagesOnScrollWithoutRepeatsAndBackReturnsToTheList() {
        int me = TestApp.newAccount(TestApp.unique("sun"), "pw", 8);
        // Counts the sticker-39 entries already on the backend (first 30) so the loop below tops
        // them up to 27; with 5 present it adds 22 posts.
        int have = new JsonParser().parse(TestApp.call("GET", "/api/UserSticker/PostPaging/39?count=0&limit=30", null)).getAsJsonArray().size();
        for (int i = have; i < 27; i++) newPost(me, 8, "sun " + i, "stickerid", 39);
        Host host = schwag(8);
        host.click(R.id.ib_pre_schwag_stickers);
        waitRow(host, "Summit Sun").findViewById(R.id.tv_challenge_name).performClick();
        assertTrue(host.waitFor(() -> host.fragment(FragmentGetAChallengeOrSticker.class) != null, 10000));
        assertEquals("Summit Sun", text(host.view(R.id.tv_challenge_or_sticker_name)));
        assertEquals("Good vibes.", text(host.view(R.id.tv_challenge_or_sticker_description)));
        assertEquals("LIFESTYLE", text(host.view(R.id.tv_sport_challenge_sticker)));

        ListView list = (ListView) host.view(R.id.lv_get_a_challenge_or_sticker);
        // The first load must settle at 26 rows before more are added, so the next page is fetched
        // after the backend changes.
        assertTrue(host.waitFor(() -> list.getCount() == 26, 15000));
        newPost(me, 8, "sun newest", "stickerid", 39); // the next page now starts with an entry already shown
        // Scrolls a row at a time until the list grows past its first load.
        assertTrue("next page", scrollUntil(host, list, () -> list.getCount() > 26));
        Set<Integer> ids = new HashSet<>();
        // Row 0 is skipped; a Post id that Set.add has already seen fails the test, so the newest
        // post shifting the next page must not repeat an entry.
        for (int i = 1; i < list.getCount(); i++) assertTrue("repeated", ids.add(((Post) list.getItemAtPosition(i)).getId()));

        list.setSelection(0);
        host.settle(300);
        // The list is put back on its first row and left to settle before back is clicked; back
        // must return to the Swag list.
        host.click(R.id.ib_back_from_challenge_or_sticker);
        assertTrue(host.waitFor(() -> host.fragment(FragmentSwag.class) != null, 10000));
        waitRow(host, "Summit Sun");
    }

    @Test
    public void aPostsBadgeOpensItsChallengeWhoseGetItFollowsTheSponsorAndOpensThePreCameraPopupAndBackReturnsHome() {
        String me = TestApp.unique("badge");
        int meId = TestApp.newAccount(me, "pw", 1);
        String caption = TestApp.unique("park line entry ");
        // Another user's post, entered in challenge 15; theUp below shows the feed that holds it.
        newPost(TestApp.newAccount(TestApp.unique("rider"), "pw", 1), 1, caption, "challengeid", 15);
        Host host = TestApp.signIn(me, "pw");
        theUp(host);
        // Round 0 uses Get it and comes home; round 1 only checks that the badge still opens Park
        // Line.
        for (int round = 0; round < 2; round++) {
            waitRow(host, caption).findViewById(R.id.ib_challenge_or_sticker).performClick();
            assertTrue(host.waitFor(() -> host.fragment(FragmentGetAChallengeOrSticker.class) != null, 10000));
            assertEquals("Park Line", text(host.view(R.id.tv_challenge_or_sticker_name)));
            if (round == 1) break;

            host.click(R.id.ib_get_it_in_challenge_or_sticker);
            assertNotNull(host.view(R.id.ib_pre_camera_choose_existing));
            // Get it must open the pre-camera popup and, on the backend, make this user follow the
            // sponsor; the status is polled because the follow arrives later.
            assertTrue(host.waitFor(() -> "true".equals(followerStatus(meId, 502)), 10000)); // 502: Park Line's sponsor
            host.back();
            // Back closes only the popup, leaving the challenge screen and its entry row.
            assertNull(host.view(R.id.ib_pre_camera_choose_existing));
            waitRow(host, caption);
            ((ListView) host.view(R.id.lv_get_a_challenge_or_sticker)).setSelection(0);
            host.settle(300);
            host.click(R.id.ib_back_from_challenge_or_sticker);
            assertTrue(host.waitFor(() -> host.fragment(FragmentHome.class) != null, 10000));
        }
    }

    /** Signs in a new user and opens the Schwag tab on that sport (1..8) of its spinner. */
    private static Host schwag(int sport) {
        String me = TestApp.unique("schwag");
        TestApp.newAccount(me, "pw", sport);
        Host host = TestApp.signIn(me, "pw");
        host.click(R.id.ib_tab_schwag);
        assertTrue(host.waitFor(() -> host.fragment(FragmentPreSchwag.class) != null, 10000));
        // The sport also goes on the pre-Schwag spinner; the account has only this one sport.
        pick(host, R.id.spSports, sport);
        return host;
    }

    /** Chooses the sport (1..8) on the spinner, as a finger would. */
    private static void pick(Host host, int spinner, int sport) {
        ((Spinner) host.view(spinner)).setSelection(sport - 1);
        // A sport of 1 to 8 maps to spinner positions 0 to 7; the 300 ms settle gives the app time
        // to react before callers check the screen.
        host.settle(300);
    }
}
