/*
 * Stand-in for Google's Drive server (the Drive v3 REST API and the OAuth2 userinfo call at
 * www.googleapis.com), which this machine cannot reach. A JDK HTTP server on 127.0.0.1 that keeps
 * one account's files in a folder: for each file id, "<id>.properties" holds the metadata and
 * "<id>" the bytes; the top folder's id is "root". It answers what the app sends through the
 * served Drive client: files list (q: "'<id>' in parents" and "trashed=true|false" joined by
 * "and"), get (metadata, or alt=media with byte ranges), export (Google-native files as PDF),
 * create (metadata alone, or a resumable upload), update (name, trashed, addParents and
 * removeParents), copy, delete, about (user and storage quota), and userinfo with a plain
 * one-colour picture. The app is pointed at it by the system property drive.rootUrl = url().
 */
package com.zensarix.manager.drive;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class LocalDriveServer {
    public static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String NATIVE = "application/vnd.google-apps.";
    /** The quota of a free account, 15 GB. */
    private static final long LIMIT = 15L << 30;
    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)' in parents");
    private static final Pattern TRASHED = Pattern.compile("trashed *= *(true|false)");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:(\\d+)-\\d+|\\*)/(\\d+|\\*)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File dir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Resumable upload sessions by upload_id: the metadata of the file being uploaded. */
    private final Map<String, Properties> uploads = new HashMap<>();

    /** Starts serving the files kept in dir on a free port. */
    public LocalDriveServer(File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** The root URL to give the Drive client, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Adds a file under parent (a folder when content is null) and returns its id. */
    public synchronized String add(String parent, String name, String mimeType, byte[] content) throws IOException {
        String id = newId();
        if (content != null) Files.write(file(id).toPath(), content);
        save(id, meta(name, mimeType, parent));
        return id;
    }

    /** The id of the file named name directly in parent, trash included, or null. */
    public synchronized String find(String parent, String name) throws IOException {
        for (String id : ids()) {
            if (parents(load(id)).contains(parent) && load(id).getProperty("name").equals(name)) return id;
        }
        return null;
    }

    /** The stored bytes of a file. */
    public synchronized byte[] read(String id) throws IOException {
        return Files.readAllBytes(file(id).toPath());
    }

    /** The stored metadata of a file, or null when there is no such file. */
    public synchronized Properties metadata(String id) throws IOException {
        return exists(id) ? load(id) : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            String method = override != null ? override : ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any non-empty token is accepted, and once a leading "local:" is removed the rest is
            // used as the account's email. Google instead checks the OAuth2 token and answers 401
            // to one it does not recognise.
            String token = path.equals("/oauth2/v1/userinfo") ? q.get("access_token")
                    : auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            InputStream in = ex.getRequestBody();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            byte[] body = in.readAllBytes();
            if (path.equals("/picture")) {
                send(ex, 200, "image/png", picture());
            } else if (token == null || token.isEmpty()) {
                error(ex, 401, "authError", "Login Required.");
            } else {
                synchronized (this) {
                    route(ex, method, path, q, body, token.replaceFirst("^local:", ""));
                }
            }
        } catch (IllegalArgumentException e) {
            error(ex, 400, "invalid", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, "internalError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body, String email)
            throws IOException {
        boolean upload = path.startsWith("/upload/");
        String[] seg = path.replaceFirst("^/(upload|download)/", "/").substring(1).split("/");
        String files = String.join("/", Arrays.copyOf(seg, Math.min(3, seg.length)));
        String id = seg.length > 3 ? seg[3] : null;
        String name = email.replaceFirst("@.*", "");
        if (path.equals("/oauth2/v1/userinfo")) {
            json(ex, 200, obj("id", Integer.toHexString(email.hashCode()), "email", email, "verified_email", true,
                    "name", name, "picture", url() + "picture"));
        } else if (path.equals("/drive/v3/about")) {
            long usage = 0;
            for (String file : ids()) usage += file(file).length();
            // The storage limit is always the fixed 15 GB, and usage is the sum of the stored byte
            // files, with trash included. Drive reports the account's own quota.
            json(ex, 200, obj("kind", "drive#about",
                    "user", obj("kind", "drive#user", "displayName", name, "emailAddress", email, "me", true),
                    "storageQuota", obj("limit", String.valueOf(LIMIT), "usage", String.valueOf(usage),
                            "usageInDrive", String.valueOf(usage))));
        } else if (seg[0].equals("thumbnails") && seg.length == 2 && exists(seg[1])) {
            media(ex, seg[1], null);
        } else if (!files.equals("drive/v3/files")) {
            error(ex, 404, "notFound", "Not Found");
        } else if (id == null && method.equals("GET")) {
            list(ex, q);
        } else if (id == null && method.equals("POST")) {
            create(ex, q, body, upload);
        } else if (id == null && method.equals("PUT") && uploads.containsKey(q.get("upload_id"))) {
            chunk(ex, q.get("upload_id"), body);
        } else if (id == null || !exists(id)) {
            error(ex, 404, "notFound", "File not found: " + id + ".");
        } else if (seg.length == 5 && seg[4].equals("copy") && method.equals("POST")) {
            copy(ex, id, parse(body));
        } else if (seg.length == 5 && seg[4].equals("export") && method.equals("GET")) {
            export(ex, id, q.get("mimeType"));
        } else if (seg.length == 4 && method.equals("GET")) {
            if ("media".equals(q.get("alt"))) media(ex, id, ex.getRequestHeaders().getFirst("Range"));
            else json(ex, 200, json(id, load(id)));
        } else if (seg.length == 4 && method.equals("PATCH")) {
            update(ex, id, q, parse(body));
        } else if (seg.length == 4 && method.equals("DELETE")) {
            delete(id);
            send(ex, 204, null, new byte[0]);
        } else {
            error(ex, 404, "notFound", "Not Found");
        }
    }

    /** Files matching q, folders first and then by name, in pages of pageSize. */
    private void list(HttpExchange ex, Map<String, String> q) throws IOException {
        List<String> found = new ArrayList<>();
        for (String id : ids()) {
            if (matches(load(id), q.get("q"))) found.add(id);
        }
        // The list is always sorted with folders first and then by lower-cased name, and any
        // orderBy parameter is ignored. Drive sorts by the keys that orderBy names.
        found.sort((a, b) -> sortKey(a).compareTo(sortKey(b)));
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        int to = Math.min(found.size(), from + Math.min(1000, Integer.parseInt(q.getOrDefault("pageSize", "100"))));
        List<Object> page = new ArrayList<>();
        for (String id : found.subList(from, to)) page.add(json(id, load(id)));
        Map<String, Object> result = obj("kind", "drive#fileList", "files", page);
        if (to < found.size()) result.put("nextPageToken", String.valueOf(to));
        json(ex, 200, result);
    }

    private static boolean matches(Properties p, String q) {
        // Only two kinds of clause are understood: "'<id>' in parents" and "trashed = true|false",
        // joined by " and ". Any other clause gives 400 here, though Drive's query language
        // accepts it, for example "name contains", "mimeType =", "or" or "not".
        for (String clause : q == null ? new String[0] : q.split(" and ")) {
            Matcher parent = IN_PARENTS.matcher(clause.trim());
            Matcher trashed = TRASHED.matcher(clause.trim());
            if (parent.matches()) {
                if (!parents(p).contains(parent.group(1))) return false;
            } else if (trashed.matches()) {
                if (!trashed.group(1).equals(p.getProperty("trashed"))) return false;
            } else {
                throw new IllegalArgumentException("Invalid Value: " + clause);
            }
        }
        return true;
    }

    /** Metadata alone, or the first request of a resumable upload (its bytes follow by PUT). */
    private void create(HttpExchange ex, Map<String, String> q, byte[] body, boolean upload) throws IOException {
        JsonObject in = parse(body);
        String type = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
        String mime = in.has("mimeType") ? in.get("mimeType").getAsString() : type != null ? type : "application/octet-stream";
        String parent = in.has("parents") ? in.getAsJsonArray("parents").get(0).getAsString() : "root";
        if (!parent.equals("root") && (!exists(parent) || !FOLDER.equals(load(parent).getProperty("mimeType")))) {
            error(ex, 404, "notFound", "File not found: " + parent + ".");
            return;
        }
        Properties p = meta(in.has("name") ? in.get("name").getAsString() : "Untitled", mime, parent);
        if (!upload) {
            String id = newId();
            save(id, p);
            json(ex, 200, json(id, p));
        } else if ("resumable".equals(q.get("uploadType"))) {
            String session = newId();
            uploads.put(session, p);
            ex.getResponseHeaders().set("Location", url() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
            send(ex, 200, null, new byte[0]);
        } else {
            // Only resumable uploads are accepted, and uploadType=media or multipart gives 400
            // here. Drive accepts both of those upload types.
            throw new IllegalArgumentException("Unsupported uploadType: " + q.get("uploadType"));
        }
    }

    /** One PUT of a resumable upload; the file is made once all its bytes have come. */
    private void chunk(HttpExchange ex, String session, byte[] body) throws IOException {
        Matcher m = CONTENT_RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        File part = file(session + ".part");
        if (!m.matches() || m.group(1) != null && Long.parseLong(m.group(1)) != part.length()) {
            throw new IllegalArgumentException("Bad Content-Range");
        }
        try (OutputStream out = new FileOutputStream(part, true)) {
            out.write(body);
        }
        if (m.group(2).equals("*") || part.length() < Long.parseLong(m.group(2))) {
            if (part.length() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
            send(ex, 308, null, new byte[0]);
            return;
        }
        String id = newId();
        Files.move(part.toPath(), file(id).toPath());
        save(id, uploads.remove(session));
        json(ex, 200, json(id, load(id)));
    }

    private void update(HttpExchange ex, String id, Map<String, String> q, JsonObject in) throws IOException {
        Properties p = load(id);
        if (in.has("name")) p.setProperty("name", in.get("name").getAsString());
        if (in.has("trashed")) p.setProperty("trashed", in.get("trashed").getAsString());
        List<String> parents = parents(p);
        parents.removeAll(Arrays.asList(q.getOrDefault("removeParents", "").split(",")));
        if (q.containsKey("addParents")) parents.addAll(Arrays.asList(q.get("addParents").split(",")));
        p.setProperty("parents", String.join(",", parents));
        p.setProperty("modifiedTime", String.valueOf(System.currentTimeMillis()));
        save(id, p);
        json(ex, 200, json(id, p));
    }

    private void copy(HttpExchange ex, String id, JsonObject in) throws IOException {
        Properties from = load(id);
        if (FOLDER.equals(from.getProperty("mimeType"))) {
            error(ex, 403, "cannotCopyFile", "This file cannot be copied by the user.");
            return;
        }
        String name = in.has("name") ? in.get("name").getAsString() : "Copy of " + from.getProperty("name");
        String parent = in.has("parents") ? in.getAsJsonArray("parents").get(0).getAsString() : parents(from).get(0);
        String copy = newId();
        if (file(id).exists()) Files.copy(file(id).toPath(), file(copy).toPath());
        save(copy, meta(name, from.getProperty("mimeType"), parent));
        json(ex, 200, json(copy, load(copy)));
    }

    /** Deletes the file and, for a folder, everything in it, skipping the trash. */
    private void delete(String id) throws IOException {
        for (String child : ids()) {
            if (parents(load(child)).contains(id)) delete(child);
        }
        file(id).delete();
        file(id + ".properties").delete();
    }

    /** The stored bytes, or the part asked for by a "bytes=first-last" range. */
    private void media(HttpExchange ex, String id, String range) throws IOException {
        if (load(id).getProperty("mimeType").startsWith(NATIVE)) {
            error(ex, 403, "fileNotDownloadable", "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
            return;
        }
        byte[] data = file(id).exists() ? read(id) : new byte[0];
        Matcher m = RANGE.matcher(String.valueOf(range));
        if (m.matches() && data.length > 0) {
            int first = Integer.parseInt(m.group(1));
            int last = m.group(2).isEmpty() ? data.length - 1 : (int) Math.min(data.length - 1L, Long.parseLong(m.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
            send(ex, 206, "application/octet-stream", Arrays.copyOfRange(data, first, last + 1));
        } else {
            send(ex, 200, "application/octet-stream", data);
        }
    }

    /** A Google-native file's text as a one-page PDF, the one export type the app asks for. */
    private void export(HttpExchange ex, String id, String mimeType) throws IOException {
        String type = load(id).getProperty("mimeType");
        if (!type.startsWith(NATIVE) || type.equals(FOLDER)) {
            error(ex, 403, "fileNotExportable", "Export only supports Docs Editors files.");
        } else if (!"application/pdf".equals(mimeType)) {
            // PDF is the only export type, and the page holds only the stored text. Drive can
            // export Docs Editors files to several formats.
            throw new IllegalArgumentException("Unsupported export mimeType: " + mimeType);
        } else {
            send(ex, 200, mimeType, pdf(file(id).exists() ? new String(read(id), StandardCharsets.UTF_8) : ""));
        }
    }

    /** A PDF with one page that shows the lines of text in Helvetica. */
    private static byte[] pdf(String text) {
        StringBuilder page = new StringBuilder("BT /F1 12 Tf 14 TL 72 760 Td\n");
        for (String line : text.split("\n")) {
            page.append('(').append(line.replaceAll("([\\\\()])", "\\\\$1")).append(") Tj T*\n");
        }
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + (page.length() + 2) + " >>\nstream\n" + page + "ET\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The account's picture, public like Google's: a plain 96 x 96 square in one colour. */
    private static byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) image.setRGB(x, y, 0x1a73e8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A file resource as Drive returns it. */
    private Map<String, Object> json(String id, Properties p) {
        // Every file resource carries all of these fields, whatever the fields parameter asks for.
        // Drive v3 returns only a few default fields unless fields names more.
        String mime = p.getProperty("mimeType");
        Map<String, Object> file = obj("kind", "drive#file", "id", id, "name", p.getProperty("name"), "mimeType", mime,
                "parents", parents(p), "trashed", Boolean.parseBoolean(p.getProperty("trashed")),
                "createdTime", Instant.ofEpochMilli(Long.parseLong(p.getProperty("createdTime"))).toString(),
                "modifiedTime", Instant.ofEpochMilli(Long.parseLong(p.getProperty("modifiedTime"))).toString());
        if (!mime.startsWith(NATIVE)) file.put("size", String.valueOf(file(id).length()));
        if (mime.startsWith("image/")) file.put("thumbnailLink", url() + "thumbnails/" + id);
        return file;
    }

    private static Properties meta(String name, String mimeType, String parent) {
        Properties p = new Properties();
        String now = String.valueOf(System.currentTimeMillis());
        p.putAll(obj("name", name, "mimeType", mimeType, "parents", parent, "trashed", "false",
                "createdTime", now, "modifiedTime", now));
        return p;
    }

    private static List<String> parents(Properties p) {
        List<String> parents = new ArrayList<>(Arrays.asList(p.getProperty("parents").split(",")));
        parents.remove("");
        return parents;
    }

    private String sortKey(String id) {
        Properties p = load(id);
        return (FOLDER.equals(p.getProperty("mimeType")) ? "0" : "1") + p.getProperty("name").toLowerCase();
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (String name : dir.list()) {
            if (name.endsWith(".properties")) ids.add(name.substring(0, name.length() - ".properties".length()));
        }
        return ids;
    }

    private boolean exists(String id) {
        return id.matches("[0-9a-f]+") && file(id + ".properties").exists();
    }

    private File file(String name) {
        return new File(dir, name);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private Properties load(String id) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file(id + ".properties"))) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    private void save(String id, Properties p) throws IOException {
        try (OutputStream out = new FileOutputStream(file(id + ".properties"))) {
            p.store(out, null);
        }
    }

    private static JsonObject parse(byte[] body) {
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A JSON object from key, value, key, value... */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        json(ex, code, obj("error", obj("code", code, "message", message,
                "errors", List.of(obj("domain", "global", "reason", reason, "message", message)))));
    }

    private static void json(HttpExchange ex, int code, Object o) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", new Gson().toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
