/*
 * Builds a fresh plugin context before each test and closes it afterwards, exposes its extension
 * client, and offers helpers that seed templates and entries or post a submission. Requests run
 * through the host's router functions behind a web filter that can put a test authentication into
 * the reactive security context.
 */
package run.halo.contact.form;

import halo.standin.ExampleHost;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.contact.form.entry.Entry;
import run.halo.contact.form.formtemplate.FormTemplate;

/**
 * Each test gets the plugin's context as the example host builds it, over an empty store; the
 * plugin is not started, since no licence exists here.
 */
public abstract class PluginContextTest {

    protected AnnotationConfigApplicationContext context;

    protected ExtensionClient client;

    @BeforeEach
    void createContext() {
        // A new context for each test means every test starts with an empty store.
        context = ExampleHost.createPluginContext();
        client = context.getBean(ExtensionClient.class);
    }

    @AfterEach
    void closeContext() {
        context.close();
    }

    /**
     * Calls the plugin's routes as the given user, or anonymously when the user is null.
     */
    protected WebTestClient webClient(String user) {
        // With a user, the filter writes a TestingAuthenticationToken whose principal is that
        // name, with no credentials, into the reactive context, so code reading
        // ReactiveSecurityContextHolder sees it; with null, the chain runs unchanged and the
        // request is anonymous.
        return WebTestClient.bindToRouterFunction(ExampleHost.routes(context))
            .webFilter((exchange, chain) -> user == null ? chain.filter(exchange)
                : chain.filter(exchange).contextWrite(ReactiveSecurityContextHolder
                    .withAuthentication(new TestingAuthenticationToken(user, null))))
            .build();
    }

    /**
     * Gives the template a new spec, so every flag starts at its false default, and lets the
     * caller adjust it before the template is stored.
     */
    protected FormTemplate template(String name, Consumer<FormTemplate.FormTemplateSpec> spec) {
        var template = new FormTemplate();
        template.setMetadata(new Metadata());
        template.getMetadata().setName(name);
        template.setSpec(new FormTemplate.FormTemplateSpec());
        spec.accept(template.getSpec());
        client.create(template);
        return template;
    }

    /**
     * Stores the entry through the client and not the endpoint, so none of the submission checks
     * apply, and the template name may be one that was never created.
     */
    protected Entry entry(String templateName, String owner, Entry.FormEntryValue... values) {
        var entry = newEntry(templateName, values);
        entry.getSpec().setOwnerName(owner);
        client.create(entry);
        return entry;
    }

    /**
     * Submits an entry as the page's form does, from a client behind a proxy.
     */
    protected WebTestClient.ResponseSpec postEntry(String user, String templateName) {
        // Every posted entry carries one message value and the display name Feedback; the
        // forwarded header lists two addresses, so the stored address shows that only the first is
        // used.
        var entry = newEntry(templateName, value("message", "hi"));
        entry.getSpec().setFormTemplateDisplayName("Feedback");
        return webClient(user).post()
            .uri("/apis/api.form.halo.run/v1alpha1/plugins/PluginContactForm/entries")
            .contentType(MediaType.APPLICATION_JSON)
            .header("X-Forwarded-For", "203.0.113.9, 10.0.0.1")
            .header("User-Agent", "test-agent")
            .bodyValue(entry)
            .exchange();
    }

    protected static Entry newEntry(String templateName, Entry.FormEntryValue... values) {
        var entry = new Entry();
        entry.setMetadata(new Metadata());
        // With generateName, the store picks a name that starts with this prefix, so tests can
        // create many entries without choosing names.
        entry.getMetadata().setGenerateName("entry-");
        entry.setSpec(new Entry.EntrySpec());
        entry.getSpec().setFormTemplateName(templateName);
        entry.getSpec().setEntries(List.of(values));
        return entry;
    }

    protected static Entry.FormEntryValue value(String name, String value) {
        var entryValue = new Entry.FormEntryValue();
        entryValue.setName(name);
        entryValue.setValue(value);
        return entryValue;
    }
}
