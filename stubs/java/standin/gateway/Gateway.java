/*
 * Stand-in for the gateway server that can't be had: the web service at config.db's metadata
 * address (register, login, catalogs and groups, subscriptions, file records, storage fragments,
 * certificates, stats) that Communication_2, Raid5, Raid0, Stats, the GUI dialogs and logic.Service
 * call. JDK HttpServer on 127.0.0.1, port from the argument (default 8080). Users, catalogs and file
 * records are kept in memory; fragments, certificates and stats in the data folder gateway/ of the
 * working folder (gateway/certs/<keyuser>.cer is what getCert.php hands out).
 */
package standin.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Gateway {

    static class User {
        String name, pass, token, apikey;
        List<String> subscribed = new ArrayList<>();
    }

    static class Resource {
        String key, owner;
        int type;
        List<String> files = new ArrayList<>();
    }

    static class Record {
        String keyfile, namefile, organization;
        long size;
        int chunks;
        boolean ciphered;
    }

    static final File DATA = new File("gateway"), FRAGMENTS = new File(DATA, "fragments"),
            CERTS = new File(DATA, "certs");
    static final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>();
    static final Map<String, Resource> resources = new LinkedHashMap<>();
    static final Map<String, Record> records = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        FRAGMENTS.mkdirs();
        CERTS.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("gateway stand-in on 127.0.0.1:" + port + ", data in " + DATA.getAbsolutePath());
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestHeaders().getFirst("Host");
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        String token = q.getOrDefault("tokenuser", bearer == null ? null : bearer.replace("Bearer ", "").trim());
        User user = token == null ? null : tokens.get(token);
        if (path.startsWith("/certs/")) {
            File cert = new File(CERTS, new File(path).getName());
            reply(ex, cert.isFile() ? 200 : 404, cert.isFile() ? Files.readAllBytes(cert.toPath()) : new byte[0]);
            return;
        }
        if (path.equals("/fragment.php")) {
            fragment(ex, q, token != null && user == null);
            return;
        }
        if (path.equals("/register.php") || path.equals("/login.php")) {
            User u = users.get(q.get("nameuser"));
            if (path.equals("/login.php")) {
                json(ex, u != null && u.pass.equals(q.get("password"))
                        ? "{\"status\":200,\"tokenuser\":" + s(u.token) + ",\"apikey\":" + s(u.apikey) + "}"
                        : "{\"status\":403,\"message\":\"Wrong user or password\"}");
            } else if (u != null) {
                json(ex, "{\"status\":401,\"message\":\"That account is already taken\"}");
            } else {
                u = new User();
                u.name = q.get("nameuser");
                u.pass = q.get("password");
                u.token = id();
                u.apikey = id();
                users.put(u.name, u);
                tokens.put(u.token, u);
                json(ex, "{\"status\":200,\"message\":[{\"tokenuser\":" + s(u.token) + ",\"apikey\":" + s(u.apikey) + "}]}");
            }
            return;
        }
        if (path.equals("/publishFed.php")) {
            // the keyfile ends each fragment URL; the file is listed in catalog keyFile, as push_insert.php does
            String url = q.getOrDefault("url", "").split(",")[0];
            Record r = records.get(url.substring(url.lastIndexOf('/') + 1));
            Resource catalog = resources.get(q.get("keyFile"));
            if (r == null || catalog == null) {
                json(ex, "{\"status\":404,\"message\":\"Unknown resource or keyfile\"}");
                return;
            }
            r.organization = q.get("organization");
            if (!catalog.files.contains(r.keyfile)) {
                catalog.files.add(r.keyfile);
            }
            json(ex, "{\"status\":200,\"message\":\"OK\"}");
            return;
        }
        if (user == null) {
            json(ex, "{\"status\":403,\"message\":\"Unknown tokenuser\"}");
            return;
        }
        Resource res = resources.get(q.get("keyresource"));
        Record rec = records.get(q.get("keyfile"));
        switch (path) {
        case "/publish.php":
            if (resources.containsKey(q.get("nameresource"))) {
                json(ex, "{\"status\":403,\"message\":\"Name already taken\"}");
                return;
            }
            res = new Resource();
            res.key = q.get("nameresource");
            res.owner = user.name;
            res.type = Integer.parseInt(q.get("typeresource"));
            resources.put(res.key, res);
            json(ex, "{\"status\":200,\"message\":" + s(res.key) + "}");
            return;
        case "/viewresources.php":
            boolean others = "othersresources".equals(q.get("option"));
            StringBuilder list = new StringBuilder();
            for (Resource r : resources.values()) {
                boolean mine = r.owner.equals(user.name) || user.subscribed.contains(r.key);
                if (String.valueOf(r.type).equals(q.get("typeresource")) && (others ? !r.owner.equals(user.name) : mine)) {
                    list.append(list.length() == 0 ? "" : ",").append(others ? s(r.key) : "{\"keyresource\":" + s(r.key)
                            + ",\"typeresource\":" + r.type + "}");
                }
            }
            json(ex, "{\"status\":200,\"message\":[" + list + "]}");
            return;
        case "/subscribe.php":
            if (res == null) {
                json(ex, "{\"status\":404,\"message\":\"Unknown resource\"}");
                return;
            }
            if (!user.subscribed.contains(res.key)) {
                user.subscribed.add(res.key);
            }
            json(ex, "{\"status\":200,\"message\":" + s("Subscribed to " + res.key) + "}");
            return;
        case "/push.php":
            rec = new Record();
            rec.keyfile = id();
            rec.namefile = q.get("namefile");
            rec.size = Long.parseLong(q.get("sizefile"));
            rec.chunks = List.of("RAID0", "SINGLE", "", "IDA", "SIDA", "RAID5").indexOf(q.get("dispersemode"));
            rec.ciphered = Boolean.parseBoolean(q.get("isciphered"));
            records.put(rec.keyfile, rec);
            urls(ex, host, rec);
            return;
        case "/pull.php":
            if (rec == null) {
                json(ex, "{\"status\":404,\"message\":\"Unknown keyfile\"}");
                return;
            }
            urls(ex, host, rec);
            return;
        case "/push_insert.php":
            if (res == null || rec == null) {
                json(ex, "{\"status\":404,\"message\":\"Unknown resource or keyfile\"}");
                return;
            }
            if (!res.files.contains(rec.keyfile)) {
                res.files.add(rec.keyfile);
            }
            json(ex, "{\"status\":200,\"message\":\"OK\"}");
            return;
        case "/file.php":
            if (rec == null) {
                json(ex, "{\"status\":404,\"message\":\"Unknown keyfile\"}");
            } else if (q.containsKey("sizefile")) {
                rec.size = Long.parseLong(q.get("sizefile"));
                json(ex, "{\"status\":200,\"message\":\"OK\"}");
            } else {
                json(ex, "{\"status\":200,\"message\":{\"keyfile\":" + s(rec.keyfile) + ",\"namefile\":" + s(rec.namefile)
                        + ",\"sizefile\":\"" + rec.size + "\",\"chunks\":\"" + rec.chunks + "\",\"isciphered\":"
                        + rec.ciphered + "}}");
            }
            return;
        case "/viewfiles.php":
            StringBuilder files = new StringBuilder();
            for (String k : res == null ? List.<String>of() : res.files) {
                files.append(files.length() == 0 ? "" : ",").append("{\"keyfile\":" + s(k) + ",\"namefile\":"
                        + s(records.get(k).namefile) + "}");
            }
            json(ex, "{\"status\":200,\"message\":[" + files + "]}");
            return;
        case "/getCert.php":
            File cert = new File(CERTS, q.get("keyuser") + ".cer");
            json(ex, cert.isFile() ? "{\"status\":200,\"message\":[" + s(host + "/certs/" + cert.getName()) + "]}"
                    : "{\"status\":403,\"message\":\"No certificate\"}");
            return;
        case "/stats.php":
        case "/stats_d.php":
            Files.writeString(new File(DATA, "stats.log").toPath(), path + " " + user.name + " " + ex.getRequestURI().getRawQuery()
                    + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            json(ex, "{\"status\":200,\"message\":\"OK\"}");
            return;
        default:
            reply(ex, 404, ("No such call: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Fragment n of keyfile k has the URL host/fragment.php?part=n/k (n = 0..4, or key for the ABE
     * key): POST stores the body, GET gives it back.
     */
    static void fragment(HttpExchange ex, Map<String, String> q, boolean unknownUser) throws IOException {
        String[] part = q.getOrDefault("part", "").split("/");
        if (unknownUser || part.length != 2) {
            reply(ex, unknownUser ? 403 : 404, new byte[0]);
            return;
        }
        File f = new File(FRAGMENTS, new File(part[1]).getName() + "." + new File(part[0]).getName());
        if (ex.getRequestMethod().equals("POST")) {
            File tmp = new File(FRAGMENTS, f.getName() + ".part");
            Files.copy(ex.getRequestBody(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            reply(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
        }
    }

    static void urls(HttpExchange ex, String host, Record rec) throws IOException {
        StringBuilder sb = new StringBuilder("{\"status\":200,\"message\":[");
        for (int i = 0; i < 5; i++) {
            sb.append(i == 0 ? "" : ",").append("{\"ruta\":" + s(host + "/fragment.php?part=" + i + "/" + rec.keyfile) + "}");
        }
        json(ex, sb + "],\"key\":[{\"ruta\":" + s(host + "/fragment.php?part=key/" + rec.keyfile) + "}]}");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String s(String v) {
        return "\"" + String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void json(HttpExchange ex, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        reply(ex, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }
}
