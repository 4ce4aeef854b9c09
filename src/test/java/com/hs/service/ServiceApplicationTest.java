package com.hs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.nacos.api.naming.NamingFactory;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.hs.service.util.AddressConvertor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 在 stubs/ 的 Nacos 替身上启动整个服务，检查注册
 */
class ServiceApplicationTest {

    private static final String GROUP = "DEFAULT_GROUP";

    private static int nacosPort;

    private static int servicePort;

    private static Process nacos;

    private static ConfigurableApplicationContext context;

    // 测试自己的 Nacos 客户端，用来查看注册结果
    private static NamingService naming;

    @BeforeAll
    static void start() throws Exception {
        nacosPort = freePort();
        servicePort = freePort();
        startNacos();
        context = SpringApplication.run(ServiceApplication.class, "--nacos.discovery.server-addr=127.0.0.1:" + nacosPort,
            "--service-register.service-port=" + servicePort, "--service-register.service-name=orders");
        naming = NamingFactory.createNamingService("127.0.0.1:" + nacosPort);
    }

    @AfterAll
    static void stop() throws Exception {
        context.close();
        naming.shutDown();
        nacos.destroy();
    }

    @Test
    void registersThisInstanceOnStart() throws Exception {
        List<Instance> listed = naming.getAllInstances("orders", GROUP, false);
        assertEquals(1, listed.size());
        assertEquals(AddressConvertor.getLocalIPList().get(0), listed.get(0).getIp());
        assertEquals(servicePort, listed.get(0).getPort());
        new Socket("127.0.0.1", servicePort).close();
    }

    private static void startNacos() throws Exception {
        nacos = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/NacosNamingServer.java", String.valueOf(nacosPort))
            .inheritIO().start();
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
        return socket.getLocalPort();
    }
}
