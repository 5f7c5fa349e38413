// Stand-in for the app's own web API that pages call through the module's ajax: GET or POST /echo
// answers a JSON object telling what it got (method, raw query, body, User-Agent); /text answers a
// body that is not JSON; any other path is 404.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ApiServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/echo", ApiServer::echo);
        server.createContext("/text", exchange -> UploadServer.send(exchange, 200, "hello".getBytes(StandardCharsets.UTF_8)));
        server.start();
        return server;
    }

    private static void echo(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            answer = new JSONObject().put("method", exchange.getRequestMethod())
                    .put("query", exchange.getRequestURI().getRawQuery())
                    .put("body", body)
                    .put("userAgent", exchange.getRequestHeaders().getFirst("User-Agent")).toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        UploadServer.send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }
}
