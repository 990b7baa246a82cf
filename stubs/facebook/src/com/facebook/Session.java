// Stand-in for the Facebook SDK for running this app here: a session opens at once, with no network, as the user of stubs/facebook/facebook.properties.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.model.GraphUser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A sign-in session. Opening it reads the settings file (the System property raskils.facebook,
 * else stubs/facebook/facebook.properties; keys id, name, first_name, last_name, email, friends
 * as names separated by commas), opens at once and calls the callback with OPENED on the main
 * thread.
 */
public class Session {

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    GraphUser user;
    List<String> friendNames = new ArrayList<>();

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.open(callback);
        return session;
    }

    public void openForRead(OpenRequest openRequest) {
        open(openRequest.callback);
    }

    /**
     * Every permission is granted at once and the session stays open. The callback is not called
     * again: the app's callbacks do all their work on the first OPENED call, and a second one
     * would sign in, invite or search a second time.
     */
    public void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
    }

    public void onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void close() {
        state = SessionState.CLOSED;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
    }

    private void open(final StatusCallback callback) {
        Properties settings = readSettings();
        user = new GraphUser(settings.getProperty("id", ""), settings.getProperty("name", ""),
                settings.getProperty("first_name", ""), settings.getProperty("last_name", ""),
                settings.getProperty("email", ""));
        friendNames.clear();
        for (String name : settings.getProperty("friends", "").split(",")) {
            if (!name.trim().isEmpty()) {
                friendNames.add(name.trim());
            }
        }
        accessToken = "token-" + user.getId();
        state = SessionState.OPENED;
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, SessionState.OPENED, null);
                }
            });
        }
    }

    private static Properties readSettings() {
        String path = System.getProperty("raskils.facebook", "stubs/facebook/facebook.properties");
        Properties settings = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            settings.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Facebook stand-in: cannot read its settings file " + path, e);
        }
        return settings;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            this.callback = statusCallback;
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
        }
    }
}
