package run.halo.contact.form.formtemplate;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A form that visitors fill in. Its flags are objects because callers read them through getters
 * such as getDisabled(); each defaults to false so a template that omits one still unboxes.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@GVK(group = "form.halo.run", version = "v1alpha1", kind = "FormTemplate",
    plural = "formtemplates", singular = "formtemplate")
public class FormTemplate extends AbstractExtension {

    /**
     * The form's fields as the console's form builder stores them: each field is a map whose
     * "name" keys the entry values and whose "label" heads the exported column.
     */
    private List<Object> formSchema;

    private FormTemplateSpec spec;

    @Data
    public static class FormTemplateSpec {

        private String displayName;

        private String description;

        private String ownerName;

        private Boolean disabled = false;

        private Instant expirationTime;

        private Boolean anonymous = false;

        private Boolean repeated = false;

        private Notification notification;

        private DisplayFormConfig displayFormConfig;
    }

    @Data
    public static class Notification {

        private Boolean enabled = false;

        /**
         * User names subscribed to this template's new entries.
         */
        private Set<String> recipients;
    }

    /**
     * Where the form is shown on the site: displayForm "none" hides it, and routeType "all"
     * shows it on every page, otherwise only on pages matching a route pattern.
     */
    @Data
    public static class DisplayFormConfig {

        private String displayForm;

        private String routeType;

        private List<String> route;
    }
}
