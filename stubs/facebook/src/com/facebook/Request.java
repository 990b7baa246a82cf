// Stand-in for the Facebook SDK for running this app here: Graph requests answered from the session's settings, no network.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * "/me/friends" answers {"data":[{"name":...},...]} with the friends' names; any other path
 * answers the signed-in user ("/me"). The answer is delivered on the main thread.
 */
public class Request {

    private final Session session;
    private final String graphPath;
    private final Callback callback;
    private GraphUserCallback graphUserCallback;

    /**
     * The parameters and HTTP method are ignored here, unlike the SDK, which sends them with the
     * Graph request.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        Request request = new Request(session, "/me", null, HttpMethod.GET, null);
        request.graphUserCallback = callback;
        return request;
    }

    /**
     * No network call is made and nothing is returned, unlike the SDK, whose executeAsync returns
     * a RequestAsyncTask.
     */
    public void executeAsync() {
        final GraphUser user = session.user;
        String raw;
        if ("/me/friends".equals(graphPath)) {
            JsonArray data = new JsonArray();
            for (String name : session.friendNames) {
                JsonObject friend = new JsonObject();
                friend.addProperty("name", name);
                data.add(friend);
            }
            JsonObject friends = new JsonObject();
            friends.add("data", data);
            raw = friends.toString();
        } else {
            raw = new Gson().toJson(user.asMap());
        }
        final Response response = new Response(raw);
        Session.post(new Runnable() {
            @Override
            public void run() {
                if (graphUserCallback != null) {
                    graphUserCallback.onCompleted(user, response);
                }
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface Callback {
        void onCompleted(Response response);
    }
}
