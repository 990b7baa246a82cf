/*
 * Links a user to a sport by sportId, with a flag marking the primary one, and maps sport ids to
 * display names through a static lookup.
 */
package com.valdetia.raskils.model;

import java.io.Serializable;

public class Sport  implements Serializable {
    private int id = 0;
    private int userId;
    private int sportId;
    /**
     * Defaults to false, so a sport built with the no-argument constructor is not primary until
     * setIsPrimary is called.
     */
    private boolean isPrimary = false;

    public Sport() {
    }

    public Sport(int id, int userId, int sportId, boolean isPrimary) {
        this.id = id;
        this.userId = userId;
        this.sportId = sportId;
        this.isPrimary = isPrimary;
    }

    public void setId(int value) {
        this.id = value;
    }
    public int getId() {
        return this.id;
    }
    public void setUserId(int value) {
        this.userId = value;
    }
    public int getUserId() {
        return this.userId;
    }
    public void setSportId(int value) {
        this.sportId = value;
    }
    public int getSportId() {
        return this.sportId;
    }
    public void setIsPrimary(boolean value) {
        this.isPrimary = value;
    }
    public boolean getIsPrimary() {
        return this.isPrimary;
    }


    /**
     * Static lookup that needs no Sport instance. Ids 1 to 8 map to fixed upper-case names, and
     * any other id, including 0 and negatives, returns an empty string rather than null. For
     * example, getSportName(4) returns "SKATEBOARD" and getSportName(9) returns "".
     */
    public static String getSportName(int sportId) {
        String sportName = "";
        switch (sportId) {
            case 1:
                sportName = "BMX";
                break;
            case 2:
                sportName = "CLIMBING";
                break;
            case 3:
                sportName = "DOWNHILL MNT. BIKE";
                break;
            case 4:
                sportName = "SKATEBOARD";
                break;
            case 5:
                sportName = "SKI";
                break;
            case 6:
                sportName = "SNOWBOARD";
                break;
            case 7:
                sportName = "SURF";
                break;
            case 8:
                sportName = "LIFESTYLE";
                break;

        }
        return sportName;
    }

}
