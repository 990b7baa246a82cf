/*
 * Drives the signed-in main screen under Robolectric against the backend. Each test makes fresh
 * accounts through TestApp, signs in to get a Host, then clicks tabs and buttons and waits for the
 * expected fragment, text or backend value. The tab helper clicks a button and fails unless the
 * named fragment appears within ten seconds. The premium and profile helpers promote an account
 * and read its user JSON from /api/User. Every test starts from TestApp.freshProcess and ends with
 * TestApp.quiet, and the Contacts provider answers every contacts query with one row.
 */
package com.valdetia.raskils;

import static com.valdetia.raskils.TestApp.answerPicker;
import static com.valdetia.raskils.TestApp.facebookUser;
import static com.valdetia.raskils.TestApp.imageWidth;
import static com.valdetia.raskils.TestApp.pngFile;
import static com.valdetia.raskils.TestApp.promote;
import static com.valdetia.raskils.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdetia.raskils.adapter.ChallengeAdapter;
import com.valdetia.raskils.raskils.*;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void freshProcess() {
        // Runs before every test, because the tests read static state such as RKSyncData and
        // ChallengeAdapter.popupPreCameraWindow and depend on what freshProcess sets up.
        TestApp.freshProcess();
    }

    @After
    public void quiet() {
        TestApp.quiet();
    }

    @Test
    public void opensOnTheUpAndEachTabOpensItsScreen() {
        String name = TestApp.unique("main");
        int me = TestApp.newAccount(name, "pw", 7);
        // Reads The UP for the new account straight from the backend before signing in, so the
        // test knows which post text the app must show first.
        JsonArray up = new JsonParser().parse(TestApp.call("GET", "/api/TheUP/" + me, null)).getAsJsonArray();
        String first = up.get(0).getAsJsonObject().get("text").getAsString();
        Host host = TestApp.signIn(name, "pw");
        // waitFor answers false once its 15000 ms limit runs out, which fails the assert with this
        // message.
        assertTrue("The UP's first post shows", host.waitFor(() -> host.findText(first) != null, 15000));
        // The UP's button being disabled is taken to mean The UP is the selected screen.
        assertFalse("The UP selected", host.view(R.id.ib_the_up).isEnabled());
        // Tabs are visited in this order, each click replacing the fragment shown before it.
        tab(host, R.id.ib_tab_camera, FragmentCamera.class);
        tab(host, R.id.ib_tab_raskils, FragmentRaskils.class);
        tab(host, R.id.ib_tab_skull, FragmentProfilePictureGridView.class);
        tab(host, R.id.ib_tab_home, FragmentHome.class);
        tab(host, R.id.ib_tab_schwag, FragmentPreSchwag.class);
    }

    @Test
    public void backReturnsToScreenBeforeAndDismissesPreCameraPopup() {
        String name = TestApp.unique("back");
        TestApp.newAccount(name, "pw", 7);
        Host host = TestApp.signIn(name, "pw");
        // Home, then pre-schwag, then swag builds up three screens that the back presses below
        // unwind one at a time.
        tab(host, R.id.ib_tab_schwag, FragmentPreSchwag.class);
        tab(host, R.id.ib_pre_schwag_challenges, FragmentSwag.class);
        assertTrue(host.waitFor(() -> host.view(R.id.ib_get_it_in_challenge) != null, 15000));
        host.click(R.id.ib_get_it_in_challenge);
        // The popup is read through the adapter's static field rather than looked up in the
        // screen's views.
        assertTrue("pre-camera popup", ChallengeAdapter.popupPreCameraWindow.isShowing());
        // This first back press must only dismiss the popup and leave FragmentSwag showing.
        host.back();
        assertFalse("popup dismissed", ChallengeAdapter.popupPreCameraWindow.isShowing());
        assertTrue(host.fragment(FragmentSwag.class) != null);
        host.back();
        assertTrue(host.waitFor(() -> host.fragment(FragmentPreSchwag.class) != null, 5000));
        host.back();
        assertTrue(host.waitFor(() -> host.fragment(FragmentHome.class) != null, 5000));
    }

    @Test
    public void profilePictureRequest6UploadsAndShowsIt() throws Exception {
        String name = TestApp.unique("pic");
        // premium creates and promotes the account, and the wait below looks for the premium form
        // of the profile's follow button.
        int me = premium(name);
        Host host = TestApp.signIn(name, "pw");
        tab(host, R.id.ib_tab_skull, FragmentProfilePictureGridView.class);
        assertTrue(host.waitFor(() -> host.view(R.id.ib_profile_follow_premium) != null, 15000));
        // The backend's current Profileimage value is kept so the upload can be detected as a
        // change to it.
        String before = profile(me).get("Profileimage").getAsString();
        host.click(R.id.iv_profile_image);
        // answerPicker answers the chooser the tap opened with a 40x30 PNG and returns the intent
        // it answered, so its chooser action shows the tap opened a picker.
        assertEquals(Intent.ACTION_CHOOSER, answerPicker(host, pngFile(40, 30)).getAction());
        assertTrue("uploaded", host.waitFor(() -> !profile(me).get("Profileimage").getAsString().equals(before), 15000));
        ImageView iv = (ImageView) host.view(R.id.iv_profile_image);
        // Width 40 matches the PNG sent, so the view shows the uploaded picture and not the old
        // one.
        assertTrue("shows the new picture", host.waitFor(() -> imageWidth(iv) == 40, 15000));
    }

    @Test
    public void addingGearListsItWithItsPicture() throws Exception {
        String name = TestApp.unique("gear");
        int me = premium(name);
        Host host = TestApp.signIn(name, "pw");
        tab(host, R.id.ib_tab_skull, FragmentProfilePictureGridView.class);
        // the profile has loaded as premium before My Gear opens
        assertTrue(host.waitFor(() -> host.view(R.id.rlProfilePremium) != null && host.view(R.id.tv_my_gear_my) != null, 15000));
        tab(host, R.id.tv_my_gear_my, FragmentProfileMyGear.class);
        assertTrue(host.waitFor(() -> host.view(R.id.ib_new_gear_add) != null, 15000));
        host.click(R.id.iv_new_gear);
        // The 50-pixel width of this PNG is what the pager check below looks for.
        assertEquals(Intent.ACTION_CHOOSER, answerPicker(host, pngFile(50, 20)).getAction());
        String title = TestApp.unique("board");
        host.type(R.id.ed_new_gear_title, title);
        host.click(R.id.ib_new_gear_add);
        ViewPager pager = (ViewPager) host.view(R.id.vp_my_gear_gears);
        // Finds the first gear page by its picture's tag, image_view_gear0, and reads the title
        // view beside it; the title and the picture width must both match before the wait ends.
        assertTrue("gear listed with its picture", host.waitFor(() -> {
            View picture = pager.findViewWithTag("image_view_gear0");
            TextView shown = ((View) picture.getParent()).findViewById(R.id.tv_new_gear_title);
            return title.equals(shown.getText().toString()) && imageWidth(picture) == 50;
        }, 15000));
        // The title must also be stored on the backend under this user.
        assertTrue(TestApp.call("GET", "/api/Gear/GetUserGearById/" + me, null).contains(title));
    }

    @Test
    public void contactsReachTheFollowListAndSearch() {
        String name = TestApp.unique("friend");
        TestApp.newAccount(name, "pw", 7);
        // name is static and read by the provider's query, so it is set before the provider is
        // registered and before the screen asks for contacts.
        Contacts.name = "First" + name + " Last";
        // Registers Contacts under the system contacts authority, so the app's contact queries are
        // answered by it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        String me = TestApp.unique("me");
        TestApp.newAccount(me, "pw", 7);
        Host host = TestApp.signIn(me, "pw");
        tab(host, R.id.ib_tab_raskils, FragmentRaskils.class);
        tab(host, R.id.ib_raskils_the_follow, FragmentFollow.class);
        host.click(R.id.ll_follow_invite_contacts);
        // listed joins a row's texts, each followed by "|", so this matches the name and then the
        // number as neighbouring texts in one row.
        assertTrue("contact listed", host.waitFor(() -> listed(host, Contacts.name + "|555-0101|"), 5000));
        host.click(R.id.ib_back_from_results);
        host.click(R.id.ll_follow_find_contacts);
        // Find Contacts matches the contact against app users, so the friend's username shows
        // between separators.
        assertTrue("contact found", host.waitFor(() -> listed(host, "|" + name + "|"), 15000));
    }

    @Test
    public void settingsKeepTheirValuesLinkFacebookAndLogOut() throws Exception {
        String name = TestApp.unique("set");
        int me = TestApp.newAccount(name, "pw", 7);
        String fbid = TestApp.unique("fb");
        facebookUser(fbid, "F B", "");
        // The finally block clears the raskils.facebook property whatever the outcome, so it does
        // not reach the tests that run after this one.
        try {
            Host host = settings(TestApp.signIn(name, "pw"));
            ToggleButton save = (ToggleButton) host.view(R.id.tb_settings_save_pics_to_phone);
            // Save pics starts checked; one click turns it off, and the restart below must keep it
            // off.
            assertTrue(save.isChecked());
            host.click(R.id.tb_settings_save_pics_to_phone);
            host.click(R.id.tb_settings_link_to_facebook);
            ToggleButton link = (ToggleButton) host.view(R.id.tb_settings_link_to_facebook);
            // Waits until the link toggle is both enabled and checked.
            assertTrue("linked", host.waitFor(() -> link.isEnabled() && link.isChecked(), 15000));
            // The backend must hold the Facebook id set up above for this user.
            assertEquals(fbid, profile(me).get("FBID").getAsString());

            RKSyncData.savePicsToPhone = true; // a restart starts from the start values
            RKSyncData.linkedToFacebook = false;
            // The restart shows the saved settings, not the values just put back in RKSyncData.
            Host again = settings(restart());
            assertFalse("save pics kept off", ((ToggleButton) again.view(R.id.tb_settings_save_pics_to_phone)).isChecked());
            assertTrue("link kept on", ((ToggleButton) again.view(R.id.tb_settings_link_to_facebook)).isChecked());

            again.click(R.id.btn_settings_log_out);
            assertTrue(again.waitFor(() -> again.activity() instanceof LoginActivity, 15000));
            again.click(R.id.ib_sign_in);
            again.click(R.id.ib_login_with_facebook);
            // The Facebook sign-in must arrive at the same user id, which shows the stored FBID is
            // what the sign-in matches.
            assertTrue("Facebook sign-in opens it", again.waitFor(() -> again.activity() instanceof MainActivity
                    && RKSyncData.currentUser.getUserId() == me, 15000));
        } finally {
            System.clearProperty("raskils.facebook");
        }
    }

    /**
     * Launches a new Host and waits up to 20 s for home; there is no sign-in here, so the earlier
     * session has to carry over.
     */
    private static Host restart() {
        Host host = Host.launch();
        assertTrue(host.waitFor(() -> host.fragment(FragmentHome.class) != null, 20000));
        return host;
    }

    /** From home, the own profile's edit button opens the settings. */
    private static Host settings(Host host) {
        tab(host, R.id.ib_tab_skull, FragmentProfilePictureGridView.class);
        // The profile shows the first name in upper case, and waiting for it makes sure the
        // profile has loaded before its button is pressed.
        assertTrue(host.waitFor(() -> host.findText(RKSyncData.currentUser.getFirstName().toUpperCase()) != null, 15000));
        tab(host, R.id.ib_profile_follow, FragmentSettings.class);
        return host;
    }

    private static void tab(Host host, int button, Class<? extends Fragment> screen) {
        host.click(button);
        // The failure message names the expected fragment and host.screen(), which tells what is
        // showing instead.
        assertTrue(screen.getSimpleName() + " showing, not " + host.screen(),
                host.waitFor(() -> host.fragment(screen) != null, 10000));
    }

    private static int premium(String name) {
        int id = TestApp.newAccount(name, "pw", 7);
        promote(id);
        return id;
    }

    /**
     * Reads the backend on every call, so a wait that calls this sees fresh values each time.
     */
    private static JsonObject profile(int id) {
        return new JsonParser().parse(TestApp.call("GET", "/api/User/" + id, null)).getAsJsonObject();
    }

    /** Whether a row of the screen's list shows the texts (each followed by "|"). */
    private static boolean listed(Host host, String texts) {
        // view answers null while the screen has no list yet; the loop guard then answers false so
        // waitFor keeps trying.
        ListView list = (ListView) host.view(android.R.id.list);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built anew from the adapter with no recycled view, so rows off screen
            // are checked too.
            if (texts(list.getAdapter().getView(i, null, list)).contains(texts)) return true;
        }
        return false;
    }

    /** The device's contacts: one person with a phone number. */
    public static class Contacts extends ContentProvider {
        /**
         * Set by a test before the provider is registered.
         */
        static String name;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, selection and order and answers one row of name then number.
         * MatrixCursor rejects a row whose length differs from the column count, so a query must
         * ask for exactly two columns in that order.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[] {name, "555-0101"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are not supported here, so insert, delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
