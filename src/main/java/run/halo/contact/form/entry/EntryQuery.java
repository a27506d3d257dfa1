/*
 * Wraps the listing request's query parameters: template, keyword, sort and the inherited paging
 * and selectors. It converts them into the predicate and comparator that EntryEndpoint passes to
 * the extension client. The predicate requires an exact template match, a case-insensitive keyword
 * match and the label and field selectors. The comparator orders entries by form field values
 * named in the sort, then by creation time.
 */
package run.halo.contact.form.entry;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.data.domain.Sort;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.core.extension.endpoint.SortResolver;
import run.halo.app.extension.Comparators;
import run.halo.app.extension.router.IListRequest;
import run.halo.app.extension.router.selector.SelectorUtil;

public class EntryQuery extends IListRequest.QueryListRequest {

    /**
     * Kept because SortResolver reads the sort from the exchange rather than from the copied
     * parameter map.
     */
    private final ServerWebExchange exchange;

    public EntryQuery(ServerRequest request) {
        super(request.queryParams());
        this.exchange = request.exchange();
    }

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, name = "template")
    public String getTemplate() {
        return this.queryParams.getFirst("template");
    }

    @Schema(name = "keyword")
    public String getKeyword() {
        return this.queryParams.getFirst("keyword");
    }

    @ArraySchema(
        uniqueItems = true,
        arraySchema = @Schema(
            name = "sort",
            description = "Sort property and direction of the list result. Supported fields:"
                + " creationTimestamp"),
        schema = @Schema(
            description = "like field,asc or field,desc",
            implementation = String.class,
            example = "creationTimestamp,desc"
        )
    )
    public Sort getSort() {
        return SortResolver.defaultInstance.resolve(exchange);
    }

    public Predicate<Entry> toPredicate() {
        // A blank template matches nothing, so listing without a template returns no entries.
        Predicate<Entry> formTemplatePredicate = entry -> {
            String template = this.getTemplate();
            if (!StringUtils.hasText(template)) {
                return false;
            }
            String formName = entry.getSpec().getFormTemplateName();
            return formName.equals(template);
        };

        Predicate<Entry> formPredicate = entry -> {
            String keyword = this.getKeyword();
            if (!StringUtils.hasText(keyword)) {
                return true;
            }
            // Case-insensitive substring test over each non-null field value; for example, keyword
            // "Mail" matches the value "email me".
            return entry.getSpec().getEntries()
                .stream()
                // filter Null Value
                .filter(formEntryValue -> Objects.nonNull(formEntryValue.getValue()))
                .anyMatch(formEntryValue -> formEntryValue.getValue()
                    .toLowerCase()
                    .contains(keyword.toLowerCase())
                );
        };

        return formTemplatePredicate.and(formPredicate)
            .and(SelectorUtil.labelAndFieldSelectorToPredicate(getLabelSelector(),
                getFieldSelector()));
    }

    public Comparator<Entry> toComparator() {
        Sort sort = getSort();
        // Each sort property names a form field; entries are compared by that field's first value,
        // and a missing field counts as null.
        var comparators = sort.stream().map(order -> {
                String property = order.getProperty();
                Sort.Direction direction = order.getDirection();
                Function<Entry, String> function = entry -> entry.getSpec().getEntries()
                    .stream()
                    .filter(formEntryValue -> Objects.equals(formEntryValue.getName(), property))
                    .findFirst()
                    .map(Entry.FormEntryValue::getValue)
                    .orElse(null);
                var comparator =
                    Comparator.comparing(function, nullsComparator(direction.isAscending()));
                if (direction.isDescending()) {
                    comparator = comparator.reversed();
                }
                return comparator;
            })
            .collect(Collectors.toList());
        // A creationTimestamp order also produced a field comparator above; this adds the real
        // timestamp comparison after all field comparators.
        Sort.Order ctOrder = sort.getOrderFor("creationTimestamp");
        if (ctOrder != null) {
            Comparator<Entry> comparator = Comparator.comparing(entry -> entry.getMetadata()
                .getCreationTimestamp());
            comparators.add(ctOrder.isDescending() ? comparator.reversed() : comparator);
        }
        // last by creationTimestamp desc
        comparators.add(Comparators.compareCreationTimestamp(false));
        // The list always holds at least the fallback comparator, so the reduce yields a value and
        // null is never returned.
        return comparators.stream()
            .reduce(Comparator::thenComparing)
            .orElse(null);
    }

    /**
     * nullsHigh sorts null after every non-null value; nullsLow sorts it before; non-null strings
     * compare naturally.
     */
    static Comparator<Object> nullsComparator(boolean isAscending) {
        return isAscending ? org.springframework.util.comparator.Comparators.nullsHigh() :
            org.springframework.util.comparator.Comparators.nullsLow();
    }
}
