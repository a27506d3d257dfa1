/*
 * Parses every YAML document under extensions on the classpath into the Halo extension class named
 * by its kind, and requires each document to carry a name. Every kind listed here must appear at
 * least once, so a kind that drops out of the resources also fails the test.
 */
package run.halo.contact.form;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

import run.halo.app.core.extension.ReverseProxy;
import run.halo.app.core.extension.Role;
import run.halo.app.core.extension.notification.NotificationTemplate;
import run.halo.app.core.extension.notification.ReasonType;
import run.halo.app.extension.AbstractExtension;

class ExtensionResourcesTest {

    /**
     * The only kinds these resources may use, each mapped to the class its document is bound to.
     */
    private static final Map<String, Class<? extends AbstractExtension>> KINDS = Map.of(
        "ReasonType", ReasonType.class,
        "NotificationTemplate", NotificationTemplate.class,
        "ReverseProxy", ReverseProxy.class,
        "Role", Role.class);

    /**
     * Halo creates every object in these files when it starts the plugin; an unknown kind or
     * field fails here instead.
     */
    @Test
    void everyDocumentLoadsIntoTheClassOfItsKind() throws IOException {
        var mapper = new YAMLMapper();
        var kinds = new HashSet<String>();
        for (var resource : new PathMatchingResourcePatternResolver()
            .getResources("classpath:extensions/*.yaml")) {
            // One file may hold several documents; readValues yields each as a tree, and
            // try-with-resources closes the iterator and its parser.
            try (var documents = mapper.readValues(mapper.createParser(resource.getURL()),
                JsonNode.class)) {
                for (var document : documents.readAll()) {
                    var kind = document.get("kind").asText();
                    assertThat(KINDS).containsKey(kind);
                    var extension = mapper.treeToValue(document, KINDS.get(kind));
                    assertThat(extension.getMetadata().getName()).isNotBlank();
                    kinds.add(kind);
                }
            }
        }
        assertThat(kinds).containsExactlyInAnyOrderElementsOf(KINDS.keySet());
    }
}
