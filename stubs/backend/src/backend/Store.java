// Replacement of the app's REST backend, for running and testing the app here: the server's in-memory state,
// loaded from stubs/backend/seed.json, and the saving of uploaded pictures.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

final class Store {
    static final String BASE = "http://api.backend.example";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    static final class User {
        int id;
        String username, password, email, firstname, lastname, fbid, fbtoken = "", profileimage;
        boolean premium;
    }

    static final class SportRow {
        int id, userid, sportid;
        boolean isprimary;
    }

    static final class Image {
        int id, uploadedby, width, height;
        String name, path, date;
    }

    static final class Post {
        int id, userid, sportid;
        String text, date;
        Image image;
        Entry challenge, sticker;
        final List<Stoke> stokes = new ArrayList<>(); // newest first
        final List<Comment> comments = new ArrayList<>(); // oldest first
    }

    static final class Stoke {
        int postid, userid;
        String date;
    }

    static final class Comment {
        int id, postid, userid;
        String text, date;
    }

    /** A catalogue challenge or sticker. */
    static final class Item {
        int id, sportid, sponsorid, inventory;
        boolean challenge, koth;
        String name, description, url, colorurl, startdate, enddate;
    }

    /** A user's entry of a challenge or sticker, made with a post. */
    static final class Entry {
        int id, userid, postid;
        Item item;
        String date;
    }

    static final class Sponsor {
        int id;
        String name, logourl;
    }

    static final class Gear {
        int id, userid, modelyear, sportid, sponsorid;
        String type, name, brand, model, description, url, buybutton, athletereview;
    }

    static final class Follow {
        int follower, followed;
        String date;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final List<SportRow> sports = new ArrayList<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Item> challenges = new LinkedHashMap<>();
    final Map<Integer, Item> stickers = new LinkedHashMap<>();
    final List<Entry> entries = new ArrayList<>();
    final Map<Integer, Sponsor> sponsors = new LinkedHashMap<>();
    final Map<Integer, Gear> gear = new LinkedHashMap<>();
    final List<Follow> follows = new ArrayList<>();
    final Path images;
    final Path uploads;
    /** One counter for every row the server creates; seed ids stay below it. */
    int nextId = 1000;

    static String now() {
        return LocalDateTime.now().format(DATE);
    }

    static String hoursAgo(JsonObject o) {
        return LocalDateTime.now().minusHours(o.get("hoursAgo").getAsLong()).format(DATE);
    }

