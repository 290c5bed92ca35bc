// Stand-in for the app's own HTTP API server (NetworkUtilities.SERVER_URL + "/api/v1/mobile/..."), which can't be
// had here: a small working replacement written from the app's requests (NetworkUtilities, UploadService). State is
// kept in memory, uploaded files in a folder. Accounts are never paid: registration gives "solo" (free) or "pro"
// as an unpaid trial that has expired before its registration; only a test's call (setPlan) changes a plan or expiry.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static server.Wire.obj;

/**
 * All state lives in the TreeMaps below and changes only under this object's lock: handle runs
 * each API request's route inside synchronized(this), and the test-only calls are synchronized
 * methods. Because each map is keyed by id and ids only grow, every list built from values() comes
 * out oldest first.
 */
public class ApiServer {
    private static final String API = "/api/v1/mobile";
    /**
     * The device codes a version may have; only "__custom__" makes use of the version's own width
     * and height.
     */
    private static final Set<String> DEVICES = Set.of("ipad4", "iphone4", "iphone5", "iphone6", "iphone6p",
            "nexus4", "nexus5", "nexus6", "nexus7", "nexus9", "nexus10", "__custom__");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /**
     * Only names shaped like those store() gives out, such as "7.png" or "7_preview.jpg", are
     * looked up; any other name gets 404 before the folder is read.
     */
    private static final Pattern MEDIA = Pattern.compile("[0-9]+(_preview)?\\.(jpg|png|gif|bin)");

    /**
     * parent holds the owning user's id for a project, the project for a version, the version for
     * a mockup, the mockup for hotspots and topics, and the topic for a comment; created and
     * updated are epoch seconds.
     */
    static class Rec { long id, parent, created, updated; }
    static class User extends Rec { String email, password, firstName, plan; boolean trial; Long expireAt; }
    /**
     * Shared user id to that user's role names; the owner is never in it.
     */
    static class Project extends Rec { String name; Media icon; final Map<Long, List<String>> shares = new TreeMap<>(); }
    static class Version extends Rec { String name, device, orientation; int width, height; }
    static class Mockup extends Rec { String name; double header, footer; int order; Media photo; }
    static class Hotspot extends Rec { String type, transition, partOf; Long linkedTo; double top, left, bottom, right; }
    static class Topic extends Rec { double x, y; String partOf; }
    static class Comment extends Rec { long user; String body; }
    /**
     * preview equals file when no separate preview was written; size, in bytes, counts toward the
     * uploader's storage in stats.
     */
    static class Media { String file, preview; long user, size; }

    /** A request the stand-in turns down with an error code. */
    static class Refused extends RuntimeException {
        /**
         * HTTP status to answer with; the message becomes the error code in the body.
         */
        final int status;
        Refused(int status, String code) { super(code); this.status = status; }
    }

    private final Map<Long, User> users = new TreeMap<>();
    /**
     * Token to user id. Entries are never removed, so each login or registration adds a token and
     * older ones keep working.
     */
    private final Map<String, Long> tokens = new TreeMap<>();
    private final Map<Long, Project> projects = new TreeMap<>();
    private final Map<Long, Version> versions = new TreeMap<>();
    private final Map<Long, Mockup> mockups = new TreeMap<>();
    private final Map<Long, Hotspot> hotspots = new TreeMap<>();
    private final Map<Long, Topic> topics = new TreeMap<>();
    private final Map<Long, Comment> comments = new TreeMap<>();
    private final Map<String, Media> files = new TreeMap<>();
    /**
     * One counter per kind, so each kind numbers its ids from 1 and a version and a mockup can
     * both have id 1.
     */
    private final Map<String, Long> lastIds = new TreeMap<>();

    private final HttpServer http;
    private final ExecutorService executor;
    private final File dir;
    private final boolean tempDir;

