/*
 * Drives the entry routes through the web test client against the plugin's store, covering listing
 * with a template filter and keyword, CSV export, and submission with each of its refusals.
 * Templates and entries are seeded with the base class's helpers. Submissions go through
 * postEntry, which sends proxy and user-agent headers and, optionally, a signed-in user.
 */
package run.halo.contact.form;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import run.halo.contact.form.entry.Entry;
import run.halo.contact.form.formtemplate.FormTemplate;

class EntryEndpointTest extends PluginContextTest {

    private static final String ENTRIES =
        "/apis/api.form.halo.run/v1alpha1/plugins/PluginContactForm/entries";

    @Test
    void listsTheTemplatesMatchingEntriesNewestFirst() {
        var older = entry("feedback", null, value("message", "Hello there"));
        // The first entry's creation timestamp is set explicitly, and the expected order puts it
        // after the matching entry created later.
        older.getMetadata().setCreationTimestamp(Instant.parse("2026-01-01T00:00:00Z"));
        client.update(older);
        entry("feedback", null, value("message", "hello again"));
        entry("feedback", null, value("message", "bye"));
        entry("other", null, value("message", "hello"));

        // The keyword is upper case while the stored values are not, so a total of two shows the
        // match ignores case; "bye" fails the keyword, and the other template's entry fails the
        // template filter.
        webClient(null).get().uri(ENTRIES + "?template=feedback&keyword=HELLO")
            .exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.total").isEqualTo(2)
            .jsonPath("$.items[0].spec.entries[0].value").isEqualTo("hello again")
            .jsonPath("$.items[1].spec.entries[0].value").isEqualTo("Hello there");
    }

    @Test
    void exportsEntriesAsCsvWithByteOrderMark() {
        // The bare template is refetched so the update carries the stored version; the schema
        // lists email before message, and that order fixes the column order.
        template("feedback", spec -> {
        });
        var template = client.fetch(FormTemplate.class,
            "feedback").orElseThrow();
        template.setFormSchema(List.of(Map.of("name", "email", "label", "邮箱"),
            Map.of("name", "message", "label", "留言")));
        client.update(template);
        // The values are given in the reverse of the schema order, so the expected row shows they
        // are placed by field name; the comma in the message makes the writer quote that cell.
        entry("feedback", null, value("message", "你好, world"), value("email", "a@b.c"));

        var body = webClient(null).get().uri(ENTRIES + "/export?name=feedback")
            .exchange()
            .expectStatus().isOk()
            .expectBody().returnResult().getResponseBody();
        // The three leading bytes are the UTF-8 byte order mark the export puts before its text;
        // the rest decodes as header and row lines, each ending in CRLF.
        assertThat(body).startsWith(0xEF, 0xBB, 0xBF);
        assertThat(new String(body, 3, body.length - 3, StandardCharsets.UTF_8))
            .isEqualTo("邮箱,留言\r\na@b.c,\"你好, world\"\r\n");

        // A template that was never created yields 404 rather than an empty file.
        webClient(null).get().uri(ENTRIES + "/export?name=empty")
            .exchange()
            .expectStatus().isNotFound();
    }

    @Test
    void storesASubmissionWithRequestDetailsAndOwner() {
        template("feedback", spec -> spec.setDisplayName("Feedback"));

        postEntry("alice", "feedback")
            .expectStatus().isOk()
            .expectBody().jsonPath("$.metadata.name").isNotEmpty();

        // A list with no predicate or sort returns every stored entry, so a single element shows
        // the submission was stored once, with the owner taken from the signed-in user.
        var stored = client.list(Entry.class, null, null);
        assertThat(stored).singleElement().satisfies(entry -> {
            assertThat(entry.getSpec().getOwnerName()).isEqualTo("alice");
            assertThat(entry.getSpec().getIpAddress()).isEqualTo("203.0.113.9");
            assertThat(entry.getSpec().getUserAgent()).isEqualTo("test-agent");
            assertThat(entry.getSpec().getEndDateTime()).isNotNull();
        });
    }

    @Test
    void refusesSubmissionsTheTemplateDoesNotAllow() {
        template("signed-in-only", spec -> {
        });
        template("disabled", spec -> spec.setDisabled(true));
        template("expired", spec -> {
            spec.setAnonymous(true);
            spec.setExpirationTime(Instant.parse("2020-01-01T00:00:00Z"));
        });

        postEntry(null, "signed-in-only").expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("表单设置不允许匿名提交");
        postEntry("alice", "disabled").expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("表单已被禁用");
        postEntry(null, "expired").expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("表单已过期");
        // The expired template is refused even when the entry claims a submission time before the
        // expiry, so the check does not go by the submitted time.
        var backdated = newEntry("expired", value("message", "hi"));
        backdated.getSpec().setEndDateTime(Instant.parse("2019-01-01T00:00:00Z"));
        webClient(null).post().uri(ENTRIES).bodyValue(backdated).exchange()
            .expectStatus().isBadRequest();
        // The first signed-in submission succeeds, and the same user's second one is refused,
        // because the template leaves repeated at its default of false.
        postEntry("alice", "signed-in-only").expectStatus().isOk();
        postEntry("alice", "signed-in-only").expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("表单设置不允许重复提交");
        postEntry("alice", "missing").expectStatus().isNotFound();
    }
}
