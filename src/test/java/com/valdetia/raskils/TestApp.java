package com.valdetia.raskils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdetia.raskils.raskils.FragmentHome;
import com.valdetia.raskils.raskils.MainActivity;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertTrue;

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
}
