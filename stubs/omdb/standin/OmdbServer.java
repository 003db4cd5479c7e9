// Stand-in for the OMDb web service (www.omdbapi.com), which no machine here reaches. It serves the
// movies of catalogue.json on 127.0.0.1 port 80, to which the hosts file beside it sends
// www.omdbapi.com (-Djdk.net.hosts.file): ?s=TEXT[&y=YEAR] searches titles, ?i=ID gives one full
// record, and any other path gives poster.jpg. GET and POST alike.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OmdbServer {
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        byte[] poster = Files.readAllBytes(Paths.get("stubs/omdb/poster.jpg"));
        String catalogue = new String(Files.readAllBytes(Paths.get("stubs/omdb/catalogue.json")),
                StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = poster;
            try {
                if (query != null) {
                    body = answer(new JSONArray(catalogue), query).toString()
                            .getBytes(StandardCharsets.UTF_8);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static JSONObject answer(JSONArray movies, String query) throws JSONException {
        // Any parameter other than i, s and y is ignored, so apikey, page and type change nothing
        // here. OMDb itself needs an apikey and gives search results ten at a time, while this
        // gives every match in one answer.
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], keyValue.length > 1
                    ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        JSONObject answer = new JSONObject();
        if (params.containsKey("i")) {
            for (int i = 0; i < movies.length(); i++) {
                JSONObject movie = movies.getJSONObject(i);
                if (movie.getString("imdbID").equals(params.get("i"))) {
                    return movie.put("Response", "True");
                }
            }
            return answer.put("Response", "False").put("Error", "Incorrect IMDb ID.");
        }
        String text = params.getOrDefault("s", "").toLowerCase();
        JSONArray found = new JSONArray();
        for (int i = 0; i < movies.length(); i++) {
            JSONObject movie = movies.getJSONObject(i);
            if (movie.getString("Title").toLowerCase().contains(text)
                    && (!params.containsKey("y") || movie.getString("Year").equals(params.get("y")))) {
                JSONObject entry = new JSONObject();
                for (String key : new String[] {"Title", "Year", "imdbID", "Type", "Poster"}) {
                    entry.put(key, movie.get(key));
                }
                found.put(entry);
            }
        }
        if (found.length() == 0) {
            return answer.put("Response", "False").put("Error", "Movie not found!");
        }
        return answer.put("Search", found).put("totalResults", String.valueOf(found.length()))
                .put("Response", "True");
    }
}
