/*
 * Holds one sticker record with its owner, post, sponsor, image URLs and validity dates, and
 * builds it from a Gson JsonObject. getStickerFromJsonObject reads every key unconditionally and
 * in order, and the post and profile parsers call it for their nested sticker data. Only
 * UnsupportedOperationException is caught, so a JSON null value yields a partly filled sticker,
 * while other errors propagate to the caller.
 */
package com.valdetia.raskils.model;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class Sticker implements Serializable {
    /**
     * Defaults to "Sticker", but the parser replaces it with the JSON "objtype" value.
     */
    private String objType = "Sticker";
    private int id;
    private int postId;
    /**
     * Kept as a string. The profile parser orders stickers by this value using String.compareTo,
     * so its format decides the sort order.
     */
    private String dateReceived = "";
    private int userId;
    private int stickerId;
    private String url = "";
    private String name = "";
    private String description = "";
    private String brand = "";
    private int sportId = 0;
    private int sponsorId = 0;
    private String colorUrl = "";
    private String startDate = "";
    private String endDate = "";
    private int inventory = 0;

    public Sticker() {
    }

    /**
     * Copies every argument as given, including objType, so the "Sticker" default does not apply
     * to objects built here.
     */
    public Sticker(String objType, int id, int postId, String dateReceived,
                        int userId, int stickerId, String url, String name, String description,
                        String brand, int sportId, int sponsorId, String colorUrl,
                        String startDate, String endDate, int inventory) {
        this.objType = objType;
        this.id = id;
        this.postId = postId;
        this.dateReceived = dateReceived;
        this.userId = userId;
        this.stickerId = stickerId;
        this.url = url;
        this.name = name;
        this.description = description;
        this.brand = brand;
        this.sportId = sportId;
        this.sponsorId = sponsorId;
        this.colorUrl = colorUrl;
        this.startDate = startDate;
        this.endDate = endDate;
        this.inventory = inventory;
    }


    /**
     * Each key is matched exactly as written, including "Postid" and "daterecieved". Gson's member
     * lookup is case-sensitive, so any other spelling in the JSON is not found.
     */
    public static Sticker getStickerFromJsonObject(JsonObject jsonObject){

        Sticker sticker = new Sticker();

        try {

            // Steps run in order, so an exception at one key leaves that field and every later one
            // at its default.
            sticker.setObjType(jsonObject.get("objtype").getAsString());
            sticker.setId(jsonObject.get("id").getAsInt());
            sticker.setPostId(jsonObject.get("Postid").getAsInt());
            sticker.setDateReceived(jsonObject.get("daterecieved").getAsString());
            sticker.setUserId(jsonObject.get("userid").getAsInt());
            sticker.setStickerId(jsonObject.get("stickerid").getAsInt());
            sticker.setUrl(jsonObject.get("url").getAsString());
            sticker.setName(jsonObject.get("name").getAsString());
            sticker.setDescription(jsonObject.get("description").getAsString());
            sticker.setBrand(jsonObject.get("brand").getAsString());
            sticker.setSportId(jsonObject.get("sportid").getAsInt());
            sticker.setSponsorId(jsonObject.get("sponsorid").getAsInt());
            sticker.setColorUrl(jsonObject.get("colorurl").getAsString());
            sticker.setStartDate(jsonObject.get("startdate").getAsString());
            sticker.setEndDate(jsonObject.get("enddate").getAsString());
            sticker.setInventory(jsonObject.get("inventory").getAsInt());

        }
        catch(UnsupportedOperationException e){
            // A JSON null value makes getAs throw UnsupportedOperationException, which is handled
            // here, and the sticker is returned as far as it got. A missing key gives
            // NullPointerException and a non-numeric string for an int gives
            // NumberFormatException. Neither is caught here, so both reach the caller, and in the
            // post and profile parsers the caller's own catch then ends its parse.
            e.printStackTrace();
        }
        // Never returns null, so a failed parse can only be detected from field values, not from
        // the reference.
        return sticker;
    }

    public void setObjType(String value) {
        this.objType = value;
    }
    public String getObjType() {
        return this.objType;
    }
    public void setId(int value) {
        this.id = value;
    }
    public int getId() {
        return this.id;
    }
    public void setPostId(int value) {
        this.postId = value;
    }
    public int getPostId() {
        return this.postId;
    }
    public void setDateReceived(String value) {
        this.dateReceived = value;
    }
    public String getDateReceived() {
        return this.dateReceived;
    }
    public void setUserId(int value) {
        this.userId = value;
    }
    public int getUserId() {
        return this.userId;
    }
    public void setStickerId(int value) {
        this.stickerId = value;
    }
    public int getStickerId() {
        return this.stickerId;
    }
    public void setUrl(String value) {
        this.url = value;
    }
    public String getUrl() {
        return this.url;
    }
    public void setName(String value) {
        this.name = value;
    }
    public String getName() {
        return this.name;
    }
    public void setDescription(String value) {
        this.description = value;
    }
    public String getDescription() {
        return this.description;
    }
    public void setBrand(String value) {
        this.brand = value;
    }
    public String getBrand() {
        return this.brand;
    }
    public void setSportId(int value) {
        this.sportId = value;
    }
    public int getSportId() {
        return this.sportId;
    }
    public void setSponsorId(int value) {
        this.sponsorId = value;
    }
    public int getSponsorId() {
        return this.sponsorId;
    }
    public void setColorUrl(String value) {
        this.colorUrl = value;
    }
    public String getColorUrl() {
        return this.colorUrl;
    }
    public void setStartDate(String value) {
        this.startDate = value;
    }
    public String getStartDate() {
        return this.startDate;
    }
    public void setEndDate(String value) {
        this.endDate = value;
    }
    public String getEndDate() {
        return this.endDate;
    }
    public void setInventory(int value) {
        this.inventory = value;
    }
    public int getInventory() {
        return this.inventory;
    }


}
