/*
 * Stand-in for the game's payment server (https://payments.example/, https://review.payments.example)
 * and log server (https://logs.example/clients): not the real servers. One HTTPS server on
 * 127.0.0.1:443 that runs reach through settings only (stubs/hosts as -Djdk.net.hosts.file, and its
 * self-signed keystore, made on start at -Dstub.keystore, as the trust store). It computes each answer
 * from the request, in the form ApiResponseHandler reads: {"status":1,"result":{...}} or
 * {"status":0,"error":{"errorCode":N,"errorType":"..."}}. Market info, failed payments and a busy
 * server are the operator's part, set by the run.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    private static final String PASSWORD = "changeit";
    /** Market info fields that the backends decrypt with the app key. */
    private static final List<String> ENCODED = Arrays.asList("appid", "appsecret", "api_version");
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpsServer server;
    private static final Map<Integer, Map<String, String>> marketInfo = new HashMap<>();
    private static final Map<String, List<String>> issued = new HashMap<>();
    private static final Map<String, List<String>> failed = new HashMap<>();
    private static final List<Map<String, String>> receipts = new ArrayList<>();
    private static final List<JSONObject> logs = new ArrayList<>();
    private static int busy;
    private static int dropped;
    private static int receiptAttempts;

    /** Binds 127.0.0.1:443 once per JVM, then makes the keystore if it is missing. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        File keystore = new File(System.getProperty("stub.keystore", "target/stub-server.p12"));
        if (!keystore.exists()) {
            keystore.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=payments.example",
                    "-ext", "SAN=dns:payments.example,dns:review.payments.example,dns:logs.example",
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD, "-noprompt").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StubServer::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        server = https;
    }

    public static synchronized void reset() {
        marketInfo.clear();
        issued.clear();
        failed.clear();
        receipts.clear();
        logs.clear();
        busy = 0;
        dropped = 0;
        receiptAttempts = 0;
    }

    /** Market info for a market code, as key/value pairs: setMarketInfo(2, "appid", "OA1", "api_version", "5"). */
    public static synchronized void setMarketInfo(int marketCode, String... keyValues) {
        Map<String, String> info = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            info.put(keyValues[i], keyValues[i + 1]);
        }
        marketInfo.put(marketCode, info);
    }

    /** The operator holds this payment key as failed; /pay/fail/restore hands it back once. */
    public static synchronized void markFailed(String userKey, String paymentKey) {
        failed.computeIfAbsent(userKey, k -> new ArrayList<>()).add(paymentKey);
    }

    /** The next n receipts are answered -117 (server busy). */
    public static synchronized void busyReceipts(int n) {
        busy = n;
    }

    /** The next n receipts get no answer: the connection is closed without a reply. */
    public static synchronized void dropReceipts(int n) {
        dropped = n;
    }

    /** Every /pay/receipt request so far, answered or not. */
    public static synchronized int receiptAttempts() {
        return receiptAttempts;
    }

    /** A payment key issued to the user, as /pay/key issues one. */
    public static synchronized String issueKey(String userKey) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            key.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        issued.computeIfAbsent(userKey, k -> new ArrayList<>()).add(key.toString());
        return key.toString();
    }

    public static synchronized List<Map<String, String>> receipts() {
        return new ArrayList<>(receipts);
    }

    public static synchronized List<String> issuedKeys(String userKey) {
        return new ArrayList<>(issued.getOrDefault(userKey, new ArrayList<>()));
    }

    public static synchronized List<JSONObject> logs() {
        return new ArrayList<>(logs);
    }

    /** The payment server's encoding of market info; util.Decryptor's comment defines the scheme. */
    static String encode(String value, String clientSecret) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        byte[] key = clientSecret.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // "//pay/init" would parse as an authority, so route on the raw request target.
        String path = exchange.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/+", "/");
        synchronized (StubServer.class) {
            if ("/pay/receipt".equals(path)) {
                receiptAttempts++;
                if (dropped > 0) {
                    dropped--;
                    exchange.close();
                    return;
                }
            }
        }
        JSONObject answer;
        try {
            synchronized (StubServer.class) {
                answer = "/clients".equals(path) ? log(new JSONObject(body)) : pay(path, form(body));
            }
        } catch (JSONException e) {
            answer = error(-3001, "BAD_REQUEST");
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JSONObject pay(String path, Map<String, String> p) throws JSONException {
        String clientSecret = p.getOrDefault("client_secret", "");
        String userKey = p.getOrDefault("userkey", "");
        if (clientSecret.isEmpty()) {
            return error(-3010, "NOT_EXISTS_CLIENT_SECRET");
        }
        switch (path) {
            case "/pay/init": {
                JSONObject info = new JSONObject();
                Map<String, String> fields = marketInfo.getOrDefault(Integer.parseInt(p.getOrDefault("market_code", "0")), new HashMap<>());
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    info.put(field.getKey(), ENCODED.contains(field.getKey()) ? encode(field.getValue(), clientSecret) : field.getValue());
                }
                return ok(new JSONObject().put("market_info", info));
            }
            case "/pay/key": {
                if ("1".equals(p.get("rooting"))) {
                    return error(-420, "ROOTING_NOT_ALLOWED");
                }
                String key = issueKey(userKey);
                JSONObject result = new JSONObject().put("payment_key", key);
                if ("21".equals(p.get("market_code"))) {
                    result.put("auth_code", "AUTH-" + key);
                }
                return ok(result);
            }
            case "/pay/receipt": {
                if (busy > 0) {
                    busy--;
                    return error(-117, "SERVER_BUSY");
                }
                if (!issued.getOrDefault(userKey, new ArrayList<>()).contains(p.get("payment_key"))) {
                    return error(-3114, "INVALID_PAYMENT_KEY_OWNER");
                }
                for (Map<String, String> receipt : receipts) {
                    if (receipt.get("order_id").equals(p.get("order_id"))) {
                        return error(-3107, "DUPLICATE_ORDER_ID");
                    }
                }
                receipts.add(p);
                return ok(new JSONObject().put("payment_key", p.get("payment_key")).put("order_id", p.get("order_id")));
            }
            case "/pay/subscription/check": {
                for (Map<String, String> receipt : receipts) {
                    if (receipt.get("receipt").equals(p.get("transaction_id"))) {
                        return ok(new JSONObject().put("transaction_id", p.get("transaction_id"))
                                .put("product_id", receipt.get("product_id")).put("payment_key", receipt.get("payment_key")));
                    }
                }
                return error(-3111, "NOT_EXISTS_RECEIPT");
            }
            case "/pay/fail/restore": {
                List<String> keys = failed.get(userKey);
                if (keys == null) {
                    return error(-3109, "NOT_RESTORE_PAY");
                }
                // a user whose failed payments are all restored gets an empty payment_key
                String restored = keys.isEmpty() ? "" : new JSONArray(keys).toString();
                keys.clear();
                return ok(new JSONObject().put("payment_key", restored));
            }
            default:
                return error(-3003, "NOT_FOUND");
        }
    }

    private static JSONObject log(JSONObject entry) throws JSONException {
        logs.add(entry);
        return ok(new JSONObject());
    }

    private static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("status", 1).put("result", result);
    }

    private static JSONObject error(int code, String type) {
        try {
            return new JSONObject().put("status", 0).put("error", new JSONObject().put("errorCode", code).put("errorType", type));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
