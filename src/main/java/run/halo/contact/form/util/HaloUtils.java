package run.halo.contact.form.util;

import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.server.ServerRequest;

/**
 * Reads request details the plugin stores with an entry.
 */
public enum HaloUtils {
    ;

    /**
     * The User-Agent header, or null when the client sent none.
     */
    public static String userAgentFrom(ServerRequest request) {
        return request.headers().firstHeader(HttpHeaders.USER_AGENT);
    }
}
