/*
 * Starts the whole service against the Nacos stub process on free ports, then checks through a
 * second Nacos client that the service registered itself, and through ServiceClient that requests
 * go round robin, fail with IOException and still reach instances after the registry is restarted
 * empty. All state is static, set up once in start and torn down in stop. Order matters:
 * registration is checked first, and the registry restart runs last because it strips the
 * registrations the other tests rely on.
 */
package com.hs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.alibaba.nacos.api.naming.NamingFactory;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.hs.service.discover.ServiceClient;
import com.hs.service.util.AddressConvertor;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StreamUtils;

/**
 * 在 stubs/ 的 Nacos 替身上启动整个服务，检查注册和请求路由
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceApplicationTest {

    private static final String GROUP = "DEFAULT_GROUP";

    private static int nacosPort;

    private static int servicePort;

    /**
     * startNacos reassigns this, so stop destroys whichever stub process is current.
     */
    private static Process nacos;

    private static ConfigurableApplicationContext context;

    // 测试自己的 Nacos 客户端，用来登记目标服务和查看注册结果
    private static NamingService naming;

    /**
     * Every HttpServer started by target, so stop can shut them all down.
     */
    private static final List<HttpServer> targets = new ArrayList<HttpServer>();

    @BeforeAll
    static void start() throws Exception {
        // Both ports are picked before anything starts because they are passed as arguments to the
        // stub and to Spring.
        nacosPort = freePort();
        servicePort = freePort();
        // The stub must already accept connections so the service can register with it while
        // starting.
        startNacos();
        // These arguments override configuration, and registersThisInstanceOnStart looks up the
        // service name orders.
        context = SpringApplication.run(ServiceApplication.class, "--nacos.discovery.server-addr=127.0.0.1:" + nacosPort,
            "--service-register.service-port=" + servicePort, "--service-register.service-name=orders");
        naming = NamingFactory.createNamingService("127.0.0.1:" + nacosPort);
    }

    @AfterAll
    static void stop() throws Exception {
        nacos.destroy();
        for (HttpServer target : targets) {
            target.stop(0);
        }
        context.close();
        naming.shutDown();
    }

    @Test
    @Order(1)
    void registersThisInstanceOnStart() throws Exception {
        // With subscribe false the client queries the server directly instead of a subscribed
        // cache.
        List<Instance> listed = naming.getAllInstances("orders", GROUP, false);
        assertEquals(1, listed.size());
        // The service is expected to register the first address getLocalIPList returns; on a host
        // with none, get(0) throws.
        assertEquals(AddressConvertor.getLocalIPList().get(0), listed.get(0).getIp());
        assertEquals(servicePort, listed.get(0).getPort());
        // Connecting proves the service also listens on servicePort on loopback.
        new Socket("127.0.0.1", servicePort).close();
    }

    @Test
    void routesRoundRobinToEachInstance() throws Exception {
        // Handlers run on the HttpServer threads while the test thread reads the list.
        List<String> received = new CopyOnWriteArrayList<String>();
        target("billing", "a", 200, received);
        target("billing", "b", 200, received);
        String first = call("billing", "m0");
        // The first target picked is not fixed, so the expected sequence is derived from it: if m0
        // reaches b, m1 must reach a and m2 b again.
        String second = first.equals("a") ? "b" : "a";
        assertEquals(second, call("billing", "m1"));
        assertEquals(first, call("billing", "m2"));
        String sent = " /pay application/x-protobuf;charset=UTF-8 m";
        // Each record shows the target received POSTed content at /pay with a protobuf
        // Content-Type, e.g. "a /pay application/x-protobuf;charset=UTF-8 m0".
        assertEquals(Arrays.asList(first + sent + 0, second + sent + 1, first + sent + 2), received);
    }

    @Test
    void failsWithIOException() throws Exception {
        ServiceClient client = context.getBean(ServiceClient.class);
        // No instance is registered under nobody.
        assertThrows(IOException.class, () -> client.request("nobody", GROUP, "/pay", new byte[0]));
        // This target answers every request with status 500.
        target("broken", "c", 500, new CopyOnWriteArrayList<String>());
        // 超过每个路由 25 个连接的上限后也不能挂起
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            // 30 calls exceed the 25-connection limit, so a hang after the limit trips the
            // 20-second preemptive timeout.
            for (int i = 0; i < 30; i++) {
                assertThrows(IOException.class, () -> client.request("broken", GROUP, "/pay", new byte[0]));
            }
        });
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void fallsBackToBackupRoutesWhenRegistryHasNone() throws Exception {
        target("stock", "d", 200, new CopyOnWriteArrayList<String>());
        target("audit", "e", 200, new CopyOnWriteArrayList<String>());
        // Calling first lets ServiceClient see both services while the registry is still up.
        call("stock", "m");
        call("audit", "m");
        nacos.destroy();
        // Waits until the old process has really exited before the cache wait starts.
        nacos.waitFor();
        // 等待服务列表缓存过期刷新
        Thread.sleep(10500);
        // With the registry down, stock still has to reach d.
        assertEquals("d", call("stock", "m"));
        // 重启后的注册中心还没有任何实例
        startNacos();
        assertEquals("e", call("audit", "m"));
    }

    private static String call(String service, String content) throws Exception {
        HttpResponse response = context.getBean(ServiceClient.class).request(service, GROUP, "/pay", content.getBytes("UTF-8"));
        // Any status other than 200 fails the test, so callers only see the body of a success.
        assertEquals(200, response.getStatusLine().getStatusCode());
        return EntityUtils.toString(response.getEntity());
    }

    // 在 127.0.0.1 上启动一个目标服务并登记到 Nacos，它记录收到的请求，返回自己的名字
    private static void target(String service, final String name, final int status, final List<String> received) throws Exception {
        // Port 0 lets the OS choose a free port; backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(name + " " + exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                + " " + new String(StreamUtils.copyToByteArray(exchange.getRequestBody()), "UTF-8"));
            // The length counts characters, which equals the byte count only for ASCII names like
            // a or b.
            exchange.sendResponseHeaders(status, name.length());
            exchange.getResponseBody().write(name.getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        targets.add(server);
        Instance instance = new Instance();
        instance.setIp("127.0.0.1");
        instance.setPort(server.getAddress().getPort());
        // Non-ephemeral, so the stub never expires the target for lack of heartbeats.
        instance.setEphemeral(false);
        naming.registerInstance(service, GROUP, instance);
    }

    private static void startNacos() throws Exception {
        // Runs the stub as a single-file source program with the current JDK, resolved from the
        // working directory, sharing the test's console output.
        nacos = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/NacosNamingServer.java", String.valueOf(nacosPort))
            .inheritIO().start();
        // Polls every 100 ms until the port accepts a connection; after 30 seconds the last
        // connection failure is rethrown.
        for (long deadline = System.currentTimeMillis() + 30000;; Thread.sleep(100)) {
            try {
                new Socket("127.0.0.1", nacosPort).close();
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
        }
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        // The port stays readable after close, so it is returned even though the socket is
        // released.
        return socket.getLocalPort();
    }
}
