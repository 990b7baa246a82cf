/*
 * Holds one post with its author, comments, stokes and optional sticker, challenge and image, and
 * builds it from a Gson JsonObject. getPostFromJsonObject reads the scalar keys in a fixed order
 * and hands each nested comment, stoke, sticker, challenge and image object to that type's own
 * static parser. It fills a User inline from the "user" object. Any exception during the parse is
 * printed, and the post is returned with whatever was set before the failure, so later fields keep
 * their defaults.
 */
package com.valdetia.raskils.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class Post implements Serializable {
    private int id;
    /**
     * Zero stays in imageId and videoId when they are not set, and the default constructor relies
     * on these defaults.
     */
    private int imageId = 0;
    private int videoId = 0;
    private int userId;
    private String text = "";
    private int shoutOuts = 0;
    private int postType = 0;
    /**
     * Stays null until set. The parser sets a list, possibly empty, once it gets past the comment
     * step.
     */
    private ArrayList<Comment> comments;
    private ArrayList<Stoke> stokes;
    private User user;
    /**
     * Read from its own "commentcount" key and not derived from the size of comments, so the two
     * can differ.
     */
    private int commentCount = 0;
    private String date = "";
    private Image image;
    private Sticker sticker;
    private Challenge challenge;
    private int sportId;
    private int location = 0;

    public Post() {
    }

    /**
     * Stores the given lists and objects by reference as passed, so later changes to those lists
     * show through this post.
     */
    public Post(int id, int imageId, int videoId, int userId, String text,
                     int shoutOuts, int postType,
                     ArrayList<Comment> comments, ArrayList<Stoke> stokes, User user, int commentCount, String date, Image image, Sticker sticker, Challenge challenge, int sportId, int location) {

        this.id = id;
        this.imageId = imageId;
        this.videoId = videoId;
        this.userId = userId;
        this.text = text;
        this.shoutOuts = shoutOuts;
        this.postType = postType;
        this.comments = comments;
        this.stokes = stokes;
        this.user = user;
        this.commentCount = commentCount;
        this.date = date;
        this.image = image;
        this.sticker = sticker;
        this.challenge = challenge;
        this.sportId = sportId;
        this.location = location;
    }

    /**
     * Parses step by step, and the first failing step ends the parse, so the order of the set
     * calls decides which fields get filled. For example, if "videoid" is missing, get returns
     * null, getAsInt throws NullPointerException, and the post comes back with only id and imageId
     * set.
     */
    public static Post getPostFromJsonObject(JsonObject jsonObject){
        Post post = new Post();
        try {
            post.setId(jsonObject.get("id").getAsInt());
            post.setImageId(jsonObject.get("imageid").getAsInt());
            post.setVideoId(jsonObject.get("videoid").getAsInt());
            post.setUserId(jsonObject.get("userid").getAsInt());
            post.setText(jsonObject.get("text").getAsString());
            post.setShoutOuts(jsonObject.get("shoutouts").getAsInt());
            post.setPostType(jsonObject.get("posttype").getAsInt());

            // A missing "comments" key gives a null array here, which leaves the list empty.
            JsonArray commentJsonArray = jsonObject.getAsJsonArray("comments");
            ArrayList<Comment> commentArrayList = new ArrayList<>();
            for(int i = 0; commentJsonArray != null && i < commentJsonArray.size(); i++){
                commentArrayList.add(Comment.getCommentFromJsonObject(commentJsonArray.get(i).getAsJsonObject()));
            }
            post.setComments(commentArrayList);

            // Unlike the comment loop, this one has no null check, so a missing "stoked" key
            // throws at size() and leaves stokes null and the user and every later field at their
            // defaults.
            JsonArray stokeJsonArray = jsonObject.getAsJsonArray("stoked");
            ArrayList<Stoke> stokeArrayList = new ArrayList<>();
            for(int i = 0; i < stokeJsonArray.size(); i++){
                stokeArrayList.add(Stoke.getStokeFromJsonObject(stokeJsonArray.get(i).getAsJsonObject()));
            }
            post.setStokes(stokeArrayList);

            // A missing or non-object "user" value throws here before any User is attached, so the
            // post keeps a null user.
            JsonObject userObject = jsonObject.get("user").getAsJsonObject();
            User user = new User();
            // This inner catch takes only UnsupportedOperationException, which getAs calls raise
            // for a JSON null value. In that case the User keeps the fields set so far, is still
            // attached, and parsing goes on. Other exceptions go to the outer catch.
            try {
                user.setUserId(userObject.get("id").getAsInt());
                user.setUsername(userObject.get("username").getAsString());
                user.setFirstName(userObject.get("firstname").getAsString());
                user.setLastName(userObject.get("lastname").getAsString());
            }catch(UnsupportedOperationException e){
                e.printStackTrace();
            }
            post.setUser(user);

            post.setCommentCount(jsonObject.get("commentcount").getAsInt());
            post.setDate(jsonObject.get("date").getAsString());
            post.setSportId(jsonObject.get("sportid").getAsInt());
            post.setLocation(jsonObject.get("location").getAsInt());

            // add sticker from the JsonObject and pass it to the post
            if (!(jsonObject.get("sticker") instanceof JsonNull) ) {
                // Reached for any value other than an explicit JSON null, so a value that is not
                // an object throws in getAsJsonObject and ends the parse here.
                post.setSticker(Sticker.getStickerFromJsonObject(jsonObject.getAsJsonObject("sticker")));
            }
            // Same rule as the sticker: an explicit JSON null leaves challenge null and parsing
            // continues.
            if (!(jsonObject.get("challenge") instanceof JsonNull) ) {
                post.setChallenge(Challenge.getChallengeFromJsonObject(jsonObject.getAsJsonObject("challenge")));
            }
            // The image is parsed last and with no null test, so if its parser throws, every field
            // set above is kept.
            post.setImage(Image.getImageFromJsonObject(jsonObject.getAsJsonObject("image")));
        } catch (Exception e) {
            // Every exception is printed and the method falls through to return the partly filled
            // post, so callers never see a parse error and cannot assume that every field was
            // read.
            e.printStackTrace();
        }


        return post;
    }

    public void setId(int value) {
        this.id = value;
    }

    public int getId() {
        return this.id;
    }

    public void setImageId(int value) {
        this.imageId = value;
    }

    public int getImageId() {
        return this.imageId;
    }

    public void setVideoId(int value) {
        this.videoId = value;
    }

    public int getVideoId() {
        return this.videoId;
    }

    public void setUserId(int value) {
        this.userId = value;
    }

    public int getUserId() {
        return this.userId;
    }

    public void setText(String value) {
        this.text = value;
    }

    public String getText() {
        return this.text;
    }

    public void setShoutOuts(int value) {
        this.shoutOuts = value;
    }

    public int getShoutOuts() {
        return this.shoutOuts;
    }

    public void setPostType(int value) {
        this.postType = value;
    }

    public int getPostType() {
        return this.postType;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setStokes(ArrayList<Stoke> stokes) {
        this.stokes = stokes;
    }

    public ArrayList<Stoke> getStokes() {
        return stokes;
    }

    public void setUser(User user){
        this.user = user;
    }

    public User getUser(){
        return user;
    }

    public void setCommentCount(int value) {
        this.commentCount = value;
    }

    public int getCommentCount() {
        return this.commentCount;
    }

    public void setDate(String value) {
        this.date = value;
    }

    public String getDate() {
        return this.date;
    }

    public void setImage(Image value) {
        this.image = value;
    }

    public Image getImage() {
        return this.image;
    }

    public void setSticker(Sticker value) {
        this.sticker = value;
    }

    public Sticker getSticker() {
        return this.sticker;
    }

    public void setChallenge(Challenge value) {
        this.challenge = value;
    }

    public Challenge getChallenge() {
        return this.challenge;
    }

    public void setSportId(int value) {
        this.sportId = value;
    }

    public int getSportId() {
        return this.sportId;
    }

    public void setLocation(int value) {
        this.location = value;
    }

    public int getLocation() {
        return this.location;
    }

}
