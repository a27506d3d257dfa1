package run.halo.contact.form.util;

import java.net.InetSocketAddress;

import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;

/**
 * Finds the address a request came from.
 */
public enum IpAddressUtils {
    ;

    /**
     * Behind a proxy the remote address is the proxy's own, so the first X-Forwarded-For address,
     * the client's, is preferred when a proxy set one.
     */
    public static String getIpAddress(ServerRequest request) {
        var forwardedFor = request.headers().firstHeader("X-Forwarded-For");
        if (StringUtils.hasText(forwardedFor)) {
            return forwardedFor.split(",")[0].trim();
        }
        return request.remoteAddress()
            .map(InetSocketAddress::getHostString)
            .orElse(null);
    }
}
