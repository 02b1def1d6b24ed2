/*
 * Stand-in for the app's API server (the real one can't be had), JDK only. Run from the repository
 * root with `java stubs/server/ApiServer.java [port] [dataDir]` (defaults 8765, stubs/server/data).
 *
 * It answers the app's POST calls (JSON body in, {"meta":{...},"data":{...}} out) from the data
 * files: plan/list, routine/get, workout/details (movements expanded from movements.json), recipe/get
 * (three days from the requested date, vegetarian unless the user's last update said otherwise);
 * user/register (says whether the muid is new), user/update and feedback are stored under
 * dataDir/state. A file <name>.<language>.json is preferred over <name>.json. GET and HEAD serve
 * /media/*, /images/*, /pages/* (privacy and terms) and /config/<name> (ETag, Last-Modified and conditional GET). "{base}" in the
 * data becomes http://<Host of the request>, so no address is fixed.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * One instance serves every request and keeps only two paths; everything it stores lives in files
 * under the state directory, so it survives restarts.
 */
public class ApiServer {

    private final Path data;
    private final Path state;

    ApiServer(Path data) {
        this.data = data;
        this.state = data.resolve("state");
    }

    public static void main(String[] args) throws IOException {
        // A port that is not a number throws here before anything is bound; the default data path
        // is relative, so it resolves against the working directory.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        if (!Files.isDirectory(data)) {
            throw new IllegalArgumentException("no data directory " + data.toAbsolutePath());
        }
        ApiServer api = new ApiServer(data);
        // Binding to "localhost" accepts connections from this machine only; a backlog of 0 leaves
        // the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", api::handle);
        // Without an executor HttpServer runs each exchange on its own dispatcher thread; the
        // cached pool lets slow file answers run side by side.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("ApiServer listening on http://localhost:" + port + " with data " + data);
    }

    /**
     * Only POST under /api/ reaches the API, while GET or HEAD on any path goes to the file
     * server. A RuntimeException, such as bad JSON or a request of the wrong shape, is answered by
     * an envelope with meta code 400 but HTTP status 200, because the one-argument sendJson always
     * sends 200.
     */
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if (path.startsWith("/api/") && method.equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // A blank body becomes an empty map, so every field then reads as "" through str;
                // a body that is JSON but not an object, such as "[]", fails in asMap and gets the
                // 400 envelope.
                Map<String, Object> request = body.isBlank() ? Map.of() : asMap(Json.parse(body));
                // The call name is the rest of the path, so "/api/plan/list" gives "plan/list";
                // the raw body goes along so that register and update store exactly what was sent.
                answerApi(ex, path.substring("/api/".length()), request, body);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                serveFile(ex, path);
            } else {
                send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            log(method + " " + path + " failed: " + e);
            sendJson(ex, envelope(400, "bad_request", e.getMessage(), null));
        }
        // The logged status is the HTTP one, so a call answered with meta code 404 inside a 200
        // response still logs 200.
        log(method + " " + path + " -> " + ex.getResponseCode());
    }

    /**
     * Every call answers HTTP 200 with the outcome in meta.code, except an unknown call name,
     * which also gets HTTP 404.
     */
    private void answerApi(HttpExchange ex, String call, Map<String, Object> request, String body) throws IOException {
        String base = "http://" + hostOf(ex);
        switch (call) {
            case "plan/list":
                // Plans and routines depend on the language field only; every other request field
                // is ignored.
                sendJson(ex, envelope(200, "", "", load("plans", language(request), base)));
                return;
            case "routine/get":
                sendJson(ex, envelope(200, "", "", load("routines", language(request), base)));
                return;
            case "workout/details": {
                // str turns a numeric id into text, so a workout_id sent as the number 7 finds the
                // key "7" in workouts.json.
                Object workout = workout(str(request.get("workout_id")), language(request), base);
                sendJson(ex, workout == null
                        ? envelope(404, "not_found", "no workout " + request.get("workout_id"), null)
                        : envelope(200, "", "", Map.of("workout", workout)));
                return;
            }
            case "recipe/get":
                sendJson(ex, envelope(200, "", "", recipes(request, base)));
                return;
            case "user/register": {
                Path user = userDir(request);
                // Existence is checked before the write, so the first register for a muid answers
                // true and every later one false; each call overwrites the file with the latest
                // body.
                boolean isNew = !Files.exists(user.resolve("register.json"));
                Files.createDirectories(user);
                Files.writeString(user.resolve("register.json"), body);
                sendJson(ex, envelope(200, "", "", Map.of("is_new", isNew)));
                return;
            }
            case "user/update": {
                Path user = userDir(request);
                Files.createDirectories(user);
                // Each update replaces the last one whole; recipes reads its food_preference from
                // this file.
                Files.writeString(user.resolve("update.json"), body);
                sendJson(ex, envelope(200, "", "", Map.of()));
                return;
            }
            case "feedback":
                Files.createDirectories(state);
                // The parsed request is written again rather than the raw body, so each entry
                // stays on a single line: a newline inside a string comes out as \n.
                Files.writeString(state.resolve("feedback.jsonl"), Json.write(request) + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                sendJson(ex, envelope(200, "", "", Map.of()));
                return;
            default:
                sendJson(ex, 404, envelope(404, "not_found", "no call " + call, null));
        }
    }

    /**
     * Both files are read and parsed on every call, so edits to the data show at once. Movement
     * ids in a workout must be JSON strings matching keys in movements.json: a numeric id is
     * parsed as a Long, finds no String key, and asMap(null) throws, giving the 400 envelope.
     */
    private Object workout(String id, String language, String base) throws IOException {
        Map<String, Object> workouts = asMap(load("workouts", language, base));
        Map<String, Object> movements = asMap(load("movements", language, base));
        Object found = workouts.get(id);
        if (found == null) {
            return null;
        }
        Map<String, Object> workout = new LinkedHashMap<>(asMap(found));
        List<Object> expanded = new ArrayList<>();
        for (Object movementId : (List<?>) workout.get("movements")) {
            Map<String, Object> movement = new LinkedHashMap<>(asMap(movements.get(movementId)));
            // Order is the 1-based position in the workout's list: the third id gets 3, and a
            // repeated id yields a separate entry with its own order.
            movement.put("order", expanded.size() + 1);
            expanded.add(movement);
        }
        workout.put("movements", expanded);
        return workout;
    }

    /**
     * Three days from the requested date; each day takes its meals from the list of the user's
     * food preference, cycling through the days in recipes.json.
     */
    private Object recipes(Map<String, Object> request, String base) throws IOException {
        LocalDate date;
        try {
            // A missing date reads as "", which fails to parse like any malformed date and falls
            // back to today in the server's default zone.
            date = LocalDate.parse(str(request.get("date")));
        } catch (DateTimeParseException e) {
            date = LocalDate.now();
        }
        // Only an exact "vegetarian" in the user's last stored update switches the list; a missing
        // file, missing muid or any other value keeps non_vegetarian.
        String preference = "non_vegetarian";
        Path update = userDir(request).resolve("update.json");
        if (Files.exists(update)) {
            Object saved = asMap(Json.parse(Files.readString(update))).get("food_preference");
            if ("vegetarian".equals(saved)) {
                preference = "vegetarian";
            }
        }
        // Unlike the other calls, which read the field "language", this one takes its language
        // from the field "lang".
        List<?> days = (List<?>) asMap(load("recipes", str(request.get("lang")), base)).get(preference);
        List<Object> recipe = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            LocalDate day = date.plusDays(i);
            Map<String, Object> daily = new LinkedHashMap<>();
            daily.put("date", day.toString());
            // The index depends only on the calendar day, so a day gets the same meals whatever
            // date was asked for: with four entries, epoch day 19725 gives index 1 and the next
            // two days give 2 and 3. floorMod keeps the index non-negative for days before 1970;
            // an empty list divides by zero, and the ArithmeticException becomes the 400 envelope.
            daily.put("meal_list", days.get((int) Math.floorMod(day.toEpochDay(), days.size())));
            recipe.add(daily);
        }
        return Map.of("recipe", recipe);
    }

    /**
     * <name>.<language>.json when there is one, else <name>.json, with {base} filled in.
     */
    private Object load(String name, String language, String base) throws IOException {
        // With language "en" this tries plans.en.json; an empty language would give "plans..json",
        // which the isEmpty test skips.
        Path file = data.resolve(name + "." + language + ".json");
        if (language.isEmpty() || !Files.exists(file)) {
            file = data.resolve(name + ".json");
        }
        // The substitution is plain text done before parsing, so {base} is filled in inside any
        // string of the file.
        return Json.parse(Files.readString(file).replace("{base}", base));
    }

    /**
     * "/media/a.mp4" maps to data/media/a.mp4, while "/config/name" maps to data/name and accepts
     * only a name with no further slash. Any path whose normalized form falls outside the data
     * directory, a directory, or a missing file gets 404.
     */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        Path file = null;
        if (path.startsWith("/media/") || path.startsWith("/images/") || path.startsWith("/pages/")) {
            file = data.resolve(path.substring(1));
        } else if (path.startsWith("/config/") && path.indexOf('/', "/config/".length()) < 0) {
            file = data.resolve(path.substring("/config/".length()));
        }
        if (file == null || !file.normalize().startsWith(data.normalize()) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] content = Files.readAllBytes(file);
        if (path.startsWith("/config/")) {
            // The ETag is the quoted SHA-1 hex of the bytes, so it changes only when the content
            // changes, not when the file is merely touched.
            String etag = "\"" + sha1(content) + "\"";
            // HTTP dates carry whole seconds; without the truncation a file modified at 12.5 s
            // would count as newer than an If-Modified-Since of 12 s and never get 304.
            Instant modified = Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS);
            ex.getResponseHeaders().set("ETag", etag);
            ex.getResponseHeaders().set("Last-Modified",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
            // The validators are set before the check so that a 304 carries them as well.
            if (notModified(ex, etag, modified)) {
                ex.sendResponseHeaders(304, -1);
                ex.close();
                return;
            }
        }
        send(ex, 200, contentType(path), content);
    }

    private static String sha1(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * If-None-Match takes precedence: when it is present, only a header equal to the whole quoted
     * ETag gives 304, so a list or a W/ prefix does not match, and If-Modified-Since is not
     * consulted.
     */
    private static boolean notModified(HttpExchange ex, String etag, Instant modified) {
        String ifNoneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            return ifNoneMatch.equals(etag);
        }
        String ifModifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            // A file modified at or before the client's date gives 304; a missing or unparseable
            // date gives the full answer.
            return ifModifiedSince != null
                    && !modified.isAfter(ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static String contentType(String path) {
        // The suffix test is case-sensitive, so ".PNG" is served as application/octet-stream.
        if (path.endsWith(".mp4")) return "video/mp4";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private Path userDir(Map<String, Object> request) {
        // Every character outside letters, digits, _ and - becomes _, so "a/b.c" names the folder
        // "a_b_c" and ids differing only in such characters share one folder. A missing muid gives
        // "", which resolves to the users directory itself.
        return state.resolve("users").resolve(str(request.get("muid")).replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    private static String language(Map<String, Object> request) {
        return str(request.get("language"));
    }

    private static String hostOf(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        // A request without Host, as HTTP/1.0 allows, falls back to localhost and the port the
        // connection arrived on.
        return host != null ? host : "localhost:" + ex.getLocalAddress().getPort();
    }

    /**
     * The meta keys keep the order code, error_message, error_type in the output; a null data is
     * written as JSON null.
     */
    private static Map<String, Object> envelope(int code, String errorType, String errorMessage, Object data) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("code", code);
        meta.put("error_message", errorMessage);
        meta.put("error_type", errorType);
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("meta", meta);
        envelope.put("data", data);
        return envelope;
    }

    private static void sendJson(HttpExchange ex, Object json) throws IOException {
        sendJson(ex, 200, json);
    }

    private static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A HEAD answer carries the Content-Length of the GET answer and no body.
     */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For HEAD the length is set by hand and -1 is passed, which tells HttpExchange to send no
        // body.
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            // A length of 0 would mean chunked encoding to HttpExchange, so an empty body is sent
            // as -1, meaning no body.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object json) {
        // null also fails this test, so a missing object surfaces as the 400 envelope rather than
        // as a NullPointerException later.
        if (!(json instanceof Map)) {
            throw new IllegalArgumentException("JSON object expected");
        }
        return (Map<String, Object>) json;
    }

    private static String str(Object value) {
        // null gives "" and the Long 7 gives "7", so fields of any type can be compared and used
        // as text.
        return value == null ? "" : String.valueOf(value);
    }

    private static void log(String line) {
        System.out.println(Instant.now() + " " + line);
    }

    /**
     * Just enough JSON: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Long or
     * Double), true, false, null.
     */
    static final class Json {
        private final String s;
        /**
         * The cursor is shared by every reading method; each one leaves it just past what it
         * consumed.
         */
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            // Anything but whitespace after the first value, as in "{} x", is rejected.
            if (json.i != text.length()) {
                throw json.error("trailing text");
            }
            return value;
        }

        private Object value() {
            space();
            if (i >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                // peek consumes the brace when it is there, so "{}" returns at once with an empty
                // map.
                if (peek('}')) return map;
                // A comma after a member continues the loop, and anything else must be '}'. A
                // trailing comma fails because string() expects '"' there; a repeated key keeps
                // its last value, and insertion order carries through to write.
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                // "[1,]" fails in value(), which finds ']' where a value should start and reports
                // it as unexpected.
                if (peek(']')) return list;
                do {
                    list.add(value());
                    space();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            // Literals are matched by prefix alone; text glued to them, as in "truex", is caught
            // by the caller's next expect or by the trailing-text check.
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw error("unexpected '" + c + "'");
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                // A backslash as the last character throws StringIndexOutOfBoundsException here,
                // which also ends in the 400 envelope.
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    // Four hex digits make one UTF-16 char, so a character outside the BMP arrives
                    // as two escapes that join in the builder; fewer than four digits throw.
                    case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    // Any other escaped character is kept as is, so \" gives " and \/ gives /.
                    default: out.append(e);
                }
            }
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error("'" + c + "' expected");
        }

        /**
         * The exception is returned, not thrown, so each caller writes throw error(...) and the
         * message carries the cursor offset.
         */
        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("bad JSON at " + i + ": " + what);
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    // Keys of any type are written as JSON strings through String.valueOf.
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first) out.append(',');
                    first = false;
                    write(item, out);
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c == '\n') out.append("\\n");
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                // Longs, Integers, Doubles and Booleans print as their Java text, and null prints
                // as null.
                out.append(value);
            }
        }
    }
}
