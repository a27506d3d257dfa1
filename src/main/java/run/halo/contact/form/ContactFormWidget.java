/*
 * Adds to every rendered page head a script tag and a stylesheet link for the plugin's bundled
 * front-end assets, with the plugin version appended as a query parameter. contactFormHtml fills
 * the placeholders of a fixed HTML template from properties holding the static path and the
 * descriptor version. process appends the result as a raw text node.
 */
package run.halo.contact.form;

import java.util.Properties;

import org.pf4j.PluginWrapper;
import org.springframework.stereotype.Component;
import org.springframework.util.PropertyPlaceholderHelper;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.processor.element.IElementModelStructureHandler;

import reactor.core.publisher.Mono;

import run.halo.app.theme.dialect.TemplateHeadProcessor;

@Component
public class ContactFormWidget implements TemplateHeadProcessor {

    private final PluginWrapper pluginWrapper;

    /**
     * Resolves ${name} placeholders; contactFormHtml sets both names the template uses before
     * resolving.
     */
    private final PropertyPlaceholderHelper PROPERTY_PLACEHOLDER_HELPER =
        new PropertyPlaceholderHelper("${", "}");


    private static final String CONTACT_STATIC_SOURCE_PATH =
        "/plugins/PluginContactForm/assets/static";

    @Override
    public Mono<Void> process(ITemplateContext context, IModel model,
                              IElementModelStructureHandler structureHandler) {
        // Mono.just takes the string computed by contactFormHtml, so the HTML is built when
        // process is called, before subscription.
        return Mono.just(contactFormHtml())
            .doOnNext(html -> {
                final IModelFactory modelFactory = context.getModelFactory();
                model.add(modelFactory.createText(html));
            })
            .then();
    }

    private String contactFormHtml() {
        var properties = new Properties();
        properties.setProperty("version", pluginWrapper.getDescriptor()
            .getVersion());
        properties.setProperty("pluginStaticPath", CONTACT_STATIC_SOURCE_PATH);
        // With descriptor version v, the script URL becomes
        // /plugins/PluginContactForm/assets/static/contact-form.iife.js?version=v, so both asset
        // URLs change whenever the plugin version does.
        return PROPERTY_PLACEHOLDER_HELPER.replacePlaceholders("""
            <script src="${pluginStaticPath}/contact-form.iife.js?version=${version}"></script>
            <link rel="stylesheet" href="${pluginStaticPath}/style.css?version=${version}" />
            """, properties);
    }

    public ContactFormWidget(PluginWrapper pluginWrapper) {
        this.pluginWrapper = pluginWrapper;
    }
}
