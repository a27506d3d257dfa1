package run.halo.contact.form.entry;

import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A visitor's submission to one form template. The template is referenced by name, and its display
 * name is copied so that a notification can name the form without reading the template again.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "form.halo.run", version = "v1alpha1", kind = "Entry", plural = "entries",
    singular = "entry")
public class Entry extends AbstractExtension {

    private EntrySpec spec;

    @Data
    public static class EntrySpec {

        private String formTemplateName;

        private String formTemplateDisplayName;

        /**
         * Null for an anonymous submission; the endpoint sets it from the security context.
         */
        private String ownerName;

        private String ipAddress;

        private String userAgent;

        /**
         * When the entry was submitted.
         */
        private Instant endDateTime;

        private List<FormEntryValue> entries;
    }

    /**
     * One field's answer, matched to the template's form schema by name.
     */
    @Data
    public static class FormEntryValue {

        private String name;

        private String value;
    }
}
