/*
 * Stand-in for the companion's business server, to try the companion on this machine.
 * Run it from the project's root with the JDK alone: java stubs/CompanionServer.java PORT CODE
 *  - POST /api/companion/sms takes an SMS only with "Authorization: Bearer CODE" (else 401),
 *    prints its sender, time and body, and answers 200.
 *  - GET /downloads/companion-version.json answers with stubs/companion-version.json, the release
 *    on offer: edit it to offer another version.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompanionServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String bearer = "Bearer " + args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/companion/sms", exchange -> {
            if (!bearer.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "");
                return;
            }
            String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            long at = Long.parseLong(field(json, "receivedAt"));
            System.out.println("SMS from " + field(json, "sender") + " at " + Instant.ofEpochMilli(at) + ": " + field(json, "body"));
            reply(exchange, 200, "{}");
        });
        server.createContext("/downloads/companion-version.json", exchange ->
            reply(exchange, 200, Files.readString(Path.of("stubs/companion-version.json"))));
        server.start();
        System.out.println("Server stand-in on http://127.0.0.1:" + port);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One field of the flat JSON object that the companion sends: a string unescaped, else as written. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}]+)").matcher(json);
        if (!m.find()) return null;
        if (m.group(2) == null) return m.group(1);
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(2));
        return escape.replaceAll(e -> {
            String c = e.group(1);
            char out = c.length() == 5 ? (char) Integer.parseInt(c.substring(1), 16)
                : c.equals("n") ? '\n' : c.equals("t") ? '\t' : c.equals("r") ? '\r' : c.charAt(0);
            return Matcher.quoteReplacement(String.valueOf(out));
        });
    }
}
