// Stand-in for the GM game server (a game's server is not rebuilt), run by the host on loopback. It answers each
// call from the request's own form fields (400 with a message when one is empty), keeps and prints what it received.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class GmServer {
    private final int port;
    private final List<Map<String, String>> received = new ArrayList<>();
    private HttpServer server;
    private int orders;

    public GmServer(int port) { this.port = port; }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("path", exchange.getRequestURI().getPath());
                for (String pair : (in.hasNext() ? in.next() : "").split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2) fields.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                }
                System.out.println("GmServer received " + fields);
                int status = 200;
                String answer;
                try {
                    answer = answer(fields, "http://" + exchange.getRequestHeaders().getFirst("Host"));
                } catch (Exception e) {
                    status = 400;
                    answer = e.getMessage();
                }
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() { server.stop(0); }

    /** The form fields of each request received on that path. */
    public synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> fields : received) {
            if (fields.get("path").equals(path)) list.add(fields);
        }
        return list;
    }

    private synchronized String answer(Map<String, String> f, String self) throws Exception {
        received.add(f);
        for (Map.Entry<String, String> field : f.entrySet()) {
            if (field.getValue().isEmpty()) throw new IllegalArgumentException(field.getKey() + " is empty");
        }
        switch (f.get("path")) {
            case "/order":
                String orderId = String.valueOf(++orders);
                return new JSONObject().put("order_id", orderId).put("channel_order_info", new JSONObject()
                        .put("notify_url", self + "/pay/notify").put("productId", f.get("product_name"))
                        .put("developerPayload", "order-" + orderId)).toString();
            case "/share":
                return new JSONObject().put("title", f.get("name") + " on the battlefield")
                        .put("message", f.get("name") + " invites you to play (" + f.get("id") + ")")
                        .put("photo_url", self + "/share/" + f.get("id") + ".png").toString();
            case "/role":
            case "/pay/notify":
            case "/event":
                return "{\"code\":0}";
            default:
                throw new IllegalArgumentException("unknown call " + f.get("path"));
        }
    }
}
