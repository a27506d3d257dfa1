/*
 * Checks that the form template list route filters by keyword and by owner name, and that it
 * attaches the owner's user details and the template's visit counter to each item.
 */
package run.halo.contact.form;

import org.junit.jupiter.api.Test;

import run.halo.app.core.extension.Counter;
import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;

class FormTemplateEndpointTest extends PluginContextTest {

    @Test
    void listsMatchingTemplatesWithOwnerAndVisitCount() {
        template("feedback", spec -> {
            spec.setDisplayName("Feedback");
            spec.setOwnerName("admin");
        });
        template("feedback-guest", spec -> {
            spec.setDisplayName("Feedback");
            spec.setOwnerName("guest");
        });
        template("contact", spec -> {
            spec.setDisplayName("Contact");
            spec.setOwnerName("admin");
        });
        var user = new User();
        user.setMetadata(new Metadata());
        user.getMetadata().setName("admin");
        user.getSpec().setDisplayName("Administrator");
        client.create(user);
        // The counter's name is the template's plural and group followed by the template name, the
        // form MeterUtils.nameOf builds; it is refetched before the update so the visit count is
        // written over the stored version.
        client.create(Counter.emptyCounter("formtemplates.form.halo.run/feedback"));
        var counter = client.fetch(Counter.class, "formtemplates.form.halo.run/feedback")
            .orElseThrow();
        counter.setVisit(7);
        client.update(counter);

        // Only feedback passes both filters: feedback-guest matches the keyword but is owned by
        // guest, and contact is owned by admin but has no FEED in it.
        webClient(null).get()
            .uri("/apis/api.form.halo.run/v1alpha1/plugins/PluginContactForm/formTemplates"
                + "?keyword=FEED&ownerName=adm")
            .exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].formTemplate.metadata.name").isEqualTo("feedback")
            .jsonPath("$.items[0].owner.displayName").isEqualTo("Administrator")
            .jsonPath("$.items[0].status.visitCount").isEqualTo(7);
    }
}
