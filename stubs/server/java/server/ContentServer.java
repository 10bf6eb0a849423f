// Stand-in for the content server that ApiManager syncs with; it answers from stubs/server/data.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Answers POST /web-module-dev-andr/api/v1_1_1/<entity>/get with the objects of data/content.json
 * whose updated_at is after the request's updated_at and the ids removed after it, and serves
 * GET /images/<name>.png from data/images. Paths are relative to the working directory, the
 * repository root.
 */
public class ContentServer {

    private static final File DATA_DIR = new File("stubs/server/data");
    private static final String API_PATH = "/web-module-dev-andr/api/v1_1_1/";
    private static final String IMAGES_PATH = "/images/";
    private static final List<String> ENTITIES = Arrays.asList("categories", "recipes", "steps", "ingredients", "packages", "dimensions", "products");

    private final HttpServer mServer;
    private final JsonObject mContent;

    private ContentServer(HttpServer server, JsonObject content) {
        mServer = server;
        mContent = content;
    }

    /**
     * Loads the content and starts listening on the loopback address; port 0 takes a free port.
     */
    public static ContentServer start(int port) throws IOException {
        JsonObject content;
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(DATA_DIR, "content.json")), StandardCharsets.UTF_8)) {
            content = JsonParser.parseReader(reader).getAsJsonObject();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final ContentServer contentServer = new ContentServer(server, content);
        server.createContext(API_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                contentServer.answerApi(exchange);
            }
        });
        server.createContext(IMAGES_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerImage(exchange);
            }
        });
        server.start();
        return contentServer;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answerApi(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(API_PATH.length()).split("/");
        if (path.length != 2 || !path[1].equals("get") || !ENTITIES.contains(path[0])) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        long since = request.has("updated_at") ? request.get("updated_at").getAsLong() : 0;
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + getPort();

        JsonObject entity = mContent.getAsJsonObject(path[0]);
        long entityUpdatedAt = 0;
        JsonArray objects = new JsonArray();
        for (JsonElement each : entity.getAsJsonArray("objects_list")) {
            JsonObject object = each.getAsJsonObject().deepCopy();
            long updatedAt = object.get("updated_at").getAsLong();
            entityUpdatedAt = Math.max(entityUpdatedAt, updatedAt);
            if (updatedAt <= since) continue;
            // Image paths of the data become URLs of this server, as the client reached it.
            for (Map.Entry<String, JsonElement> field : object.entrySet()) {
                JsonElement value = field.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && value.getAsString().startsWith(IMAGES_PATH))
                    field.setValue(new JsonPrimitive("http://" + host + value.getAsString()));
            }
            objects.add(object);
        }
        JsonArray removed = new JsonArray();
        for (JsonElement each : entity.getAsJsonArray("removed")) {
            long removedAt = each.getAsJsonObject().get("removed_at").getAsLong();
            entityUpdatedAt = Math.max(entityUpdatedAt, removedAt);
            if (removedAt > since) removed.add(each.getAsJsonObject().get("id"));
        }

        JsonObject result = new JsonObject();
        result.addProperty("entity_updated_at", entityUpdatedAt);
        result.add("removed_list_ids", removed);
        result.add("objects_list", objects);
        JsonObject response = new JsonObject();
        response.addProperty("status", 0);
        response.add("result", result);
        System.out.println("POST " + path[0] + " updated_at=" + since + ": " + objects.size() + " objects, " + removed.size() + " removed");
        send(exchange, 200, "application/json; charset=utf-8", response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void answerImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(IMAGES_PATH.length());
        File file = new File(new File(DATA_DIR, "images"), name);
        if (!name.matches("[a-z0-9_]+\\.png") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Content server on http://127.0.0.1:" + server.getPort());
    }
}
