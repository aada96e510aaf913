// Stand-in for the part of Open-Meteo's forecast API that the app calls, which no machine here
// can reach: an HTTP server on 127.0.0.1 that answers
// GET /v1/forecast?latitude=..&longitude=..&current=<names>&timezone=.. with JSON whose "current"
// block holds the requested variables of the reading nearest to the given place. The readings are
// CSV: a header "name,latitude,longitude,<variable>,..." and a row a place.
package openmeteo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ForecastServer implements AutoCloseable {

    private final List<String> columns;
    private final List<String[]> rows = new ArrayList<>();
    private final HttpServer server;

    public ForecastServer(String readingsCsv) throws IOException {
        String[] lines = readingsCsv.trim().split("\\R");
        columns = Arrays.asList(lines[0].trim().split("\\s*,\\s*"));
        for (int i = 1; i < lines.length; i++) {
            String[] row = lines[i].trim().split("\\s*,\\s*");
            if (row.length != columns.size()) throw new IllegalArgumentException("Bad reading: " + lines[i]);
            for (int c = 1; c < row.length; c++) Double.parseDouble(row[c]);
            rows.add(row);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/forecast", this::handle);
        server.start();
    }

    /** The forecast URL of this server, in place of https://api.open-meteo.com/v1/forecast. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/forecast";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        try {
            reply(exchange, 200, answer(query));
        } catch (IllegalArgumentException e) {
            reply(exchange, 400, "{\"error\":true,\"reason\":\"" + e.getMessage().replace("\"", "'") + "\"}");
        }
    }

    private String answer(Map<String, String> query) {
        double latitude = coordinate(query, "latitude", 90);
        double longitude = coordinate(query, "longitude", 180);
        List<String> names = new ArrayList<>();
        for (String name : query.getOrDefault("current", "").split(",")) {
            if (name.isEmpty()) continue;
            if (columns.indexOf(name) < 3) {
                throw new IllegalArgumentException("Cannot initialize WeatherVariable from invalid String value " + name);
            }
            names.add(name);
        }
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] row : rows) {
            double dLat = Double.parseDouble(row[1]) - latitude;
            double dLon = (Double.parseDouble(row[2]) - longitude) * Math.cos(Math.toRadians(latitude));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < best) {
                best = distance;
                nearest = row;
            }
        }
        if (nearest == null) throw new IllegalArgumentException("No readings");
        StringBuilder current = new StringBuilder();
        for (String name : names) {
            if (current.length() > 0) current.append(',');
            current.append('"').append(name).append("\":").append(nearest[columns.indexOf(name)]);
        }
        // Open-Meteo answers with its grid cell's coordinates, a current_units block, time and
        // interval inside current, and "auto" resolved to a zone name. This stub gives the nearest
        // reading's own coordinates, echoes the timezone parameter as sent, and puts only the
        // requested variables into current.
        return "{\"latitude\":" + nearest[1] + ",\"longitude\":" + nearest[2]
                + ",\"timezone\":\"" + query.getOrDefault("timezone", "GMT").replace("\"", "") + "\""
                + ",\"current\":{" + current + "}}";
    }

    private static double coordinate(Map<String, String> query, String name, int limit) {
        try {
            double value = Double.parseDouble(query.get(name));
            if (Math.abs(value) <= limit) return value;
        } catch (NullPointerException | NumberFormatException e) {
            // Answered below.
        }
        throw new IllegalArgumentException("Parameter " + name + " must be a number from -" + limit + " to " + limit);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
