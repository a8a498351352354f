/*
 * Stand-in for the app's server (its register_token.php), which these machines can't reach: a
 * small working replacement for trying the token upload here, not the real server.
 * Run: java stubs/RegisterTokenServer.java PORT
 * Takes the JSON POST {"token":..., "device_id":...} at /login/modules/fcm/register_token.php on
 * 127.0.0.1, keeps the newest token of each device and prints each registration.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterTokenServer {

    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login/modules/fcm/register_token.php", RegisterTokenServer::register);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port
            + "/login/modules/fcm/register_token.php");
    }

    private static void register(HttpExchange ex) throws IOException {
        String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = field(json, "token");
        String deviceId = field(json, "device_id");
        if (token == null || token.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            answer(ex, 400, "{\"status\":\"error\",\"message\":\"token and device_id are required\"}");
            return;
        }
        tokens.put(deviceId, token);
        System.out.println("registered device " + deviceId + ": " + token
            + " (" + tokens.size() + " device(s))");
        answer(ex, 200, "{\"status\":\"ok\"}");
    }

    /** The string value of a top-level key of a flat JSON object, or null when it is absent. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
