package com.valdetia.raskils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import com.valdetia.raskils.raskils.FragmentCamera;
import com.valdetia.raskils.raskils.FragmentGetAChallengeOrSticker;
import com.valdetia.raskils.raskils.FragmentProfileEntryGridView;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Test
    public void cameraTabPostsAChosenPictureWithItsCaptionAndTheUpShowsIt() throws Exception {
        String me = TestApp.unique("cam");
        TestApp.newAccount(me, "pw", 4);
        Host host = TestApp.signIn(me, "pw");
        host.click(R.id.ib_tab_camera);
        host.click(R.id.ib_camera_choose_existing);
        String caption = TestApp.unique("first light ");
        pickAndPost(host, "SKATEBOARD", caption);
        assertFalse("The UP selected", host.view(R.id.ib_the_up).isEnabled());
        assertEquals("First" + me + " Last", HomeTest.text(HomeTest.waitRow(host, caption).findViewById(R.id.tv_full_name_of_uploader)));
    }

    @Test
    public void getItOnAChallengeThenChooseExistingPostsThatChallengesEntry() throws Exception {
        String me = TestApp.unique("entry");
        int meId = TestApp.newAccount(me, "pw", 1);
        Host host = TestApp.signIn(me, "pw");
        host.click(R.id.ib_tab_schwag);
        select(host, R.id.spSports, "BMX");
        host.click(R.id.ib_pre_schwag_challenges);
        HomeTest.waitRow(host, "Park Line").findViewById(R.id.ib_get_it_in_challenge).performClick();
        assertTrue(host.waitFor(() -> "true".equals(RaskilsTest.status(meId, 502)), 10000)); // follows Park Line's sponsor
        host.click(R.id.ib_pre_camera_choose_existing);
        assertEquals("ENTRY FOR THE CHALLENGE", HomeTest.text(host.view(R.id.tv_camera_entry)));
        String caption = TestApp.unique("park line run ");
        pickAndPost(host, "BMX", caption);

        View row = HomeTest.waitRow(host, caption);
        assertTrue(HomeTest.text(row.findViewById(R.id.tv_challenge_or_sticker)).matches("Entered a .+ Challenge"));
        row.findViewById(R.id.ib_challenge_or_sticker).performClick();
        assertTrue(host.waitFor(() -> host.fragment(FragmentGetAChallengeOrSticker.class) != null, 5000));
        assertEquals("Park Line", HomeTest.text(host.view(R.id.tv_challenge_or_sticker_name)));
        HomeTest.waitRow(host, caption);

        host.click(R.id.ib_tab_skull);
        assertTrue(host.waitFor(() -> host.view(R.id.tv_profile_number_of_entries_name) != null, 10000));
        host.click(R.id.tv_profile_number_of_entries_name);
        assertTrue(host.waitFor(() -> host.fragment(FragmentProfileEntryGridView.class) != null, 10000));
        assertEquals("1", HomeTest.text(host.view(R.id.tv_entries_tab_number_of_challenges)));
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
        assertTrue(host.texts().toString(), host.waitForText("RASKILS - No Picture"));
    }

    /** Answers the app's picture chooser with a PNG file, picks the sport, types the caption and posts; ends on the home screen. */
    private static void pickAndPost(Host host, String sport, String caption) throws Exception {
        assertTrue("picker started", host.waitFor(() -> !host.external.isEmpty(), 5000));
        File png = File.createTempFile("pick", ".png");
        Files.copy(Paths.get("stubs/backend/images/post_1.png"), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(host.activity()).receiveResult(host.external.remove(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        select(host, R.id.sp_camera_sports, sport);
        host.type(R.id.et_camera_caption, caption);
        host.click(R.id.ib_camera_post);
        assertTrue(host.texts().toString(), host.waitFor(() -> host.fragment(FragmentCamera.class) == null, 15000));
    }

    /** Picks the row named name in the spinner, as the user would (the app keeps the last choice in static fields). */
    private static void select(Host host, int spinner, String name) {
        Spinner s = (Spinner) host.view(spinner);
        for (int i = 0; i < s.getCount(); i++) if (name.equals(s.getItemAtPosition(i))) s.setSelection(i);
        host.settle(200);
    }
}
