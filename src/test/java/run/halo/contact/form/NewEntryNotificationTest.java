/*
 * Submits entries through the endpoint and waits for the new-entry listener to mark each one, then
 * inspects the notification reasons stored. A template with notification enabled and recipients
 * yields exactly one reason, carrying the submitter, the display name, a console link and the
 * submitted values. A disabled notification or an empty recipient set yields none, and
 * republishing the event for an entry that is already marked adds no second reason.
 */
package run.halo.contact.form;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;

import run.halo.app.core.extension.notification.Reason;
import run.halo.app.extension.MetadataUtil;
import run.halo.contact.form.entry.Entry;
import run.halo.contact.form.formtemplate.FormTemplate;

class NewEntryNotificationTest extends PluginContextTest {

    @Test
    void submittedEntryEmitsOneReasonToTheRecipients() throws InterruptedException {
        notifying("feedback", true, Set.of("admin"));

        var name = submit("feedback", "alice");
        var entry = awaitNotified(name);

        assertThat(AopUtils.isAopProxy(context.getBean(FormHasNewEntryPublisher.class)))
            .as("the blocking listener runs asynchronously").isTrue();
        assertThat(client.list(Reason.class, null, null)).singleElement().satisfies(reason -> {
            var spec = reason.getSpec();
            assertThat(spec.getReasonType()).isEqualTo("new-entry-on-form");
            assertThat(spec.getSubject().getName()).isEqualTo("feedback");
            assertThat(spec.getSubject().getKind()).isEqualTo("FormTemplate");
            assertThat(spec.getAuthor()).isEqualTo("alice");
            // The display name comes from the posted entry, which postEntry sets to Feedback,
            // since the template created here has none.
            assertThat(spec.getAttributes())
                .containsEntry("submitter", "alice")
                .containsEntry("templateDisplayName", "Feedback")
                .containsEntry("entryUrl",
                    "http://localhost:8090/console/entries/detail?name=" + name)
                .containsEntry("entries", List.of(Map.of("name", "message",
                    "value", "hi")));
        });

        // This entry already carries the notified annotation, so the listener should skip it; the
        // fixed sleep gives the asynchronous listener time to act before the count is checked.
        context.publishEvent(new FormHasNewEntryEvent(this, entry));
        Thread.sleep(300);
        assertThat(client.list(Reason.class, null, null)).hasSize(1);
    }

    @Test
    void noReasonWithoutEnabledNotificationOrRecipients() throws InterruptedException {
        notifying("disabled", false, Set.of("admin"));
        notifying("nobody", true, Set.of());

        // Waiting for the mark on both entries shows the listener has run, so the empty list below
        // cannot be an early read.
        awaitNotified(submit("disabled", null));
        awaitNotified(submit("nobody", null));

        assertThat(client.list(Reason.class, null, null)).isEmpty();
    }

    private void notifying(String name, boolean enabled, Set<String> recipients) {
        template(name, spec -> {
            // Anonymous and repeated submissions are allowed, so the endpoint accepts every post
            // and only the notification settings vary.
            spec.setAnonymous(true);
            spec.setRepeated(true);
            var notification = new FormTemplate.Notification();
            notification.setEnabled(enabled);
            notification.setRecipients(recipients);
            spec.setNotification(notification);
        });
    }

    private String submit(String templateName, String user) {
        return postEntry(user, templateName)
            .expectStatus().isOk()
            .returnResult(Entry.class).getResponseBody().blockFirst()
            .getMetadata().getName();
    }

    /**
     * The listener marks the entry once it has handled it, whether or not it emitted a reason.
     */
    private Entry awaitNotified(String entryName) throws InterruptedException {
        // Polls every 20 milliseconds for up to ten seconds, because the listener may still be
        // running after the response has returned.
        var deadline = Instant.now().plus(Duration.ofSeconds(10));
        while (Instant.now().isBefore(deadline)) {
            var entry = client.fetch(Entry.class, entryName).orElseThrow();
            if (MetadataUtil.nullSafeAnnotations(entry)
                .containsKey(FormHasNewEntryPublisher.NOTIFIED_ANNO)) {
                return entry;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("entry " + entryName + " was not marked as notified");
    }
}
