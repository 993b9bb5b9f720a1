// Stand-in for the SDK's back-end servers (analytics, ad priority and server parameters): one small
// HttpServer on 127.0.0.1 doing their work for the SDK's three requests. start() points the JVM's
// http.proxyHost/http.proxyPort settings at it, so every SDK request reaches it whatever its host.
package com.common.sdk.base.server;

import com.common.sdk.base.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class BackEndServer {
    private final JSONObject priorities;
    private final JSONObject params;
    private HttpServer server;
    /** the posted data of each request, in the order they came */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    /**
     * @param priorities placement -> array of ad sources, may hold DEFAULT
     * @param params     the server parameters
     */
    public BackEndServer(JSONObject priorities, JSONObject params) {
        this.priorities = priorities;
        this.params = params;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app_api.php", this::answer);
        server.createContext("/app_return.php", this::answer);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            Map<String, String> form = split(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), true);
            JSONObject data = new JSONObject(form.get("data"));
            requests.add(data);
            String request = data.optString("type", data.optString("action"));
            String salt = "native_ads_priority".equals(request) ? BuildConfig.MD5_KEY : "<SIGNATURE_SALT>";
            boolean signed = String.format("%032x", new BigInteger(1, md5(salt + form.get("data")))).equals(form.get("sig"));
            JSONObject status = answer;
            if ("get_config".equals(request)) {
                status = new JSONObject().put("encrypt", 1);
                answer.put("status", status);
            }
            int code = 0;
            switch (signed ? exchange.getHttpContext().getPath() + " " + request : "") {
                case "/app_api.php aid_sig_base":
                    break;
                case "/app_api.php aid_sig_ch":
                    answer.put("msg", channel(data));
                    break;
                case "/app_return.php native_ads_priority":
                    answer.put("data", encrypt(priorities));
                    break;
                case "/app_return.php get_config":
                    answer.put("data", encrypt(params));
                    break;
                default:
                    code = 1;
            }
            status.put("code", code).put("timestamp", System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            answer = new JSONObject(Map.of("code", 2, "timestamp", System.currentTimeMillis() / 1000));
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** the referrer's utm_source and utm_campaign override the posted channel */
    private static JSONObject channel(JSONObject data) throws Exception {
        Map<String, String> referrer = split(data.optString("referrer"), false);
        if (referrer.containsKey("utm_source")) {
            return new JSONObject().put("ch", referrer.get("utm_source"))
                    .put("sub_ch", referrer.getOrDefault("utm_campaign", ""));
        }
        return new JSONObject().put("ch", data.optString("ch")).put("sub_ch", data.optString("sub_ch"));
    }

    private static Map<String, String> split(String query, boolean decode) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                values.put(keyValue[0], decode ? URLDecoder.decode(keyValue[1], "UTF-8") : keyValue[1]);
            }
        }
        return values;
    }

    /** what EncryptUtils.decrypt undoes */
    private static String encrypt(JSONObject plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(BuildConfig.MD5_KEY), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toString().getBytes("UTF-8")));
    }

    private static byte[] md5(String text) throws Exception {
        return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
    }
}
