// Stand-in for the quiz server (a game's server, not rebuilt here): HTTP on 127.0.0.1 answering the
// app's calls (categories, createGame, getQuestions, reportError) as {"data": ...} from a data file
// of categories and questions, and serving the question pictures from the pictures/ folder beside
// that file. Every call is recorded in requests for tests to read.
package quizserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class QuizServer {

    /** The data file's shape. */
    static class Data {
        List<Map<String, String>> categories = new ArrayList<>();
        List<Question> questions = new ArrayList<>();
    }

    static class Question {
        String id, category, title, picture;
        List<Map<String, String>> answers;
    }

    /** One call the app made: its name (the last part of the path) and its form parameters. */
    public static class Request {
        public final String call;
        public final Map<String, String> params;

        Request(String call, Map<String, String> params) {
            this.call = call;
            this.params = params;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private final Data data;
    private final File pictures;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /** shared by all servers of a run, so a game id is never given twice */
    private static final AtomicInteger lastGameId = new AtomicInteger(100);
    /** game id to its category, and to how many questions it has been given */
    private final Map<String, String> gameCategories = new ConcurrentHashMap<>();
    private final Map<String, Integer> gameServed = new ConcurrentHashMap<>();
    private HttpServer server;

    public QuizServer(File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        pictures = new File(dataFile.getAbsoluteFile().getParentFile(), "pictures");
    }

    /** Starts on a free port of 127.0.0.1 and says the base URL the app is to be given. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The parameters of each recorded call of that name, oldest first. */
    public List<Map<String, String>> calls(String call) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Request request : requests) if (request.call.equals(call)) found.add(request.params);
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/pictures/")) {
            File picture = new File(pictures, call);
            if (picture.isFile()) send(exchange, 200, "image/png", Files.readAllBytes(picture.toPath()));
            else send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8));
        requests.add(new Request(call, params));
        Object answer;
        switch (call) {
            case "categories":
                answer = data.categories;
                break;
            case "createGame":
                String gameId = String.valueOf(lastGameId.incrementAndGet());
                gameCategories.put(gameId, String.valueOf(params.get("category")));
                gameServed.put(gameId, 0);
                answer = Collections.singletonMap("id", gameId);
                break;
            case "getQuestions":
                answer = questions(params.get("game_id"), Integer.parseInt(params.getOrDefault("amount", "0")));
                break;
            case "reportError":
                answer = params.get("game_id") != null && gameCategories.containsKey(params.get("game_id"))
                        ? "ok" : null;
                break;
            default:
                answer = null;
        }
        if (answer == null) {
            sendJson(exchange, 404, Collections.singletonMap("error", "unknown call or game: " + path));
        } else {
            sendJson(exchange, 200, Collections.singletonMap("data", answer));
        }
    }

    /** The game's next amount questions of its category, starting over when the pool runs out. */
    private List<Map<String, Object>> questions(String gameId, int amount) {
        String category = gameId == null ? null : gameCategories.get(gameId);
        if (category == null) return null;
        List<Question> pool = new ArrayList<>();
        for (Question question : data.questions) if (question.category.equals(category)) pool.add(question);
        List<Map<String, Object>> batch = new ArrayList<>();
        int served = gameServed.get(gameId);
        for (int i = 0; i < amount && !pool.isEmpty(); i++) {
            Question question = pool.get((served + i) % pool.size());
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", question.id);
            json.put("title", question.title);
            json.put("image_url", baseUrl() + "pictures/" + question.picture);
            json.put("error_reported", "0");
            json.put("answers", question.answers);
            batch.add(json);
        }
        gameServed.put(gameId, served + batch.size());
        return batch;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
