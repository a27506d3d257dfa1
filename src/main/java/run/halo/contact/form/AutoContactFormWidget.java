/*
 * Adds to each rendered page head a script that assigns a JSON array to autoContactFrom, listing
 * the form templates set to display automatically on the current request path. process subscribes
 * to autoContactFormHtml, which collects the stream from getAutoFormTemplates. That stream lists
 * FormTemplate extensions through the reactive client and keeps those with a display mode other
 * than "none" and a route type. It then keeps those whose route type is "all" or whose route
 * patterns match the request path, both parsed by the shared routeMatcher.
 */
package run.halo.contact.form;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Throwables;

import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.server.PathContainer;
import org.springframework.stereotype.Component;
import org.springframework.util.RouteMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.util.pattern.PathPatternParser;
import org.springframework.web.util.pattern.PathPatternRouteMatcher;
import org.springframework.web.util.pattern.PatternParseException;
import org.thymeleaf.context.Contexts;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import org.thymeleaf.web.IWebRequest;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.theme.dialect.TemplateHeadProcessor;
import run.halo.contact.form.formtemplate.FormTemplate;

@Slf4j
@Component
@RequiredArgsConstructor
public class AutoContactFormWidget implements TemplateHeadProcessor {

    private final ReactiveExtensionClient client;

    /**
     * Built once per component by createRouteMatcher, which reads no instance fields, so calling
     * it during field initialisation works.
     */
    private final RouteMatcher routeMatcher = createRouteMatcher();


    @Override
    public Mono<Void> process(ITemplateContext context, IModel model, IElementModelStructureHandler structureHandler) {
        // The HTML is appended as a raw text node, so the script tag reaches the page unescaped;
        // then() drops the string so the processor completes once it is added.
        return autoContactFormHtml(context)
            .doOnNext(html -> {
                final IModelFactory modelFactory = context.getModelFactory();
                model.add(modelFactory.createText(html));
            })
            .then();
    }

    private Mono<String> autoContactFormHtml(ITemplateContext context) {
        // collectList emits a list even when no template qualifies, so the script is always
        // written, for example "var autoContactFrom = []".
        return getAutoFormTemplates(context)
            .collectList()
            .map(autoFormTemplateConfig -> {
                final String json = JsonUtils.objectToJson(autoFormTemplateConfig);
                return """
                    <script class="pjax">
                        var autoContactFrom = %s
                    </script>
                    """.formatted(json);
            });

    }

    private Flux<AutoFormTemplateConfig> getAutoFormTemplates(ITemplateContext context) {
        // A template is dropped if it has no display config, if its display form is "none" in any
        // letter case, or if its route type is null or blank.
        return client.list(FormTemplate.class, formTemplate -> {
                var displayFormConfig = formTemplate.getSpec().getDisplayFormConfig();
                if (Objects.isNull(displayFormConfig)) {
                    return false;
                }
                if ("none".equalsIgnoreCase(displayFormConfig.getDisplayForm())) {
                    return false;
                }
                return StringUtils.hasText(displayFormConfig.getRouteType());
            }, null)
            .filter(formTemplate -> {
                var displayFormConfig = formTemplate.getSpec().getDisplayFormConfig();
                // Route type "all", in any letter case, skips path matching; any other non-blank
                // route type is checked against the template's route list.
                if ("all".equalsIgnoreCase(displayFormConfig.getRouteType())) {
                    return true;
                }
                return !mismatchedRoute(context, displayFormConfig.getRoute());
            })
            .map(formTemplate -> {
                var displayFormConfig = formTemplate.getSpec().getDisplayFormConfig();
                return AutoFormTemplateConfig.builder()
                    .formId(formTemplate.getMetadata().getName())
                    .displayFormConfig(displayFormConfig)
                    .build();
            });
    }

    public boolean mismatchedRoute(ITemplateContext context, List<String> rules) {
        if (!Contexts.isWebContext(context)) {
            return false;
        }
        final IWebRequest request = Contexts.asWebContext(context).getExchange().getRequest();
        final String requestPath = request.getRequestPath();
        final RouteMatcher.Route requestRoute = routeMatcher.parseRoute(requestPath);
        return rules.stream().noneMatch(rule -> isMatchedRoute(requestRoute, rule));
    }

    /**
     * A pattern that fails to parse is logged with its root cause and counted as not matching, so
     * the remaining rules are still tried.
     */
    private boolean isMatchedRoute(RouteMatcher.Route requestRoute, String rule) {
        try {
            return routeMatcher.match(rule, requestRoute);
        } catch (PatternParseException e) {
            log.warn("Parse route pattern [{}] failed", rule, Throwables.getRootCause(e));
        }
        return false;
    }

    RouteMatcher createRouteMatcher() {
        final PathPatternParser parser = new PathPatternParser();
        // HTTP_PATH options split on "/" and decode percent-encoded segments before matching.
        parser.setPathOptions(PathContainer.Options.HTTP_PATH);
        return new PathPatternRouteMatcher(parser);
    }

    @Builder
    static class AutoFormTemplateConfig {
        @JsonProperty
        String formId;
        @JsonProperty
        FormTemplate.DisplayFormConfig displayFormConfig;
    }
}
