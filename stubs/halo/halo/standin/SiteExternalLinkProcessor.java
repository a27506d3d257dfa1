/*
 * Stand-in for Halo's external link processor, part of the Halo host and not served by any
 * registry: relative links get the site URL from the system property halo.external-url.
 */
package halo.standin;

import java.net.URI;

import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalLinkProcessor;

public class SiteExternalLinkProcessor implements ExternalLinkProcessor {

    @Override
    public String processLink(String link) {
        if (URI.create(link).isAbsolute()) {
            return link;
        }
        var siteUrl = System.getProperty("halo.external-url", "http://localhost:8090");
        return siteUrl.replaceAll("/+$", "") + link;
    }

    @Override
    public Mono<URI> processLink(URI uri) {
        return Mono.error(new UnsupportedOperationException());
    }
}
