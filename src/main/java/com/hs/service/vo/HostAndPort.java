package com.hs.service.vo;

/**
 * 服务实例地址
 */
public class HostAndPort {

    private final String host;

    private final int port;

    public HostAndPort(String ip, int port) {
        this.host = ip;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
