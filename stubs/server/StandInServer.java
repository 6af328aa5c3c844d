// Stand-in for the dictionary maker's sync, licence and audio server (a plain stand-in written for
// this project, not the maker's code). The sync and licence server grants nothing: every POST to
// /sync (R.string.server_url) gets the JSON refusal {"error": "..."} that
// DictionaryManager.handleServerResponse shows. The audio server is a plain content server: a POST
// to /audio/ (R.string.audio_url) with the form field `path` gets the bytes of that file in the
// audio folder, or HTTP 404 when the folder has no such file. Anything else gets 404. Each request
// is printed (method, path, body) and its body kept in `received`.
// Run: java -cp target/classes server.StandInServer [port] [audio folder]   (default 8765, on 127.0.0.1, and ./audio)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StandInServer {
    /** The body of every request received, in order. */
    public static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public static HttpServer start(int port, File audioFolder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, audioFolder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File audioFolder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + path + " " + body);
        received.add(body);
        int status = 200;
        String type;
        byte[] out;
        File clip = new File(audioFolder, formField(body, "path"));
        if (path.equals("/sync")) {
            type = "application/json";
            out = "{\"error\": \"No licence: this stand-in server refuses every request.\"}".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/audio/") && clip.isFile()) {
            type = "application/octet-stream";
            out = Files.readAllBytes(clip.toPath());
        } else {
            status = 404;
            type = "text/plain";
            out = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The value of a field of a form-encoded body, "" when it has none. */
    private static String formField(String body, String name) {
        for (String pair : body.split("&"))
            if (pair.startsWith(name + "="))
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return "";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File audioFolder = new File(args.length > 1 ? args[1] : "audio");
        start(port, audioFolder);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ (sync: /sync, audio: /audio/ from " + audioFolder.getAbsolutePath() + ")");
    }
}
