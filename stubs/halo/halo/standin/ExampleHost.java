/*
 * Stand-in for the Halo host, which is not served by any registry: it builds the plugin's Spring
 * context as Halo does, over the other stand-ins here, and starts the plugin. Halo's web server,
 * database and console are not rebuilt.
 */
package halo.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginWrapper;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.SchemeManager;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.notification.NotificationCenter;
import run.halo.app.notification.NotificationReasonEmitter;
import run.halo.app.plugin.BasePlugin;

public final class ExampleHost {

    private ExampleHost() {
    }

    /**
     * Loads plugin.yaml, then starts the plugin; without a licence the start is refused and the
     * host exits with 1.
     */
    public static void main(String[] args) {
        String version = null;
        try (var context = createPluginContext()) {
            version = context.getBean(PluginWrapper.class).getDescriptor().getVersion();
            context.getBean(BasePlugin.class).start();
            System.out.println("PluginContactForm " + version + " started");
        } catch (RuntimeException e) {
            System.out.println("PluginContactForm " + version + " failed to start: "
                + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * The plugin's context as Halo builds it: the host's beans, the plugin's wrapper carrying the
     * descriptor from plugin.yaml, and a scan of the plugin's package.
     */
    public static AnnotationConfigApplicationContext createPluginContext() {
        JsonNode descriptor;
        try {
            descriptor = new YAMLMapper().readTree(ExampleHost.class.getResource("/plugin.yaml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        var pluginDescriptor = new DefaultPluginDescriptor(
            descriptor.at("/metadata/name").asText(), descriptor.at("/spec/description").asText(),
            null, descriptor.at("/spec/version").asText(), descriptor.at("/spec/requires").asText(),
            descriptor.at("/spec/author/name").asText(), null);
        var client = new InMemoryExtensionClient();
        var context = new AnnotationConfigApplicationContext();
        context.registerBean(ExtensionClient.class, () -> client);
        context.registerBean(ReactiveExtensionClient.class,
            () -> new InMemoryReactiveExtensionClient(client));
        context.registerBean(SchemeManager.class, ListSchemeManager::new);
        context.registerBean(NotificationCenter.class, () -> new StoredNotificationCenter(client));
        context.registerBean(NotificationReasonEmitter.class,
            () -> new StoredReasonEmitter(client));
        context.registerBean(ExternalLinkProcessor.class, SiteExternalLinkProcessor::new);
        context.registerBean(PluginWrapper.class, () -> new PluginWrapper(
            new DefaultPluginManager(), pluginDescriptor, null,
            ExampleHost.class.getClassLoader()));
        context.scan("run.halo.contact.form");
        context.refresh();
        return context;
    }

    /**
     * Mounts each custom endpoint under /apis/{groupVersion}, and answers a
     * ResponseStatusException with its problem detail, as Halo does.
     */
    public static RouterFunction<ServerResponse> routes(ApplicationContext context) {
        return context.getBeansOfType(CustomEndpoint.class).values().stream()
            .map(endpoint -> RouterFunctions.nest(
                RequestPredicates.path("/apis/" + endpoint.groupVersion()), endpoint.endpoint()))
            .reduce(RouterFunction::and)
            .orElseThrow()
            .filter((request, next) -> next.handle(request)
                .onErrorResume(ResponseStatusException.class,
                    e -> ServerResponse.status(e.getStatusCode()).bodyValue(e.getBody())));
    }
}