    private ApiServer(int port, File dir) throws IOException {
        this.tempDir = dir == null;
        // A null folder means a fresh temporary one, which stop deletes; a given folder is kept.
        this.dir = dir == null ? Files.createTempDirectory("api-server").toFile() : dir;
        this.dir.mkdirs();
        // Bound to the loopback address only; backlog 0 leaves the queue length to the system.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // Daemon threads keep a server that was never stopped from holding the JVM open.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        // A single context at "/" sends every path through handle, which does the routing itself.
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port; dir holds the uploaded files (null: a temp folder). */
    public static ApiServer start(int port, File dir) throws IOException {
        ApiServer server = new ApiServer(port, dir);
        server.http.start();
        return server;
    }

    /** args[0] = port, optional args[1] = a folder for the uploaded files. Prints the base address. */
    public static void main(String[] args) throws IOException {
        ApiServer server = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println(server.baseUrl());
    }

    public String baseUrl() {
        // Reads the bound port back, so a server started on port 0 reports the port actually
        // taken.
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        // Only a temporary folder is emptied and removed; store writes files straight into it, so
        // deleting its direct entries empties it.
        if (tempDir) {
            File[] left = dir.listFiles();
            if (left != null) for (File f : left) f.delete();
            dir.delete();
        }
    }

    // ---- test-only calls ----

    /** Sets an account's plan and expiry (epoch seconds, null = none); the only way to a paid plan or a later expiry. */
    public synchronized void setPlan(String email, String plan, Long expireAt) {
        // An unknown email throws IllegalArgumentException; clearing trial makes the plan a
        // regular one.
        User u = need(user(email), email);
        u.plan = plan;
        u.expireAt = expireAt;
        u.trial = false;
    }

    /** Shares the owner's project with another account; the roles are sent as the JSON array "permission". */
    public synchronized void share(String ownerEmail, String projectName, String email, String... roles) {
        User owner = need(user(ownerEmail), ownerEmail);
        // Matched by owner and exact name, taking the lowest id if two share a name; sharing again
        // replaces the earlier roles.
        Project p = need(projects.values().stream()
                .filter(x -> x.parent == owner.id && x.name.equals(projectName)).findFirst().orElse(null), projectName);
        p.shares.put(need(user(email), email).id, List.of(roles));
    }

    /** Names of the projects the account owns, in the order they were made. */
    public synchronized List<String> projectNames(String email) {
        User u = need(user(email), email);
        return children(projects, u.id).stream().map(p -> p.name).collect(Collectors.toList());
    }

    /** Names of a version's mockups in their order. */
    public synchronized List<String> mockupOrder(long versionId) {
        return byOrder(versionId).stream().map(m -> m.name).collect(Collectors.toList());
    }

    public synchronized int commentCount(long threadId) {
        return children(comments, threadId).size();
    }

    /** Removes a comment, as the web app can; the mobile API has no comment delete. */
    public synchronized void deleteComment(long id) {
        // Removes only the comment itself; its thread's timestamps stay as they were.
        comments.remove(id);
    }

    private static <T> T need(T value, String what) {
        if (value == null) throw new IllegalArgumentException("unknown: " + what);
        return value;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // Files are served by GET without a token; every other request must be a POST under
            // API.
            if (path.startsWith("/media/") && ex.getRequestMethod().equals("GET")) {
                media(ex, path.substring("/media/".length()));
            } else if (!path.startsWith(API + "/")) {
                send(ex, 404, Wire.json(error("not_found")), "application/json; charset=utf-8");
            } else if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, Wire.json(error("method_not_allowed")), "application/json; charset=utf-8");
            } else {
                Wire.Body body = Wire.read(ex);
                // Strips slashes at both ends and splits on runs of them:
                // "/api/v1/mobile/projects/3/versions/" gives ["projects", "3", "versions"].
                String rest = path.substring(API.length()).replaceAll("^/+|/+$", "");
                String[] segments = rest.isEmpty() ? new String[0] : rest.split("/+");
                int status = 200;
                Object reply;
                // Only routing runs under the lock; the reply is written after it is released.
                synchronized (this) {
                    try {
                        reply = route(segments, body);
                    } catch (Refused e) {
                        status = e.status;
                        reply = error(e.getMessage());
                    } catch (NumberFormatException e) {
                        status = 400;
                        reply = error("invalid_value");
                    }
                }
                // login and register return errors instead of throwing, so any reply carrying
                // "errors" that would go out as 200 becomes 400.
                if (reply instanceof Map && ((Map<?, ?>) reply).containsKey("errors")) {
                    status = status == 200 ? 400 : status;
                }
                send(ex, status, Wire.json(reply), "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            // Any other failure is printed and answered with 500.
            e.printStackTrace();
            send(ex, 500, Wire.json(error("server_error")), "application/json; charset=utf-8");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        send(ex, status, body.getBytes(java.nio.charset.StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer that no body follows; 0 would mean a chunked body of any
        // length.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Serves an uploaded file (or its preview) at the URL the API returned for it. */
    private void media(HttpExchange ex, String name) throws IOException {
        boolean live;
        synchronized (this) {
            // The name must still belong to a known upload, so a dropped file is 404 even if it is
            // still on disk.
            live = MEDIA.matcher(name).matches()
                    && files.values().stream().anyMatch(m -> m.file.equals(name) || m.preview.equals(name));
        }
        File f = new File(dir, name);
        if (!live || !f.isFile()) {
            send(ex, 404, Wire.json(error("not_found")), "application/json; charset=utf-8");
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = ext.equals("jpg") ? "image/jpeg" : ext.equals("bin") ? "application/octet-stream" : "image/" + ext;
        send(ex, 200, Files.readAllBytes(f.toPath()), type);
    }

    private static Map<String, Object> error(String code) {
        // Both keys: the mockup-order step looks for "error", every other step for the "errors" array.
        return obj("error", code, "errors", List.of(code));
    }

    private static Map<String, Object> result(Object value) {
        return obj("result", value);
    }

    private Object route(String[] s, Wire.Body body) throws IOException {
        Map<String, String> f = body.fields;
        int n = s.length;
        if (n == 2 && s[0].equals("auth") && s[1].equals("login")) return login(f);
        if (n == 2 && s[0].equals("users") && s[1].equals("registration")) return register(f);

        // The token travels as a form field; a missing or unknown one gives 401 on every route but
        // the two above.
        Long userId = f.get("token") == null ? null : tokens.get(f.get("token"));
        if (userId == null) throw new Refused(401, "invalid_token");
        User u = users.get(userId);

        if (n == 2 && s[0].equals("users") && s[1].equals("stats")) return stats(u);
        // Beyond stats only "projects" paths exist, and at most five segments deep.
        if (n == 0 || !s[0].equals("projects") || n > 5) throw new Refused(404, "not_found");
        if (n == 1) return projectList(u);
        if (n == 2 && s[1].equals("add")) return saveProject(u, null, body);
        // A non-numeric id gives 404, as does a bare "projects/{id}".
        Long id = number(s[1]);
        if (id == null || n < 3) throw new Refused(404, "not_found");
        if (n == 3 && (s[2].equals("change") || s[2].equals("delete"))) {
            Project p = projects.get(id);
            // Only the owner (level 0) may rename or delete a project; a shared user gets 403, and
            // an unknown project or a stranger gets 404.
            int level = level(u, p);
            if (level < 0) throw new Refused(404, "not_found");
            if (level > 0) throw new Refused(403, "permission_denied");
            if (s[2].equals("change")) return saveProject(u, p, body);
            drop(p);
            return result(obj("id", p.id));
        }
        // "projects/3/versions" lists; "projects/3/versions/add" has action "add";
        // "projects/3/versions/7/change" has action "change" on version 7. The id after "projects"
        // is the parent of the kind, which is not always a project.
        String action = n == 3 ? "list" : n == 4 ? s[3] : s[4];
        Long sub = n == 5 ? number(s[3]) : null;
        if (n == 5 && sub == null) throw new Refused(404, "not_found");
        return nested(u, s[2], id, action, sub, body);
    }

    private static Long number(String s) {
        // An optional minus and 1 to 18 digits, always within long range; 19 digits give null and
        // so 404.
        return s.matches("-?[0-9]{1,18}") ? Long.valueOf(s) : null;
    }

    private long nextId(String kind) {
        // The first call for a kind stores and returns 1, each later call adds 1.
        return lastIds.merge(kind, 1L, Long::sum);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private User user(String email) {
        // Emails are stored trimmed and lower-cased by register, so lookups normalize the same
        // way.
        String e = email == null ? "" : email.trim().toLowerCase();
        return users.values().stream().filter(x -> x.email.equals(e)).findFirst().orElse(null);
    }

    // ---- accounts ----

    private Object login(Map<String, String> f) {
        User u = user(f.get("email"));
        // Passwords are compared exactly.
        if (u == null || !u.password.equals(f.get("password"))) {
            return error("error_invalid_credentials");
        }
        return result(account(u, issueToken(u)));
    }

    private Object register(Map<String, String> f) {
        String email = f.get("email") == null ? "" : f.get("email").trim().toLowerCase();
        String plan = f.get("account_type");
        if (!EMAIL.matcher(email).matches()) return error("invalid_email_address");
        if (user(email) != null) return error("user_already_exists");
        if (f.get("password") == null || f.get("password").isEmpty()) return error("invalid_password");
        // Only the free plan or an unpaid trial can be had by registering.
        if (!"solo".equals(plan) && !"pro".equals(plan)) return error("invalid_account_type");
        User u = new User();
        u.id = nextId("user");
        u.email = email;
        u.password = f.get("password");
        u.firstName = email.substring(0, email.indexOf('@'));
        u.plan = plan;
        u.created = now();
        u.trial = plan.equals("pro");
        u.expireAt = u.trial ? u.created - 1 : null;
        users.put(u.id, u);
        return result(account(u, issueToken(u)));
    }

    private String issueToken(User u) {
        // 32 hex characters: a random UUID without its dashes.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return token;
    }

    private Map<String, Object> account(User u, String token) {
        // The reply to login and register: the token and id, followed by the profile fields.
        Map<String, Object> a = obj("token", token, "id", u.id);
        a.putAll(profile(u));
        return a;
    }

    private Map<String, Object> profile(User u) {
        return obj("account_type", u.plan, "account_trial", u.trial, "account_expire_at", u.expireAt,
                "icon", "", "first_name", u.firstName, "last_name", "");
    }

    private Object stats(User u) {
        // Adds up the sizes of the user's uploads still on record; dropped files no longer count.
        long storage = files.values().stream().filter(m -> m.user == u.id).mapToLong(m -> m.size).sum();
        Map<String, Object> s = obj("id", u.id);
        s.putAll(profile(u));
        s.put("stats", obj("storage", storage));
        return s;
    }

    // ---- projects ----

    /** 0 owner, 1 creator, 2 commentator, 3 any other share, -1 no access. */
    private int level(User u, Project p) {
        if (p == null) return -1;
        if (p.parent == u.id) return 0;
        List<String> roles = p.shares.get(u.id);
        if (roles == null) return -1;
        // Roles are checked from the strongest down: ["commentator", "creator"] gives 1.
        return roles.contains("creator") ? 1 : roles.contains("commentator") ? 2 : 3;
    }

    private Object projectList(User u) {
        List<Object> owner = new ArrayList<>(), shared = new ArrayList<>();
        for (Project p : projects.values()) {
            if (p.parent == u.id) {
                owner.add(json(p, false));
            } else if (p.shares.containsKey(u.id)) {
                Map<String, Object> j = json(p, false);
                // Shared entries carry the caller's roles as "permission"; owned ones have no such
                // key.
                j.put("permission", p.shares.get(u.id));
                shared.add(j);
            }
        }
        return obj("owner", owner, "shared", shared);
    }

    private Object saveProject(User u, Project p, Wire.Body body) throws IOException {
        String name = body.fields.get("name");
        if (p == null) {
            p = new Project();
            p.id = nextId("project");
            p.parent = u.id;
            p.created = now();
            // A new project without a name gets an empty one; on change a missing name keeps the
            // old one.
            p.name = name == null ? "" : name;
            projects.put(p.id, p);
        } else if (name != null) {
            p.name = name;
        }
        byte[] icon = body.files.get("icon");
        if (icon != null) {
            // A new icon replaces the old, whose file is deleted first.
            drop(p.icon);
            p.icon = store(u, icon, false);
        }
        p.updated = now();
        return result(json(p, false));
    }

    // ---- versions, mockups, hotspots, threads, comments ----

    /** Requests under projects/{parent id}/{kind}/...; the parent is a project, version, mockup or thread. */
    private Object nested(User u, String kind, long parent, String action, Long sub, Wire.Body body) throws IOException {
        Map<Long, ? extends Rec> map;
        Project project;
        switch (kind) {
            // Each kind picks its map and climbs parents up to the owning project; an unknown
            // parent leaves null, which level turns into 404.
            case "versions": map = versions; project = projects.get(parent); break;
            case "mockups": map = mockups; project = projectOfVersion(parent); break;
            case "hotspots": map = hotspots; project = projectOfMockup(parent); break;
            case "threads": map = topics; project = projectOfMockup(parent); break;
            case "comments": map = comments; project = projectOfThread(parent); break;
            default: throw new Refused(404, "not_found");
        }
        int level = level(u, project);
        if (level < 0) throw new Refused(404, "not_found");

        // Mockups are listed by "nestedset" in their order, other kinds by "list" in id order;
        // comments have no list of their own and arrive inside threads.
        boolean listing = kind.equals("mockups") ? action.equals("nestedset")
                : !kind.equals("comments") && action.equals("list");
        if (listing) {
            List<? extends Rec> items = kind.equals("mockups") ? byOrder(parent) : children(map, parent);
            return items.stream().map(r -> json(r, true)).collect(Collectors.toList());
        }
        // Without a sub id only add is known (plus order for mockups); with one, change and
        // delete, except for comments, which can only be added.
        boolean known = sub == null ? action.equals("add") || (action.equals("order") && kind.equals("mockups"))
                : (action.equals("change") || action.equals("delete")) && !kind.equals("comments");
        if (!known) throw new Refused(404, "not_found");
        // Creators edit everything in a project; commentators only threads and comments.
        int needed = kind.equals("threads") || kind.equals("comments") ? 2 : 1;
        // A commentator (level 2) may add a thread or comment but gets 403 on versions, mockups
        // and hotspots, which need level 1 or lower.
        if (level > needed) throw new Refused(403, "permission_denied");
        if (action.equals("order")) return order(parent, body.fields);

        Rec r = action.equals("add") ? fresh(kind) : map.get(sub);
        // The record must hang under the parent named in the path: version 7 is only reachable as
        // projects/{its project}/versions/7.
        if (r == null || (!action.equals("add") && r.parent != parent)) throw new Refused(404, "not_found");
        if (action.equals("delete")) {
            drop(r);
            return result(obj("id", r.id));
        }
        boolean adding = action.equals("add");
        // parent is set before apply because a new mockup's order is computed from its version's
        // mockups.
        if (adding) r.parent = parent;
        apply(u, r, body, adding);
        r.updated = now();
        if (adding) {
            // The id is taken only after apply, so an add refused by apply neither uses up an id
            // nor leaves a record in the map.
            r.id = nextId(kind);
            r.created = r.updated;
            @SuppressWarnings("unchecked") Map<Long, Rec> m = (Map<Long, Rec>) map;
            m.put(r.id, r);
        }
        return result(json(r, false));
    }

    private Project projectOfVersion(long id) {
        Version v = versions.get(id);
        return v == null ? null : projects.get(v.parent);
    }

    private Project projectOfMockup(long id) {
        Mockup m = mockups.get(id);
        return m == null ? null : projectOfVersion(m.parent);
    }

    private Project projectOfThread(long id) {
        Topic t = topics.get(id);
        return t == null ? null : projectOfMockup(t.parent);
    }

    private static Rec fresh(String kind) {
        switch (kind) {
            case "versions": return new Version();
            case "mockups": return new Mockup();
            case "hotspots": return new Hotspot();
            case "threads": return new Topic();
            default: return new Comment();
        }
    }

    /** Reads the form into the record; every value is checked before anything is changed. */
    private void apply(User u, Rec r, Wire.Body body, boolean adding) throws IOException {
        Map<String, String> f = body.fields;
        if (r instanceof Version) {
            Version v = (Version) r;
            String device = f.get("device");
            // A device is required on change as well as on add.
            if (device == null || !DEVICES.contains(device)) throw new Refused(400, "invalid_device");
            int width = integer(f.get("device_width")), height = integer(f.get("device_height"));
            v.name = f.getOrDefault("name", adding ? "" : v.name);
            v.device = device;
            v.width = width;
            v.height = height;
            // Any orientation other than "landscape" is stored as "portrait".
            v.orientation = "landscape".equals(f.get("orientation")) ? "landscape" : "portrait";
        } else if (r instanceof Mockup) {
            Mockup m = (Mockup) r;
            // A missing or blank field keeps the current value, which is 0 on a new mockup.
            double header = decimal(f.get("header_height"), m.header), footer = decimal(f.get("footer_height"), m.footer);
            m.name = f.getOrDefault("name", adding ? "" : m.name);
            m.header = header;
            m.footer = footer;
            // A new mockup goes after the highest order: orders 1, 2, 5 give 6; the first mockup
            // of a version gets 1.
            if (adding) m.order = byOrder(m.parent).stream().mapToInt(x -> x.order).max().orElse(0) + 1;
            byte[] photo = body.files.get("photo");
            if (photo != null) {
                drop(m.photo);
                m.photo = store(u, photo, true);
            }
        } else if (r instanceof Hotspot) {
            Hotspot h = (Hotspot) r;
            // A link hotspot needs linked_to to name an existing mockup (of any version); a back
            // button clears the link.
            boolean back = "back_button".equals(f.get("hotspot_type"));
            Long linkedTo = null;
            if (!back) {
                linkedTo = f.get("linked_to") == null ? null : number(f.get("linked_to").trim());
                if (linkedTo == null || !mockups.containsKey(linkedTo)) throw new Refused(400, "invalid_linked_to");
            }
            double top = decimal(f.get("top"), h.top), left = decimal(f.get("left"), h.left);
            double bottom = decimal(f.get("bottom"), h.bottom), right = decimal(f.get("right"), h.right);
            h.type = back ? "back_button" : "link";
            h.linkedTo = linkedTo;
            h.top = top;
            h.left = left;
            h.bottom = bottom;
            h.right = right;
            // Defaults "fade" and "slider" apply only while nothing is set yet; later changes keep
            // the current value unless the field is sent.
            h.transition = f.getOrDefault("transition", h.transition == null ? "fade" : h.transition);
            h.partOf = f.getOrDefault("part_of", h.partOf == null ? "slider" : h.partOf);
        } else if (r instanceof Topic) {
            Topic t = (Topic) r;
            double x = decimal(f.get("x"), t.x), y = decimal(f.get("y"), t.y);
            t.x = x;
            t.y = y;
            t.partOf = f.getOrDefault("part_of", t.partOf == null ? "slider" : t.partOf);
        } else {
            Comment c = (Comment) r;
            // The author is always the caller.
            c.user = u.id;
            c.body = f.getOrDefault("body", "");
        }
    }

    private static int integer(String s) {
        // Rounds to the nearest whole number: "12.5" gives 13, blank gives 0, text that is not a
        // number throws NumberFormatException.
        return s == null || s.trim().isEmpty() ? 0 : (int) Math.round(decimal(s, 0));
    }

    private static double decimal(String s, double otherwise) {
        if (s == null || s.trim().isEmpty()) return otherwise;
        double d = Double.parseDouble(s.trim());
        // parseDouble accepts "NaN" and "Infinity"; both are turned down here.
        if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException(s);
        return d;
    }

    /** Fields "<mockup id>=<order>"; ids of other versions' mockups are passed over. */
    private Object order(long versionId, Map<String, String> f) {
        Map<Mockup, Integer> orders = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, String> e : f.entrySet()) {
            Long id = e.getKey().equals("token") ? null : number(e.getKey().trim());
            Mockup m = id == null ? null : mockups.get(id);
            if (m != null && m.parent == versionId) orders.put(m, Integer.parseInt(e.getValue().trim()));
        }
        orders.forEach((m, order) -> m.order = order);
        return result(byOrder(versionId).stream().map(m -> obj("id", m.id, "order", m.order)).collect(Collectors.toList()));
    }

    private static <T extends Rec> List<T> children(Map<Long, T> map, long parent) {
        return map.values().stream().filter(r -> r.parent == parent).collect(Collectors.toList());
    }

    private List<Mockup> byOrder(long versionId) {
        List<Mockup> list = children(mockups, versionId);
        list.sort(Comparator.comparingInt((Mockup m) -> m.order).thenComparingLong(m -> m.id));
        return list;
    }

    private String url(Media m, boolean preview) {
        // A missing file gives an empty string; otherwise a path relative to baseUrl.
        return m == null ? "" : "/media/" + (preview ? m.preview : m.file);
    }

    private Map<String, Object> json(Rec r, boolean nested) {
        if (r instanceof Project) {
            Project p = (Project) r;
            return obj("id", p.id, "name", p.name, "icon", url(p.icon, false), "is_sample_project", false,
                    "created_timestamp", p.created);
        } else if (r instanceof Version) {
            Version v = (Version) r;
            return obj("id", v.id, "name", v.name, "device", v.device, "orientation", v.orientation,
                    "device_width", v.width, "device_height", v.height, "created_timestamp", v.created);
        } else if (r instanceof Mockup) {
            Mockup m = (Mockup) r;
            Map<String, Object> j = obj("id", m.id, "name", m.name, "photo", url(m.photo, false),
                    "photo_preview", url(m.photo, true), "header_height", m.header, "footer_height", m.footer,
                    "order", m.order, "created_timestamp", m.created, "updated_timestamp", m.updated);
            // nested is true only in listings: mockups then carry their hotspots and threads
            // (without comments), and threads carry their comments.
            if (nested) {
                j.put("hotspots", children(hotspots, m.id).stream().map(h -> json(h, false)).collect(Collectors.toList()));
                j.put("threads", children(topics, m.id).stream().map(t -> json(t, false)).collect(Collectors.toList()));
            }
            return j;
        } else if (r instanceof Hotspot) {
            Hotspot h = (Hotspot) r;
            return obj("id", h.id, "hotspot_type", h.type, "linked_to", h.linkedTo, "transition", h.transition,
                    "top", h.top, "left", h.left, "bottom", h.bottom, "right", h.right, "part_of", h.partOf,
                    "created_timestamp", h.created, "updated_timestamp", h.updated);
        } else if (r instanceof Topic) {
            Topic t = (Topic) r;
            Map<String, Object> j = obj("id", t.id, "x", t.x, "y", t.y, "part_of", t.partOf,
                    "created_timestamp", t.created, "updated_timestamp", t.updated);
            if (nested) {
                j.put("comments", children(comments, t.id).stream().map(c -> json(c, false)).collect(Collectors.toList()));
            }
            return j;
        } else {
            Comment c = (Comment) r;
            // Users are never removed, so the author is always found.
            User author = users.get(c.user);
            return obj("id", c.id, "body", c.body,
                    "user", obj("id", author.id, "first_name", author.firstName, "icon", ""),
                    "created_timestamp", c.created, "updated_timestamp", c.updated);
        }
    }

    /** Removes a record with everything under it, and its files. */
    private void drop(Rec r) {
        // Children go first and recursively: project, versions, mockups, their hotspots and
        // threads, then comments, deleting the icon and photo files on the way.
        if (r instanceof Project) {
            children(versions, r.id).forEach(this::drop);
            drop(((Project) r).icon);
            projects.remove(r.id);
        } else if (r instanceof Version) {
            children(mockups, r.id).forEach(this::drop);
            versions.remove(r.id);
        } else if (r instanceof Mockup) {
            children(hotspots, r.id).forEach(this::drop);
            children(topics, r.id).forEach(this::drop);
            drop(((Mockup) r).photo);
            mockups.remove(r.id);
        } else if (r instanceof Hotspot) {
            hotspots.remove(r.id);
        } else if (r instanceof Topic) {
            children(comments, r.id).forEach(this::drop);
            topics.remove(r.id);
        } else if (r instanceof Comment) {
            comments.remove(r.id);
        }
    }

    // ---- files ----

    /** Keeps an uploaded file (and a downscaled JPEG preview for photos); its size counts for the uploader. */
    private Media store(User u, byte[] d, boolean preview) throws IOException {
        long n = nextId("media");
        // Picks the extension from the file's leading signature bytes for JPEG, PNG or GIF;
        // anything else is stored as "bin".
        String ext = d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 ? "jpg"
                : d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G' ? "png"
                : d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F' ? "gif" : "bin";
        Media m = new Media();
        m.file = n + "." + ext;
        m.preview = m.file;
        m.user = u.id;
        m.size = d.length;
        // The file is on disk before it is registered, so media never serves a name whose file is
        // not yet written.
        Files.write(new File(dir, m.file).toPath(), d);
        if (preview) {
            String name = n + "_preview.jpg";
            // If no preview can be made, preview keeps the original's name.
            if (writePreview(d, new File(dir, name))) m.preview = name;
        }
        files.put(m.file, m);
        return m;
    }

    private static boolean writePreview(byte[] data, File out) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) return false;
            // Fits the longer side to 320 without enlarging: 1280 by 960 gives scale 0.25 and 320
            // by 240; 200 by 100 stays as it is.
            double scale = Math.min(1.0, 320.0 / Math.max(image.getWidth(), image.getHeight()));
            int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The copy has no alpha, so transparent pixels are painted over white.
            g.drawImage(image, 0, 0, w, h, Color.WHITE, null);
            g.dispose();
            // ImageIO.write returns false when no JPEG writer is available.
            return ImageIO.write(small, "jpg", out);
        } catch (Exception | LinkageError e) {
            return false; // not an image the JDK reads: the preview URL serves the original
        }
    }

    private void drop(Media m) {
        if (m == null) return;
        files.remove(m.file);
        new File(dir, m.file).delete();
        // When there is no preview the second delete targets the file already removed and simply
        // returns false.
        new File(dir, m.preview).delete();
    }
}
