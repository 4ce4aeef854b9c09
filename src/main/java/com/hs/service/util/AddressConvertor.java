/*
 * Collects this host's IPv4 addresses from each network interface that is up and not loopback,
 * skipping link-local addresses, in the order the JDK enumerates interfaces and then their
 * addresses.
 */
package com.hs.service.util;

import java.io.UncheckedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 地址工具
 */
public class AddressConvertor {

    /**
     * 本机可被其他主机访问的 IPv4 地址（不含回环和链路本地地址）
     * 
     * @return
     */
    public static List<String> getLocalIPList() {
        List<String> ipList = new ArrayList<String>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // IPv6 addresses are dropped, as are link-local ones such as 169.254.x.x.
                    if (address instanceof Inet4Address && !address.isLinkLocalAddress()) {
                        ipList.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            // Rethrown unchecked so callers need no throws clause; a host with no qualifying
            // address gives an empty list instead.
            throw new UncheckedIOException(e);
        }
        return ipList;
    }
}
