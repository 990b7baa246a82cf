/*
 * Robolectric tests that run the app's account screens through a Host handle, clicking and typing
 * into views, then check the screen shown, the saved user read back through a new MyDBHandler and
 * the backend's answers from TestApp.call. Accounts are made for each test with TestApp.newAccount
 * under names built by TestApp.unique. Before each test TestApp.freshProcess runs; after it the
 * raskils.facebook system property is cleared and TestApp.quiet runs. The Facebook tests choose
 * the Facebook identity with facebookUser before clicking a Facebook button.
 */
package com.valdetia.raskils;

import static com.valdetia.raskils.TestApp.facebookUser;
import static com.valdetia.raskils.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.valdetia.raskils.model.User;
import com.valdetia.raskils.raskils.FragmentChallengeSticker;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.FragmentProfilePictureGridView;
import com.valdetia.raskils.raskils.FragmentProfileSponsorGridView;
import com.valdetia.raskils.raskils.LoginActivity;
import com.valdetia.raskils.raskils.PickSportsActivity;
import com.valdetia.raskils.raskils.RKSyncData;
import com.valdetia.raskils.sqlite.MyDBHandler;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 4: start, sign in, sign up, Facebook sign-in and sign-up, pick sports, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void freshProcess() {
        // Runs before each test; the tests below assume no saved user unless they save one
        // themselves, as startWithNoSavedUserOpensLogin relies on.
        TestApp.freshProcess();
    }

    @After
    public void defaultFacebookUser() {
        // Clears the property that facebookUser calls may leave set, so the next test does not
        // inherit the Facebook identity chosen here.
        System.clearProperty("raskils.facebook");
        TestApp.quiet();
    }

    private static MyDBHandler db() {
        // Each call builds a new handler, so every read goes back to the stored data as the app
        // has written it so far.
        return new MyDBHandler(RuntimeEnvironment.getApplication(), null, null, MyDBHandler.DATABASE_VERSION);
    }

    /** Launches with this account saved, as a sign-in of an earlier run leaves it. */
    private static Host launchSaved(String name, String password, int... sports) {
        int id = TestApp.newAccount(name, password, sports);
        // The saved row carries the backend account's id, name and password, so the launch below
        // starts as a user who signed in before; sports are given only to the backend account.
        db().addSavedUser(new User(name, password, name + "@example.com", "First" + name, "Last", "", id, false));
        return Host.launch();
    }

    private static boolean showing(Host host, Class<?> activity) {
        // Used inside waitFor conditions, so the current activity is read again on each check
        // rather than once.
        return activity.isInstance(host.activity());
    }

    /** Launches with no saved user and opens the login screen's popup of that button. */
    private static Host popup(int button) {
        Host host = Host.launch();
        // 15 s covers the app's start-up before the login screen shows.
        assertTrue(host.waitFor(() -> showing(host, LoginActivity.class), 15000));
        // The same button ids submit inside the popup, so callers click this id again after
        // typing, as signInRefusesEmptyFieldAndWrongPassword does with ib_sign_in.
        host.click(button);
        return host;
    }

    @Test
    public void startWithNoSavedUserOpensLogin() {
        Host host = Host.launch();
        assertTrue(host.waitFor(() -> showing(host, LoginActivity.class), 15000));
        // Both entry buttons must be present on the login screen.
        assertTrue(host.view(R.id.ib_sign_in) != null && host.view(R.id.ib_sign_up) != null);
    }

    @Test
    public void startWithSavedUserFetchesSportsAndOpensHome() {
        Host host = launchSaved(TestApp.unique("start"), "pw", 6);
        // host.screen() is the failure message, so a timeout reports what was on screen; sport 6
        // is expected to show as SNOWBOARD below.
        assertTrue(host.screen(), host.waitFor(() -> host.fragment(FragmentHome.class) != null, 20000));
        assertEquals("SNOWBOARD", text(host.view(R.id.tv_sports)));
    }

    @Test
    public void signInWithRightPairSavesUserAndOpensHome() {
        String name = TestApp.unique("signin");
        int id = TestApp.newAccount(name, "secret", 3);
        TestApp.signIn(name, "secret");
        // The user id saved locally must be the id the backend returned when the account was made.
        assertEquals(id, db().getSavedUser().getUserId());
        assertEquals(name, db().getSavedUser().getUsername());
    }

    @Test
    public void signInSendsAPasswordWithAmpersandPlusAndHashWhole() {
        String name = TestApp.unique("signin");
        // The characters &, + and # have meaning in a URL query, so sign-in succeeds only if the
        // password reaches the backend whole.
        TestApp.newAccount(name, "a&b+c#d", 3);
        TestApp.signIn(name, "a&b+c#d");
        assertEquals(name, db().getSavedUser().getUsername());
    }

    @Test
    public void signInRefusesEmptyFieldAndWrongPassword() {
        String name = TestApp.unique("wrongpw");
        TestApp.newAccount(name, "right");
        Host host = popup(R.id.ib_sign_in);
        host.type(R.id.ed_username, name);
        // The password field is still empty here, so this click must give the input error, not a
        // wrong-password answer.
        host.click(R.id.ib_sign_in);
        assertTrue(host.waitForText("RASKILS - Input Error"));
        host.type(R.id.ed_password, "wrong");
        host.click(R.id.ib_sign_in);
        assertTrue(host.waitForText("RASKILS - Wrong Password"));
        assertTrue(showing(host, LoginActivity.class));
        // Neither refusal may save a user.
        assertNull(db().getSavedUser());
    }

    @Test
    public void signUpCreatesAccountAndOpensPickSports() {
        String name = TestApp.unique("signup");
        Host host = popup(R.id.ib_sign_up);
        host.type(R.id.ed_email, name + "@example.com");
        host.type(R.id.ed_username, name);
        host.type(R.id.ed_password, "pw1");
        host.type(R.id.ed_retype_password, "pw1");
        host.type(R.id.ed_first_name, "Ann");
        host.type(R.id.ed_last_name, "Lee");
        host.click(R.id.ib_sign_up);
        // The texts on screen are the failure message, so a stuck sign-up shows what the popup
        // said.
        assertTrue(host.texts().toString(), host.waitFor(() -> showing(host, PickSportsActivity.class), 20000));
        // The backend answers "1" once the name is taken, proving the account was made there.
        assertEquals("1", TestApp.call("GET", "/api/Profile/UsernameInUse/" + name, null));
        assertEquals(name, db().getSavedUser().getUsername());
    }

    @Test
    public void signUpRefusesTakenNameMissingFieldAndUnequalPasswords() {
        String taken = TestApp.unique("taken");
        TestApp.newAccount(taken, "pw");
        Host host = popup(R.id.ib_sign_up);
        // Focus moves from the username to the password field, which is what makes the app check
        // the name against the backend.
        host.view(R.id.ed_username).requestFocus();
        host.type(R.id.ed_username, taken);
        host.view(R.id.ed_password).requestFocus();
        assertTrue(host.waitForText("Someone Beat You To It"));

        host.type(R.id.ed_username, TestApp.unique("free"));
        host.type(R.id.ed_password, "a");
        host.type(R.id.ed_retype_password, "a");
        host.click(R.id.ib_sign_up);
        // Email, first and last name are still empty, so this refusal comes before any password
        // comparison.
        assertTrue(host.waitForText("fill in ALL the boxes"));
        host.type(R.id.ed_email, "x@example.com");
        host.type(R.id.ed_first_name, "Ann");
        host.type(R.id.ed_last_name, "Lee");
        // All fields are now filled but the two passwords differ ("a" and "b").
        host.type(R.id.ed_retype_password, "b");
        host.click(R.id.ib_sign_up);
        assertTrue(host.waitForText("Your passwords must match"));
        // The title of the refusal popup must still be on screen and the login screen must not
        // have been left.
        assertTrue(host.findText("RASKILS - Missing Info") != null && showing(host, LoginActivity.class));
    }

    @Test
    public void facebookSignInOpensOnlyALinkedAccount() throws Exception {
        String name = TestApp.unique("fbin");
        int id = TestApp.newAccount(name, "pw", 4);
        String fbid = TestApp.unique("fb");
        // Links fbid to the account on the backend; the Facebook user chosen next has a different
        // id, so no account matches it.
        TestApp.call("GET", "/api/Profile/SaveFBToken/" + id + "?fbtoken=tok&fbid=" + fbid, null);
        facebookUser(TestApp.unique("fbnone"), "Nobody Here", "nobody@example.com");
        Host host = popup(R.id.ib_sign_in);
        host.click(R.id.ib_login_with_facebook);
        assertTrue(host.waitForText("link your account"));

        facebookUser(fbid, "Linked Rider", name + "@example.com");
        // The same Host is reused; the button is clicked again without reopening the popup, now
        // with the linked Facebook id.
        host.click(R.id.ib_login_with_facebook);
        assertTrue(host.texts().toString(), host.waitFor(() -> host.fragment(FragmentHome.class) != null, 20000));
        assertEquals(id, db().getSavedUser().getUserId());
        // Sport 4 of the linked account shows as SKATEBOARD.
        assertEquals("SKATEBOARD", text(host.view(R.id.tv_sports)));
    }

    @Test
    public void facebookSignUpCreatesAccountFromFacebookAndSavesToken() throws Exception {
        String last = TestApp.unique("Rider");
        String fbid = TestApp.unique("fb");
        facebookUser(fbid, "Fay " + last, "fay@example.com");
        Host host = popup(R.id.ib_sign_up);
        host.click(R.id.ib_sign_up_with_facebook);
        assertTrue(host.texts().toString(), host.waitFor(() -> showing(host, PickSportsActivity.class), 20000));
        // The expected username is the Facebook name with its space removed, lowercased: "Fay "
        // plus last gives "fay" + last in lowercase.
        String username = ("fay" + last).toLowerCase();
        String login = "/api/account/login?login=" + username + "&password=%3Cfacebook-signup-password%3E";
        // The token is written after the screen changes, so the backend is polled for up to 10 s
        // until the account's JSON holds "token-" + fbid.
        assertTrue(host.waitFor(() -> TestApp.call("GET", login, null).contains("\"fbtoken\":\"token-" + fbid + "\""), 10000));
        String account = TestApp.call("GET", login, null);
        // The new account must carry the Facebook email and the last name taken from the Facebook
        // name.
        assertTrue(account, account.contains("\"Email\":\"fay@example.com\"") && account.contains("\"LastName\":\"" + last + "\""));
        assertEquals(fbid, db().getSavedUser().getFacebookId());
    }

    @Test
    public void pickSportsForNewAccountRefusesNoneThenSavesTwoAndOpensHome() {
        String name = TestApp.unique("pick");
        // No sports are given, so the saved user lands on the pick-sports screen instead of home.
        Host host = launchSaved(name, "pw");
        assertTrue(host.screen(), host.waitFor(() -> showing(host, PickSportsActivity.class), 20000));
        host.click(R.id.ib_pick_sports_done);
        assertTrue(host.waitForText("RASKILS - No Sport Chosen"));
        host.click(R.id.cb_pick_sport_2);
        host.click(R.id.cb_pick_sport_7);
        host.click(R.id.ib_pick_sports_done);
        assertTrue(host.screen(), host.waitFor(() -> host.fragment(FragmentHome.class) != null, 20000));
        String label = text(host.view(R.id.tv_sports));
        // Either sport may be shown first, so the label is accepted as CLIMBING +1 or SURF +1;
        // "+1" counts the other one.
        assertTrue(label, label.equals("CLIMBING +1") || label.equals("SURF +1"));
        String saved = TestApp.call("GET", "/api/Sports/" + RKSyncData.currentUser.getUserId(), null);
        // Both chosen sport ids 2 and 7 must be stored on the backend for the signed-in user.
        assertTrue(saved, saved.contains("\"sportid\":2") && saved.contains("\"sportid\":7"));
    }

    @Test
    public void pickSportsFromTheDropChangesItsLabel() {
        String name = TestApp.unique("drop");
        TestApp.newAccount(name, "pw", 7);
        Host host = TestApp.signIn(name, "pw");
        host.click(R.id.ib_tab_raskils);
        host.click(R.id.ib_raskils_the_drop);
        assertTrue(host.waitFor(() -> host.fragment(FragmentChallengeSticker.class) != null, 10000));
        assertEquals("SURF", text(host.view(R.id.tv_sports)));
        host.click(R.id.tv_sports);
        assertTrue(host.waitFor(() -> showing(host, PickSportsActivity.class), 10000));
        // The screen opened from the label must mark the sport already held (7) as checked.
        assertTrue("current sport marked", ((CheckBox) host.view(R.id.cb_pick_sport_7)).isChecked());
        // Unchecking 7 before checking 5 leaves 5 as the only choice, so the label must then read
        // SKI.
        host.click(R.id.cb_pick_sport_7);
        host.click(R.id.cb_pick_sport_5);
        host.click(R.id.ib_pick_sports_done);
        assertTrue(host.waitFor(() -> host.fragment(FragmentChallengeSticker.class) != null, 20000));
        assertEquals("SKI", text(host.view(R.id.tv_sports)));
        assertTrue(TestApp.call("GET", "/api/Sports/" + RKSyncData.currentUser.getUserId(), null).contains("\"sportid\":5"));
    }

    @Test
    public void logOutOnTheSponsorsScreenForgetsTheUser() {
        String name = TestApp.unique("logout");
        TestApp.newAccount(name, "pw", 8);
        Host host = TestApp.signIn(name, "pw");
        host.click(R.id.ib_tab_skull);
        assertTrue(host.waitFor(() -> host.fragment(FragmentProfilePictureGridView.class) != null
                && host.findText(("First" + name).toUpperCase()) != null, 15000));
        // The profile's My Sponsors link: a member's profile hides its tab, yet only a member's header shows this button.
        host.activity().findViewById(R.id.tv_my_sponsors_my).performClick();
        assertTrue(host.waitFor(() -> host.fragment(FragmentProfileSponsorGridView.class) != null, 10000));
        // On the sponsors screen this button logs out, as the wait for the login screen and the
        // empty saved user show.
        host.click(R.id.ib_profile_follow);
        assertTrue(host.waitFor(() -> showing(host, LoginActivity.class), 10000));
        assertNull(db().getSavedUser());
        // A new launch must also go to the login screen, proving the logout was stored and not
        // only shown.
        Host next = Host.launch();
        assertTrue(next.waitFor(() -> showing(next, LoginActivity.class), 15000));
    }
}
