/*
 * Routes an HTTP POST of raw bytes to one instance of a service and group found through the Nacos
 * naming service. request reads the instance list from servicesCache, whose loader queries the
 * registry and copies each non-empty result into recoveryInstances; when the cached list is empty,
 * request falls back to that copy. roundRobin picks the instance from a counter shared across all
 * services, and the post goes through the pooled HttpClient built in init.
 */
package com.hs.service.discover;

import com.alibaba.nacos.api.annotation.NacosInjected;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.hs.service.vo.HostAndPort;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 通过服务发现路由并发送HTTP请求的客户端
 */
@Component
public class ServiceClient {
    private static Logger logger = LoggerFactory.getLogger(ServiceClient.class);

    /**
     * Injected by Nacos and read only inside the cache loader, so registry lookups happen on cache
     * misses and refreshes.
     */
    @NacosInjected
    private NamingService namingService;

    // 备份路由表
    private Map<String, List<HostAndPort>> recoveryInstances = new ConcurrentHashMap<String, List<HostAndPort>>();

    // httpclient
    private CloseableHttpClient httpClient = null;

    private static final Integer FLUSH_TIMEOUT = 10;

    private static final Integer INIT_SIZE = 128;

    /**
     * At most 512 service:group keys are cached; beyond that Guava evicts entries, and an evicted
     * key is loaded again on next use.
     */
    private static final Integer MAX_SIZE = 512;

    // 视为发送成功的返回码
    private static final Integer HTTP_CODE_SUCCESS = 200;

    // 连接超时时间
    private static final Integer CONNECT_TIMEOUT = 1000;

    // socket 超时时间，超时则放弃
    private static final Integer READ_TIMEOUT = 1000;

    // 连接池最大连接数（总数）
    private static final Integer MAX_TOTAL_CONN = 100;

    // 连接池最大连接数(Per Route)
    private static final Integer MAX_PER_ROUTE = 25;

    // 最大重试次数
    private static final Integer MAX_RETRY_TIMES = 2;

    private static final Integer DEFAULT_KA_TIME = 60000;

    /**
     * Runs after injection; keepAliveStrategy is already set here because field initializers run
     * in the constructor, before this callback.
     */
    @PostConstruct
    private void init() {
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(MAX_TOTAL_CONN);
        cm.setDefaultMaxPerRoute(MAX_PER_ROUTE);
        SocketConfig socketConfig = SocketConfig.custom().setSoKeepAlive(true).build();
        //设置KeepAlive
        cm.setDefaultSocketConfig(socketConfig);
        // The pool allows 100 connections overall and 25 per host, and the retry handler retries a
        // failed execution up to 2 more times, including requests that were already sent.
        httpClient = HttpClients.custom().setConnectionManager(cm).setRetryHandler(new DefaultHttpRequestRetryHandler(MAX_RETRY_TIMES, true))
            .setKeepAliveStrategy(keepAliveStrategy).build();
    }

    /**
     * One counter serves every service and group, so consecutive picks for one service may skip
     * instances when other services are called in between.
     */
    private AtomicInteger index = new AtomicInteger(0);

