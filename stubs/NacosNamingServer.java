/*
 * Nacos 注册中心服务端的替身（stub，不是真正的 Nacos）：只用 JDK，实例保存在内存中，
 * 提供 nacos-client 1.4.x 在 /nacos/v1/ns 下对本模块发出的注册、心跳和查询请求。
 * 临时实例 30 秒无心跳即被删除。
 * 运行：java stubs/NacosNamingServer.java [端口，默认 8848]，只监听 127.0.0.1。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NacosNamingServer {

    // 无心跳的临时实例被删除前的时间
    private static final long EXPIRE_MILLIS = 30000;

    private static final long BEAT_INTERVAL_MILLIS = 5000;

    // namespaceId##serviceName -> (ip:port -> 注册参数及最后心跳时间 lastBeat)
    private static final Map<String, Map<String, Map<String, String>>> services = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8848;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/ns/instance", NacosNamingServer::handle);
        server.start();
        System.out.println("Nacos stand-in listening on 127.0.0.1:" + port);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String serviceName = p.getOrDefault("serviceName", "");
        String key = p.getOrDefault("namespaceId", "public") + "##" + serviceName;
        String id = p.get("ip") + ":" + p.get("port");
        Map<String, Map<String, String>> instances = services.computeIfAbsent(key, k -> new LinkedHashMap<>());
        long now = System.currentTimeMillis();
        instances.values().removeIf(i -> !"false".equals(i.get("ephemeral"))
            && now - Long.parseLong(i.get("lastBeat")) > EXPIRE_MILLIS);
        String answer;
        if (path.equals("/nacos/v1/ns/instance") && method.equals("POST")) {
            p.put("lastBeat", String.valueOf(now));
            instances.put(id, p);
            answer = "ok";
        } else if (path.equals("/nacos/v1/ns/instance/beat") && method.equals("PUT")) {
            boolean known = instances.containsKey(id);
            if (known) {
                instances.get(id).put("lastBeat", String.valueOf(now));
            }
            answer = "{\"clientBeatInterval\":" + BEAT_INTERVAL_MILLIS + ",\"code\":" + (known ? 10200 : 20404) + "}";
        } else if (path.equals("/nacos/v1/ns/instance/list") && method.equals("GET")) {
            StringBuilder hosts = new StringBuilder();
            for (Map<String, String> i : instances.values()) {
                String cluster = i.getOrDefault("clusterName", "DEFAULT");
                // Every instance is reported healthy here, whereas Nacos marks an ephemeral
                // instance unhealthy after 15 seconds without a beat; all are also listed whatever
                // the clusters parameter asks for.
                hosts.append(hosts.length() == 0 ? "" : ",").append("{\"instanceId\":").append(quote(
                    i.get("ip") + "#" + i.get("port") + "#" + cluster + "#" + serviceName))
                    .append(",\"ip\":").append(quote(i.get("ip"))).append(",\"port\":").append(i.get("port"))
                    .append(",\"weight\":").append(i.getOrDefault("weight", "1.0"))
                    .append(",\"healthy\":true,\"enabled\":").append(i.getOrDefault("enable", "true"))
                    .append(",\"ephemeral\":").append(i.getOrDefault("ephemeral", "true"))
                    .append(",\"clusterName\":").append(quote(cluster))
                    .append(",\"serviceName\":").append(quote(serviceName))
                    .append(",\"metadata\":").append(i.getOrDefault("metadata", "{}")).append("}");
            }
            answer = "{\"name\":" + quote(serviceName) + ",\"clusters\":" + quote(p.getOrDefault("clusters", ""))
                + ",\"cacheMillis\":10000,\"lastRefTime\":" + now + ",\"checksum\":\"" + hosts.toString().hashCode()
                + "\",\"hosts\":[" + hosts + "]}";
        } else {
            // Deregistration with DELETE and updates with PUT on /instance get 404 here, while
            // Nacos serves both.
            send(exchange, 404, "not found: " + method + " " + path);
            return;
        }
        send(exchange, 200, answer);
    }

    // 查询串和表单体中的参数
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String form : new String[] {query, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)}) {
            for (String pair : form == null ? new String[0] : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String quote(String s) {
        return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int code, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
