/*
 * Turns the query parameters of a form template list request into a filter and an ordering.
 * Keyword, owner, label selector and field selector are joined into one predicate. The sort
 * parameter, resolved from the exchange, picks the comparator, and creation time and name always
 * follow as tie-breakers. Paging and selector parameters come from the inherited query list
 * request.
 */
package run.halo.contact.form.formtemplate;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.data.domain.Sort;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.core.extension.endpoint.SortResolver;
import run.halo.app.extension.Comparators;
import run.halo.app.extension.router.IListRequest;
import run.halo.app.extension.router.selector.SelectorUtil;

public class FormTemplateQuery extends IListRequest.QueryListRequest {

    /**
     * Kept because the sort is resolved from the whole exchange, not from the parameter map.
     */
    private final ServerWebExchange exchange;

    public FormTemplateQuery(ServerRequest request) {
        super(request.queryParams());
        this.exchange = request.exchange();
    }

    @Schema(name = "keyword")
    public String getKeyword() {
        // Returns the first value, or null when the parameter is absent; the predicate treats both
        // null and blank as no filter.
        return queryParams.getFirst("keyword");
    }

    @Schema(description = "Owner name.")
    public String getOwnerName() {
        return queryParams.getFirst("ownerName");
    }

    @ArraySchema(uniqueItems = true,
        arraySchema = @Schema(
            name = "sort",
            description = "Sort property and direction of the list result. Supported fields: "
                + "creationTimestamp"
        ),
        schema = @Schema(description = "like field,asc or field,desc",
            implementation = String.class,
            example = "creationTimestamp,desc"))
    public Sort getSort() {
        return SortResolver.defaultInstance.resolve(exchange);
    }

    public Predicate<FormTemplate> toPredicate() {
        Predicate<FormTemplate> displayNamePredicate = form -> {
            // Read on each test, so the keyword is looked up once for every template checked.
            String keyword = getKeyword();
            if (!StringUtils.hasText(keyword)) {
                return true;
            }
            String displayName = form.getSpec().getDisplayName();
            String description = form.getSpec().getDescription();
            String name = form.getMetadata().getName();
            // When a keyword is given, a template whose display name, description and name are all
            // blank never matches.
            if (!StringUtils.hasText(displayName) && !StringUtils.hasText(description)
                && !StringUtils.hasText(name)) {
                return false;
            }
            // Case-insensitive substring match of the trimmed keyword against any of the three
            // fields. For example, keyword " Contact " matches the display name "My contact form".
            return (StringUtils.hasText(displayName)
                && displayName.toLowerCase().contains(keyword.trim().toLowerCase()))
                || (StringUtils.hasText(description)
                && description.toLowerCase().contains(keyword.trim().toLowerCase()))
                || (StringUtils.hasText(name)
                && name.toLowerCase().contains(keyword.trim().toLowerCase()));
        };

        Predicate<FormTemplate> ownerPredicate = form -> {
            String owner = getOwnerName();
            if (!StringUtils.hasText(owner)) {
                return true;
            }

            // When an owner filter is given, templates without an owner are dropped. The match is
            // a case-sensitive substring test, so "adm" matches owner "admin".
            String ownerName = form.getSpec().getOwnerName();
            if (!StringUtils.hasText(ownerName)) {
                return false;
            }
            return ownerName.contains(owner);
        };

        // A template is kept only if the keyword, owner and selector tests all pass.
        return displayNamePredicate
            .and(ownerPredicate)
            .and(SelectorUtil.labelAndFieldSelectorToPredicate(getLabelSelector(),
                getFieldSelector()));
    }

    public Comparator<FormTemplate> toComparator() {
        Sort sort = getSort();
        // Only creationTimestamp is honoured; orders given for other fields are ignored.
        var ctOrder = sort.getOrderFor("creationTimestamp");

        List<Comparator<FormTemplate>> comparators = new ArrayList<>();
        if (ctOrder != null) {
            var comparator = Comparator.<FormTemplate, Instant>comparing(form ->
                form.getMetadata().getCreationTimestamp()
            );
            if (ctOrder.isDescending()) {
                comparator = comparator.reversed();
            }
            comparators.add(comparator);
        }

        // Creation timestamp and then name decide ties, and when no sort is given they alone set
        // the order.
        comparators.add(Comparators.compareCreationTimestamp(false));
        comparators.add(Comparators.compareName(true));

        // Chains the comparators in list order, so the requested sort comes first when it is
        // present.
        return comparators.stream()
            .reduce(Comparator::thenComparing)
            .orElse(null);
    }
}
