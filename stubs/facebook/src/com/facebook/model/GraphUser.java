// Stand-in for the Facebook SDK for running this app here: the signed-in user, as the settings file describes it.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

/**
 * asMap holds id, name, first_name, last_name, and email only when the settings give one.
 */
public class GraphUser {

    private final Map<String, Object> map = new HashMap<>();

    public GraphUser(String id, String name, String firstName, String lastName, String email) {
        map.put("id", id);
        map.put("name", name);
        map.put("first_name", firstName);
        map.put("last_name", lastName);
        if (!email.isEmpty()) {
            map.put("email", email);
        }
    }

    public String getId() {
        return (String) map.get("id");
    }

    public String getName() {
        return (String) map.get("name");
    }

    public String getFirstName() {
        return (String) map.get("first_name");
    }

    public String getLastName() {
        return (String) map.get("last_name");
    }

    public Map<String, Object> asMap() {
        return map;
    }
}
