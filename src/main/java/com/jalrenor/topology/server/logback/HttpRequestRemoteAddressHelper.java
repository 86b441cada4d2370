package com.jalrenor.topology.server.logback;

import com.jalrenor.topology.common.utils.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.conn.util.InetAddressUtils;
import org.jalrenor.common.ClockUtils;
import org.springframework.security.web.util.matcher.IpAddressMatcher;

/**
 * The interface-address cache belongs to each instance, so separate instances refresh separately.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PACKAGE)
class HttpRequestRemoteAddressHelper {

    private static final Set<String> LOCALHOSTS = Set.of("127.0.0.1", "0:0:0:0:0:0:0:1", "::1", "localhost");
    /**
     * 600 seconds, i.e. 600,000 ms.
     */
    private static final long CACHE_EXPIRY_MILLIS = TimeUnit.SECONDS.toMillis(600);
    private static final String X_FORWARDED_FOR = "X-Forwarded-For";

    private Set<String> cachedExternalIps;
    /**
     * Stays 0 until the first successful interface lookup.
     */
    private volatile long cachedExternalIpsLastRefreshed = 0L;

    /**
     * Gets the remote address of the request, with consideration of the X-Forwarded-For header.
     * This header may not be present in environments without a load balancer, such as a developer's workstation,
     * so servletRequest.getRemoteAddr() is used when no usable forwarded address is found.
     *
     * @param servletRequest the HttpServletRequest to get the remote address from
     * @return the remote address or the default remote address if no forwarded address is found
     */
    String getRemoteAddress(HttpServletRequest servletRequest) {
        List<String> headerAddresses = getForwardedForValues(servletRequest);
        if (!headerAddresses.isEmpty()) {
            Optional<String> firstAddress = getFirstValidAddress(headerAddresses);
            if (firstAddress.isPresent()) {
                return firstAddress.get();
            }
            log.debug("Cannot get remote address from header {} (value is {})", X_FORWARDED_FOR, headerAddresses);
        }
        // Used when the header is absent, or when every entry is blank, not an IP literal, or an
        // address of this host.
        return servletRequest.getRemoteAddr();
    }

    private List<String> getForwardedForValues(HttpServletRequest request) {
        Enumeration<String> xForwardedForValues = request.getHeaders(X_FORWARDED_FOR);
        if (Objects.isNull(xForwardedForValues)) {
            return List.of();
        }
        return Collections.list(xForwardedForValues);
    }

    /**
     * From the X-Forwarded-For chain get the first valid IP that is not a local address.
     */
    private Optional<String> getFirstValidAddress(List<String> headerValues) {
        return headerValues.stream()
                .filter(val -> !Objects.isNull(val)) // remove null input which causes NPE down the pipeline
                .flatMap(val -> Arrays.stream(val.split(",")))
                .map(String::trim)
                .filter(value -> InetAddressUtils.isIPv4Address(value) || InetAddressUtils.isIPv6Address(value))
                .filter(isNotBlank().and(this::isNotLocalhost).and(isNotLocalhostIp()))
                .findFirst();
    }

    private Predicate<String> isNotLocalhostIp() {
        // Skips any address bound on this host's interfaces, so hops through this machine are not
        // taken as the client.
        return ip -> !resolveLocalhostExternalIps().stream().anyMatch(localIp -> matchIpAddress(ip, localIp));
    }

    private static Predicate<String> isNotBlank() {
        return ip -> !StringUtils.isBlank(ip);
    }

    Set<String> resolveLocalhostExternalIps() {
        // The null check covers the first call, before any lookup has filled the cache.
        if (null != cachedExternalIps && isExternalIpsCacheValid()) {
            return cachedExternalIps;
        }
        // If the lookup throws, the set stays empty and the timestamp is not updated, so the next
        // call tries again.
        cachedExternalIps = new HashSet<>();

        try {
            ArrayList<NetworkInterface> interfacesList = Collections.list(NetworkInterface.getNetworkInterfaces());
            cachedExternalIps = interfacesList.stream()
                    .map(NetworkInterface::getInetAddresses)
                    .map(Collections::list)
                    .flatMap(List::stream)
                    .map(InetAddress::getHostAddress)
                    .collect(Collectors.toSet());

            cachedExternalIpsLastRefreshed = ClockUtils.epochMillis();
        } catch (Exception e) {
            log.warn("Failed to fetch dynamically local host ips: {}", e.getMessage(), e);
        }

        return cachedExternalIps;
    }

    private boolean isExternalIpsCacheValid() {
        // Valid while the last refresh is at most 600,000 ms old.
        return cachedExternalIpsLastRefreshed + CACHE_EXPIRY_MILLIS >= ClockUtils.epochMillis();
    }

    private boolean matchIpAddress(String remoteAddress, String allowedAddress) {
        try {
            // try to match with ip address relying on CIDR range, port, etc.
            return new IpAddressMatcher(allowedAddress).matches(remoteAddress);
        } catch (Exception e) {
            log.trace("could not match DNS as an ip '{}' in allowed ips '{}'. fallback to string comparison", remoteAddress, allowedAddress, e);
            return allowedAddress.equals(remoteAddress);
        }
    }

    private boolean isNotLocalhost(String ip) {
        // The candidate address is passed as the pattern here, and each localhost literal as the
        // address tested against it.
        return !LOCALHOSTS.stream().anyMatch(localHostIp -> matchIpAddress(localHostIp, ip));
    }
}
