package com.valdetia.raskils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.valdetia.raskils.model.User;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.MainActivity;
import com.valdetia.raskils.raskils.RKSyncData;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the job tests: the app is started and driven through host.Host. */
public final class TestApp {
    private static final AtomicInteger COUNT = new AtomicInteger();

    private TestApp() {
    }

    /** A name no other test uses, for accounts and texts made by a test. */
    public static String unique(String prefix) {
        return prefix + System.currentTimeMillis() % 100000000 + COUNT.incrementAndGet();
    }

    /** Starts the app from its launcher and signs in through the login popup; ends on the home screen. */
    public static Host signIn(String username, String password) {
        Host host = Host.launch();
        assertTrue("login screen", host.waitFor(() -> host.view(R.id.ib_sign_up) != null, 15000));
        host.click(R.id.ib_sign_in);
        host.type(R.id.ed_username, username);
        host.type(R.id.ed_password, password);
        host.click(R.id.ib_sign_in);
        assertTrue("home after sign-in, showing " + host.texts(),
                host.waitFor(() -> host.activity() instanceof MainActivity && host.fragment(FragmentHome.class) != null, 20000));
        return host;
    }

    /** Makes an account on the backend replacement with the given sports and answers its id. */
    public static int newAccount(String username, String password, int... sports) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        body.addProperty("email", username + "@example.com");
        body.addProperty("first_name", "First" + username);
        body.addProperty("last_name", "Last");
        body.addProperty("source", "RaskilsMobile");
        int id = new JsonParser().parse(call("POST", "/api/Account/", body.toString())).getAsJsonObject().get("id").getAsInt();
        StringBuilder ids = new StringBuilder();
        for (int sport : sports) ids.append(ids.length() == 0 ? "" : ",").append(sport);
        call("POST", "/api/Sports/" + id, "{\"sports\":[" + ids + "]}");
        return id;
    }

    /** One call to the backend replacement, for a test's own setup and checks; answers the body. */
    public static String call(String method, String path, String json) {
        try {
            backend.BackendServer.ensureStarted();
            HttpURLConnection c = (HttpURLConnection) new URL("http://api.backend.example" + path).openConnection();
            c.setRequestMethod(method);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) in.transferTo(body);
            return body.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app keeps its state in statics; resets those the tests rely on to what a new process starts with. */
    public static void freshProcess() {
        RKSyncData.currentUser = new User();
        RKSyncData.listSports = new ArrayList<>();
        RKSyncData.theDropCallsPickSports = false;
        RKSyncData.resultsFollowDisplaying = false;
        RKSyncData.contactArrayList.clear();
        RKSyncData.theUpSelected = true;
        RKSyncData.savePicsToPhone = true;
        RKSyncData.linkedToFacebook = false;
    }

    /** Cancels the requests still in flight and runs what they post now, so that no answer lands in the next test. */
    public static void quiet() {
        Ion.getDefault(RuntimeEnvironment.getApplication()).cancelAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- backend setup and checks

    /** The follower follows the followed, straight on the backend. */
    public static void follow(int follower, int followed) {
        call("POST", "/api/Follower", "{\"follower\":" + follower + ",\"followed\":" + followed + "}");
    }

    /** Whether the follower follows the followed, as the backend answers it: "true" or "false". */
    public static String followerStatus(int follower, int followed) {
        return call("GET", "/api/profile/GetFollowerStatus/?follower=" + follower + "&followed=" + followed, null);
    }

    /** The user comments on the post, straight on the backend. */
    public static void comment(int post, int user, String text) {
        call("POST", "/api/comments", "{\"postid\":" + post + ",\"text\":\"" + text + "\",\"userid\":" + user + "}");
    }

    /** The user is stoked on the post, straight on the backend. */
    public static void stoke(int post, int user) {
        call("GET", "/api/Posts/?postid=" + post + "&userid=" + user, null);
    }

    /** Makes the user premium, straight on the backend (the app's own call). */
    public static void promote(int user) {
        call("GET", "/api/Profile/PromoteUser/" + user + "?password=YOUR_API_KEY", null);
    }

    /**
     * Posts a picture for the user straight on the backend (the camera's upload call), as an entry of the challenge or sticker
     * entryId when entryKind is "challengeid" or "stickerid"; answers the post's id.
     */
    public static int newPost(int user, int sport, String text, String entryKind, int entryId) {
        try {
            String b = "--raskilsboundary", part = "--" + b + "\r\nContent-Disposition: form-data; name=\"";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write((part + "sportid\"\r\n\r\n" + sport + "\r\n" + part + "text\"\r\n\r\n" + text + "\r\n"
                    + (entryKind == null ? "" : part + entryKind + "\"\r\n\r\n" + entryId + "\r\n")
                    + part + "image\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(Files.readAllBytes(Paths.get("stubs/backend/images/post_1.png")));
            body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
            backend.BackendServer.ensureStarted();
            HttpURLConnection c = (HttpURLConnection) new URL("http://api.backend.example/api/posts/upload/" + user).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
            c.getOutputStream().write(body.toByteArray());
            return new JsonParser().parse(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("id").getAsInt();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the device

    /** Signs in to Facebook (the stand-in) as this person, until the property raskils.facebook is cleared. */
    public static void facebookUser(String id, String name, String email) throws IOException {
        File f = File.createTempFile("facebook", ".properties");
        f.deleteOnExit();
        String[] names = name.split(" ");
        Files.writeString(f.toPath(), "id=" + id + "\nname=" + name + "\nfirst_name=" + names[0] + "\nlast_name=" + names[1]
                + "\nemail=" + email + "\n");
        System.setProperty("raskils.facebook", f.getPath());
    }

    /** A PNG picture of that size in a new file, to answer a picker with. */
    public static File pngFile(int width, int height) throws IOException {
        File f = File.createTempFile("pick", ".png");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Answers the picker the app started last with the picture, as Android would; answers the picker's intent. */
    public static Intent answerPicker(Host host, File png) {
        assertTrue("picker started", host.waitFor(() -> !host.external.isEmpty(), 5000));
        Intent picker = host.external.remove(host.external.size() - 1);
        shadowOf(host.activity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        return picker;
    }

    // ---- what the screen shows

    /** The text of a TextView, or null when there is no view. */
    public static String text(View view) {
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The texts of the view and of all views in it, each followed by "|". */
    public static String texts(View view) {
        StringBuilder s = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    /** The width of the picture an ImageView shows, 0 when there is no view or no picture. */
    public static int imageWidth(View image) {
        return image == null || ((ImageView) image).getDrawable() == null ? 0 : ((ImageView) image).getDrawable().getIntrinsicWidth();
    }

    /** Shows The UP if My Feed was left selected. */
    public static void theUp(Host host) {
        if (host.view(R.id.ib_the_up).isEnabled()) host.click(R.id.ib_the_up);
    }

    /** The row of a shown list whose texts hold text, scrolled into view; waits for it to show. */
    public static View waitRow(Host host, String text) {
        Object[] at = new Object[2];
        assertTrue(text + " not shown in " + host.texts(), host.waitFor(() -> findRow(host.windows(), text, at), 15000));
        ListView lv = (ListView) at[0];
        lv.setSelection((Integer) at[1]);
        host.settle(300);
        return lv.getChildAt((Integer) at[1] - lv.getFirstVisiblePosition());
    }

    /** Whether a shown list holds a row (made by its own adapter) whose texts hold text. */
    public static boolean shows(Host host, String text) {
        return findRow(host.windows(), text, new Object[2]);
    }

    /** Finds the shown list and position of the row whose texts hold text, into at. */
    private static boolean findRow(List<View> views, String text, Object[] at) {
        for (View v : views) {
            if (!v.isShown()) continue;
            if (v instanceof ListView) {
                ListView lv = (ListView) v;
                for (int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++) {
                    if (texts(lv.getAdapter().getView(i, null, lv)).contains(text)) {
                        at[0] = lv;
                        at[1] = i;
                        return true;
                    }
                }
            } else if (v instanceof ViewGroup) {
                List<View> children = new ArrayList<>();
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) children.add(((ViewGroup) v).getChildAt(i));
                if (findRow(children, text, at)) return true;
            }
        }
        return false;
    }

    /** Scrolls the list down a row at a time, as a finger would, until done holds. */
    public static boolean scrollUntil(Host host, ListView list, BooleanSupplier done) {
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            if (host.waitFor(done, 300)) return true;
        }
        return host.waitFor(done, 10000);
    }
}
