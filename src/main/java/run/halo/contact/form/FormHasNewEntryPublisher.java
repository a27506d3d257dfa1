/*
 * Turns each new-entry event into at most one notification, asynchronously. An entry that already
 * has the notified annotation is skipped. Otherwise its form template is loaded and, when
 * notifications are enabled and have recipients, a "new-entry-on-form" reason is emitted and
 * waited for. The reason carries the submitter, template display name, console link, formatted
 * creation time and field values. Afterwards the stored entry is re-fetched and the annotation is
 * set, even when the template's settings skipped the reason, so a repeated event does nothing.
 */
package run.halo.contact.form;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

import run.halo.app.core.extension.notification.Reason;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.notification.NotificationReasonEmitter;
import run.halo.app.notification.UserIdentity;
import run.halo.contact.form.entry.Entry;
import run.halo.contact.form.formtemplate.FormTemplate;

@Component
@RequiredArgsConstructor
public class FormHasNewEntryPublisher {

    /**
     * An Instant has no calendar fields of its own, so the zone is needed before the creation
     * timestamp can be formatted; times are shown in the server's default zone.
     */
    private static final DateTimeFormatter DEFAULT_DATE_FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    public static final String NEW_ENTRY_ON_FORM = "new-entry-on-form";

    /**
     * Only the key's presence is checked; its value is never read.
     */
    public static final String NOTIFIED_ANNO = "contact.form.halo.run/mark-as-notified";

    private final NotificationReasonEmitter notificationReasonEmitter;

    private final ExternalLinkProcessor externalLinkProcessor;

    private final ExtensionClient client;

    /**
     * Runs on a separate thread, so the request that published the event does not wait for the
     * blocking emit below.
     */
    @Async
    @EventListener(FormHasNewEntryEvent.class)
    public void onNewEntry(FormHasNewEntryEvent event) {
        var entry = event.getEntry();
        publishNotificationReasonOnNewEntry(entry);
    }

    void publishNotificationReasonOnNewEntry(Entry entry) {
        if (MetadataUtil.nullSafeAnnotations(entry).containsKey(NOTIFIED_ANNO)) {
            return;
        }
        // If this throws, for example because the template is missing, the entry is not marked,
        // and a later event will try again.
        publishReasonBy(entry);
        // Marking follows publishing, so the entry is marked only after the emit has completed.
        markAsNotified(entry.getMetadata().getName());
    }

    /**
     * Works on a freshly fetched copy so the update carries the currently stored version rather
     * than the event's snapshot; an entry deleted meanwhile is skipped.
     */
    private void markAsNotified(String entryName) {
        client.fetch(Entry.class, entryName)
            .ifPresent(latestEntry -> {
                MetadataUtil.nullSafeAnnotations(latestEntry).put(NOTIFIED_ANNO, "true");
                client.update(latestEntry);
            });
    }

    public void publishReasonBy(Entry entry) {
        var templateName = entry.getSpec().getFormTemplateName();
        // A missing template throws NoSuchElementException, which ends this listener call.
        var formTemplate = client.fetch(FormTemplate.class, templateName)
            .orElseThrow();

        if (doNotEmitReason(formTemplate)) {
            return;
        }

        // The same processed console link is used as the subject URL and as the entryUrl
        // attribute.
        var entriesUrl = externalLinkProcessor.processLink(
            "/console/entries/detail?name=" + entry.getMetadata().getName());
        var reasonSubject = Reason.Subject.builder()
            .apiVersion(formTemplate.getApiVersion())
            .kind(formTemplate.getKind())
            .title("条目：" + formTemplate.getMetadata().getName())
            .name(templateName)
            .url(entriesUrl)
            .build();

        var emitter = notificationReasonEmitter.emit(NEW_ENTRY_ON_FORM, builder -> {
            var attributes = EntryOnFormReasonData.builder()
                .submitter(StringUtils.defaultString(entry.getSpec().getOwnerName(), "有人"))
                .templateDisplayName(entry.getSpec().getFormTemplateDisplayName())
                .entryUrl(entriesUrl)
                .startTimestamp(
                    DEFAULT_DATE_FORMATTER.format(entry.getMetadata().getCreationTimestamp()))
                .entries(entry.getSpec().getEntries())
                .build();

            builder
                .attributes(toAttributeMap(attributes))
                .author(identityFrom(entry.getSpec().getOwnerName()))
                .subject(reasonSubject)
                .build();
        });

        // emit returns a Mono; blocking here makes the notified mark wait until emission has
        // finished.
        emitter.block();
    }

    /**
     * Record components become the attribute map keys through toAttributeMap.
     */
    @Builder
    record EntryOnFormReasonData(String submitter,
                                 String startTimestamp,
                                 String entryUrl,
                                 List<Entry.FormEntryValue> entries,
                                 String templateDisplayName) {
    }

    static UserIdentity identityFrom(String ownerName) {
        return org.springframework.util.StringUtils.hasText(ownerName) ? UserIdentity.of(ownerName) :
            UserIdentity.of("anonymousUser");
    }

    /**
     * Jackson converts the record into a Map<String, Object>; the map type is inferred from the
     * return type.
     */
    static <T> Map<String, Object> toAttributeMap(T data) {
        Assert.notNull(data, "Reason attributes must not be null");
        return JsonUtils.mapper().convertValue(data, new TypeReference<>() {
        });
    }

    /**
     * The reason will be not emitted if the form template has no notification settings,
     * notification is disabled, or there are no recipients.
     *
     * @param formTemplate the form template to check
     * @return true if the reason should not be emitted
     */
    private boolean doNotEmitReason(FormTemplate formTemplate) {
        if (null == formTemplate.getSpec().getNotification()) {
            return true;
        }
        if (!formTemplate.getSpec().getNotification().getEnabled()) {
            return true;
        }
        return CollectionUtils.isEmpty(formTemplate.getSpec().getNotification().getRecipients());
    }
}
