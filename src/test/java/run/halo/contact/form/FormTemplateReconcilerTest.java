/*
 * Calls the form template reconciler directly for one template name and checks what it leaves in
 * the store. It keeps one new-entry subscription per recipient and template, adds its finalizer,
 * leaves an unchanged template unwritten, and on deletion removes that template's entries before
 * releasing the template.
 */
package run.halo.contact.form;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.controller.Reconciler;
import run.halo.contact.form.entry.Entry;
import run.halo.contact.form.formtemplate.FormTemplate;
import run.halo.contact.form.formtemplate.FormTemplateReconciler;

class FormTemplateReconcilerTest extends PluginContextTest {

    private FormTemplateReconciler reconciler;

    @BeforeEach
    void getReconciler() {
        reconciler = context.getBean(FormTemplateReconciler.class);
    }

    @Test
    void subscribesExactlyTheCurrentRecipientsOfEachTemplate() {
        template("survey", spec -> {
            spec.setNotification(new FormTemplate.Notification());
            spec.getNotification().setRecipients(Set.of("a"));
        });
        // Survey is reconciled once and never again, so its subscription for a must survive every
        // later change to feedback's recipients.
        reconciler.reconcile(new Reconciler.Request("survey"));
        template("feedback", spec -> spec.setNotification(new FormTemplate.Notification()));
        recipients("a", "b");
        reconcile();
        assertThat(stored().getMetadata().getFinalizers())
            .contains(FormTemplateReconciler.FINALIZER_NAME);
        assertThat(subscribers())
            .containsExactlyInAnyOrder("a@survey", "a@feedback", "b@feedback");

        // Replacing the recipients removes a and b from feedback only, while a keeps its survey
        // subscription, so subscriptions are matched by template as well as by user.
        recipients("c");
        reconcile();
        assertThat(subscribers()).containsExactlyInAnyOrder("a@survey", "c@feedback");

        // A further reconcile with nothing changed must not write the template, which would move
        // its stored version.
        var version = stored().getMetadata().getVersion();
        reconcile();
        assertThat(stored().getMetadata().getVersion()).as("unchanged template not updated")
            .isEqualTo(version);
    }

    @Test
    void deletionRemovesTheEntriesThenReleasesTheTemplate() {
        template("feedback", spec -> {
        });
        reconcile();
        entry("feedback", null, value("message", "hi"));
        entry("other", null, value("message", "hi"));

        // The finalizer added by the earlier reconcile keeps the deleted template in the store
        // until the reconciler has run.
        client.delete(stored());
        assertThat(client.fetch(FormTemplate.class, "feedback")).as("held by the finalizer")
            .isPresent();
        reconcile();

        assertThat(client.fetch(FormTemplate.class, "feedback")).isEmpty();
        // Only the deleted template's entry is removed; the other template's entry stays.
        assertThat(client.list(Entry.class, null, null)).singleElement()
            .satisfies(entry -> assertThat(entry.getSpec().getFormTemplateName())
                .isEqualTo("other"));
    }

    private void recipients(String... names) {
        var template = stored();
        template.getSpec().getNotification().setRecipients(Set.of(names));
        client.update(template);
    }

    private void reconcile() {
        reconciler.reconcile(new Reconciler.Request("feedback"));
    }

    private FormTemplate stored() {
        return client.fetch(FormTemplate.class, "feedback").orElseThrow();
    }

    /**
     * Renders each new-entry subscription as subscriber@template, so the assertions compare pairs
     * in any order.
     */
    private List<String> subscribers() {
        return client.list(Subscription.class, subscription -> "new-entry-on-form"
                .equals(subscription.getSpec().getReason().getReasonType()), null).stream()
            .map(subscription -> subscription.getSpec().getSubscriber().getName() + "@"
                + subscription.getSpec().getReason().getSubject().getName())
            .toList();
    }
}
