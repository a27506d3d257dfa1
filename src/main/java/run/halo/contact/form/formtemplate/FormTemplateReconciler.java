/*
 * Keeps each form template's deletion cleanup and new-entry notification subscriptions in line
 * with its spec. Each pass fetches the template by name. A template marked for deletion has its
 * entries deleted and its finalizer removed. Otherwise the finalizer is added and the configured
 * recipients are resubscribed. The recipients subscribed last time are stored as a JSON array in
 * an annotation, so the next pass can unsubscribe them first. The request is never requeued.
 */
package run.halo.contact.form.formtemplate;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.notification.NotificationCenter;
import run.halo.contact.form.entry.Entry;

@Component
@AllArgsConstructor
public class FormTemplateReconciler implements Reconciler<Reconciler.Request> {

    /**
     * While this finalizer is present, deleting the template waits until
     * cleanUpResourcesAndRemoveFinalizer has run.
     */
    public static final String FINALIZER_NAME = "form-template-protection";

    /**
     * Holds the JSON array of recipient names subscribed in the previous pass.
     */
    private static final String OLD_RECIPIENTS_ANNO = "storage.halo.run/old-notification-recipient";

    private final ExtensionClient client;

    /**
     * Not final, yet the generated all-args constructor still sets it, just like client.
     */
    private NotificationCenter notificationCenter;

    @Override
    public Result reconcile(Request request) {
        // A template that no longer exists needs no work.
        client.fetch(FormTemplate.class, request.name())
            .ifPresent(formTemplate -> {
                if (isDeleted(formTemplate)) {
                    // Returns before the finalizer and subscription steps, so a template being
                    // deleted is not given a finalizer again.
                    cleanUpResourcesAndRemoveFinalizer(request.name());
                    return;
                }
                addFinalizerIfNecessary(formTemplate);

                // A missing notification block counts as no recipients: old subscribers are still
                // removed and the annotation is cleared.
                if (Objects.isNull(formTemplate.getSpec().getNotification())) {
                    createEntrySubscriptionForFormTemplate(formTemplate, Set.of());
                    return;
                }

                createEntrySubscriptionForFormTemplate(formTemplate,
                    formTemplate.getSpec().getNotification().getRecipients());
            });
        // The request is not requeued.
        return new Result(false, null);
    }

    private void addFinalizerIfNecessary(FormTemplate oldFormTemplate) {
        Set<String> finalizers = oldFormTemplate.getMetadata().getFinalizers();
        // Skips the write when the finalizer is already present.
        if (finalizers != null && finalizers.contains(FINALIZER_NAME)) {
            return;
        }
        // Fetched again so the update applies to the latest stored version rather than the copy
        // passed in.
        client.fetch(FormTemplate.class, oldFormTemplate.getMetadata().getName())
            .ifPresent(formTemplate -> {
                Set<String> newFinalizers = formTemplate.getMetadata().getFinalizers();
                if (newFinalizers == null) {
                    newFinalizers = new HashSet<>();
                    formTemplate.getMetadata().setFinalizers(newFinalizers);
                }
                newFinalizers.add(FINALIZER_NAME);
                client.update(formTemplate);
            });
    }

    private void createEntrySubscriptionForFormTemplate(FormTemplate formTemplate,
                                                        Set<String> notificationUsers) {
        // Handle subscription change
        Map<String, String> formTemplateAnnotations =
            MetadataUtil.nullSafeAnnotations(formTemplate);
        String oldNotificationUsers =
            formTemplateAnnotations.get(OLD_RECIPIENTS_ANNO);

        var formTemplateGvk = GroupVersionKind.fromExtension(FormTemplate.class);
        // The same reason, new entries on this one template, is used to unsubscribe and to
        // subscribe, so the two calls refer to the same subscriptions.
        var interestReason = new Subscription.InterestReason();
        interestReason.setReasonType("new-entry-on-form");
        interestReason.setSubject(Subscription.ReasonSubject.builder()
            .apiVersion(formTemplateGvk.groupVersion().toString())
            .kind(formTemplateGvk.kind())
            .name(formTemplate.getMetadata().getName())
            .build());

        // clean old subscription
        if (StringUtils.hasText(oldNotificationUsers)) {
            // Every earlier recipient is unsubscribed on each pass, even one still listed; the
            // loop below subscribes it again. block() waits for each call to finish before going
            // on.
            String[] oldUsers = JsonUtils.jsonToObject(oldNotificationUsers, String[].class);
            for (String oldUser : oldUsers) {
                var oldSubscriber = new Subscription.Subscriber();
                oldSubscriber.setName(oldUser);
                notificationCenter.unsubscribe(oldSubscriber, interestReason).block();
            }
            formTemplateAnnotations.remove(OLD_RECIPIENTS_ANNO);
        }

        // With an empty or null set the annotation stays removed, so the stored value becomes null
        // below.
        if (!CollectionUtils.isEmpty(notificationUsers)) {
            for (String user : notificationUsers) {
                var newSubscriber = new Subscription.Subscriber();
                newSubscriber.setName(user);
                notificationCenter.subscribe(newSubscriber, interestReason).block();
            }
            // Records the set just subscribed. For example, recipients {"user-a"} are stored as
            // ["user-a"].
            formTemplateAnnotations.put(OLD_RECIPIENTS_ANNO,
                JsonUtils.objectToJson(notificationUsers));
        }

        // Saved on the stored template, fetched afresh so that the finalizer is kept, and only
        // when it changed, so that an unchanged template is not updated again and again.
        var recipients = formTemplateAnnotations.get(OLD_RECIPIENTS_ANNO);
        client.fetch(FormTemplate.class, formTemplate.getMetadata().getName())
            .filter(latest -> !Objects.equals(recipients,
                MetadataUtil.nullSafeAnnotations(latest).get(OLD_RECIPIENTS_ANNO)))
            .ifPresent(latest -> {
                var annotations = MetadataUtil.nullSafeAnnotations(latest);
                // Null means nobody is subscribed, so the annotation is dropped from the stored
                // template.
                if (recipients == null) {
                    annotations.remove(OLD_RECIPIENTS_ANNO);
                } else {
                    annotations.put(OLD_RECIPIENTS_ANNO, recipients);
                }
                client.update(latest);
            });
    }

    private void cleanUpResourcesAndRemoveFinalizer(String formName) {
        client.fetch(FormTemplate.class, formName).ifPresent(formTemplate -> {
            // Entries are deleted before the finalizer is removed, so the template cannot finish
            // deleting while its entries remain.
            cleanUpResources(formTemplate);
            // A template with no finalizer set skips the removal but is still updated.
            if (formTemplate.getMetadata().getFinalizers() != null) {
                formTemplate.getMetadata().getFinalizers().remove(FINALIZER_NAME);
            }
            client.update(formTemplate);
        });
    }

    /**
     * Lists, without ordering, every Entry whose formTemplateName equals this template's name, and
     * deletes each one.
     */
    private void cleanUpResources(FormTemplate formTemplate) {
        // delete related entries.
        client.list(Entry.class, entry -> formTemplate.getMetadata().getName()
                .equals(entry.getSpec().getFormTemplateName()),
            null).forEach(client::delete);
    }


    private boolean isDeleted(FormTemplate formTemplate) {
        // A deletion timestamp means deletion was requested and is held back by finalizers.
        return formTemplate.getMetadata().getDeletionTimestamp() != null;
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Registers the reconciler for FormTemplate extensions, so each request carries a
        // template's name.
        return builder
            .extension(new FormTemplate())
            .build();
    }
}
