// Replacement of the app's REST backend, for running and testing the app here: every call the app makes
// (the URLs of its own code), each doing its work on the Store, answered in the JSON shapes the app reads.
package backend;

import backend.Store.Comment;
import backend.Store.Entry;
import backend.Store.Follow;
import backend.Store.Gear;
import backend.Store.Image;
import backend.Store.Item;
import backend.Store.Post;
import backend.Store.SportRow;
import backend.Store.Stoke;
import backend.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class Api {
    /** An answer that is not 200: sent as plain text (never a JSON object) unless it carries JSON. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonElement json;

        Fail(int status, String message) {
            this(status, message, null);
        }

        Fail(int status, String message, JsonElement json) {
            super(message);
            this.status = status;
            this.json = json;
        }
    }

    /** Size of a first page (The UP, My Feed, a user's posts) when the app gives no limit. */
    private static final int PAGE = 10;

    private final Store db;

    Api(Store db) {
        this.db = db;
    }

    /**
     * Answers one call: a JsonElement (sent as JSON), a String (sent as raw text), or null for an unknown route.
     * The path is matched case-insensitively; numeric segments are the ids.
     */
    Object handle(String method, String path, Map<String, String> q, byte[] body, String contentType)
            throws IOException {
        String p = path.toLowerCase(Locale.ROOT).replaceAll("/+$", "");
        if (p.startsWith("/api/profile/usernameinuse/")) {
            return usernameInUse(path.substring("/api/profile/usernameinuse/".length()).replaceAll("/+$", ""));
        }
        int id = 0;
        StringBuilder route = new StringBuilder(method.toUpperCase(Locale.ROOT)).append(' ');
        for (String s : p.split("/")) {
            if (s.matches("\\d+")) {
                id = Integer.parseInt(s);
                s = "#";
            }
            route.append(s.isEmpty() ? "" : "/").append(s);
        }
        switch (route.toString()) {
            case "GET /api/account/login": return login(q.get("login"), q.get("password"));
            case "POST /api/account": return account(json(body));
            case "GET /api/profile/savefbtoken/#": return saveFbToken(id, q.get("fbid"), q.get("fbtoken"));
            case "GET /api/sports/#": return sportRows(id);
            case "POST /api/sports/#": return saveSports(id, json(body));
            case "GET /api/theup/#": return posts(theUp(id), 0, PAGE);
            case "GET /api/theup/postpaging/#": return posts(theUp(id), num(q, "count", 0), num(q, "limit", PAGE));
            case "GET /api/posts/#": return posts(myFeed(id), 0, PAGE);
            case "GET /api/posts/postpaging/#": return posts(myFeed(id), num(q, "count", 0), num(q, "limit", PAGE));
            case "GET /api/posts": return q.containsKey("userid")
                    ? stoke(num(q, "postid", 0), num(q, "userid", 0)) : onePost(num(q, "postid", 0));
            case "POST /api/posts/upload/#": return uploadPost(id, new Multipart(contentType, body));
            case "GET /api/comments/#": return comments(post(id).comments);
            case "POST /api/comments": return addComment(json(body));
            case "GET /api/notification/counts/#": return counts(id);
            case "GET /api/notification/updates/#": return updates(id);
            case "POST /api/follower": return follow(json(body), true);
            case "DELETE /api/follower": return follow(json(body), false);
            case "POST /api/followersearch": return search(json(body).get("names").getAsString());
            case "GET /api/profile/getfollowerstatus":
                return String.valueOf(follows(num(q, "follower", 0), num(q, "followed", 0)));
            case "GET /api/profile/getfollowers/#": return followUsers(followList(id, true));
            case "GET /api/profile/usersifollow/#": return followUsers(followList(id, false));
            case "GET /api/user/#": return profile(user(id));
            case "GET /api/settings/#": return settings(user(id), q.get("password"));
            case "GET /api/profile/getpostsbyuser/#": return posts(postsBy(id), 0, PAGE);
            case "GET /api/profile/getpostsbyuserpaging/#":
                return posts(postsBy(id), num(q, "count", 0), num(q, "limit", PAGE));
            case "POST /api/profile/uploadprofileimage/#":
                return uploadProfileImage(user(id), new Multipart(contentType, body));
            case "GET /api/profile/getsponsors/#": return sponsors(id);
            case "GET /api/profile/promoteuser/#": return promote(user(id));
            case "PUT /api/gear": return addGear(json(body));
            case "GET /api/gear/getusergearbyid/#": return gearOf(id);
            case "POST /api/gear/uploadgearimage/#": return uploadGearImage(id, new Multipart(contentType, body));
            case "GET /api/challenge/#": return catalogue(db.challenges.values(), id);
            case "GET /api/stickers/#": return catalogue(db.stickers.values(), id);
            case "GET /api/userchallenge/postpaging/#":
                return posts(entered(db.challenges.get(id)), num(q, "count", 0), num(q, "limit", 25));
            case "GET /api/usersticker/postpaging/#":
                return posts(entered(db.stickers.get(id)), num(q, "count", 0), num(q, "limit", 25));
            default: return null;
        }
    }

    // ---- accounts

    private JsonObject login(String login, String password) {
        User u = byUsername(login);
        if (u == null || !u.password.equals(password)) {
            throw new Fail(401, "Wrong username or password");
        }
        return account(u);
    }

    /** E2: a Facebook sign-in ({type:"facebook", id}) or a sign-up. */
    private JsonObject account(JsonObject b) {
        if (b.has("type")) {
            String fbid = b.get("id").getAsString();
            for (User u : db.users.values()) {
                if (fbid.equals(u.fbid)) {
                    return account(u);
                }
            }
            return obj("Message", "No account is linked to this Facebook id");
        }
        String username = Store.str(b, "username");
        if (username == null || username.trim().isEmpty() || byUsername(username) != null) {
            throw new Fail(409, "Username is empty or already in use");
        }
        User u = new User();
        u.id = ++db.nextId;
        u.username = username.trim();
        u.password = orEmpty(Store.str(b, "password"));
        u.email = orEmpty(Store.str(b, "email"));
        u.firstname = orEmpty(Store.str(b, "first_name"));
        u.lastname = orEmpty(Store.str(b, "last_name"));
        u.profileimage = Store.BASE + "/images/avatar_default.png";
        db.users.put(u.id, u);
        return account(u);
    }

    private String usernameInUse(String username) {
        return byUsername(username) == null ? "0" : "1";
    }

    private String saveFbToken(int userid, String fbid, String fbtoken) {
        User u = user(userid);
        boolean link = fbid != null && !fbid.isEmpty(); // an empty fbid unlinks
        u.fbid = link ? fbid : null;
        u.fbtoken = link ? orEmpty(fbtoken) : "";
        return "true";
    }

    // ---- sports

    private JsonArray sportRows(int userid) {
        JsonArray a = new JsonArray();
        for (SportRow r : db.sportsOf(userid)) {
            a.add(obj("id", r.id, "userid", r.userid, "sportid", r.sportid, "isprimary", r.isprimary));
        }
        return a;
    }

    private JsonArray saveSports(int userid, JsonObject b) {
        user(userid);
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray("sports")) {
            ids.add(e.getAsInt());
        }
        db.setSports(userid, ids);
        return sportRows(userid);
    }

    private Set<Integer> sportIds(int userid) {
        Set<Integer> s = new LinkedHashSet<>();
        for (SportRow r : db.sportsOf(userid)) {
            s.add(r.sportid);
        }
        return s;
    }

    // ---- posts and feeds (every list newest first)

    /** The posts that pass the test, newest first. */
    private List<Post> postsWhere(Predicate<Post> test) {
        List<Post> list = new ArrayList<>();
        for (Post p : db.posts.values()) {
            if (test.test(p)) {
                list.add(p);
            }
        }
        list.sort((a, b) -> a.date.equals(b.date) ? b.id - a.id : b.date.compareTo(a.date));
        return list;
    }

    /** The UP: everyone's posts in the user's sports. */
    private List<Post> theUp(int userid) {
        Set<Integer> sports = sportIds(userid);
        return postsWhere(p -> sports.contains(p.sportid));
    }

    /** My Feed: the posts of the people the user follows. */
    private List<Post> myFeed(int userid) {
        return postsWhere(p -> follows(userid, p.userid));
    }

    private List<Post> postsBy(int userid) {
        return postsWhere(p -> p.userid == userid);
    }

    /** The posts entered for a catalogue challenge or sticker. */
    private List<Post> entered(Item item) {
        return postsWhere(p -> p.challenge != null && p.challenge.item == item
                || p.sticker != null && p.sticker.item == item);
    }

    /** Skips count posts and answers at most limit. */
    private JsonArray posts(List<Post> list, int count, int limit) {
        JsonArray a = new JsonArray();
        for (int i = Math.max(count, 0); i < list.size() && i < count + limit; i++) {
            a.add(post(list.get(i)));
        }
        return a;
    }

    /** E10a: the user stokes the post, once. */
    private JsonObject stoke(int postid, int userid) {
        Post p = post(postid);
        user(userid);
        for (Stoke s : p.stokes) {
            if (s.userid == userid) {
                return post(p);
            }
        }
        Stoke s = new Stoke();
        s.postid = postid;
        s.userid = userid;
        s.date = Store.now();
        p.stokes.add(0, s);
        return post(p);
    }

    /** E10b: one post, with Message null; {Message} when there is none. */
    private JsonObject onePost(int postid) {
        Post p = db.posts.get(postid);
        if (p == null) {
            throw new Fail(404, "no post", obj("Message", "This post does not exist."));
        }
        JsonObject o = post(p);
        o.add("Message", JsonNull.INSTANCE);
        return o;
    }

    /** Creates the picture, the post and, when given, the challenge or sticker entry. */
    private JsonObject uploadPost(int userid, Multipart m) throws IOException {
        user(userid);
        int challengeid = m.number("challengeid");
        int stickerid = m.number("stickerid");
        if (challengeid != 0 && !db.challenges.containsKey(challengeid)
                || stickerid != 0 && !db.stickers.containsKey(stickerid) || m.file("image") == null) {
            throw new Fail(400, "Unknown challenge or sticker, or no image");
        }
        Image img = db.saveUpload(userid, "post", m.file("image"));
        Post p = db.addPost(++db.nextId, userid, m.number("sportid"), orEmpty(m.fields.get("text")), img,
                img.date, challengeid, stickerid);
        return post(p);
    }

    // ---- comments

    private JsonObject addComment(JsonObject b) {
        int postid = b.get("postid").getAsInt();
        post(postid);
        int userid = b.get("userid").getAsInt();
        user(userid);
        return comment(db.addComment(postid, userid, b.get("text").getAsString(), Store.now()));
    }

    private JsonArray comments(List<Comment> list) {
        JsonArray a = new JsonArray();
        for (Comment c : list) {
            a.add(comment(c));
        }
        return a;
    }

    // ---- notifications

    private List<Comment> commentsByOthers(Post p) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : p.comments) {
            if (c.userid != p.userid) {
                list.add(c);
            }
        }
        return list;
    }

    private List<Stoke> stokesByOthers(Post p) {
        List<Stoke> list = new ArrayList<>();
        for (Stoke s : p.stokes) {
            if (s.userid != p.userid) {
                list.add(s);
            }
        }
        return list;
    }

    /** Catalogue items in the user's sports that are running and started in the last 7 days, or end in 3 days. */
    private JsonArray drops(int userid, Collection<Item> items, boolean expiring) {
        Set<Integer> sports = sportIds(userid);
        LocalDateTime now = LocalDateTime.now();
        String today = now.format(Store.DATE);
        String weekAgo = now.minusDays(7).format(Store.DATE);
        String in3Days = now.plusDays(3).format(Store.DATE);
        JsonArray a = new JsonArray();
        for (Item i : items) {
            boolean running = i.startdate.compareTo(today) <= 0 && i.enddate.compareTo(today) > 0;
            boolean fits = expiring ? i.enddate.compareTo(in3Days) <= 0 : i.startdate.compareTo(weekAgo) >= 0;
            if (running && fits && sports.contains(i.sportid)) {
                a.add(item(i));
            }
        }
        return a;
    }

    private JsonObject counts(int userid) {
        JsonObject u = updates(userid);
        int stokes = 0;
        int comments = 0;
        for (Post p : postsBy(userid)) {
            stokes += stokesByOthers(p).size();
            comments += commentsByOthers(p).size();
        }
        int drops = u.getAsJsonArray("Challenges").size() + u.getAsJsonArray("Stickers").size()
                + u.getAsJsonArray("ExpiringChallenges").size() + u.getAsJsonArray("ExpiringStickers").size();
        return obj("dropcount", drops, "stokedcount", stokes, "commentcount", comments,
                "followcount", u.getAsJsonArray("NewFollows").size());
    }

    /** E14: comments and stokes by others on the user's posts, new followers, new and expiring drops. */
    private JsonObject updates(int userid) {
        user(userid);
        JsonArray postComments = new JsonArray();
        JsonArray stokes = new JsonArray();
        for (Post p : postsBy(userid)) {
            if (!commentsByOthers(p).isEmpty()) {
                postComments.add(post(p, commentsByOthers(p), p.stokes));
            }
            if (!stokesByOthers(p).isEmpty()) {
                stokes.add(post(p, p.comments, stokesByOthers(p)));
            }
        }
        JsonArray newFollows = new JsonArray();
        for (int i = db.follows.size() - 1; i >= 0; i--) {
            Follow f = db.follows.get(i);
            if (f.followed == userid) {
                JsonObject o = userRef(db.users.get(f.follower));
                o.addProperty("date", f.date);
                newFollows.add(o);
            }
        }
        return obj("PostComments", postComments, "NewFollows", newFollows, "Stokes", stokes,
                "Challenges", drops(userid, db.challenges.values(), false),
                "Stickers", drops(userid, db.stickers.values(), false),
                "ExpiringChallenges", drops(userid, db.challenges.values(), true),
                "ExpiringStickers", drops(userid, db.stickers.values(), true));
    }

    // ---- follow graph

    private boolean follows(int follower, int followed) {
        for (Follow f : db.follows) {
            if (f.follower == follower && f.followed == followed) {
                return true;
            }
        }
        return false;
    }

    /** E15/E16: a user follows or unfollows another user, or a sponsor ("Get it" on a challenge or sticker). */
    private String follow(JsonObject b, boolean on) {
        int follower = b.get("follower").getAsInt();
        int followed = b.get("followed").getAsInt();
        if (!db.users.containsKey(follower) || !(db.users.containsKey(followed) || db.sponsors.containsKey(followed))
                || follower == followed) {
            return "false";
        }
        if (on && !follows(follower, followed)) {
            Follow f = new Follow();
            f.follower = follower;
            f.followed = followed;
            f.date = Store.now();
            db.follows.add(f);
        } else if (!on) {
            db.follows.removeIf(f -> f.follower == follower && f.followed == followed);
        }
        return "true";
    }

    /** The users who follow userid (followers) or whom userid follows (followed sponsors are left out). */
    private List<User> followList(int userid, boolean followers) {
        List<User> list = new ArrayList<>();
        for (Follow f : db.follows) {
            int other = followers ? f.follower : f.followed;
            if ((followers ? f.followed : f.follower) == userid && db.users.containsKey(other)) {
                list.add(db.users.get(other));
            }
        }
        return list;
    }

    /** E17: users whose username or name contains one of the comma-separated names. */
    private JsonArray search(String names) {
        List<User> list = new ArrayList<>();
        for (User u : db.users.values()) {
            String name = (u.firstname + " " + u.lastname).toLowerCase(Locale.ROOT);
            for (String term : names.toLowerCase(Locale.ROOT).split(",")) {
                term = term.trim();
                if (!term.isEmpty() && (u.username.toLowerCase(Locale.ROOT).contains(term) || name.contains(term))) {
                    list.add(u);
                    break;
                }
            }
        }
        return followUsers(list);
    }

    private JsonArray followUsers(List<User> list) {
        JsonArray a = new JsonArray();
        for (User u : list) {
            a.add(userRef(u));
        }
        return a;
    }

    // ---- profiles

    private JsonObject settings(User u, String password) {
        if (!u.password.equals(password)) {
            throw new Fail(403, "Wrong password");
        }
        return obj("id", u.id, "FirstName", u.firstname, "Lastname", u.lastname);
    }

    private String uploadProfileImage(User u, Multipart m) throws IOException {
        if (m.files.isEmpty()) {
            throw new Fail(400, "No image");
        }
        u.profileimage = db.saveUpload(u.id, "profile", m.files.get(0)).path;
        return u.profileimage;
    }

    private JsonObject promote(User u) {
        u.premium = true;
        return profile(u);
    }

    /** E26: the sponsors of the challenges and stickers the user entered. */
    private JsonArray sponsors(int userid) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Entry e : db.entries) {
            if (e.userid == userid) {
                ids.add(e.item.sponsorid);
            }
        }
        JsonArray a = new JsonArray();
        for (int id : ids) {
            Store.Sponsor s = db.sponsors.get(id);
            a.add(obj("id", s.id, "name", s.name, "logourl", s.logourl));
        }
        return a;
    }

    // ---- gear

    private String addGear(JsonObject b) {
        Gear g = new Gear();
        g.id = ++db.nextId;
        g.userid = Store.num(b, "userid");
        g.type = orEmpty(Store.str(b, "type"));
        g.name = orEmpty(Store.str(b, "name"));
        g.brand = orEmpty(Store.str(b, "brand"));
        g.modelyear = Store.num(b, "modelyear");
        g.model = orEmpty(Store.str(b, "model"));
        g.description = orEmpty(Store.str(b, "description"));
        g.sportid = Store.num(b, "sportid");
        g.sponsorid = Store.num(b, "sponsorid");
        g.url = Store.str(b, "url");
        g.buybutton = Store.str(b, "buybutton");
        g.athletereview = Store.str(b, "athletereview");
        db.gear.put(g.id, g);
        return String.valueOf(g.id);
    }

    private JsonArray gearOf(int userid) {
        JsonArray a = new JsonArray();
        for (Gear g : db.gear.values()) {
            if (g.userid == userid) {
                a.add(gear(g));
            }
        }
        return a;
    }

    private JsonObject uploadGearImage(int gearid, Multipart m) throws IOException {
        Gear g = db.gear.get(gearid);
        if (g == null || m.files.isEmpty()) {
            throw new Fail(404, "No such gear, or no image");
        }
        g.url = db.saveUpload(g.userid, "gear", m.files.get(0)).path;
        return gear(g);
    }

    // ---- catalogue

    /** The running and coming items of a sport, newest start first. */
    private JsonArray catalogue(Collection<Item> items, int sportid) {
        List<Item> list = new ArrayList<>();
        String now = Store.now();
        for (Item i : items) {
            if (i.sportid == sportid && i.enddate.compareTo(now) > 0) {
                list.add(i);
            }
        }
        list.sort((a, b) -> b.startdate.compareTo(a.startdate));
        JsonArray a = new JsonArray();
        for (Item i : list) {
            a.add(item(i));
        }
        return a;
    }

    // ---- look-ups

    private User user(int id) {
        User u = db.users.get(id);
        if (u == null) {
            throw new Fail(404, "No such user");
        }
        return u;
    }

    private Post post(int id) {
        Post p = db.posts.get(id);
        if (p == null) {
            throw new Fail(404, "No such post");
        }
        return p;
    }

    private User byUsername(String username) {
        for (User u : db.users.values()) {
            if (u.username.equalsIgnoreCase(username == null ? "" : username.trim())) {
                return u;
            }
        }
        return null;
    }

    private static JsonObject json(byte[] body) {
        return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static int num(Map<String, String> q, String key, int otherwise) {
        String v = q.get(key);
        return v == null || v.isEmpty() ? otherwise : Integer.parseInt(v.trim());
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    // ---- JSON shapes (key spelling as the app reads it)

    /** A JSON object from key, value pairs; a value is a JsonElement, String, Number, Boolean or null. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v == null ? JsonNull.INSTANCE
                    : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private JsonObject account(User u) {
        return obj("Sports", sportRows(u.id), "id", u.id, "facebookid", orEmpty(u.fbid), "FBID", orEmpty(u.fbid),
                "fbtoken", u.fbtoken, "Email", u.email, "Username", u.username, "Firstname", u.firstname,
                "LastName", u.lastname, "addressonfile", false);
    }

    private JsonObject profile(User u) {
        int stoked = 0;
        List<Post> own = postsBy(u.id);
        for (Post p : own) {
            stoked += p.stokes.size();
        }
        JsonArray stickers = new JsonArray();
        JsonArray challenges = new JsonArray();
        for (Entry e : db.entries) {
            if (e.userid == u.id) {
                (e.item.challenge ? challenges : stickers).add(entry(e));
            }
        }
        return obj("id", u.id, "FBID", u.fbid, "Username", u.username, "Firstname", u.firstname,
                "LastName", u.lastname, "Active", true, "Gender", false, "addressonfile", false, "Accesslevel", 1,
                "Profileimage", u.profileimage, "Email", u.email, "PostCount", own.size(), "StokedCount", stoked,
                "vip", false, "Premium", u.premium, "stickers", stickers, "challenges", challenges);
    }

    /** {id, username, firstname, lastname}: a post's user, a comment's User, a FollowUser. */
    private static JsonObject userRef(User u) {
        return obj("id", u.id, "username", u.username, "firstname", u.firstname, "lastname", u.lastname);
    }

    private JsonObject post(Post p) {
        return post(p, p.comments, p.stokes);
    }

    private JsonObject post(Post p, List<Comment> comments, List<Stoke> stokes) {
        JsonArray stoked = new JsonArray();
        for (Stoke s : stokes) {
            User u = db.users.get(s.userid);
            stoked.add(obj("postid", s.postid, "userid", s.userid, "username", u.username,
                    "firstname", u.firstname, "lastname", u.lastname, "date", s.date));
        }
        return obj("id", p.id, "imageid", p.image.id, "videoid", 0, "userid", p.userid, "text", p.text,
                "shoutouts", 0, "posttype", 0, "comments", comments(comments), "stoked", stoked,
                "user", userRef(db.users.get(p.userid)), "commentcount", p.comments.size(), "date", p.date,
                "sportid", p.sportid, "location", 0, "sticker", p.sticker == null ? null : entry(p.sticker),
                "challenge", p.challenge == null ? null : entry(p.challenge), "image", image(p.image));
    }

    private static JsonObject image(Image i) {
        return obj("id", i.id, "name", i.name, "path", i.path, "sponsor", 0, "height", i.height, "width", i.width,
                "uploadedby", i.uploadedby, "city", null, "state", null, "zip", null, "latlng", null,
                "location", "", "type", 1, "code", null, "date", i.date);
    }

    private JsonObject comment(Comment c) {
        return obj("Id", c.id, "UserId", c.userid, "Text", c.text, "date", c.date, "Upvotes", 0, "Downvotes", 0,
                "PostID", c.postid, "Flagged", 0, "User", userRef(db.users.get(c.userid)));
    }

    /** A catalogue challenge or sticker (E31, E32, the drops of E14). */
    private JsonObject item(Item i) {
        JsonObject o = obj("objtype", i.challenge ? "Challenge" : "Sticker", "id", i.id, "name", i.name,
                "description", i.description, "brand", db.sponsors.get(i.sponsorid).name, "sportid", i.sportid,
                "sponsorid", i.sponsorid, "url", i.url, "colorurl", i.colorurl, "startdate", i.startdate,
                "enddate", i.enddate);
        if (i.challenge) {
            o.addProperty("koth", i.koth);
        } else {
            o.addProperty("inventory", i.inventory);
        }
        return o;
    }

    /** A UserChallenge or UserSticker: the catalogue item's keys plus the entry's. */
    private JsonObject entry(Entry e) {
        JsonObject o = item(e.item);
        o.addProperty("id", e.id);
        o.addProperty("Postid", e.postid);
        o.addProperty("daterecieved", e.date);
        o.addProperty("userid", e.userid);
        o.addProperty(e.item.challenge ? "challengeid" : "stickerid", e.item.id);
        return o;
    }

    private static JsonObject gear(Gear g) {
        return obj("id", g.id, "type", g.type, "name", g.name, "brand", g.brand, "modelyear", g.modelyear,
                "model", g.model, "description", g.description, "sportid", g.sportid, "sponsorid", g.sponsorid,
                "url", g.url, "buybutton", g.buybutton, "athletereview", g.athletereview);
    }
}
