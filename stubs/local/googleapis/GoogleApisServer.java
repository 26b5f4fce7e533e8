// Stand-in for Google's Drive v3 and YouTube Data v3 servers, which can't be had here: a small in-memory
// HTTP server on a free loopback port (JDK com.sun.net.httpserver) serving only the requests that the real
// client libraries send for the app's jobs. Point Common.strGoogleApi_uri at rootUrl() to use it.
// Drive: resumable media upload and metadata-only create of files, permissions create, files list and get
// (alt=media for content). YouTube: resumable upload of videos.insert and videos.list with
// processingDetails. Like the real servers it answers 401 to a request without a bearer token.
package local.googleapis;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Keeps Drive files, YouTube videos and open upload sessions in three maps, and changes them only
 * while holding this object's lock, so each request is handled whole. handle checks the bearer
 * header, then route picks a handler from the method, path and query, and any RuntimeException
 * turns into a JSON error with status 400. An upload takes two steps: startUpload files the item
 * under a fresh upload_id and returns a Location carrying that id, then upload appends each chunk
 * until the announced length is reached and moves the item into files or videos. Callers can read
 * the public files and videos maps directly.
 */
public class GoogleApisServer {
    /** A Drive file or a YouTube video: its resource as sent and completed here, and its bytes. */
    public static class Item {
        /**
         * The client's JSON body, with kind and id set here (and, for files, mimeType and
         * webViewLink); every read returns this same object.
         */
        public final JsonObject resource;
        /**
         * Chunks are appended in arrival order; a video left empty reports processing status
         * failed.
         */
        public final ByteArrayOutputStream content = new ByteArrayOutputStream();
        /**
         * Filled by permission creates; no response ever lists them.
         */
        public final JsonArray permissions = new JsonArray();
        /** For a video: how often its processing status was asked for. */
        int statusQueries;
        /** For an upload in progress: the size announced by the client, -1 while unknown. */
        long length = -1;
        /**
         * Picks where a finished upload is stored, and keeps X-Upload-Content-Type from setting
         * mimeType.
         */
        boolean video;

        Item(JsonObject resource) {
            this.resource = resource;
        }

