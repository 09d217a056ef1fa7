package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Stand-in for the Tidal backend, which can't be had here: a small HTTP server on this machine.
 * It keeps each user's Tidal state in memory and reads the product catalogue from a tab-separated
 * file (stubs/products.tsv) on every call. Start it with: java stubs/TidalServer.java [port] [catalogue]
 *
 * GET  /tidal/status?service=&username=       status, tidal status, active bp, url, products
 * POST /tidal/activation  service, username, bp  an empty bp deactivates; an active user changes bp;
 *                                               anyone else becomes INITIAL and gets a sign-up url
 * GET  /tidal/signup?username=                 the partner's sign-up page: makes an INITIAL user ACTIVE
 */
public class TidalServer {
    private final Path catalogue;
    private final Map<String, String> tidalStatus = new HashMap<>();
    private final Map<String, String> bpActive = new HashMap<>();

    private TidalServer(Path catalogue) {
        this.catalogue = catalogue;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, Paths.get(args.length > 1 ? args[1] : "stubs/products.tsv"));
        System.out.println("Tidal backend stand-in on port " + port);
    }

    public static HttpServer start(int port, Path catalogue) throws IOException {
        TidalServer tidal = new TidalServer(catalogue);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/tidal/status", exchange -> tidal.status(exchange));
        server.createContext("/tidal/activation", exchange -> tidal.activation(exchange));
        server.createContext("/tidal/signup", exchange -> tidal.signup(exchange));
        server.start();
        return server;
    }

    private void status(HttpExchange exchange) throws IOException {
        String username = params(exchange).get("username");
        String status = tidalStatus.getOrDefault(username, "NOT_ACTIVATED");
        List<String[]> rows = catalogue();
        StringJoiner products = new StringJoiner(",", "[", "]");
        for (String[] cells : rows.subList(1, rows.size())) {
            StringJoiner product = new StringJoiner(",", "{", "}");
            for (int i = 0; i < cells.length; i++) {
                product.add(quote(rows.get(0)[i]) + ":" + quote(cells[i]));
            }
            products.add(product.toString());
        }
        String url = status.equals("INITIAL") ? signupUrl(exchange, username) : "";
        answer(exchange, "application/json", "{\"status\":\"OK\",\"tidalStatus\":" + quote(status)
                + ",\"bpActive\":" + quote(bpActive.getOrDefault(username, "")) + ",\"url\":" + quote(url)
                + ",\"tidalProduct\":" + products + "}");
    }

    private void activation(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String username = params.get("username");
        String bp = params.getOrDefault("bp", "");
        String url = "";
        if (bp.isEmpty()) {
            tidalStatus.remove(username);
            bpActive.remove(username);
        } else if (!inCatalogue(bp)) {
            answer(exchange, "application/json", "{\"status\":\"REFUSED\"}");
            return;
        } else if ("ACTIVE".equals(tidalStatus.get(username))) {
            bpActive.put(username, bp);
        } else {
            tidalStatus.put(username, "INITIAL");
            bpActive.put(username, bp);
            url = signupUrl(exchange, username);
        }
        answer(exchange, "application/json", "{\"status\":\"OK\",\"url\":" + quote(url) + "}");
    }

    private void signup(HttpExchange exchange) throws IOException {
        String username = params(exchange).get("username");
        if ("INITIAL".equals(tidalStatus.get(username))) {
            tidalStatus.put(username, "ACTIVE");
        }
        answer(exchange, "text/html", "<html><body>Tidal: " + tidalStatus.getOrDefault(username, "NOT_ACTIVATED") + "</body></html>");
    }

    private boolean inCatalogue(String bp) throws IOException {
        List<String[]> rows = catalogue();
        return rows.subList(1, rows.size()).stream().anyMatch(cells -> cells[0].equals(bp));
    }

    /** The catalogue's rows, split into cells; the first names the columns. */
    private List<String[]> catalogue() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(catalogue)) {
            if (!line.isBlank()) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static String signupUrl(HttpExchange exchange, String username) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/tidal/signup?username="
                + URLEncoder.encode(username, StandardCharsets.UTF_8);
    }

    /** The query's parameters and, for a POST, the form body's. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (!keyValue[0].isEmpty()) {
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
