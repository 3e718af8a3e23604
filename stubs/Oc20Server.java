/*
 * Stand-in for the app's server, not the real one: a plain sign-in stand-in that answers the
 * oc20m/*.php requests HttpRequest sends, over HTTPS with the self-signed certificate for localhost
 * that the build makes in target/stub-keys.p12. Any folder may stand before /oc20m/.
 *
 * Run alone, from the project's root after a build: java stubs/Oc20Server.java PORT nick:password ...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Oc20Server {

    // HttpRequest.ResultCode as the server sends it: ordinal + 1
    static final int OK = 1, INSERTED = 5, NOTFOUND = 7, LOGINFAILED = 12, AUTHORIZATION = 13;

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final Pattern SCRIPT = Pattern.compile(".*/oc20m/(\\w+)\\.php");
    private static final Pattern FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Map<String, String> users = new HashMap<>();
    private final Map<String, PrivateKey> keys = new ConcurrentHashMap<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    /** The secret each user was last given at login, by nickname. */
    public final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;

    /** Port 0 takes a free one. Users are given as nick:password. */
    public Oc20Server(int port, String... users) throws Exception {

        for (String user : users) {
            int colon = user.indexOf(':');
            this.users.put(user.substring(0, colon), user.substring(colon + 1));
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-keys.p12")) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {

        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher script = SCRIPT.matcher(exchange.getRequestURI().getPath());
        // id=... or nick=...
        String query = exchange.getRequestURI().getQuery();
        String param = query == null ? "" : query.substring(query.indexOf('=') + 1);

        String answer = null;
        int status = 404;
        try {
            if (script.matches()) {
                answer = switch (script.group(1)) {
                    case "time" -> newKey();
                    case "login" -> login(body);
                    case "upload" -> upload(body);
                    case "get", "getarchive" -> bodies.containsKey(param) ? answer(OK, bodies.get(param)) : answer(NOTFOUND, "");
                    case "checkgroup" -> answer(users.containsKey(param) ? OK : NOTFOUND, "");
                    default -> null;
                };
            }
            if (answer != null) {
                status = 200;
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            status = 500;
        }
        byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** time.php: a fresh token and key pair; the private key stays here under the token. */
    private String newKey() throws GeneralSecurityException {

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String token = newSecret();
        keys.put(token, pair.getPrivate());
        return answer(OK, token + "|" + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
    }

    /** login.php: the token's key decrypts nickname and password; a match gets a fresh secret. */
    private String login(String body) throws GeneralSecurityException {

        Map<String, String> fields = new HashMap<>();
        Matcher field = FIELD.matcher(body);
        while (field.find()) {
            fields.put(unescape(field.group(1)), unescape(field.group(2)));
        }
        PrivateKey key = keys.remove(fields.getOrDefault("token", ""));
        if (key == null) {
            return answer(AUTHORIZATION, "");
        }
        String nickname = decrypt(key, fields.get("nickname"));
        if (!decrypt(key, fields.get("password")).equals(users.get(nickname))) {
            return answer(LOGINFAILED, "");
        }
        String secret = newSecret();
        secrets.put(nickname, secret);
        return answer(OK, secret);
    }

    /** upload.php: keeps the body under a new id. */
    private synchronized String upload(String body) {

        String id = Integer.toString(bodies.size() + 1);
        bodies.put(id, body);
        return answer(INSERTED, id);
    }

    private String newSecret() {

        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String decrypt(PrivateKey key, String base64) throws GeneralSecurityException {

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // the app's Base64 has line breaks
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static String answer(int phpRet, String data) {

        StringBuilder json = new StringBuilder("{\"phpRet\":" + phpRet + ",\"phpCon\":\"\",\"phpSql\":\"\",\"data\":\"");
        for (char c : data.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < ' ') {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append("\"}").toString();
    }

    private static String unescape(String text) {

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                switch (c) {
                    case 'n' -> c = '\n';
                    case 'r' -> c = '\r';
                    case 't' -> c = '\t';
                    case 'b' -> c = '\b';
                    case 'f' -> c = '\f';
                    case 'u' -> {
                        c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                        i += 4;
                    }
                    default -> { }
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    public static void main(String[] args) throws Exception {

        Oc20Server server = new Oc20Server(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Oc20Server listening on https://localhost:" + server.port() + "/oc20m/");
    }
}