        public String id() {
            // Each Item built in route gets its id before this is called, so the lookup finds one.
            return resource.get("id").getAsString();
        }
    }

    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+|\\*)");
    /**
     * 64 characters; the first 52 are letters, which newId uses for an id's first character.
     */
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    /**
     * Keyed by id, in insertion order, so a files list comes back in the order files were created
     * or their uploads finished.
     */
    public final Map<String, Item> files = new LinkedHashMap<>();
    public final Map<String, Item> videos = new LinkedHashMap<>();
    /**
     * Keyed by upload_id; an item stays here only while its upload is open.
     */
    private final Map<String, Item> uploads = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public GoogleApisServer() throws IOException {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server off
        // other hosts.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path reaches handle, which does its own routing.
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL to give the clients' setRootUrl. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // 'Bearer ' is 7 characters long, so a length of 7 means an empty token; this check
            // runs before the lock is taken.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
                error(exchange, 401, "Request is missing required authentication credential.");
                return;
            }
            // One request at a time changes the maps and statusQueries.
            synchronized (this) {
                route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query(exchange));
            }
        } catch (RuntimeException e) {
            // Covers malformed JSON, a bad number in an upload header and a missing field, each
            // reported with the exception's text.
            error(exchange, 400, String.valueOf(e));
        } finally {
            // Runs after either outcome, so every exchange is closed.
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException {
        // E.g. '/drive/v3/files/abc/permissions' gives [drive, v3, files, abc, permissions].
        String[] parts = path.substring(1).split("/");
        // Checked first: any method on any path that carries upload_id is a chunk, and an unknown
        // id reaches upload as null and gets 404.
        if (query.containsKey("upload_id")) {
            upload(exchange, uploads.get(query.get("upload_id")));
        } else if (method.equals("POST") && path.equals("/upload/drive/v3/files")) {
            // The file gets its id now but enters files only when its last chunk arrives.
            startUpload(exchange, new Item(newFile(body(exchange))));
        } else if (method.equals("POST") && path.equals("/upload/youtube/v3/videos")) {
            JsonObject video = body(exchange);
            // addProperty overwrites any kind or id the client sent, so the server always chooses
            // them.
            video.addProperty("kind", "youtube#video");
            video.addProperty("id", newId(11));
            Item item = new Item(video);
            item.video = true;
            startUpload(exchange, item);
        } else if (method.equals("POST") && path.equals("/drive/v3/files")) {
            // A metadata-only create is stored at once with empty content.
            Item file = new Item(newFile(body(exchange)));
            files.put(file.id(), file);
            json(exchange, 200, file.resource);
        } else if (parts.length == 4 && parts[1].equals("v3") && parts[2].equals("files") && files.containsKey(parts[3])) {
            Item file = files.get(parts[3]);
            if (!method.equals("GET"))
                error(exchange, 405, "Method not allowed");
            else if ("media".equals(query.get("alt")))
                send(exchange, 200, file.resource.get("mimeType").getAsString(), file.content.toByteArray());
            else
                json(exchange, 200, file.resource);
        } else if (method.equals("POST") && parts.length == 5 && parts[2].equals("files") && parts[4].equals("permissions")
                && files.containsKey(parts[3])) {
            // The permission body is stored as sent, plus kind and a 20-character id.
            JsonObject permission = body(exchange);
            permission.addProperty("kind", "drive#permission");
            permission.addProperty("id", newId(20));
            files.get(parts[3]).permissions.add(permission);
            json(exchange, 200, permission);
        } else if (method.equals("GET") && path.equals("/drive/v3/files")) {
            // Every stored file is listed, whatever the query holds.
            JsonArray list = new JsonArray();
            for (Item file : files.values())
                list.add(file.resource);
            JsonObject answer = new JsonObject();
            answer.addProperty("kind", "drive#fileList");
            answer.add("files", list);
            json(exchange, 200, answer);
        } else if (method.equals("GET") && path.equals("/youtube/v3/videos")) {
            JsonArray items = new JsonArray();
            // Takes comma-separated ids, e.g. 'a,b'; unknown ids are skipped, and a missing id
            // gives [""], which matches nothing.
            for (String id : query.getOrDefault("id", "").split(",")) {
                Item video = videos.get(id);
                if (video == null)
                    continue;
                JsonObject details = new JsonObject();
                // A video with content answers processing on its first query and succeeded on
                // every later one, because the counter is read before it is incremented; an empty
                // video answers failed without being counted.
                details.addProperty("processingStatus", video.content.size() == 0 ? "failed"
                        : video.statusQueries++ == 0 ? "processing" : "succeeded");
                JsonObject item = new JsonObject();
                item.addProperty("kind", "youtube#video");
                item.addProperty("id", id);
                item.add("processingDetails", details);
                items.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("kind", "youtube#videoListResponse");
            answer.add("items", items);
            json(exchange, 200, answer);
        } else {
            error(exchange, 404, "Not Found");
        }
    }

    /**
     * Changes the given object in place, adding a 33-character id, a default mimeType when none
     * was sent, and a webViewLink built from the id.
     */
    private JsonObject newFile(JsonObject file) {
        String id = newId(33);
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        if (!file.has("mimeType"))
            file.addProperty("mimeType", "application/octet-stream");
        file.addProperty("webViewLink", "https://drive.google.com/file/d/" + id + "/view?usp=drivesdk");
        return file;
    }

    /** Opens a resumable upload session; its URL is the request's own with an upload_id. */
    private void startUpload(HttpExchange exchange, Item item) throws IOException {
        // For a file, the announced content type replaces any mimeType from the body.
        String type = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
        if (type != null && !item.video)
            item.resource.addProperty("mimeType", type);
        String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
        // The length may stay -1 here and be learned later from Content-Range; a non-numeric value
        // ends in a 400.
        if (length != null)
            item.length = Long.parseLong(length);
        String uploadId = newId(24);
        uploads.put(uploadId, item);
        // Repeats this request's path and query with '&upload_id=' appended, e.g.
        // '/upload/drive/v3/files?uploadType=resumable&upload_id=X' after the root URL.
        exchange.getResponseHeaders().set("Location", rootUrl() + exchange.getRequestURI().toString().substring(1) + "&upload_id=" + uploadId);
        // An empty body is sent with length -1, meaning no body.
        send(exchange, 200, "text/plain", new byte[0]);
    }

    /** Takes one chunk of a resumable upload; the last one stores the item and answers with it. */
    private void upload(HttpExchange exchange, Item item) throws IOException {
        // Null comes from an upload_id that is not in uploads, or whose upload has already
        // finished.
        if (item == null) {
            error(exchange, 404, "No such upload");
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        if (range != null) {
            Matcher matcher = CONTENT_RANGE.matcher(range);
            // A '*' total means the client does not know the size yet, so any earlier length
            // stays.
            if (matcher.matches() && !matcher.group(1).equals("*"))
                item.length = Long.parseLong(matcher.group(1));
        }
        try (InputStream in = exchange.getRequestBody()) {
            // The chunk's start offset is not used, so bytes are placed in the order they arrive.
            in.transferTo(item.content);
        }
        // With a known length not yet reached, the answer is 308 with the bytes held so far, e.g.
        // 262144 held gives 'bytes=0-262143'; with length -1, the first chunk finishes the upload.
        if (item.length >= 0 && item.content.size() < item.length) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (item.content.size() - 1));
            send(exchange, 308, "text/plain", new byte[0]);
            return;
        }
        // Removes the session by value, so its upload_id no longer works.
        uploads.values().remove(item);
        (item.video ? videos : files).put(item.id(), item);
        json(exchange, 200, item.resource);
    }

    private String newId(int length) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++)
            id.append(ID_CHARS.charAt(random.nextInt(i == 0 ? 52 : ID_CHARS.length())));
        return id.toString();
    }

    /**
     * Decodes each name and value; a pair without '=' maps to an empty string, and a repeated name
     * keeps its last value.
     */
    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        // Undoes gzip when Content-Encoding names it, before the text is decoded.
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // A blank body gives an empty object; JSON that is not an object throws, which handle
        // turns into a 400.
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void json(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The body takes the form {"error":{"code":status,"message":...}}.
     */
    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        json(exchange, status, answer);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // sendResponseHeaders reads 0 as a chunked body of any length and -1 as no body, so an
        // empty body must pass -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
