/*
 * Serves a paged, filtered and sorted listing of form templates over a reactive HTTP route, and
 * adds each template's owner and visit count to the result. A request is parsed into a
 * FormTemplateQuery, whose predicate and comparator drive the client's paged list call.
 * toListedFormTemplate then walks the returned page in order and fetches the owning User and the
 * template's Counter for each item. convertFrom wraps the enriched items with the page, size and
 * total of the original result.
 */
package run.halo.contact.form.formtemplate;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Counter;
import run.halo.app.core.extension.User;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.router.QueryParamBuildUtil;
import run.halo.contact.form.Contributor;
import run.halo.contact.form.util.MeterUtils;

@Component
@RequiredArgsConstructor
public class FormTemplateEndpoint implements CustomEndpoint {

    /**
     * Used for the paged template listing and for the per-item User and Counter lookups.
     */
    private final ReactiveExtensionClient client;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Groups this operation in the generated API docs; its prefix matches the group version
        // returned by groupVersion.
        final var tag = "api.form.halo.run/v1alpha1/Form";
        return SpringdocRouteBuilder.route()
            .GET("plugins/PluginContactForm/formTemplates", this::listFormTemplate,
                builder -> {
                    builder.operationId("ListFormTemplates")
                        .description("List formTemplates.")
                        .tag(tag)
                        .response(responseBuilder()
                            .implementation(
                                ListResult.generateGenericClass(ListedFormTemplate.class)));
                    // Documents the query parameters from FormTemplateQuery's getters, so the docs
                    // list the same parameters the handler reads.
                    QueryParamBuildUtil.buildParametersFromType(builder,
                        FormTemplateQuery.class);
                }
            ).build();
    }

    /**
     * Builds the query, lists the matching page, enriches every item, then answers 200 with the
     * resulting ListResult as the body.
     */
    private Mono<ServerResponse> listFormTemplate(ServerRequest request) {
        return Mono.just(request)
            .map(FormTemplateQuery::new)
            .flatMap(formTemplateQuery -> {
                final Predicate<FormTemplate> predicate = formTemplateQuery.toPredicate();
                final Comparator<FormTemplate> comparator = formTemplateQuery.toComparator();
                // Filtering and ordering are handed to the client together with page and size, so
                // only the requested page comes back for enrichment.
                return client.list(FormTemplate.class, predicate, comparator,
                    formTemplateQuery.getPage(), formTemplateQuery.getSize());
            }).flatMap(this::toListedFormTemplate)
            .flatMap(listResult -> ServerResponse.ok().bodyValue(listResult));
    }

    private Mono<ListResult<ListedFormTemplate>> toListedFormTemplate(
        ListResult<FormTemplate> listResult
    ) {
        // concatMap resolves one template at a time and keeps the page's order, so the items come
        // out in the comparator's order.
        return Flux.fromStream(listResult.get())
            .concatMap(formTemplate ->
                    Mono.just(
                            ListedFormTemplate.builder()
                                .formTemplate(formTemplate)
                        )
                        .flatMap(builder -> {
                            var ownerName = formTemplate.getSpec().getOwnerName();
                            // A template with a blank owner name skips the User lookup and is
                            // listed without an owner.
                            if (!StringUtils.hasText(ownerName)) {
                                return Mono.just(builder);
                            }
                            // set owner
                            return client.fetch(User.class, ownerName)
                                .map(user -> {
                                    var contributor = new Contributor();
                                    contributor.setName(user.getMetadata().getName());
                                    contributor.setDisplayName(user.getSpec().getDisplayName());
                                    contributor.setAvatar(user.getSpec().getAvatar());
                                    return builder.owner(contributor);
                                })
                                .defaultIfEmpty(builder);
                        })
                        .flatMap(builder -> {
                            // The counter's name is derived by MeterUtils from the FormTemplate
                            // class and the template's metadata name.
                            final var counterName =
                                MeterUtils.nameOf(FormTemplate.class,
                                    formTemplate.getMetadata().getName());

                            // The Status is attached before the counter lookup, so every item
                            // carries a Status even when no counter exists. Filling in the visit
                            // count later reaches the same object through the builder.
                            final var status = new Status();
                            builder.status(status);

                            return client.fetch(Counter.class, counterName)
                                .map(counter -> {
                                    status.setVisitCount(counter.getVisit());
                                    return builder.build();
                                })
                                .defaultIfEmpty(builder.build());
                        })
            )
            .collectList()
            .map(items -> convertFrom(listResult, items))
            .defaultIfEmpty(convertFrom(listResult, List.of()));
    }

    <T> ListResult<T> convertFrom(ListResult<?> listResult,
        List<T> items) {
        // Both asserts throw IllegalArgumentException on null.
        Assert.notNull(listResult, "listResult must not be null");
        Assert.notNull(items, "items must not be null");
        // Page, size and total are copied from the source result and only the items are replaced.
        // Both lookups fall back to a default, so each template yields exactly one item.
        return new ListResult<>(listResult.getPage(), listResult.getSize(),
            listResult.getTotal(), items);
    }

    @Override
    public GroupVersion groupVersion() {
        // The API group and version that this endpoint's route is registered under.
        return GroupVersion.parseAPIVersion("api.form.halo.run/v1alpha1");
    }
}
