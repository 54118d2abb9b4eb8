/*
 * Stand-in for the push REST service that ICDB posts to (its baiduUrl + "push/single_device"),
 * which can't be had here. Written from ICDB's calls alone. It listens on loopback, takes
 * POST .../rest/3.0/push/single_device with the form fields apikey, channel_id, msg, msg_type
 * (iOS-type clients), timestamp and sign, checks the sign as the service does and refuses a
 * wrong one, records and prints each push that it accepts, and answers with JSON.
 *
 * Start: java stubs/PushService.java 18765
 * then run the app with -Ddiapertx.pushUrl=http://127.0.0.1:18765/rest/3.0/
 */
package pushstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class PushService {
    /** The secret key of each apikey: the ones that ICDB names. */
    static final Map<String, String> SECRET_KEYS = Map.of(
            "YOUR_ANDROID_API_KEY", "YOUR_ANDROID_SECRET_KEY",
            "YOUR_IOS_API_KEY", "YOUR_IOS_SECRET_KEY");
    static final String PATH = "/rest/3.0/push/single_device";

    /** One accepted push. */
    public static class Push {
        public final String channel, msg, msgType;

        Push(String channel, String msg, String msgType) {
            this.channel = channel;
            this.msg = msg;
            this.msgType = msgType;
        }
    }

    public final List<Push> pushes = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final AtomicLong requests = new AtomicLong();

    public PushService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !PATH.equals(ex.getRequestURI().getPath())) {
            answer(ex, 404, "{\"error_code\":30602,\"error_msg\":\"Request Params Not Valid\"}");
            return;
        }
        SortedMap<String, String> form = new TreeMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String secret = SECRET_KEYS.get(form.get("apikey"));
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
        if (secret == null || !sign(url, form, secret).equals(form.get("sign"))) {
            answer(ex, 401, "{\"error_code\":30603,\"error_msg\":\"Signature Error\"}");
            return;
        }
        Push push = new Push(form.get("channel_id"), form.get("msg"), form.get("msg_type"));
        pushes.add(push);
        System.out.println("push " + push.channel + " " + push.msg);
        long id = requests.incrementAndGet();
        answer(ex, 200, "{\"request_id\":" + id + ",\"response_params\":{\"msg_id\":\"" + id
                + "\",\"send_time\":" + System.currentTimeMillis() / 1000 + "}}");
    }

    /**
     * MD5, lower-case hex, of the URL-encoded "POST" + URL + each field name=value in name order
     * (sign left out) + the secret key.
     */
    static String sign(String url, SortedMap<String, String> form, String secret) {
        StringBuilder text = new StringBuilder("POST").append(url);
        for (Map.Entry<String, String> field : form.entrySet())
            if (!field.getKey().equals("sign"))
                text.append(field.getKey()).append('=').append(field.getValue());
        text.append(secret);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(
                    URLEncoder.encode(text.toString(), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "18765");
        new PushService(port);
        System.out.println("push service stand-in on 127.0.0.1:" + port + PATH);
    }
}
