/*
 * Runs the two head processor beans against a mocked template context and captures the HTML each
 * one hands to the model factory. The plain widget must load its script and stylesheet with the
 * version as a query parameter. The auto widget must list only the templates whose display
 * settings match the request path.
 */
package run.halo.contact.form;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.context.IWebContext;
import org.thymeleaf.model.IModel;

import run.halo.app.theme.dialect.TemplateHeadProcessor;
import run.halo.contact.form.formtemplate.FormTemplate;

class HeadProcessorsTest extends PluginContextTest {

    @Test
    void contactFormWidgetLoadsBothAssetsOfThisVersion() {
        assertThat(head(ContactFormWidget.class, "/"))
            .contains("<script src=\"/plugins/PluginContactForm/assets/static/"
                + "contact-form.iife.js?version=1.0.0\"></script>")
            .contains("<link rel=\"stylesheet\" href=\"/plugins/PluginContactForm/assets/static/"
                + "style.css?version=1.0.0\" />");
    }

    @Test
    void autoContactFormWidgetListsTheTemplatesShownOnThePath() {
        display("everywhere", "auto", "all", List.of());
        display("on-archives", "auto", "custom", List.of("/archives/**"));
        display("on-about", "auto", "custom", List.of("/about"));
        display("hidden", "none", "all", List.of());

        var html = head(AutoContactFormWidget.class, "/archives/hello");

        assertThat(html).contains("var autoContactFrom = [")
            .contains("\"formId\":\"everywhere\"", "\"formId\":\"on-archives\"")
            .doesNotContain("on-about", "hidden");
    }

    private void display(String name, String displayForm, String routeType, List<String> route) {
        template(name, spec -> {
            var config = new FormTemplate.DisplayFormConfig();
            config.setDisplayForm(displayForm);
            config.setRouteType(routeType);
            config.setRoute(route);
            spec.setDisplayFormConfig(config);
        });
    }

    /**
     * What the processor bean adds to the head of a page at the given path.
     */
    private String head(Class<? extends TemplateHeadProcessor> type, String path) {
        // The mock also implements IWebContext so the request path can be stubbed through the web
        // exchange; deep stubs let the chained getters return mocks without stubbing each step.
        var templateContext = mock(ITemplateContext.class,
            withSettings().extraInterfaces(IWebContext.class).defaultAnswer(RETURNS_DEEP_STUBS));
        var webContext = (IWebContext) templateContext;
        when(webContext.getExchange().getRequest().getRequestPath())
            .thenReturn(path);
        // block waits for the processor's Mono to finish before the createText call is verified.
        context.getBean(type).process(templateContext, mock(IModel.class), null).block();
        var html = ArgumentCaptor.forClass(String.class);
        // verify expects exactly one createText call, and its captured argument is the HTML the
        // processor produced.
        verify(templateContext.getModelFactory()).createText(html.capture());
        return html.getValue();
    }
}
