// Stand-in for the tracking server and the SRTM3 tile host, not the real servers.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the tracking server (port 8888 in the app) and the SRTM3 tile host; not the real
 * servers. A POST "USER get_waypoints" answers the file DIR/waypoints/USER.wpt; any other POST
 * (tracking messages "USER VERSION CMD ...") is recorded in DIR/received.txt and answered "ok".
 * A GET serves the file at that path under DIR, such as an SRTM3 tile.
 * Run: java -cp target/classes server.StandInServer PORT DIR
 */
public class StandInServer {
    final HttpServer http;
    final File dir;
    final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public StandInServer(int port, File dir) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public List<String> getReceived() {
        return received;
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        File file = null;
        byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
        if (exchange.getRequestMethod().equals("POST")) {
            String message = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String[] words = message.split(" ");
            if (words.length == 2 && words[1].equals("get_waypoints")) {
                file = new File(dir, "waypoints/" + words[0] + ".wpt");
            } else {
                received.add(message);
                try (FileWriter log = new FileWriter(new File(dir, "received.txt"), true)) {
                    log.write(message + "\n");
                }
            }
        } else {
            file = new File(dir, exchange.getRequestURI().getPath());
        }
        int status = 200;
        if (file != null) {
            boolean inside = file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
            status = inside && file.isFile() ? 200 : 404;
            answer = status == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in server on port " + server.getPort() + ", files in " + args[1]);
    }
}
