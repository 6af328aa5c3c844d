// Stand-in for the dictionary maker's sync and licence server (a plain stand-in written for this
// project, not the maker's code). It grants nothing: every POST to /sync (R.string.server_url)
// gets the JSON refusal {"error": "..."} that DictionaryManager.handleServerResponse shows, every
// request under /audio/ (R.string.audio_url) gets HTTP 403, anything else 404. Each request is
// printed (method, path, body) and its body kept in `received`.
// Run: java -cp target/classes server.StandInServer [port]   (default 8765, on 127.0.0.1)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StandInServer {
    /** The body of every request received, in order. */
    public static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandInServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + path + " " + body);
        received.add(body);
        int status = path.equals("/sync") ? 200 : path.startsWith("/audio/") ? 403 : 404;
        String text = status == 200 ? "{\"error\": \"No licence: this stand-in server refuses every request.\"}" : "Refused";
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ (sync: /sync, audio: /audio/)");
    }
}
