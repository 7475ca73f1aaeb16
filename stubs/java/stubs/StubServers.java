package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Stand-ins for the two servers that can't be had here, on this machine's loopback address:
 * <ul>
 * <li>RulesServer, the point SDK's rules server: answers a rule request with its own protocol
 * version and the zones, beacons, sync rules, settings and configuration of a rules data file
 * (stubs/rules.json) that lie in the page, a circle of the data's pageRadius around the request's
 * point; refuses a request without credentials with an ErrorResponse; keeps uploaded fixes.</li>
 * <li>AdPlayServer, behind Api.BASE_URL: keeps MIRActivity's multipart upload (its text fields
 * and its file, also written to stubs.upload.dir, target/stub-uploads by default) and answers
 * JSON; serves the files of src/main/res/drawable under /icons/.</li>
 * </ul>
 * main starts both: rules on port 8087, AdPlay on 8088 (or the two ports given).
 */
public class StubServers {
    static final Gson GSON = new Gson();

    public static void main(String[] args) throws IOException {
        int rulesPort = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        int adPlayPort = args.length > 1 ? Integer.parseInt(args[1]) : 8088;
        RulesServer rules = new RulesServer(rulesPort, new File("stubs/rules.json"), "1.9.5");
        AdPlayServer adPlay = new AdPlayServer(adPlayPort);
        System.out.println("rules server: " + rules.url() + "  AdPlay server: " + adPlay.url());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void answer(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void answerJson(HttpExchange exchange, int code, Object body) throws IOException {
        answer(exchange, code, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The rules server: POST /rules and POST /locations.
     */
    public static class RulesServer {
        public final List<JsonObject> ruleRequests = new CopyOnWriteArrayList<>();
        public final List<JsonObject> uploads = new CopyOnWriteArrayList<>();
        /**
         * The rules data; a caller may change it between requests.
         */
        public final JsonObject data;
        /**
         * How long the answer to a rule request is held back; a caller may set it.
         */
        public volatile long answerDelayMillis;
        private final JsonObject version;
        private final HttpServer server;

        /**
         * version: the protocol version it answers with, "major.minor.patch".
         */
        public RulesServer(int port, File dataFile, String version) throws IOException {
            data = GSON.fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), JsonObject.class);
            String[] parts = version.split("\\.");
            this.version = new JsonObject();
            this.version.addProperty("major", Integer.parseInt(parts[0]));
            this.version.addProperty("minor", Integer.parseInt(parts[1]));
            this.version.addProperty("patch", Integer.parseInt(parts[2]));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/rules", exchange -> {
                try {
                    JsonObject request = GSON.fromJson(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), JsonObject.class);
                    ruleRequests.add(request);
                    Thread.sleep(answerDelayMillis);
                    JsonObject header = request.getAsJsonObject("header");
                    JsonObject response = new JsonObject();
                    response.add("version", this.version);
                    String missing = header == null ? "header" : missingCredential(header);
                    if (missing != null) {
                        response.addProperty("message", "Authentication failed: " + missing + " is empty");
                        answerJson(exchange, 401, response);
                        return;
                    }
                    response.add("ruleData", ruleDataFor(request.getAsJsonObject("point")));
                    response.add("configuration", data.get("configuration"));
                    answerJson(exchange, 200, response);
                } catch (RuntimeException | InterruptedException e) {
                    answer(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            });
            server.createContext("/locations", exchange -> {
                JsonObject upload = GSON.fromJson(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), JsonObject.class);
                uploads.add(upload);
                JsonObject response = new JsonObject();
                response.addProperty("received", upload.getAsJsonArray("fixes").size());
                answerJson(exchange, 200, response);
            });
            server.start();
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        public void stop() {
            server.stop(0);
        }

        private static String missingCredential(JsonObject header) {
            for (String name : new String[]{"apiId", "appKey", "appId"}) {
                if (!header.has(name) || header.get(name).getAsString().isEmpty()) return name;
            }
            return null;
        }

        /**
         * The page around the point (0,0 without one), and what of the data lies in it.
         */
        private JsonObject ruleDataFor(JsonObject point) {
            double lat = point == null ? 0 : point.get("latitude").getAsDouble();
            double lng = point == null ? 0 : point.get("longitude").getAsDouble();
            double radius = data.get("pageRadius").getAsDouble();
            JsonObject page = new JsonObject();
            page.addProperty("type", "circle");
            JsonObject center = new JsonObject();
            center.addProperty("latitude", lat);
            center.addProperty("longitude", lng);
            page.add("center", center);
            page.addProperty("radius", radius);

            JsonArray beacons = new JsonArray();
            Set<String> zonesWithBeacons = new HashSet<>();
            for (JsonElement definition : data.getAsJsonArray("beacons")) {
                boolean inPage = false;
                for (JsonObject beacon : beaconsIn(definition.getAsJsonObject().get("rootNode"), new CopyOnWriteArrayList<>())) {
                    JsonObject at = beacon.getAsJsonObject("location").getAsJsonObject("point");
                    inPage |= distance(lat, lng, at.get("latitude").getAsDouble(), at.get("longitude").getAsDouble()) <= radius;
                }
                if (!inPage) continue;
                beacons.add(definition);
                for (JsonElement attribute : definition.getAsJsonObject().getAsJsonArray("attributes")) {
                    if (attribute.getAsJsonObject().has("zoneId")) zonesWithBeacons.add(attribute.getAsJsonObject().get("zoneId").getAsString());
                }
            }
            JsonArray zones = new JsonArray();
            for (JsonElement zone : data.getAsJsonArray("zones")) {
                boolean inPage = zonesWithBeacons.contains(zone.getAsJsonObject().get("id").getAsString());
                for (JsonElement fence : zone.getAsJsonObject().getAsJsonArray("fences")) {
                    JsonObject circle = fence.getAsJsonObject().getAsJsonObject("geometry");
                    JsonObject c = circle.getAsJsonObject("center");
                    inPage |= distance(lat, lng, c.get("latitude").getAsDouble(), c.get("longitude").getAsDouble())
                            <= radius + circle.get("radius").getAsDouble();
                }
                if (inPage) zones.add(zone);
            }
            JsonObject ruleData = new JsonObject();
            ruleData.add("settings", data.get("settings"));
            ruleData.add("page", page);
            ruleData.add("zones", zones);
            ruleData.add("beacons", beacons);
            ruleData.add("syncRules", data.get("syncRules"));
            return ruleData;
        }

        private static List<JsonObject> beaconsIn(JsonElement node, List<JsonObject> found) {
            JsonObject object = node.getAsJsonObject();
            if (object.has("beacon")) found.add(object.getAsJsonObject("beacon"));
            if (object.has("children")) {
                for (JsonElement child : object.getAsJsonArray("children")) beaconsIn(child, found);
            }
            return found;
        }

        static double distance(double lat1, double lng1, double lat2, double lng2) {
            double dLat = Math.toRadians(lat2 - lat1);
            double dLng = Math.toRadians(lng2 - lng1);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
            return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
        }
    }

    /**
     * The AdPlay server: POST /adplayconnectp/mir-save and GET /icons/NAME.
     */
    public static class AdPlayServer {
        /**
         * The text fields of the last upload, in the order they came, and its file.
         */
        public volatile Map<String, String> fields;
        public volatile byte[] file;
        private final HttpServer server;

        public AdPlayServer(int port) throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/adplayconnectp/mir-save", exchange -> {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> received = new LinkedHashMap<>();
                byte[] receivedFile = null;
                String fileName = "upload";
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
                String boundary = type.substring(type.indexOf("boundary=") + 9);
                for (String part : body.split("--" + Pattern.quote(boundary))) {
                    int headerEnd = part.indexOf("\r\n\r\n");
                    if (headerEnd < 0) continue;
                    String headers = part.substring(0, headerEnd);
                    String content = part.substring(headerEnd + 4, part.length() - 2);
                    String name = between(headers, "name=\"");
                    String partFile = between(headers, "filename=\"");
                    if (partFile != null) {
                        receivedFile = content.getBytes(StandardCharsets.ISO_8859_1);
                        fileName = new File(partFile).getName();
                    } else {
                        received.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    }
                }
                File dir = new File(System.getProperty("stubs.upload.dir", "target/stub-uploads"), String.valueOf(System.currentTimeMillis()));
                dir.mkdirs();
                Files.write(new File(dir, "fields.json").toPath(), GSON.toJson(received).getBytes(StandardCharsets.UTF_8));
                if (receivedFile != null) Files.write(new File(dir, fileName).toPath(), receivedFile);
                fields = received;
                file = receivedFile;
                JsonObject response = new JsonObject();
                response.addProperty("status", "success");
                response.addProperty("fields", received.size());
                answerJson(exchange, 200, response);
            });
            server.createContext("/icons/", exchange -> {
                File icon = new File("src/main/res/drawable", new File(exchange.getRequestURI().getPath()).getName());
                if (icon.isFile()) answer(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
                else answer(exchange, 404, "text/plain", new byte[0]);
            });
            server.start();
        }

        private static String between(String text, String start) {
            int from = text.indexOf(start);
            return from < 0 ? null : text.substring(from + start.length(), text.indexOf('"', from + start.length()));
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        public void stop() {
            server.stop(0);
        }
    }
}
