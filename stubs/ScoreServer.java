// Stand-in for Cobra's online score server (scores.example), which can't be had here: it keeps the
// submitted scores in memory and answers the game's two requests. Start: java stubs/ScoreServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    static final List<Map<String, String>> entries = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        // game, name, score, series, email, country
        server.createContext("/backend/scoresubmission.asp", exchange -> {
            synchronized (entries) {
                entries.add(query(exchange));
            }
            reply(exchange, "OK");
        });
        // the first `top` entries of that game and series, best first, as name~~score~~..., padded with null~~null
        server.createContext("/backend/globalhighscore.asp", exchange -> {
            Map<String, String> query = query(exchange);
            List<Map<String, String>> ranks = new ArrayList<>();
            synchronized (entries) {
                for (Map<String, String> entry : entries) {
                    if (entry.get("game").equals(query.get("game")) && entry.get("series").equals(query.get("series"))) {
                        ranks.add(entry);
                    }
                }
            }
            ranks.sort(Comparator.comparingInt((Map<String, String> entry) -> Integer.parseInt(entry.get("score"))).reversed());
            List<String> fields = new ArrayList<>();
            for (int i = 0; i < Integer.parseInt(query.get("top")); i++) {
                fields.add(i < ranks.size() ? ranks.get(i).get("name") : "null");
                fields.add(i < ranks.size() ? ranks.get(i).get("score") : "null");
            }
            reply(exchange, String.join("~~", fields));
        });
        server.start();
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        return query;
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
