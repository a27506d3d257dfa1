package run.halo.contact.form;

import halo.standin.ExampleHost;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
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
        return WebTestClient.bindToRouterFunction(ExampleHost.routes(context))
            .webFilter((exchange, chain) -> user == null ? chain.filter(exchange)
                : chain.filter(exchange).contextWrite(ReactiveSecurityContextHolder
                    .withAuthentication(new TestingAuthenticationToken(user, null))))
            .build();
    }

    protected FormTemplate template(String name, Consumer<FormTemplate.FormTemplateSpec> spec) {
        var template = new FormTemplate();
        template.setMetadata(new Metadata());
        template.getMetadata().setName(name);
        template.setSpec(new FormTemplate.FormTemplateSpec());
        spec.accept(template.getSpec());
        client.create(template);
        return template;
    }

    protected Entry entry(String templateName, String owner, Entry.FormEntryValue... values) {
        var entry = new Entry();
        entry.setMetadata(new Metadata());
        entry.getMetadata().setGenerateName("entry-");
        entry.setSpec(new Entry.EntrySpec());
        entry.getSpec().setFormTemplateName(templateName);
        entry.getSpec().setOwnerName(owner);
        entry.getSpec().setEntries(List.of(values));
        client.create(entry);
        return entry;
    }

    protected static Entry.FormEntryValue value(String name, String value) {
        var entryValue = new Entry.FormEntryValue();
        entryValue.setName(name);
        entryValue.setValue(value);
        return entryValue;
    }
}
