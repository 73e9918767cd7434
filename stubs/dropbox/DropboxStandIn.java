/*
 * Stand-in for the Dropbox file service, which can't be had here: a small working replacement that
 * serves a local folder as the account's files, over HTTPS on 127.0.0.1:443, for exactly the calls
 * that the app makes through dropbox-core-sdk 7.0.0: users/get_current_account, files/list_folder,
 * files/download and auth/token/revoke. It is not part of the app's build.
 *
 *   java stubs/dropbox/DropboxStandIn.java FOLDER
 *
 * Settings: -Ddropbox.email (the account's email), -Ddropbox.keystore and -Ddropbox.storepass (the
 * certificate that the build makes in target/dropbox), -Ddropbox.port. Each call is printed.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxStandIn {
    private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Set<String> revoked = Collections.synchronizedSet(new HashSet<>());
    private static Path root;
    private static String email;

    public static void main(String[] args) throws Exception {
        root = Paths.get(args[0]).toAbsolutePath();
        email = System.getProperty("dropbox.email", "stickies@example.com");
        char[] password = System.getProperty("dropbox.storepass", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("dropbox.keystore", "target/dropbox/keystore.p12")))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        int port = Integer.getInteger("dropbox.port", 443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/2/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Dropbox stand-in: " + root + " on https://127.0.0.1:" + port + " for " + email);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        System.out.println(exchange.getRequestMethod() + " " + call + " " + body);
        // Any Authorization value, even none, is accepted unless it was revoked here, whereas
        // Dropbox rejects a missing or unknown token with 401.
        if (revoked.contains(token)) {
            error(exchange, 401, "{\".tag\": \"invalid_access_token\"}");
            return;
        }
        switch (call) {
            case "/2/users/get_current_account":
                json(exchange, "{\"account_id\": \"dbid:" + "A".repeat(35) + "\", \"name\": {\"given_name\": \"Stickies\","
                        + " \"surname\": \"User\", \"familiar_name\": \"Stickies\", \"display_name\": \"Stickies User\","
                        + " \"abbreviated_name\": \"SU\"}, \"email\": " + quote(email) + ", \"email_verified\": true,"
                        + " \"disabled\": false, \"locale\": \"en\", \"referral_link\": \"https://www.dropbox.com/referrals/standin\","
                        + " \"is_paired\": false, \"account_type\": {\".tag\": \"basic\"},"
                        + " \"root_info\": {\".tag\": \"user\", \"root_namespace_id\": \"1\", \"home_namespace_id\": \"1\"}}");
                break;
            case "/2/files/list_folder": {
                // Only the path argument is read, so recursive, limit and the other options are
                // ignored. "/" is taken as the root, which Dropbox refuses in favour of "", and a
                // file path gives not_found where Dropbox answers not_folder.
                Path folder = local(path(body));
                if (!Files.isDirectory(folder)) {
                    error(exchange, 409, "{\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}");
                    break;
                }
                // Every child comes in one reply with has_more false, and
                // files/list_folder/continue falls to the 400 default, unlike Dropbox, which pages
                // large folders.
                try (Stream<Path> children = Files.list(folder)) {
                    json(exchange, "{\"entries\": [" + children.sorted().map(DropboxStandIn::metadata).collect(Collectors.joining(", "))
                            + "], \"cursor\": \"" + Long.toHexString(System.nanoTime()) + "\", \"has_more\": false}");
                }
                break;
            }
            case "/2/files/download": {
                Path file = local(path(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")));
                if (!Files.isRegularFile(file)) {
                    error(exchange, 409, "{\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}");
                    break;
                }
                exchange.getResponseHeaders().add("Dropbox-API-Result", metadata(file));
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                break;
            }
            case "/2/auth/token/revoke":
                revoked.add(token);
                json(exchange, "null");
                break;
            default:
                send(exchange, 400, "text/plain", ("Unknown endpoint " + call).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The "path" argument of a call, unescaped. */
    private static String path(String arg) {
        Matcher m = PATH.matcher(String.valueOf(arg));
        if (!m.find()) return "";
        Matcher escapes = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder path = new StringBuilder();
        while (escapes.find()) {
            String e = escapes.group(1);
            escapes.appendReplacement(path, Matcher.quoteReplacement(e.length() > 1 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16)) : e));
        }
        return escapes.appendTail(path).toString();
    }

    /** The local file of a Dropbox path; "" and "/" are the root, a trailing slash is dropped. */
    private static Path local(String path) {
        // Names match by the local file system's case rules, while Dropbox matches paths
        // case-insensitively.
        return root.resolve(path.replaceAll("^/+|/+$", ""));
    }

    private static String metadata(Path file) {
        String display = "/" + root.relativize(file).toString().replace('\\', '/');
        StringBuilder json = new StringBuilder("{\".tag\": \"").append(Files.isDirectory(file) ? "folder" : "file")
                .append("\", \"name\": ").append(quote(file.getFileName().toString()))
                .append(", \"id\": \"id:").append(Integer.toHexString(display.toLowerCase().hashCode()))
                .append("\", \"path_lower\": ").append(quote(display.toLowerCase()))
                .append(", \"path_display\": ").append(quote(display));
        if (!Files.isDirectory(file)) {
            try {
                Instant modified = Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS);
                json.append(", \"client_modified\": \"").append(modified).append("\", \"server_modified\": \"").append(modified)
                        .append("\", \"rev\": \"").append(String.format("%016x", modified.toEpochMilli()))
                        .append("\", \"size\": ").append(Files.size(file));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return json.append("}").toString();
    }

    /** A JSON string, ASCII only, so that it also fits an HTTP header. */
    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    private static void error(HttpExchange exchange, int status, String error) throws IOException {
        send(exchange, status, "application/json", ("{\"error_summary\": \"error\", \"error\": " + error + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
