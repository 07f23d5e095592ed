// Stand-in for a HashiCorp Vault server, written for this library's calls through vault-java-driver
// 5.1.0 and its own KV requests; not Vault itself. It keeps everything in memory. Sign-in is a plain
// stand-in: a login succeeds only for the credentials in the seed file, with no identity provider.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class VaultStub {

    // Body fields of the logins, in the order they join a login's key.
    private static final String[] LOGIN_FIELDS = {"password", "token", "role_id", "secret_id", "role", "jwt"};

    private final Set<String> logins = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, JSONObject> secrets = new HashMap<>();
    private final Map<String, Integer> versions = new HashMap<>();

    /**
     * Reads the seed file ({"logins": [...], "secrets": {path: object}}) and listens on 127.0.0.1 at
     * port (0 for a free one).
     */
    public static HttpServer start(int port, Path seedFile) throws IOException {
        final JSONObject seed = new JSONObject(Files.readString(seedFile));
        final VaultStub stub = new VaultStub();
        seed.getJSONArray("logins").forEach(login -> stub.logins.add(login.toString()));
        final JSONObject seedSecrets = seed.getJSONObject("secrets");
        for (String path : seedSecrets.keySet()) {
            stub.store(path, seedSecrets.getJSONObject(path));
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Vault stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final boolean post = exchange.getRequestMethod().equals("POST");
        if (path.startsWith("auth/") && post) {
            login(exchange, path, body.isBlank() ? new JSONObject() : new JSONObject(body));
        } else if (!tokens.contains(exchange.getRequestHeaders().getFirst("X-Vault-Token"))) {
            answer(exchange, 403, new JSONObject().put("errors", new String[] {"permission denied"}));
        } else if (post) {
            store(path, new JSONObject(body));
            // Every write gets 204 with no body here. Real Vault answers a KV version 2 write with
            // 200 and the new version's metadata.
            answer(exchange, 204, null);
        } else if (!secrets.containsKey(path)) {
            answer(exchange, 404, new JSONObject().put("errors", new String[0]));
        } else if (versions.containsKey(path)) {
            // Metadata carries only the version here. Real Vault also returns fields such as
            // created_time, deletion_time and destroyed.
            final JSONObject metadata = new JSONObject().put("version", versions.get(path));
            answer(exchange, 200, new JSONObject().put("data",
                    new JSONObject().put("data", secrets.get(path)).put("metadata", metadata)));
        } else {
            answer(exchange, 200, new JSONObject().put("data", secrets.get(path)));
        }
    }

    // The login's key is the auth path without "login", then the body's credentials, joined by "/":
    // "userpass/alice/pw", "github/token", "approle/role-id/secret-id", or a cert mount alone.
    private void login(HttpExchange exchange, String path, JSONObject body) throws IOException {
        final StringBuilder key = new StringBuilder(path.substring("auth/".length()).replaceFirst("/login", ""));
        for (String field : LOGIN_FIELDS) {
            if (body.has(field)) {
                key.append('/').append(body.getString(field));
            }
        }
        if (!logins.contains(key.toString())) {
            answer(exchange, 400, new JSONObject().put("errors", new String[] {"invalid credentials"}));
            return;
        }
        final String token = UUID.randomUUID().toString();
        tokens.add(token);
        // vault-java-driver reads "renewable" and "auth.policies" from every login answer.
        final JSONObject auth = new JSONObject().put("client_token", token).put("policies", new String[0]);
        answer(exchange, 200, new JSONObject().put("renewable", false).put("auth", auth));
    }

    // A path whose second segment is "data" is KV version 2: the body's "data" is stored, versioned.
    private void store(String path, JSONObject body) {
        final String[] segments = path.split("/");
        // Here version 2 is chosen from the path's second segment. Real Vault goes by how the
        // mount was enabled, so here any path shaped like secret/data/x is versioned.
        if (segments.length > 2 && segments[1].equals("data")) {
            secrets.put(path, body.getJSONObject("data"));
            versions.merge(path, 1, Integer::sum);
        } else {
            secrets.put(path, body);
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            final byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