    /**
     * 配置每个长连接的存活时间
     */
    private DefaultConnectionKeepAliveStrategy keepAliveStrategy = new DefaultConnectionKeepAliveStrategy() {

        @Override
        public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
            // The parent reads the timeout from the response's Keep-Alive header and returns -1
            // when there is none, which is replaced by 60000 ms.
            long keepAlive = super.getKeepAliveDuration(response, context);
            if (keepAlive == -1) {
                // 如果服务器没有设置keep-alive这个参数，那我们就把它设置成默认的长连接存活时间
                keepAlive = DEFAULT_KA_TIME;
            }
            return keepAlive;
        }
    };

    /**
     * 轮询多版本
     * 
     * @param total
     * @return
     */
    private Integer roundRobin(Integer total) {
        // The counter is reset to 0 once it reaches 100000, which keeps it far from overflow.
        // Otherwise it is incremented first, so with index 4 and total 3 the pick is 5 % 3 = 2; on
        // the reset call the pick is 0.
        if (!index.compareAndSet(100000, 0)) {
            return index.incrementAndGet() % total;
        }
        return index.get() % total;
    }

    /**
     * 服务列表缓存
     */
    private LoadingCache<String, List<HostAndPort>> servicesCache =
        CacheBuilder.newBuilder().initialCapacity(INIT_SIZE).maximumSize(MAX_SIZE).refreshAfterWrite(FLUSH_TIMEOUT, TimeUnit.SECONDS)
            .recordStats().build(new CacheLoader<String, List<HostAndPort>>() {
                // The key is the service and group joined by ':', so neither part may contain ':'
                // or the split takes the wrong tokens.
                @Override
                public List<HostAndPort> load(String key) {
                    // 设置服务发现列表
                    StringTokenizer st = new StringTokenizer(key, ":");
                    String service = st.nextToken();
                    String group = st.nextToken();
                    List<Instance> instances = null;
                    try {
                        // The false flag asks for a direct query without subscribing; a null
                        // result is treated as no instances.
                        instances = namingService.getAllInstances(service, group, false);
                        if (instances == null) {
                            return Collections.emptyList();
                        }
                    } catch (Exception e) {
                        // A lookup failure is logged and produces an empty list rather than an
                        // exception. The empty list gets cached, and request treats it as the
                        // signal to use the backup routes.
                        logger.error("服务发现失败：{}", key, e);
                        return Collections.emptyList();
                    }
                    List<HostAndPort> services = new ArrayList<HostAndPort>();
                    for (Instance instance : instances) {
                        services.add(new HostAndPort(instance.getIp(), instance.getPort()));
                    }
                    // Only non-empty lookups update the backup, so it keeps the last known
                    // instances when the registry answers with none.
                    if (!services.isEmpty()) {
                        recoveryInstances.put(key, services);
                    }
                    return services;
                }
            });

    /**
     * 启动rpc调用
     * 
     * @param service
     * @param group
     * @param url
     * @param content
     * @return
     */
    public HttpResponse request(String service, String group, String url, byte[] content) throws Exception {
        // A cached empty list stays until the next refresh after 10 seconds, so during that time
        // requests go to the backup routes.
        List<HostAndPort> instances = servicesCache.get(service + ":" + group);
        HostAndPort instance = null;
        // 如果路由表为空，则采用备用路由
        if (instances == null || instances.size() == 0) {
            logger.warn("触发灾备路由表：{}", recoveryInstances);
            List<HostAndPort> rInsts = recoveryInstances.get(service + ":" + group);
            if (rInsts == null || rInsts.size() == 0) {
                logger.error("灾备路由表无配置，路由失败。");
                throw new IOException("灾备路由表无配置，路由失败");
            }
            // The backup list holds the last non-empty lookup for this key and is absent if no
            // lookup has ever succeeded.
            instance = rInsts.get(roundRobin(rInsts.size()));
        } else {
            instance = instances.get(roundRobin(instances.size()));
        }
        logger.info("消息路由到->[{} {}]{}:{}", service, group, instance.getHost(), instance.getPort());
        try {
            URI uri = new URI("http", null, instance.getHost(), instance.getPort(), url, "", null);
            HttpPost post = new HttpPost(uri);
            post.setEntity(new ByteArrayEntity(content));
            post.addHeader("Content-Type", "application/x-protobuf;charset=UTF-8");
            post.addHeader("Connection", "keep-alive");
            // 设置响应超时
            RequestConfig rconfig = RequestConfig.custom().setSocketTimeout(READ_TIMEOUT).setConnectTimeout(CONNECT_TIMEOUT).build();
            post.setConfig(rconfig);
            // Timeouts of 1000 ms apply to connecting and to each socket read; connection failures
            // may be retried by the handler set in init before reaching here.
            HttpResponse response = httpClient.execute(post);
            // Only status 200 counts as success. On any other status the response is consumed,
            // so its pooled connection is released before the exception.
            if (response.getStatusLine().getStatusCode() != HTTP_CODE_SUCCESS) {
                EntityUtils.consumeQuietly(response.getEntity());
                logger.error("http请求失败。");
                throw new IOException("HTTP请求失败，返回空句柄");
            }
            // The caller gets the response with its entity unread and must consume or close it, or
            // the pooled connection is not returned.
            return response;
        } catch (Exception e) {
            // The error thrown above for a non-200 status also passes through here, so it is
            // logged a second time before being rethrown.
            logger.error("发生异常：{}", e);
            throw e;
        }
    }

}
