/*
 * Stand-in for the recipe feed's web site (RecipesFragment reads R.string.recipe_feed_url, the
 * recipe screen and the feed's pictures and pages are fetched from the same host): a static HTTP
 * server on 127.0.0.1 serving the files under one folder, by default stubs/recipes/site
 * (recipes.json, images/, pages/). Unknown paths get 404.
 *
 * Start: java stubs/recipes/FeedStandIn.java [port] [folder]   (defaults: 8081 stubs/recipes/site)
 */
package recipes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class FeedStandIn {

    private final HttpServer server;

    public FeedStandIn(int port, File folder) throws IOException {
        final Path root = folder.toPath().toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Path file = root.resolve("." + exchange.getRequestURI().getPath()).normalize();
                byte[] body = new byte[0];
                int status = 404;
                if (file.startsWith(root) && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                    status = 200;
                    exchange.getResponseHeaders().set("Content-Type", typeOf(file.toString()));
                }
                boolean head = exchange.getRequestMethod().equals("HEAD");
                exchange.sendResponseHeaders(status, head ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                if (!head) out.write(body);
                out.close();
            }
        });
        server.start();
    }

    private static String typeOf(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        File folder = new File(args.length > 1 ? args[1] : "stubs/recipes/site");
        new FeedStandIn(port, folder);
        System.out.println("recipe feed on http://127.0.0.1:" + port + "/recipes.json from " + folder);
    }
}
