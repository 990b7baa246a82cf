/*
 * Robolectric tests of posting a picture from the camera screen, both from the camera tab and as a
 * challenge entry, then finding the post on the home list and on the profile. pickAndPost answers
 * the app's picture chooser with pngFile(320, 240), picks the sport in the camera spinner, types a
 * caption and posts, then waits for the camera screen to close; select sets a spinner row by its
 * text. After each test TestApp.quiet runs.
 */
package com.valdetia.raskils;

import static com.valdetia.raskils.TestApp.answerPicker;
import static com.valdetia.raskils.TestApp.followerStatus;
import static com.valdetia.raskils.TestApp.pngFile;
import static com.valdetia.raskils.TestApp.text;
import static com.valdetia.raskils.TestApp.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.valdetia.raskils.raskils.FragmentCamera;
import com.valdetia.raskils.raskils.FragmentGetAChallengeOrSticker;
import com.valdetia.raskils.raskils.FragmentProfileEntryGridView;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @After
    public void quiet() {
        TestApp.quiet();
    }

    @Test
    public void cameraTabPostsAChosenPictureWithItsCaptionAndTheUpShowsIt() throws Exception {
        String me = TestApp.unique("cam");
        TestApp.newAccount(me, "pw", 4);
        Host host = TestApp.signIn(me, "pw");
        host.click(R.id.ib_tab_camera);
        host.click(R.id.ib_camera_choose_existing);
        String caption = TestApp.unique("first light ");
        pickAndPost(host, "SKATEBOARD", caption);
        // A disabled The UP button is what marks it as the selected list after posting.
        assertFalse("The UP selected", host.view(R.id.ib_the_up).isEnabled());
        // The row found by its caption must name the poster as "First" + name + " Last", the name
        // form TestApp.newAccount gives.
        assertEquals("First" + me + " Last", text(waitRow(host, caption).findViewById(R.id.tv_full_name_of_uploader)));
    }

    @Test
    public void getItOnAChallengeThenChooseExistingPostsThatChallengesEntry() throws Exception {
        String me = TestApp.unique("entry");
        int meId = TestApp.newAccount(me, "pw", 1);
        Host host = TestApp.signIn(me, "pw");
        host.click(R.id.ib_tab_schwag);
        // The challenges listed depend on the sport chosen here, so BMX must be selected before
        // opening them.
        select(host, R.id.spSports, "BMX");
        host.click(R.id.ib_pre_schwag_challenges);
        waitRow(host, "Park Line").findViewById(R.id.ib_get_it_in_challenge).performClick();
        assertTrue(host.waitFor(() -> "true".equals(followerStatus(meId, 502)), 10000)); // follows Park Line's sponsor
        host.click(R.id.ib_pre_camera_choose_existing);
        // Opening the camera from the challenge must label it as an entry, so the post below is
        // tied to Park Line.
        assertEquals("ENTRY FOR THE CHALLENGE", text(host.view(R.id.tv_camera_entry)));
        String caption = TestApp.unique("park line run ");
        pickAndPost(host, "BMX", caption);

        View row = waitRow(host, caption);
        // The feed row's badge must say the post entered a challenge; the challenge's kind is not
        // fixed by the test.
        assertTrue(text(row.findViewById(R.id.tv_challenge_or_sticker)).matches("Entered a .+ Challenge"));
        row.findViewById(R.id.ib_challenge_or_sticker).performClick();
        assertTrue(host.waitFor(() -> host.fragment(FragmentGetAChallengeOrSticker.class) != null, 5000));
        assertEquals("Park Line", text(host.view(R.id.tv_challenge_or_sticker_name)));
        // The challenge page must list this entry too.
        waitRow(host, caption);

        host.click(R.id.ib_tab_skull);
        // Polls the profile until its entries count reads 1.
        assertTrue(host.waitFor(() -> "1".equals(text(host.view(R.id.tv_profile_number_of_entries))), 10000));
        host.click(R.id.tv_profile_number_of_entries_name);
        assertTrue(host.waitFor(() -> host.fragment(FragmentProfileEntryGridView.class) != null, 10000));
        assertEquals("1", text(host.view(R.id.tv_entries_tab_number_of_challenges)));
        // The first grid cell is the only entry, so clicking it must open the post with this
        // caption.
        host.view(R.id.iv_grid_1).performClick();
        assertTrue(host.texts().toString(), host.waitForText(caption));
    }

    @Test
    public void postingWithoutAPictureShowsThePopup() {
        String me = TestApp.unique("nopic");
        TestApp.newAccount(me, "pw", 4);
        Host host = TestApp.signIn(me, "pw");
        host.click(R.id.ib_tab_camera);
        host.click(R.id.ib_camera_post);
        // Posting with no picture chosen must raise this popup instead of posting.
        assertTrue(host.texts().toString(), host.waitForText("RASKILS - No Picture"));
    }

    /** Answers the app's picture chooser with a PNG file, picks the sport, types the caption and posts; ends on the home screen. */
    private static void pickAndPost(Host host, String sport, String caption) throws Exception {
        // Must run while the camera screen is open, before the sport and caption are set.
        answerPicker(host, pngFile(320, 240));
        select(host, R.id.sp_camera_sports, sport);
        host.type(R.id.et_camera_caption, caption);
        host.click(R.id.ib_camera_post);
        // The camera fragment disappearing marks a finished post; 15 s covers the upload.
        assertTrue(host.texts().toString(), host.waitFor(() -> host.fragment(FragmentCamera.class) == null, 15000));
    }

    /** Picks the row named name in the spinner, as the user would (the app keeps the last choice in static fields). */
    private static void select(Host host, int spinner, String name) {
        Spinner s = (Spinner) host.view(spinner);
        // Compares with String.equals, so a spinner whose items are not Strings never matches;
        // with no match the selection stays, with two matches the last wins.
        for (int i = 0; i < s.getCount(); i++) if (name.equals(s.getItemAtPosition(i))) s.setSelection(i);
        // The 200 ms pause lets the selection listener run before the caller goes on.
        host.settle(200);
    }
}
