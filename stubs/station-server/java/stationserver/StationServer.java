/*
 * Stand-in for the app's station server, which can't be had here: a small HTTP server on this
 * machine's loopback. It reads its stations, notices and songs from stubs/station-server/data and
 * answers what the app asks: the station list, one station, the notices, a station's current song,
 * the good and bad station reports (recorded and printed), the logos (solid colour PNGs it draws)
 * and each station's stream (a PCM WAV tone it generates; a path it has no station for gives 404).
 */
package stationserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StationServer {

    public static final int PORT = Integer.getInteger("station.server.port", 18765);
    public static final String BASE = "http://localhost:" + PORT;
    private static final int RATE = 8000;

    private static StationServer instance;

    private final Path data;
    private final HttpServer server;
    /** Reports received, in order: kind ("good" or "bad") plus the query parameters. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    private StationServer(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "station-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once for this process (data from stubs/station-server/data). */
    public static synchronized StationServer start() throws IOException {
        if (instance == null) {
            instance = new StationServer(Paths.get(System.getProperty("station.server.data", "stubs/station-server/data")));
        }
        return instance;
    }

    /** Stops the server, as when it can't be reached. */
    public static synchronized void stop() {
        if (instance != null) instance.server.stop(0);
        instance = null;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Station server on " + BASE);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String route = path.length < 2 ? "" : path[1].equals("api") && path.length > 2 ? "api/" + path[2] : path[1];
            switch (route) {
                case "api/stations":
                    JsonObject list = new JsonObject();
                    list.add("stations", stations());
                    json(exchange, list);
                    break;
                case "api/station":
                    JsonObject detail = new JsonObject();
                    JsonArray found = new JsonArray();
                    for (JsonElement station : stations()) {
                        if (path.length > 4 && station.getAsJsonObject().get("nid").getAsString().equals(path[4])) found.add(station);
                    }
                    detail.add("stations", found);
                    json(exchange, detail);
                    break;
                case "api/notices":
                    send(exchange, 200, "application/json", Files.readAllBytes(data.resolve("notices.json")));
                    break;
                case "api/song":
                    JsonObject songs = JsonParser.parseString(read("songs.json")).getAsJsonObject();
                    JsonObject song = new JsonObject();
                    String id = query.getOrDefault("id", "");
                    song.addProperty("name", songs.has(id) ? songs.get(id).getAsString() : "");
                    json(exchange, song);
                    break;
                case "api/report":
                    Map<String, String> report = new LinkedHashMap<>(query);
                    report.put("kind", path.length > 3 ? path[3] : "");
                    reports.add(report);
                    System.out.println("[station server] report " + report);
                    JsonObject ok = new JsonObject();
                    ok.addProperty("status", "ok");
                    json(exchange, ok);
                    break;
                case "logos":
                    byte[] logo = logo(path[2]);
                    send(exchange, logo == null ? 404 : 200, "image/png", logo == null ? new byte[0] : logo);
                    break;
                case "streams":
                    if (station(path[2].replace(".wav", "")) == null) send(exchange, 404, "text/plain", new byte[0]);
                    else stream(exchange);
                    break;
                default:
                    String title = path.length > 1 && !path[1].isEmpty() ? path[1] : "station server";
                    String text = query.containsKey("q") ? "Results for " + query.get("q") : title;
                    send(exchange, route.equals("search") || route.equals("privacy") || route.equals("news") || route.equals("cafe") ? 200 : 404,
                            "text/html", ("<html><body><h1>" + text + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The stations of the data file, with logo and stream paths made full URLs of this server. */
    private JsonArray stations() throws IOException {
        JsonArray stations = JsonParser.parseString(read("stations.json")).getAsJsonArray();
        for (JsonElement element : stations) {
            JsonObject station = element.getAsJsonObject();
            station.addProperty("streaming", BASE + station.get("streaming").getAsString());
            station.addProperty("logo_webp", BASE + station.get("logo_webp").getAsString());
        }
        return stations;
    }

    private JsonObject station(String nid) throws IOException {
        for (JsonElement station : stations()) {
            JsonObject object = station.getAsJsonObject();
            if (object.get("nid").getAsString().equals(nid)) return object;
        }
        return null;
    }

    /** A solid square in a colour taken from the station number; null for an unknown station. */
    private byte[] logo(String file) throws IOException {
        String nid = file.replace(".png", "");
        if (station(nid) == null) return null;
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((Integer.parseInt(nid) * 0.137f) % 1f, 0.7f, 0.85f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A live stream: a WAV header, then a 440 Hz tone (8 kHz, 8 bit, mono), the first seconds at
     * once and then in real time, as a radio sends it, for ten minutes at the most or until the
     * client goes away.
     */
    private void stream(HttpExchange exchange) throws IOException {
        int seconds = 600;
        int size = RATE * seconds;
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        byte[] second = new byte[RATE];
        for (int i = 0; i < RATE; i++) second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / RATE));
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wavHeader(size));
            for (int i = 0; i < seconds; i++) {
                out.write(second);
                out.flush();
                if (i >= 4) Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException clientGone) {
            // The player stopped reading.
        }
    }

    private static byte[] wavHeader(int dataSize) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return header.array();
    }

    private String read(String file) throws IOException {
        return new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // The app encodes its report values before the query is built, so they are decoded
            // until no escape is left.
            for (String decoded; !(decoded = URLDecoder.decode(value, StandardCharsets.UTF_8)).equals(value); ) value = decoded;
            query.put(key, value);
        }
        return query;
    }

    private static void json(HttpExchange exchange, JsonElement body) throws IOException {
        send(exchange, 200, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
