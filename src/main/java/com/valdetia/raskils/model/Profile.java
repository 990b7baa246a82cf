/*
 * Holds a user's profile data and builds it from a Gson JsonObject, reading keys exactly as
 * spelled here. getProfileFromJsonObject fills the scalar fields, then parses the sticker and
 * challenge arrays through Sticker and Challenge and sorts both lists in reverse order of their
 * received dates. As a side effect it writes the shared static RKSyncData.linkedToFacebook flag
 * from whether FBID is JSON null, so each call overwrites that flag for the whole app. Any
 * exception is printed and the partly filled profile is returned.
 */
package com.valdetia.raskils.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valdetia.raskils.raskils.RKSyncData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Profile  implements Serializable {

    private int id;
    private String fbId = "";
    /**
     * Has no default, unlike the other strings, so it stays null when Username is JSON null or the
     * parse stops early.
     */
    private String username;
    private String firstName = "";
    private String lastName = "";
    private boolean active = false;
    private boolean gender = false;
    private boolean addressOnFile = false;
    private int accessLevel = 0;
    /**
     * The parser never sets fullName, so it stays empty unless setFullName is called.
     */
    private String fullName = "";
    private String profileImage = "";
    private String email = "";
    private int postCount = 0;
    private int stokedCount = 0;
    private boolean vip = false;
    private boolean premium = false;
    private ArrayList<Sticker> stickers;
    private ArrayList<Challenge> challenges;
    /**
     * The parser never sets sponsors, so this stays null unless setSponsors is called.
     */
    private ArrayList<Sponsor> sponsors;

    public Profile() {
    }


    /**
     * Keys are matched exactly and with mixed casing, such as FBID, Username and addressonfile. A
     * missing key makes get return null, the next call throws NullPointerException, and the catch
     * returns the profile with only the earlier fields set.
     */
    public static Profile getProfileFromJsonObject(JsonObject jsonObject){
        Profile profile = new Profile();

        try {
            profile.setId(jsonObject.get("id").getAsInt());
            // isJsonNull is called on the returned element, so this test guards only an explicit
            // JSON null. The flag is written in both branches, so it reflects the most recently
            // parsed profile.
            if (!jsonObject.get("FBID").isJsonNull()) {
                profile.setFbId(jsonObject.get("FBID").getAsString());
                RKSyncData.linkedToFacebook = true;
            }
            else{
                RKSyncData.linkedToFacebook = false;
            }

            // Nullable strings are set only when present and otherwise keep their defaults: empty
            // strings for names, image and email, and null for username.
            if (!jsonObject.get("Username").isJsonNull()) {
                profile.setUsername(jsonObject.get("Username").getAsString());
            }
            if (!jsonObject.get("Firstname").isJsonNull()) {
                profile.setFirstName(jsonObject.get("Firstname").getAsString());
            }
            if (!jsonObject.get("LastName").isJsonNull()) {
                profile.setLastName(jsonObject.get("LastName").getAsString());
            }
            // Booleans and counts have no null test, so a JSON null here throws
            // UnsupportedOperationException and ends the parse with stickers and challenges still
            // null.
            profile.setActive(jsonObject.get("Active").getAsBoolean());
            profile.setGender(jsonObject.get("Gender").getAsBoolean());
            profile.setAddressOnFile(jsonObject.get("addressonfile").getAsBoolean());
            profile.setAccessLevel(jsonObject.get("Accesslevel").getAsInt());
            if (!jsonObject.get("Profileimage").isJsonNull()) {
                profile.setProfileImage(jsonObject.get("Profileimage").getAsString());
            }
            if (!jsonObject.get("Email").isJsonNull()) {
                profile.setEmail(jsonObject.get("Email").getAsString());
            }
            profile.setPostCount(jsonObject.get("PostCount").getAsInt());
            profile.setStokedCount(jsonObject.get("StokedCount").getAsInt());
            profile.setVip(jsonObject.get("vip").getAsBoolean());
            profile.setPremium(jsonObject.get("Premium").getAsBoolean());

            ArrayList<Sticker> stickerArrayList = new ArrayList<>();
            // A missing "stickers" key gives null and size() throws, leaving both lists null.
            JsonArray stickerJsonElements = jsonObject.getAsJsonArray("stickers");
            for(int i = 0; i < stickerJsonElements.size(); i++) {
                stickerArrayList.add(Sticker.getStickerFromJsonObject(stickerJsonElements.get(i).getAsJsonObject()));
            }
            // The reversed comparison sorts by dateReceived as plain strings, largest first. With
            // values "b" and "a", compare on the "a" sticker and the "b" sticker returns
            // "b".compareTo("a"), which is positive, so "b" comes first. String order matches time
            // order only when the dates share one fixed-width format.
            Collections.sort(stickerArrayList, new Comparator<Sticker>() {
                public int compare(Sticker sticker1, Sticker sticker2) {
                    return sticker2.getDateReceived().compareTo(sticker1.getDateReceived());
                }
            });
            profile.setStickers(stickerArrayList);

            ArrayList<Challenge> challengeArrayList = new ArrayList<>();
            // Parsed after stickers, so a failure here leaves the sorted stickers set but
            // challenges null.
            JsonArray challengeJsonElements = jsonObject.getAsJsonArray("challenges");
            for(int i = 0; i < challengeJsonElements.size(); i++) {
                challengeArrayList.add(Challenge.getChallengeFromJsonObject(challengeJsonElements.get(i).getAsJsonObject()));
            }
            // Same reversed ordering, on Challenge.getDateReceived, largest value first.
            Collections.sort(challengeArrayList, new Comparator<Challenge>() {
                public int compare(Challenge challenge1, Challenge challenge2) {
                    return challenge2.getDateReceived().compareTo(challenge1.getDateReceived());
                }
            });
            profile.setChallenges(challengeArrayList);

        }
        catch(Exception e){
            // Catches all exceptions, so the returned profile is never null but may be partly
            // filled, and RKSyncData.linkedToFacebook may already have been changed by this call.
            e.printStackTrace();
        }

        return profile;
    }


    public void setId(int value) {
        this.id = value;
    }
    public int getId() { return this.id; }
    public void setFbId(String value) {
        this.fbId = value;
    }
    public String getFbId () { return this.fbId; }
    public void setUsername(String value) {
        this.username = value;
    }
    public String getUsername() {
        return this.username;
    }
    public void setFirstName(String value) {
        this.firstName = value;
    }
    public String getFirstName() {
        return this.firstName;
    }
    public void setLastName(String value) {
        this.lastName = value;
    }
    public String getLastName() {
        return this.lastName;
    }
    public void setActive(boolean value) {
        this.active = value;
    }
    public boolean isActive() {
        return this.active;
    }
    public  void setGender(boolean value) {
        this.gender = value;
    }
    public boolean isGender() {
        return this.gender;
    }
    public void setAddressOnFile(boolean value) {
        this.addressOnFile = value;
    }
    public boolean isAddressOnFile() {
        return this.addressOnFile;
    }
    public void setAccessLevel(int value) {
        this.accessLevel = value;
    }
    public int getAccessLevel() {
        return this.accessLevel;
    }
    public void setFullName(String value) {
        this.fullName = value;
    }
    public String getFullName() {
        return this.fullName;
    }
    public void setProfileImage(String value) {
        this.profileImage = value;
    }
    public String getProfileImage() {
        return this.profileImage;
    }
    public void setEmail(String value) {
        this.email = value;
    }
    public String getEmail() {
        return this.email;
    }
    public  void setPostCount(int value) {
        this.postCount = value;
    }
    public int getPostCount() {
        return this.postCount;
    }
    public void setStokedCount(int value) {
        this.stokedCount = value;
    }
    public int getStokedCount() {
        return this.stokedCount;
    }
    public void setVip(boolean value) {
        this.vip = value;
    }
    public boolean isVip() {
        return this.vip;
    }
    public void setPremium(boolean value) {
        this.premium = value;
    }
    public boolean isPremium() {
        return this.premium;
    }
    public void setStickers(ArrayList<Sticker> value) {
        this.stickers = value;
    }
    public ArrayList<Sticker> getStickers() {
        return this.stickers;
    }
    public void setChallenges(ArrayList<Challenge> value) {
        this.challenges = value;
    }
    public ArrayList<Challenge> getChallenges () { return this.challenges; }

    public void setSponsors(ArrayList<Sponsor> value) {
        this.sponsors = value;
    }
    public ArrayList<Sponsor> getSponsors () { return this.sponsors; }
}