    static String inDays(JsonObject o, String key) {
        return LocalDateTime.now().plusDays(o.get(key).getAsLong()).format(DATE);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    Store(Path dir) throws IOException {
        images = dir.resolve("images");
        uploads = Files.createTempDirectory("raskils-uploads");
        String text = new String(Files.readAllBytes(dir.resolve("seed.json")), StandardCharsets.UTF_8);
        JsonObject seed = new JsonParser().parse(text).getAsJsonObject();

        for (JsonElement e : seed.getAsJsonArray("sponsors")) {
            JsonObject o = e.getAsJsonObject();
            Sponsor s = new Sponsor();
            s.id = num(o, "id");
            s.name = str(o, "name");
            s.logourl = BASE + "/images/" + str(o, "logo");
            sponsors.put(s.id, s);
        }
        for (JsonElement e : seed.getAsJsonArray("catalogue")) {
            JsonObject o = e.getAsJsonObject();
            Item i = new Item();
            i.id = num(o, "id");
            i.challenge = "Challenge".equals(str(o, "objtype"));
            i.name = str(o, "name");
            i.description = str(o, "description");
            i.sportid = num(o, "sportid");
            i.sponsorid = num(o, "sponsorid");
            i.koth = o.has("koth") && o.get("koth").getAsBoolean();
            i.inventory = num(o, "inventory");
            i.url = BASE + "/images/" + str(o, "image");
            i.colorurl = BASE + "/images/" + str(o, "colorimage");
            i.startdate = inDays(o, "startDay");
            i.enddate = inDays(o, "endDay");
            (i.challenge ? challenges : stickers).put(i.id, i);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = num(o, "id");
            u.username = str(o, "username");
            u.password = str(o, "password");
            u.email = str(o, "email");
            u.firstname = str(o, "firstname");
            u.lastname = str(o, "lastname");
            u.premium = o.has("premium") && o.get("premium").getAsBoolean();
            u.profileimage = BASE + "/images/" + str(o, "image");
            if (str(o, "fbid") != null) {
                u.fbid = str(o, "fbid");
                u.fbtoken = str(o, "fbtoken");
            }
            users.put(u.id, u);
            List<Integer> ids = new ArrayList<>();
            for (JsonElement s : o.getAsJsonArray("sports")) {
                ids.add(s.getAsInt());
            }
            setSports(u.id, ids);
        }
        for (JsonElement e : seed.getAsJsonArray("follows")) {
            JsonObject o = e.getAsJsonObject();
            Follow f = new Follow();
            f.follower = num(o, "follower");
            f.followed = num(o, "followed");
            f.date = hoursAgo(o);
            follows.add(f);
        }
        for (JsonElement e : seed.getAsJsonArray("posts")) {
            JsonObject o = e.getAsJsonObject();
            Image img = newImage(num(o, "userid"), str(o, "image"), BASE + "/images/" + str(o, "image"),
                    Files.readAllBytes(images.resolve(str(o, "image"))));
            Post p = addPost(num(o, "id"), num(o, "userid"), num(o, "sportid"), str(o, "text"), img, hoursAgo(o),
                    num(o, "challengeid"), num(o, "stickerid"));
            img.date = p.date;
        }
        for (JsonElement e : seed.getAsJsonArray("stokes")) {
            JsonObject o = e.getAsJsonObject();
            Stoke s = new Stoke();
            s.postid = num(o, "postid");
            s.userid = num(o, "userid");
            s.date = hoursAgo(o);
            List<Stoke> list = posts.get(s.postid).stokes;
            list.add(s);
            list.sort((a, b) -> b.date.compareTo(a.date));
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            JsonObject o = e.getAsJsonObject();
            Comment c = addComment(num(o, "postid"), num(o, "userid"), str(o, "text"), hoursAgo(o));
            posts.get(c.postid).comments.sort((a, b) -> a.date.compareTo(b.date));
        }
    }

    /** Replaces the user's sports; the first one is the primary sport. */
    void setSports(int userid, List<Integer> sportIds) {
        sports.removeIf(r -> r.userid == userid);
        for (int i = 0; i < sportIds.size(); i++) {
            SportRow r = new SportRow();
            r.id = ++nextId;
            r.userid = userid;
            r.sportid = sportIds.get(i);
            r.isprimary = i == 0;
            sports.add(r);
        }
    }

    List<SportRow> sportsOf(int userid) {
        List<SportRow> list = new ArrayList<>();
        for (SportRow r : sports) {
            if (r.userid == userid) {
                list.add(r);
            }
        }
        return list;
    }

    /** Adds a post, and the user's challenge or sticker entry when its id is not 0. */
    Post addPost(int id, int userid, int sportid, String text, Image image, String date, int challengeid,
            int stickerid) {
        Post p = new Post();
        p.id = id;
        p.userid = userid;
        p.sportid = sportid;
        p.text = text;
        p.image = image;
        p.date = date;
        p.challenge = challengeid == 0 ? null : addEntry(p, challenges.get(challengeid));
        p.sticker = stickerid == 0 ? null : addEntry(p, stickers.get(stickerid));
        posts.put(p.id, p);
        return p;
    }

    private Entry addEntry(Post p, Item item) {
        Entry e = new Entry();
        e.id = ++nextId;
        e.userid = p.userid;
        e.postid = p.id;
        e.item = item;
        e.date = p.date;
        entries.add(e);
        return e;
    }

    Comment addComment(int postid, int userid, String text, String date) {
        Comment c = new Comment();
        c.id = ++nextId;
        c.postid = postid;
        c.userid = userid;
        c.text = text;
        c.date = date;
        posts.get(postid).comments.add(c);
        return c;
    }

    /** Keeps an uploaded file in the temp folder and answers its Image, served at BASE/uploads/name. */
    Image saveUpload(int uploader, String prefix, Multipart.Part file) throws IOException {
        String ext = file.filename.contains(".") ? file.filename.substring(file.filename.lastIndexOf('.')) : ".jpg";
        String name = prefix + "_" + (nextId + 1) + ext.toLowerCase();
        Files.write(uploads.resolve(name), file.data);
        return newImage(uploader, name, BASE + "/uploads/" + name, file.data);
    }

    private Image newImage(int uploader, String name, String path, byte[] data) {
        Image i = new Image();
        i.id = ++nextId;
        i.uploadedby = uploader;
        i.name = name;
        i.path = path;
        i.date = now();
        try {
            BufferedImage b = ImageIO.read(new ByteArrayInputStream(data));
            i.width = b.getWidth();
            i.height = b.getHeight();
        } catch (IOException | RuntimeException e) {
            // not a picture ImageIO reads: the size stays 0
        }
        return i;
    }
}
