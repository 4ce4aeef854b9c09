/*
 * Registers this process with the Nacos naming service once at startup, under the configured
 * service name, group and port.
 */
package com.hs.service.register;

import com.alibaba.nacos.api.annotation.NacosInjected;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.hs.service.util.AddressConvertor;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 服务注册
 */
@Component
public class ServiceRegister {

    @NacosInjected
    private NamingService namingService;

    // 服务监听端口
    @Value("${service-register.service-port}")
    private int port;

    // 服务名称
    @Value("${service-register.service-name}")
    private String serviceName;

    // 组名称
    @Value("${service-register.group-name}")
    private String groupName;

    /**
     * The address registered is the first entry of AddressConvertor.getLocalIPList(); a registry
     * failure surfaces as NacosException from this startup callback.
     */
    @PostConstruct
    public void registerInstance() throws NacosException {
        // 启动后执行服务注册
        namingService.registerInstance(serviceName, groupName, AddressConvertor.getLocalIPList().get(0), port);
    }
}
