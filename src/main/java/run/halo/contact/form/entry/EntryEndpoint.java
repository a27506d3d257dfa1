/*
 * Registers three routes under plugins/PluginContactForm/entries, documented with springdoc: paged
 * listing, CSV export and creation. Creation fills in the IP address, user agent and a default end
 * time from the request. It then sets the owner from the security context and checks the template
 * for disabled, expired, anonymous and repeat rules. After that it stores the entry and publishes
 * FormHasNewEntryEvent. Export loads every entry of one template, takes column headers from the
 * labels in the template's form schema, and lines up each row's values by the schema field names.
 */
package run.halo.contact.form.entry;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.router.QueryParamBuildUtil;
import run.halo.contact.form.FormHasNewEntryEvent;
import run.halo.contact.form.csv.BOMInputStream;
import run.halo.contact.form.csv.ByteOrderMark;
import run.halo.contact.form.formtemplate.FormTemplate;
import run.halo.contact.form.util.HaloUtils;
import run.halo.contact.form.util.IpAddressUtils;

@Component
@RequiredArgsConstructor
public class EntryEndpoint implements CustomEndpoint {

    private final ReactiveExtensionClient client;

    private final ApplicationEventPublisher eventPublisher;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The same tag groups all three operations in the API docs.
        final var tag = "api.form.halo.run/v1alpha1/Form";
        // List entries
        // GET /plugins/PluginContactForm/entries
        return SpringdocRouteBuilder.route()
            .GET("plugins/PluginContactForm/entries",
                this::listEntry,
                builder -> {
                    builder.operationId("ListEntry")
                        .description("List entry.")
                        .tag(tag)
                        .response(responseBuilder()
                            .implementation(ListResult.generateGenericClass(Entry.class)));
                    // Documented query parameters are derived from EntryQuery's getters, so adding
                    // a getter there changes this listing's documentation.
                    QueryParamBuildUtil.buildParametersFromType(builder, EntryQuery.class);
                }
            )
            // Export entries to csv
            // GET /plugins/PluginContactForm/entries/export
            .GET("plugins/PluginContactForm/entries/export",
                this::exportEntry,
                builder -> {
                    builder.operationId("ExportEntry")
                        .description("Export entry.")
                        .tag(tag);
                    QueryParamBuildUtil.buildParametersFromType(builder, EntryQuery.class);
                }
            )
            // Create an entry
            // POST /plugins/PluginContactForm/entries
            .POST("plugins/PluginContactForm/entries",
                this::createEntry,
                builder -> buildCreateEntryEndpoint(builder, tag)
            )
            .build();
    }

    private Mono<ServerResponse> exportEntry(ServerRequest request) {
        MultiValueMap<String, String> params = request.queryParams();
        // Export reads the template from "name", while listing reads it from "template".
        String templateName = params.getFirst("name");
        if (!StringUtils.hasLength(templateName)) {
            // Thrown directly from the handler before any reactive chain is built.
            throw new IllegalArgumentException("表单模板名称不能为空");
        }

        // The file name is the template name, an underscore and the current epoch milliseconds.
        String exportName = templateName + "_" + Instant.now().toEpochMilli();

        // Every entry is scanned and filtered in memory by exact template name; no comparator is
        // given, so the row order is whatever the client returns.
        return client.list(Entry.class, entry ->
                    entry.getSpec().getFormTemplateName().equals(templateName), null
                )
                .collectList()
                .map(entries -> {
                    // collectList always emits a list, so an empty result must be turned into 404
                    // here rather than by switchIfEmpty.
                    if (CollectionUtils.isEmpty(entries)) {
                        throw new ResponseStatusException(HttpStatus.NOT_FOUND,
                                "当前没有条目可以导出");
                    }
                    return entries;
                })
                .flatMap(entries -> entriesToCsv(templateName, entries))
                .flatMap(resource -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_OCTET_STREAM)
                        .header("Content-Disposition",
                                "attachment; filename=" + exportName + ".csv"
                        )
                        .bodyValue(resource)
                )
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                        "未找到表单数据")));
    }

    private Mono<Resource> entriesToCsv(String templateName, List<Entry> entries) {
        // Both lists are local to one call and are filled inside the map step below before being
        // formatted.
        final var csvHeader = new ArrayList<String>();
        final var csvData = new ArrayList<List<String>>();

        return this.client.get(FormTemplate.class, templateName)
                .map(FormTemplate::getFormSchema)
                .map(schemas -> {
                    // Only Map-shaped schema items make a column; the row loop applies the same
                    // test, which keeps headers and cells aligned.
                    schemas.forEach(field -> {
                        if (field instanceof Map) {
                            var fieldMap = (Map<?, ?>) field;
                            csvHeader.add(fieldMap.get("label").toString());
                        }
                    });

                    // entry data
                    entries.forEach(entry -> {
                        // entryMap
                        final var csvItem = new ArrayList<String>();

                        // toMap rejects null values, hence the empty-string default; two values
                        // with the same name in one entry make toMap throw IllegalStateException.
                        var formEntryMap = entry.getSpec().getEntries()
                                .stream()
                                .collect(Collectors.toMap(Entry.FormEntryValue::getName,
                                    entryValue -> Objects.requireNonNullElse(
                                        entryValue.getValue(), "")
                                ));

                        // handle formSchema
                        schemas.forEach((schema) -> {
                            if (schema instanceof Map) {
                                var schemaMap = (Map<?, ?>) schema;
                                var name = (String) schemaMap.get("name");
                                // Cells follow schema order. A schema field absent from the entry
                                // gives an empty cell, and entry values not named in the schema
                                // are dropped. For example, schema fields [name, email] with entry
                                // values {email: "x"} give the row ["", "x"].
                                csvItem.add(formEntryMap.getOrDefault(name, ""));
                            }
                        });
                        // add to csvData
                        csvData.add(csvItem);
                    });

                    return csvData;
                })
                .map(csvList -> {
                    final var csvString = formatToCsvString(csvList, csvHeader);
                    return csvToResource(csvString);
                });
    }

    private static String formatToCsvString(List<List<String>> csvList, List<String> csvHeader) {
        final var builder = new StringBuilder();
        // Setting the header makes CSVPrinter write it as the first record before any rows.
        CSVFormat csvFormat = CSVFormat.Builder.create()
                .setHeader(csvHeader.toArray(new String[0]))
                .build();
        try (var csvPrinter = new CSVPrinter(builder, csvFormat)) {
            for (var row : csvList) {
                csvPrinter.printRecord(row);
            }
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "导出表单数据失败");
        }
        return builder.toString();
    }

    /**
     * Converts the CSV string to a UTF-8 resource with a byte order mark.
     */
    private static InputStreamResource csvToResource(String csvString) {
        try (InputStream inputStream = new ByteArrayInputStream(
                csvString.getBytes(StandardCharsets.UTF_8));
             BOMInputStream bomInputStream = BOMInputStream.builder()
                     .inputStream(inputStream)
                     .boms(ByteOrderMark.UTF_8)
                     .build()) {
            return new InputStreamResource(bomInputStream);
        } catch (IOException e) {
            // Checked IOException from building or closing the streams is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private Mono<ServerResponse> createEntry(ServerRequest request) {
        return request.bodyToMono(Entry.class)
            .map(entry -> {
                // set info
                entry.getSpec().setIpAddress(IpAddressUtils.getIpAddress(request));
                entry.getSpec().setUserAgent(HaloUtils.userAgentFrom(request));
                // The end time defaults to now.
                if (entry.getSpec().getEndDateTime() == null) {
                    entry.getSpec().setEndDateTime(Instant.now());
                }
                return entry;
            })
            .flatMap(this::withOwnerFromContext)
            .flatMap(entry -> this.client.get(FormTemplate.class,
                    entry.getSpec().getFormTemplateName())
                .flatMap(formTemplate -> validFormTemplate(formTemplate, entry))
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                    "未找到表单模板")))
            )
            .flatMap(this.client::create)
            // Announced once stored, so the notification can name the stored entry.
            .doOnNext(entry -> eventPublisher.publishEvent(new FormHasNewEntryEvent(this, entry)))
            .flatMap(entry -> ServerResponse.ok().bodyValue(entry));
    }

    /**
     * With no security context, or the "anonymousUser" principal, the chain is empty; the empty
     * string is then stored as a null owner. That null is the case the notification publisher
     * replaces with a placeholder.
     */
    private Mono<Entry> withOwnerFromContext(Entry entry) {
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .map(Principal::getName)
            .filter(name -> !"anonymousUser".equals(name))
            .defaultIfEmpty("")
            .map(name -> {
                entry.getSpec().setOwnerName(StringUtils.hasText(name) ? name : null);
                return entry;
            });
    }

    /**
     * Checks run in order: disabled, expired, anonymous permission, repeat submission. An
     * exception thrown inside these operators becomes an error signal, so the first failing check
     * decides the 400 message.
     */
    private Mono<Entry> validFormTemplate(FormTemplate formTemplate, Entry entry) {
        return Mono.just(formTemplate)
            // check if form template is disabled
            .doOnNext(form -> {
                var formTemplateSpec = form.getSpec();
                if (formTemplateSpec.getDisabled()) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "表单已被禁用");
                }
                // A form counts as expired when its expiration time is earlier than the server's
                // time, since the entry's end time comes from the client.
                if (formTemplateSpec.getExpirationTime() != null &&
                    formTemplateSpec.getExpirationTime()
                        .isBefore(Instant.now())) {
                    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "表单已过期");
                }
            })
            // check if form template allow to anonymous submit
            .flatMap(form -> allowSubmit(form.getSpec())
                .flatMap(allow -> {
                    if (allow) {
                        return Mono.just(entry);
                    } else {
                        throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                            "表单设置不允许匿名提交");
                    }
                })
            )
            // check if form template allow repeat submit
            .flatMap(item -> {
                var formTemplateSpec = formTemplate.getSpec();
                // Repeats can only be traced by owner name, so anonymous submissions skip this
                // check even when repeats are disallowed.
                if (!allowRepeatSubmit(formTemplateSpec)
                    && StringUtils.hasText(item.getSpec().getOwnerName())) {
                    // Only page 1 with size 10 is requested; just the total is read, and any total
                    // above zero rejects the entry.
                    return client.list(Entry.class, repeatedPredicate(item), null,
                            1, 10)
                        .doOnNext(listResult -> {
                            long total = listResult.getTotal();
                            if (total > 0) {
                                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                                    "表单设置不允许重复提交");
                            }
                        })
                        .map(listResult -> item)
                        .defaultIfEmpty(item);
                }
                // allow repeated
                return Mono.just(item);
            });
    }

    private static boolean allowRepeatSubmit(FormTemplate.FormTemplateSpec formTemplateSpec) {
        return formTemplateSpec.getRepeated();
    }

    private static boolean allowAnonymous(FormTemplate.FormTemplateSpec formTemplateSpec) {
        return formTemplateSpec.getAnonymous();
    }

    /**
     * The result works out to "anonymous allowed or authenticated". For example, anonymous false
     * with an anonymous user gives false, and anonymous false with a signed-in user gives true.
     * The first branch returns true only in a case the last line would also accept.
     */
    private Mono<Boolean> allowSubmit(FormTemplate.FormTemplateSpec formTemplateSpec) {
        return isAuthenticated()
            .map(authenticated -> {
                if (!allowRepeatSubmit(formTemplateSpec) && authenticated) {
                    return true;
                }
                if (allowAnonymous(formTemplateSpec)) {
                    return true;
                }
                return !allowAnonymous(formTemplateSpec) && authenticated;
            });
    }

    /**
     * The caller builds this only when the owner has text, so the owner comparison never calls
     * equals on a null.
     */
    private Predicate<Entry> repeatedPredicate(Entry entryQuery) {
        Predicate<Entry> predicate = entry -> true;
        predicate = predicate.and(entry -> entryQuery.getSpec().getFormTemplateName()
            .equals(entry.getSpec().getFormTemplateName()));
        predicate = predicate.and(entry -> entryQuery.getSpec().getOwnerName()
            .equals(entry.getSpec().getOwnerName()));
        return predicate;
    }

    private Mono<ServerResponse> listEntry(ServerRequest request) {
        // Every query parameter is read lazily through EntryQuery, which also supplies paging and
        // the two sort rules.
        return Mono.just(request).map(EntryQuery::new)
            .flatMap(formRequest -> {
                final var predicate = formRequest.toPredicate();
                final var comparator = formRequest.toComparator();
                return client.list(Entry.class,
                    predicate,
                    comparator,
                    formRequest.getPage(),
                    formRequest.getSize());
            })
            .flatMap(listResult -> ServerResponse.ok().bodyValue(listResult));
    }

    private void buildCreateEntryEndpoint(org.springdoc.core.fn.builders.operation.Builder builder,
        String tag) {
        builder.operationId("CreateEntry")
            .description("Create entry.")
            .tag(tag)
            .requestBody(requestBodyBuilder()
                .required(true)
                .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                    .schema(schemaBuilder().implementation(Entry.class))))
            .response(responseBuilder().implementation(Entry.class));
    }

    Mono<Boolean> isAuthenticated() {
        // Uses the same "anonymousUser" filter as withOwnerFromContext, so the two agree on who
        // counts as signed in.
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .map(Principal::getName)
            .filter(name -> !"anonymousUser".equals(name))
            .hasElement();
    }

    @Override
    public GroupVersion groupVersion() {
        // Matches the prefix of the tag used for the routes.
        return GroupVersion.parseAPIVersion("api.form.halo.run/v1alpha1");
    }
}
